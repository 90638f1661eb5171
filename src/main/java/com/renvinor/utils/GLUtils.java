package com.renvinor.utils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

import android.graphics.Bitmap;

/**
 * OpenGL ES 1 helpers.
 */
public class GLUtils {
	/** Unit quad centred on the origin, as a triangle strip: bottom-left, bottom-right, top-left, top-right. */
	private static final FloatBuffer QUAD_VERTICES = ByteBuffer.allocateDirect(4 * 3 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
	static {
		// Three floats per corner, matching the size 3 given to glVertexPointer in drawQuad.
		QUAD_VERTICES.put(new float[] { -0.5f, -0.5f, 0, 0.5f, -0.5f, 0, -0.5f, 0.5f, 0, 0.5f, 0.5f, 0 });
		// Rewound so GL reads from the first vertex.
		QUAD_VERTICES.position(0);
	}

	/** Vertices drawn per call at most; a multiple of 3 so triangles stay whole. */
	private static final int MAX_VERTEX_BUFFER_SIZE = 3 * 8192;

	/**
	 * Uploads the bitmap and its halved copies as a mipmapped texture; returns the texture id.
	 */
	public static int buildMipmaps(GL10 gl, Bitmap bitmap) {
		int[] ids = new int[1];
		gl.glGenTextures(1, ids, 0);
		// Bound first, because the parameter and upload calls below act on the bound texture.
		gl.glBindTexture(GL10.GL_TEXTURE_2D, ids[0]);
		// A mipmapped min filter needs every level down to 1x1, which the loop below uploads.
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR_MIPMAP_LINEAR);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
		int level = 0;
		Bitmap current = bitmap;
		while (true) {
			android.opengl.GLUtils.texImage2D(GL10.GL_TEXTURE_2D, level, current, 0);
			int width = current.getWidth();
			int height = current.getHeight();
			// Stops after the 1x1 level: 256x64 gives nine levels, 256x64, 128x32, ..., 4x1, 2x1,
			// 1x1.
			if (width <= 1 && height <= 1) {
				break;
			}
			// Math.max keeps the shorter side at 1 once it reaches 1 while the other still halves.
			Bitmap next = Bitmap.createScaledBitmap(current, Math.max(1, width / 2), Math.max(1, height / 2), true);
			// Only the scaled copies are recycled; the caller's bitmap is left alone.
			if (current != bitmap) {
				current.recycle();
			}
			current = next;
			level++;
		}
		// The last copy, the 1x1 level, is recycled after its upload.
		if (current != bitmap) {
			current.recycle();
		}
		return ids[0];
	}

	public static void deleteTexture(GL10 gl, int textureId) {
		gl.glDeleteTextures(1, new int[] { textureId }, 0);
	}

	/**
	 * Draws the unit quad with the texture coordinates already set by the caller.
	 */
	public static void drawQuad(GL10 gl) {
		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, QUAD_VERTICES);
		// Four strip vertices give the two triangles of the quad.
		gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
	}

	public static int getMaxVertexBufferSize(GL10 gl) {
		// The same limit for every context; gl is not read.
		return MAX_VERTEX_BUFFER_SIZE;
	}
}
