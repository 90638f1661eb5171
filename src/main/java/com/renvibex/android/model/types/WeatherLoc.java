/*
 * Private-field record of seven Strings, each behind a get/set pair and null until set.
 */
package com.renvibex.android.model.types;

public class WeatherLoc {
	private String	dnam;					//地点名称	
	private String	tm;					//当地时间	
	/**
	 * lat and lon are text here, unlike the double coordinates in TVesselAISStatus and
	 * ShipBaseInfo, so map or distance code must parse them first.
	 */
	private String	lat;					//纬度	
	private String	lon;					//经度	
	private String	sunr;					//日出时间	
	private String	suns;					//日落时间	
	/**
	 * zone, like tm, sunr and suns, is text, so any time arithmetic among them needs parsing
	 * first.
	 */
	private String	zone;					//时区差
	public String getDnam() {
		return dnam;
	}
	public void setDnam(String dnam) {
		this.dnam = dnam;
	}
	public String getTm() {
		return tm;
	}
	public void setTm(String tm) {
		this.tm = tm;
	}
	public String getLat() {
		return lat;
	}
	public void setLat(String lat) {
		this.lat = lat;
	}
	public String getLon() {
		return lon;
	}
	public void setLon(String lon) {
		this.lon = lon;
	}
	public String getSunr() {
		return sunr;
	}
	public void setSunr(String sunr) {
		this.sunr = sunr;
	}
	public String getSuns() {
		return suns;
	}
	public void setSuns(String suns) {
		this.suns = suns;
	}
	public String getZone() {
		return zone;
	}
	public void setZone(String zone) {
		this.zone = zone;
	}
	
	
	
}
