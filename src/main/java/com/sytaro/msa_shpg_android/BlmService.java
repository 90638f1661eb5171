/*
 * Runs as a started Android service that wires the app's network and data managers to whichever
 * screens are open. onCreate sets shared contexts and manager singletons, registers a connectivity
 * receiver, derives the device id, loads local port data into search adapters, and then registers
 * one callback per message id with Network and each manager. Each callback reads the result from
 * its manager and forwards it to the tablet or phone screen, chosen by LauncherActivity.isPhone.
 * Login is a chain of these callbacks: connect success, then initUserInfo, then the user check,
 * then default registration or Login, then refreshUserInfo. CONN_SERVER_STATUS and alert_num are
 * shared by the connect and disconnect callbacks, and shipMMSI is set from outside and read by the
 * single-ship callbacks.
 */
package com.sytaro.msa_shpg_android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.ArrayAdapter;

import com.renvibex.android.model.consts.SEARCHOBJ_TYPE;
import com.renvibex.android.model.impls.BlmAisManagerImplement;
import com.renvibex.android.model.impls.BlmCompanyImpl;
import com.renvibex.android.model.impls.BlmConfigManager;
import com.renvibex.android.model.impls.BlmDBManager;
import com.renvibex.android.model.impls.BlmFleetManager;
import com.renvibex.android.model.impls.BlmPortImpl;
import com.renvibex.android.model.impls.BlmSearchManager;
import com.renvibex.android.model.impls.BlmShipManager;
import com.renvibex.android.model.impls.BlmUserManager;
import com.renvibex.android.model.interfaces.UIHandler;
import com.renvibex.android.model.types.BlmAis;
import com.renvibex.android.model.types.BlmDSPort;
import com.renvibex.android.model.types.FleetsBaseInfo;
import com.renvibex.android.model.types.PortObject;
import com.renvibex.android.model.types.PortWeatherInfo;
import com.renvibex.android.model.types.SUserInfo;
import com.renvibex.android.model.types.TCompanyInfo;
import com.renvibex.android.model.types.TShipBaseInfo;
import com.renvibex.android.model.types.TShipCommuInfo;
import com.renvibex.android.model.types.TShipCompanyInfo;
import com.renvibex.android.model.types.TShipInfo;
import com.renvibex.android.model.types.TVesselAISStatus;
import com.renvibex.android.model.types.TVesselToPortDist;
import com.renvibex.android.model.types.VHFPortInfoType;
import com.renvibex.android.network.Connect;
import com.renvibex.android.network.Network;
import com.sytaro.msa_shpg_android.model.BlmSearchPort;
import com.sytaro.msa_shpg_android.model.BlmUser;
import com.sytaro.msa_shpg_android.tools.Constants;
import com.sytaro.msa_shpg_android.tools.DeviceUuidFactory;
import com.sytaro.msa_shpg_android.tools.MD5;
import com.sytaro.msa_shpg_android.tools.MTST;
import com.sytaro.msa_shpg_android.tools.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Exposes itself through the static instance() once onCreate has run, and exposes its managers
 * through static fields, so screens reach it without binding.
 */
public final class BlmService extends Service 
{
	/**
	 * Default shared preferences, read by InitUserDataFromPref for the saved name, password and
	 * login flags.
	 */
	private SharedPreferences mPref;
	/**
	 * The Application object cast to BlmUser; its name, password and auto-login flag are what the
	 * login callbacks pass to Login.
	 */
	private BlmUser mUser;	
	private Handler mHandler = new Handler();
	
	/**
	 * Holds "default" until onCreate replaces it with the device UUID string; it is then the
	 * default account name, and its MD5.md5s value is that account's password.
	 */
	public static String Imei = "default"; 
	/**
	 * Connection state written by the callbacks: -1 before any result, 0 after connect success, 2
	 * after connect failure, 1 after a disconnect. The alert logic compares against it to tell a
	 * new state from a repeated one.
	 */
	public int CONN_SERVER_STATUS = -1;
	
	/**
	 * These static managers are null until onCreate assigns them, so static readers must not run
	 * before the service is created.
	 */
	public static BlmPortImpl portManager;
	private static BlmFleetManager fleetManager;		
	private static BlmUserManager user;	
	public static BlmSearchManager searcher;
	public static BlmConfigManager configManager;
	private DBFileManager dbHelper;
	
	/**
	 * Last ship base info received by the SHIPBASEINFO callback; its mmsi is used to request that
	 * ship's AIS data.
	 */
	private TShipBaseInfo shipBaseInfo;
	private String shipID;
	/**
	 * MMSI of the ship the user chose, read by the ONESHIPAIS and ship AIS status callbacks; it
	 * must be a numeric string, because one of them passes it to Integer.parseInt.
	 */
	private String shipMMSI;
	
	/**
	 * Created and registered in onCreate and unregistered in onDestroy, so each registration is
	 * paired with one removal.
	 */
	private BlmNetworkStateReceiver mBlmNetworkStateReceiver;
	
	public String getShipMMSI() {
		return shipMMSI;
	}
	/**
	 * Must be called before the single-ship AIS result arrives; if the value is still null then,
	 * the ONESHIPAIS callback can locate nothing.
	 */
	public void setShipMMSI(String shipMMSI) {
		this.shipMMSI = shipMMSI;
	}
	
	/**
	 * Number of connection alerts shown in the current state, reset to 0 only when the state
	 * changes. For example, two connect failures in a row: the first sees status -1, resets to 0,
	 * shows an alert and counts 1, then sets status 2; the second sees status 2, keeps 1, and
	 * shows nothing.
	 */
	private int alert_num = 0;
	
	/**
	 * Set near the end of onCreate, after the managers exist; isReady and instance() read it.
	 */
	private static BlmService instance = null;
	public static boolean isReady() {
    	return instance != null;
    }
    /**
     * Throws RuntimeException if called before onCreate has set instance, so callers that may run
     * early check isReady first.
     */
    public static BlmService instance() {
    	if (!isReady()) {
    		throw new RuntimeException("BlmService not instantiated yet");
    	}

    	return instance;
    }
	
	@Override
	public IBinder onBind(Intent intent) {		
		return null;
	}	

	@Override
	public void onCreate() {
		super.onCreate();
		
		// Shared contexts are set first, before any manager or adapter might use them.
		FleetItem.context = this;
		ImageLoader.mContext = this;
		configManager = BlmConfigManager.instance(this);
		
		mBlmNetworkStateReceiver = new BlmNetworkStateReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		this.registerReceiver(mBlmNetworkStateReceiver, filter);
		
		// The UUID string becomes Imei and is at once made Network's default user name.
		Imei = (new DeviceUuidFactory(this)).getDeviceUuid().toString();
		
		Network.GetInstance().setDefault_username(Imei);
		mUser = (BlmUser) getApplication();		
		mPref = PreferenceManager.getDefaultSharedPreferences(this);
		dbHelper = new DBFileManager(this);
		// The database copy runs before BlmDBManager reads the port list below.
		dbHelper.copyDatabase();
		
		// init in here
		searcher = BlmSearchManager.instance(this);
		user = BlmUserManager.instance();
		portManager = BlmPortImpl.Instance();
		fleetManager = BlmFleetManager.instance();
		
		ArrayList<BlmDSPort> ports = BlmDBManager.instance().GetAllPortData();
		Log.e("psize",  ports.size() + " " + ports.isEmpty());
		// LauncherActivity.isPhone must already be set here, because it decides which screen's
		// static adapter gets filled.
		setPortAdapter(ports);
		
		// Set only after the managers are assigned, so isReady() being true means they exist.
		instance = this;
		
		// Registers the callbacks last, after the managers and fields they use are ready.
		registUIHandler();
	}
	
	/**
	 * Each callback gets its result code as obj and parses obj.toString() with Integer.parseInt,
	 * so a non-numeric obj throws NumberFormatException inside that callback. Most callbacks pick
	 * MainActivity or PhoneMainActivity by LauncherActivity.isPhone.
	 */
	private void registUIHandler() {
		Network.GetInstance().RegisterHandler(0,
				new UIHandler() {
					@Override
					public void process(int mid, Object obj) {
						// A code of 0 means the connection to the server succeeded; any other code
						// is a failure.
						int resid = Integer.parseInt(obj.toString());
						if(resid == 0)
						{
							Log.e("connect", "connect sucessful,begin login");
							CONN_SERVER_STATUS = 0;
							// Logs out first, so IsLogin is normally false and initUserInfo starts
							// the login chain again on each reconnect.
							user.Logout(0);
							if (!user.IsLogin()) {
								initUserInfo();
							}
						} else {
							// A failure after a state other than failure resets the alert count,
							// so only the first failure in a run shows an alert.
							if (CONN_SERVER_STATUS != 2)
								alert_num = 0;
							if (!LauncherActivity.isPhone) {
								if (MainActivity.instance() != null && alert_num == 0) {
									MainActivity.instance().showConnServerResult(1);
									alert_num++;
								}
							} else {
								if (PhoneMainActivity.instance() != null && alert_num == 0) {
									PhoneMainActivity.instance().showConnServerResult(1);
									alert_num++;
								}
							}
							
							// Recorded after the alert check, so the next failure sees status 2
							// and stays quiet.
							CONN_SERVER_STATUS = 2;
						}
					}
				});
		
		Network.GetInstance().RegisterHandler(MTST.disconnCMD, 
				new UIHandler() {
					@Override
					public void process(int mid, Object obj) {
						int resid = Integer.parseInt(obj.toString());
						// Only a result of 0 from the disconnect message is handled; any other
						// code is ignored.
						if (resid == 0) { 
							// Same rule as for failures: the first disconnect after a different
							// state shows one alert, and repeats do not.
							if (CONN_SERVER_STATUS != 1)
								alert_num = 0;
							if (!LauncherActivity.isPhone) {
								if (MainActivity.instance() != null && alert_num == 0) {
									MainActivity.instance().showConnServerResult(0);
									alert_num++;
								}
							} else {
								if (PhoneMainActivity.instance() != null && alert_num == 0) {
									PhoneMainActivity.instance().showConnServerResult(0);
									alert_num++;
								}
							}
							CONN_SERVER_STATUS = 1;
							// Reconnects only when the device reports a network; otherwise the
							// network state receiver is left to react later.
							if (Utils.isNetworkAvailable(BlmService.this)) {
								new Connect().execute("");
							}
						}
					}
				});
		
		// login result
		Network.GetInstance().RegisterHandler(MTST.LoginCMD, 
				new UIHandler() {
					@Override
					public void process(int mid, Object obj) {
						int resid = Integer.parseInt(obj.toString());
						if(resid == 0)
						{					
							// On login success, asks for the AIS price (its answer arrives at the
							// 4371 callback) and then reloads privileges, user info and fleets.
							BlmAisManagerImplement.instance().reqAisPrice(1);
							refreshUserInfo();
							if(SettingsGeneralActivity.instance() != null)
								SettingsGeneralActivity.instance().refreshUserInfo();
						}
						// The login screen gets the code whether or not it is 0, so it can show
						// success or the error.
						if(LoginActivity.instance() != null)
							LoginActivity.instance().showLoginResult(resid);
					}
				});
		
		BlmUserManager.instance().RegisterHandler(MTST.MSALoginCMD, 
				new UIHandler() {
					@Override
					public void process(int mid, Object obj) {
						int resid = Integer.parseInt(obj.toString());
						// A result of 0 sets the trace value to 0, and any other result sets it to
						// 1.
						if(resid == 0)
							BlmUserManager.instance().setEnableTrace(0);
						else
							BlmUserManager.instance().setEnableTrace(1); 
						resid = 0; 
						if(resid == 0)
						{
							refreshUserInfo();
							if(SettingsGeneralActivity.instance() != null)
								SettingsGeneralActivity.instance().refreshUserInfo();
							
						}
						if(LoginActivity.instance() != null)
							LoginActivity.instance().showLoginResult(resid);
					}
				});
		
		BlmUserManager.instance().RegisterHandler(MTST.ReqUserInfoCMD, 
				new UIHandler() {
					@Override
					public void process(int mid, Object obj) {
						int resid = Integer.parseInt(obj.toString());
						if(resid == 0)
						{
							// When user info arrives, the settings screen and the main screen for
							// this device type both refresh from the manager.
							if(SettingsGeneralActivity.instance() != null)
								SettingsGeneralActivity.instance().refreshUserInfo();
							if(!LauncherActivity.isPhone)
							{
								if(MainActivity.instance() != null)
									MainActivity.instance().initUserInfo();
							}else
							{
								if(PhoneMainActivity.instance() != null)
									PhoneMainActivity.instance().initUserInfo();
							}							
						}	
					}
				});
		
		BlmUserManager.instance().RegisterHandler(MTST.ReqPerivilegelCMD, 
				new UIHandler() {
					@Override
					public void process(int mid, Object obj) {
						int resid = Integer.parseInt(obj.toString());
						if (resid == 0) {
							// MainActivity and PhoneMainActivity are used here without a null
							// check, so the catch logs any exception from a main screen that does
							// not exist yet.
							try {
								if (SettingsGeneralActivity.instance() != null)
									SettingsGeneralActivity.instance().refreshUserInfo();
								if (!LauncherActivity.isPhone) 				
									MainActivity.instance().initUserPerivilege();
								else
									PhoneMainActivity.instance().initUserPerivilege();
							} catch (Exception e) {
								Log.e("exception", e.toString());
							}
							}
					}
				});
		
		BlmUserManager.instance().RegisterHandler(4370, 
				new UIHandler() {
					@Override
					public void process(int mid, Object obj) {
						// Reads the order number the manager just produced; payProgress runs on
						// the pay screen's UI thread, and only while its progress dialog is
						// showing.
						final String trade_no = user.getGenOrderNo();
						Log.e("pay", "return order no: " + trade_no);
						if (PayActivity.instance.mpDialog.isShowing()) {
							PayActivity.instance.runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									PayActivity.instance.payProgress(trade_no);
								}
							});
						}
					}
				});
		
		BlmAisManagerImplement.instance().RegisterHandler(4371, 
				new UIHandler() {
					@Override
					public void process(int mid, Object obj) {
						// A price of -1 means no price; any other value is shown as a whole amount
						// with ".00", so 30 becomes "30.00".
						int price = BlmAisManagerImplement.instance().getAisPrice();
						if (price != -1)
							PayActivity.setFee(new StringBuilder(String.valueOf(price)).append(".00").toString());
					}
				});
		
		// register result
		BlmUserManager.instance().RegisterHandler(MTST.RegisterCMD, 
				new UIHandler() {
					@Override
					public void process(int mid, Object obj) {
						if(RegisterActivity.instance() != null)
						{
							// On success, the manager's registration return value is shown; on
							// failure, the raw result code is.
							if(Integer.parseInt(obj.toString()) == 0)
							{
								int ncoded = user.GetRegisternRet();
								RegisterActivity.instance().showRegisterResult(ncoded);
							}
							else
								RegisterActivity.instance().showRegisterResult(Integer.parseInt(obj.toString()));
						}
					}
				});
		
		BlmUserManager.instance().RegisterHandler(MTST.ResetpwdCMD, 
				new UIHandler() {
					@Override
					public void process(int mid, Object obj) {
						int resid = Integer.parseInt(obj.toString());
						// On success, the message id is parsed from the manager's reply, and a
						// null or empty reply shows nothing; on failure, the screen gets the code
						// with -1 as the message id.
						if(Integer.parseInt(obj.toString()) == 0)
						{
							if(ResetpwdActivity.instance() != null)
							{
								String forgetmsg = user.GetForgetPwdnRet();
								if(forgetmsg != null && !forgetmsg.isEmpty())
								{
									int msgid = Integer.parseInt(forgetmsg);
									ResetpwdActivity.instance().showResetpwdResult(resid, msgid);
								}
							}
						}else
						{
							if(ResetpwdActivity.instance() != null)
								ResetpwdActivity.instance().showResetpwdResult(resid, -1);
						}
					}
				});
		
		BlmUserManager.instance().RegisterHandler(MTST.RegDefaultCMD, 
				new UIHandler() {
					@Override
					public void process(int mid, Object obj) {
						int resid = Integer.parseInt(obj.toString());
						if(resid == 0)
						{
							// After the default account is registered, logs in with mUser's name
							// and password, which initUserInfo set to Imei and its MD5.md5s value.
							user.Login(mUser.getName(),mUser.getPwd());
						}
					}
				});
		
		BlmUserManager.instance().RegisterHandler(MTST.UserchkCMD, 
				new UIHandler() {
					@Override
					public void process(int mid, Object obj) {
						int resid = Integer.parseInt(obj.toString());
						if(resid == 0)
						{
							// A check status of 0 leads to one of two early returns: registering
							// the default account when the name is Imei, or showing login result 2
							// for any other name.
							int status = user.GetCheckUserEmailStatus();
							if(status == 0)
							{
								if(mUser.getName().equals(Imei))
								{
									user.RegisterDefault(Imei, MD5.md5s(Imei));
									return;
								}
								else
								{
									if(LoginActivity.instance() != null)
										LoginActivity.instance().showLoginResult(2);
									return;
								}
							}
						}
						
						// Reached when the check failed or its status was not 0: logs in with the
						// saved name and password only if auto login is on and both are non-empty,
						// and otherwise with the Imei account.
						if(mUser.isAutoLogin() && mUser.getName() != null && !mUser.getName().isEmpty()
								&& mUser.getPwd() != null && !mUser.getPwd().isEmpty() )
							user.Login(mUser.getName(),mUser.getPwd());
						else
							user.Login(Imei,MD5.md5s(Imei));
					}
				});
		
		// app update check
		BlmUserManager.instance().RegisterHandler(4369, 
				new UIHandler() {
					@Override
					public void process(int mid, Object obj) {
						String latestVer = user.getLatestVersion();
						String url = user.getDownloadURL();					
						Log.e("url", "this is the fucking url");
						// A null or empty download URL ends the check; otherwise the fixed file
						// name MSA_Shipping.apk is appended to it.
						if (url == null || url.equals("")) return;
						url += "MSA_Shipping.apk";
						//get version of app
						String appVersion = null;
						PackageManager manager = BlmService.instance().getPackageManager();
				        try {
				            // If the package lookup throws NameNotFoundException, appVersion stays
				            // null and the check below returns before any dialog.
				            PackageInfo info = manager.getPackageInfo(BlmService.instance().getPackageName(), 0);
				            appVersion = new StringBuilder(String.valueOf(info.versionName)).toString();				           
				        } catch (PackageManager.NameNotFoundException e) {
				            e.printStackTrace();
				        }
				        Log.e("url", url);
				        // Versions are compared as strings for equality only, so any difference
				        // between installed and latest, in either direction, shows the dialog.
				        if (latestVer == null || appVersion == null || appVersion.equals(latestVer)) return;
				        
						// The phone main screen is preferred, and the tablet screen is used if it
						// is absent; showUpdateDlg returns if both are null.
						showUpdateDlg(PhoneMainActivity.instance() != null ? PhoneMainActivity.instance(): MainActivity.instance(), url, latestVer);
					}
				});
		
		BlmUserManager.instance().RegisterHandler(MTST.AreacodeCMD, 
				new UIHandler() {
					@Override
					public void process(int mid, Object obj) {
						int resid = Integer.parseInt(obj.toString());
						if(resid == 0){
							// On success, the area code the manager received is shown on the reset
							// password screen, if that screen is open.
							String areacode = user.getAreaCode();
							if(ResetpwdActivity.instance() != null)
								ResetpwdActivity.instance().refreshAreacodeView(areacode);
						}
					}
				});
		
		BlmFleetManager.instance().RegisterHandler(MTST.ReqStaticCMD, 
				new UIHandler() {
					@Override
					public void process(int mid, Object obj) {
						// The static fleet list is read from the manager and posted to the main
						// screen's UI thread before that screen rebuilds its list.
						final ArrayList<FleetsBaseInfo> fleetinfo = fleetManager.GetFleet();
						Log.e("fleetinfo", "fleetinfo:" + fleetinfo.size());
						if (!LauncherActivity.isPhone)
						{
							if (MainActivity.instance() != null) {
								MainActivity.instance().runOnUiThread(new Runnable() {
									
									@Override
									public void run() {
										MainActivity.instance().confStaticFleetsList(fleetinfo, false);
									}
								});										
							}
						} else {
							if (PhoneMainActivity.instance() != null) {
								PhoneMainActivity.instance().runOnUiThread(new Runnable() {									
									@Override
									public void run() {
										PhoneMainActivity.instance().confStaticFleetsList(fleetinfo, false);
									}
								});
							}
						}
					}
				});
		
		BlmFleetManager.instance().RegisterHandler(MTST.ReqDynamicCMD, 
				new UIHandler() {
					@Override
					public void process(int mid, Object obj) {
						// Unlike the static list, the dynamic list is passed straight to the main
						// screen on the callback's thread.
						final ArrayList<FleetsBaseInfo> fleetinfo = fleetManager.GetDynamicFleet();
						Log.e("fleetinfo1", "fleetinfo1:" + fleetinfo.size());
						if (!LauncherActivity.isPhone)
						{
							if (MainActivity.instance() != null) {										
								MainActivity.instance().confDynamicFleetsList(fleetinfo, false);
							}
						} else {
							if (PhoneMainActivity.instance() != null) {								
								PhoneMainActivity.instance().confDynamicFleetsList(fleetinfo, false);
							}
						}
					}
				});
		
		BlmAisManagerImplement.instance().RegisterHandler(MTST.MANYSHIPSAIS, 
				new UIHandler() {
					@Override
					public void process(int mid, Object obj) {
						ArrayList<BlmAis> aisVec;
						aisVec = BlmAisManagerImplement.instance().GetShipsRealtime();
						if (LauncherActivity.isPhone) {
							// While a search request is pending, the first ship is located with
							// true and the rest with locateShipNoRm and false, so all results show
							// together. Without a pending search, the list goes to FleetItem
							// instead.
							if (PhoneQueryResultActivity.isSearchReq) {
								for (int i = 0; i < aisVec.size(); i++) {
									if (i == 0) {
										Log.e("locate"+i, aisVec.get(i).getLatitude() + "/" + aisVec.get(i).getLongitude());
										PhoneMainActivity.instance().locateShip(aisVec.get(i), true);
									} else {
										Log.e("locate"+i, aisVec.get(i).getLatitude() + "/" + aisVec.get(i).getLongitude());
										PhoneMainActivity.instance().locateShipNoRm(aisVec.get(i), false);
									}
								}
							} else
								FleetItem.instance().getAISInfo(aisVec);
						} else {
							if (PopQueryResult.isSearchReq) {
								for (int i = 0; i < aisVec.size(); i++) {
									if (i == 0) {
										MainActivity.instance().locateShip(aisVec.get(i), true);
									} else {
										MainActivity.instance().locateShipNoRm(aisVec.get(i), false);
									}
								}
							} else
								FleetItem.instance().getAISInfo(aisVec);
						}
					}
				});
		
		BlmAisManagerImplement.instance().RegisterHandler(MTST.REGIONAIS, 
				new UIHandler() {
					@Override
					public void process(int mid, Object obj) {
						// Prefers the phone main screen and otherwise refreshes the tablet main
						// screen, with no null check on the latter.
						if (PhoneMainActivity.instance() != null)
							PhoneMainActivity.instance().refreshAis();
						else
							MainActivity.instance().refreshAis();
					}
				});		
		
		BlmAisManagerImplement.instance().RegisterHandler(MTST.SHOWAISCOVERAGE, 
				new UIHandler() {
					@Override
					public void process(int mid, Object obj) {
						int nshowaiscoverage = Integer.parseInt(obj.toString());
						// 1 shows the AIS coverage layer on the map, and any other value hides it.
						boolean isShow = nshowaiscoverage==1?true:false;
						if (PhoneMainActivity.instance() != null)
							PhoneMainActivity.instance().getBlmMapController().showAisCoverage(isShow);
						else
							MainActivity.instance().getBlmMapController().showAisCoverage(isShow);
					}
				});
		
		BlmAisManagerImplement.instance().RegisterHandler(MTST.ONESHIPAIS, 
				new UIHandler() {
					@Override
					public void process(int mid, Object obj) {
						BlmAis shipAIS = null;
						try {
							Log.e("one ais ", "ais:" + BlmService.this.shipMMSI);
							
							BlmAis shipAISOrigin;
							// Integer.parseInt of shipMMSI throws if the field is null or not
							// numeric; the catch logs it and shipAIS stays null, so nothing is
							// located.
							shipAISOrigin = BlmAisManagerImplement.instance().GetShipRealtime(Integer.parseInt(BlmService.this.shipMMSI));
							// Only latitude, longitude, id and name are copied into a new object,
							// and that copy is what the map locates.
							shipAIS = new BlmAis();
							shipAIS.setLatitude(shipAISOrigin.getLatitude());
							shipAIS.setLongitude(shipAISOrigin.getLongitude());
							shipAIS.setId(shipAISOrigin.getId());
							shipAIS.setName(shipAISOrigin.getName());
						} catch (Exception e) {
							Log.e("err", e.toString());
						}
						if (shipAIS != null) {
							Log.e("one ais ", "ais:" + BlmService.this.shipMMSI);
							if (LauncherActivity.isPhone)
								PhoneMainActivity.instance().locateShip(shipAIS, true);
							else
								MainActivity.instance().locateShip(shipAIS, true);
						}
					}
				});
		
		// ship track history
		BlmAisManagerImplement.instance().RegisterHandler(MTST.ONESHIPTRACK, new UIHandler() {
			
			@Override
			public void process(int mid, Object obj) {
				// A null history shows nothing; otherwise each point is copied in order into
				// steps, which the main screen draws as the track.
				ArrayList<BlmAis> shipTrack = BlmAisManagerImplement.instance().GetShipHistory();
						
				if (shipTrack != null) {
					if (shipTrack.size() > 0) {
						Log.e("ship track", shipTrack.get(shipTrack.size() - 1).getLongitude() + " " + shipTrack.get(shipTrack.size() - 1).getLatitude());
					}
					List<BlmAis> steps = new ArrayList<BlmAis>();
					for (int i = 0; i < shipTrack.size(); i++) {
						BlmAis step = shipTrack.get(i);
						steps.add(step);
						Log.e("track", shipTrack.get(i).getLongitude() + " " + shipTrack.get(i).getLatitude());
					}				

					if (!LauncherActivity.isPhone) {
						MainActivity.instance().showShipTrack(steps);
					}
					else {
						PhoneMainActivity.instance().showShipTrack(steps);
						// On phones, the query result screen is closed so the map with the track
						// is visible.
						if (PhoneQueryResultActivity.instance != null)
							PhoneQueryResultActivity.instance.finish();
					}
				}
			}
		});
		BlmSearchManager.getInstance().RegisterHandler(MTST.SHIPSEARCH, new UIHandler() {			
			@Override
			public void process(int mid, Object obj) {
				// Results come from the search manager and go to the main screen; the history
				// loaded afterwards is only logged by its count.
				ArrayList<TShipInfo> vtShipInfo = searcher.getSearchShip();
				if (!LauncherActivity.isPhone) {
					MainActivity.instance().showShipQueryResult(vtShipInfo);
				} else {
					PhoneMainActivity.instance().showShipQueryResult(vtShipInfo);
				}					
				
				ArrayList<String> history = new ArrayList<String>(); 
				searcher.loadAllHistory(SEARCHOBJ_TYPE.SEARCHOBJ_SHIP, history);
				Log.e("fuck", history.size() + "");
			}
		});
		
		BlmSearchManager.getInstance().RegisterHandler(MTST.SEARCHCOMPANY, new UIHandler() {			
			@Override
			public void process(int mid, Object obj) {
				ArrayList<TCompanyInfo> vtComInfo = searcher.getSearchCompany();
				if (!LauncherActivity.isPhone) {
					MainActivity.instance().showCompanyQueryResult(vtComInfo);
				} else {
					PhoneMainActivity.instance().showCompanyQueryResult(vtComInfo);
				}	
			}
		});
		BlmSearchManager.getInstance().RegisterHandler(MTST.PORTSEARCH, new UIHandler() {			
			@Override
			public void process(int mid, Object obj) {
				ArrayList<BlmDSPort> vtPort = searcher.getSearchPort();
				if (!LauncherActivity.isPhone) {
					MainActivity.instance().showPortQueryResult(vtPort);
				} else
					if (PhoneSearchActivity.isHintPort) {
						setPortAdapter(vtPort);
						PhoneSearchActivity.instance.refreshAdapter("port");
					} else {
						PhoneQueryResultActivity.setMvtPortInfo(vtPort);
						Intent intent = new Intent(PhoneMainActivity.instance(), PhoneQueryResultActivity.class);
						intent.putExtra("isPort", true);
						PhoneMainActivity.instance().startActivity(intent);
						PhoneMainActivity.instance().overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
					}
			}
		});	
		
		BlmShipManager.instance().RegisterHandler(MTST.SHIPBASEINFO,
				new UIHandler() {
					@Override
					public void process(int mid, Object obj) {
						// When base info exists, the ship dialog is shown and the ship's AIS info
						// is requested by its mmsi; that reply arrives at the 20737 callback.
						shipBaseInfo = BlmShipManager.instance().getShipBaseInfo();
						if (shipBaseInfo != null) {
							if (!LauncherActivity.isPhone)
								MainActivity.instance().showShipInfoDialog(shipBaseInfo);
							else
								PhoneMainActivity.instance().showShipInfoDialog(shipBaseInfo);
						}
						if (shipBaseInfo != null)
							BlmAisManagerImplement.instance().ReqShipAisInfo(shipBaseInfo.mmsi, false);
					}
				});
		
		BlmAisManagerImplement.instance().RegisterHandler(20737,
				new UIHandler() {
					@Override
					public void process(int mid, Object obj) {
						TVesselAISStatus shipAisInfo = BlmAisManagerImplement.instance().GetShipAisInfo();
						BlmUser mUser = (BlmUser) getApplication();
						// When the user's view value is 0 or less and the AIS source id is 103,
						// both ship info screens are closed and a purchase dialog is offered
						// instead of the ship data.
						if (mUser.getAuth().getM_nViewSat() <= 0 && shipAisInfo.getSrcid() == 103) {
							if (PhoneShipInfoActivity.instance() != null)
								PhoneShipInfoActivity.instance().finish();
							if (ShipInfoActivity.instance() != null)
								ShipInfoActivity.instance().finish();
							
							Activity curr;
							if (MainActivity.instance() == null)
								curr = PhoneMainActivity.instance();
							else
								curr = MainActivity.instance();
							
							// The dialog is built here but created and shown on a main screen's UI
							// thread below, using the phone screen if present.
							final AlertDialog.Builder builder = new AlertDialog.Builder(curr);
							builder.setTitle(R.string.satellite_title)
								.setMessage(R.string.satellite_buy)
								.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
				                    public void onClick(DialogInterface dialog, int id) {
										// OK opens the pay screen only for a logged-in,
										// non-default account; otherwise it opens the login
										// dialog.
										if (user.IsLogin() && !user.IsDefaultLogin(Imei)) {
											Intent intent;
											if (!LauncherActivity.isPhone)
												intent = new Intent(MainActivity.instance(), PayActivity.class);
											else
												intent = new Intent(PhoneMainActivity.instance(), PayActivity.class);
											// FLAG_ACTIVITY_NEW_TASK is required because the
											// activity is started from a Service context rather
											// than from an activity.
											intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
											BlmService.this.startActivity(intent);
										} else {
											if (!LauncherActivity.isPhone)			    		    		
												MainActivity.instance().showLoginDialog();
								    		else
								    			PhoneMainActivity.instance().showLoginDialog();
										}
				                    }
				                })
				                .setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
				                    public void onClick(DialogInterface dialog, int id) {
				                        // User cancelled the dialog
				                    }
				                });
							if (PhoneMainActivity.instance() != null) {
								PhoneMainActivity.instance().runOnUiThread(new Runnable() {
									
									@Override
									public void run() {
										AlertDialog alertDialog = builder.create();
									    alertDialog.show();
									}
								});
							} else if (MainActivity.instance() != null){
								MainActivity.instance().runOnUiThread(new Runnable() {
									@Override
									public void run() {
										AlertDialog alertDialog = builder.create();
									    alertDialog.show();
									}
								});
							}							
							
						} else {
							// Otherwise, requests the distance to the destination port, whose
							// answer arrives at SHIPTOPORTDISTANCEINFO, then asks for the track
							// history when shipMMSI is set, and passes the AIS info to the open
							// ship info screen.
							BlmAisManagerImplement.instance().ReqShipToPortDistnce(shipAisInfo.getMmsi(), shipAisInfo.getTime(),
									shipAisInfo.getX(), shipAisInfo.getY(), shipAisInfo.getDestportid(), shipAisInfo.getDest());
							
							if (LauncherActivity.isPhone) {
								if (shipMMSI != null)
									PhoneMainActivity.instance().requestHistory(shipMMSI);
								if (PhoneShipInfoActivity.instance() != null)
									PhoneShipInfoActivity.instance().setShipAisInfo(shipAisInfo);
								if (PhoneQueryResultActivity.instance != null)
									PhoneQueryResultActivity.instance.finish();
							} else {
								if (shipMMSI != null)
									MainActivity.instance().requestHistory(shipMMSI);
								if (ShipInfoActivity.instance() != null)
									ShipInfoActivity.instance().setShipAisInfo(shipAisInfo);
							}
						}	
						
					}
				});
		
		BlmShipManager.instance().RegisterHandler(MTST.SHIPCOMPANYINFO, new UIHandler() {			
			@Override
			public void process(int mid, Object obj) {
				TShipCompanyInfo shipCompanyInfo = BlmShipManager.instance().getShipCompanys();

				// A null company info is ignored; on phones the setter also gets this service
				// instance.
				if (shipCompanyInfo != null) {
					if (!LauncherActivity.isPhone) {
						ShipInfoActivity.setShipCompanyInfo(shipCompanyInfo);
					}
					else {
						PhoneShipInfoActivity.setShipCompanyInfo(shipCompanyInfo, BlmService.instance);
					}
				}
			}
		});
		
		BlmShipManager.instance().RegisterHandler(MTST.SHIPIDBYMMSI, new UIHandler() {			
			@Override
			public void process(int mid, Object obj) {
				BlmShipManager shipM = BlmShipManager.instance();
				// Requests the full ship by the id found for the MMSI and stores that id
				// statically on the ship info screen. The local shipID shadows the field of the
				// same name, which stays unchanged.
				String shipID = shipM.getShipIdByMMSI();
				shipM.reqShipByID(shipID);
				
				if (!LauncherActivity.isPhone) {
					ShipInfoActivity.ship_id = shipID;
				}
				else {
					PhoneShipInfoActivity.ship_id = shipID;
				}
				
			}
		});
		
		BlmShipManager.instance().RegisterHandler(MTST.SHIPCOMMUNICATIONINFO, new UIHandler() {			
			@Override
			public void process(int mid, Object obj) {
				TShipCommuInfo shipCommunicationInfo = BlmShipManager.instance().getShipCommunication();
				if (shipCommunicationInfo != null) {
					
					if (!LauncherActivity.isPhone) {
						ShipInfoActivity.setShipCommunicationInfo(shipCommunicationInfo);
					}
					else {
						PhoneShipInfoActivity.setShipCommunicationInfo(shipCommunicationInfo, BlmService.instance);
					}
				}
			}
		});
		
		BlmShipManager.instance().RegisterHandler(MTST.SHIPTOPORTDISTANCEINFO, 
			new UIHandler() {
				@Override
				public void process(int mid, Object obj) {
					// The distance comes from the AIS manager although this callback is registered
					// on the ship manager; it is applied on the ship info screen's UI thread.
					final TVesselToPortDist shipToPortDistnce = BlmAisManagerImplement.instance().GetShipToPortDistnce();
					if (shipToPortDistnce != null) {
						if (!LauncherActivity.isPhone) {
							if (ShipInfoActivity.instance() != null) {
								ShipInfoActivity.instance().runOnUiThread(new Runnable() {
									
									@Override
									public void run() {
										ShipInfoActivity.instance().setShipToPortDistnce(shipToPortDistnce);
									}
								});

							}
						} else {
							if (PhoneShipInfoActivity.instance() != null) {
								PhoneShipInfoActivity.instance().runOnUiThread(new Runnable() {
									
									@Override
									public void run() {
										PhoneShipInfoActivity.instance().setShipToPortDistnce(shipToPortDistnce);
									}
								});
								
							}
						}
					}
				}
		});		
		
		BlmCompanyImpl.Instance().RegisterHandler(MTST.COMPANYBASEINFO, new UIHandler() {			
			@Override
			public void process(int mid, Object obj) {
				if (!LauncherActivity.isPhone) {
					if (MainActivity.instance() != null)
						MainActivity.instance().showCompanyInfoDialog();
				} else {
					if (PhoneMainActivity.instance() != null)
						PhoneMainActivity.instance().showCompanyInfoDialog();
				}
			}
		});
		
		BlmCompanyImpl.Instance().RegisterHandler(MTST.COMPANYSERVICEPORT, new UIHandler() {			
			@Override
			public void process(int mid, Object obj) {
				if (!LauncherActivity.isPhone) {
					MainActivity.instance().showCompanySvrPortInfo();
				} else {
					PhoneMainActivity.instance().showCompanySvrPortInfo();
				}
			}
		});
		
		// company logo names; 3587 also brings the ship and port picture names
		BlmCompanyImpl.Instance().RegisterHandler(MTST.LISTFILE, new UIHandler() {			
			@Override
			public void process(int mid, Object obj) {
				// The file list result is handled here only when obj equals the company file
				// constant; ship picture names arrive at the ship manager's LISTFILE callback.
				if (Integer.parseInt(obj.toString()) == com.renvibex.android.model.consts.Constants.CompanyFile) {
					if (!LauncherActivity.isPhone) {
						MainActivity.instance().showCompanySvrPortInfo();
					} else {
						PhoneMainActivity.instance().showCompanySvrPortInfo();
					}
				}
			}
		});
		
		BlmPortImpl.Instance().RegisterHandler(MTST.PORTBASEINFO, new UIHandler() {			
			@Override
			public void process(int mid, Object obj) {
				final PortObject port = BlmPortImpl.getPort();
				if (port != null) {					
					if (!LauncherActivity.isPhone) {
						// The tablet screen passes tempPort's X and Y, and the phone screen passes
						// its latitude and longitude and then clears tempPort so the next port
						// starts fresh.
						if (PopQueryResult.tempPort != null) {
							if (MainActivity.instance() != null)
								MainActivity.instance().locatePort(port, PopQueryResult.tempPort.getX(), PopQueryResult.tempPort.getY());
						}
					} else {
						if (PhoneQueryResultActivity.tempPort != null) {
							Log.e("port pos:", PhoneQueryResultActivity.tempPort.getLon() + " " + PhoneQueryResultActivity.tempPort.getLat());
							if (PhoneMainActivity.instance() != null)
								PhoneMainActivity.instance().locatePort(port, PhoneQueryResultActivity.tempPort.getLat(), PhoneQueryResultActivity.tempPort.getLon());
							PhoneQueryResultActivity.tempPort = null;
						}
					}
				
					// wait up to five times for the port info screen to appear
					int i = 0;
					// i counts up before each check, so the loop sleeps at most five times for
					// 5000 ms, about 25 seconds in all, and this callback's thread is blocked
					// meanwhile. If the screen never appears, the refresh is skipped.
					if (!LauncherActivity.isPhone) {
						while(PortInfoActivity.instance() == null) {
							if (++i > 5) break; 
							try {
								Thread.sleep(5000);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							Log.e("***", "*************should not in here************");
						}
						if (PortInfoActivity.instance() != null)
							PortInfoActivity.instance().refreshPortBaseInfo(port);
					} else {
						while(PhonePortInfoActivity.instance() == null) {	
							if (++i > 5) break;
							try {
								Thread.sleep(5000);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							Log.e("***", "*************should not in here************");
						}
						if (PhonePortInfoActivity.instance() != null)
							PhonePortInfoActivity.instance().refreshPortBaseInfo(port);
					}
				}
			}
		});
		
		BlmPortImpl.Instance().RegisterHandler(MTST.PORTVHFINFO, new UIHandler() {			
			@Override
			public void process(int mid, Object obj) {
				final VHFPortInfoType vhf = BlmPortImpl.getPortVHFInfo();
				// VHF data is applied only on tablets, and only when both the port info screen and
				// its VHF item exist.
				if (vhf != null) {
					if (!LauncherActivity.isPhone) {
						if (PortInfoActivity.instance() != null) {
							if (PortvhfItem.instance() != null) {
								PortvhfItem.instance().refreshView(vhf);
							} 
						}
					}
				}
			}
		});
		
		BlmPortImpl.Instance().RegisterHandler(MTST.PORTWEATHERINFO, new UIHandler() {			
			@Override
			public void process(int mid, Object obj) {
				// Only a result of 0 or less is treated as success; the weather reaches its screen
				// only while the port info screen is also open.
				if (Integer.parseInt(obj.toString()) <= 0) {
					PortWeatherInfo weather = BlmPortImpl.getPortWeatherInfo();
					if (weather != null) {
						if (!LauncherActivity.isPhone) {	
							if (PortInfoActivity.instance() != null)
								if (PortWeatherInfoActivity.instance() != null)
									PortWeatherInfoActivity.instance().refreshWeather(weather);
						} else {
							if (PhonePortInfoActivity.instance() != null)
								if (PhonePortWeatherInfoActivity.instance() != null)
									PhonePortWeatherInfoActivity.instance().refreshWeather(weather);
						}	
					}
				}
			}
		});		
		
		BlmShipManager.instance().RegisterHandler(MTST.LISTFILE, new UIHandler() {			
			@Override
			public void process(int mid, Object obj) {
				// The same picture suffixes go to this device type's ship info screen and always
				// to the ship image screen.
				ArrayList<String> sufix = BlmShipManager.instance().getShipPicNamesInfo();
				
				if (!LauncherActivity.isPhone) {
					ShipInfoActivity.setUrlSuffix(sufix);
				}
				else {
					PhoneShipInfoActivity.setUrlSuffix(sufix);
				}
				
				ShipImageActivity.setUrlSuffix(sufix);
			}
		});
	}

	/**
	 * Uses the manager's user only if both its name and its password are non-empty; otherwise it
	 * loads the saved preferences. If the saved name or password is empty, or auto login is off,
	 * it switches to the Imei account and marks it as the default login. The user check that
	 * follows reports to the UserchkCMD callback, which decides whether to register or log in.
	 */
	private void initUserInfo() {
		SUserInfo userinfo = user.GetUserInfo();
		if(userinfo == null || userinfo.getUsername() == null || userinfo.getUsername().isEmpty()
		   || userinfo.getUserpassword() == null || userinfo.getUserpassword().isEmpty())
		{
			InitUserDataFromPref();
			if(mUser.getName() == null || mUser.getName().isEmpty() 
					|| mUser.getPwd() == null || mUser.getPwd().isEmpty()
					|| !mUser.isAutoLogin()
					)
			{
				mUser.setName(Imei);
				mUser.setPwd(MD5.md5s(Imei));
				mUser.setSavepwd(true);
				mUser.setAutoLogin(true);
				Network.GetInstance().setDefault_login(true);
				mUser.setStatus(0); 
			}
		}
		
		user.ReqCheckEmail(mUser.getName(),"");	
	}
	
	/**
	 * Builds parallel arrays, so index i in STR_PORTS, PORTS and ports is the same port; an empty
	 * list gives empty adapters. Longitude comes from getX and latitude from getY.
	 */
	private void setPortAdapter(ArrayList<BlmDSPort> ports) {
		BlmSearchPort[] PORTS = new BlmSearchPort[ports.size()];	
		String[] STR_PORTS = new String[ports.size()];
		for (int i = 0; i < ports.size(); i++) {
			STR_PORTS[i] = ports.get(i).getName_en();
			PORTS[i] = new BlmSearchPort();
			PORTS[i].setPortid(ports.get(i).getId());
			PORTS[i].setPortname_en(ports.get(i).getName_en());
			PORTS[i].setPortname_cn(ports.get(i).getName_cn());
			PORTS[i].setPortiso3(ports.get(i).getIso3());
			PORTS[i].setLon(ports.get(i).getX());
			PORTS[i].setLat(ports.get(i).getY());
		}
		
		// Tablets get only the main screen adapter; phones also get the name array and the raw
		// list for the search screen.
		if (!LauncherActivity.isPhone)		
			MainActivity.port_adapter = new ArrayAdapter<BlmSearchPort>(this, android.R.layout.simple_dropdown_item_1line, 
						PORTS);
		else {
			PhoneMainActivity.port_adapter = new ArrayAdapter<BlmSearchPort>(this, android.R.layout.simple_dropdown_item_1line, 
					PORTS);
			PhoneSearchActivity.ports = STR_PORTS;
			PhoneSearchActivity.vtPortInfo = ports;
		}
	}
	
	/*
	 * Init the user info from pref
	 */
	private void InitUserDataFromPref() 
	{
		mUser.setName(mPref.getString(getString(R.string.pref_name_key),""));
		mUser.setPwd(mPref.getString(getString(R.string.pref_pwd_key),""));
		mUser.setSavepwd(mPref.getBoolean(getString(R.string.pref_save_key),true));
		mUser.setAutoLogin(mPref.getBoolean(getString(R.string.pref_auto_key),true));
		mUser.setStatus(mPref.getInt(getString(R.string.pref_status_key),0)); 
	}
	
	private void refreshUserInfo() {
		// Sets the static fleet flag on the screen this device type uses, before the fleet
		// requests below.
		if (!LauncherActivity.isPhone)
			MainActivity.STATIC_FLEET = true;
		else
			PhoneFleetManageActivity.STATIC_FLEET = true;
			
		Log.i("user","request privilege and detail info");
		// These requests answer through the ReqPerivilegelCMD and ReqUserInfoCMD callbacks
		// registered above.
		user.ReqPrivileges();		
		user.ReqUserInfo();
		
		// Asks the main screen's handler to refresh AIS; if that screen or its handler does not
		// exist yet, the exception is logged and the refresh continues.
		try {
			if (!LauncherActivity.isPhone)
				MainActivity.getHandler().obtainMessage(Constants.MSGID_REFRESHAIS, 0).sendToTarget();
			else
				PhoneMainActivity.getHandler().obtainMessage(Constants.MSGID_REFRESHAIS, 0).sendToTarget();
		} catch (Exception e) {
			Log.e("exception", e.toString());
		}
		
		// FleetItem is initialised before the static fleet request (answered at ReqStaticCMD) and
		// the dynamic fleet request.
		FleetItem.instance().init();
		fleetManager.ReqFleet();
		FleetItem.instance().requestDynamicFleet();
		
		
		// Reloads the saved preferences into mUser at the end, so it matches what is stored after
		// login.
		InitUserDataFromPref();
	}

	private void showUpdateDlg(final Context context, final String url, String latestVer) {
		// A null context, meaning neither main screen exists, shows no dialog.
		if (context == null) return;
		
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(R.string.update_now);
		String ver = context.getString(R.string.new_version);
		builder.setTitle(ver + " " + latestVer);
		builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// OK hands the full download URL to CheckUpdateThread; Cancel only dismisses the
				// dialog.
				new CheckUpdateThread(context).execute(url);
			}
		});
		
		builder.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();			
			}
		});
		
		AlertDialog Dlg = builder.create();
		Dlg.show();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.e("servie", "servie onDestroy");
		// Removes the receiver registered in onCreate.
		this.unregisterReceiver(mBlmNetworkStateReceiver);
	}
}
