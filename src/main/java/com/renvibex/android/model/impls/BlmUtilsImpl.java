/*
 * Collects static string, number, time and unit helpers on a class with no instance state.
 * blm_str_split builds its result from its input: it wraps the source in a Tokens collection,
 * either whole or cut into pieces by Apache Commons Lang.
 */
package com.renvibex.android.model.impls;

import com.renvibex.android.model.utils.Tokens;

import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;

public class BlmUtilsImpl {
	
	public static String blm_str_striml(String source)
	{
		return null;
	}
	
	public static String blm_str_striml(String source, String t)
	{
		return null;
	}
	
	public static String blm_str_strimr(String source)
	{
		return null;
	}
	
	public static String blm_str_strimr(String source, String t)
	{
		return null;
	}
	
	public static String blm_str_strim(String source)
	{
		return null;
	}
	
	public static String blm_str_strim(String source, String t)
	{
		return null;
	}
	
	/**
	 * Returns the source as a single token unless the whole delimiter sequence occurs in it; a
	 * null src throws at the contains call.
	 */
	public static Tokens blm_str_split(String src, String delimit)
	{
		Tokens t = new Tokens();
		
		// The gate tests the delimiter as one sequence, while the split treats each of its
		// characters separately. So "a;b,c" with ",;" stays one token, but "a,;b" with ",;"
		// becomes a, an empty string and b.
		if(!src.contains(delimit))
		{
			t.add(src);
		}else{
			// every character of the separator string splits, empty tokens are kept
			String[] stringList = StringUtils.splitPreserveAllTokens(src,
					delimit);
			// Tokens are appended in source order, empty ones included, so the count equals the
			// number of separator characters plus one.
			for(String item: stringList)
			{
				t.add(item);
			}
		}
		
		return t;
	}
	
	public static String blm_str_replace(String source, String strsrc, String strdst)
	{
		return null;
	}
	
	public static String blm_int2string(int src)
	{
		return null;
	}
	
	public static String blm_float2string(float src)
	{
		return null;
	}
	
	public static String blm_float2string(float src, int nprecision )
	{
		return null;
	}
	
	public static String blm_double2string(double src)
	{
		return null;
	}
	
	public static String blm_double2string(double src, int nprecision )
	{
		return null;
	}
	
	public static String blm_int_vector_to_str(ArrayList<Integer> intVec, String delimit)
	{
		return null;
	}
	
	public static String blm_time_to_local_str(long time )
	{
		return null;
	}
	  
	public static String blm_time_to_local_str(long time, boolean bIncludeSec )
	{
		return null;
	}
	  
	public static String blm_time_to_local_str_ymd(long time )
	{
		return null;
	}
	  
	public static String blm_time_to_utc_str(long time )
	{
		return null;
	}
	  
	public static String blm_time_to_utc_str(long time, boolean bIncludeSec )
	{
		return null;
	}
	  
	public static String blm_mt2lt_format(String mtStr)
	{
		return null;
	}
	  
	public static String blm_mt2st_format(String mtStr)
	{
		return null;
	}
	  
	public static String blm_knots2kph_format(String knotStr)
	{
		return null;
	}
	  
	public static String blm_knots2mph_format(String knotStr)
	{
		return null;
	}
	  
	public static String blm_m2feet_format(String MStr)
	{
		return null;
	}
	  
	public static String blm_nm2km_format(double DistanceNM)
	{
		return null;
	}
	  
	public static String blm_tmpf2c_format(String strF)
	{
		return null;
	}
	  
	public static String blm_num2LatLon(double num, int type)
	{
		return null;
	}
	  
	public static double blm_LatLon2num(double d, double m, double s)
	{
		return 0.0;
	}
	  
	public static String blm_revertETATime(long time)
	{
		return null;
	}
	  
	public static String FormatCmpySvrType(int svrtype)
	{
		return null;
	}
	
	public static String strToLower(String str)
	{
		return null;
	}
	
	public static boolean compareNoCase(String strA, String strB)
	{
		return false;
	}

}
