package com.renvinor.renderers;

import com.renvinor.components.MapPos;
import com.renvinor.components.MapTile;

/**
 * Node of the tile quadtree the raster culling walks, with its bounds in internal coordinates.
 * Tile rows count from the north (y = 0 at the top), as in the usual web map tile schemes; x is
 * wrapped into the world, so the copies of the world left and right share tile ids.
 */
public class MapTileQuadTreeNode extends MapTile {
	/** Internal units: the world spans -500000..500000 on both axes. */
	private static final float WORLD_SIZE = 1000000.0f;

	public final float minX;
	public final float minY;
	public final float maxX;
	public final float maxY;
	public final float centerX;
	public final float centerY;
	/** Half the diagonal. */
	public final float radius;
	/** Child position in the parent: 0 top-left, 1 top-right, 2 bottom-right, 3 bottom-left. */
	public final int nodeType;
	/** Distance from the camera, set by the culling. */
	public float distance;

	public MapTileQuadTreeNode parent;
	public MapTileQuadTreeNode topLeft;
	public MapTileQuadTreeNode topRight;
	public MapTileQuadTreeNode bottomRight;
	public MapTileQuadTreeNode bottomLeft;

	/**
	 * Root tile (zoom 0) of the world, or of its copy worldOffset worlds to the right.
	 */
	public MapTileQuadTreeNode(int worldOffset) {
		// Tile x and y stay 0 for every offset, so all copies of the world share tile id 0.
		super(0, 0, 0, tileId(0, 0, 0));
		this.nodeType = 0;
		this.minX = -WORLD_SIZE / 2 + worldOffset * WORLD_SIZE;
		this.maxX = minX + WORLD_SIZE;
		this.minY = -WORLD_SIZE / 2;
		this.maxY = WORLD_SIZE / 2;
		this.centerX = (minX + maxX) / 2;
		this.centerY = (minY + maxY) / 2;
		this.radius = (float) (WORLD_SIZE * Math.sqrt(2) / 2);
	}

	/**
	 * Child tile of the given position in the parent.
	 */
	public MapTileQuadTreeNode(MapTileQuadTreeNode parent, int nodeType) {
		super(childX(parent, nodeType), childY(parent, nodeType), parent.zoom + 1,
				tileId(childX(parent, nodeType), childY(parent, nodeType), parent.zoom + 1));
		this.parent = parent;
		this.nodeType = nodeType;
		float halfX = (parent.maxX - parent.minX) / 2;
		float halfY = (parent.maxY - parent.minY) / 2;
		boolean right = nodeType == 1 || nodeType == 2;
		boolean bottom = nodeType == 2 || nodeType == 3;
		this.minX = right ? parent.centerX : parent.minX;
		this.maxX = minX + halfX;
		// Rows count from the north, so bottom children take the lower half of internal y. The
		// root's bottom-right child spans x 0..500000 and y -500000..0.
		this.maxY = bottom ? parent.centerY : parent.maxY;
		this.minY = maxY - halfY;
		this.centerX = (minX + maxX) / 2;
		this.centerY = (minY + maxY) / 2;
		this.radius = parent.radius / 2;
	}

	/**
	 * @return position (nodeType) of the child that contains the internal position
	 */
	public int getChildFromPoint(MapPos pos) {
		// A point on a centre line counts as right or top, matching the child bounds, whose right
		// and top halves start at the centre. Internal y grows north, so below the centre is
		// bottom.
		boolean right = pos.x >= centerX;
		boolean bottom = pos.y < centerY;
		if (bottom) {
			return right ? 2 : 3;
		}
		return right ? 1 : 0;
	}

	private static int childX(MapTileQuadTreeNode parent, int nodeType) {
		// Each level doubles the indices: child 3 of tile (1, 0) at zoom 1 is tile (2, 1) at zoom
		// 2.
		return parent.x * 2 + (nodeType == 1 || nodeType == 2 ? 1 : 0);
	}

	private static int childY(MapTileQuadTreeNode parent, int nodeType) {
		return parent.y * 2 + (nodeType == 2 || nodeType == 3 ? 1 : 0);
	}

	/**
	 * Tiles numbered level by level: all tiles of lower zooms come first, then row by row.
	 */
	static long tileId(int x, int y, int zoom) {
		// Lower zooms hold (4^zoom - 1) / 3 tiles, so zoom 2 starts at id 5 and its tile x=1, y=2
		// gets 5 + 2 * 4 + 1 = 14. n * n fits in a long up to zoom 31.
		long n = 1L << zoom;
		return ((n * n - 1) / 3) + y * n + x;
	}
}
