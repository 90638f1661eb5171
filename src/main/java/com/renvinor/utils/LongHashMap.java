/*
 * Wraps a HashMap with boxed Long keys behind long-typed methods; keys copies them into a
 * LongArrayList, and entrySetIterator wraps each entry so callers read primitive keys.
 */
package com.renvinor.utils;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Map from primitive long keys to values.
 */
public class LongHashMap<V> {
	public interface Entry<V> {
		long getKey();

		V getValue();
	}

	private final HashMap<Long, V> map = new HashMap<Long, V>();

	public V get(long key) {
		return map.get(key);
	}

	public V put(long key, V value) {
		return map.put(key, value);
	}

	public void clear() {
		map.clear();
	}

	public int size() {
		return map.size();
	}

	/**
	 * Returns the map's own live view, so removals through it change the map.
	 */
	public Collection<V> values() {
		return map.values();
	}

	public LongArrayList keys() {
		LongArrayList keys = new LongArrayList();
		// Snapshot of the keys in the map's iteration order; later changes to the map do not reach
		// it.
		for (Long key : map.keySet()) {
			keys.add(key);
		}
		return keys;
	}

	/**
	 * Iterator over the entries; its remove() removes the current entry from the map.
	 */
	public Iterator<Entry<V>> entrySetIterator() {
		final Iterator<Map.Entry<Long, V>> it = map.entrySet().iterator();
		return new Iterator<Entry<V>>() {
			@Override
			public boolean hasNext() {
				return it.hasNext();
			}

			@Override
			public Entry<V> next() {
				final Map.Entry<Long, V> entry = it.next();
				return new Entry<V>() {
					@Override
					public long getKey() {
						return entry.getKey();
					}

					@Override
					public V getValue() {
						return entry.getValue();
					}
				};
			}

			@Override
			public void remove() {
				// Removing through the backing iterator keeps iteration valid; it is allowed once
				// after each next.
				it.remove();
			}
		};
	}
}
