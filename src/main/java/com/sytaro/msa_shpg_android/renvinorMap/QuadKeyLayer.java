package com.sytaro.msa_shpg_android.renvinorMap;

import com.renvinor.components.MapTile;
import com.renvinor.projections.Projection;
import com.renvinor.rasterlayers.TMSMapLayer;

/**
 * Raster layer of tiles addressed by quadkey (Bing maps): prefix + quadkey + suffix.
 */
public class QuadKeyLayer extends TMSMapLayer {
	public QuadKeyLayer(Projection projection, int minZoom, int maxZoom, int id, String prefix, String suffix) {
		super(projection, minZoom, maxZoom, id, prefix, "", suffix);
	}

	@Override
	protected String tileUrl(MapTile tile) {
		return location + quadKey(tile.x, tile.y, tile.zoom) + extension;
	}

	/**
	 * One digit per zoom level, from the top level down: 1 for the x bit, 2 for the y bit; rows
	 * counted from the north. Tile 3/5 at zoom 3 gives "213".
	 */
	static String quadKey(int x, int y, int zoom) {
		// Capacity is zoom because each level adds one digit; zoom 0 gives an empty key.
		StringBuilder key = new StringBuilder(zoom);
		for (int i = zoom; i > 0; i--) {
			// Bits are read from the highest down, so the first digit is the coarsest level and x
			// adds 1, y adds 2.
			int mask = 1 << (i - 1);
			int digit = 0;
			if ((x & mask) != 0) {
				digit += 1;
			}
			if ((y & mask) != 0) {
				digit += 2;
			}
			key.append(digit);
		}
		return key.toString();
	}
}
