/*
 * Plain data holder for a port: its id, English and Chinese names, ISO3 code and a float longitude
 * and latitude, filled through the setters.
 */
package com.sytaro.msa_shpg_android.model;

public class BlmSearchPort {
	private String portid;
	private String portname_en;
	private String portname_cn;
	private String portiso3;
	private float lon;
	private float lat;

	public String getPortid() {
		return portid;
	}

	public void setPortid(String portid) {
		this.portid = portid;
	}

	public String getPortname_en() {
		return portname_en;
	}

	public void setPortname_en(String portname_en) {
		this.portname_en = portname_en;
	}

	public void setPortname_cn(String portname_cn) {
		this.portname_cn = portname_cn;
	}

	public String getPortiso3() {
		return portiso3;
	}

	public void setPortiso3(String portiso3) {
		this.portiso3 = portiso3;
	}

	public float getLon() {
		return lon;
	}

	public void setLon(float lon) {
		this.lon = lon;
	}

	public float getLat() {
		return lat;
	}

	public void setLat(float lat) {
		this.lat = lat;
	}

	// The autocomplete list shows and filters ports by this text.
	@Override
	public String toString() {
		// Returns null if setPortname_en was never called, so a port without an English name shows
		// as null.
		return portname_en;
	}
}
