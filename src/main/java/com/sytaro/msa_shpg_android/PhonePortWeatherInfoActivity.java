/*
 * Shows port weather as a current-conditions panel plus a day and night forecast for one day at a
 * time. The forecast day is picked by index. refreshWeather posts its work to the UI thread, keeps
 * the given PortWeatherInfo, fills the current panel and then draws the forecast for the current
 * index. The left and right buttons move index within 0..max_day, shift the date label by one day
 * and redraw the forecast. Temperature and speed units are read from the default shared
 * preferences each time a value is formatted.
 */
package com.sytaro.msa_shpg_android;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.renvibex.android.model.types.PortWeatherInfo;
import com.renvibex.android.model.types.WeatherCurrentInfo;
import com.renvibex.android.model.types.WeatherDayInfo;
import com.renvibex.android.model.types.WeatherDayPart;
import com.renvibex.android.model.types.WeatherHead;
import com.sytaro.msa_shpg_android.tools.Utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class PhonePortWeatherInfoActivity extends Activity{
	/**
	 * Last non-null data handed to refreshWeather; while it is still null, showWeatherInfo draws
	 * nothing.
	 */
	private PortWeatherInfo weather;	
	
	private TextView temperature_dsp, weather_dsp, wind_dsp,humidity_dsp,
					 visibility_dsp, pressure_dsp, 
					 temperature_highest_dsp, weather_dsp_day, wind_dsp_day, humidity_dsp_day, sunrise_dsp, 
					 temperature_lowest_dsp, weather_dsp_night, wind_dsp_night, humidity_dsp_night, sunset_dsp;

	private ImageView weather_view, weather_view_day, weather_view_night;
	private ImageButton date_left, date_right;
	private TextView date_mid;
	
	/**
	 * Set at the end of onCreate, and reachable by other code through instance().
	 */
	private static PhonePortWeatherInfoActivity instance;
	SharedPreferences shp;
	
	/**
	 * Forecast entry on screen, where 0 is the first element of m_foreweather; the click handlers
	 * keep it within 0..max_day.
	 */
	private int index = 0;
	/**
	 * Last valid forecast index, set only by showWeatherInfo; it stays 0 until a forecast is
	 * drawn, so the right button does nothing before data arrives.
	 */
	private int max_day = 0;
	/**
	 * Both click handlers parse the label with this pattern and write it back, so the label must
	 * always hold text in this format.
	 */
	private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
	
	public static PhonePortWeatherInfoActivity instance() {return instance;}
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		shp = PreferenceManager.getDefaultSharedPreferences(this);
		setContentView(R.layout.phone_port_weather_info);
		
		
		temperature_dsp = (TextView)findViewById(R.id.temperature_dsp);
		weather_view = (ImageView)findViewById(R.id.weather_view);
		weather_dsp = (TextView)findViewById(R.id.weather_dsp);
		wind_dsp = (TextView)findViewById(R.id.wind_dsp);
		humidity_dsp = (TextView)findViewById(R.id.humidity_dsp);
		
		visibility_dsp = (TextView)findViewById(R.id.visibility_dsp);
		pressure_dsp = (TextView)findViewById(R.id.pressure_dsp);
		
		temperature_highest_dsp = (TextView)findViewById(R.id.temperature_highest_dsp);
		weather_view_day = (ImageView)findViewById(R.id.weather_view_day);
		weather_dsp_day = (TextView)findViewById(R.id.weather_dsp_day);
		wind_dsp_day = (TextView)findViewById(R.id.wind_dsp_day);
		humidity_dsp_day = (TextView)findViewById(R.id.humidity_dsp_day);
		sunrise_dsp = (TextView)findViewById(R.id.sunrise_dsp);
		
		temperature_lowest_dsp = (TextView)findViewById(R.id.temperature_lowest_dsp);
		weather_view_night = (ImageView)findViewById(R.id.weather_view_night);
		weather_dsp_night = (TextView)findViewById(R.id.weather_dsp_night);
		wind_dsp_night = (TextView)findViewById(R.id.wind_dsp_night);
		humidity_dsp_night = (TextView)findViewById(R.id.humidity_dsp_night);
		sunset_dsp = (TextView)findViewById(R.id.sunset_dsp);
				
		date_left = (ImageButton)findViewById(R.id.date_left);
		date_mid = (TextView)findViewById(R.id.date_mid);
		date_right = (ImageButton)findViewById(R.id.date_right);

		// The label starts at the device's current date while index starts at 0, and the buttons
		// then move the two together.
		Date date = new Date();		
		String str_date = sdf.format(date);
		date_mid.setText(str_date);	
		
		date_left.setOnClickListener(leftClick);
		date_right.setOnClickListener(rightClick);
		
		// Published only after every view is bound, so callers that reach the activity through
		// instance() find the views set.
		instance = this;
	}


	/**
	 * Can be called from any thread because the body runs through runOnUiThread. A null argument
	 * is ignored and the previous data stays. The current panel is filled only when m_currweather
	 * is present.
	 */
	public void refreshWeather(final PortWeatherInfo weatherInfo){
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(weatherInfo != null) {
					weather = weatherInfo;
					
					WeatherCurrentInfo weather_curr = weather.m_currweather;
					WeatherHead weather_head = weather.m_weatherhead;
					
					if(weather_curr != null) {
						temperature_dsp.setText(showTmpAndUnit(weather_curr.getTmp()));
						Drawable icon = PhonePortWeatherInfoActivity.instance().getResources()            
								.getDrawable(Utils.getImage(getWeatherIcon(weather_curr.getIcon())));
						  weather_view.setImageDrawable(icon);
					
						  weather_dsp.setText(weather_curr.getT());
						  wind_dsp.setText(weather_curr.getWind_t() + " " + 
								 showSpdAndUnit(weather_curr.getWind_s()));
						  humidity_dsp.setText(weather_curr.getHmid() + "%");
						  // The units for visibility and pressure come from the head block, not
						  // from the current reading.
						  visibility_dsp.setText(weather_curr.getVis() + " " + weather_head.getUd());
						  
						  pressure_dsp.setText(weather_curr.getBar_r() + " " + weather_head.getUp() + " " + weather_curr.getBar_d());
					}
					// Redraws the day at the index kept across refreshes, so new data does not
					// reset the day the user picked.
					showWeatherInfo(index);
				}
			}
		});
	}
	
	/**
	 * Builds a drawable name from an icon code, with one-digit codes 1..9 padded to two digits.
	 * For example "3" gives "weather_03", "12" gives "weather_12", "0" gives "weather_0", and "05"
	 * parses to 5 and gives "weather_005".
	 */
	private String getWeatherIcon(String strIcon){
		int nIcon = 0;
		// Non-numeric icon codes keep nIcon at 0 and are used unpadded
		try{
			nIcon = Integer.valueOf(strIcon);
		}catch(Exception e) {;}
		catch(Throwable e) {;}
		if(nIcon > 0 && nIcon <= 9) {
			return "weather_0" + strIcon;
		} else {
			return "weather_" + strIcon;
		}
	}
	
	/**
	 * Does nothing when there is no data or forecast list, or when nDay is outside the list. The
	 * day part fills the highest temperature and sunrise, and the night part fills the lowest
	 * temperature and sunset. A null part leaves its views showing whatever they showed before.
	 */
	private void showWeatherInfo(int nDay){
		if(weather != null){
			ArrayList<WeatherDayInfo> weather_fore = weather.m_foreweather;
			if(weather_fore !=null && nDay >=0 && nDay < weather_fore.size()) {
				// For a forecast of 5 entries, max_day becomes 4.
				max_day = weather_fore.size() - 1;
				if(weather_fore.get(nDay) != null) {				
					WeatherDayPart weather_day = weather_fore.get(nDay).m_daypart;
					WeatherDayPart weather_night = weather_fore.get(nDay).m_nightpart;
					
					if(weather_day != null) {
						temperature_highest_dsp.setText(showTmpAndUnit(weather_day.getTemp()));
						Drawable icon = getResources()  
								.getDrawable(Utils.getImage(getWeatherIcon(weather_day.getIcon())));
						weather_view_day.setImageDrawable(icon);
						weather_dsp_day.setText(weather_day.getT());
						humidity_dsp_day.setText(weather_day.getHmid()+"%");
						wind_dsp_day.setText(weather_day.getWind_t() + " " + 
								showSpdAndUnit(weather_day.getWind_s()));
						sunrise_dsp.setText(weather_day.getSuntime());
					}
					
					if(weather_night != null) {
						temperature_lowest_dsp.setText(showTmpAndUnit(weather_night.getTemp()));
						Drawable icon = getResources()  
								.getDrawable(Utils.getImage(getWeatherIcon(weather_night.getIcon())));
						weather_view_night.setImageDrawable(icon);
						weather_dsp_night.setText(weather_night.getT());
						humidity_dsp_night.setText(weather_night.getHmid()+"%");
						wind_dsp_night.setText(weather_night.getWind_t() + " " + 
								showSpdAndUnit(weather_night.getWind_s()));
						sunset_dsp.setText(weather_night.getSuntime());					
					}						
				}
			}
		}
	}
	
	/**
	 * At index 0 the click is ignored; otherwise the date moves back one day and the earlier
	 * forecast is drawn.
	 */
	View.OnClickListener leftClick = new View.OnClickListener() {
		public void onClick(View v) {
			if (index > 0 ){
				index -= 1;
				try {
					Date date;
						date = sdf.parse(date_mid.getText().toString());
						// The shown date is parsed back from the label and moved by one calendar
						// day, so it stays in step with index only while both buttons move by
						// exactly one.
						Calendar cal = Calendar.getInstance();
						cal.setTime(date);
						cal.add(Calendar.DATE, -1);
						date_mid.setText(sdf.format(cal.getTime()));
					showWeatherInfo(index);
				} catch (ParseException e) {
					e.printStackTrace();
				}
			}			
		}
	};
	
	/**
	 * Steps forward only while index is below max_day. With max_day 4 and index 3, a click sets
	 * index to 4, moves the label one day later and draws entry 4; further clicks do nothing.
	 */
	View.OnClickListener rightClick = new View.OnClickListener() {
		public void onClick(View v) {
			if (index < max_day ){
				index += 1;
				try {
					Date date;
						date = sdf.parse(date_mid.getText().toString());
						Calendar cal = Calendar.getInstance();
						cal.setTime(date);
						cal.add(Calendar.DATE, 1);
						date_mid.setText(sdf.format(cal.getTime()));
					showWeatherInfo(index);
				} catch (ParseException e) {
					e.printStackTrace();
				}
			}
		}
	};
	
	/**
	 * Returns null for null input. The "unittemp" preference is stored as a string and parsed as
	 * an int, so a non-numeric value throws NumberFormatException. With the default "0" the raw
	 * value gets "°F"; any other number sends it through Utils.blm_tmpf2c_format and labels it
	 * "°C".
	 */
	private String showTmpAndUnit(String strF) {
		String s = null;
		if(strF != null) {
			int nunit = Integer.parseInt(shp.getString("unittemp", "0"));
			if(nunit == 0) {
				s = strF + "°F";
			} else {
				s = Utils.blm_tmpf2c_format(strF) + "°C";
			}
		}
		return s;
	}
	
	/**
	 * Returns null for null input. With "unitspeed" at 1 the value is converted by
	 * Utils.blm_knots2kph_format and labelled KPH, and at 2 by Utils.blm_knots2mph_format and
	 * labelled MPH. Any other number, including the default 0, keeps the raw value with "kts", so
	 * "10" gives "10 kts".
	 */
	private String showSpdAndUnit(String speed){
		String s = null;
		if(speed != null) {
			int nunit = Integer.parseInt(shp.getString("unitspeed", "0"));
			String speedunit = "kts";
			if(nunit == 1){
				speedunit = "KPH";
				speed = Utils.blm_knots2kph_format(speed);
			}
			else if(nunit == 2){
				speedunit = "MPH";
				speed = Utils.blm_knots2mph_format(speed);
			}
			s = speed + " " + speedunit;
		}
		return s;
	}
	
	
}
