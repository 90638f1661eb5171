package com.sytaro.msa_shpg_android.renvinorMap;

import com.renvinor.projections.Projection;
import com.renvinor.rasterlayers.TMSMapLayer;

/**
 * Raster layer of the Sytaro map server: prefix + zoom + "/" + x + "/" + y + suffix, rows
 * counted from the north.
 */
public class SytaroMapLayer extends TMSMapLayer {
	public SytaroMapLayer(Projection projection, int minZoom, int maxZoom, int id, String prefix, String suffix) {
		// There is no tileUrl override, so the address is prefix, zoom/x/y and suffix as given
		// here.
		super(projection, minZoom, maxZoom, id, prefix, "/", suffix);
	}
}
