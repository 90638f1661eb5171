package com.renvinor.tasks;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.renvinor.components.Components;
import com.renvinor.rasterlayers.RasterLayer;
import com.renvinor.renderers.MapTileQuadTreeNode;

/**
 * Loads a tile from the persistent cache into the memory caches, or else asks the layer to
 * fetch it. The tile counts as being retrieved from construction until this task is done or
 * dropped; a fetch started from here is then the layer's own.
 */
public class CacheFetchTileTask implements Task {
	private final MapTileQuadTreeNode tile;
	private final RasterLayer layer;
	private final long tileId;
	private final Components components;

	public CacheFetchTileTask(MapTileQuadTreeNode tile, RasterLayer layer) {
		this.tile = tile;
		this.layer = layer;
		// The layer offset keeps tile ids of different raster layers apart in the shared caches.
		this.tileId = layer.getTileIdOffset() + tile.id;
		this.components = layer.getComponents();
		if (components != null) {
			// Marked here, not in run, so the tile counts as being retrieved while the task still
			// waits in the queue.
			components.retrievingTiles.add(tileId);
		}
	}

	@Override
	public void run() {
		// Without components nothing was marked, and neither the caches nor the layer are touched.
		if (components == null) {
			return;
		}
		Bitmap bitmap = null;
		try {
			byte[] data = components.persistentCache.get(tileId);
			if (data != null) {
				BitmapFactory.Options options = new BitmapFactory.Options();
				// Decode at the stored pixel size, with no density scaling.
				options.inScaled = false;
				bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
			}
			if (bitmap != null) {
				components.compressedMemoryCache.add(tileId, data);
				components.textureMemoryCache.add(tileId, bitmap);
				components.mapRenderers.getMapRenderer().requestRenderView();
			}
		} finally {
			// In finally, so a failing decode or cache add still clears the mark.
			components.retrievingTiles.remove(tileId);
		}
		// The fetch starts only after the mark is cleared; from here on the layer tracks it.
		if (bitmap == null) {
			layer.fetchTile(tile);
		}
	}

	@Override
	public boolean isCancelable() {
		return true;
	}

	@Override
	public void cancel() {
		// The task will not run, so the mark must be cleared here or the tile stays marked as
		// being retrieved.
		if (components != null) {
			components.retrievingTiles.remove(tileId);
		}
	}
}
