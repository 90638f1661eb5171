/*
 * Runs the ship-tracking map screen: it builds the map view and base layer, restores the saved
 * camera or applies defaults, and keeps ship positions fresh through a static Handler and a
 * Runnable that reposts itself. Text typed in the action-bar search box goes to
 * BlmService.searcher, and the results come back through the show*QueryResult methods as popups.
 * The fleet and ship popup windows show FleetItem data. Choosing entries fills vec_mmsi, and
 * locateships and refreshHistoryLocated use it to mark ships through blmMapController. Other
 * classes reach this activity and its handler through static fields, which are null until onCreate
 * has run. getSitem also depends on popmenu, which is created only in onCreateOptionsMenu.
 */
package com.sytaro.msa_shpg_android;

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
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnFocusChangeListener;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.renvibex.android.model.consts.SEARCHOBJ_TYPE;
import com.renvibex.android.model.impls.BlmAisManagerImplement;
import com.renvibex.android.model.impls.BlmCompanyImpl;
import com.renvibex.android.model.impls.BlmDBManager;
import com.renvibex.android.model.impls.BlmFleetManager;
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
import com.renvibex.android.model.utils.IntVector;
import com.renvibex.android.network.Network;
import com.sytaro.msa_shpg_android.model.BlmSearchPort;
import com.sytaro.msa_shpg_android.model.BlmUser;
import com.sytaro.msa_shpg_android.renvinorMap.SytaroMapLayer;
import com.sytaro.msa_shpg_android.renvinorMap.GoogleMapLayer;
import com.sytaro.msa_shpg_android.renvinorMap.MyLocationMapEventListener;
import com.sytaro.msa_shpg_android.renvinorMap.QuadKeyLayer;
import com.sytaro.msa_shpg_android.renvinorMap.YahooMapLayer;
import com.sytaro.msa_shpg_android.overlays.BLMMapOperation;
import com.sytaro.msa_shpg_android.overlays.BLMMapScope;
import com.sytaro.msa_shpg_android.tools.Constants;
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

import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MainActivity extends Activity implements OnItemClickListener,
		OnItemLongClickListener {

	Logger logger = LoggerFactory.getLogger(MainActivity.class);
	private MapView mapView;
	private BlmUser mUser;
	private MenuItem search_icon;
	/**
	 * -1 means no map type has been applied yet, so the first setMapType call always passes its
	 * inequality check and reaches the map controller.
	 */
	private int nCurrMapType = -1;
	private MarkerLayer portLayer;
	private MarkerLayer shipLayer;
	private Line track;
	/**
	 * MMSIs of the ships chosen in the ship or fleet lists. refreshHistoryLocated marks a fleet
	 * ship with style 0 only when its mmsi appears here, so clearing this vector drops those marks
	 * on the next refresh.
	 */
	private IntVector vec_mmsi = new IntVector();
	private PopupWindow fleetWindow;
	private PopupWindow shipWindow;
	/**
	 * Static so that getHandler can give it to other classes. Each onCreate replaces it, and it
	 * dispatches on the main thread because it is created in onCreate without a looper argument.
	 */
	private static Handler handler;
	private Runnable runnable;
	private static BlmUserManager user;
	private BLMMapOperation blmMapController;
	private View menuView_fleet = null;
	private View menuView_ship = null;
	public static final String EXTRA_MESSAGE_COMPANYID = "com.sytaro.MESSAGE.companyid";
	private static final int MAX_HISTORY_SIZE = 5;

	/**
	 * Assigned at the end of onCreate. Until then it is null, and afterwards it points at the most
	 * recently created activity.
	 */
	private static MainActivity instance;

	public BLMMapOperation getBlmMapController() {
		return this.blmMapController;
	}

	public void setBlmMapController(BLMMapOperation blmMapController) {
		this.blmMapController = blmMapController;
	}

	/**
	 * Returns the last activity that finished onCreate, or null before any has. Callers such as
	 * the search item click and requestPortInfo depend on this being set.
	 */
	public static MainActivity instance() {
		return instance;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		// Must run before initMap and before the handler and runnable read config. On a first
		// launch it writes the defaults for keys such as remember_map, ais_showonlyfleet and
		// aisrefresh, which those steps read.
		registerConfig();
		user = BlmUserManager.instance();
		fleetManager = BlmFleetManager.instance();
		mUser = (BlmUser) getApplication();
		// Fleets are requested only for a real login. No login, or the default login for
		// BlmService.Imei, skips both fleet requests.
		if (user.IsLogin() && !user.IsDefaultLogin(BlmService.Imei)) {

			FleetItem.instance().requestStaticFleet();
			FleetItem.instance().requestDynamicFleet();

		}

		initMap();

		// Other components post messages here. msg.what selects the action, and for the port and
		// company cases msg.obj carries the object id as a String.
		handler = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case Constants.MSGID_SHIPINFO:
					String id = (String) msg.obj;
					break;
				// The port id in msg.obj is passed to requestPortInfo, which opens the port screen
				// and sends four requests for that id.
				case Constants.MSGID_PORTINFO:
					String strObjectID = (String) msg.obj;
					requestPortInfo(strObjectID);
					break;
				case Constants.MSGID_COMPANYINFO:
					strObjectID = (String) msg.obj;
					requestCompanyInfo(strObjectID);
					break;
				case Constants.MSGID_REFRESHAIS:
					if (BlmService.configManager.getConfig("ais_showonlyfleet")
							.equalsIgnoreCase("0")) {
						requestAis();
						break;
					}
					// With the fleet-only setting on, MSGID_REFRESHAIS runs on into MSGID_SHOWONLYFLEET,
					// which refreshes the fleets' AIS.
				case Constants.MSGID_SHOWONLYFLEET:
					// When this case is reached by falling through from MSGID_REFRESHAIS, the
					// setting is not "0", so the else branch runs. With "0", area AIS is requested
					// and fleet ships are re-marked without unselected ones. Otherwise fleet AIS
					// is requested and every fleet ship with AIS is marked when the zoom is high
					// enough.
					if (BlmService.configManager.getConfig("ais_showonlyfleet")
							.equalsIgnoreCase("0")) {
						blmMapController.showFleetAisOnly(true);
						blmMapController.removeLocateShip();
						requestAis();
						refreshHistoryLocated(
								FleetItem.instance().static_fleetslist, false,
								false);
						refreshHistoryLocated(
								FleetItem.instance().dynamic_fleetslist, false,
								false);
					} else {
						blmMapController.removeLocateShip();
						blmMapController.showFleetAisOnly(false);
						FleetItem.instance().requestStaticAis(true);
						FleetItem.instance().requestDynamicAis(true);
						refreshHistoryLocated(
								FleetItem.instance().static_fleetslist, false,
								true);
						refreshHistoryLocated(
								FleetItem.instance().dynamic_fleetslist, false,
								true);
					}
					break;
				}
			}
		};

		runnable = new Runnable() {
			public void run() {
				if (BlmService.configManager.getConfig("ais_showonlyfleet")
						.equalsIgnoreCase("0")) {
					requestAis();
					FleetItem.instance().refreshMyFleetData(false);
				} else {
					FleetItem.instance().refreshMyFleetData(true);
				}

				// aisrefresh holds seconds. A missing or non-numeric value falls back to 100
				// through NumberUtils.toInt, so "30" gives a 30000 ms delay and "abc" gives 100000
				// ms.
				int ntime = NumberUtils.toInt(
						BlmService.configManager.getConfig("aisrefresh"), 100);
				// The runnable reposts itself, so the refresh keeps repeating until onDestroy
				// removes it. The first run is delayed separately by the 15 second post in
				// onCreate.
				handler.postDelayed(this, ntime * 1000);
			}
		};

		handler.postDelayed(runnable, 15 * 1000);
		findViewById(R.id.btn_fleet).setOnClickListener(popClick);

		// Set only after the map controller and handler exist, so code that reaches the activity
		// through instance() finds both ready.
		instance = this;
		user.reqUpdateMsg(1);
	}

	private void initMap() {
		mapView = (MapView) findViewById(R.id.mapView);
		// Non-null only when a previous instance handed over its map Components across a
		// configuration change. In that case the existing map is reused instead of being built
		// again.
		Components retainObject = (Components) getLastNonConfigurationInstance();

		if (retainObject != null) {
			// just restore configuration and continue
			mapView.setComponents(retainObject);

			// update activity of some components that can not be retained
			MyLocationMapEventListener mapListener = (MyLocationMapEventListener) mapView
					.getOptions().getMapListener();
			// The retained listener still refers to the previous activity and view, so reset
			// points it at this activity and this mapView before mapping restarts.
			mapListener.reset(this, mapView);
			mapView.startMapping();
		} else {
			// Create map view component
			mapView.setComponents(new Components());

			// Use MapQuest open tiles as base layer
			TMSMapLayer mapLayer = new TMSMapLayer(new EPSG3857(), 0, 18, 0,
					"http://otile1.mqcdn.com/tiles/1.0.0/osm/", "/", ".png");

			// Add base layer
			mapView.getLayers().setBaseLayer(mapLayer);

			// Set initial map view camera
			mapView.setFocusPoint(mapView
					.getLayers()
					.getBaseLayer()
					.getProjection()
					.fromWgs84(-122.41666412353516, 37.766666412353516));
			// Rotation is locked at 0 and the camera starts at zoom 10 and tilt 90. Later, the
			// tilt buttons in onButtonClick keep the tilt between 35 and 90.
			mapView.getConstraints().setRotatable(false);
			mapView.setRotation(0f);
			mapView.setZoom(10);
			mapView.setTilt(90.0f);

			// Activate some mapview options to make it smoother - optional
			mapView.getOptions().setPreloading(true);
			mapView.getOptions().setSeamlessHorizontalPan(true);
			mapView.getOptions().setTileFading(true);
			mapView.getOptions().setKineticPanning(true);
			mapView.getOptions().setDoubleClickZoomIn(true);
			mapView.getOptions().setDualClickZoomOut(true);
			mapView.getOptions().setSkyDrawMode(Options.DRAW_BITMAP);
			mapView.getOptions().setSkyOffset(4.86f);
			mapView.getOptions().setSkyBitmap(
					UnscaledBitmapLoader.decodeResource(getResources(),
							R.drawable.sky_small));
			mapView.getOptions().setBackgroundPlaneDrawMode(Options.DRAW_BITMAP);
			mapView.getOptions().setBackgroundPlaneBitmap(
					UnscaledBitmapLoader.decodeResource(getResources(),
							R.drawable.background_plane));
			mapView.getOptions().setClearColor(Color.WHITE);

			// Configure cache size and path
			mapView.getOptions().setTextureMemoryCacheSize(40 * 1024 * 1024);
			mapView.getOptions().setCompressedMemoryCacheSize(8 * 1024 * 1024);
			// The persistent tile cache is a file named mapcache in the app's database directory,
			// capped at 100 MB, alongside the 40 MB texture and 8 MB compressed memory caches.
			mapView.getOptions().setPersistentCachePath(
					this.getDatabasePath("mapcache").getPath());
			mapView.getOptions().setPersistentCacheSize(100 * 1024 * 1024);

			mapView.startMapping();

			// Created after startMapping and before the listener, because the listener takes the
			// controller as an argument and setMapType and setCenter_Zoom below call into it.
			blmMapController = new BLMMapOperation(mapView, this);

			MyLocationMapEventListener mapListener = new MyLocationMapEventListener(
					this, mapView, shipLayer, portLayer, blmMapController);

			mapView.getOptions().setMapListener(mapListener);

			// Restoring needs remember_map set to "1" and a non-empty saved map type. Zoom and
			// centre are parsed without checks, so an empty or malformed value there throws
			// NumberFormatException. Empty rotation or tilt values are simply skipped.
			if (BlmService.configManager.getConfig("remember_map").equals("1")
					&& !BlmService.configManager
							.getConfig("remember_map_type").equals("")) {
				String maptype = BlmService.configManager
						.getConfig("remember_map_type");
				String mapzoom = BlmService.configManager
						.getConfig("remember_map_zoom");
				String x = BlmService.configManager
						.getConfig("remember_map_center_x");
				String y = BlmService.configManager
						.getConfig("remember_map_center_y");
				String rot = BlmService.configManager
						.getConfig("remember_map_rotation");
				String tilt = BlmService.configManager
						.getConfig("remember_map_tilt");

				// The map type is applied before the centre and zoom, so the camera is positioned
				// on the restored base layer.
				setMapType(Integer.parseInt(maptype));
				blmMapController.setCenter_Zoom(Double.parseDouble(x),
						Double.parseDouble(y), Float.parseFloat(mapzoom));
				if (!rot.isEmpty())
					mapView.setRotation(Float.parseFloat(rot));
				if (!tilt.isEmpty())
					mapView.setTilt(Float.parseFloat(tilt));
			} else {
				// The defaults are the Google map type and a fixed lon/lat centre at zoom 10. These
				// override the focus point set earlier in this method.
				setMapType(BLMMapOperation.MAPTYPE_GOOGLE);
				blmMapController.setCenter_Zoom(117.718506, 38.946593, 10);
			}

		}
	}

	/**
	 * Rotates the compass resource by the map's current rotation and shows the result in
	 * image_compass.
	 */
	public void rotateCompass() {
		// Get the source image
		Bitmap bitmap = ((BitmapDrawable) getResources().getDrawable(
				R.drawable.compass)).getBitmap();

		// Create a matrix for the manipulation
		Matrix matrix = new Matrix();

		// Each call starts again from the unrotated resource bitmap, so rotations never
		// accumulate. A map rotation of 30 shows the compass turned 30 degrees whatever it showed
		// before.
		float degree = mapView.getRotation();

		matrix.setRotate(degree);

		// createBitmap with a rotation matrix returns a new bitmap, sized to hold the rotated
		// image, with filtering on.
		bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
				bitmap.getHeight(), matrix, true);

		// Set the ImageView image to our new rotated bitmap
		ImageView imageCompass = (ImageView) this.findViewById(R.id.image_compass);

		imageCompass.setImageBitmap(bitmap);
	}

	/**
	 * Returns null until the first onCreate has created the handler.
	 */
	public static Handler getHandler() {
		return handler;
	}

	/**
	 * Each add*BaseLayer helper replaces whatever base layer the map has. This quad-key layer
	 * covers zoom 0 to 19, while the other three cover 0 to 18.
	 */
	private void addBingBaseLayer(Projection proj, String url, String extension) {
		// Load bing map mobile tiles
		QuadKeyLayer bingMap = new QuadKeyLayer(proj, 0, 19, 1013, url,
				extension);
		mapView.getLayers().setBaseLayer(bingMap);

	}

	private void addGoogleBaseLayer(Projection proj, String url, String extension) {
		GoogleMapLayer googleMap = new GoogleMapLayer(proj, 0, 18, 1014, url,
				extension);
		mapView.getLayers().setBaseLayer(googleMap);

	}

	private void addSytaroBaseLayer(Projection proj, String url,
			String extension) {
		SytaroMapLayer SytaroMap = new SytaroMapLayer(proj, 0, 18, 1015,
				url, extension);
		mapView.getLayers().setBaseLayer(SytaroMap);
	}

	private void addYahooBaseLayer(Projection proj, String url, String extension) {
		YahooMapLayer YahooMap = new YahooMapLayer(proj, 0, 18, 1016, url,
				extension);
		mapView.getLayers().setBaseLayer(YahooMap);
	}

	private static BlmFleetManager fleetManager;
	private AlertDialog wizardDialog;
	private AutoCompleteTextView input_area;
	/**
	 * Static and created in onCreateOptionsMenu. getSitem, refreshAdapter, requestQueryResult and
	 * the search item click all dereference it, so they need the options menu to exist first.
	 */
	public static PopMenu popmenu;
	private static final int SEARCH_ID = 99;
	/**
	 * Only read in this file. refreshAdapter installs it as the suggestion source when the search
	 * category is port.
	 */
	public static ArrayAdapter<BlmSearchPort> port_adapter;
	/**
	 * Selects which fleet list the fleet window shows and which kind of fleet create, rename,
	 * delete and ship delete act on. It is static, so the choice carries over to later windows.
	 * Clicking the static or dynamic button sets it.
	 */
	public static boolean STATIC_FLEET = true;

	/**
	 * addMenuItems must come first because it creates input_area and search_icon, which the
	 * PopMenu constructor and registListeners receive.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		addMenuItems(menu);
		popmenu = new PopMenu(MainActivity.this, input_area, search_icon);
		popmenu.setFocusable(true);
		popmenu.setOutsideTouchable(true);
		registListeners(input_area);
		return true;
	}

	private void addMenuItems(Menu menu) {
		// The ship item gets SEARCH_ID so that onOptionsItemSelected can tell it apart from the
		// items inflated from R.menu.main.
		search_icon = menu.add(Menu.NONE, SEARCH_ID, Menu.NONE, "船舶");
		search_icon.setIcon(R.drawable.ship);
		search_icon.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		getMenuInflater().inflate(R.menu.main, menu);

		// The search box is the action view of the autocomplete_query item. It is sized, styled
		// and left expanded below so that it stays visible in the action bar.
		input_area = (AutoCompleteTextView) menu.findItem(
				R.id.autocomplete_query).getActionView();
		input_area.setBackgroundResource(R.drawable.search_frame);
		input_area.setTextColor(Color.BLACK);
		input_area.setWidth(300);
		input_area.setSingleLine(true);
		input_area.setHint(getString(R.string.shiphint));
		// Suggestions appear after one typed character. refreshAdapter later changes this to 2 for
		// ports and back to 1 for the other categories.
		input_area.setThreshold(1);

		MenuItem sitem = menu.findItem(R.id.autocomplete_query);
		sitem.expandActionView();

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		case SEARCH_ID:
			showPopSelectItems();
			handled = super.onOptionsItemSelected(item);
			break;
		case R.id.action_settings:
			showSettingsDialog();
			handled = true;
			break;
		default:
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	private void showPopSelectItems() {

		// The ship icon toggles the category popup: a second tap closes it. When it opens, it
		// drops down from the search box offset by -50 and 15 pixels.
		if (popmenu.isShowing()) {
			popmenu.dismiss();

		} else {
			popmenu.showAsDropDown(input_area, -50, 15);
		}
	}

	private static String PORTS[];

	/**
	 * Chooses the suggestion source from the current category. Port uses the shared port_adapter
	 * with threshold 2. Ship and company load saved search history into a new adapter with
	 * threshold 1. Any other category gets an empty history adapter.
	 */
	private void refreshAdapter() {
		String q = getSitem();
		ArrayList<String> loaded = new ArrayList<String>();
		List<String> history = new ArrayList<String>();

		if (q.equals("port")) {
			input_area.setThreshold(2);
			input_area.setAdapter(port_adapter);
		} else {
			input_area.setThreshold(1);

			if (q.equals("ship")) {
				BlmService.searcher
						.loadAllHistory(SEARCHOBJ_TYPE.SEARCHOBJ_SHIP, loaded);
				for (int i = 0; i < loaded.size(); i++) {
					history.add(loaded.get(i));
				}
			} else if (q.equals("company")) {
				BlmService.searcher.loadAllHistory(
						SEARCHOBJ_TYPE.SEARCHOBJ_COMPANY, loaded);

				for (int i = 0; i < loaded.size(); i++) {
					history.add(loaded.get(i));
				}
			}

			ArrayAdapter<String> history_adapter = new ArrayAdapter<String>(
					this, android.R.layout.simple_dropdown_item_1line, history);

			input_area.setAdapter(history_adapter);
		}
	}

	/**
	 * Wires the search box. Focus reloads suggestions, the keyboard search or done key runs the
	 * query, and choosing a suggestion either locates a port or runs the search again.
	 */
	private void registListeners(final AutoCompleteTextView input_area) {

		input_area.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				// Suggestions are rebuilt each time the box gains focus, so a change of category
				// in the popup takes effect on the next focus.
				if (hasFocus) {
					refreshAdapter();
				}

			}
		});

		input_area.setOnEditorActionListener(new OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				String q = getSitem();
				// Both the search and done keys send the query. refreshAdapter then reloads the
				// history, so a query just saved by requestQueryResult can appear among the
				// suggestions. Returning false leaves the event unconsumed.
				if (actionId == EditorInfo.IME_ACTION_SEARCH
						|| actionId == EditorInfo.IME_ACTION_DONE) {

					String query = input_area.getText().toString();
					if (q.equals("port")) {

					}

					requestQueryResult(BlmService.searcher, query);

					refreshAdapter();
				}
				return false;
			}
		});

		input_area.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// toggleSoftInput switches the keyboard's current state. Here it is used to put
				// the keyboard away once a suggestion has been chosen.
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				if (imm.isActive()) {
					imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT,
							InputMethodManager.HIDE_NOT_ALWAYS);
				}

				// Reads the category from getCurrentItem, while refreshAdapter and the editor
				// listener read getSitem. The branch below assumes the adapter matches this
				// category.
				String item = popmenu.getCurrentItem();

				if (item != null) {
					if (item.equals("port")) {

						@SuppressWarnings("unchecked")
						ArrayAdapter<BlmSearchPort> adapter = (ArrayAdapter<BlmSearchPort>) parent
								.getAdapter();
						// In port mode the adapter is port_adapter, so each item is a
						// BlmSearchPort. Its id, English name and ISO3 code fill a PortObject,
						// which is then located at the port's lon/lat.
						BlmSearchPort oneport = adapter
								.getItem(position);

						PortObject t_port = new PortObject();

						t_port.setId(oneport.getPortid());
						t_port.setNa(oneport.getPortname_en());
						t_port.setIso(oneport.getPortiso3());
						MainActivity.instance().locatePort(t_port,
								oneport.getLon(), oneport.getLat());

					}

					else {
						// For ship or company the chosen history text is now in the box, so the
						// same query is run again.
						String query = input_area.getText().toString();
						requestQueryResult(BlmService.searcher, query);
						Log.w("query", query);
					}
				}
			}
		});

	}

	/**
	 * Queries shorter than 3 characters only show a dialog, so "ab" shows the dialog and "abc" is
	 * searched. Ship and company queries are also saved to history when remember_search is "1".
	 * Port queries are never saved.
	 */
	protected void requestQueryResult(BlmSearchManager searcher, String query) {

		if (query.length() < 3) {
			Dialog dlg = new Dialog(this);
			dlg.setTitle(R.string.searchlen);
			dlg.setCancelable(true);
			dlg.setCanceledOnTouchOutside(true);
			dlg.show();

		} else {
			String item = popmenu.getCurrentItem();
			if (item != null) {

				// A null category from the popup skips the search silently, with no message.
				if (item.equals("ship")) {
					searcher.reqSearchShip(query);
					if (BlmService.configManager.getConfig("remember_search")
							.equals("1"))
						searcher.insertOrUpdOneHistory(
								SEARCHOBJ_TYPE.SEARCHOBJ_SHIP, query);
				} else if (item.equals("port")) {

					searcher.reqSearchPort(query);
				} else if (item.equals("company")) {
					searcher.reqSearchCompany(query);
					if (BlmService.configManager.getConfig("remember_search")
							.equals("1"))
						searcher.insertOrUpdOneHistory(
								SEARCHOBJ_TYPE.SEARCHOBJ_COMPANY, query);
				}

			}

		}

	}

	/**
	 * The three show*QueryResult methods build a 400 px high result popup for their list type.
	 * Showing it is posted with runOnUiThread, so it drops down below the search box on the UI
	 * thread.
	 */
	public void showCompanyQueryResult(ArrayList<TCompanyInfo> vtComInfo) {

		final PopQueryResult mPopQueryResult = new PopQueryResult(this);
		mPopQueryResult.setmTCompanyInfo(vtComInfo);
		mPopQueryResult.setHeight(400);

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mPopQueryResult.showAsDropDown(input_area, 10, 10);
			}
		});
	}

	public void showPortQueryResult(ArrayList<BlmDSPort> vtPortInfo) {
		final PopQueryResult mPopQueryResult = new PopQueryResult(this);
		mPopQueryResult.setmBlmDSPort(vtPortInfo);
		mPopQueryResult.setHeight(400);
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mPopQueryResult.showAsDropDown(input_area, 10, 10);
			}
		});
	}

	public void showShipQueryResult(ArrayList<TShipInfo> vtShipInfo) {
		final PopQueryResult mPopQueryResult = new PopQueryResult(this);
		mPopQueryResult.setmTShipInfo(vtShipInfo);
		mPopQueryResult.setHeight(400);
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mPopQueryResult.showAsDropDown(input_area, 10, 10);
			}
		});

	}

	/**
	 * Requires onCreateOptionsMenu to have created popmenu. Its value, such as "ship", "port" or
	 * "company", decides the adapter and the threshold.
	 */
	public static String getSitem() {
		return popmenu.getSitem();
	}

	/**
	 * Tilt steps by 15 within 35 to 90. From 80 the up button gives 95, which is clamped to 90.
	 * From 40 the down button gives 25, which is clamped to 35.
	 */
	public void onButtonClick(View view) {
		switch (view.getId()) {

		case R.id.btn_mapup:
			float tilt_step = 15f;
			float tilt = blmMapController.getTilt() + tilt_step;
			if (tilt >= 90) {
				tilt = 90;
			}
			blmMapController.setTilt(tilt);
			break;

		case R.id.btn_mapdown:
			tilt_step = -15f;
			tilt = blmMapController.getTilt() + tilt_step;
			if (tilt < 35) {
				tilt = 35;
			}
			blmMapController.setTilt(tilt);
			break;
		case R.id.btn_fleet: {
			new AlertDialog.Builder(this)

					.setTitle(getString(R.string.fleet_manage_title))
					.setMessage(getString(R.string.fleet_manage_title))
					.setPositiveButton(getString(R.string.OK), null).show();
			break;
		}
		case R.id.btn_map:
			showSelectMapDialog();
			break;
		case R.id.btn_setting:
			showSettingsDialog();
			break;
		default:
			break;
		}

	}

	/**
	 * Applies a map type only when it differs from the current one, so reselecting the shown type
	 * leaves the base layer as it is.
	 */
	public void setMapType(int ntype) {
		if (nCurrMapType != ntype) {
			nCurrMapType = ntype;

			blmMapController.map_api_set_type(nCurrMapType);
		}

	}

	public int getCurrMapType() {
		return nCurrMapType;
	}

	/**
	 * show the fleet PopupWindow when the fleet button is clicked, or the
	 * login screen if the user is not logged in
	 */

	View.OnClickListener popClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// The inverse of the check in onCreate: the default login or no login opens
			// LoginActivity instead of the fleet window.
			if (user.IsDefaultLogin(BlmService.Imei) || !user.IsLogin()) {
				showLoginDialog();
			} else {
				getFleetWindow();
			}
		}
	};

	/**
	 * Toggles the fleet window. Each opening builds a new window through initFleetWindow, which
	 * also loads the list and locates its ships.
	 */
	public void getFleetWindow() {

		if (fleetWindow != null && fleetWindow.isShowing()) {
			fleetWindow.dismiss();
		} else {
			initFleetWindow();
			// monitor the dismiss action
			fleetWindow.setOnDismissListener(new OnDismissListener() {

				@Override
				public void onDismiss() {

				}
			});
		}
	}

	/**
	 * Toggles the ship window, which is built fresh on each opening by initShipWindow.
	 */
	private void getShipWindow() {

		if (shipWindow != null && shipWindow.isShowing()) {
			shipWindow.dismiss();
		} else {
			initShipWindow();
			shipWindow.setOnDismissListener(new OnDismissListener() {

				@Override
				public void onDismiss() {
					// Closing the ship window while the fleet window is still open re-locates the
					// ships of all shown fleets. At this point shipWindow is no longer showing, so
					// locateships takes its fleet branch.
					if (fleetWindow != null && fleetWindow.isShowing()) {
						locateships();
					}
				}
			});
		}
	}

	/**
	 * ask for the name of a new fleet and create it
	 */
	View.OnClickListener addClick = new View.OnClickListener() {

		// Proposes a name and an id from FleetItem, lets the user edit the name, and creates a
		// fleet of the kind selected by STATIC_FLEET. A clash shows the conflict message.
		@Override
		public void onClick(View v) {
			LayoutInflater inflate = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			final LinearLayout layout = (LinearLayout) inflate.inflate(
					R.layout.input_edit, null);
			final EditText input_text = (EditText) layout
					.findViewById(R.id.input_text);

			String name = FleetItem.instance().createNameforNewFleet(
					getString(R.string.default_fleet_start));
			input_text.setText(name);
			// The id is fixed when the dialog opens, but the name is read when OK is pressed, so
			// the user's edits to the suggested name are used.
			final int id = FleetItem.instance().createIdforNewFleet();
			new AlertDialog.Builder(MainActivity.this)

			.setTitle(getString(R.string.fleet_add_title)).setView(layout)
					.setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							String name = input_text.getText().toString();
							boolean success = FleetItem
									.instance()
									.createNewFleet(
											String.valueOf(id),
											name, STATIC_FLEET);
							if (success) {
								m_fleetsViewAdapter.notifyDataSetChanged();
							} else {
								showDialog(MainActivity.this.getString(R.string.fleet_add_failed)
										+ "," + MainActivity.this.getString(R.string.fleet_conflict_tip));

							}
						}
					}).setNegativeButton(getString(R.string.Cancel), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {

				}
			}).show();

		}
	};

	/**
	 * Builds and shows a focusable 320x470 fleet popup over the map and wires its add, static and
	 * dynamic buttons. The static fleet AIS request is sent first.
	 */
	protected void initFleetWindow() {

		FleetItem.instance().requestStaticAis(false);

		LayoutInflater inflate = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View popupWindow_view = inflate
				.inflate(R.layout.fleets_manage, null, false);
		fleetWindow = new PopupWindow(popupWindow_view, 320, 470, true);
		fleetWindow.setOutsideTouchable(true);
		Drawable win_bg = getResources().getDrawable(R.drawable.fleetbg);
		fleetWindow.setBackgroundDrawable(win_bg);
		// Shown before the list view is looked up and filled, so configFleetsListView sees
		// fleetWindow showing and locateships can use its fleet branch.
		fleetWindow.showAtLocation(mapView, Gravity.CENTER, 205, 50);
		fleetsListView = (ListView) popupWindow_view
				.findViewById(R.id.fleetsView);
		final View view = popupWindow_view.findViewById(R.id.fleet_type);
		add_btn = (ImageButton) popupWindow_view.findViewById(R.id.add_fleet);
		add_btn.setOnClickListener(addClick);
		Button static_select = (Button) popupWindow_view
				.findViewById(R.id.static_fleet);
		Button dynamic_select = (Button) popupWindow_view
				.findViewById(R.id.dynamic_fleet);
		// New fleets can only be added while the static list is selected. The dynamic button turns
		// the add button's clicks off again.
		add_btn.setClickable(STATIC_FLEET);
		if (!STATIC_FLEET) {
			Drawable btn_bg = getResources().getDrawable(R.drawable.button_bg2);
			view.setBackgroundDrawable(btn_bg);
		}
		// Loads the list for the current STATIC_FLEET choice and, through updateFleetsList(true),
		// locates its ships on the map.
		configFleetsListView();

		static_select.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FleetItem.instance().requestStaticAis(false);
				STATIC_FLEET = true;
				add_btn.setClickable(STATIC_FLEET);
				updateFleetsList(true);
			}
		});
		dynamic_select.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Drawable btn_bg = getResources()
						.getDrawable(R.drawable.button_bg2);
				view.setBackgroundDrawable(btn_bg);
				FleetItem.instance().requestDynamicAis(false);
				STATIC_FLEET = false;
				add_btn.setClickable(STATIC_FLEET);
				updateFleetsList(true);
			}
		});
	}

	/**
	 * Turns received static fleet info into FleetDetail entries, refreshes any open ship info
	 * screen and any open fleet window, and re-marks the ships when locate is false. With locate
	 * true, marking is left to updateFleetsList, which acts only while the fleet window is
	 * showing.
	 */
	void confStaticFleetsList(ArrayList<FleetsBaseInfo> fleetinfo, boolean locate) {

		ArrayList<FleetItem.FleetDetail> afleetslist = FleetItem.instance()
				.retrieveStaticFleetsInfo(this, fleetinfo);

		// driven data,refresh the shipinfo activity
		if (ShipInfoActivity.instance() != null) {
			// Keeps an open ShipInfoActivity's fleet list in step with the newly received static
			// fleets.
			ShipInfoActivity.instance().updateFleetsList();
		}

		if (fleetWindow != null && fleetWindow.isShowing()) {
			updateFleetsList(locate);
		}

		// The second argument is always false here. The setting decides only whether ships that
		// are not selected are marked too.
		if (!locate) {
			if (BlmService.configManager.getConfig("ais_showonlyfleet")
					.equalsIgnoreCase("0")) {
				refreshHistoryLocated(afleetslist, locate, false);
			} else {
				refreshHistoryLocated(afleetslist, locate, true);
			}
		}

	}

	/**
	 * Same flow as confStaticFleetsList for dynamic fleets, except that no ShipInfoActivity is
	 * refreshed.
	 */
	void confDynamicFleetsList(ArrayList<FleetsBaseInfo> fleetinfo,
			boolean locate) {

		ArrayList<FleetItem.FleetDetail> afleetslist = FleetItem.instance()
				.retrieveDynamicFleetsInfo(this, fleetinfo);

		if (fleetWindow != null && fleetWindow.isShowing()) {
			updateFleetsList(locate);
		}

		if (!locate) {
			if (BlmService.configManager.getConfig("ais_showonlyfleet")
					.equalsIgnoreCase("0")) {
				refreshHistoryLocated(afleetslist, locate, false);
			} else {
				refreshHistoryLocated(afleetslist, locate, true);
			}
		}
	}

	private ImageButton add_btn;
	FleetListAdapter m_fleetsViewAdapter = null;
	ListView fleetsListView = null;
	/**
	 * Index of the last fleet, so an empty list gives -1. It is left unchanged when the list is
	 * null.
	 */
	private int max_fleets = -1;
	/**
	 * Points mfleetslist at FleetItem's own static or dynamic list, not a copy, so changes to its
	 * entries, such as renames, act on FleetItem's data. A null list gives an empty adapter, but
	 * mfleetslist stays null.
	 */
	private void updateFleetsList(boolean locate) {
		if (STATIC_FLEET) {
			mfleetslist = FleetItem.instance().static_fleetslist;
		} else {
			mfleetslist = FleetItem.instance().dynamic_fleetslist;
		}

		// When the list is null, the adapter gets an empty list while mfleetslist stays null.
		// locateships and the list listeners then see no fleets.
		if (mfleetslist != null) {
			max_fleets = mfleetslist.size() - 1;
			m_fleetsViewAdapter = new FleetListAdapter(this, mfleetslist);
		} else {
			m_fleetsViewAdapter = new FleetListAdapter(this,
					new ArrayList<FleetItem.FleetDetail>());
		}
		// A new adapter is set on every call. Code that notifies m_fleetsViewAdapter must run
		// after the latest updateFleetsList to reach the shown list.
		fleetsListView.setAdapter(m_fleetsViewAdapter);
		m_fleetsViewAdapter.notifyDataSetChanged();
		if (locate) {
			locateships();
		}
	}

	ArrayList<FleetItem.FleetDetail> mfleetslist = new ArrayList<FleetItem.FleetDetail>();

	// add the click and long click listeners on the fleets list
	private void configFleetsListView() {
		// Fills the list before the listeners are attached, with locate true so the fleets' ships
		// are marked as soon as the window opens.
		updateFleetsList(true);
		fleetsListView
				.setOnItemClickListener(new ListView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View v,
							int position, long id) {
						// getShipWindow runs first because initShipWindow assigns shipsListView,
						// which initShipsList then configures. If the ship window was already
						// open, the click closes it and the list is rebuilt in the old list view.
						getShipWindow();
						// Static, so the chosen fleet index outlives this window.
						fleet_pos = position;
						initShipsList(mfleetslist.get(fleet_pos).shipItems);
					}
				});
		fleetsListView
				.setOnItemLongClickListener(new ListView.OnItemLongClickListener() {

					@Override
					public boolean onItemLongClick(AdapterView<?> parent,
							View v, int position, long id) {
						// Captured for the edit and delete dialogs, which look up
						// mfleetslist.get(pos) only when their buttons are pressed, so the index
						// must still be valid at that point.
						final int pos = position;
						// alternate the edit interface
						if (v.findViewById(R.id.action_bar_fleet)
								.getVisibility() != View.VISIBLE) {
							// A long click toggles the row's edit bar and returns true, which
							// consumes the event so the item click that opens the ship window does
							// not also fire.
							v.findViewById(R.id.action_bar_fleet)
									.setVisibility(View.VISIBLE);
							ImageButton edit_btn = (ImageButton) v
									.findViewById(R.id.edit_action_fleet);
							ImageButton del_btn = (ImageButton) v
									.findViewById(R.id.del_action_fleet);

							edit_btn.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									LayoutInflater inflate = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
									final LinearLayout layout = (LinearLayout) inflate
											.inflate(R.layout.input_edit, null);

									FleetItem.FleetDetail fleet = mfleetslist
											.get(pos);
									final EditText input_text = (EditText) layout
											.findViewById(R.id.input_text);
									input_text.setText(fleet.name);
									new AlertDialog.Builder(MainActivity.this)
											.setTitle(
													getString(R.string.fleet_edit_title))
											.setView(layout)

											.setPositiveButton(
													getString(R.string.OK),
													new DialogInterface.OnClickListener() {

														@Override
														public void onClick(
																DialogInterface dialog,
																int which) {
															EditText input_text = (EditText) layout
																	.findViewById(R.id.input_text);
															FleetItem.FleetDetail fleet = mfleetslist
																	.get(pos);
															if (input_text
																	.getText() != null) {
																String name_new = input_text
																		.getText()
																		.toString();
																// The rename goes ahead only if the trimmed text
																// differs from the current name, but the untrimmed
																// text is stored. With current name "A", typing "B "
																// checks and stores "B ". Typing " A " changes
																// nothing.
																if (name_new == null
																		|| !name_new
																				.trim()
																				.equals(fleet.name)) {

																	// check the name repeated or not
																	boolean used = FleetItem
																			.instance()
																			.checkNameUsed(
																					fleet.id,
																					name_new,
																					STATIC_FLEET);
																	// when the name is occupied, it will prompt the error
																	// information on the screen
																	if (used) {
																		showDialog(MainActivity.this.getString(R.string.fleet_rename_failed)
																				+ "," + MainActivity.this.getString(R.string.fleet_conflict_tip));
																	} else {
																		// apply the new name to the fleet
																		fleet.name = name_new;
																		// The new name is shown in the list first and then
																		// passed to FleetItem.renameFleet under the
																		// currently selected fleet kind.
																		m_fleetsViewAdapter
																				.notifyDataSetChanged();
																		FleetItem
																				.instance()
																				.renameFleet(
																						fleet.id,
																						fleet.name,
																						STATIC_FLEET);
																	}
																}
															}
														}
													})
											.setNegativeButton(
													getString(R.string.Cancel),
													new DialogInterface.OnClickListener() {

														@Override
														public void onClick(
																DialogInterface dialog,
																int which) {
														}
													}).show();
								}
							});
							del_btn.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									new AlertDialog.Builder(MainActivity.this)

											.setTitle(
													getString(R.string.fleet_del_title))
											.setMessage(
													getString(R.string.fleet_del_confirm))
											.setPositiveButton(
													getString(R.string.OK),
													new DialogInterface.OnClickListener() {

														@Override
														public void onClick(
																DialogInterface dialog,
																int which) {
															// Unlike ship delete, nothing is removed from
															// mfleetslist here. Any change to the list is left
															// to FleetItem.deleteFleet, and since mfleetslist is
															// FleetItem's own list, the adapter notify below
															// shows whatever that call did.
															FleetItem.FleetDetail fleet = mfleetslist
																	.get(pos);
															if (fleet != null) {
																FleetItem
																		.instance()
																		.deleteFleet(
																				fleet.id,
																				STATIC_FLEET);
															}

															// update the data on the list
															m_fleetsViewAdapter
																	.notifyDataSetChanged();

														}
													})
											.setNegativeButton(
													getString(R.string.Cancel),
													new DialogInterface.OnClickListener() {

														@Override
														public void onClick(
																DialogInterface dialog,
																int which) {

														}
													}).show();
								}
							});
						} else {
							v.findViewById(R.id.action_bar_fleet)
									.setVisibility(View.GONE);
						}
						// when another fleetItem is in edit status, hide its
						// edit bar
						if (menuView_fleet != null && menuView_fleet != v) {
							if (menuView_fleet.findViewById(
									R.id.action_bar_fleet).getVisibility() == View.VISIBLE) {
								menuView_fleet.findViewById(R.id.action_bar_fleet)
										.setVisibility(View.GONE);
							}
						}
						// Remembers this row so that a long click on another row closes this row's
						// edit bar first. At most one fleet row shows its bar at a time.
						menuView_fleet = v;
						return true;
					}
				});
	}

	/**
	 * Builds the ship popup with the same size, background and position as the fleet window, so it
	 * covers the fleet window while it is open.
	 */
	protected void initShipWindow() {
		// bind the popupwindow to the screen
		LayoutInflater inflate = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View popupWindow_view = inflate.inflate(R.layout.ships_manage, null,false);
		// Focusable and closable by an outside touch. Closing it runs the listener set in
		// getShipWindow, which may re-locate fleet ships.
		shipWindow = new PopupWindow(popupWindow_view, 320, 470, true);
		shipWindow.setOutsideTouchable(true);

		Drawable win_bg = getResources().getDrawable(R.drawable.fleetbg);
		shipWindow.setBackgroundDrawable(win_bg);

		shipWindow.showAtLocation(mapView, Gravity.CENTER, 205, 50);
		shipsListView = (ListView) popupWindow_view
				.findViewById(R.id.shipsView);
	}

	private int max_ships = -1;
	ArrayList<FleetItem.ShipDetail> mshipslist = new ArrayList<FleetItem.ShipDetail>();
	ShipListAdapter m_shipsViewAdapter = null;
	ListView shipsListView = null;
	private static int fleet_pos = -1;
	private static int ship_pos = -1;

	/**
	 * mshipslist becomes the fleet's own shipItems list, so the ship delete below also removes the
	 * ship from that fleet's list. A null list becomes an empty one.
	 */
	void initShipsList(ArrayList<FleetItem.ShipDetail> shipslist) {

		mshipslist = shipslist;
		if (mshipslist == null) {
			mshipslist = new ArrayList<FleetItem.ShipDetail>();
		}
		// Index of the last ship, so an empty list gives -1.
		max_ships = mshipslist.size() - 1;
		m_shipsViewAdapter = new ShipListAdapter(this, mshipslist);
		configShipsListView();
	}

	/**
	 * Attaches the adapter and locates the ships of this list. While the ship window is showing,
	 * locateships takes its ship branch, marking the fleet's ships and centring on the first one
	 * with AIS.
	 */
	void configShipsListView() {
		shipsListView.setAdapter(m_shipsViewAdapter);
		locateships();

		shipsListView
				.setOnItemClickListener(new ListView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int pos, long id) {
						// A click on a ship selects only that ship. vec_mmsi is cleared, its AIS
						// is requested, both windows are closed and the map centres on it.
						FleetItem.ShipDetail ship = mshipslist.get(pos);

						if (ship != null) {
							vec_mmsi.clear();
							BlmAisManagerImplement.instance().ReqShipAisInfo(
									String.valueOf(ship.mmsi), false);
							if (ship != null && ship.ais != null) {
								blmMapController.removeLocateShip();
							}
							try {
								if (fleetWindow != null
										&& fleetWindow.isShowing()) {
									// The fleet window closes before the ship window, so the ship
									// window's dismiss listener finds no open fleet window and
									// does not run locateships. That call would otherwise refill
									// vec_mmsi with every fleet ship.
									fleetWindow.dismiss();
								}
								if (shipWindow != null
										&& shipWindow.isShowing()) {
									shipWindow.dismiss();
								}
								// Added after the clear above, so vec_mmsi now holds only this
								// ship.
								vec_mmsi.add(ship.mmsi);
								blmMapController.locateShip(ship.ais, true);
								// With both windows closed, locateships skips both list branches
								// and only re-marks fleet ships, so just this ship receives the
								// selected mark.
								locateships();
							} catch (Exception e) {

							}

						}
					}

				});
		shipsListView
				.setOnItemLongClickListener(new ListView.OnItemLongClickListener() {

					@Override
					public boolean onItemLongClick(AdapterView<?> parent,
							View v, int position, long id) {
						// As with fleets, the position is captured for the delete dialog and read
						// when OK is pressed. The row's edit bar toggles, and only one ship row
						// keeps it open.
						final int pos = position;
						// alternate the edit interface
						if (v.findViewById(R.id.action_bar_ship)
								.getVisibility() != View.VISIBLE) {
							v.findViewById(R.id.action_bar_ship)
									.setVisibility(View.VISIBLE);
							ImageButton del_btn = (ImageButton) v
									.findViewById(R.id.del_action_ship);
							del_btn.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									new AlertDialog.Builder(MainActivity.this)

											.setTitle(
													getString(R.string.ship_del_title))
											.setMessage(
													getString(R.string.ship_del_confirm))
											.setPositiveButton(
													getString(R.string.OK),
													new DialogInterface.OnClickListener() {

														@Override
														public void onClick(
																DialogInterface dialog,
																int which) {
															FleetItem.ShipDetail ship = mshipslist
																	.get(pos);
															if (ship != null) {
																Log.e("remove", "size:"+mshipslist.size()+" pos"+pos);
																// Removing from mshipslist also removes the ship
																// from the fleet's shipItems, because initShipsList
																// made them the same list. The removal happens
																// before FleetItem.deleteShip is called.
																mshipslist
																		.remove(pos);
																FleetItem
																		.instance()
																		.deleteShip(
																				ship.fleet_id,
																				ship.id,
																				STATIC_FLEET);
																// update the data on the list
																m_shipsViewAdapter
																		.notifyDataSetChanged();
															}
														}
													})
											.setNegativeButton(
													getString(R.string.Cancel),
													new DialogInterface.OnClickListener() {

														@Override
														public void onClick(
																DialogInterface dialog,
																int which) {
														}
													}).show();
								}
							});
						} else {
							v.findViewById(R.id.action_bar_ship).setVisibility(
									View.GONE);
						}
						// when another shipItem is in edit status, hide its
						// edit bar
						if (menuView_ship != null && menuView_ship != v) {
							if (menuView_ship.findViewById(R.id.action_bar_ship)
									.getVisibility() == View.VISIBLE) {
								menuView_ship.findViewById(R.id.action_bar_ship)
										.setVisibility(View.GONE);
							}
						}
						// Remembers the row with the edit bar so that a long click on another ship
						// row hides it.
						menuView_ship = v;
						return true;
					}
				});
	}

	/**
	 * The activity's own item-click and long-click handlers do nothing. The fleet, ship and search
	 * lists each use their own anonymous listeners.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {

		return false;
	}

	/**
	 * A null message shows nothing. The dialog cannot be cancelled, so only its button closes it.
	 */
	private void showDialog(String msg) {
		if (msg != null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(msg)
					.setCancelable(false)
					.setPositiveButton(R.string.Ensure,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// do nothing
								}

							});
			AlertDialog alertDialog = builder.create();
			alertDialog.show();
		}
	}

	/**
	 * Code 0 reports a failed connection and 1 a wrong server address. Any other value shows
	 * nothing.
	 */
	public void showConnServerResult(int msg) {
		if (msg == 0) {
			showDialog(getString(R.string.conn_server_failed));
		} else if (msg == 1) {
			showDialog(getString(R.string.server_ip_error));
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the self-reposting refresh runnable. Without this, the static handler would keep
		// running it after the activity is gone.
		handler.removeCallbacks(runnable);
		// Saves map type, zoom, centre, rotation and tilt under the keys that initMap reads back
		// on the next start.
		if (BlmService.configManager.getConfig("remember_map").equalsIgnoreCase(
				"1")) {
			BlmService.configManager.setConfig("remember_map_type",
					String.valueOf(nCurrMapType));
			BlmService.configManager.setConfig("remember_map_zoom",
					String.valueOf(blmMapController.getZoom()));
			BlmService.configManager.setConfig("remember_map_center_x",
					String.valueOf(blmMapController.getCenter().getLon()));
			BlmService.configManager.setConfig("remember_map_center_y",
					String.valueOf(blmMapController.getCenter().getLat()));
			BlmService.configManager.setConfig("remember_map_rotation",
					String.valueOf(mapView.getRotation()));
			BlmService.configManager.setConfig("remember_map_tilt",
					String.valueOf(mapView.getTilt()));
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * A ship with source id 103 shown to a user whose satellite view value is 0 or less gets a
	 * purchase prompt instead of ship info. Any other ship goes on to requestShipInfo(String) with
	 * its id.
	 */
	public void requestShipInfo(BlmAis oneais) {

		BlmUser mUser = (BlmUser) getApplication();
		if (mUser.getAuth().getM_nViewSat() <= 0 && oneais.getSrcid() == 103) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.satellite_title)
					.setMessage(R.string.satellite_buy)
					.setPositiveButton(R.string.OK,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {

									// Buying requires a real login, so the user is sent to
									// LoginActivity first when not logged in or when using the
									// default login.
									if (!user.IsLogin()
											|| user
													.IsDefaultLogin(BlmService.Imei)) {
										showLoginDialog();
									} else {
										Intent intent = new Intent(
												MainActivity.this,
												PayActivity.class);
										startActivity(intent);

									}

								}
							})
					.setNegativeButton(R.string.Cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
								}
							});

			// Create the AlertDialog object and show it
			AlertDialog alertDialog = builder.create();
			alertDialog.show();

		} else {
			// For a ship with AIS, getId is the MMSI string that the overload below parses.
			requestShipInfo(oneais.getId());
		}
	}

	/**
	 * A null MMSI does nothing. Otherwise it must parse as an int, or Integer.parseInt throws
	 * before any request is sent.
	 */
	public void requestShipInfo(String mmsi) {
		if (mmsi != null) {
			// 1.request realtime
			BlmAisManagerImplement.instance().ReqShipRealtime(
					Integer.parseInt(mmsi));

			// 2.request shipId
			BlmShipManager.instance().reqShipIdByMMSI(mmsi);

			// 3.remember the mmsi
			BlmService.instance().setShipMMSI(mmsi);
		}
	}

	public void requestHistory(String mmsi) {
		// The history window ends now and starts aistrace hours earlier. With the default "24",
		// end minus start is 86400 seconds. An empty or non-numeric aistrace makes parseInt throw.
		int end = (int) (System.currentTimeMillis() / 1000);

		Date date = new Date();
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);

		String len = BlmService.configManager.getConfig("aistrace");
		Log.e("len", len);

		// The hours are subtracted on a Calendar set to the current time, and the result is then
		// turned back into epoch seconds.
		calendar.add(Calendar.HOUR_OF_DAY, -Integer.parseInt(len));
		date = calendar.getTime();
		Log.e("date", date.toString());

		int start = (int) (date.getTime() / 1000);

		BlmAisManagerImplement.instance().ReqShipHistory(
				Integer.parseInt(mmsi), start, end);

	}

	/**
	 * Copies the base info fields into extras named after their getters. Only the first engine's
	 * power is sent, and only when the engine list is non-empty. The activity start is posted to
	 * the UI thread.
	 */
	public void showShipInfoDialog(TShipBaseInfo shipBaseInfo) {
		final Intent intent = new Intent(this, ShipInfoActivity.class);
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
		// An empty engine list adds no engine extra, so the receiving screen finds no value under
		// getM_vecShipEngin.
		if (shipBaseInfo.getEngine().size()>0) {
			intent.putExtra("getM_vecShipEngin", shipBaseInfo.getEngine().get(0).getPwKW());
		}

		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				startActivity(intent);
			}
		});

	}

	private void showSelectMapDialog() {
		// The checked row is nCurrMapType, and -1 checks no row. The chosen row's index goes
		// straight to setMapType, so the order of R.array.maptypes is the map type numbering.
		new AlertDialog.Builder(this)
				.setTitle(R.string.changemap_dialog_title)
				.setSingleChoiceItems(R.array.maptypes, nCurrMapType,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								setMapType(whichButton);

								dialog.dismiss();
							}
						}).show();

	}

	public void showCompanyInfoDialog() {
		Intent intent = new Intent(this, CompanyInfoActivity.class);
		startActivity(intent);

	}

	/**
	 * Requires CompanyInfoActivity to have an instance already; the call goes straight through
	 * CompanyInfoActivity.instance().
	 */
	public void showCompanySvrPortInfo() {
		CompanyInfoActivity.instance().initSvrPortInfo();
	}

	public void showPortInfoDialog(PortObject port) {

		Intent intent = new Intent(this, PortInfoActivity.class);
		startActivity(intent);
	}

	public void showLoginDialog() {
		Intent intent = new Intent(this, LoginActivity.class);
		startActivity(intent);
	}

	private void showSettingsDialog() {
		Intent intent = new Intent(this, SettingsTabs.class);
		startActivity(intent);
	}

	/**
	 * Copies the satellite view value and satellite balance from the user manager into the
	 * application's auth object, then logs them.
	 */
	public void initUserPerivilege() {
		SUserAuthorityInfo userauth = user.GetPrivileges();
		if (mUser != null && mUser.getAuth() != null) {
			// The copy is skipped when the application user or its auth object is null.
			mUser.getAuth().setM_nViewSat(userauth.getM_nViewSat());
			mUser.getAuth().setM_nSateBal(userauth.getM_nSateBal());
		}
		Log.i("[user satellite:]",
				(mUser.getAuth().hasSatellite() ? "true" : "false") + " " + userauth.getM_nSateBal());
	}

	public void initUserInfo() {
		SUserInfo userinfo = user.GetUserInfo();
		if (mUser != null && mUser.getDetail() != null) {
			mUser.getDetail().setM_userEmail(userinfo.getUseremail());
			mUser.getDetail().setM_userTel(userinfo.getUsertel());
			mUser.getDetail().setM_userCountry(userinfo.getUsercountry());
		}
	}

	public void requestCompanyInfo(String strCompanyID) {
		BlmCompanyImpl companyManager = BlmCompanyImpl.Instance();
		companyManager.reqCompanyBaseInfo(strCompanyID);
		Log.i("[request company info:]", strCompanyID);
	}

	/**
	 * Requests area AIS for the visible map scope. It sends nothing unless the network reports a
	 * login and the zoom is strictly above Constants.m_nAisShowLevle.
	 */
	private void requestAis() {
		if (Network.GetInstance().GetIsLogin()) {
			BlmAisManagerImplement aisManager = BlmAisManagerImplement
					.instance();
			// The comparison is strict, so a zoom equal to the threshold sends no request.
			if (blmMapController.getZoom() > Constants.m_nAisShowLevle) {
				BLMMapScope currScope = blmMapController.getMapScope();
				Log.i("[request ais, curr mapscope:]", currScope.getXmin() + ","
						+ currScope.getYmin() + "," + currScope.getXmax() + ","
						+ currScope.getYmax() + "---" + blmMapController.getZoom());
				aisManager.ReqAreaRealtime(currScope.getXmin(),
						currScope.getYmin(), currScope.getXmax(),
						currScope.getYmax());
			}
		}
	}

	/**
	 * Brings the drawn ships in line with the area AIS held for the current scope, using
	 * mapDrawnAis to remember what has been drawn.
	 */
	public void refreshAis() {

		BlmAisManagerImplement aisManager = BlmAisManagerImplement.instance();

		BLMMapScope currScope = blmMapController.getMapScope();
		ArrayList<BlmAis> vecBlmAis = aisManager.GetAreaRealtime(
				currScope.getXmin(), currScope.getYmin(), currScope.getXmax(),
				currScope.getYmax());

		// An empty result changes nothing, so ships drawn earlier stay on the map.
		int nsize = vecBlmAis.size();
		Log.i("[ais refresh requested ships:]",
				String.valueOf(nsize));
		// A ship already drawn whose stored time is not older than the new record, and which the
		// map still has, is dropped from the new records and left as it is. Drawn ships that are
		// older or missing from the map are removed and added again. Drawn ships not in the new
		// data are removed.
		if (nsize != 0) {

			HashMap<String, BlmAis> mapBlmAis = new HashMap<String, BlmAis>();
			for (int index = 0; index < vecBlmAis.size(); index++) {
				mapBlmAis.put(vecBlmAis.get(index).getId(),
						vecBlmAis.get(index));
			}

			ArrayList<BlmAis> addShips = new ArrayList<BlmAis>();
			List<String> delShips = new ArrayList<String>();

			// Worked example: drawn A (time 10) and B (time 5); new data A (10), B (7) and C (3).
			// A is kept, B is deleted, and then B and C are added, giving 1 delete and 2 adds.
			Iterator<Map.Entry<String, BlmAis>> it = mapDrawnAis.entrySet()
					.iterator();
			while (it.hasNext()) {
				Map.Entry<String, BlmAis> entry = it.next();
				BlmAis drawnais = entry.getValue();
				String strmmsi = drawnais.getId();

				if (mapBlmAis.containsKey(strmmsi)) {
					// The new record is the one compared with what was drawn. When the ship is
					// kept, its entry is removed from mapBlmAis, so only records that need drawing
					// remain there.
					BlmAis oneais = mapBlmAis.get(strmmsi);
					// the ship is drawn and up to date
					if (drawnais.getTime() >= oneais.getTime()
							&& blmMapController.getShipByMMSI(strmmsi) != null)
						mapBlmAis.remove(strmmsi);
					else {
						delShips.add(strmmsi);
					}

				} else {
					// A drawn ship with no record in the current scope is removed from the map and
					// from mapDrawnAis.
					delShips.add(strmmsi);
				}
			}
			// remove ships in delShips
			for (int index = 0; index < delShips.size(); index++) {
				// Both the map marker and the record are dropped, so the ship can be added again
				// on a later refresh.
				blmMapController.removeShipByMMSI(delShips.get(index));
				mapDrawnAis.remove(delShips.get(index));
			}

			Log.i("[ais refresh delete ships:]",
					String.valueOf(delShips.size()));

			// add the ships left in mapBlmAis and record them in mapDrawnAis
			Iterator<Map.Entry<String, BlmAis>> iter = mapBlmAis.entrySet()
					.iterator();
			while (iter.hasNext()) {
				Map.Entry<String, BlmAis> entry = iter.next();
				BlmAis oneais = entry.getValue();

				addShips.add(oneais);
				// Only the id and the time are recorded for a drawn ship, which is all the next
				// refresh compares.
				BlmAis savedAis = new BlmAis();
				savedAis.setId(oneais.getId());
				savedAis.setTime(oneais.getTime());
				mapDrawnAis.put(savedAis.getId(), savedAis);
			}

			if (addShips.size() > 0)
				blmMapController.addShips(addShips);

			Log.i("[ais refresh add ships:]", String.valueOf(addShips.size()));

		}

	}

	public void requestPortInfo(String strPortID) {
		// The port screen opens before the four requests are sent, so their responses are
		// shown in an activity that has already been started.
		instance().showPortInfoDialog(null);
		BlmPortImpl portManager = BlmPortImpl.Instance();
		portManager.reqPortBaseInfo(strPortID);
		portManager.reqPortPicNamesInfo(strPortID);
		portManager.reqPortVhfInfo(strPortID);
		portManager.reqPortWeatherInfo(strPortID);
		Log.e("[request port info:]", strPortID);
	}

	private void registerConfig() {
		// blmsetting is a first-run marker. Once it is non-empty this block never runs again, so a
		// default added to this list reaches only installs where blmsetting is still empty.
		if (BlmService.configManager.getConfig("blmsetting").isEmpty()) {
			BlmService.configManager.setConfig("blmsetting", "1");
			BlmService.configManager.setConfig("aistrace", "24");
			BlmService.configManager.setConfig("aisrefresh", "100");
			BlmService.configManager.setConfig("ais_showonlyfleet", "0");
			BlmService.configManager.setConfig("remember_search", "1");
			BlmService.configManager.setConfig("remember_map", "1");
			BlmService.configManager.setConfig("unitdist", "0");
			BlmService.configManager.setConfig("unitweight", "0");
			BlmService.configManager.setConfig("unitspeed", "0");
			BlmService.configManager.setConfig("unitlength", "0");
			BlmService.configManager.setConfig("unitpower", "0");
			BlmService.configManager.setConfig("unittemp", "0");
		}
	}

	/**
	 * Double-press state for back. isExit is true during the 2 seconds after a first press.
	 * hasTask records that the shared task has already run.
	 */
	private static Boolean isExit = false;
	private static Boolean hasTask = false;
	/**
	 * The timer runs its tasks on its own thread, and those tasks reset isExit from there.
	 */
	Timer tExit = new Timer();
	TimerTask task = new TimerTask() {
		public void run() {
			isExit = false;
			hasTask = true;
		}
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// A first back press shows a toast and schedules isExit to be cleared 2 seconds later. A
		// second press inside that window stops BlmService and finishes the activity.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// For example, a press at t=0 and another at t=1s exits. A second press at t=3s
			// instead counts as a new first press.
			if (isExit == false) {
				isExit = true;

				Toast.makeText(MainActivity.this, R.string.exit,
						Toast.LENGTH_SHORT).show();

				// A TimerTask can be scheduled only once, so after its first run hasTask stays
				// true and a new task clears isExit 2 seconds after each later first press.
				if (!hasTask) {
					tExit.schedule(task, 2000);
				} else {
					tExit.schedule(new TimerTask() {
						public void run() {
							isExit = false;
						}
					}, 2000);
				}
			} else {
				// The service is stopped before the activity finishes.
				BlmService.instance().stopSelf();
				finish();
			}
		}
		// Every key, back included, returns false, and super.onKeyDown is never called.
		return false;

	}

	/**
	 * Keyed by ship id, with one entry for each ship refreshAis has drawn, holding only the id and
	 * the time.
	 */
	private HashMap<String, BlmAis> mapDrawnAis = new HashMap<String, BlmAis>();

	/**
	 * Only one track is shown at a time: the previous path is removed before the new one is drawn
	 * in red with width 0.02.
	 */
	public void showShipTrack(List<BlmAis> steps) {
		if (track != null)
			blmMapController.removePath(track);
		track = blmMapController.addShipPath(steps, Color.RED, 0.02f);
	}

	public void setMapCenter(double x, double y) {
		blmMapController.setCenter(x, y);
	}

	/**
	 * Clears any previously located ship before marking this one. locateShipNoRm below adds a mark
	 * without clearing, so several ships can stay marked.
	 */
	public void locateShip(BlmAis ship, boolean setCenter) {
		blmMapController.removeLocateShip();
		blmMapController.locateShip(ship, setCenter);
	}

	public void locateShipNoRm(BlmAis ship, boolean setCenter) {
		blmMapController.locateShip(ship, setCenter);
	}

	/**
	 * Locating a port clears both the located ship and any earlier located port first.
	 */
	public void locatePort(PortObject port, double lon, double lat) {
		blmMapController.removeLocateShip();
		blmMapController.removeLocatePort();
		blmMapController.locatePort(port, lon, lat);
	}

	/**
	 * format the infomation on the screen,when click the point on the trip
	 * 
	 * @param blmAis
	 */
	@SuppressWarnings({ "deprecation", "unused" })
	public void showTrackPointInfo(BlmAis blmAis) {

		// Builds seven title/content rows (time, position, status, speed, course, destination and
		// ETA) and shows them in a titleless dialog that can be cancelled. A null point shows
		// nothing.
		if (blmAis != null) {
			List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
			String time;
			// A time of 0 shows N/A. Any other value is passed as a seconds timestamp string to
			// TimeStamp2Date with the yyyy-MM-dd HH:mm:ss pattern.
			if (blmAis.getTime() == 0) {
				time = "N/A";
			} else {
				time = Utils.TimeStamp2Date(
						String.valueOf(blmAis.getTime() * 1L),
						"yyyy-MM-dd HH:mm:ss");
			}

			String location = Utils.blm_num2LatLon(blmAis.getLatitude(), 1)
					+ "    " + Utils.blm_num2LatLon(blmAis.getLongitude(), 0);

			String speed_value = null;
			if (BlmService.configManager.getConfig("unitspeed").equals("0")) {
				// Speed is stored in tenths of a knot, so 125 shows "12.5 kts". An unitspeed value
				// other than 0, 1 or 2 leaves the speed row empty.
				speed_value = ((double) blmAis.getSpeed() * 1.0) / 10 + " kts";
			} else if (BlmService.configManager.getConfig("unitspeed").equals(
					"1")) {
				// The kph and mph branches convert the speed divided by ten through the Utils
				// helpers.
				speed_value = Utils.blm_knots2kph_format(String.valueOf(blmAis.getSpeed() / 10))
						+ " kph";
			} else if (BlmService.configManager.getConfig("unitspeed").equals(
					"2")) {
				speed_value = Utils.blm_knots2mph_format(String.valueOf(blmAis.getSpeed() / 10))
						+ " mph";
			}

			Map<String, Object> map = new HashMap<String, Object>();
			map.put("title", getString(R.string.time));
			map.put("content", time);
			list.add(map);

			map = new HashMap<String, Object>();
			map.put("title", getString(R.string.position));
			map.put("content", location);
			list.add(map);

			map = new HashMap<String, Object>();
			map.put("title", getString(R.string.status));
			map.put("content",
					Utils.GetEventName(
							String.valueOf(blmAis.getStatus()), this));
			list.add(map);

			map = new HashMap<String, Object>();
			map.put("title", getString(R.string.speed));
			map.put("content", speed_value);
			list.add(map);

			map = new HashMap<String, Object>();
			map.put("title", getString(R.string.direction));
			map.put("content", ((double) blmAis.getCourse() * 1.0) / 10 + "°");
			list.add(map);

			map = new HashMap<String, Object>();
			map.put("title", getString(R.string.destination));
			// A destination of "0" shows N/A. Any other id is looked up in the local database, and
			// its English port name is shown.
			if (blmAis.getDestPort().equals("0")) {
				map.put("content", "N/A");
			} else {
				map.put("content", BlmDBManager.instance()
						.GetPortItemById(blmAis.getDestPort()).getName_en());
			}
			list.add(map);

			map = new HashMap<String, Object>();
			map.put("title", "ETA");
			// An empty string from blm_revertETATime shows N/A. Otherwise that formatted ETA is
			// shown.
			if (Utils.blm_revertETATime(blmAis.getEta()).equals("")) {
				map.put("content", "N/A");
			} else {
				map.put("content", Utils.blm_revertETATime(blmAis.getEta()));
			}
			list.add(map);

			// Course is also stored in tenths, so 2705 shows "270.5°".
			Dialog dialog = new Dialog(MainActivity.this);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.track_info);

			ListView info = (ListView) dialog.findViewById(R.id.info);

			SimpleAdapter adapter = new SimpleAdapter(MainActivity.this, list,
					R.layout.track_info_list, new String[] { "title", "content" },
					new int[] { R.id.title, R.id.content });
			info.setAdapter(adapter);

			dialog.setCanceledOnTouchOutside(true);
			dialog.setCancelable(true);
			dialog.show();
		}
	}

	/*
	 * locate the ships of the shown ship list, or of all shown fleets, and
	 * move the map to the first located ship
	 */

	public void locateships() {

		// The ship window is checked first, so while both windows are open only the shown fleet's
		// ships are selected. The fleet branch runs only when the ship window is closed.
		if (shipWindow != null && shipWindow.isShowing()) {
			// 有局部的ship list 显示,显示ship 集合信息
			blmMapController.removeLocateShip();
			// Every listed ship's MMSI is selected, even one without AIS, but only the first ship
			// with AIS is located and centred.
			vec_mmsi.clear();

			if (mshipslist != null && !mshipslist.isEmpty()) {
				BlmAis ais;
				FleetItem.ShipDetail ship;
				// iscenter turns false after the first locate, so at most one ship is passed to
				// locateShip in each branch.
				boolean iscenter = true;

				for (int i = 0; i < mshipslist.size(); i++) {
					ship = mshipslist.get(i);
					if (ship != null) {

						vec_mmsi.add(ship.mmsi);
						ais = ship.ais;
						if (ais != null) {
							// Ships without AIS are skipped for the centring, so the map centres
							// on the first listed ship that has a position.
							if (iscenter) {
								blmMapController.locateShip(ais, iscenter);
								iscenter = false;
							}
						}
					}
				}
			}
		} else if (fleetWindow != null && fleetWindow.isShowing()) {
			// 没有局部的ship list 显示,显示fleet 集合信息
			blmMapController.removeLocateShip();
			vec_mmsi.clear();

			if (mfleetslist != null && !mfleetslist.isEmpty()) {
				BlmAis ais;
				FleetItem.FleetDetail fleet;
				FleetItem.ShipDetail ship;
				ArrayList<FleetItem.ShipDetail> shipList;
				boolean iscenter = true;

				for (int j = 0; j < mfleetslist.size(); j++) {
					fleet = mfleetslist.get(j);
					if (fleet != null) {
						shipList = fleet.shipItems;
						// Each non-null fleet must have a non-null shipItems list, because its
						// size is read directly.
						for (int i = 0; i < shipList.size(); i++) {
							ship = shipList.get(i);
							if (ship != null) {
								vec_mmsi.add(ship.mmsi);

								ais = ship.ais;
								if (ais != null) {
									if (iscenter) {
										blmMapController.locateShip(ais,
												iscenter);
										iscenter = false;
									}
								}
							}
						}
					}
				}
			}
		}
		// This runs even when neither window is open, as after a ship click. Then only fleet ships
		// whose MMSI is in vec_mmsi get the selected mark.
		if (BlmService.configManager.getConfig("ais_showonlyfleet")
				.equalsIgnoreCase("0")) {
			refreshHistoryLocated(FleetItem.instance().static_fleetslist,
					false, false);
			refreshHistoryLocated(FleetItem.instance().dynamic_fleetslist,
					false, false);
		} else {
			refreshHistoryLocated(FleetItem.instance().static_fleetslist,
					false, true);
			refreshHistoryLocated(FleetItem.instance().dynamic_fleetslist,
					false, true);
		}
	}

	/**
	 * Marks fleet ships that have AIS. A ship whose MMSI is in vec_mmsi gets locateShip with style
	 * 0. When showUnlocate is set and the zoom is high enough, every ship also gets style 1, so a
	 * selected ship receives both calls.
	 */
	private void refreshHistoryLocated(
			ArrayList<FleetItem.FleetDetail> mfleetslist, boolean center,
			boolean showUnlocate) {
		if (mfleetslist != null && !mfleetslist.isEmpty()) {
			FleetItem.FleetDetail fleet;
			FleetItem.ShipDetail ship;
			BlmAis ais;
			ArrayList<FleetItem.ShipDetail> shipList;
			// The parameter hides the field of the same name, so only the list passed in is
			// scanned.
			for (int j = 0; j < mfleetslist.size(); j++) {
				fleet = mfleetslist.get(j);
				if (fleet != null) {
					shipList = fleet.shipItems;
					// Example: vec_mmsi holds 111, and the fleet has ships 111 and 222, both with
					// AIS. With showUnlocate true above the zoom threshold, 111 gets style 0 and
					// then style 1, and 222 gets style 1. With showUnlocate false, only 111 is
					// marked.
					for (int i = 0; i < shipList.size(); i++) {
						ship = shipList.get(i);
						if (ship != null) {
							ais = ship.ais;
							if (ais != null) {
								// A linear search of the selected MMSIs for each ship, which stops
								// at the first match.
								for (int k = 0; k < vec_mmsi.size(); k++) {
									int mmsi = vec_mmsi.get(k);
									if (ship.mmsi == mmsi) {
										blmMapController.locateShip(ais,
												center, 0);
										break;
									}
								}
								// The zoom is cut to an int before the strict comparison, so 9.7
								// counts as 9.
								if (showUnlocate
										&& (int) mapView.getZoom() > Constants.m_nAisShowLevle) {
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
