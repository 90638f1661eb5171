/*
 * Shows the details of one vessel on a single screen. Static particulars arrive as intent extras
 * and are formatted in initViews using the unit settings from configManager. AIS data and the
 * distance to port arrive later through setShipAisInfo and setShipToPortDistnce. Communication and
 * company data are held in static fields, so they can be set before the screen exists and are
 * applied again in onCreate. The radio group switches a list area between communication number
 * lists and a company panel, and separate handlers run the photo flipper, a gallery picker and a
 * popup that puts the ship into a fleet. ship_id and imgUrlList must be filled before the activity
 * starts, because onCreate reads them.
 */
package com.sytaro.msa_shpg_android;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.renvibex.android.model.impls.BlmConfigManager;
import com.renvibex.android.model.impls.BlmUserManager;
import com.renvibex.android.model.types.BlmAis;
import com.renvibex.android.model.types.TShipCommuInfo;
import com.renvibex.android.model.types.TShipCompanyInfo;
import com.renvibex.android.model.types.TShipOneCommuInfo;
import com.renvibex.android.model.types.TShipOneCompanyInfo;
import com.renvibex.android.model.types.TVesselAISStatus;
import com.renvibex.android.model.types.TVesselToPortDist;
import com.renvibex.android.model.impls.BlmFleetManager;
import com.sytaro.msa_shpg_android.FleetItem.FleetDetail;
import com.sytaro.msa_shpg_android.tools.Utils;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * The activity is itself the listener for radioGroup1, so onCheckedChanged handles every button in
 * that group: the four communication buttons and the three company buttons.
 */
public class ShipInfoActivity extends Activity implements RadioGroup.OnCheckedChangeListener{
	/**
	 * initViews binds each of these to the view with the same id; the *_value views are filled
	 * from extras and later by the AIS and distance setters.
	 */
	private TextView ship_name, country, ship_category, time_zone, port_item, IMO,
			IMO_value, DWT, DWT_value, build_year, build_year_value, MMSI,
			MMSI_value, draft, lwh, lwh_value, call_sign, call_sign_value,
			speed, speed_value, draft_value, time, location, speed2,
			speed2_value, destination, destination_value, direction,
			direction_value, distance, distance_value, cargo, cargo_value,
			status, status_value, ETA, ETA_value, ship_communication;
	/**
	 * Static so the static Runnables and the AIS setter can read unit settings; it is reassigned
	 * in every onCreate.
	 */
	private static BlmConfigManager configManager;
	private ImageView countryimage;
	/**
	 * When checked, ETA_value shows the AIS-reported ETA; when unchecked, it shows the ETA from
	 * the distance data. Its listener is attached in setShipToPortDistnce.
	 */
	private CheckBox blm;
	private LayoutInflater in;
	private RadioButton voice, fax, data, telex, shipowner, operator,
			manufacturer;
	private RadioGroup radioGroup1;
	private LinearLayout listLayout, header;
	private RelativeLayout content_list2;
	private View selectedView;
	private Context mContext;
	private BlmAis shipAIS;
	/**
	 * Written by setShipCommunicationInfo, possibly before any instance exists; onCreate passes
	 * the stored value back in so that button visibility is applied once the buttons are bound.
	 */
	private static TShipCommuInfo shipCommunicationInfo;
	private static TShipCompanyInfo shipCompanyInfo;
	private TVesselAISStatus shipAisInfo;
	static TVesselToPortDist shipToPortDistnce;
	/**
	 * Set in onCreate; the static setters reach views through it and skip view work while it is
	 * null.
	 */
	private static ShipInfoActivity instance = null;
	private ViewFlipper vf;
	private View view;
	private ImageView ship_image_default;
	/**
	 * Holds full image URLs built by setUrlSuffix; loadShipImg reads it once during initViews, so
	 * it must be filled before onCreate to show any pictures.
	 */
	private static ArrayList<String> imgUrlList = new ArrayList<String>();
	private static ArrayList<String> sufix;
	private ImageButton pic_btn,addfleet_btn;

	public static TShipCommuInfo getShipCommunicationInfo() {
		return shipCommunicationInfo;
	}
	/**
	 * Stores the info and hides each of the four communication buttons whose list is empty. The
	 * work is posted through MainActivity's runOnUiThread, so any thread may call this, but
	 * MainActivity.instance() must be non-null. A null argument leaves the stored value as it was.
	 */
	public static void setShipCommunicationInfo(final TShipCommuInfo shipCommunicationInfo) {
		MainActivity.instance().runOnUiThread(new Runnable() {
				
				public void run() {
					if(shipCommunicationInfo!=null){
						try {
							ShipInfoActivity.shipCommunicationInfo = shipCommunicationInfo;
							// If this screen is not created yet, only the value is stored; the
							// call from onCreate applies the visibility later.
							if(shipCommunicationInfo!=null&& ShipInfoActivity.instance()!=null){
								ArrayList<TShipOneCommuInfo> voices=shipCommunicationInfo.getM_vecVoices();
								ArrayList<TShipOneCommuInfo> telexs = shipCommunicationInfo.getM_vecTelexs();
								ArrayList<TShipOneCommuInfo> datas = shipCommunicationInfo.getM_vecDatas();
								ArrayList<TShipOneCommuInfo> faxs = shipCommunicationInfo.getM_vecFaxs();
								// Buttons are only ever hidden here, never shown again, so a later
								// call with non-empty lists does not restore a button that an
								// earlier call hid.
								if (voices.size()==0)
									ShipInfoActivity.instance().voice.setVisibility(View.GONE);
								if (telexs.size()==0)
									ShipInfoActivity.instance().telex.setVisibility(View.GONE);
								if (datas.size()==0)
									ShipInfoActivity.instance().data.setVisibility(View.GONE);
								if (faxs.size()==0)
									ShipInfoActivity.instance().fax.setVisibility(View.GONE);
							}
						} catch (Exception e) {
							// Any exception, such as a null list from a getter, is logged, and the
							// buttons after the failing one keep their visibility.
							Log.e("err",e.toString());
						}
					}
				}
			});
	}
	public static TShipCompanyInfo getShipCompanyInfo() {
		return shipCompanyInfo;
	}
	/**
	 * Unlike the communication setter, this stores null too, which clears earlier company info;
	 * then it hides each company button whose type does not appear.
	 */
	public static void setShipCompanyInfo(final TShipCompanyInfo shipCompanyInfo) {
		MainActivity.instance().runOnUiThread(new Runnable() {
				
				public void run() {
					ShipInfoActivity.shipCompanyInfo = shipCompanyInfo;
					if(shipCompanyInfo!=null){
						try {
							ArrayList<TShipOneCompanyInfo> companyInfoVec = shipCompanyInfo.getM_vecCompanyInfo();
							
							if(companyInfoVec!=null&& ShipInfoActivity.instance()!=null){
							
								List<String> companyTypes = new ArrayList<String>(); 
								for (int i = 0; i < companyInfoVec.size(); i++) {
									TShipOneCompanyInfo companyInfo = companyInfoVec.get(i);
									// Types are matched by their toString() text. For example, the
									// entries [OWNER, MANAGER] hide only the manufacturer button.
									companyTypes.add(companyInfo.getM_type().toString());
								}
								if(!companyTypes.contains("OWNER"))
									ShipInfoActivity.instance().shipowner.setVisibility(View.GONE);
								if(!companyTypes.contains("BUILDER"))
									ShipInfoActivity.instance().manufacturer.setVisibility(View.GONE);
								if(!companyTypes.contains("MANAGER"))
									ShipInfoActivity.instance().operator.setVisibility(View.GONE);
							}
						} catch (Exception e) {
							Log.e("err", e.toString());
						}
					}
				}
			});
	}
	public TVesselAISStatus getShipAisInfo() {
		return shipAisInfo;
	}
	/**
	 * Returns the static field, which is shared by all instances.
	 */
	public TVesselToPortDist getShipToPortDistnce() {
		return shipToPortDistnce;
	}
	public static ShipInfoActivity instance() {
		return instance;
	}

	/**
	 * The fleet popup uses both of these static fields. fleet_id changes each time the ship is
	 * added to a fleet.
	 */
	public static String ship_id, fleet_id;
	private PopupWindow fleetsWindow;
	private ListView fleetsListView = null;
	private FleetsViewAdapter m_fleetsViewAdapter = null;
	private ArrayList<FleetDetail> mfleetslist;
	/**
	 * Index of the last fleet in mfleetslist, or -1 when the list is empty; set by
	 * updateFleetsList.
	 */
	private int max_fleets = -1;
	/**
	 * Static, so the row last tapped in the fleet popup is kept across instances.
	 */
	private static int fleet_pos = -1;

	/**
	 * The order matters. instance and configManager come first so the static setters and initViews
	 * can use them, the content view is set before views are looked up, and the stored infos are
	 * applied last, once the radio buttons exist.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		configManager = BlmConfigManager.instance(this);
		mContext = this;
		// Android requires requestWindowFeature to be called before setContentView.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setFlags(-2,
				WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		in = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		view = in.inflate(R.layout.ship_info_layout, null);
		setContentView(view);
		Intent intent = getIntent();
		initViews(intent);
		setShipCommunicationInfo(shipCommunicationInfo);
		setShipCompanyInfo(shipCompanyInfo);
		
	}

	/**
	 * Builds rows for one communication category. Radio ids map to lists as follows: ship_search
	 * to voices, company_search to telexs, data to datas, port_search to faxs. Each row holds
	 * number, use type and system type.
	 */
	private void initListView(Context mContext, ListView contentList,int checkedId) {
		ArrayList<HashMap<String, Object>> listItem = null;
		if(shipCommunicationInfo != null)
		{
			if (checkedId==R.id.ship_search) {
				ArrayList<TShipOneCommuInfo> voices=shipCommunicationInfo.getM_vecVoices();
				listItem = new ArrayList<HashMap<String, Object>>();
				for (int i = 0; i < voices.size(); i++) {
					HashMap<String, Object> map = new HashMap<String, Object>();
					map.put("number", voices.get(i).getNumber());
					map.put("detail", voices.get(i).getUse_type());
					map.put("system", voices.get(i).getSystem_type());
					listItem.add(map);
				}
			} else if (checkedId==R.id.company_search) {
				ArrayList<TShipOneCommuInfo> telexs = shipCommunicationInfo.getM_vecTelexs();
				listItem = new ArrayList<HashMap<String, Object>>();
				for (int i = 0; i < telexs.size(); i++) {
					HashMap<String, Object> map = new HashMap<String, Object>();
					map.put("number", telexs.get(i).getNumber());
					map.put("detail", telexs.get(i).getUse_type());
					map.put("system", telexs.get(i).getSystem_type());
					listItem.add(map);
				}
			} else if (checkedId==R.id.data) {
				ArrayList<TShipOneCommuInfo> datas = shipCommunicationInfo.getM_vecDatas();
				listItem = new ArrayList<HashMap<String, Object>>();

				for (int i = 0; i < datas.size(); i++) {
					HashMap<String, Object> map = new HashMap<String, Object>();
					map.put("number", datas.get(i).getNumber());
					map.put("detail", datas.get(i).getUse_type());
					map.put("system", datas.get(i).getSystem_type());
					listItem.add(map);
				}
			} else if (checkedId==R.id.port_search) {
				ArrayList<TShipOneCommuInfo> faxs = shipCommunicationInfo.getM_vecFaxs();
				listItem = new ArrayList<HashMap<String, Object>>();

				for (int i = 0; i < faxs.size(); i++) {
					HashMap<String, Object> map = new HashMap<String, Object>();
					map.put("number", faxs.get(i).getNumber());
					map.put("detail", faxs.get(i).getUse_type());
					map.put("system", faxs.get(i).getSystem_type());
					listItem.add(map);
				}
			}

		}
		// The key and id arrays are matched by position: "number" goes to R.id.number, "detail" to
		// R.id.detail, "system" to R.id.system. These are the same ids as in the header row.
		SimpleAdapter listItemAdapter = new SimpleAdapter(mContext, listItem,
				R.layout.listview_header, new String[] { "number", "detail",
						"system" }, new int[] { R.id.number, R.id.detail,
						R.id.system });
		contentList.setAdapter(listItemAdapter);
	}

	/**
	 * Binds every view, loads the flipper images, wires the three click handlers, then fills the
	 * particulars from the intent extras using the unit settings.
	 */
	private void initViews(final Intent intent) {
		ship_image_default = (ImageView) view.findViewById(R.id.ship_image_default);
		pic_btn = (ImageButton) view.findViewById(R.id.btn1);
		addfleet_btn = (ImageButton) view.findViewById(R.id.btn2);
		ship_name = (TextView) view.findViewById(R.id.ship_name);
		country = (TextView) view.findViewById(R.id.country);
		countryimage = (ImageView) view.findViewById(R.id.countryimage);
		ship_category = (TextView) view.findViewById(R.id.ship_category);
		time_zone = (TextView) view.findViewById(R.id.time_zone);
		port_item = (TextView) view.findViewById(R.id.port_item);
		IMO = (TextView) view.findViewById(R.id.IMO);
		IMO_value = (TextView) view.findViewById(R.id.IMO_value);
		DWT = (TextView) view.findViewById(R.id.DWT);
		DWT_value = (TextView) view.findViewById(R.id.DWT_value);
		build_year = (TextView) view.findViewById(R.id.build_year);
		build_year_value = (TextView) view.findViewById(R.id.build_year_value);
		MMSI = (TextView) view.findViewById(R.id.MMSI);
		MMSI_value = (TextView) view.findViewById(R.id.MMSI_value);
		draft = (TextView) view.findViewById(R.id.draft);
		lwh = (TextView) view.findViewById(R.id.lwh);
		lwh_value = (TextView) view.findViewById(R.id.lwh_value);
		call_sign = (TextView) view.findViewById(R.id.call_sign);
		call_sign_value = (TextView) view.findViewById(R.id.call_sign_value);
		speed = (TextView) view.findViewById(R.id.speed);
		speed_value = (TextView) view.findViewById(R.id.speed_value);
		draft_value = (TextView) view.findViewById(R.id.draft_value);
		time = (TextView) view.findViewById(R.id.time);
		location = (TextView) view.findViewById(R.id.location);
		speed2 = (TextView) view.findViewById(R.id.speed2);
		speed2_value = (TextView) view.findViewById(R.id.speed2_value);
		destination = (TextView) view.findViewById(R.id.destination);
		destination_value = (TextView) view.findViewById(R.id.destination_value);
		direction = (TextView) view.findViewById(R.id.direction);
		direction_value = (TextView) view.findViewById(R.id.direction_value);
		distance = (TextView) view.findViewById(R.id.distance);
		distance_value = (TextView) view.findViewById(R.id.distance_value);
		cargo = (TextView) view.findViewById(R.id.cargo);
		cargo_value = (TextView) view.findViewById(R.id.cargo_value);
		status = (TextView) view.findViewById(R.id.status);
		status_value = (TextView) view.findViewById(R.id.status_value);
		ETA = (TextView) view.findViewById(R.id.ETA);
		ETA_value = (TextView) view.findViewById(R.id.ETA_value);
		blm = (CheckBox) view.findViewById(R.id.blm);
		ship_communication = (TextView) view .findViewById(R.id.ship_communication);
		voice = (RadioButton) view.findViewById(R.id.ship_search);
		fax = (RadioButton) view.findViewById(R.id.port_search);
		telex = (RadioButton) view.findViewById(R.id.company_search);
		data = (RadioButton) view.findViewById(R.id.data);
		
		shipowner = (RadioButton) view.findViewById(R.id.shipowner);
		operator = (RadioButton) view.findViewById(R.id.operator);
		manufacturer = (RadioButton) view.findViewById(R.id.manufacturer);

		radioGroup1 = (RadioGroup) view.findViewById(R.id.radioGroup1);
		vf = (ViewFlipper) view.findViewById(R.id.ship_image);
		// imgUrlList is read only here, so URLs added after this point are not shown by this
		// instance.
		loadShipImg(vf);
		
		radioGroup1.setOnCheckedChangeListener(this);
		// Stops flipping while the gallery picker is open; onResume starts it again on return, and
		// the picked image is handled in onActivityResult.
		pic_btn.setOnClickListener(new OnClickListener(){

			public void onClick(View v) {
				vf.stopFlipping();
				Intent intent=new Intent();
				intent.setType("image/*");
				intent.setAction(Intent.ACTION_GET_CONTENT);
				startActivityForResult(intent, 1);

			}

		});
		// onActivityResult does not check the request code, so an OK result with a Uri from this
		// screen also replaces ship_image_default.
		vf.setOnClickListener(new OnClickListener(){

			public void onClick(View v) {
				vf.stopFlipping();
				Intent intent=new Intent(ShipInfoActivity.this,ShipImageActivity.class);
				startActivityForResult(intent, 2);

			}

		});
		addfleet_btn.setOnClickListener(new OnClickListener(){

			public void onClick(View v) {
				// Only a logged-in account that is not the default login for this device's Imei
				// may open the fleet popup; any other user gets MainActivity's login dialog.
				if (BlmUserManager.instance().IsLogin()&&(!BlmUserManager.instance().IsDefaultLogin(BlmService.Imei))) {
					getFleetsWindow();
					fleetsWindow.showAsDropDown(v);
				} else 
					MainActivity.instance().showLoginDialog();
			}

		});
		// 获取从上一个页面传过来的值
		Bundle bundle = intent.getExtras();
		// The extras keys are named after the getters that produced them; without extras, only the
		// layout's default text is shown.
		if (bundle != null) {
			// The fleet this ship is in, for the fleet popup; ship_id is set before this screen starts.
			fleet_id = FleetItem.instance().queryFleetIdByShipId(ship_id);
			Log.e("fleetid:_____________",fleet_id+"   sdsdv");
			String name = bundle.getString("getM_szName");
			String ctr = bundle.getString("getM_szISO3");
			ship_name.setText(name);
		
			MMSI_value.setText(bundle.getString("getM_szMmsi"));
			// unitweight "0" shows the raw value in mt, "1" passes it through blm_mt2lt_format and
			// labels it lt, and "2" uses blm_mt2st_format with st; any other value leaves
			// DWT_value unset.
			if(configManager.getConfig("unitweight").equals("1")){
				DWT_value.setText(Utils.blm_mt2lt_format(bundle.getString("getM_szdwt"))+" lt");
			}else if(configManager.getConfig("unitweight").equals("0")){
				DWT_value.setText(bundle.getString("getM_szdwt")+" mt");
			}else if(configManager.getConfig("unitweight").equals("2")){
				DWT_value.setText(Utils.blm_mt2st_format(bundle.getString("getM_szdwt"))+" st");
			}
			build_year_value.setText(bundle.getString("getM_szbuilt"));
			call_sign_value.setText(bundle.getString("getM_szCallSign"));
			
			// unitspeed uses the same codes as in setShipAisInfo: "0" is raw knots, "1" is kph and
			// "2" is mph.
			if(configManager.getConfig("unitspeed").equals("0")){
				speed_value.setText(bundle.getString("getM_szSpeed")+" kts");
			}else if(configManager.getConfig("unitspeed").equals("1")){
				speed_value.setText(Utils.blm_knots2kph_format(bundle.getString("getM_szSpeed"))+" kph");
			}else if(configManager.getConfig("unitspeed").equals("2")){
				speed_value.setText(Utils.blm_knots2mph_format(bundle.getString("getM_szSpeed"))+" mph");
			}
			status_value.setText(bundle.getString("getM_szStatus"));
			// unitlength "1" converts the draft and each dimension separately; "0" keeps metres.
			// Dimensions print as length*breadth*depth, for example "200*32*18 m".
			if(configManager.getConfig("unitlength").equals("1")){
				draft_value.setText(Utils.blm_m2feet_format(bundle.getString("getM_szdraft"))+" ft");
				lwh_value.setText(Utils.blm_m2feet_format(bundle.getString("getM_szlength")) + "*"
										+Utils.blm_m2feet_format(bundle.getString("getM_szbreadth")) + "*"
												+Utils.blm_m2feet_format(bundle.getString("getM_szdepth"))+ " ft");
			}else if(configManager.getConfig("unitlength").equals("0")
					){
				draft_value.setText(bundle.getString("getM_szdraft")+" m");

				lwh_value.setText(bundle.getString("getM_szlength") + "*"
						+bundle.getString("getM_szbreadth") + "*"
						+bundle.getString("getM_szdepth")+ " m");
			}
			IMO_value.setText(bundle.getString("getM_szIMO"));
			ship_category.setText(bundle.getString("getM_szTypename"));
			port_item.setText(bundle.getString("getM_szRegPort"));
			Resources res = mContext.getResources();
			// The flag drawable is named by the lower-cased ISO3 code, so "CHN" becomes "chn".
			// Locale.ROOT keeps the lower-casing the same on every device locale, and
			// getIdentifier returns 0 when no drawable has that name.
			if (ctr != null) {
				int ResID = res.getIdentifier(ctr.toLowerCase(Locale
						.ROOT), "drawable", mContext.getPackageName());
				countryimage.setImageResource(ResID);
				country.setText(ctr);
			}

			time_zone.setText("UTC+8");

		}
	}

	/**
	 * Any OK result is read as an image: the stream at the Uri is decoded into ship_image_default,
	 * and decode or stream errors are logged.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode==RESULT_OK){
			Uri uri=data.getData();
			Log.e("uri", uri.toString());
			ContentResolver cr = this.getContentResolver();
            try {
                Bitmap bitmap = BitmapFactory.decodeStream(cr.openInputStream(uri));
                ship_image_default.setImageBitmap(bitmap);
            } catch (Exception e) {
               Log.e("Exception", e.getMessage(),e);
            }		                

		}
		super.onActivityResult(requestCode, resultCode, data);
	}


	/**
	 * Builds a new header and company panel on every change, then shows either the single company
	 * panel or a header plus a new ListView of numbers.
	 */
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// 初始化内容布局
		this.initContentLayouts();
		ListView contentList = new ListView(mContext);
		// 设置列表数据
		if(checkedId == R.id.shipowner||checkedId == R.id.manufacturer||checkedId == R.id.operator){
			// The container is hidden while its children are swapped, then shown again with only
			// the company panel.
			listLayout.setVisibility(View.GONE);
			listLayout.removeAllViews();
			this.initContent_list2(mContext, content_list2, checkedId);
			listLayout.addView(content_list2);
			listLayout.setVisibility(View.VISIBLE);
		}else{
			this.initListView(mContext, contentList,checkedId);
			// 清除之前content的内容
			listLayout.removeAllViews();
			// header was just inflated and so has no parent; adding a view that already had a
			// parent would throw, which is why initContentLayouts inflates it again each time.
			listLayout.addView(header);
			// 设置标题的颜色
			TextView numberView = (TextView) header.findViewById(R.id.number);
			numberView.setTextColor(Color.GRAY);
			TextView detailView = (TextView) header.findViewById(R.id.detail);
			detailView.setTextColor(Color.GRAY);
			TextView systemView = (TextView) header.findViewById(R.id.system);
			systemView.setTextColor(Color.GRAY);
			// 显示新的content布局
			listLayout.addView(contentList);
			listLayout.setVisibility(View.VISIBLE);
		}
		
	}
	/**
	 * Goes through every company entry and fills the panel from each one whose type matches the
	 * checked button. If several match, the last one wins, since each match overwrites the same
	 * views and click listener.
	 */
	private void initContent_list2(Context mContext, RelativeLayout content_list2, int checkedId) {
		final TextView flag = (TextView) content_list2.findViewById(R.id.flag);
		final ImageView ctyimg = (ImageView) content_list2.findViewById(R.id.countryimage);
		final TextView company_name = (TextView) content_list2.findViewById(R.id.company_name);
		final TextView addr_desc = (TextView) content_list2.findViewById(R.id.addr_desc);
		Resources res = mContext.getResources();
		
		if (shipCompanyInfo != null) {		
			final ArrayList<TShipOneCompanyInfo> companyInfoVec = shipCompanyInfo.getM_vecCompanyInfo();
			 if(shipCompanyInfo != null) {
				 for (int i = 0; i < companyInfoVec.size(); i++) {
					 final TShipOneCompanyInfo companyInfo = companyInfoVec.get(i);
					 // The flag id is looked up for every entry, matched or not, by the
					 // lower-cased country code, just as for the ship's own flag.
					 int ResID = res.getIdentifier(companyInfo.getM_cry().toLowerCase(
								Locale.ROOT), "drawable", mContext.getPackageName());
					 if(companyInfo.getM_type().toString().equals("OWNER")&&checkedId == R.id.shipowner){
						 flag.setText(companyInfo.getM_cry());
						 ctyimg.setImageResource(ResID);
						 company_name.setText(companyInfo.getM_cmpyname());
						 addr_desc.setText(companyInfo.getM_addr());
						 company_name.setOnClickListener(new OnClickListener() {
		
						 
						 // Tapping the company name with a non-null id asks MainActivity to load
						 // that company and closes this screen; with a null id the tap does
						 // nothing.
						 public void onClick(View v) {
								String id = companyInfo.getM_id();
								if(id!=null){
									MainActivity.instance().requestCompanyInfo(id);
									ShipInfoActivity.this.finish();
								}
						 }
					 });
					 }else if(companyInfo.getM_type().toString().equals("BUILDER")&&checkedId == R.id.manufacturer){
						 flag.setText(companyInfo.getM_cry());
						 ctyimg.setImageResource(ResID);
						 company_name.setText(companyInfo.getM_cmpyname());
						 addr_desc.setText(companyInfo.getM_addr());
						 company_name.setOnClickListener(new OnClickListener() {
				
						 
						 public void onClick(View v) {
								String id = companyInfo.getM_id();
								if(id!=null){
									MainActivity.instance().requestCompanyInfo(id);
									ShipInfoActivity.this.finish();
								}
						 	}
					 });
					 }else if(companyInfo.getM_type().toString().equals("MANAGER")&&checkedId == R.id.operator){
						 flag.setText(companyInfo.getM_cry());
						 ctyimg.setImageResource(ResID);
						 company_name.setText(companyInfo.getM_cmpyname());
						 addr_desc.setText(companyInfo.getM_addr());
						 company_name.setOnClickListener(new OnClickListener() {
				
						 
						 public void onClick(View v) {
								String id = companyInfo.getM_id();
								if(id!=null){
									MainActivity.instance().requestCompanyInfo(id);
									ShipInfoActivity.this.finish();
								}
						 	}
					 });
					 }
				 }
			 }
		}
	}

	/**
	 * Called on each radio change so that header and content_list2 are fresh views with no parent;
	 * listLayout is the list container in the content view.
	 */
	private void initContentLayouts() {
		// 获取content布局
		listLayout = (LinearLayout) this.findViewById(R.id.list);
		// 初始化表头和公司信息两个布局
		header = (LinearLayout) View.inflate(mContext, R.layout.listview_header, null);
		content_list2 =(RelativeLayout) View.inflate(mContext, R.layout.content_list2, null);
	}

	/**
	 * The first URL loads into ship_image_default, and each later URL goes into a new ImageView
	 * added to the flipper; an empty list loads nothing.
	 */
	private void loadShipImg(ViewFlipper vf) {
		ImageLoader il = new ImageLoader();
		for (int i = 0; i <imgUrlList.size(); i++) {
			if (i==0){
				il.loadImage(imgUrlList.get(i), ship_image_default);
			}else{
			ImageView iv = new ImageView(this);
			il.loadImage(imgUrlList.get(i), iv);
			vf.addView(iv);
			}
		}
		vf.removeView(vf);
		// Shows each image for 2000 ms; flipping starts in onResume.
		vf.setFlipInterval(2000);
	}

	protected void onResume() {
		super.onResume();
		// Restarts flipping that the click handlers stopped; vf is bound by then, because onCreate
		// runs before onResume.
		if (!vf.isFlipping())
			vf.startFlipping();
	}
	/**
	 * Applies one AIS report on the UI thread. Views are reached through the static instance, so
	 * the most recently created screen is the one updated.
	 */
	public void setShipAisInfo(final TVesselAISStatus shipAisInfo) {
		runOnUiThread(new Runnable() {
			
			public void run() {
				ShipInfoActivity.instance.shipAisInfo=shipAisInfo;
				ShipInfoActivity.instance.time.setText(Utils.TimeStamp2Date(String.valueOf(shipAisInfo.getTime()), "yyyy-MM-dd HH:mm:ss"));
				// Prints getY, then getX, separated by four spaces, each formatted by
				// blm_num2LatLon with the flag 1 and 0 respectively.
				ShipInfoActivity.instance.location.setText(Utils.blm_num2LatLon(shipAisInfo.getY(), 1)+"    "+Utils.blm_num2LatLon(shipAisInfo.getX(), 0));
				ShipInfoActivity.instance.destination_value.setText(shipAisInfo.getDest());
				ShipInfoActivity.instance.direction_value.setText(shipAisInfo.getCog()*1.0/10+"°");
				if(configManager.getConfig("unitspeed").equals("0")){
					// sog and cog arrive in tenths, so 123 becomes 12.3 in each unit.
					speed2_value.setText(shipAisInfo.getSog()*1.0/10+" kts");
				}else if(configManager.getConfig("unitspeed").equals("1")){
					speed2_value.setText(Utils.blm_knots2kph_format(String.valueOf(shipAisInfo.getSog()*1.0/10))+" kph");
				}else if(configManager.getConfig("unitspeed").equals("2")){
					speed2_value.setText(Utils.blm_knots2mph_format(String.valueOf(shipAisInfo.getSog()*1.0/10))+" mph");
				}
				// An empty string from blm_revertETATime shows as "N/A".
				if(!Utils.blm_revertETATime(shipAisInfo.getEta()).equals("")){					
					ETA_value.setText(Utils.blm_revertETATime(shipAisInfo.getEta())+"");
				}else{
					ShipInfoActivity.instance.ETA_value.setText("N/A");
				}
				// Checking blm selects the AIS ETA. If setShipToPortDistnce has already attached
				// its listener, this change fires it, and ETA_value is rewritten from the AIS ETA.
				blm.setChecked(true);
				ShipInfoActivity.instance.status_value.setText(Utils.GetEventName(shipAisInfo.getNav_status(), ShipInfoActivity.instance));
				
				// Cargo comes from ship_type. Empty gives "N/A", a leading "3" gives fixed text, a
				// single other character gives "N/A", and longer values go through
				// FormatShipCargoDG. For example, "7" gives N/A, "30" gives the fixed text, and
				// "71" is formatted.
				if(shipAisInfo.getShip_type().length()==0)
					ShipInfoActivity.instance.cargo_value.setText("N/A");
				else if("3".equals(shipAisInfo.getShip_type().substring(0,1)))
					ShipInfoActivity.instance.cargo_value.setText("作业中");
				else{
					if(shipAisInfo.getShip_type().length()>1){
						String cargoDG=Utils.FormatShipCargoDG(shipAisInfo.getShip_type());
						ShipInfoActivity.instance.cargo_value.setText(cargoDG);
					}else
						ShipInfoActivity.instance.cargo_value.setText("N/A");	
												
				}
					
			
			}
		});
	}

	/**
	 * Stores the distance data. A non-zero ETA time is shown and blm is unchecked, and a distance
	 * of exactly 0.0 shows as "N/A".
	 */
	public void setShipToPortDistnce(TVesselToPortDist shipToPortDistnce) {
		this.shipToPortDistnce = shipToPortDistnce;
		// Kept final so the checkbox listener can show this ETA again later when blm is unchecked.
		final long time=shipToPortDistnce.getBlmeta();
		if (time!=0){
			ETA_value.setText(Utils.TimeStamp2Date(String.valueOf(time), "MM-dd HH:mm"));
			blm.setChecked(false);
		}
		if(shipToPortDistnce.getDist()==0.0)
			distance_value.setText("N/A");
		else{
			// unitdist "1" converts to KM; "0" shows NM with exactly two decimals in the default
			// locale, so 1234.5 becomes "1,234.50 NM" in English. Other codes leave the text
			// unchanged.
			if(configManager.getConfig("unitdist").equals("1")){
				distance_value.setText(Utils.blm_nm2km_format(shipToPortDistnce.getDist())+" KM");
			}else if(configManager.getConfig("unitdist").equals("0")){
				NumberFormat formater = DecimalFormat.getInstance();
				formater.setMaximumFractionDigits(2);
				formater.setMinimumFractionDigits(2);
				distance_value.setText(formater.format(shipToPortDistnce.getDist())+" NM");
			}
		}
		
		// A new listener replaces the old one on each call. Checked shows the AIS ETA, or N/A
		// before any AIS report; unchecked shows this call's ETA as MM-dd HH:mm, or N/A when its
		// time is 0.
		blm.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){

			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if(isChecked){
						if(shipAisInfo!=null){							
							ETA_value.setText(Utils.blm_revertETATime(shipAisInfo.getEta())+"");
						}else{
							ShipInfoActivity.this.ETA_value.setText("N/A");
						}
					}else{
							if (time!=0){
								ShipInfoActivity.this.ETA_value.setText(Utils.TimeStamp2Date(String.valueOf(time), "MM-dd HH:mm"));
					}
						else
							ShipInfoActivity.this.ETA_value.setText("N/A");
				}
			}
			
		});
	}
	/**
	 * Clears the shared list, then appends the fixed server base plus each suffix in order;
	 * duplicates are kept. Call this before the activity starts.
	 */
	public static void setUrlSuffix(ArrayList<String> sufix) {
		imgUrlList.clear();
		for (int i = 0; i < sufix.size(); i++) {
			Log.e("suffix", sufix.get(i));
			imgUrlList.add("http://203.0.113.10:8181/"+sufix.get(i));
		}
	
	}
		
	/**
	 * Closes a popup that is showing; otherwise it builds a new one, so the fleet list is read
	 * again each time it opens.
	 */
	private void getFleetsWindow() {
		if (fleetsWindow != null && fleetsWindow.isShowing()) 
			fleetsWindow.dismiss();
		else {
			fleetsWindow = null;
			InitFleetsWindow();
		}
	}
	
	private void InitFleetsWindow() {
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View popupWindow_view = inflater.inflate(R.layout.fleets_popup, null);
		// 150 by 300 pixels and focusable. Having a background drawable lets touches outside the
		// popup dismiss it.
		fleetsWindow = new PopupWindow(popupWindow_view, 150, 300, true);

		fleetsWindow.setOutsideTouchable(true);
		Drawable win_bg = getResources().getDrawable(R.drawable.fleetbg);
		fleetsWindow.setBackgroundDrawable(win_bg);
		fleetsListView = (ListView) popupWindow_view.findViewById(R.id.fleetsViewadd);
		updateFleetsList();
	}
	
	/**
	 * Reads FleetItem's shared fleet list and falls back to an empty list when it is null, then
	 * binds a new adapter.
	 */
	void updateFleetsList() {

		mfleetslist = FleetItem.instance().static_fleetslist;
		if (mfleetslist == null)
			mfleetslist = new ArrayList<FleetItem.FleetDetail>();
		max_fleets = mfleetslist.size() - 1;
		m_fleetsViewAdapter = new FleetsViewAdapter(this, mfleetslist);
		updateFleetsListView();
		m_fleetsViewAdapter.notifyDataSetChanged();
	}
	
	private void updateFleetsListView() {

		if (fleetsListView != null) {
			fleetsListView.setAdapter(m_fleetsViewAdapter);
			fleetsListView.setOnItemClickListener(new OnItemClickListener() {

				// Handles a tapped fleet row. Tapping the current fleet is ignored; otherwise the
				// ship leaves its old fleet, is added to the chosen one with a status derived from
				// AIS age, and the popup closes with a toast.
				public void onItemClick(AdapterView<?> av, View v, int pos, long id) {
					
					fleet_pos = pos;
					
					FleetDetail fleet = mfleetslist.get(fleet_pos);

					if (fleet == null)
						return;

					// Picking the fleet the ship is in does nothing, so a second tap on the same
					// row adds no duplicate. fleet_id is set to the ship's fleet when the screen
					// opens.
					if (fleet.id.equals(ShipInfoActivity.fleet_id))
						return;

					// A ship already in a fleet is moved out of it.
					if (fleet_id != null && !"".equals(fleet_id)) {
						// Moves the ship on the fleet manager from the old fleet to the new one,
						// then removes the local copy from the old fleet, before the add below.
						BlmFleetManager.instance().MoveFleetShip(fleet_id, fleet.id, ship_id);
						FleetItem.instance().deleteStaticFleetShip(fleet_id, ship_id);
					}

		    			String shipname = ship_name.getText().toString();
		    			String mmsi = MMSI_value.getText().toString();
		    			int status = 0;
		    			// Both values are outside valid coordinate ranges and are passed when
		    			// there is no AIS report.
		    			double lat = 91.0;
		    			double lon = 181.0;
		    			
		    			// 根据最近一次AIS更新时间判断船舶状态
		    			if (shipAisInfo != null)
		    			{
		    				lat = shipAisInfo.getX();
		    				lon = shipAisInfo.getY();
		    			
		    				int time = (int)shipAisInfo.getTime();
		    				// Both sides are in seconds since the epoch, cast to int.
		    				int now = (int)(new Date().getTime()/1000);
		    				
		    				// Status 1 means the last report is at most 45 minutes (2700 s) old,
		    				// and otherwise it is 2, or 3 when the report time is 0. For example,
		    				// now=10000 and time=8000 give a gap of 2000, so status 1.
		    				if (now - time <= 45 * 60)
		    					status = 1;
		    				else
		    				{
		    					status = 2;
		    					
		    					if (time == 0)
		    						status = 3;
		    						
		    				}	
		    			}
		    			// Updated before the add so that tapping the same row later returns early
		    			// and tapping another fleet moves the ship again.
		    			ShipInfoActivity.fleet_id = fleet.id;
		    			FleetItem.instance().addShipToFleet(fleet.id, ShipInfoActivity.ship_id, shipname, mmsi, status, lat, lon);
		    			fleetsWindow.dismiss();
					Toast.makeText(ShipInfoActivity.this, R.string.add_finish, Toast.LENGTH_LONG).show();
				}
			});
		}
	}
}
