package com.renvinor.utils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/**
 * Growable byte array (RGBA colors) that hands out ranges of itself as buffers for GL.
 */
public class ByteVertexBuffer {
	private byte[] data = new byte[256];
	private int size;
	private ByteBuffer buffer;

	public void add(byte r, byte g, byte b, byte a) {
		// Doubling is enough: each add needs 4 bytes, and the length, 256 doubled, stays a
		// multiple of 4.
		if (size + 4 > data.length) {
			data = Arrays.copyOf(data, data.length * 2);
		}
		data[size++] = r;
		data[size++] = g;
		data[size++] = b;
		data[size++] = a;
	}

	/** Number of bytes added. */
	public int size() {
		return size;
	}

	public void clear() {
		size = 0;
	}

	/**
	 * count bytes from offset, in a buffer that is reused by the next build.
	 */
	public ByteBuffer build(int offset, int count) {
		// Reallocated only when too small; at least 256 bytes, so small builds reuse one direct
		// buffer.
		if (buffer == null || buffer.capacity() < count) {
			buffer = ByteBuffer.allocateDirect(Math.max(count, 256)).order(ByteOrder.nativeOrder());
		}
		buffer.clear();
		// offset and count are in bytes and should lie within size().
		buffer.put(data, offset, count);
		// Rewound so GL reads from the first copied byte.
		buffer.position(0);
		return buffer;
	}
}
