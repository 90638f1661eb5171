package com.sytaro.msa_shpg_android.renvinorMap;

import com.renvinor.components.MapTile;
import com.renvinor.projections.Projection;
import com.renvinor.rasterlayers.TMSMapLayer;

/**
 * Raster layer of Google map tiles: prefix + "&x=" + x + "&y=" + y + "&z=" + zoom + suffix, rows
 * counted from the north.
 */
public class GoogleMapLayer extends TMSMapLayer {
	public GoogleMapLayer(Projection projection, int minZoom, int maxZoom, int id, String prefix, String suffix) {
		super(projection, minZoom, maxZoom, id, prefix, "", suffix);
	}

	@Override
	protected String tileUrl(MapTile tile) {
		// Tile 3/5 at zoom 3, prefix P and suffix S gives P&x=3&y=5&z=3S; the middle constructor
		// argument stays empty.
		return location + "&x=" + tile.x + "&y=" + tile.y + "&z=" + tile.zoom + extension;
	}
}
