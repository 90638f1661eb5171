/*
 * Port record of one int and eleven String fields with plain accessors. There is no constructor,
 * so the strings start as null until clear() or the setters fill them. Latitude and longitude are
 * kept as text and are not parsed here.
 */
package com.renvibex.android.model.types;

public class PortObject {
	private	int		eid;
	private	String	id;
	private	String	na;
	private	String	iso;
	private	String	cno;
	private	String	tz;
	private	String	lat;
	private	String	lon;
	private	String	compid;
	private	String	compna;
	private	String	aliasid;
	private	String	ternum;
	/**
	 * Resets eid to 0 and every String to an empty string. Call it after construction or before
	 * reusing an instance so getters return "" instead of null.
	 */
	public void clear(){ 
		this.eid=0;
		this.id="";
		this.na="";
		this.iso="";
		this.cno="";
		this.tz="";
		this.lat="";
		this.lon="";
		this.compid="";
		this.compna="";
		this.aliasid="";
		this.ternum="";
		
	}

	public int getEid() {
		return eid;
	}

	public void setEid(int eid) {
		this.eid = eid;
	}
	
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getNa() {
		return na;
	}

	public void setNa(String na) {
		this.na = na;
	}

	public String getIso() {
		return iso;
	}

	public void setIso(String iso) {
		this.iso = iso;
	}

	public String getCno() {
		return cno;
	}

	public void setCno(String cno) {
		this.cno = cno;
	}

	public String getTz() {
		return tz;
	}

	public void setTz(String tz) {
		this.tz = tz;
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

	public String getCompid() {
		return compid;
	}

	public void setCompid(String compid) {
		this.compid = compid;
	}

	public String getCompna() {
		return compna;
	}

	public void setCompna(String compna) {
		this.compna = compna;
	}

	public String getAliasid() {
		return aliasid;
	}

	public void setAliasid(String aliasid) {
		this.aliasid = aliasid;
	}

	public String getTernum() {
		return ternum;
	}

	public void setTernum(String ternum) {
		this.ternum = ternum;
	}
}
