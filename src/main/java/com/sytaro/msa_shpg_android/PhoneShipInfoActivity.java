/*
 * Shows one ship's details on two ListViews. Particulars come from the launching Intent's extras.
 * AIS status and port distance arrive later through setShipAisInfo and setShipToPortDistnce, and
 * company and communication lists arrive through the static setters. Static fields carry data
 * between calls that may come before or after onCreate. setUrlSuffix must run before onCreate,
 * because images are loaded only while views are set up. A checkbox swaps which adapters the two
 * lists show. A popup lets a logged-in, non-default user put the ship into a fleet, or move it to
 * another one.
 */
package com.sytaro.msa_shpg_android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.renvibex.android.model.impls.BlmConfigManager;
import com.renvibex.android.model.impls.BlmFleetManager;
import com.renvibex.android.model.impls.BlmUserManager;
import com.renvibex.android.model.types.BlmAis;
import com.renvibex.android.model.types.TShipCommuInfo;
import com.renvibex.android.model.types.TShipCompanyInfo;
import com.renvibex.android.model.types.TShipOneCommuInfo;
import com.renvibex.android.model.types.TShipOneCompanyInfo;
import com.renvibex.android.model.types.TVesselAISStatus;
import com.renvibex.android.model.types.TVesselToPortDist;
import com.sytaro.msa_shpg_android.tools.UnitTransformUtil;
import com.sytaro.msa_shpg_android.tools.Utils;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public class PhoneShipInfoActivity extends Activity {
	/**
	 * Set in onCreate and never cleared here; the static setters and the AIS runnable reach the
	 * activity's fields and inner classes through it.
	 */
	private static PhoneShipInfoActivity instance;
	public static PhoneShipInfoActivity instance() {
		return instance;
	}
	
	/**
	 * Set in onCreate before initViews reads it. Unit settings are looked up by key and compared
	 * with "0", "1" or "2"; if a key holds any other value, the matching text field is left unset.
	 */
	private static BlmConfigManager configManager;
	
	private PopupWindow fleetsWindow;
	private ListView fleetsListView = null;
	private FleetsViewAdapter m_fleetsViewAdapter = null;
	private View selectedView;
	/**
	 * Last valid index in the fleet list: three fleets give 2, and an empty list gives -1.
	 */
	private int max_fleets = -1;
	
	private ShipBaseInfoAdapter baseInfoAdapter;
	private ShipAisInfoAdapter aisInfoAdapter;
	/**
	 * Both adapters are static, so they outlive this activity and are rebuilt only when their
	 * setters run again.
	 */
	private static ShipCompanyInfoAdapter companyInfoAdapter;
	private static SimpleAdapter listItemAdapter;
	
	private LayoutInflater in;
	private View view;
	private Context mContext;
	
	private ViewFlipper vf;
	
	private ListView ShipInfoList1,ShipInfoList2;
	
	private ImageButton pic_btn;
	private ImageButton addfleet_btn;

	private ImageView  ship_image_default;
	private TextView ship_name;
	private TextView country;
	private ImageView countryimage;
	private TextView ship_category;
	private TextView time_zone;
	private TextView port_item;
	private TextView IMO;
	private TextView IMO_value;
	private TextView MMSI;
	private TextView MMSI_value;
	private TextView call_sign;
	private TextView call_sign_value;
	
	//ship info
	private String DWT_value;
	/**
	 * The particulars below are formatted once in initViews, with the unit suffix chosen by
	 * configManager, and read by ShipBaseInfoAdapter.
	 */
	private String speed_value;
	private String build_year_value;
	private String lwh_value;
	private String power_value;
	private String draft_value;
	
	/**
	 * Latest AIS report; also feeds the fleet status and position in the fleet popup and the ETA
	 * checkbox row.
	 */
	private TVesselAISStatus shipAisInfo;
	private String time;
	private String location;
	private String destination_value;
	private String direction_value;
	private String course_value;
	private int heading_value;
	private String speed2_value;
	private String status_value;
	private String distance_value;
	private String cargo_value;
	private String ETA_value;
	/**
	 * Raw ETA from the port distance; 0 means none, and the ETA row then shows "N/A" when its box
	 * is unchecked.
	 */
	private long ETA;
	private BlmAis shipAIS;
	
	private CheckBox shipinfo_cb;
	
	private static TShipCompanyInfo shipCompanyInfo;
	private static TShipCommuInfo shipCommunicationInfo;
	private static TVesselToPortDist shipToPortDistnce;
	
	private static ArrayList<TShipOneCommuInfo> voices;
	private static ArrayList<TShipOneCommuInfo> telexs;
    private static ArrayList<TShipOneCommuInfo> datas;
	private static ArrayList<TShipOneCommuInfo> faxs;
	
	
	private static ArrayList<String> sufix;
	
	/**
	 * Full image URLs built by setUrlSuffix, read by loadShipImg and cleared in onDestroy.
	 */
	private static ArrayList<String> imgUrlList = new ArrayList<String>();
	
	/**
	 * ship_id is read by initViews to find the fleet, and by the fleet popup when adding or moving
	 * the ship; fleet_id tracks the fleet that holds the ship.
	 */
	public static String ship_id;
	public static String fleet_id;
	/**
	 * Index of the last tapped fleet row; -1 until one is tapped.
	 */
	private static int fleet_pos = -1;
	
	public TVesselAISStatus getShipAisInfo() {
		return shipAisInfo;
	}




	public TVesselToPortDist getShipToPortDistnce() {
		return shipToPortDistnce;
	}

	/**
	 * Posts to PhoneMainActivity's UI thread. For non-null info it stores the info statically and
	 * flattens four lists into one row list, in the order voice, telex, data, fax. For example,
	 * two voice entries and one fax give three rows: two voice, then the fax. Null input changes
	 * nothing. Any exception, such as a null sub-list, is only logged, and listItemAdapter keeps
	 * its earlier value. The adapter is not attached here; ShipInfoList2 shows it only after
	 * shipinfo_cb is checked.
	 */
	public static void setShipCommunicationInfo(final TShipCommuInfo shipCommunicationInfo, final Context context) {
		PhoneMainActivity.instance().runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				if (shipCommunicationInfo != null) {
					try {
						PhoneShipInfoActivity.shipCommunicationInfo = shipCommunicationInfo;
						
				        
				    	voices = shipCommunicationInfo.getM_vecVoices();
				    	telexs = shipCommunicationInfo.getM_vecTelexs();
				    	datas = shipCommunicationInfo.getM_vecDatas();
				    	faxs = shipCommunicationInfo.getM_vecFaxs();
				    	
				    	// Each row map uses the keys tag, number, detail and system, which the
				    	// SimpleAdapter below binds by position.
				    	ArrayList<HashMap<String, Object>> listItem = new ArrayList<HashMap<String, Object>>();
				    	 	for(int i=0;i<voices.size();i++){
				    			HashMap<String,Object> map=new HashMap<String, Object>();
				    			map.put("tag", instance.getString(R.string.vocie));
				    			map.put("number", voices.get(i).getNumber());
				    			map.put("detail", voices.get(i).getUse_type());
				    			map.put("system",voices.get(i).getSystem_type());
				    			
				    			listItem.add(map);
				    		}
				    	 	for(int i=0;i<telexs.size();i++){
				    			HashMap<String,Object> map=new HashMap<String, Object>();
				    			map.put("tag", instance.getString(R.string.telex));
				    			map.put("number", telexs.get(i).getNumber());
				    			map.put("detail", telexs.get(i).getUse_type());
				    			map.put("system",telexs.get(i).getSystem_type());
				    			
				    			listItem.add(map);
				    		}
				    	 	for(int i=0;i<datas.size();i++){
				    			HashMap<String,Object> map=new HashMap<String, Object>();
				    			map.put("tag", instance.getString(R.string.data));
				    			map.put("number", datas.get(i).getNumber());
				    			map.put("detail", datas.get(i).getUse_type());
				    			map.put("system",datas.get(i).getSystem_type());
				    			
				    			listItem.add(map);
				    		}
				    	 	for(int i=0;i<faxs.size();i++){
				    			HashMap<String,Object> map=new HashMap<String, Object>();
				    			map.put("tag", instance.getString(R.string.fax));
				    			map.put("number", faxs.get(i).getNumber());
				    			map.put("detail", faxs.get(i).getUse_type());
				    			map.put("system",faxs.get(i).getSystem_type());
				    			
				    			listItem.add(map);
				    		}
				    		// The from-keys and to-ids pair up in order: tag to R.id.tag, number
				    		// to R.id.number, and so on, inside phone_list_layout4.
				    		listItemAdapter = new SimpleAdapter(instance,listItem,R.layout.phone_list_layout4,
					                    new String[]{"tag","number","detail","system"},
							            new int[]{R.id.tag,R.id.number,R.id.detail,R.id.system});
				    		
			    	} catch (Exception ex) {
					Log.e("err", ex.toString());
			    	}
				}
		        
			}
		});
	}
	
	/**
	 * Posts to PhoneMainActivity's UI thread. It stores non-null company info and builds a new
	 * company adapter. "instance.new" is needed because ShipCompanyInfoAdapter is an inner class
	 * and needs an enclosing activity. The adapter is shown only once shipinfo_cb is checked.
	 */
	public static void setShipCompanyInfo(final TShipCompanyInfo shipCompanyInfo, final Context context) {
		PhoneMainActivity.instance().runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (shipCompanyInfo != null) {
					try {
						PhoneShipInfoActivity.shipCompanyInfo = shipCompanyInfo;
						
				        
				    	companyInfoAdapter = instance.new ShipCompanyInfoAdapter(instance);
			    	} catch (Exception ex) {
					Log.e("err", ex.toString());
			    	}
			}
			}
		});
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// instance must be set before the setters called at the end of onCreate, since they build
		// adapters through it.
		instance = this;
		configManager = BlmConfigManager.instance(this);
		
		in = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		// Inflated without a parent and kept in view, because initViews finds every child through
		// it.
		view = in.inflate(R.layout.phone_shipinfo, null);
		mContext = this;
		setContentView(view);
		
		Intent intent = getIntent();
		initViews(intent);
		// The replies that came before this screen was created are applied again now that instance
		// is set.
		setShipCommunicationInfo(shipCommunicationInfo, this);
		setShipCompanyInfo(shipCompanyInfo, this);
	}

	/**
	 * Finds the views, loads images, wires the listeners and fills the particulars from the Intent
	 * extras. Without extras, ShipInfoList1 gets no adapter until the checkbox is toggled.
	 */
	private void initViews(Intent intent) {
		
		ship_image_default = (ImageView)view.findViewById(R.id.ship_image_default);
		
		pic_btn = (ImageButton)view.findViewById(R.id.btn1);
		addfleet_btn = (ImageButton)view.findViewById(R.id.btn2);
		
		ship_name =(TextView)view.findViewById(R.id.ship_name);
		country =(TextView)view.findViewById(R.id.country);
		countryimage = (ImageView)view.findViewById(R.id.countryimage);       
		ship_category = (TextView)view.findViewById(R.id.ship_category);
		time_zone =(TextView)view.findViewById(R.id.time_zone);
		port_item =(TextView)view.findViewById(R.id.port_item);
		
		IMO =(TextView)view.findViewById(R.id.IMO);
		IMO_value = (TextView)view.findViewById(R.id.IMO_value);
		
		MMSI =(TextView)view.findViewById(R.id.MMSI);
		MMSI_value = (TextView)view.findViewById(R.id.MMSI_value);
		
		call_sign =(TextView)view.findViewById(R.id.call_sign);
		call_sign_value = (TextView)view.findViewById(R.id.call_sign_value);
		
		
		vf =(ViewFlipper)view.findViewById(R.id.ship_image);
		// Reads imgUrlList right away, so setUrlSuffix has to have filled it before this screen is
		// created.
		loadShipImg(vf);
		
		ShipInfoList1 =(ListView)view.findViewById(R.id.listView1);
		ShipInfoList2 = (ListView)view.findViewById(R.id.listView2);
		
		shipinfo_cb = (CheckBox)view.findViewById(R.id.shipinfo_cb);
		
		shipinfo_cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// Checked shows company and communication lists; unchecked shows ship
					// particulars and AIS data. companyInfoAdapter and listItemAdapter are static and stay null
					// until their setters have run. aisInfoAdapter stays null until AIS or port distance
					// data arrives.
					if (isChecked) {
						ShipInfoList1.setAdapter(companyInfoAdapter);
						ShipInfoList2.setAdapter(listItemAdapter);
					} else {
						ShipInfoList1.setAdapter(baseInfoAdapter);
						ShipInfoList2.setAdapter(aisInfoAdapter);
					}
					
			}
		});
		
		
		// Stops the slideshow and opens the system content picker for images with request code 1;
		// onResume restarts flipping when this screen returns.
		pic_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				vf.stopFlipping();
				
				Intent intent = new Intent();            
				/* 开启Pictures画面Type设定为image */  
				intent.setType("image/*");          
				/* 使用Intent.ACTION_GET_CONTENT这个Action */  
				intent.setAction(Intent.ACTION_GET_CONTENT);
				/* 取得相片后返回本画面 */  
				startActivityForResult(intent, 1);
				
			}
		});
		
		addfleet_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Only a logged-in user who is not the default login for this device's IMEI gets
				// the fleet popup; anyone else is sent to the main activity's login dialog.
				if (BlmUserManager.instance().IsLogin()
						&& !BlmUserManager.instance().IsDefaultLogin(BlmService.Imei)) {
					getFleetsWindow();
					fleetsWindow.showAsDropDown(v);
				}
				else {
		        	PhoneMainActivity.instance().showLoginDialog();
				}
			}
		});

		// Tapping the slideshow stops it and opens ShipImageActivity with request code 2.
		vf.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				vf.stopFlipping();
					
				Intent intent = new Intent(PhoneShipInfoActivity.this,ShipImageActivity.class);
						
						
				startActivityForResult(intent, 2);
			}
		});
		
		Bundle bundle = intent.getExtras();
		if(bundle != null) {
			// Depends on the static ship_id having been set before this screen is created; the
			// result decides which fleet counts as current in the popup.
			fleet_id = FleetItem.instance().queryFleetIdByShipId(ship_id);
			Log.e("fleetid:_____________",fleet_id + "   sdsdv");
			
			final String name = bundle.getString("getM_szName");
			String ctr = bundle.getString("getM_szISO3");
			
			
			ship_name.setText(name);
			
			MMSI_value.setText(bundle.getString("getM_szMmsi"));
			call_sign_value.setText(bundle.getString("getM_szCallSign"));
			IMO_value.setText(bundle.getString("getM_szIMO"));
			ship_category.setText(bundle.getString("getM_szTypename"));
			
			port_item.setText(bundle.getString("getM_szRegPort"));
			
			Resources res = mContext.getResources();
			
			int   ResID;
			// The flag drawable is looked up by the lowercased country code, for example "CHN"
			// gives "chn"; getIdentifier returns 0 when no drawable has that name.
			if(ctr!=null){
				ResID = res.getIdentifier(
						ctr.toLowerCase(Locale.ROOT), 
						"drawable", 
						mContext.getPackageName());
				
					countryimage.setImageResource(ResID);
					country.setText(ctr);
				}
			else{
					country.setText("");
			}
			
			//code to display unit of dwt
			if (configManager.getConfig("unitweight").equals("1")) {
				DWT_value = Utils.blm_mt2lt_format(bundle.getString("getM_szdwt")) + " lt";
			} else if(configManager.getConfig("unitweight").equals("0")) {
				DWT_value = bundle.getString("getM_szdwt") + " mt";
			} else if (configManager.getConfig("unitweight").equals("2")) {
				DWT_value = Utils.blm_mt2st_format(bundle.getString("getM_szdwt")) + " st";
			}
			//code to display unit of speed
			if (configManager.getConfig("unitspeed").equals("0"))
				speed_value = bundle.getString("getM_szSpeed") + " kts";
			else if (configManager.getConfig("unitspeed").equals("1"))
				speed_value = Utils.blm_knots2kph_format(bundle.getString("getM_szSpeed")) + " kph";
			else if (configManager.getConfig("unitspeed").equals("2"))
				speed_value = Utils.blm_knots2mph_format(bundle.getString("getM_szSpeed")) + " mph";
			
			build_year_value = bundle.getString("getM_szbuilt");
			
			//code to display unit of length
			if (configManager.getConfig("unitlength").equals("1")) {
				draft_value = Utils.blm_m2feet_format(bundle.getString("getM_szdraft")) + " ft";
				lwh_value = Utils.blm_m2feet_format(bundle.getString("getM_szlength"))
						+ "*" + Utils.blm_m2feet_format(bundle.getString("getM_szbreadth"))
						+ "*" + Utils.blm_m2feet_format(bundle.getString("getM_szdepth"))
						+ " ft";
			} else if (configManager.getConfig("unitlength").equals("0")) {
				draft_value = bundle.getString("getM_szdraft") + " m";
				lwh_value = bundle.getString("getM_szlength")
						+ "*" + bundle.getString("getM_szbreadth")
						+ "*" + bundle.getString("getM_szdepth")
						+ " m";
			}
			//code to display unit of power
			if (configManager.getConfig("unitpower").equals("1"))
				power_value = bundle.getString("getM_vecShipEngin") + " HP";
			else if (configManager.getConfig("unitpower").equals("0"))
				power_value = bundle.getString("getM_vecShipEngin") + " KW";
			
			// Attached at once so the particulars show first, matching the checkbox's unchecked
			// start.
			baseInfoAdapter = new ShipBaseInfoAdapter(this);	
			ShipInfoList1.setAdapter(baseInfoAdapter);
		}
		
	}

	/**
	 * 显示选择舰队菜单
	 */
	private void getFleetsWindow(){
		if (fleetsWindow == null || !fleetsWindow.isShowing()) {
			fleetsWindow = null;
			InitFleetsWindow();
			fleetsListView.setSelection(m_fleetsViewAdapter.select_pos);
			selectedView = fleetsListView.getChildAt(m_fleetsViewAdapter.select_pos);
		}
		else 
			fleetsWindow.dismiss();
	}
	
	/**
	 * 初始化舰队菜单
	 */
	private void InitFleetsWindow(){
		LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
		View popupWindow_view = inflater.inflate(R.layout.fleets_popup, null);
		// The size is 150 by 200 dp converted to pixels. The popup is focusable and touchable
		// outside; together with the background drawable, this lets a tap outside close it.
		fleetsWindow = new PopupWindow(popupWindow_view, 
				UnitTransformUtil.dip2px(this, 150), UnitTransformUtil.dip2px(this, 200), true);
		fleetsWindow.setOutsideTouchable(true);
		
		Drawable win_bg = getResources().getDrawable(R.drawable.fleetbg);
		fleetsWindow.setBackgroundDrawable(win_bg);
		
		fleetsListView = (ListView) popupWindow_view.findViewById(R.id.fleetsViewadd);
		updateFleetsList();
	}
	
	/**
	 * Rebuilds the adapter from FleetItem's shared static_fleetslist. A null list becomes an empty
	 * one, so the adapter and max_fleets still get a valid list.
	 */
	void updateFleetsList(){
		mfleetslist = FleetItem.instance().static_fleetslist;
		if (mfleetslist == null)
			mfleetslist = new ArrayList<FleetItem.FleetDetail>();
		max_fleets = mfleetslist.size()-1;
		m_fleetsViewAdapter = new FleetsViewAdapter(this, mfleetslist);
		updateFleetsListView();
		
		m_fleetsViewAdapter.notifyDataSetChanged();
	}
	
	private void updateFleetsListView(){
		if (fleetsListView != null) {
			fleetsListView.setAdapter(m_fleetsViewAdapter);
			// A tap on the fleet that already holds the ship does nothing. If the ship already has
			// a fleet, it is moved on the server, removed from the old fleet locally, and the
			// check mark moves to the tapped row. In every other case it is then added to the
			// tapped fleet with its current status and position.
			fleetsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View v, int position,
						long id) {
					fleet_pos = position;
					FleetItem.FleetDetail fleet = mfleetslist.get(fleet_pos);
					if (fleet != null && !fleet.id.equals(fleet_id)) {
						if (fleet_id != null && !"".equals(fleet_id)) {
							BlmFleetManager.instance().MoveFleetShip(fleet_id, fleet.id, ship_id);
							FleetItem.instance().deleteStaticFleetShip(fleet_id, ship_id);
							if (m_fleetsViewAdapter != null)
								selectedView = fleetsListView.getChildAt(m_fleetsViewAdapter.select_pos);
							if (selectedView != null)
								selectedView.findViewById(R.id.fleet_selected).setVisibility(View.GONE);
							v.findViewById(R.id.fleet_selected).setVisibility(View.VISIBLE);
							m_fleetsViewAdapter.select_pos = position;
							selectedView = v;
						}
						
						String shipname = ship_name.getText().toString();
						String mmsi = MMSI_value.getText().toString();
						
						// Status 0 means no AIS report. Status 1 means a report within the last
						// 2700 seconds. For example, with now at 1,000,000 and time at 998,000 the
						// gap is 2000, so the status is 1. Status 2 means an older report, and
						// status 3 means time is 0. The defaults 91 and 181 lie outside the valid
						// latitude and longitude ranges, marking no position.
						int status = 0;
						double lat = 91, lon = 181;
						if (shipAisInfo != null) {
							lat = shipAisInfo.getX();
							lon = shipAisInfo.getY();
							int time = (int) shipAisInfo.getTime();
							// The current time is reduced to epoch seconds, so the AIS time is
							// compared as seconds too.
							int now = (int) (new Date().getTime()/1000);
							if (now - time <= 2700)
								status = 1;
							else {
								status = 2;
								if (time == 0)
									status = 3;
							}
						}
						
						// Updated before the add, so a second tap on this fleet is ignored and a
						// later move starts from it.
						fleet_id = fleet.id;
						// send the ship to the server and save it locally
						FleetItem.instance().addShipToFleet(fleet.id, ship_id, shipname, mmsi, status, lat, lon);
						
						fleetsWindow.dismiss();
						Toast.makeText(PhoneShipInfoActivity.this, 
								R.string.add_finish, Toast.LENGTH_LONG).show();
					}
				}
			});
		}
	}
	
	
	private ArrayList<FleetItem.FleetDetail> mfleetslist;

	
    
 // load ship image
    private void loadShipImg(ViewFlipper vf) {
    	ImageLoader il = new ImageLoader();
    	
   	 for(int i=0;i<imgUrlList.size();i++) {
   		
   		if (i==0) {
			il.loadImage(imgUrlList.get(i), ship_image_default);
		}else {
			ImageView iv = new ImageView(instance);
			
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
		// Restarts the slideshow that the picture button and image taps stop.
		if (!vf.isFlipping())
			vf.startFlipping();
	}
    
    /**
     * Static, so it can be called before the activity exists. It replaces the list, prefixing a
     * fixed server base to each suffix.
     */
    public static void setUrlSuffix(ArrayList<String> sufix) {
    	
    	imgUrlList.clear();
    	 for(int i=0;i<sufix.size();i++) {
    		 Log.e("suffix", sufix.get(i));
    			imgUrlList.add("http://203.0.113.10:8181/"+sufix.get(i));
    	 }
    }
    
    /**
     * Posts to the UI thread and turns the raw AIS report into display strings. Course is in
     * tenths of a degree, so 1234 shows "123.4°". Speed over ground is in tenths of a knot, so 125
     * shows "12.5 kts", or is converted from that knot value to kph or mph.
     */
    public void setShipAisInfo(final TVesselAISStatus shipAisInfo) {
    	runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				instance.shipAisInfo = shipAisInfo;
				
				instance.time = Utils.TimeStamp2Date(String.valueOf(shipAisInfo.getTime()), "yyyy-MM-dd HH:mm:ss");
				instance.location = Utils.blm_num2LatLon(shipAisInfo.getY(),1) + "    " + Utils.blm_num2LatLon(shipAisInfo.getX(),0);
				
				instance.destination_value = shipAisInfo.getDest();
				instance.course_value = shipAisInfo.getCog()*1.0/10 + "°";
					
				instance.heading_value = shipAisInfo.getTrue_head();
					
				if (configManager.getConfig("unitspeed").equals("0"))
					speed2_value = shipAisInfo.getSog()*1.0 /10 + " kts";
				else if (configManager.getConfig("unitspeed").equals("1"))
					speed2_value = Utils.blm_knots2kph_format(String.valueOf(shipAisInfo.getSog()*1.0/10)) + " kph";
				else if (configManager.getConfig("unitspeed").equals("2"))
					speed2_value = Utils.blm_knots2mph_format(String.valueOf(shipAisInfo.getSog()*1.0/10)) + " mph";	
						
					
		        instance.status_value = Utils.GetEventName(shipAisInfo.getNav_status(), PhoneShipInfoActivity.this);
		        // Cargo text: an empty type gives "N/A", a type starting with "3" gives a fixed
		        // label, a longer type such as "71" goes through FormatShipCargoDG, and any other
		        // single character such as "7" gives "N/A".
		        if(shipAisInfo.getShip_type().length() == 0)
		    		instance.cargo_value = "N/A";
		        else if ("3".equals(shipAisInfo.getShip_type().substring(0, 1)))
		        	instance.cargo_value = "作业中";
		    	else if (shipAisInfo.getShip_type().length() > 1) {
		    		instance.cargo_value = Utils.FormatShipCargoDG(shipAisInfo.getShip_type());
		    	}else
		    		instance.cargo_value = "N/A";
						
				// A fresh adapter is needed because the AIS rows set their text only when
				// inflated; re-attaching it makes every row pick up the new values.
				aisInfoAdapter = new ShipAisInfoAdapter(PhoneShipInfoActivity.this);	
				ShipInfoList2.setAdapter(aisInfoAdapter);
						
			}
		});
    }
    
	/**
	 * Stores the port distance and derives the ETA and distance texts, then rebuilds the AIS list.
	 * A zero ETA leaves ETA_value as it was. A zero distance shows "N/A".
	 */
	public void setShipToPortDistnce(TVesselToPortDist shipToPortDistnce) {
		this.shipToPortDistnce = shipToPortDistnce;
		long time = shipToPortDistnce.getBlmeta();
		this.ETA = time;
		if (time != 0) {
			this.ETA_value = Utils.TimeStamp2Date(String.valueOf(time),"MM-dd HH:mm");
		}
		
        if (shipToPortDistnce.getDist() == 0) {
        	this.distance_value = "N/A";
		} else {
			if (configManager.getConfig("unitdist").equals("1"))
				this.distance_value = Utils.blm_nm2km_format(shipToPortDistnce.getDist()) + " KM";
			else if (configManager.getConfig("unitdist").equals("0")) {
				// Nautical miles use the default locale's number format with exactly two decimals,
				// so 12.5 shows "12.50 NM".
				NumberFormat formater = DecimalFormat.getInstance();
		        formater.setMaximumFractionDigits(2);
		        formater.setMinimumFractionDigits(2); 
				this.distance_value = formater.format(shipToPortDistnce.getDist()) + " NM";
			}
		}
        
		aisInfoAdapter = new ShipAisInfoAdapter(this);	
		ShipInfoList2.setAdapter(aisInfoAdapter);
	}
	
	/**
	 * Each branch closes this screen first. It then opens search, or asks the main activity for
	 * its map or settings dialog, or opens fleet management. Fleet management uses the same login
	 * rule as the add-to-fleet button; other users get the login dialog.
	 */
	public void onButtonClick(View view) {
		Intent intent = null;
		switch (view.getId()) {
		case R.id.btn_search:
				finish();
				intent = new Intent(this, PhoneSearchActivity.class);
				startActivity(intent);
				overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
				break;
		case R.id.btn_map:
				finish();
				PhoneMainActivity.instance().showSelectMapDialog();
				break;
		case R.id.btn_setting:
				finish();
				PhoneMainActivity.instance().showSettingsDialog();
				break;
		case R.id.btn_fleet:
				finish();
				if(PhoneMainActivity.instance().user.IsDefaultLogin(BlmService.Imei) 
							|| !PhoneMainActivity.instance().user.IsLogin())
					PhoneMainActivity.instance().showLoginDialog();
				else {
					intent = new Intent(this, PhoneFleetManageActivity.class);
					startActivity(intent);
					overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
				}
				break;

		default:
				break;
		}// end of switch
		
	}// end of onButtonClick
	
	@Override
	protected void onDestroy() {
		// Emptied so a later ship screen shows no images from this one unless setUrlSuffix runs
		// again.
		imgUrlList.clear();
		super.onDestroy();
	}



	/**
	 * Three fixed rows, each with two label and value pairs: DWT and speed, build year and power,
	 * and size and draft. The texts are set on every getView call, so recycled rows always show
	 * the current values.
	 */
	private class ShipBaseInfoAdapter extends BaseAdapter {
    	private Context context;
    	
    	public ShipBaseInfoAdapter(Context context) {
			this.context =context;
		}

    	@Override
    	public int getCount() {
    		return 3;
    	}

    	@Override
    	public Object getItem(int position) {
    		return null;
    	}

    	@Override
    	public long getItemId(int position) {
    		return 0;
    	}

    	@Override
    	public View getView(int position, View convertView, ViewGroup parent) {
    		LayoutInflater mInflater = LayoutInflater.from(context);
			ViewHolder holder;
			
			
    		if (convertView == null) {  
			    holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.phone_tv4_layout, null);
				holder.tv1 = (TextView)convertView.findViewById(R.id.tv1);
				holder.tv2 = (TextView)convertView.findViewById(R.id.tv2);
				holder.tv3 = (TextView)convertView.findViewById(R.id.tv3);
				holder.tv4 = (TextView)convertView.findViewById(R.id.tv4);
				convertView.setTag(holder);
            } else {  
                holder = (ViewHolder) convertView.getTag();
            }
    		
    		switch(position){
    		case 0:
    			holder.tv1.setText("DWT");
    			holder.tv2.setText(DWT_value);
    			holder.tv3.setText(R.string.speed);
    			holder.tv4.setText(speed_value);
    			break;
    		case 1:
    			holder.tv1.setText(R.string.build_year);
    			holder.tv2.setText(build_year_value);
    			holder.tv3.setText(R.string.power);
    			holder.tv4.setText(power_value+"");
    			break;
    		case 2:
    			holder.tv1.setText(R.string.lwh);
    			holder.tv2.setText(lwh_value);
    			holder.tv3.setText(R.string.draft);
    			holder.tv4.setText(draft_value);
    			break;
    		}
    		
    		return convertView;
    	}
    }
    
    /**
     * Seven fixed AIS rows. Rows 0 and 1 are icon plus text, row 4 is the ETA row with a checkbox,
     * and the rest are two label and value pairs. Text is set only when a row is inflated; each
     * position is its own view type, so a recycled row comes back only to its own position.
     */
    private class ShipAisInfoAdapter extends BaseAdapter {
    	private Context context;
    	private CompoundButton.OnCheckedChangeListener cblistener;
    	
    	public ShipAisInfoAdapter(Context context) {
			this.context =context;
		}

    	@Override
    	public int getCount() {
    		return 7;
    	}

    	@Override
    	public int getViewTypeCount() {
    		// Follows getCount, so the seven rows keep one view type each if the count changes.
    		return getCount();
    	}

    	@Override
    	public int getItemViewType(int position) {
    		return position;
    	}

    	@Override
    	public Object getItem(int position) {
    		return null;
    	}

    	@Override
    	public long getItemId(int position) {
    		return 0;
    	}

    	@Override
    	public View getView(int position, View convertView, ViewGroup parent) {
    		LayoutInflater mInflater = LayoutInflater.from(context);
			ViewHolder holder;
			
			
    		if (convertView == null) {  
                holder = new ViewHolder();
                
                // Rows 0 and 1 use the icon layout: the last report time and the position.
                if(position == 0 || position==1){
                
                convertView = mInflater.inflate(R.layout.phone_list_layout1, null);
                holder.tv1 = (TextView)convertView.findViewById(R.id.textView1);
                holder.iv1 = (ImageView)convertView.findViewById(R.id.logo);
                
                convertView.setTag(holder);
                
                switch(position){
    			case 0:
    				holder.tv1.setText(time);
    				holder.iv1.setImageResource(R.drawable.lasttimeflag);
    				break;
    			case 1:
    				holder.tv1.setText(location);
    				holder.iv1.setImageResource(R.drawable.posflag);
    				break;
    			}
    			}
                else if(position == 2 || position == 3 || position == 5 || position ==6){
                	 convertView = mInflater.inflate(R.layout.phone_tv4_layout, null);
     				 holder.tv1 = (TextView)convertView.findViewById(R.id.tv1);
     				 holder.tv2 = (TextView)convertView.findViewById(R.id.tv2);
     				 holder.tv3 = (TextView)convertView.findViewById(R.id.tv3);
     				 holder.tv4 = (TextView)convertView.findViewById(R.id.tv4);
     				 convertView.setTag(holder);
     				switch(position){
     		        case 2:
     		        holder.tv1.setText(R.string.speed);
     		        holder.tv2.setText(speed2_value);
     		        holder.tv3.setText(R.string.status);
     		        holder.tv4.setText(status_value);
     		        break;
     		        
     		        case 3:
     		        holder.tv1.setText(R.string.hsx);
     		        holder.tv2.setText(heading_value + "");
     		        holder.tv3.setText(R.string.hjx);
     		        holder.tv4.setText(course_value);
     		        break;
     		        case 5:
     		        holder.tv1.setText(R.string.destination);
     		        holder.tv2.setText(destination_value);
     		        holder.tv3.setText(R.string.distance);
     		        holder.tv4.setText(distance_value);
     		        break;
     		        case 6:
     		        holder.tv1.setText(R.string.cargo);
     		        // The cargo row shows only its label and its value in tv4; the two middle
     		        // texts are hidden.
     		        holder.tv2.setVisibility(View.INVISIBLE);
     		        holder.tv3.setVisibility(View.INVISIBLE);
     		        holder.tv4.setText(cargo_value);
     		        break;
     			}
     				 
                
                }
                else if(position == 4){
                	// A final copy of the inflated row, so the listener below can find this row's
                	// ETA text.
                	final View alias;
                	convertView = mInflater.inflate(R.layout.phone_list_layout2, null);
                	alias = convertView;
                	holder.tv1 = (TextView)convertView.findViewById(R.id.textView1);
                	holder.tv2 = (TextView)convertView.findViewById(R.id.Eta);
                	holder.cb = (CheckBox)convertView.findViewById(R.id.blm);
                	// The box starts unchecked, so the ETA from the port distance shows first.
                	holder.tv2.setText(ETA_value);
                	
                	convertView.setTag(holder);
                	holder.cb.setOnCheckedChangeListener(cblistener);
                	// Checked shows the ETA from the AIS report through blm_revertETATime, or
                	// "N/A" without a report. Unchecked re-formats the port-distance ETA, or shows
                	// "N/A" when it is 0.
                	holder.cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						
						@Override
						public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
							TextView tv  = (TextView)alias.findViewById(R.id.Eta);
							if (isChecked) {
								if (shipAisInfo != null) {
									tv.setText(String.valueOf(Utils.blm_revertETATime(shipAisInfo.getEta())));
									Log.e("fuck", String.valueOf(Utils.blm_revertETATime(shipAisInfo.getEta())));
								} else {
									tv.setText("N/A");
								}
									
							} else {
								Log.e("fuck", String.valueOf(ETA));
								if(ETA != 0) {
									tv.setText(Utils.TimeStamp2Date(String.valueOf(ETA), "MM-dd HH:mm"));
									Log.e("fuck", Utils.TimeStamp2Date(String.valueOf(ETA), "MM-dd HH:mm"));
								}
								else {
									tv.setText("N/A");
								}
									
							}
						}
					});
                	
                }
            } else {  
                // A recycled row is returned as it is; its text was fixed when it was inflated.
                holder = (ViewHolder) convertView.getTag();
                             
            }
    		
    		return convertView;
    	}
    }
    
    /**
     * One row per company entry. getCount reads shipCompanyInfo directly, so this adapter is only
     * built once that info is set. The row label depends on the type OWNER, BUILDER or MANAGER;
     * any other type fills none of the texts.
     */
    private class ShipCompanyInfoAdapter extends BaseAdapter {
    	private Context context;
    	
    	public ShipCompanyInfoAdapter(Context context) {
    		
			this.context =context;
		}

    	@Override
    	public int getCount() {
    		return shipCompanyInfo.getM_vecCompanyInfo().size();
    	}

    	@Override
    	public Object getItem(int position) {
    		return null;
    	}

    	@Override
    	public long getItemId(int position) {
    		return 0;
    	}

    	@Override
    	public View getView(int position, View convertView, ViewGroup parent) {
    		LayoutInflater mInflater = LayoutInflater.from(context);
			ViewHolder holder;
			
			
    		if (convertView == null) {  
                holder = new ViewHolder();
                
               
				convertView = mInflater.inflate(R.layout.phone_list_layout3, null);
				holder.tv1 = (TextView)convertView.findViewById(R.id.tag);
				holder.tv2 = (TextView)convertView.findViewById(R.id.flag);
				holder.tv3 = (TextView)convertView.findViewById(R.id.company_name);
				holder.tv4 = (TextView)convertView.findViewById(R.id.addr_desc);
				holder.iv1 =(ImageView)convertView.findViewById(R.id.countryimage);
				
				convertView.setTag(holder);
				
            } else {  
                holder = (ViewHolder) convertView.getTag();
                             
            }
    		

    		
    		Resources res = context.getResources();
    		
    		if(shipCompanyInfo != null) {
    			ArrayList<TShipOneCompanyInfo> companyInfoVec = shipCompanyInfo.getM_vecCompanyInfo();
        		if(companyInfoVec != null) {
        			
        			final TShipOneCompanyInfo companyInfo = companyInfoVec.get(position);
        			// Flag drawable found by the lowercased country code, as for the ship's own
        			// flag; 0 when no drawable has that name.
        			final int ResID = res.getIdentifier(companyInfo.getM_cry().toLowerCase(Locale.ROOT), 
        													"drawable", 
        													context.getPackageName());
        			 
        			 if (companyInfo.getM_type().toString().equals("OWNER")) {
        				 holder.tv1.setText(R.string.shipowner);
            			 holder.tv2.setText(companyInfo.getM_cry());
            			 holder.iv1.setImageResource(ResID);
            			 holder.tv3.setText(companyInfo.getM_cmpyname());
            			 holder.tv4.setText(companyInfo.getM_addr());
        			 } else if (companyInfo.getM_type().toString().equals("BUILDER")) {
        				 holder.tv1.setText(R.string.manufacturer);
            			 holder.tv2.setText(companyInfo.getM_cry());
            			 holder.iv1.setImageResource(ResID);
            			 holder.tv3.setText(companyInfo.getM_cmpyname());
            			 holder.tv4.setText(companyInfo.getM_addr());
        			 } else if (companyInfo.getM_type().toString().equals("MANAGER")) {
        				 holder.tv1.setText(R.string.operator);
            			 holder.tv2.setText(companyInfo.getM_cry());
            			 holder.iv1.setImageResource(ResID);
            			 holder.tv3.setText(companyInfo.getM_cmpyname());
            			 holder.tv4.setText(companyInfo.getM_addr());
        			 }
        			 // The listener is set again on each bind, so it always refers to this row's
        			 // company. A tap requests that company's details by id through the main
        			 // activity and closes this screen; a null id does nothing.
        			 holder.tv3.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							String id = companyInfo.getM_id();
							if (id != null) {
								PhoneMainActivity.instance().requestCompanyInfo(id);
								finish();
							}
							
						}
					});
        		}
    		}
    		
    		
    		
    		return convertView;
    	}
    }
    
    /**
     * Shared by all three adapters. Each layout fills only the fields it has, and cb is set only
     * for the ETA row.
     */
    private final class ViewHolder {  
        public TextView tv1;  
        public TextView tv2;  
        public TextView tv3;
        public TextView tv4;
        public ImageView iv1;
        public CheckBox cb;
    } 
    
}
