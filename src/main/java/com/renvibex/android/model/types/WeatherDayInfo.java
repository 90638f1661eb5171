/*
 * Pairs two WeatherDayPart objects, both created by the constructor so neither starts null.
 */
package com.renvibex.android.model.types;

public class WeatherDayInfo {
	public WeatherDayPart m_daypart;
	public WeatherDayPart m_nightpart;
	
	public WeatherDayInfo(){
		m_daypart = new WeatherDayPart();
		m_nightpart = new WeatherDayPart();
	}
}
