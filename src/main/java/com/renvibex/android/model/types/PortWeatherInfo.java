/*
 * Groups a weather header, a location, the current conditions and a list of daily forecasts, all
 * created in the constructor so none start null.
 */
package com.renvibex.android.model.types;

import java.util.ArrayList;

public class PortWeatherInfo {

    public WeatherHead m_weatherhead ;
    public WeatherLoc m_weatherloc;
    public WeatherCurrentInfo m_currweather;
    public ArrayList<WeatherDayInfo> m_foreweather;
    public PortWeatherInfo()
    {
        m_weatherhead = new WeatherHead();
        m_weatherloc = new WeatherLoc();
        m_currweather = new WeatherCurrentInfo();
        m_foreweather = new ArrayList<WeatherDayInfo>();
    }

	/**
	 * Empties only the forecast list; the header, location and current-weather objects are kept as
	 * they are.
	 */
	public void clear() {
		m_foreweather.clear();
	}
}
