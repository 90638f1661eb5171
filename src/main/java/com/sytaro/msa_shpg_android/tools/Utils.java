/*
 * Static helpers for display and device checks: they turn raw server values (Unix seconds, packed
 * ETA numbers, coordinates, metric tonnes, knots, metres, nautical miles, Fahrenheit) into
 * formatted strings, map status and event codes to localized text, look up drawables by name, and
 * query Android system services for foreground state and network connectivity. Most converters
 * return "" rather than throw for empty or missing input. Numbers go through a default-locale
 * NumberFormat, so grouping and decimal separators follow the device. isWifiConnected and
 * isMobileConnected are instance methods and need a Utils object.
 */
package com.sytaro.msa_shpg_android.tools;

import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.sytaro.msa_shpg_android.R;

import java.lang.reflect.Field;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/*
 * Utils类,主要是功能说明:
 * 1.Unix时间转换成一般时间
 * 2.取经纬度度分秒数据格式
 * 3.取相关单位之间的转换数据格式
 * 4.检查网络连接情况
 * 5.ETA包含信息
 * 6.船舶类型
 * */
public class Utils {

	/**
	 * Log tag used only by isNetworkAvailable.
	 */
	private static final String TAG = "BlmNetworkStateReceiver";
	/*通过picid重新组合图片url
     */
	public static String getPictureUrlByID(String strpicid) {
		// The id is appended as is, with no encoding, so it must already be a valid path segment.
		return "http://203.0.113.9:8181/" + strpicid;
	}

	/*
	 * 时间转换为格式化的时间
	 * */
	public static String TimeStamp2Date(String timestampString,String formats){
	    // The string holds Unix seconds; times 1000 gives Date's milliseconds, e.g. "60" becomes
	    // 60000 ms. Non-numeric text throws NumberFormatException.
	    Long timestamp = Long.parseLong(timestampString)*1000;
	    java.text.SimpleDateFormat gmtFormat = new java.text.SimpleDateFormat(formats);
	    // The device's default zone is used, so the same stamp reads differently on devices in
	    // different zones.
	    TimeZone gmtTime = TimeZone.getDefault();
	    
	   gmtFormat.setTimeZone(gmtTime);	
	    return gmtFormat.format(new Date(timestamp));
	}
	
	/*for blm_num2LatLon
	 * 类型相关说明:
	 * 0表示经度,
	 * 其他表示纬度.
	 * */
	public static String blm_num2LatLon(double num, int type){
	    String LatLon;
		// Degrees are the floor of the absolute value and the sign becomes the hemisphere letter.
		// Example: -122.5 with type 0 gives d 122 and m 0.5 × 60 = 30, so "122°30.000′W".
		int d = (int) Math.floor(Math.abs(num));
		//取绝对值
		double absnum = num;
		if(num < 0.0){
			absnum = absnum * (-1.0);
		}
				
		double m = (absnum-d)*60.0;
		NumberFormat formater = new DecimalFormat().getInstance();
		formater.setMaximumFractionDigits(3);
		formater.setMinimumFractionDigits(3);
		
		LatLon = d + "°" + formater.format(m)+"′";
	    // Zero counts as non-negative, so it gets E or N.
	    if(type == 0){
	    	if(num < 0){
		    	LatLon +="W";
		    }else{
		    	LatLon +="E";
		    }
	    }else{
	    	if(num < 0) {
		    	LatLon +="S";
		    }else{
		    	LatLon +="N";
		    }
	    }
		return LatLon;
	}
	
	/*for ToLt
	 * */
	public static String blm_mt2lt_format(String mtStr){
		String str_lt = "";
		if(!mtStr.isEmpty()){
			// Long.valueOf accepts only whole numbers, so "12.5" throws NumberFormatException.
			long mt = Long.valueOf(mtStr);
			// Divides metric tonnes by 1.01605691 and rounds to a whole number with grouping, e.g.
			// "10000" gives 9841.97, shown as "9,842" in an English locale.
			double lt = (double)mt/1.01605691;
			NumberFormat formater = new DecimalFormat().getInstance();
			formater.setMaximumFractionDigits(0);
			formater.setMinimumFractionDigits(0);
			str_lt=formater.format(lt);
		}
		
		return str_lt;
	}
	
	/*for MToST
	 * */
	public static String blm_mt2st_format(String mtStr){
		String str_st = "";
		if(!mtStr.isEmpty()){
			long mt = Long.valueOf(mtStr);
			// Same pattern with divisor 0.90718474: "1000" gives 1102.31, shown as "1,102".
			double st = (double)mt/0.90718474;
			NumberFormat formater = new DecimalFormat().getInstance();
			formater.setMaximumFractionDigits(0);
			formater.setMinimumFractionDigits(0);
			str_st=formater.format(st);
		}
		
		return str_st;
	}
		
	/*
	 * for KnotToKm
	 * */
	public static String blm_knots2kph_format(String knotStr){
		String str_km;
		float Knot;
		float Kph;
		
		// Null, empty and the "N/A" placeholder all map to an empty string.
		if((knotStr == null) || knotStr.isEmpty() || knotStr.equals("N/A") )
		{
			str_km = "";
			return str_km;	
		}
			
		Knot = Float.parseFloat(knotStr);
		
		// One knot is 1.852 km/h; e.g. "10" gives 18.52, formatted to one decimal as "18.5".
		Kph = (float)(Knot * 1.852);
		NumberFormat formater = new DecimalFormat().getInstance();
		formater.setMaximumFractionDigits(1);
		formater.setMinimumFractionDigits(1);
		str_km = formater.format(Kph);
		
		return str_km;
	}
	
	/*
	 * for KnotToMph
	 * */
	public static String blm_knots2mph_format(String knotStr){
		String str_mph;
		float Knot;
		float Mph;
		
		if((knotStr == null) || knotStr.isEmpty() || knotStr.equals("N/A") )
		{
			str_mph = "";
			return str_mph;	
		}
			
		Knot = Float.parseFloat(knotStr);
		
		// Goes via km/h and divides by 1.61: "10" gives 18.52 / 1.61 ≈ 11.503, shown as "11.5".
		Mph = (float)(Knot * 1.852 / 1.61);
		NumberFormat formater = new DecimalFormat().getInstance();
		formater.setMaximumFractionDigits(1);
		formater.setMinimumFractionDigits(1);
		str_mph = formater.format(Mph);
		
		return str_mph;
	}

	/*
	 * for MeterToFeet
	 * */
	public static String blm_m2feet_format(String MStr){
		String str_feet;
		float M;
		float Feet;
		
		if((MStr == null) || MStr.isEmpty() || MStr.equals("N/A") )
		{
			str_feet = "";
			return str_feet;	
		}
			
		M = Float.parseFloat(MStr);
		
		// 0.3048 m per foot: "10" gives 32.808, shown with two decimals as "32.81".
		Feet = (float)(M / 0.3048);
		
		NumberFormat formater = new DecimalFormat().getInstance();
		formater.setMaximumFractionDigits(2);
		formater.setMinimumFractionDigits(2);
		str_feet = formater.format(Feet);
		
		return str_feet;
	}
	
	/*
	 * for DistanceNM to KM
	 * */
	public static String blm_nm2km_format(double DistanceNM){
		String str_km;
		double DistanceKM;
		
		//间距大于0才进行转换
		if(DistanceNM > 0){
			// E.g. 5 NM gives 9.26 km, shown as "9.3".
			DistanceKM  = DistanceNM * 1.852;
			NumberFormat formater = new DecimalFormat().getInstance();
			formater.setMaximumFractionDigits(1);
			formater.setMinimumFractionDigits(1);
			str_km = formater.format(DistanceKM);
		}else{
			str_km = "";
		}
		
		return str_km;
	}
	
	/*
	 * for TmpF to C
	 * */
	public static String blm_tmpf2c_format(String strF){
		int nC;
		
		
		// Null, empty or decimal text throws NumberFormatException. The cast truncates toward
		// zero, e.g. "100" gives 68 / 1.8 = 37.8, returned as "37", and "0" gives "-17".
		nC = (int) (((Integer.parseInt(strF) - 32)/1.8));
		return String.valueOf(nC);
	}
	
	/**
	 * 反向解析ETA时间.
	 * 
	 */
	public static String blm_revertETATime(long time){
        
		//ETA编码: (month<<16) + (day<<11) + (hour<<6) + min
        //   ETA time     [17.20]    [16.15]    [14.11]    [10.6]    [5.0]      [0-63]   
        //             month        day          hour        min
        
		int month = (int)(Math.floor(time/65536.0));
		int day = (int)(Math.floor((time-(65536*month))/2048.0));
		int hour = (int)(Math.floor((time-(65536*month)-(day*2048))/64.0));
		int min = (int)(time-(65536*month)-(day*2048)-(hour*64));
		
		//检查ETA的月份范围,否则返回空字符串
		String ret;
		if((month<=0)||(month>=13)){
			ret = "";
		}else{
		
			String formats = "MM-dd HH:mm";
			SimpleDateFormat sdf =
				  new SimpleDateFormat( formats );
			// UTC is set for both parse and format, so no zone shift happens between them.
			TimeZone gmtTime = TimeZone.getTimeZone("UTC");
			sdf.setTimeZone(gmtTime);
			Date date = null;
		
			// Parsing the rebuilt text and formatting it again pads fields to two digits, e.g.
			// "3-15 10:30" becomes "03-15 10:30". Parsing is lenient, so out-of-range parts roll
			// over, such as minute 60 turning into the next hour.
			String strBlmTime = month + "-" + day + " " + hour + ":" + min; 
		    try{
		    	date = sdf.parse( strBlmTime );
		    }catch ( ParseException e )
		    {
			    e.printStackTrace();
	            }
		    ret = sdf.format(date); 
		}
		return ret;
	}
	
	//显示CargoDG的问题
    public static String FormatShipCargoDG(String AisShipType){
        // Only the second character matters: "72" gives "DG B"; strings shorter than two
        // characters or with another digit there give "N/A".
        String CargoDG = "N/A";  
        String subType = "";
        //取第二位.
        if(AisShipType.length() >= 2){
        	subType = AisShipType.substring(1, 2);
        }
        if(subType.equals("1")){
        	CargoDG = "DG A";
        }else if(subType.equals("2")){
        	CargoDG = "DG B";
        }else if(subType.equals("3")){
        	CargoDG = "DG C";
        }else if(subType.equals("4")){
        	CargoDG = "DG D";
        }
    
        return CargoDG;
    }
    
    //for evnt_id
    public static String GetEventName(String eventid,Context context){
        // Codes 0–8, 31–38 and 51–52 map to string resources; any other code yields the literal
        // "N/A", which is not taken from resources.
        String eventName = "N/A";
        if(eventid.equals("0")){
        	eventName = context.getString(R.string.under_way); 
        }else if(eventid.equals("1")){
        	eventName = context.getString(R.string.anchor);
        }else if(eventid.equals("2")){
        	eventName = context.getString(R.string.no_under_command);
        }else if(eventid.equals("3")){
        	eventName = context.getString(R.string.restricted_manoeuvrability);
        }else if(eventid.equals("4")){
        	eventName = context.getString(R.string.constrained_draught);
        }else if(eventid.equals("5")){
        	eventName = context.getString(R.string.moored);
        }else if(eventid.equals("6")){
        	eventName = context.getString(R.string.aground);
        }else if(eventid.equals("7")){
        	eventName = context.getString(R.string.engaged_in_fishing);
        }else if(eventid.equals("8")){
        	eventName = context.getString(R.string.under_way_sailing);
        }else if(eventid.equals("31")){
        	eventName = context.getString(R.string.access_port);
        }else if(eventid.equals("32")){
        	eventName = context.getString(R.string.leave_port);
        }else if(eventid.equals("33")){
        	eventName = context.getString(R.string.Access_anchorage);
        }else if(eventid.equals("34")){
        	eventName = context.getString(R.string.Leave_anchorage);
        }else if(eventid.equals("35")){
        	eventName = context.getString(R.string.Access_important_area);
        }else if(eventid.equals("36")){
        	eventName = context.getString(R.string.Leave_important_area);
        }else if(eventid.equals("37")){
        	eventName = context.getString(R.string.Access_danger_area);
        }else if(eventid.equals("38")){
        	eventName = context.getString(R.string.Leave_danger_area);
        }else if(eventid.equals("51")){
        	eventName = context.getString(R.string.Access_custom_area);
        }else if(eventid.equals("52")){
        	eventName = context.getString(R.string.Leave_custom_area);
        }
        
        return eventName;
        
    }

	public static int getImage(String pic) {
		// Blank names fall back to user_online, which also stays the result when R.drawable has no
		// field of the given name; every reflection exception is swallowed.
		if (pic == null || pic.trim().equals("")) {
			pic = "user_online";
		}
		int resId = R.drawable.user_online;
		Class<R.drawable> draw = R.drawable.class;
		try {
			Field field = draw.getDeclaredField(pic);
			// For a static field getInt ignores its argument, so the string passed has no effect.
			resId = field.getInt(pic);
		} catch (SecurityException e) {
		} catch (NoSuchFieldException e) {
		} catch (IllegalArgumentException e) {
		} catch (IllegalAccessException e) {
		}
		return resId;
	}
	
	/**
	 *程序运行在后台
	 */
	public static boolean isBackgroundRunning(Context context) {  
		boolean isBackground = false;
		// Prefix matching also catches the app's other processes whose names start with this
		// package name.
		String processName = "com.sytaro.msa_shpg_android";
		ActivityManager activityManager = (ActivityManager) context.getSystemService(android.content.Context.ACTIVITY_SERVICE);  
		KeyguardManager keyguardManager = (KeyguardManager)context.getSystemService(Context.KEYGUARD_SERVICE);
		if (activityManager != null) {
			List<ActivityManager.RunningAppProcessInfo> processList = activityManager.getRunningAppProcesses();
		
			for (ActivityManager.RunningAppProcessInfo process : processList) {
              Log.e("process", process.processName);
				// The first matching process decides: it counts as background unless its
				// importance is foreground or visible, and a keyguard in restricted input mode
				// also returns true. Without any match the result stays false.
				if(process.processName.startsWith(processName)) {				
					isBackground = process.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
							&& process.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE;
					 boolean isLockedState = keyguardManager.inKeyguardRestrictedInputMode();
					if (isBackground||isLockedState) {
					   return true;
					} else {
					   return false;
					}				
				}
			}
		}
		return isBackground;
	}
	
    /** 
     * 检查是否有可用的网络
     * 
     * @param context 
     * @return 如果有可用网络则返回true,反之为false 
     */  
    public static boolean isNetworkAvailable(Context context) {  
        boolean ret = false;  
        //网络系统服务
        ConnectivityManager mgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);  
        //获取所有网络有关信息
        NetworkInfo[] info = mgr.getAllNetworkInfo();  
        // Returns true at the first network whose state is CONNECTED, logging its type name; an
        // empty or null list gives false.
        if (info != null) {
                for (int i = 0; i < info.length; i++) {  
                    if (info[i].getState() == NetworkInfo.State.CONNECTED) {  
                    	Log.d(TAG, "当前网络名称：" + info[i].getTypeName());
                        ret = true;  
                        break;  
                    }  
                }  
        } 
        return ret;  
    }  	
	
    /**
     * 是否WIFI环境
     * @param context
     * @return
     */
    public boolean isWifiConnected(Context context) {
        // A null context or no Wi-Fi network info gives false; otherwise the result is whether
        // that network is connected.
        if (context != null) {
            ConnectivityManager mConnectivityManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo mWiFiNetworkInfo = mConnectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (mWiFiNetworkInfo != null) {
                return mWiFiNetworkInfo.isConnected();
            }
        }
        return false;
    }

    /**
     * 是否移动网络
     * @param context
     * @return
     */
    public boolean isMobileConnected(Context context) {
        // Same checks as isWifiConnected, for the mobile network type.
        if (context != null) {
            ConnectivityManager mConnectivityManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo mMobileNetworkInfo = mConnectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            if (mMobileNetworkInfo != null) {
                return mMobileNetworkInfo.isConnected();
            }
        }
        return false;
    }

    /**
     * 获取当前网络连接类型
     * @param context
     * @return
     */
    public static int getConnectedType(Context context) {
        if (context != null) {
            ConnectivityManager mConnectivityManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
            //可用，并已经连接
            if (mNetworkInfo != null && mNetworkInfo.isAvailable()) {
                return mNetworkInfo.getType();
            }
        }
        return -1;
    }
}
