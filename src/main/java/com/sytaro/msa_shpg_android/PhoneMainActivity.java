/*
 * Runs the phone app's main screen: a tiled ship map, an action-bar search box with a type popup,
 * buttons that open the fleet, search and settings screens, and the relay points that hand search
 * and ship results to other screens. onCreate writes default settings, reads the login, builds the
 * map and creates a static Handler that turns message ids into port, company and AIS requests. The
 * same Handler repeats a runnable that refreshes area AIS and fleet data at the "aisrefresh"
 * period. Other classes reach this screen through static fields and getters: instance(),
 * getHandler(), popmenu, user and port_adapter. registerConfig must run before anything reads
 * configManager, and onCreateOptionsMenu must run before getSitem or the two-argument
 * requestQueryResult, because both use popmenu. onDestroy saves the camera when "remember_map" is
 * "1", and initMap restores it on the next start.
 */
package com.sytaro.msa_shpg_android;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.renvibex.android.model.consts.SEARCHOBJ_TYPE;
import com.renvibex.android.model.impls.BlmAisManagerImplement;
import com.renvibex.android.model.impls.BlmCompanyImpl;
import com.renvibex.android.model.impls.BlmConfigManager;
import com.renvibex.android.model.impls.BlmDBManager;
import com.renvibex.android.model.impls.BlmPortImpl;
import com.renvibex.android.model.impls.BlmSearchManager;
import com.renvibex.android.model.impls.BlmShipManager;
import com.renvibex.android.model.impls.BlmUserManager;
import com.renvibex.android.model.types.BlmAis;
import com.renvibex.android.model.types.BlmDSPort;
import com.renvibex.android.model.types.FleetsBaseInfo;
import com.renvibex.android.model.types.PortObject;
import com.renvibex.android.model.types.SUserAuthorityInfo;
import com.renvibex.android.model.types.SUserInfo;
import com.renvibex.android.model.types.TCompanyInfo;
import com.renvibex.android.model.types.TShipBaseInfo;
import com.renvibex.android.model.types.TShipInfo;
import com.renvibex.android.network.Network;
import com.sytaro.msa_shpg_android.model.BlmSearchPort;
import com.sytaro.msa_shpg_android.model.BlmUser;
import com.sytaro.msa_shpg_android.renvinorMap.MyLocationMapEventListener;
import com.sytaro.msa_shpg_android.renvinorMap.QuadKeyLayer;
import com.sytaro.msa_shpg_android.overlays.BLMMapOperation;
import com.sytaro.msa_shpg_android.overlays.BLMMapScope;
import com.sytaro.msa_shpg_android.tools.Constants;
import com.sytaro.msa_shpg_android.tools.UnitTransformUtil;
import com.sytaro.msa_shpg_android.tools.Utils;
import com.renvinor.MapView;
import com.renvinor.components.Components;
import com.renvinor.components.Options;
import com.renvinor.geometry.Line;
import com.renvinor.projections.EPSG3857;
import com.renvinor.projections.Projection;
import com.renvinor.rasterlayers.TMSMapLayer;
import com.renvinor.utils.UnscaledBitmapLoader;
import com.renvinor.vectorlayers.MarkerLayer;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PhoneMainActivity extends Activity {
	
	private static final int MAX_HISTORY_SIZE = 5;
	/**
	 * Id of the search action item that addMenuItems creates; onOptionsItemSelected matches on it.
	 */
	private static final int SEARCH_ID = 99;
	public static final String EXTRA_MESSAGE_COMPANYID = "com.sytaro.MESSAGE.companyid";
	
	/**
	 * Set by registerConfig at the start of onCreate; every getConfig call in this class depends
	 * on that having happened.
	 */
	private static BlmConfigManager configManager;
	public static BlmUserManager user;
	Logger logger = LoggerFactory.getLogger(PhoneMainActivity.class); 
	private BlmUser mUser;
	/**
	 * Starts at -1, so the first setMapType call always differs and applies its type;
	 * showSelectMapDialog also uses it as the checked row.
	 */
	private int nCurrMapType = -1;  	
	private MarkerLayer shipLayer;

	/**
	 * Static so other classes can post MSGID_* messages through getHandler(); it is null until
	 * onCreate creates it, and it also carries the repeating AIS refresh runnable.
	 */
	private static Handler handler;
	/**
	 * Assigned outside this class; refreshAdapter uses it as the suggestion source while the popup
	 * selection is "port".
	 */
	public static ArrayAdapter<BlmSearchPort> port_adapter;	
	/**
	 * Path drawn by the last showShipTrack call, kept so the next call can remove it before
	 * drawing a new one.
	 */
	private Line track;
	
	private BLMMapOperation blmMapController;
	
	private Button search_btn;
	private RelativeLayout p1, p2;
	
	private MapView mapView;
	 private MarkerLayer portLayer;
	public BLMMapOperation getBlmMapController() {
		return blmMapController;
	}
	public void setBlmMapController(BLMMapOperation blmMapController) {
		this.blmMapController = blmMapController;
	}

	private AutoCompleteTextView input_area;
	/**
	 * Created in onCreateOptionsMenu; getSitem and the two-argument requestQueryResult dereference
	 * it, so they need the options menu to exist first.
	 */
	public static PopMenu popmenu;
	private MenuItem search_icon;

	private AlertDialog wizardDialog;
	
	private Handler handler2;	
	/**keep track of ships Ais information whose are shown on the map*/
	private HashMap<String, BlmAis> mapDrawnAis = new HashMap<String, BlmAis>();	
	private ActionBar actionBar;
	
	/**
	 * Puts the search item (id SEARCH_ID) in the action bar with a ship icon, inflates
	 * R.menu.main, then sets up its autocomplete view as a one-line black-text box 400 px wide
	 * that starts suggesting after one character.
	 */
	private void addMenuItems(Menu menu) {
	       
		search_icon = menu.add(Menu.NONE, SEARCH_ID, Menu.NONE, "\u00cb\u00e0\u03c0\u00cb\u00e0\u2202");
		search_icon.setIcon(R.drawable.ship);	     
		search_icon.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				 
		getMenuInflater().inflate(R.menu.main, menu);
		
		// The cast requires R.menu.main to hold an autocomplete_query item whose action view is an
		// AutoCompleteTextView; any other view type throws ClassCastException here.
		input_area = (AutoCompleteTextView)menu.findItem(R.id.autocomplete_query).getActionView();
		input_area.setBackgroundResource(R.drawable.search_frame);
		input_area.setTextColor(Color.BLACK);
		input_area.setWidth(400);
		input_area.setSingleLine(true);
		input_area.setHint("Input ship name");
		input_area.setThreshold(1);
			
		MenuItem sitem = menu.findItem(R.id.autocomplete_query);
		// Expanding the action view keeps the input box open instead of collapsed behind an icon.
		sitem.expandActionView(); //set input bar always display		  		
	}

	/**
	 * Opens fleet management only for a user who is logged in and whose login is not the default
	 * one checked against BlmService.Imei; anyone else is sent to the login screen. The fleet
	 * button in onCreate shares this listener.
	 */
	public View.OnClickListener popClick = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			if(!PhoneMainActivity.user.IsDefaultLogin(BlmService.Imei) && PhoneMainActivity.user.IsLogin())
			{
				Intent intent = new Intent(PhoneMainActivity.this,PhoneFleetManageActivity.class);			
				startActivity(intent);
				overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
			}else{
				showLoginDialog();
			}
		}
	};
	
	/**
	 * Builds the menu, then the popup anchored to the input box and search icon at 300 by 120 px.
	 * It wires the input listeners last because registListeners needs the input box that
	 * addMenuItems creates.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {		
	       
		addMenuItems(menu);
		
		popmenu = new PopMenu(this, input_area, search_icon);
		popmenu.setFocusable(true);
		popmenu.setOutsideTouchable(true);
		
		popmenu.setWidth(300);
		popmenu.setHeight(120);
		registListeners(input_area);		
		
		return true;
	}
	
	/**
	 * The search item toggles the popup and still returns whatever super reports; the settings
	 * item is always reported as handled.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		
		boolean handled;
		switch (item.getItemId()){
		case SEARCH_ID://search_item
			showPopSelectItems();
			handled = super.onOptionsItemSelected(item);
			break;
			
		case R.id.action_settings://setting_action
			showSettingsDialog();
			handled = true;
			break;
		
		default:
			handled = super.onOptionsItemSelected(item);
			break;
		}
		return handled;		
	}
	
	/**
	 * Toggles the popup: a second tap closes it, otherwise it drops below the input box shifted 50
	 * px left and 15 px down.
	 */
	private void showPopSelectItems(){   	
    	if(popmenu.isShowing()){
    		popmenu.dismiss();
    	}else{
    		popmenu.showAsDropDown(input_area, -50, 15);
    	}
    }
	
	/**
	 * Picks the suggestion source from the popup's current type. "port" uses the shared
	 * port_adapter and waits for two characters. "ship" and "company" copy the saved search
	 * history into a new adapter that suggests from the first character. Any other type gets an
	 * empty history adapter.
	 */
	private void refreshAdapter(){
		String q = getSitem();
		ArrayList<String> results = new ArrayList<String>();
		List<String> history = new ArrayList<String>();	
		if(q.equals("port")){
			//hint area
			input_area.setThreshold(2);
			input_area.setAdapter(port_adapter);		
		}else{
			//history area
			input_area.setThreshold(1);
			if(q.equals("ship")){
				BlmService.searcher.loadAllHistory(SEARCHOBJ_TYPE.SEARCHOBJ_SHIP, results);
				int length = results.size();
				for(int i=0; i<length; i++){
					history.add(results.get(i));
				}
			}else if(q.equals("company")){
				BlmService.searcher.loadAllHistory(SEARCHOBJ_TYPE.SEARCHOBJ_COMPANY, results);
				int length = results.size();
				for(int i=0; i<length; i++){
					history.add(results.get(i));
				}
			}		
			//adapter for history data
			ArrayAdapter<String> history_adapter = new ArrayAdapter<String>(this,  
					  android.R.layout.simple_dropdown_item_1line, history);		
			input_area.setAdapter(history_adapter);
		}
	}
	
	/**
	 * Keeps the suggestion list in step with the search type. Gaining focus reloads the adapter,
	 * the IME Done action submits the text and then reloads, so a newly saved history entry shows
	 * at once, and picking a suggestion hides the keyboard and submits.
	 */
	private void registListeners(final AutoCompleteTextView input_area){		
		
		input_area.setOnFocusChangeListener(new View.OnFocusChangeListener(){

			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				if(hasFocus){					
					refreshAdapter();
				}
			}
		});
		
		input_area.setOnEditorActionListener(new TextView.OnEditorActionListener() {  
		    @Override  
		    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {  
		    	String q = PhoneMainActivity.getSitem();
		    	if (actionId == EditorInfo.IME_ACTION_DONE){
		    		String query = input_area.getText().toString(); 
		    		q.equals("port");
		    		// Goes through the two-argument requestQueryResult, which drops queries
		    		// shorter than three characters without notice.
		    		requestQueryResult(BlmService.searcher, query);
		            refreshAdapter();
		    	}	
		        // Returning false leaves the Done action unconsumed, so the framework's default
		        // editor handling still runs.
		        return false;  
		    }		    
		});  
				
		input_area.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String query = input_area.getText().toString();
				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				
				if (imm.isActive()) imm.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, InputMethodManager.HIDE_NOT_ALWAYS);
				requestQueryResult(BlmService.searcher,query);
				Log.w("query", query);
			}
			
		});
	}
	
	/**
	 * Sends the query only when it has at least three characters: "ab" is ignored, "abc" is sent.
	 * The search type comes from the popup. Ship and company queries are also stored in history
	 * when "remember_search" is "1"; port queries never are. Results come back asynchronously
	 * through the show*QueryResult methods.
	 */
	protected  void requestQueryResult(BlmSearchManager searcher, String query){
		
		if(query.length() >= 3){	
			
				String item = popmenu.getCurrentItem();								
			if (item != null) {

				//search ship firstly
				if(item.equals("ship")){
					searcher.reqSearchShip(query);
					if(configManager.getConfig("remember_search").equals("1")){
						searcher.insertOrUpdOneHistory(SEARCHOBJ_TYPE.SEARCHOBJ_SHIP, query);
					}
				}else if(item.equals("port")){
					searcher.reqSearchPort(query);
				}else if(item.equals("company")){
					searcher.reqSearchCompany(query);
					if(configManager.getConfig("remember_search").equals("1")){
						searcher.insertOrUpdOneHistory(SEARCHOBJ_TYPE.SEARCHOBJ_COMPANY, query);
					}
				}
			}
			
		}	
    }
	
	/**
	 * Variant that takes the type and dialog context from the caller. Outside port-hint mode a
	 * query under three characters only shows a cancelable notice. Ship and company searches open
	 * PhoneQueryResultActivity before the request is sent, while port searches stay on the calling
	 * screen. History rules match the two-argument version.
	 */
	protected  void requestQueryResult(BlmSearchManager searcher, String query, String item, Context context){
			if(!PhoneSearchActivity.isHintPort && query.length() < 3){
				Dialog dlg = new Dialog(context);
				dlg.setTitle(R.string.searchlen);
				dlg.setCancelable(true);
				dlg.setCanceledOnTouchOutside(true);
				dlg.show();
			}else{
					if (item != null) {
		
						if(!item.equals("port")){
							Intent intent = new Intent(PhoneMainActivity.this,PhoneQueryResultActivity.class);//open the query activity						
							startActivity(intent);
							overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
						}
						//search ship firstly
						if(item.equals("ship")){
							searcher.reqSearchShip(query);
							if(configManager.getConfig("remember_search").equals("1")){
								searcher.insertOrUpdOneHistory(SEARCHOBJ_TYPE.SEARCHOBJ_SHIP, query);
							}
						}else if(item.equals("port")){
							Log.e("port", query);
							searcher.reqSearchPort(query);
						}else if(item.equals("company")){
							searcher.reqSearchCompany(query);
							if(configManager.getConfig("remember_search").equals("1")){
								searcher.insertOrUpdOneHistory(SEARCHOBJ_TYPE.SEARCHOBJ_COMPANY, query);
							}
						}
					}	

			}
    }
	
	/**
	 * May be called off the UI thread, so the hand-over is posted to it; the list is dropped when
	 * no PhoneQueryResultActivity instance exists at that moment.
	 */
	public void showShipQueryResult(final ArrayList<TShipInfo> vtShipInfo){
		runOnUiThread(new Runnable() {
            public void run() {   
            	if(PhoneQueryResultActivity.instance != null)
            	{
            		PhoneQueryResultActivity.instance.setMvtShipInfo(vtShipInfo);                			
         		}
            }
		});		
	}
	
	public void showCompanyQueryResult(final ArrayList<TCompanyInfo> vtComInfo){
		runOnUiThread(new Runnable() {
            public void run() {               	
         			if(PhoneQueryResultActivity.instance != null)
            		{
            			PhoneQueryResultActivity.instance.setMvtComInfo(vtComInfo);		                			
            		}            		
            	}
		});
	}
	
	/**
	 * Unlike the ship and company variants, this runs on the calling thread and goes through a
	 * static setter, but it still needs a live result screen.
	 */
	public void showPortQueryResult(ArrayList<BlmDSPort> vtPortInfo){
        	if(PhoneQueryResultActivity.instance != null)
    		{
        		PhoneQueryResultActivity.setMvtPortInfo(vtPortInfo);
    		}            		
	}
	
	/**
	 * Set as the last step of onCreate, so instance() returns null before the first onCreate has
	 * finished.
	 */
	private static PhoneMainActivity instance;
	public static PhoneMainActivity instance(){
		return instance;
	}
	
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.phone_main);	
		
		// Must come first: initMap, the Handler cases and the refresh runnable all read
		// configManager.
		registerConfig();
		
		actionBar = getActionBar();
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayUseLogoEnabled(true);
		// The action bar starts hidden; switchActionBar toggles it and moves the layout padding to
		// match.
		actionBar.hide();
		p1 = (RelativeLayout)findViewById(R.id.p1);
		
		mUser=(BlmUser) getApplication(); 
		
		user = BlmUserManager.instance();
		
		mUser = (BlmUser) getApplication();
		// Fleet lists are requested only for a real, non-default login.
		if(user.IsLogin() && !user.IsDefaultLogin(BlmService.Imei)){
			FleetItem.instance().requestStaticFleet();
			FleetItem.instance().requestDynamicFleet();
		}
		
		user.reqUpdateMsg(1);
		
		initMap();
		
		handler = new Handler(){
			
			// Runs on the main thread. MSGID_PORTINFO opens the port screen before requesting its
			// data, and MSGID_COMPANYINFO requests only the company's base info.
			public void handleMessage(final Message message){
				switch(message.what){
					case Constants.MSGID_SHIPINFO:
						String mmsi = (String) message.obj;
						break;
						
					case Constants.MSGID_PORTINFO:
						final String strPortID = (String) message.obj;
						PhoneMainActivity.instance().showPortInfoDialog(null);
						requestPortInfo(strPortID);
						break;
					case Constants.MSGID_COMPANYINFO:
						final String strCompanyID = (String) message.obj;
						requestCompanyInfo(strCompanyID);
						break;
						
					case Constants.MSGID_REFRESHAIS:
						if(configManager.getConfig("ais_showonlyfleet").equalsIgnoreCase("0")) {
							requestAis();
							break;
						}
					// With the fleet-only setting on, message 1003 runs into this case, which
					// refreshes the fleets' AIS.
					case Constants.MSGID_SHOWONLYFLEET:
						// With "ais_showonlyfleet" at "0", area AIS is requested and the fleet
						// refresh calls pass showUnlocate false, which draws nothing. With any
						// other value, fleet AIS is requested by MMSI and fleet ships are drawn
						// once the zoom passes the AIS threshold.
						if(configManager.getConfig("ais_showonlyfleet").equalsIgnoreCase("0")) {
							blmMapController.showFleetAisOnly(true);
							requestAis();
							
							refreshHistoryLocated(FleetItem.instance().static_fleetslist, false, false);
							refreshHistoryLocated(FleetItem.instance().dynamic_fleetslist, false, false);
						} else {
							blmMapController.showFleetAisOnly(false);
							//need to fetch ais information according to
							//fleet MMSI
							FleetItem.instance().requestStaticAis(true);
							FleetItem.instance().requestDynamicAis(true);
							
							refreshHistoryLocated(FleetItem.instance().static_fleetslist, false, true);
							refreshHistoryLocated(FleetItem.instance().dynamic_fleetslist, false, true);
						}
						break;
					default:
						break;
				}
			}
		};
		
		// Refresh loop that reposts itself after every run. NumberUtils.toInt falls back to 100
		// when "aisrefresh" is missing or not a number, so "30" gives a 30000 ms delay and "abc"
		// gives 100000 ms. The fleet refresh flag is true only in fleet-only mode.
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				//refresh the ships
				if(configManager.getConfig("ais_showonlyfleet").equalsIgnoreCase("0")) {
					requestAis();
					FleetItem.instance().refreshMyFleetData(false);
				} else {
					FleetItem.instance().refreshMyFleetData(true);
				}
				
				//get the user setting time
				String strAisTime = configManager.getConfig("aisrefresh");
				
				int ntime = org.apache.commons.lang3.math.NumberUtils.toInt(strAisTime, 100);
				Log.i("ais refresh", strAisTime+" "+ntime);
				//refresh the ais ship
				handler.postDelayed(this, ntime*1000);
			}
		};
		String strAisTime = configManager.getConfig("aisrefresh");
		int ntime = org.apache.commons.lang3.math.NumberUtils.toInt(strAisTime, 100);
		Log.i("ais refresh", strAisTime+" "+ntime);
		// The first run always waits a fixed 15 s; the configured period is only logged here and
		// takes effect from the second run.
		handler.postDelayed(runnable, 15000);
		
		findViewById(R.id.btn_fleet).setOnClickListener(popClick);
		
		search_btn = (Button)findViewById(R.id.btn_search);
		search_btn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(PhoneMainActivity.this,PhoneSearchActivity.class);//open the search activity
				startActivity(intent);
				overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
			}
			
		});
		
		instance = this;
	}
    
    /**
     * Toggles the action bar and sets the top padding to 400 dp when it is hidden or 460 dp when
     * it is shown, converted to pixels by dip2px.
     */
    public void switchActionBar(){
		if(actionBar.isShowing()){
			actionBar.hide();
			p1.setPadding(0,  UnitTransformUtil.dip2px(this,  400F) , 0, 0);
		}else{
			actionBar.show();
			p1.setPadding(0, UnitTransformUtil.dip2px(this,  460F), 0, 0);
		}
	}
	
    /**
     * Without retained Components, builds the map from scratch: a TMS base layer, camera and
     * options, caches, startMapping, then a quadkey base layer that replaces the TMS one but keeps
     * its projection. It then creates the controller and listener and restores or defaults the
     * camera. With retained Components, it reattaches them and resets the existing listener to
     * this activity.
     */
    private void initMap(){
    	mapView = (MapView)findViewById(R.id.mapView);   			
        
   		// getLastNonConfigurationInstance returns null on a fresh start, which selects the full
   		// build branch.
   		final Components retainObject = (Components) this.getLastNonConfigurationInstance();
   		if (retainObject == null) {	
   			
	   		mapView.setComponents(new Components());
	   		TMSMapLayer mapLayer = new TMSMapLayer(new EPSG3857(), 0, 18, 0, "http://otile1.mqcdn.com/tiles/1.0.0/osm/", "/", ".png");
	   		mapView.getLayers().setBaseLayer(mapLayer);
	   		
	   		// set initial map view camera
	   		mapView.setFocusPoint(mapView.getLayers().getBaseLayer().getProjection().fromWgs84(-122.41666412353516, 37.766666412353516));
            mapView.getConstraints().setRotatable(false);
            mapView.setRotation(0f);
            mapView.setZoom(10f);
            mapView.setTilt(90.0f);
            
            mapView.getOptions().setPreloading (true);
            mapView.getOptions().setSeamlessHorizontalPan(true);
            mapView.getOptions().setTileFading(true);
            mapView.getOptions().setKineticPanning(true);
            mapView.getOptions().setDoubleClickZoomIn(true);
            mapView.getOptions().setDualClickZoomOut(true);
         
            // set sky bitmap
            mapView.getOptions().setSkyDrawMode(Options.DRAW_BITMAP);
            mapView.getOptions().setSkyOffset(4.86f);
            mapView.getOptions().setSkyBitmap(
                    UnscaledBitmapLoader.decodeResource(
                            getResources(), R.drawable.sky_small));
         
            // Background - image  below the map, visible at tilt
            mapView.getOptions().setBackgroundPlaneDrawMode(Options.DRAW_BITMAP);
            mapView.getOptions().setBackgroundPlaneBitmap(
                    UnscaledBitmapLoader.decodeResource(
                            getResources(), R.drawable.background_plane));
            mapView.getOptions().setClearColor(Color.WHITE);            
         
            // configure texture caching
            mapView.getOptions().setTextureMemoryCacheSize(40 * 1024 * 1024);
            mapView.getOptions().setCompressedMemoryCacheSize(8 * 1024 * 1024);
         
            // The on-disk tile cache is kept under the app's database path as "mapcache", capped
            // at 100 MB on the next line.
            mapView.getOptions().setPersistentCachePath(this.getDatabasePath("mapcache").getPath());
            // set persistent raster cache limit to 100MB
            mapView.getOptions().setPersistentCacheSize(100 * 1024 * 1024);
            
            mapView.startMapping();
            
            // setBaseLayer replaces the TMS layer set above; only that layer's projection is
            // reused.
            addBingBaseLayer(mapLayer.getProjection(), "http://ecn.t3.tiles.virtualearth.net/tiles/r", ".png?g=1&mkt=en-US&shading=hill&n=z");
            blmMapController = new BLMMapOperation(mapView, this);
            
            final MyLocationMapEventListener mapListener = new MyLocationMapEventListener(this,mapView,shipLayer,portLayer,blmMapController);
			
			mapView.getOptions().setMapListener(mapListener);
	       
	         // Restores only when "remember_map" is "1" and a map type was saved; onDestroy writes
	         // these keys. Type, zoom and center are parsed with parse*, which throws
	         // NumberFormatException on malformed text. Rotation and tilt are optional and skipped
	         // when empty. x is longitude and y is latitude, as onDestroy stores them.
	         if(configManager.getConfig("remember_map").equals("1") && !configManager.getConfig("remember_map_type").equals("")){
		         String maptype = configManager.getConfig("remember_map_type");
		         String mapzoom = configManager.getConfig("remember_map_zoom");
		         String x = configManager.getConfig("remember_map_center_x");
		         String y = configManager.getConfig("remember_map_center_y");
		         String rot = configManager.getConfig("remember_map_rotation");
		         String tilt = configManager.getConfig("remember_map_tilt");
		         
		         setMapType(Integer.parseInt(maptype));
		     	 blmMapController.setCenter_Zoom(Double.parseDouble(x), Double.parseDouble(y), Float.parseFloat(mapzoom));
		         if(!rot.isEmpty()){
		         	mapView.setRotation(Float.parseFloat(rot));
		         }
		         if(!tilt.isEmpty()){
		        	 mapView.setTilt(Float.parseFloat(tilt));
		         }
		         
	         }else{
		         // Default camera: map type MAPTYPE_GOOGLE centered at longitude 117.718506,
		         // latitude 38.946593, zoom 10.
		         setMapType(BLMMapOperation.MAPTYPE_GOOGLE);
		     	 blmMapController.setCenter_Zoom(117.718506, 38.946593, 10.0f);
	         }
   		} else { 
   			mapView.setComponents(retainObject);
     		final MyLocationMapEventListener mapListener = (MyLocationMapEventListener) mapView.getOptions().getMapListener();
     		mapListener.reset(this, mapView);
     		mapView.startMapping();
   		}
    }
	
	public MapView getMapViewInstance() {
		return mapView;
	}
	
	/**
	 * Builds a new bitmap on every call by rotating the compass drawable by the map's current
	 * rotation in degrees, with filtering; at angles that are not multiples of 90 the result is
	 * larger than the source, to fit the rotated bounds.
	 */
	public void rotateCompass()
	{
		Bitmap bitmap	= ((BitmapDrawable)getResources().getDrawable(R.drawable.compass)).getBitmap();

        // Construct a matrix for the rotation
        Matrix matrix = new Matrix();
        float degree = mapView.getRotation();
        
        matrix.setRotate(degree);

        // Rotate the image
        bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        ImageView imageCompass = (ImageView)findViewById(R.id.image_compass);  
        imageCompass.setImageBitmap(bitmap);  
	}
	
	/**
	 * Returns null until onCreate has created the Handler.
	 */
	public static Handler getHandler(){
		return handler;
	}
	
	private void addBingBaseLayer(Projection proj, String prefix, String suffix) {
		// Uses zoom levels 0 to 30 on the given projection, with tile URLs built from prefix and
		// suffix; 1013 is the layer id.
		QuadKeyLayer bingMap = new QuadKeyLayer(proj, 0, 30, 1013, prefix, suffix );
		this.mapView.getLayers().setBaseLayer(bingMap);
	}
	
    /**
     * Tilt moves in 15-degree steps, clamped to 35 to 90. For example 85 + 15 = 100 is stored as
     * 90, and 40 - 15 = 25 is stored as 35.
     */
    public void onButtonClick(View view) {
    	float tilt;
        switch (view.getId()) {
            case R.id.btn_mapup:
                tilt = blmMapController.getTilt() + 15;
                if(tilt >= 90.0){tilt = 90;}
                blmMapController.setTilt(tilt);
                break;
            case R.id.btn_mapdown:
                tilt = blmMapController.getTilt() - 15;
                if(tilt < 35.0){tilt = 35;}
                blmMapController.setTilt(tilt);
                break;
           case R.id.btn_map:
               showSelectMapDialog();
           	break;
           	
            case R.id.btn_setting:
            	showSettingsDialog();
            	break;
            	
        }
    }

    /**
     * Calls the controller only when the type changes, so repeated selections of the current type
     * do nothing.
     */
    public void setMapType(final int ntype) 
    {
    	if(nCurrMapType != ntype)
    	{            		
    		nCurrMapType = ntype;
    		blmMapController.map_api_set_type(ntype);            	
    	}
    }

    public int getCurrMapType() {
    	return nCurrMapType;
    }
    
    //static fleet information retrieved
    void confStaticFleetsList(ArrayList<FleetsBaseInfo> fleetinfo, boolean locate){
    	ArrayList<FleetItem.FleetDetail> afleetslist = FleetItem.instance().retrieveStaticFleetsInfo(this, fleetinfo);
	    
    	if(PhoneShipInfoActivity.instance() != null){
    		PhoneShipInfoActivity.instance().updateFleetsList();
    	}
		if(PhoneFleetManageActivity.instance != null){
			PhoneFleetManageActivity.instance.updateFleetsList(locate);
		}
		
		if(!locate){ 
			if(configManager.getConfig("ais_showonlyfleet").equalsIgnoreCase("0")) {		        
				if(PhoneFleetManageActivity.instance != null){
					
					PhoneFleetManageActivity.instance.refreshHistoryLocated(afleetslist, locate, false);
				}else{
					refreshHistoryLocated(afleetslist, locate, false);
				}
			}else{
				if(PhoneFleetManageActivity.instance != null){
					
					PhoneFleetManageActivity.instance.refreshHistoryLocated(afleetslist, locate, true);
				}else{
					refreshHistoryLocated(afleetslist, locate, true);
				}
			}	
		}
    }
    
    //dynamic fleet information retrieved
    void confDynamicFleetsList(ArrayList<FleetsBaseInfo> fleetinfo, boolean locate){
    	ArrayList<FleetItem.FleetDetail> afleetslist = FleetItem.instance().retrieveDynamicFleetsInfo(this, fleetinfo);
	    
		if(PhoneFleetManageActivity.instance != null){
			PhoneFleetManageActivity.instance.updateFleetsList(locate);
		}	
		
		if(!locate){ 
			if(configManager.getConfig("ais_showonlyfleet").equalsIgnoreCase("0")) {		        
				if(PhoneFleetManageActivity.instance != null){
					
					PhoneFleetManageActivity.instance.refreshHistoryLocated(afleetslist, locate, false);
				}else{
					refreshHistoryLocated(afleetslist, locate, false);
				}
			}else{
				if(PhoneFleetManageActivity.instance != null){
					
					PhoneFleetManageActivity.instance.refreshHistoryLocated(afleetslist, locate, true);
				}else{
					refreshHistoryLocated(afleetslist, locate, true);
				}
			}	
		}
    }
    
    /**
     * A null message shows nothing; the dialog cannot be cancelled with back, and its confirm
     * button only closes it.
     */
    private void showDialog(String msg) {
		if (msg != null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(msg).setCancelable(false).setPositiveButton(R.string.Ensure,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {

						}
					});

			AlertDialog alertDialog = builder.create();
			alertDialog.show();
		}
	}
    
	/**
	 * 0 reports a failed server connection and 1 a wrong server address; any other code shows
	 * nothing.
	 */
	public void showConnServerResult(int msg) {
		if (msg == 0) {
			showDialog(this.getString(R.string.conn_server_failed));
		} else if (msg == 1) {
			showDialog(this.getString(R.string.server_ip_error));
		}
	}
	
	/**
	 * Saves map type, zoom, center, rotation and tilt for initMap when "remember_map" is "1", then
	 * System.exit(0) ends the whole process, which also clears every static field here.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		if(configManager.getConfig("remember_map").equalsIgnoreCase("1")){
			configManager.setConfig("remember_map_type", String.valueOf(nCurrMapType));
			configManager.setConfig("remember_map_zoom", String.valueOf(blmMapController.getZoom()));
			configManager.setConfig("remember_map_center_x", String.valueOf(blmMapController.getCenter().getLon()));
			configManager.setConfig("remember_map_center_y", String.valueOf(blmMapController.getCenter().getLat()));
			configManager.setConfig("remember_map_rotation", String.valueOf(mapView.getRotation()));
			configManager.setConfig("remember_map_tilt", String.valueOf(mapView.getTilt()));
		}
		
		Log.e("destroy", "app destroy");
		System.exit(0);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		Log.e("life", "onPause");
	}
	@Override
	protected void onStop() {
		super.onStop();
		
		Log.e("life", "onStop");
	}

    /**
     * For an AIS record with source id 103 and a satellite view count of zero or less, offers a
     * purchase dialog instead of loading details. Confirming opens PayActivity for a real login,
     * or the login screen otherwise. Every other record goes on to the MMSI overload.
     */
    public void requestShipInfo(final BlmAis oneais)
    {
    	BlmUser mUser = (BlmUser)getApplication();

    	if(mUser.getAuth().getM_nViewSat() <= 0 && oneais.getSrcid() == 103)
    	{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    	builder.setTitle(R.string.satellite_title)
	           .setMessage(R.string.satellite_buy)
	           .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
	               public void onClick(DialogInterface dialoginterface, int which) {
						if(user.IsLogin() && !user.IsDefaultLogin(BlmService.Imei)){
	            		Intent intent = new Intent(PhoneMainActivity.this,PayActivity.class);
						startActivity(intent);
						}else{
							showLoginDialog();
						}
	               }
	           })
	           .setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
	               public void onClick(DialogInterface dialog, int id) {
	               }
	           });
	    	
	    	AlertDialog alertDialog = builder.create();
	    	alertDialog.show();
    	}
    	else
    	{
    		String mmsi = oneais.getId();
    		requestShipInfo(mmsi);
    	}
    }
    /**
     * Null or empty ids are ignored. The MMSI is stored in BlmService before the realtime and
     * ship-id requests are sent, and Integer.parseInt throws on a non-numeric id.
     */
    public void requestShipInfo(String mmsi)
    {
    	if(mmsi != null && !mmsi.equals("")){
	    	BlmService.instance().setShipMMSI(mmsi);//request notify send to ui thread
			Log.e("req shiprt", mmsi);
			BlmAisManagerImplement.instance().ReqShipRealtime(Integer.parseInt(mmsi));
			BlmShipManager.instance().reqShipIdByMMSI(mmsi);
    	}
    }
	
    /**
     * Requests the track from now minus "aistrace" hours up to now, in epoch seconds. With "24"
     * and a current time of 1700000000, start is 1699913600. A non-numeric "aistrace" makes
     * parseInt throw.
     */
    public void requestHistory(String mmsi){
    	if(mmsi != null){
			int end = (int) (System.currentTimeMillis() / 1000);
			Date date = new Date();
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(date);  
			
			String len = configManager.getConfig("aistrace");
			Log.e("len", len);
			calendar.add(Calendar.HOUR_OF_DAY,  -Integer.parseInt(len));
			date = calendar.getTime();
			Log.e("date", date.toString());
			int start = (int)(date.getTime()/1000);
			
			BlmAisManagerImplement.instance().ReqShipHistory(Integer.parseInt(mmsi), start, end);
    	}
    }
    
    /**
     * Copies the ship fields into extras under "getM_*" keys, which the receiving activity has to
     * read by the same names. The engine extra is the first engine's power in kW, or "N/A" when
     * the list is empty. startActivity is posted to the UI thread so network callbacks can call
     * this.
     */
    public void showShipInfoDialog(final TShipBaseInfo shipBaseInfo) {
    	
		final Intent intent = new Intent(PhoneMainActivity.this,PhoneShipInfoActivity.class);
		intent.putExtra("getM_FltName", shipBaseInfo.getM_FltName());                            
		intent.putExtra("getM_szbreadth", shipBaseInfo.getBreadth());
		intent.putExtra("getM_szbuilt", shipBaseInfo.getBuilt());
		intent.putExtra("getM_szCallSign", shipBaseInfo.getCallsign());
		intent.putExtra("getM_szCsociety", shipBaseInfo.getCsociety());
		intent.putExtra("getM_szCtry", shipBaseInfo.getCtry());
		intent.putExtra("getM_szdepth", shipBaseInfo.getDepth());
		intent.putExtra("getM_szdraft", shipBaseInfo.getDraft());
		intent.putExtra("getM_szdwt", shipBaseInfo.getDwt());
		intent.putExtra("getM_szId", shipBaseInfo.getId());
		intent.putExtra("getM_szIMO", shipBaseInfo.getImo());
		intent.putExtra("getM_szISO3", shipBaseInfo.getIso3());
		intent.putExtra("getM_szlength", shipBaseInfo.getLength());
		intent.putExtra("getM_szMmsi", shipBaseInfo.getMmsi());
		intent.putExtra("getM_szName", shipBaseInfo.getName());
		intent.putExtra("getM_szRegPort", shipBaseInfo.getRegport());
		intent.putExtra("getM_szRegPortId", shipBaseInfo.getRegportid());
		intent.putExtra("getM_szSpeed", shipBaseInfo.getSpeed());
		intent.putExtra("getM_szStatus", shipBaseInfo.getStatus());
		intent.putExtra("getM_szTypekey", shipBaseInfo.getTypekey());
		intent.putExtra("getM_szTypekey1", shipBaseInfo.getTypekey1());
		intent.putExtra("getM_szTypename", shipBaseInfo.getTypename());
		
		if(shipBaseInfo.getEngine().size() >0){
			intent.putExtra("getM_vecShipEngin", shipBaseInfo.getEngine().get(0).getPwKW()+"");
		}else{
			intent.putExtra("getM_vecShipEngin", "N/A");
		}
		
		runOnUiThread(new Runnable() {
            public void run() {               	
            	startActivity(intent);
				overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
            }
		});	
    }
	
    /**
     * Preselects the current type, and the chosen row's index is passed straight to setMapType as
     * the map type.
     */
    public void showSelectMapDialog() {		
		new AlertDialog.Builder(this)
	       .setTitle(R.string.changemap_dialog_title)
	       .setSingleChoiceItems(R.array.maptypes, nCurrMapType, new DialogInterface.OnClickListener() {
	    	   public void onClick(DialogInterface dialog, int whichButton) {
	    		   setMapType(whichButton);
		           dialog.dismiss();
	           }
	       })
	       .show();
	}
    
    public void showCompanyInfoDialog()
    {
		Intent intent = new Intent(this,PhoneCompanyInfoActivity.class);
		startActivity(intent);
		overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);		    	
		
    }
    public void showCompanySvrPortInfo()
    {
    	// Dereferences PhoneCompanyInfoActivity.instance() directly, so the company screen has to
    	// be created already.
    	PhoneCompanyInfoActivity.instance().initSvrPortInfo();
    }
    /**
     * The handler opens this screen before requestPortInfo sends the port requests.
     */
    public void showPortInfoDialog(final PortObject port)
    {
		Intent intent = new Intent(PhoneMainActivity.this,PhonePortInfoActivity.class);//open the PortInfo page
				
		startActivity(intent);
		overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);		    	
		
    }
    
    //start the login activity
    public void showLoginDialog()
    {
    	Intent intent = new Intent(PhoneMainActivity.this, LoginActivity.class);
    	startActivity(intent);
    	overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
    }
    //start the settings
    public void showSettingsDialog(){
		Intent intent = new Intent(PhoneMainActivity.this, SettingsTabs.class);
		startActivity(intent);
    }
    
    /**
     * Copies the satellite view count and balance from the manager's privileges into the
     * application-level user.
     */
    public void initUserPerivilege()     
    {
        SUserAuthorityInfo userauth = BlmUserManager.instance().GetPrivileges();        
        if(mUser != null && mUser.getAuth() != null)
        {
        	mUser.getAuth().setM_nViewSat(userauth.getM_nViewSat());
            mUser.getAuth().setM_nSateBal(userauth.getM_nSateBal());
        }
        
        Log.i("[user satellite:]",(mUser.getAuth().hasSatellite()?"true":"false")+" "+userauth.getM_nSateBal());
        
    }
    
    /**
     * Copies email, phone and country from the manager's user info into the application-level
     * user, when both exist.
     */
    public void initUserInfo()     
    {
        SUserInfo userinfo = BlmUserManager.instance().GetUserInfo();        
        if(mUser != null && mUser.getDetail() != null)
        {
        	mUser.getDetail().setM_userEmail(userinfo.getUseremail());
            mUser.getDetail().setM_userTel(userinfo.getUsertel());
            mUser.getDetail().setM_userCountry(userinfo.getUsercountry());
        }
    }    
    
    public void requestCompanyInfo(String strCompanyID)
    {
    	BlmCompanyImpl companyManager = BlmCompanyImpl.Instance();
        companyManager.reqCompanyBaseInfo(strCompanyID);
        
        Log.i("[request company info:]",strCompanyID);        
    }
    
    /**
     * Asks for realtime AIS in the visible rectangle, given as xmin, ymin, xmax, ymax, only while
     * the network reports a login and the zoom is strictly above Constants.m_nAisShowLevle.
     */
    public void requestAis()
    {
    	boolean isLogined = Network.GetInstance().GetIsLogin();
    	if(isLogined)
    	{
	    	BlmAisManagerImplement aisManager = BlmAisManagerImplement.instance();
	        if(blmMapController.getZoom() > Constants.m_nAisShowLevle)
	        {
		        {
		        	BLMMapScope currScope = blmMapController.getMapScope();
		            Log.i("[request ais, curr mapscope:]",String.valueOf(currScope.getXmin()) + "," 
		            												   + String.valueOf(currScope.getYmin()) + ","
		            												   + String.valueOf(currScope.getXmax()) + "," 
		            												   + String.valueOf(currScope.getYmax())+"---"+blmMapController.getZoom());
					aisManager.ReqAreaRealtime(currScope.getXmin(), currScope.getYmin(), currScope.getXmax(), currScope.getYmax());
		        }
	        }
    	}
    }
    
    @SuppressWarnings("unused")
	public void refreshAis()
    {
    	BlmAisManagerImplement aisManager = BlmAisManagerImplement.instance();
    	BLMMapScope currScope = blmMapController.getMapScope();
    	ArrayList<BlmAis> vecBlmAis = aisManager.GetAreaRealtime(currScope.getXmin(), currScope.getYmin(), currScope.getXmax(), currScope.getYmax());
    	int nsize = vecBlmAis.size();
    	Log.i("[ais refresh requested ships:]",String.valueOf(nsize));
    	if(nsize != 0)
    	{
    		HashMap<String, BlmAis> mapBlmAis = new HashMap<String, BlmAis>();
    		for(int index = 0; index < vecBlmAis.size(); index++)
    		{
	    		mapBlmAis.put(vecBlmAis.get(index).id, vecBlmAis.get(index));
	    	}
    		
	    	ArrayList<BlmAis> addShips = new ArrayList<BlmAis>();
	    	List<String> delShips = new ArrayList<String>(); 
	    	Iterator<Map.Entry<String, BlmAis>> it = mapDrawnAis.entrySet().iterator();
	    	while(it.hasNext())
	    	{
	    		Map.Entry<String, BlmAis> entry = it.next();
	    		BlmAis drawnais = entry.getValue();
	    		String strmmsi = drawnais.id;
    			if(mapBlmAis.containsKey(strmmsi))
				{
    				BlmAis oneais = mapBlmAis.get(strmmsi);
    				if(drawnais.time < oneais.time || blmMapController.getShipByMMSI(strmmsi) == null)
    				{
    					delShips.add(strmmsi);
    				}
    				else
    				{
    					mapBlmAis.remove(strmmsi);
    				}
				}
				else
				{
					delShips.add(strmmsi);
				}
	    	}
	    	
	    	//remove
	    	for(int index = 0; index < delShips.size(); index++)
	    	{
	    		blmMapController.removeShipByMMSI(delShips.get(index));
	    		mapDrawnAis.remove(delShips.get(index));
	    	}
	    	Log.i("[ais refresh delete ships:]",String.valueOf(delShips.size()));
	    	
	    	//add 
	    	Iterator<Map.Entry<String, BlmAis>> iter = mapBlmAis.entrySet().iterator();
	    	while(iter.hasNext())
	    	{
	    		Map.Entry<String, BlmAis> entry = iter.next();
	    		BlmAis oneais = entry.getValue();  
	    		
	    		// Ships whose id is in PhoneFleetManageActivity's fleet list are neither drawn nor
	    		// recorded by this refresh.
	    		ArrayList<String> fleet = new ArrayList<String>();
	    		for(int index = 0, size = PhoneFleetManageActivity.getMfleetslist().size(); index < size; index++)
	    		{
	    			fleet.add(PhoneFleetManageActivity.getMfleetslist().get(index).id);
	    		}
	    		
	    		if(!fleet.contains(oneais.id))
	    		{
		    		addShips.add(oneais);
					// Only id and time are kept, which is all the next refresh compares.
					BlmAis savedAis = new BlmAis();
					savedAis.setId(oneais.id);
					savedAis.setTime(oneais.time);
					mapDrawnAis.put(savedAis.id, savedAis);
	    		}
	    	}
	    	
	    	if(addShips.size() > 0)
	    	{
	    		blmMapController.addShips(addShips);
	    	}
	    	Log.i("[ais refresh add ships:]",String.valueOf(addShips.size()));
    	}
    }
    
    /**
     * Only forgets the record; the marker stays on the map, and the next refreshAis treats that id
     * as new and draws it again.
     */
    public void removeAis(String mmsi)
    {
    	if(mapDrawnAis.containsKey(mmsi))
    	{
    		mapDrawnAis.remove(mmsi);
    	}
    }
    
	/**
	 * Sends three independent requests for the same port: base info, picture names and weather.
	 */
	public void requestPortInfo(String strPortID)
	{
		BlmPortImpl portManager = BlmPortImpl.Instance();
		portManager.reqPortBaseInfo(strPortID);
		portManager.reqPortPicNamesInfo(strPortID);
		portManager.reqPortWeatherInfo(strPortID);
		
		Log.e("[request port info:]",strPortID);  
	}
	
	/**
	 * Writes defaults only while "blmsetting" is empty, so values the user changes later survive
	 * restarts. The defaults are a 24-hour trace, a 100-second refresh, all ships shown, search
	 * and map remembered, and unit index "0" everywhere.
	 */
	private void registerConfig() {
		configManager = BlmConfigManager.instance(this);
		if(configManager.getConfig("blmsetting").isEmpty()){
			configManager.setConfig("blmsetting", "1");
			//ais trace time value 
			configManager.setConfig("aistrace", "24");
			configManager.setConfig("aisrefresh", "100");
			configManager.setConfig("ais_showonlyfleet", "0");
			configManager.setConfig("remember_search", "1");
			configManager.setConfig("remember_map", "1");
			configManager.setConfig("unitdist", "0");
			configManager.setConfig("unitweight", "0");
			configManager.setConfig("unitspeed", "0");
			configManager.setConfig("unitlength", "0");
			configManager.setConfig("unitpower", "0");
			configManager.setConfig("unittemp", "0");
		}
	}
	
	/**
	 * Throws NullPointerException if the options menu, and therefore popmenu, has not been created
	 * yet.
	 */
	public static String getSitem(){
		return popmenu.getSitem();
	}

	/**
	 * Double-back exit state: isExit marks an armed 2-second window, and hasTask records that the
	 * one-shot task below has already run.
	 */
	private static Boolean isExit = false;
	private static Boolean hasTask = false;
	
	Timer tExit = new Timer();
	TimerTask task = new TimerTask() {
		@Override
		public void run() {
			isExit = false;
			hasTask = true;
		}
	};
	
	/**
	 * The first back press shows a toast and arms a 2-second window; a second press inside it
	 * stops BlmService and finishes the activity. The method returns false for every key.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		 if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (!isExit) {//handler press exit
				isExit = true;
				Toast.makeText(this, R.string.exit,
						Toast.LENGTH_SHORT).show();
				// A TimerTask can be scheduled only once. After it has run, hasTask stays true and
				// a new task clears isExit 2 seconds after each later first press.
				if (!hasTask) {
					tExit.schedule(task, 2000);
				} else {
					tExit.schedule(new TimerTask() {
						@Override
						public void run() {
							isExit = false;
						}
					}, 2000);
				}
			} else {
				//app destroy
				BlmService.instance().stopSelf();
				finish();
				
			}
		}
		return false;
	}

	/**
	 * Clears the previous track first, so only one path is shown; the new one is drawn in red with
	 * width 0.02.
	 */
	public void showShipTrack(List<BlmAis> steps){
		if(track != null){
			blmMapController.removePath(track);
		}
		track = blmMapController.addShipPath(steps, Color.RED, 0.02f);

	}
	
	public void setMapCenter(final double x, final double y){
		blmMapController.setCenter(x, y);
	}
	
	/**
	 * Removes the previously located ship before marking this one; locateShipNoRm keeps earlier
	 * marks.
	 */
	public void locateShip(BlmAis ship, boolean setCenter){
		blmMapController.removeLocateShip();
		
		blmMapController.locateShip(ship, setCenter);
	}
	
	/**
	 * Clears both the located ship and the located port before marking the new port.
	 */
	public void locatePort(PortObject port, double lon, double lat ){
		blmMapController.removeLocateShip();
		blmMapController.removeLocatePort();
		blmMapController.locatePort(port, lon, lat);
	}
	
	public void locateShipNoRm(BlmAis ship, boolean setCenter){
		blmMapController.locateShip(ship, setCenter);
	}
	
	/**
	 * Builds title and content rows for a dialog. Time 0 and destination "0" show "N/A". Speed is
	 * in tenths of a knot, so 125 shows "12.5 kts", while the kph and mph branches divide as
	 * integers first, turning 125 into 12 before conversion. An unknown "unitspeed" leaves the
	 * speed null. Course is in tenths of a degree, so 2705 shows "270.5°".
	 */
	public void showTrackPointInfo(BlmAis blmAis){
		if(blmAis!=null){
			List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
			Log.e("time", blmAis.getTime()+"");
			String time;
			if(blmAis.getTime() ==0){
				time = "N/A";
			}else{
				time = Utils.TimeStamp2Date(String.valueOf(blmAis.getTime()),"yyyy-MM-dd HH:mm:ss");
			}
			String location = Utils.blm_num2LatLon(blmAis.getLatitude(), 1)+"    "+Utils.blm_num2LatLon(blmAis.getLongitude(), 0);
			String speed_value = null;
			if (configManager.getConfig("unitspeed").equals("0")){
				speed_value = blmAis.getSpeed()*1.0/10+" kts";
			}else if(configManager.getConfig("unitspeed").equals("1")){
				speed_value = Utils.blm_knots2kph_format(String.valueOf(blmAis.getSpeed()/10))+" kph";
			}else if(configManager.getConfig("unitspeed").equals("2")){
				speed_value = Utils.blm_knots2mph_format(String.valueOf(blmAis.getSpeed()/10))+" mph";
			}
			
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("title", getString(R.string.time));
			map.put("content", time);
			list.add(map);
			
			Map<String,Object> map1 = new HashMap<String, Object>();
			map1.put("title", getString(R.string.position));
			map1.put("content", location);
			list.add(map1);
			
			Map<String,Object> map2 = new HashMap<String, Object>();
			map2.put("title", getString(R.string.status));
			map2.put("content", Utils.GetEventName(String.valueOf(blmAis.getStatus()),this));
			list.add(map2);
			
			Map<String,Object> map3 = new HashMap<String, Object>();
			map3.put("title", getString(R.string.speed));
			map3.put("content", speed_value);
			list.add(map3);
			
			Log.e("dir", blmAis.getCourse()+"");
			Map<String,Object> map4 = new HashMap<String, Object>();
			map4.put("title", getString(R.string.direction));
			map4.put("content", blmAis.getCourse()*1.0/10+"\u00b0");
			list.add(map4);
			
			Map<String,Object> map5 = new HashMap<String, Object>();
			map5.put("title", getString(R.string.destination));
			if(blmAis.getDestPort().equals("0")){
				map5.put("content", "N/A");
			}else{
				map5.put("content", BlmDBManager.instance().GetPortItemById(blmAis.getDestPort()).getName_en());
			}
			list.add(map5);
			
			map5 = new HashMap<String, Object>();
			map5.put("title", "ETA");
			// An empty reverted ETA string is shown as "N/A"; the conversion runs again for the
			// non-empty case.
			if(Utils.blm_revertETATime(blmAis.getEta()).equals("")){
				map5.put("content", "N/A");
			}else{
				map5.put("content", Utils.blm_revertETATime(blmAis.getEta()));
			}
			list.add(map5);
			
			final Dialog dialog = new Dialog(this);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.track_info);
			ListView info = (ListView) dialog.findViewById(R.id.info);
			SimpleAdapter adapter = new SimpleAdapter(this, list, R.layout.track_info_list, new String[]{"title","content"}, new int[]{R.id.title,R.id.content} );
			info.setAdapter(adapter);
			dialog.setCanceledOnTouchOutside(true);
			dialog.setCancelable(true);
			dialog.show();
		}
	}
	
	/**
	 * Draws nothing unless showUnlocate is true. Then every non-null ship with AIS is located
	 * without recentring, with mode 1, while the integer part of the zoom is above the threshold;
	 * at zoom 10.9 the value compared is 10.
	 */
	private void refreshHistoryLocated(ArrayList<FleetItem.FleetDetail> mfleetslist, boolean center, boolean showUnlocate){
		if(mfleetslist != null && !mfleetslist.isEmpty()){
			for(int j=0; j<mfleetslist.size(); j++){
				FleetItem.FleetDetail fleet = mfleetslist.get(j);
				if(fleet!=null){
					ArrayList<FleetItem.ShipDetail> shipList = fleet.shipItems;
					for(int i=0; i<shipList.size(); i++){
						FleetItem.ShipDetail ship = shipList.get(i);
						if(ship!=null){
							BlmAis ais = ship.ais;
							if(ais!=null && showUnlocate){
								if((int)mapView.getZoom()>Constants.m_nAisShowLevle ){
									blmMapController.locateShip(ais, false, 1);
								}
							}
						}
					}
				}
				
			}
		}
		
	}
	
}
