package com.renvinor.utils;

import java.util.HashMap;

/**
 * Map from primitive int keys to values.
 */
public class IntHashMap<V> {
	private final HashMap<Integer, V> map = new HashMap<Integer, V>();

	public V get(int key) {
		// The key is boxed; null means either absent or mapped to null.
		return map.get(key);
	}

	public V put(int key, V value) {
		return map.put(key, value);
	}
}
