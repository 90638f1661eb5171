package com.renvinor.components;

/**
 * Map tile address: column x, row y, zoom level, and a tile id unique within a layer.
 */
public class MapTile {
	public final int x;
	public final int y;
	public final int zoom;
	/**
	 * TMSMapLayer adds the layer's tile id offset to this before using it as a cache key.
	 */
	public final long id;

	public MapTile(int x, int y, int zoom, long id) {
		this.x = x;
		this.y = y;
		this.zoom = zoom;
		this.id = id;
	}
}
