/*
 * Shows a port's base data (name, country code and flag, time zone, position and chart number)
 * above a tab that embeds PhonePortWeatherInfoActivity, with a flipper for port pictures. A static
 * instance lets other code push a new port into refreshPortBaseInfo, which runs on the UI thread
 * and does nothing once the screen is gone. The camera button opens the system image picker and a
 * tap on the flipper opens ShipImageActivity; both stop the flipping, and onResume starts it
 * again.
 */
package com.sytaro.msa_shpg_android;

import android.app.TabActivity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.renvibex.android.model.types.PortObject;
import com.sytaro.msa_shpg_android.tools.Utils;

import java.util.ArrayList;
import java.util.Locale;

public class PhonePortInfoActivity extends TabActivity {
	/**
	 * Set at the end of onCreate and cleared in onDestroy only while it still points to this
	 * screen, so an older copy never clears a newer one.
	 */
	private static PhonePortInfoActivity instance;
    /**
     * Last port shown; being static, it outlives the screen.
     */
    public static PortObject port; 
    private  TextView portName;
    private ViewFlipper vf;
    private ImageView portLogo;
    private  TextView cryName;
    private  TextView timeZone;
    private  TextView locaInfo;
    private  TextView chartInfo;
    private ImageView cryImage;
    /**
     * Port picture URLs: the first goes to the logo, and each later one becomes a flipper page.
     */
    private static ArrayList<String> imgUrlList = new ArrayList<String>();
    private static ArrayList<String> sufix;
    
    
    public static PhonePortInfoActivity instance() {
		return instance;
	}

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.phone_port_info_layout);
        Intent weatherIntent=new Intent(this,PhonePortWeatherInfoActivity.class);
      portLogo = (ImageView)findViewById(R.id.portLogo);
      portName = (TextView)findViewById(R.id.portName);
      cryImage = (ImageView)findViewById(R.id.cryImage);
      cryName = (TextView)findViewById(R.id.cryName); 
      timeZone = (TextView)findViewById(R.id.timeZone);
      locaInfo = (TextView)findViewById(R.id.locaInfo);
      chartInfo = (TextView)findViewById(R.id.chartInfo);
      vf = (ViewFlipper) this.findViewById(R.id.port_image);
      ImageButton btn = (ImageButton) this.findViewById(R.id.camera_btn);
			
      // Stops the flipper before leaving; the picker result comes back under request code 3.
      btn.setOnClickListener(new OnClickListener() {
    	  
		@Override
		public void onClick(View source) {
			vf.stopFlipping();
			 Intent intent = new Intent();  
                /* 开启Pictures画面Type设定为image */  
                intent.setType("image/*");  
                /* 使用Intent.ACTION_GET_CONTENT这个Action */  
                intent.setAction(Intent.ACTION_GET_CONTENT);   
                /* 取得相片后返回本画面 */  
                startActivityForResult(intent, 3);
		}
      });
      vf.setOnClickListener(new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			vf.stopFlipping();
			// Opened with request code 4, after the flipping is stopped.
			Intent intent = new Intent(PhonePortInfoActivity.this,ShipImageActivity.class); 
  	        startActivityForResult(intent, 4); 
		}
      });
      // The weather screen is embedded as the only tab, with an empty indicator.
      TabHost.TabSpec spec1=getTabHost().newTabSpec("spec1")
      .setIndicator("")
	  .setContent(weatherIntent);
      getTabHost().addTab(spec1);
      // instance is set last, so refreshPortBaseInfo ignores calls until the views above are
      // found.
      instance = this;
      
	}
    
    /**
     * Posts the update to the UI thread, so it can be called from any thread. A null port or a
     * destroyed screen leaves the views as they are. The flag is looked up by the ISO code
     * lower-cased with Locale.ROOT as a drawable name, so "CN" looks for drawable "cn".
     */
    public void refreshPortBaseInfo(final PortObject newPort){
    	runOnUiThread(new Runnable()
		{
			public void run()
			{
				if(newPort!=null&&instance!=null){
				port = newPort;
		        portName.setText(port.getNa());
		        cryName.setText(port.getIso());
		        Resources res=instance().getResources();
		        int resId=res.getIdentifier(port.getIso().toLowerCase(Locale.ROOT), 
		         "drawable", instance().getPackageName());
		         instance().getResources().getDrawable(Utils.getImage(port.getIso())); 
				 cryImage.setImageResource(resId);
		        timeZone.setText(port.getTz());
		        // Position shown as "lat,lon".
		        locaInfo.setText(port.getLat()+","+port.getLon());
		        chartInfo.setText(port.getCno());
				}
	        }						
	    });	
    } 
    
    protected void onDestroy() {
    	super.onDestroy();
    	if (instance == this)
    		instance = null;
    }

	/**
	 * Loads the first URL into the logo and each other URL into a new ImageView added to the
	 * flipper, then sets a 2000 ms flip interval.
	 */
	private void loadPortImg(ViewFlipper vf) {
		ImageLoader il = new ImageLoader();
        for(int i=0;i<imgUrlList.size();i++){
        	if(i==0){
        	il.loadImage(imgUrlList.get(i), portLogo);
        	}else{
    	    ImageView iv=new ImageView(this);
    	    il.loadImage(imgUrlList.get(i), iv);
  	        vf.addView(iv);
        	}
          }
        vf.removeView(vf);
		vf.setFlipInterval(2000);
		
	}
	@Override
	protected void onResume() {
	   super.onResume();
	   // Restarts the flipping that was stopped when the picker or image screen was opened.
	   if(!vf.isFlipping()){
		   vf.startFlipping();
	   }
	}
	
	/**
	 * Bottom bar buttons, each of which finishes this screen. The fleet button needs a logged-in,
	 * non-default user and otherwise shows the login dialog; with one, it opens
	 * PhoneSearchActivity, as the search button does.
	 */
	public void onButtonClick(View view)
    {
    	
    	switch (view.getId())
    	{
    	case R.id.btn_fleet:
    		finish();
    		if(PhoneMainActivity.instance().user.IsDefaultLogin(BlmService.Imei)||!PhoneMainActivity.instance().user.IsLogin())
			{
				PhoneMainActivity.instance().showLoginDialog();
				return;
			}
    		Intent intent = new Intent(this,PhoneSearchActivity.class);
    		startActivity(intent);
    		overridePendingTransition(android.R.anim.slide_in_left,
					android.R.anim.slide_out_right);
    		break;
    	case R.id.btn_map:
    		finish();
    		PhoneMainActivity.instance().showSelectMapDialog();
    		break;
    	case R.id.btn_setting:
    		finish();
    		PhoneMainActivity.instance().showSettingsDialog();
    		break;
    	case R.id.btn_search:
    		finish();
    		Intent intent1 = new Intent(this,PhoneSearchActivity.class);
    		startActivity(intent1);
    		overridePendingTransition(android.R.anim.slide_in_left,
    				android.R.anim.slide_out_right);
    		break;
		default:
			break;
    	}
    }
}
