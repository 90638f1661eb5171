/*
 * Stores longs in an array that doubles when full; toArray copies out only the filled part.
 */
package com.renvinor.utils;

import java.util.Arrays;

/**
 * Growable list of primitive longs.
 */
public class LongArrayList {
	private long[] values = new long[8];
	private int size;

	public void add(long value) {
		if (size == values.length) {
			values = Arrays.copyOf(values, size * 2);
		}
		values[size++] = value;
	}

	public long get(int index) {
		// Negative indexes are not checked here and fail at the array access instead.
		if (index >= size) {
			throw new IndexOutOfBoundsException("index " + index + ", size " + size);
		}
		return values[index];
	}

	public int size() {
		return size;
	}

	public long[] toArray() {
		return Arrays.copyOf(values, size);
	}
}
