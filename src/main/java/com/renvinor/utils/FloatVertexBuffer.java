package com.renvinor.utils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Arrays;

/**
 * Growable float array that hands out ranges of itself as native-order buffers for GL.
 */
public class FloatVertexBuffer {
	private float[] data = new float[256];
	private int size;
	private FloatBuffer buffer;

	private void ensure(int count) {
		if (size + count > data.length) {
			// Grows to at least size + count, so a single add never overflows even when doubling
			// falls short.
			data = Arrays.copyOf(data, Math.max(data.length * 2, size + count));
		}
	}

	public void add(float x, float y) {
		ensure(2);
		data[size++] = x;
		data[size++] = y;
	}

	public void add(float x, float y, float z) {
		ensure(3);
		data[size++] = x;
		data[size++] = y;
		data[size++] = z;
	}

	/** Number of floats added. */
	public int size() {
		return size;
	}

	public void clear() {
		size = 0;
	}

	/**
	 * count floats from offset, in a buffer that is reused by the next build.
	 */
	public FloatBuffer build(int offset, int count) {
		if (buffer == null || buffer.capacity() < count) {
			// Capacity is in floats at 4 bytes each; at least 256 floats, so small builds reuse
			// one buffer.
			buffer = ByteBuffer.allocateDirect(Math.max(count, 256) * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		}
		buffer.clear();
		// offset and count are in floats and should lie within size().
		buffer.put(data, offset, count);
		// Rewound so GL reads from the first copied float.
		buffer.position(0);
		return buffer;
	}
}
