package com.renvinor.cache;

import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * Memory cache of compressed tile images by full tile id, least recently used dropped first once
 * the data exceeds the size limit in bytes.
 */
public class CompressedMemoryCache {
	/**
	 * true selects access order: get moves an entry to the end, so iteration starts at the least
	 * recently used.
	 */
	private final LinkedHashMap<Long, byte[]> entries = new LinkedHashMap<Long, byte[]>(16, 0.75f, true);
	private int maxSize;
	private long size;

	public synchronized void setSize(int maxSize) {
		this.maxSize = maxSize;
		trim();
	}

	/**
	 * @return the compressed image, null if not cached
	 */
	public synchronized byte[] get(long tileId) {
		return entries.get(tileId);
	}

	public synchronized void add(long tileId, byte[] data) {
		// When an entry is replaced its old length is subtracted, so size stays the sum of the
		// cached lengths.
		byte[] prev = entries.put(tileId, data);
		if (prev != null) {
			size -= prev.length;
		}
		size += data.length;
		trim();
	}

	public synchronized void remove(long tileId) {
		byte[] prev = entries.remove(tileId);
		if (prev != null) {
			size -= prev.length;
		}
	}

	private void trim() {
		// Entries are dropped from the eldest until size fits. An entry larger than the limit is
		// dropped even if it was just added, and while maxSize is 0 every add is dropped at once.
		for (Iterator<byte[]> it = entries.values().iterator(); it.hasNext() && size > maxSize;) {
			size -= it.next().length;
			it.remove();
		}
	}
}
