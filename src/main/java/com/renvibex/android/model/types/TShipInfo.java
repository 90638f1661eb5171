package com.renvibex.android.model.types;

/**
 * One ship of a search reply (257, JSON keys as the field names); state is an AIS_STATUS value.
 */
public class TShipInfo {
	private String mmsi;
	public String name;
	private String imo;
	/**
	 * state is 0 until it is set.
	 */
	public int state;
	private String lasttm;

	public String getMmsi() {
		return mmsi;
	}

	public String getName() {
		return name;
	}

	public String getImo() {
		return imo;
	}

	public int getState() {
		return state;
	}

	public String getLasttm() {
		return lasttm;
	}
}
