package com.renvinor.projections;

import com.renvinor.components.Bounds;

/**
 * Spherical Web Mercator (EPSG:3857), the projection of the usual web map tiles. Units are
 * metres; the world spans -20037508.34..20037508.34 on both axes.
 */
public class EPSG3857 extends Projection {
	private static final double HALF_WORLD = 20037508.34;

	public EPSG3857() {
		// Top is +HALF_WORLD and bottom -HALF_WORLD, so width and height are both 40075016.68.
		super("EPSG:3857", new Bounds(-HALF_WORLD, HALF_WORLD, HALF_WORLD, -HALF_WORLD));
	}

	@Override
	public String name() {
		return "EPSG:3857";
	}
}
