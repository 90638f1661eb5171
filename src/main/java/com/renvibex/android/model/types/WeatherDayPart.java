/*
 * Private-field record of eleven String values, each behind a get/set pair; WeatherDayInfo holds
 * one instance as m_daypart and another as m_nightpart. No field has an initializer, so every
 * getter returns null until its setter has run, and the two instances are filled separately.
 */
package com.renvibex.android.model.types;

public class WeatherDayPart {
	private String temp 	;			//最高/最低温度
	private String suntime 	;			//昼夜时长
	private String icon 	;			//天气图标	
	private String t 		;			//天气描述	
	/**
	 * wind_s, wind_gust, wind_d and wind_t match the names in WeatherCurrentInfo but are separate
	 * fields with no link between the two classes.
	 */
	private String wind_s 	;			//风速	
	private String wind_gust 	;			//阵风	
	private String wind_d 	;			//风向	
	private String wind_t 	;			//风向	
	private String bt 		;			//气压	
	/**
	 * Like every value here, ppcp and hmid are text, so arithmetic on them needs a parse that can
	 * fail on null or blank input.
	 */
	private String ppcp 	;			//降雨概率	
	private String hmid 	;			//相对湿度	
	
	
	public String getTemp() {
		return temp;
	}
	public void setTemp(String temp) {
		this.temp = temp;
	}
	public String getSuntime() {
		return suntime;
	}
	public void setSuntime(String suntime) {
		this.suntime = suntime;
	}
	public String getIcon() {
		return icon;
	}
	public void setIcon(String icon) {
		this.icon = icon;
	}
	public String getT() {
		return t;
	}
	public void setT(String t) {
		this.t = t;
	}
	public String getWind_s() {
		return wind_s;
	}
	public void setWind_s(String wind_s) {
		this.wind_s = wind_s;
	}
	public String getWind_gust() {
		return wind_gust;
	}
	public void setWind_gust(String wind_gust) {
		this.wind_gust = wind_gust;
	}
	public String getWind_d() {
		return wind_d;
	}
	public void setWind_d(String wind_d) {
		this.wind_d = wind_d;
	}
	public String getWind_t() {
		return wind_t;
	}
	public void setWind_t(String wind_t) {
		this.wind_t = wind_t;
	}
	public String getBt() {
		return bt;
	}
	public void setBt(String bt) {
		this.bt = bt;
	}
	public String getPpcp() {
		return ppcp;
	}
	public void setPpcp(String ppcp) {
		this.ppcp = ppcp;
	}
	public String getHmid() {
		return hmid;
	}
	public void setHmid(String hmid) {
		this.hmid = hmid;
	}

}
