package com.renvinor.utils;

/**
 * TILE_ID_OFFSET = 2^52 gives each raster layer 2^52 tile ids before ranges overlap.
 * HALF_FOV_TAN_Y = tan 30° ≈ 0.577.
 */
public class Const {
	/** ln(0.5): log(d / d0) / LOG_E_05 is the zoom level at which the camera distance halves d0 that many times. */
	public static final float LOG_E_05 = (float) Math.log(0.5);

	/** Vertical field of view of the map camera, degrees. */
	private static final double FOV_Y_DEG = 60;

	/**
	 * Half height of the view at distance 1 along the view direction: tan(FOV_Y / 2). The far plane
	 * at distance d spans d * HALF_FOV_TAN_Y up and down from its centre.
	 */
	public static final double HALF_FOV_TAN_Y = Math.tan(Math.toRadians(FOV_Y_DEG / 2));

	/** Step between the tile id ranges of raster layers: layer id * TILE_ID_OFFSET + tile id. */
	public static final long TILE_ID_OFFSET = 1L << 52;
}
