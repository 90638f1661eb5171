package com.sytaro.msa_shpg_android.renvinorMap;

import com.renvinor.components.MapTile;
import com.renvinor.projections.Projection;
import com.renvinor.rasterlayers.TMSMapLayer;

/**
 * Raster layer of Yahoo map tiles: prefix + "&x=" + x + "&y=" + row + "&z=" + (zoom + 1) + suffix.
 * Yahoo counts rows from the equator northwards, so the row is 2^zoom / 2 - 1 - y.
 */
public class YahooMapLayer extends TMSMapLayer {
	public YahooMapLayer(Projection projection, int minZoom, int maxZoom, int id, String prefix, String suffix) {
		super(projection, minZoom, maxZoom, id, prefix, "", suffix);
	}

	@Override
	protected String tileUrl(MapTile tile) {
		// At zoom 2 there are 4 rows: the northmost y=0 becomes row 1 and y=3 becomes row -2.
		int row = (1 << tile.zoom) / 2 - 1 - tile.y;
		return location + "&x=" + tile.x + "&y=" + row + "&z=" + (tile.zoom + 1) + extension;
	}
}
