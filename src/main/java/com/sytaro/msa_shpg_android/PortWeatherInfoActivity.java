/*
 * Shows a port's weather: current conditions at the top, and below them the day and night parts of
 * one forecast day, with left and right buttons stepping through the forecast days. Data arrives
 * through refreshWeather, which may be called from any thread and posts its work to the UI thread.
 * It keeps the object in weather, fills the current block, and then has showWeatherInfo draw the
 * forecast day at index. index, max_day and the date label are shared state that the two button
 * listeners change together, and max_day stays 0 until showWeatherInfo has run against a forecast
 * list. Temperatures and speeds pass through helpers that read the user's unit choices from
 * default shared preferences.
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

public class PortWeatherInfoActivity extends Activity{
	/**
	 * Set as the last step of onCreate, once every view field is bound; refreshWeather also loads
	 * the current icon's resources through it.
	 */
	private static PortWeatherInfoActivity instance;
	private PortWeatherInfo weather;
	/**
	 * Forecast day shown, 0 being the first entry of m_foreweather; the buttons keep it between 0
	 * and max_day.
	 */
	private int index=0;
	/**
	 * Last valid forecast index, set by showWeatherInfo to the list size minus one; with 5
	 * forecast days it is 4, so the right button stops at index 4.
	 */
	private int max_day=0;
	/**
	 * The same pattern formats the label and parses it back, so the label text is the date the
	 * buttons step from; onCreate starts it at today's date whatever day the forecast begins on.
	 */
	private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
	SharedPreferences shp;
	private ImageView weather_view;
	private ImageView weather_view_day;
	private ImageView weather_view_night;
	private TextView temperature_dsp;
	private TextView weather_dsp;
	private TextView wind_dsp;
	private TextView humidity_dsp;
	private TextView visibility_dsp;
	private TextView pressure_dsp;
	private TextView temperature_highest_dsp;
	private TextView weather_dsp_day;
	private TextView wind_dsp_day;
	private TextView humidity_dsp_day;
	private TextView sunrise_dsp;
	private TextView temperature_lowest_dsp;
	private TextView weather_dsp_night;
	private TextView wind_dsp_night;
	private TextView humidity_dsp_night;
	private TextView sunset_dsp;
	private ImageButton date_left;
	private TextView date_mid;
	private ImageButton date_right;
	public static PortWeatherInfoActivity instance(){
		return instance;
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		shp= PreferenceManager.getDefaultSharedPreferences(this);
		setContentView(R.layout.port_weather_info);
		temperature_dsp=(TextView)findViewById(R.id.temperature_dsp);
		weather_view=(ImageView)findViewById(R.id.weather_view);
		weather_dsp=(TextView)findViewById(R.id.weather_dsp);
		wind_dsp=(TextView)findViewById(R.id.wind_dsp);
		humidity_dsp=(TextView)findViewById(R.id.humidity_dsp);
		visibility_dsp=(TextView)findViewById(R.id.visibility_dsp);
		pressure_dsp=(TextView)findViewById(R.id.pressure_dsp);
		temperature_highest_dsp=(TextView)findViewById(R.id.temperature_highest_dsp);
		weather_view_day=(ImageView)findViewById(R.id.weather_view_day);
		weather_dsp_day=(TextView)findViewById(R.id.weather_dsp_day);
		wind_dsp_day=(TextView)findViewById(R.id.wind_dsp_day);
		humidity_dsp_day=(TextView)findViewById(R.id.humidity_dsp_day);
		sunrise_dsp=(TextView)findViewById(R.id.sunrise_dsp);
		temperature_lowest_dsp=(TextView)findViewById(R.id.temperature_lowest_dsp);
		weather_view_night=(ImageView)findViewById(R.id.weather_view_night);
		weather_dsp_night=(TextView)findViewById(R.id.weather_dsp_night);
		wind_dsp_night=(TextView)findViewById(R.id.wind_dsp_night);
		humidity_dsp_night=(TextView)findViewById(R.id.humidity_dsp_night);
		sunset_dsp=(TextView)findViewById(R.id.sunset_dsp);
		date_left=(ImageButton)findViewById(R.id.date_left);
		date_mid=(TextView)findViewById(R.id.date_mid);
		date_right=(ImageButton)findViewById(R.id.date_right);
		Date date=new Date();
		String str_date=sdf.format(date);
		date_mid.setText(str_date);
		date_left.setOnClickListener(leftClick);
		date_right.setOnClickListener(rightClick);
		instance=this;
	}
    View.OnClickListener leftClick=new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if(index>0){
				index--;
				Date date;
				try {
					date = sdf.parse(date_mid.getText().toString());
					// Steps the label back one calendar day. The index only changes after passing
					// the bound check, so the label and index move together.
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
	 * Mirror of leftClick, one day forward; before any forecast has loaded, max_day is 0, so a
	 * click does nothing.
	 */
	View.OnClickListener rightClick=new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if(index<max_day){
				index++;
				Date date;
				try {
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
	public void refreshWeather(final PortWeatherInfo weatherInfo){
		PortWeatherInfoActivity.this.runOnUiThread(new Runnable(){

			@Override
			public void run() {
				// A null argument is ignored, leaving the last weather and the views as they were.
				if(null!=weatherInfo){
					weather=weatherInfo;
					WeatherCurrentInfo weather_curr=weather.m_currweather;
					WeatherHead weather_head=weather.m_weatherhead;
					if(null!=weather_curr){
						temperature_dsp.setText(showTmpAndUnit(weather_curr.getTmp()));
						Drawable icon = instance().getResources().getDrawable(Utils.getImage(getWeatherIcon(weather_curr.getIcon())));
						weather_view.setImageDrawable(icon);
						weather_dsp.setText(weather_curr.getT());
						wind_dsp.setText(weather_curr.getWind_t()+" "+showSpdAndUnit(weather_curr.getWind_s()));
						humidity_dsp.setText(weather_curr.getHmid()+"%");
						// Visibility and pressure take their units from the weather head rather
						// than from the current block.
						visibility_dsp.setText(weather_curr.getVis()+" "+weather_head.getUd());
						pressure_dsp.setText(weather_curr.getBar_r()+" "+weather_head.getUp()+" "+weather_curr.getBar_d());
					}
					// Redraws the forecast part for the day already chosen, which also sets
					// max_day the first time data arrives.
					showWeatherInfo(index);
				}
			}
			
		});
		
	}
	/**
	 * Builds a drawable name for Utils.getImage: a number from 1 to 9 gets a leading zero, so "7"
	 * gives "weather_07" and "12" gives "weather_12"; text that does not parse leaves nIcon at 0
	 * and is appended unchanged.
	 */
	private String getWeatherIcon(String strIcon){
		int nIcon=0;					
	    try{
	    	nIcon=Integer.valueOf(strIcon);	    	
	    }catch(Exception e){
	    }catch(Throwable e){
	    }
	    
	    if((nIcon>0) && (nIcon<=9))
	    	return "weather_0"+strIcon;
	    else
	    	return "weather_"+strIcon;
	}
	private void showWeatherInfo(int nDay){
		if(null==weather)
			return;
		ArrayList<WeatherDayInfo> weather_fore=weather.m_foreweather;
		if(null==weather_fore)
			return;
		// Out-of-range days are ignored, and max_day below is only updated once a day inside the
		// list is asked for.
		if(nDay<0||nDay>=weather_fore.size())
			return;
		max_day=weather_fore.size()-1;
		if(null==weather_fore.get(nDay))
			return;
		WeatherDayPart weather_day=weather_fore.get(nDay).m_daypart;
		WeatherDayPart weather_night=weather_fore.get(nDay).m_nightpart;
		if(null!=weather_day){
			temperature_highest_dsp.setText(showTmpAndUnit(weather_day.getTemp()));
			Drawable icon = this.getResources().getDrawable(Utils.getImage(getWeatherIcon(weather_day.getIcon())));
			weather_view_day.setImageDrawable(icon);
			weather_dsp_day.setText(weather_day.getT());
			humidity_dsp_day.setText(weather_day.getHmid()+"%");
			wind_dsp_day.setText(weather_day.getWind_t()+" "+showSpdAndUnit(weather_day.getWind_s()));
			sunrise_dsp.setText(weather_day.getSuntime());
		}
		if(null!=weather_night){
			temperature_lowest_dsp.setText(showTmpAndUnit(weather_night.getTemp()));
			Drawable icon = this.getResources().getDrawable(Utils.getImage(getWeatherIcon(weather_night.getIcon())));
			weather_view_night.setImageDrawable(icon);
			weather_dsp_night.setText(weather_night.getT());
			humidity_dsp_night.setText(weather_night.getHmid()+"%");
			wind_dsp_night.setText(weather_night.getWind_t()+" "+showSpdAndUnit(weather_night.getWind_s()));
			sunset_dsp.setText(weather_night.getSuntime());
		}			
	}
	/**
	 * Returns null for null input; preference "unittemp" of "0", the default, keeps the value as
	 * Fahrenheit, so "68" gives "68°F", and any other number converts it with
	 * Utils.blm_tmpf2c_format and appends °C.
	 */
	private String showTmpAndUnit(String strF){
		  String s=null;
		  if(null!=strF){
			  int nunit=Integer.parseInt(shp.getString("unittemp", "0"));
			  if(nunit==0){
				  s=strF+"°"+"F";
			  }else{
				  s=Utils.blm_tmpf2c_format(strF)+"°"+"C";
			  }
		  }
		  return s;
	  }
	  /**
	   * Speeds are taken to be in knots; preference "unitspeed" 1 converts to kilometres per hour
	   * and 2 to miles per hour, while 0, the default, or any other number keeps knots, so "10"
	   * gives "10 kts"; null input returns null.
	   */
	  private String showSpdAndUnit(String speed){
		  String s=null;
		  if(null!=speed){
			  String speedunit="kts";
			  int nunit=Integer.parseInt(shp.getString("unitspeed", "0"));
			  if(nunit==1){
				  speedunit="KPH";
				  speed=Utils.blm_knots2kph_format(speed);				  
			  }
			  else if(nunit==2) {
				  speedunit="MPH";
				  speed=Utils.blm_knots2mph_format(speed);				  
			  }
			  s=speed+" "+speedunit;
		  }
		  return s;
	  }
}
