/*
 * Shows one port's details in a tab activity. The header holds the name, country code and flag,
 * time zone, position and chart number. Below it are an image flipper and three tabs (weather, VHF
 * working, VHF listening), each hosting its own activity and switched by buttons, since the tab
 * indicators are empty. onCreate publishes the activity in the static instance last, and onDestroy
 * clears it. Other code can therefore reach the live activity and call refreshPortBaseInfo, which
 * fills the header on the UI thread and keeps the port in a static field. onResume starts the
 * flipper, and the camera and flipper taps stop it before launching other activities.
 */
package com.sytaro.msa_shpg_android;

import android.app.TabActivity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.renvibex.android.model.types.PortObject;
import com.sytaro.msa_shpg_android.tools.Utils;

import java.util.ArrayList;
import java.util.Locale;

public class PortInfoActivity extends TabActivity{	
	
	/**
	 * Non-null only from the end of onCreate until onDestroy; instance() returns null outside that
	 * window, so callers must check.
	 */
	private static PortInfoActivity instance;
	private ImageView portLogo;
	private TextView portName;
	private ImageView cryImage;
	private TextView cryName;
	private TextView timeZone;
	private TextView locaInfo;
	private TextView chartInfo;	
	/**
	 * Static; holds the last port shown by refreshPortBaseInfo.
	 */
	public static PortObject port;
	private ViewFlipper vf;
	/**
	 * Static list read by loadPortImg, where the first URL fills the logo and each later URL
	 * becomes a flipper page; nothing in this class adds to it.
	 */
	private static ArrayList<String> imgUrlList = new ArrayList<String>();

	public static PortInfoActivity instance() {
		return instance;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.i("00000000000000000000000000000000000000","00000000000000000000000000000000000000");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.port_info_layout);
		
		Intent weatherIntent = new Intent(this,PortWeatherInfoActivity.class);
		Intent vhfWorkIntent = new Intent(this,PortvhfworkActivity.class);
		Intent vhfListenIntent = new Intent(this,PortvhfListenActivity.class);
		
		// 初始化各控件
		portLogo = (ImageView) findViewById(R.id.portLogo);
		portName = (TextView) findViewById(R.id.portName);
		cryImage = (ImageView) findViewById(R.id.cryImage);
		cryName = (TextView) findViewById(R.id.cryName);
		timeZone = (TextView) findViewById(R.id.timeZone);
		locaInfo = (TextView) findViewById(R.id.locaInfo);
		chartInfo = (TextView) findViewById(R.id.chartInfo);	
		
		// 初始化图片显示
		vf = (ViewFlipper) findViewById(R.id.port_image);
		
		// Stops the flipper, then opens the system picker for any image type under request code 3.
		ImageButton btn = (ImageButton) findViewById(R.id.camera_btn);
		btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				vf.stopFlipping();
				Intent intent = new Intent();  
		        /* ACTION_GET_CONTENT: Allow user to select a particular kind of data and return it */  
		        intent.setType("image/*");  
		        intent.setAction(Intent.ACTION_GET_CONTENT);      
		        startActivityForResult(intent, 3); 				  
			}
		});
		
		// Tapping the flipper stops it and opens ShipImageActivity under request code 4.
		vf.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				vf.stopFlipping();
				Intent intent = new Intent(PortInfoActivity.this, ShipImageActivity.class);
				PortInfoActivity.this.startActivityForResult(intent, 4);
			}
		});

		ImageButton weatherBtn = (ImageButton) findViewById(R.id.weather_btn);
		Button vhfWorkBtn = (Button) findViewById(R.id.vhfWorkBtn);
		Button vhfListenBtn = (Button) findViewById(R.id.vhfListenBtn);
		

		// The indicators are empty strings, so tabs are reached only through the buttons below,
		// which must use these same tags.
		TabHost.TabSpec spec1 = getTabHost().newTabSpec("spec1").setIndicator("").setContent(weatherIntent);
		TabHost.TabSpec spec2 = getTabHost().newTabSpec("spec2").setIndicator("").setContent(vhfWorkIntent);
		TabHost.TabSpec spec3 = getTabHost().newTabSpec("spec3").setIndicator("").setContent(vhfListenIntent);

		weatherBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				getTabHost().setCurrentTabByTag("spec1");
			}
		});
		
		vhfWorkBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				getTabHost().setCurrentTabByTag("spec2");
			}
		});
		
		vhfListenBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				getTabHost().setCurrentTabByTag("spec3");
			}
		});
		
		// 将选项卡spec1、spec2和spec3加入到TabHost中
		getTabHost().addTab(spec1);
		getTabHost().addTab(spec2);
		getTabHost().addTab(spec3);
		// Published only after every view and tab exists, so refreshPortBaseInfo never runs
		// against unset fields through instance().
		instance=this;
		Log.i("1111111111111111111111111111111111111111","1111111111111111111111111111111111111111");
		
		

	}
	
	/**
	 * Posts the update to the UI thread so it can be called from any thread; it does nothing if
	 * newPort is null or the activity was destroyed before the Runnable runs.
	 */
	public void refreshPortBaseInfo(final PortObject newPort)
	{
		runOnUiThread(new Runnable(){

			@Override
			public void run() {
	        if(newPort==null || PortInfoActivity.instance==null)
	        	;
	        else
	        {
       			Log.i("22222222222222222222222222222222222222222222","22222222222222222222222222222222222222222222");

	        	port=newPort;
	        	portName.setText(port.getNa());
    			cryName.setText(port.getIso());
    			 			
    			Resources res=PortInfoActivity.instance().getResources();
    			// Flag id comes from the lowercased ISO code, so "ABC" looks up a drawable named
    			// "abc"; getIdentifier gives 0 when none exists.
    			int ResID= res.getIdentifier(port.getIso().toLowerCase(Locale.ROOT), "drawable", PortInfoActivity.instance().getPackageName());
    			PortInfoActivity.instance().getResources().getDrawable(Utils.getImage(port.getIso()));
    			cryImage.setImageResource(ResID);
    			
    			
    			timeZone.setText(port.getTz());
    			// Shown as latitude and longitude joined by a comma, for example 31.2 and 121.5
    			// give "31.2,121.5".
    			locaInfo.setText(port.getLat()+","+port.getLon());
    			chartInfo.setText(port.getCno());


    			Log.i("*****************",(String) (portName.getText()==null?"nulll":portName.getText()));
    			Log.i("33333333333333333333333333333333333333333333333333","33333333333333333333333333333333333333333333333333");
	      }
			}
			
		});
	}
	
	
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Only clears the field if it still points here, so a newer instance created before this
		// one is destroyed stays published.
		if(instance==this)
			instance=null;
	}

	/**
	 * Loads the first URL into the logo and each later URL into a new ImageView added to the
	 * flipper, then sets a flip interval of 2000 ms.
	 */
	private void loadPortImg(ViewFlipper vf)
	{
		ImageLoader il=new ImageLoader();
		for (int i=0; i < imgUrlList.size(); i++) {
			if(i==0) 
			{
				il.loadImage(imgUrlList.get(i), portLogo);
			}
			else
			{
				ImageView iv = new ImageView(this);
				il.loadImage(imgUrlList.get(i), iv);
				vf.addView(iv);
			}
		}
		vf.removeView(vf);
		vf.setFlipInterval(2000);
	}
	
	@Override  
	protected void onResume() {  
		/** 如果non-playing */  
		super.onResume();
		
		// Restarts flipping stopped by the camera or flipper taps once the activity returns to the
		// foreground; the check skips a restart if it is already flipping.
		if (!vf.isFlipping()) {  
			vf.startFlipping();  
		}  
	}  
}
