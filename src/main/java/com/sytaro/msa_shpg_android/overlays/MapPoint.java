package com.sytaro.msa_shpg_android.overlays;

/**
 * A point given as longitude and latitude, or as x and y when it holds base-projection units
 * (see BLMMapOperation.transform).
 */
public class MapPoint {
	private final double lon;
	private final double lat;

	/**
	 * Values are stored as given with no range check, so projected x and y fit too.
	 */
	public MapPoint(double lon, double lat) {
		this.lon = lon;
		this.lat = lat;
	}

	public double getLon() {
		return lon;
	}

	public double getLat() {
		return lat;
	}
}
