/*
 * Shared values for the app: setting keys with their defaults and allowed values, the server host
 * and port, the app file name, message ids and a default AIS display level. All setting values,
 * numeric ones included, are strings, so stored settings are compared as text against these
 * constants.
 */
package com.sytaro.msa_shpg_android.tools;

public class Constants {
	/**
	 * SETTING_TRUE and SETTING_FALSE are the "1" and "0" text that flag settings use; the
	 * remember-map and remember-search defaults are "1" and the show-only-fleet default is "0" in
	 * the same form.
	 */
	public static final String SETTING_EMPTY = "",
			                 SETTING_TRUE="1",
			                 SETTING_FALSE="0";
	
	//等于1表示android端,这里向服务器标明登陆的身份
	public static final int ANDROID_TAG = 1;
	
	
	//等于1表示卫星图片版本.
	public static final int EN_STAELITE = 1;
    
	//服务器地址
	public static final String BLM_SVR_IP ="svr.shipping.example";
    	
    //服务器端口
	public static final int BLM_SVR_PORT = 5221;

	
	//设置
	public static final String BLM_SETTING = "blmsetting";
	
	//tag1 settings
    public static final String SETTING_REMEMBERMAP="remember_map";
    /**
     * Keys for the last map view: centre X and Y, zoom, tilt, rotation and map type, each saved
     * under its own key.
     */
    public static final String SETTING_REMEMBERMAP_CENTER_X="remember_map_center_x";
    public static final String SETTING_REMEMBERMAP_CENTER_Y="remember_map_center_y";
    public static final String SETTING_REMEMBERMAP_ZOOM="remember_map_zoom";
    public static final String SETTING_REMEMBERMAP_TILT="remember_map_tilt";
    public static final String SETTING_REMEMBERMAP_ROTATION="remember_map_rotation";
    public static final String SETTING_REMEMBERMAP_TYPE="remember_map_type";
    public static final String SETTING_REMEMBERSEARCH="remember_search";
    
    public static final String SETTING_AISTRACE="aistrace";
    public static final String SETTING_AISREFRESH="aisrefresh";
    public static final String SETTING_AISSHOWONLYFLEET="ais_showonlyfleet";
    
    //tag2 settings
    public static final String SETTING_UNIT_DIST="unitdist";
    public static final String SETTING_UNIT_SPEED="unitspeed";
    public static final String SETTING_UNIT_LENGTH="unitlength";
    public static final String SETTING_UNIT_POWER="unitpower";
    public static final String SETTING_UNIT_WEIGHT="unitweight";
    public static final String SETTING_UNIT_TEMP="unittemp";
    
    //defaultval
    public static final String SETTING_AISTRACE_DEFAULTVAL="24";
    public static final String SETTING_AISREFRESH_DEFAULTVAL="100";
    public static final String SETTING_AISSHOWONLYFLEET_DEFAULTVAL="0";
    public static final String SETTING_REMEMBERMAP_DEFAULTVAL="1";
    public static final String SETTING_REMEMBERSEARCH_DEFAULTVAL="1";
    /**
     * Every unit default is "0", which is the first option listed for each unit key, e.g. distance
     * defaults to SETTING_UNIT_DIST_NM.
     */
    public static final String SETTING_UNIT_DIST_DEFAULTVAL="0";
    public static final String SETTING_UNIT_SPEED_DEFAULTVAL="0";
    public static final String SETTING_UNIT_LENGTH_DEFAULTVAL="0";
    public static final String SETTING_UNIT_POWER_DEFAULTVAL="0";
    public static final String SETTING_UNIT_WEIGHT_DEFAULTVAL="0";
    public static final String SETTING_UNIT_TEMP_DEFAULTVAL="0";
    
    //setting values
    public static final String SETTING_UNIT_DIST_NM="0";
    public static final String SETTING_UNIT_DIST_KM="1";
    
    /**
     * Utils converts knot values to the other two speeds with blm_knots2kph_format and
     * blm_knots2mph_format.
     */
    public static final String SETTING_UNIT_SPEED_KTS="0";
    public static final String SETTING_UNIT_SPEED_KPH="1";
    public static final String SETTING_UNIT_SPEED_MPH="2";
    
    public static final String SETTING_UNIT_LENGTH_M="0";
    public static final String SETTING_UNIT_LENGTH_FT="1";
    
    public static final String SETTING_UNIT_POWER_KW="0";
    public static final String SETTING_UNIT_POWER_HP="1";
    
    /**
     * Utils.blm_mt2lt_format and blm_mt2st_format turn metric tonne values into the other two
     * weight options.
     */
    public static final String SETTING_UNIT_WEIGHT_MT="0";
    public static final String SETTING_UNIT_WEIGHT_LT="1";
    public static final String SETTING_UNIT_WEIGHT_ST="2";
    
    /**
     * Fahrenheit is "0" and thus the default; Utils.blm_tmpf2c_format turns a Fahrenheit integer
     * string into Celsius.
     */
    public static final String SETTING_UNIT_TEMP_F="0";
    public static final String SETTING_UNIT_TEMP_C="1";    
    
    
    //app名字
    public final static String APP_NAME = "MSA_Shipping.apk";
    
    //消息id,动态信息查看消息
    public static final int MSGID_COMPANYINFO = 1002;
    //消息id:港口动态信息
    public static final int MSGID_PORTINFO = 1001;
    //消息id:船舶动态信息
    public static final int MSGID_SHIPINFO = 1000;
    
    //消息id;刷新当前显示的ais船舶信息
    public static final int MSGID_REFRESHAIS = 1003;
    
    //消息id:设置是否只显示自己的船队
    public static final int MSGID_SHOWONLYFLEET = 1004;
    
    //消息id:刷新天气信息
    public static final int MSGID_REFRESHWEATHER = 1005;

    //消息id:刷新accurate port
    public static final int MSGID_REFRESHPORT = 1006;
  
    //nAis默认显示级别
    public static final int m_nAisShowLevle=7;
}
