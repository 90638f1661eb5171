package com.renvinor.utils;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Map from primitive long keys to values in access order (least recently used first). After each
 * put, removeEldestEntry decides whether the least recently used entry is dropped.
 */
public class LinkedLongHashMap<V> {
	/** Number of entries, including the one just put while removeEldestEntry runs. */
	protected int size;

	/**
	 * true selects access order: get and put move an entry to the end, so the eldest is the least
	 * recently used.
	 */
	private final LinkedHashMap<Long, V> map = new LinkedHashMap<Long, V>(16, 0.75f, true) {
		private static final long serialVersionUID = 1L;

		@Override
		protected boolean removeEldestEntry(Map.Entry<Long, V> eldest) {
			// Includes the entry just put: with a limit of 100, the 101st put sees size 101.
			LinkedLongHashMap.this.size = super.size();
			boolean remove = LinkedLongHashMap.this.removeEldestEntry(eldest.getKey(), eldest.getValue());
			if (remove) {
				// Keeps size right for the removal LinkedHashMap does after this returns true.
				LinkedLongHashMap.this.size--;
			}
			return remove;
		}
	};

	public V get(long key) {
		return map.get(key);
	}

	public V put(long key, V value) {
		V old = map.put(key, value);
		// Also covers puts that replace a key, where removeEldestEntry is not called.
		size = map.size();
		return old;
	}

	/**
	 * Override to drop the eldest entry (return true), for example when size passes a limit.
	 */
	protected boolean removeEldestEntry(long eldestKey, V eldestValue) {
		return false;
	}
}
