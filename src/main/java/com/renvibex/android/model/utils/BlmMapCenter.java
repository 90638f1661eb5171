package com.renvibex.android.model.utils;

/**
 * A map extent in degrees: lower-left corner lb, upper-right corner rt, a center point and a
 * zoom level (-1 when unknown).
 */
public class BlmMapCenter {

	public static class LonLat {
		public double lon;
		public double lat;
	}

	public LonLat lb = new LonLat();
	public LonLat rt = new LonLat();
	public LonLat lonlat = new LonLat();
	/**
	 * -1 means the zoom is unknown, so check for it before using zoom as a level.
	 */
	public int zoom = -1;

	/**
	 * True when the point lies in the box lb..rt, edges included. The box does not wrap at the
	 * dateline.
	 */
	public boolean contains(double lon, double lat) {
		// With lb (100,0) and rt (120,30), the point (120,30) is inside but (120.1,30) is not.
		return lon >= lb.lon && lon <= rt.lon && lat >= lb.lat && lat <= rt.lat;
	}
}
