package com.renvinor.components;

import com.renvinor.cache.CompressedMemoryCache;
import com.renvinor.cache.PersistentCache;
import com.renvinor.cache.TextureMemoryCache;
import com.renvinor.layers.Layers;
import com.renvinor.renderers.MapRenderers;
import com.renvinor.tasks.CancelableThreadPoolExecutor;

import java.util.HashSet;
import java.util.Set;

/**
 * Everything a map view works with: caches, task pools, layers, options, constraints and the
 * renderer. Can be kept over an activity restart and handed to a new MapView.
 */
public class Components {
	/**
	 * Full tile ids of the tiles being fetched, so a tile is not requested twice.
	 */
	public static class RetrievingTileSet {
		/**
		 * Guarded by the methods' lock: ids are added when a fetch task is made and removed on the
		 * pool threads.
		 */
		private final Set<Long> tileIds = new HashSet<Long>();

		public synchronized boolean contains(long tileId) {
			return tileIds.contains(tileId);
		}

		public synchronized void add(long tileId) {
			tileIds.add(tileId);
		}

		public synchronized void remove(long tileId) {
			tileIds.remove(tileId);
		}
	}

	public final TextureMemoryCache textureMemoryCache = new TextureMemoryCache();
	public final CompressedMemoryCache compressedMemoryCache = new CompressedMemoryCache();
	public final PersistentCache persistentCache = new PersistentCache();
	/**
	 * Four threads for raster fetches, two for vector work.
	 */
	public final CancelableThreadPoolExecutor rasterTaskPool = new CancelableThreadPoolExecutor("renvinor-raster", 4);
	public final CancelableThreadPoolExecutor vectorTaskPool = new CancelableThreadPoolExecutor("renvinor-vector", 2);
	public final RetrievingTileSet retrievingTiles = new RetrievingTileSet();
	public final Layers layers;
	public final Constraints constraints = new Constraints();
	public final MapRenderers mapRenderers;
	/** Made last: its constructor sizes the caches above. */
	public final Options options;

	public Components() {
		// Layers and MapRenderers receive this before options is assigned, so their constructors
		// must not read options.
		layers = new Layers(this);
		mapRenderers = new MapRenderers(this);
		options = new Options(this);
	}
}
