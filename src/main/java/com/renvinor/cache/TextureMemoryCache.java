package com.renvinor.cache;

import android.graphics.Bitmap;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Memory cache of decoded tile bitmaps by full tile id, least recently used dropped first once
 * the bitmaps exceed the size limit in bytes. Each tile gets a nonzero texture handle; 0 means
 * not cached.
 */
public class TextureMemoryCache {
	private static class Entry {
		final Bitmap bitmap;
		final int textureId;

		Entry(Bitmap bitmap, int textureId) {
			this.bitmap = bitmap;
			this.textureId = textureId;
		}
	}

	private final LinkedHashMap<Long, Entry> entries = new LinkedHashMap<Long, Entry>(16, 0.75f, true);
	/** Same entries without usage order, for lookups that must not count as use. */
	private final HashMap<Long, Entry> index = new HashMap<Long, Entry>();
	private int maxSize;
	private long size;
	/**
	 * Handles count up from 1 and are not reused, so 0 can mean not cached. A tile that is added
	 * again gets a new handle.
	 */
	private int nextTextureId = 1;

	/**
	 * Lowering the limit trims the cache at once.
	 */
	public synchronized void setSize(int maxSize) {
		this.maxSize = maxSize;
		trim();
	}

	/**
	 * Texture handle of the tile, marking it as recently used.
	 * 
	 * @return texture handle, 0 if not cached
	 */
	public synchronized int get(long tileId) {
		Entry entry = entries.get(tileId);
		return entry != null ? entry.textureId : 0;
	}

	/**
	 * Texture handle of the tile, leaving the usage order alone.
	 * 
	 * @return texture handle, 0 if not cached
	 */
	public synchronized int getWithoutMod(long tileId) {
		Entry entry = index.get(tileId);
		return entry != null ? entry.textureId : 0;
	}

	public synchronized void add(long tileId, Bitmap bitmap) {
		// remove then put, so a tile added again moves to the most recent end and its old byte
		// count is subtracted.
		Entry prev = entries.remove(tileId);
		if (prev != null) {
			size -= prev.bitmap.getByteCount();
		}
		Entry entry = new Entry(bitmap, nextTextureId++);
		entries.put(tileId, entry);
		index.put(tileId, entry);
		size += bitmap.getByteCount();
		trim();
	}

	private void trim() {
		// The entries.size() > 1 test keeps at least one tile even when it is over the limit, so
		// the tile just added survives.
		for (Iterator<Map.Entry<Long, Entry>> it = entries.entrySet().iterator(); it.hasNext() && size > maxSize && entries.size() > 1;) {
			Map.Entry<Long, Entry> eldest = it.next();
			size -= eldest.getValue().bitmap.getByteCount();
			// index must lose the same key, or getWithoutMod would return a handle for a dropped
			// tile.
			index.remove(eldest.getKey());
			it.remove();
		}
	}
}
