package com.renvibex.android.model.types;

import java.util.ArrayList;

/**
 * A ship's particulars (reply 267). Gson fills the fields from the JSON keys of the same names;
 * the name history arrives under "his" as an array of arrays and is read by hand into
 * m_vecShipNameHistory. All values are text, as the ship screens show them.
 */
public class TShipBaseInfo {
	/**
	 * eid and mmsi are public and can be read directly as well as through the getters.
	 */
	public int eid;
	public String mmsi;
	private String id;
	private String name;
	private String imo;
	private String callsign;
	private String iso3;
	private String ctry;
	private String csociety;
	private String built;
	private String breadth;
	private String depth;
	private String draft;
	private String dwt;
	private String length;
	private String speed;
	private String status;
	private String typekey;
	private String typekey1;
	private String typename;
	private String regport;
	private String regportid;
	private String fltname;
	private ArrayList<TShipEngineDetail> engine = new ArrayList<TShipEngineDetail>();
	/**
	 * This list is public, and clear empties it in place rather than replacing it.
	 */
	public ArrayList<TShipNameOneHistory> m_vecShipNameHistory = new ArrayList<TShipNameOneHistory>();

	/**
	 * Resets eid to 0, the texts to empty and empties both lists in place.
	 */
	public void clear() {
		eid = 0;
		mmsi = "";
		id = "";
		name = "";
		imo = "";
		callsign = "";
		iso3 = "";
		ctry = "";
		csociety = "";
		built = "";
		breadth = "";
		depth = "";
		draft = "";
		dwt = "";
		length = "";
		speed = "";
		status = "";
		typekey = "";
		typekey1 = "";
		typename = "";
		regport = "";
		regportid = "";
		fltname = "";
		// Unlike CompanyObject.clear, both lists are emptied in place, so a list taken earlier
		// from getEngine or from the public field is emptied too.
		engine.clear();
		m_vecShipNameHistory.clear();
	}

	public String getMmsi() {
		return mmsi;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getImo() {
		return imo;
	}

	public String getCallsign() {
		return callsign;
	}

	public String getIso3() {
		return iso3;
	}

	public String getCtry() {
		return ctry;
	}

	public String getCsociety() {
		return csociety;
	}

	public String getBuilt() {
		return built;
	}

	public String getBreadth() {
		return breadth;
	}

	public String getDepth() {
		return depth;
	}

	public String getDraft() {
		return draft;
	}

	public String getDwt() {
		return dwt;
	}

	public String getLength() {
		return length;
	}

	public String getSpeed() {
		return speed;
	}

	public String getStatus() {
		return status;
	}

	public String getTypekey() {
		return typekey;
	}

	public String getTypekey1() {
		return typekey1;
	}

	public String getTypename() {
		return typename;
	}

	public String getRegport() {
		return regport;
	}

	public String getRegportid() {
		return regportid;
	}

	/**
	 * The getter's name differs from the field; fltname is the name that matches the JSON key.
	 */
	public String getM_FltName() {
		return fltname;
	}

	public ArrayList<TShipEngineDetail> getEngine() {
		return engine;
	}
}
