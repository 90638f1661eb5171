/*
 * Draws a layer's visible 3D polygons as vertex-colored triangles, and in the picking pass draws
 * the same triangles in per-element ID colors. Both draw and drawPicking rebuild the shared
 * vertex, color and pick-color buffers through fillBuffers on every call, then submit them in
 * chunks no larger than GLUtils' maximum vertex buffer size. Vertex i is paired with color i, so
 * each polygon's colors array must hold one shade factor per vertex.
 */
package com.renvinor.renderers.layer;

import com.renvinor.components.CameraState;
import com.renvinor.components.Color;
import com.renvinor.components.MapPos;
import com.renvinor.geometry.Polygon3D;
import com.renvinor.geometry.VectorElement;
import com.renvinor.renderers.PickingState;
import com.renvinor.style.Style;
import com.renvinor.utils.ByteVertexBuffer;
import com.renvinor.utils.ColorUtils;
import com.renvinor.utils.FloatVertexBuffer;
import com.renvinor.utils.GLUtils;
import com.renvinor.vectorlayers.Polygon3DLayer;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

public class Polygon3DRenderer implements LayerRenderer2 {
	private final Polygon3DLayer layer;
	private FloatVertexBuffer vertexBuffer;
	private ByteVertexBuffer colorBuffer;
	private ByteVertexBuffer pickColorBuffer;
	/**
	 * Scratch array of four bytes that receives each polygon's encoded picking ID. It is reused
	 * across polygons and calls.
	 */
	private byte[] colorBytes; 

	public Polygon3DRenderer(Polygon3DLayer layer) {
		this.layer = layer;
		this.vertexBuffer = new FloatVertexBuffer();
		this.colorBuffer = new ByteVertexBuffer();
		this.pickColorBuffer = new ByteVertexBuffer();
		this.colorBytes = new byte[4];
	}

	@Override
	public void update(GL10 gl) {
	}

	@Override
	public boolean isReady() {
		return true;
	}

	@Override
	public boolean isZOrdered() {
		return true;
	}

	@Override
	public void release(GL10 gl) {
	}

	@Override
	public void draw(GL10 gl, CameraState camera) {
		gl.glDisable(GL10.GL_TEXTURE_2D);
		gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);

		fillBuffers(camera, null);

		final int maxVertexBufferLen = GLUtils.getMaxVertexBufferSize(gl);
		// The index counts vertices (three floats each), not floats. If the maximum were 30000 and
		// there were 70000 vertices, the chunks would be 30000, 30000 and 10000.
		for (int index = 0; index < vertexBuffer.size() / 3; index += maxVertexBufferLen) {
			final int len = Math.min(maxVertexBufferLen, vertexBuffer.size() / 3 - index);

			gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertexBuffer.build(index * 3, len * 3));
			gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
			// Color offsets are the vertex offsets times four because each vertex has four RGBA
			// bytes.
			gl.glColorPointer(4, GL10.GL_UNSIGNED_BYTE, 0, colorBuffer.build(index * 4, len * 4));
			gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
			gl.glDrawArrays(GL10.GL_TRIANGLES, 0, len);
		}

		gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
	}

	@Override
	public MapPos getLabelPosition(VectorElement element, CameraState camera, MapPos labelPos) {
		// Polygon3D elements use their precomputed label position, and any other element keeps the
		// caller's labelPos.
		return element instanceof Polygon3D ? ((Polygon3D)element).getInternalState().labelMapPos : labelPos;
	}
	
	@Override
	public void drawPicking(GL10 gl, CameraState camera, PickingState pickingState) {
		gl.glDisable(GL10.GL_TEXTURE_2D);
		gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
	
		// Passing the picking state makes fillBuffers also fill pickColorBuffer, which is the
		// color array drawn below in place of the style colors.
		fillBuffers(camera, pickingState);
		
		final int maxVertexBufferLen = GLUtils.getMaxVertexBufferSize(gl);
		for (int index = 0; index < vertexBuffer.size() / 3; index += maxVertexBufferLen) {
			final int len = Math.min(maxVertexBufferLen, vertexBuffer.size() / 3 - index);

			gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertexBuffer.build(index * 3, len * 3));
			gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
			gl.glColorPointer(4, GL10.GL_UNSIGNED_BYTE, 0, pickColorBuffer.build(index * 4, len * 4));
			gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
			gl.glDrawArrays(GL10.GL_TRIANGLES, 0, len);
		}

		gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
	}

	/**
	 * Rebuilds all three buffers from scratch. With a null pickingState the pick buffer stays
	 * empty. Polygons without an active style add no vertices, colors or pick IDs, so the buffers
	 * stay aligned.
	 */
	private void fillBuffers(CameraState camera, PickingState pickingState) {
		// Get elements
		List<Polygon3D> polygons = layer.getVisibleElements();
		if (polygons == null) {
			polygons = new ArrayList<Polygon3D>();
		}

		MapPos cameraPos = camera.cameraPos;

		// Fill buffers
		vertexBuffer.clear();
		colorBuffer.clear();
		pickColorBuffer.clear();
		for (Polygon3D poly : polygons) {
			Style style = poly.getInternalState().activeStyle;
			if (style == null) {
				continue;
			}

			MapPos originPos = poly.getInternalState().originMapPos;
			// The difference is taken in double before the cast, so large map coordinates keep
			// their precision in the camera-relative float vertices.
			float dx = (float) (originPos.x - cameraPos.x);
			float dy = (float) (originPos.y - cameraPos.y);
			float dz = (float) (originPos.z - cameraPos.z);

			float[] vertices = poly.getInternalState().vertices;
			// A trailing group of fewer than three floats is ignored.
			for (int i = 0; i + 3 <= vertices.length; i += 3) {
				vertexBuffer.add(vertices[i + 0] + dx, vertices[i + 1] + dy, vertices[i + 2] + dz);
			}

			Color color = style.color;
			float[] factors = poly.getInternalState().colors;
			for (int i = 0; i < factors.length; i++) {
				// Colors are premultiplied by alpha and scaled by the per-vertex factor. For
				// example, r=1, a=0.5 and factor 0.8 give a multiplier of 102, so the red byte is
				// 102 and the alpha byte is 127. Values above 127 wrap to negative bytes, but GL
				// reads them back as unsigned.
				float multiplier = factors[i] * color.a * 255;
				colorBuffer.add((byte) (color.r * multiplier),
						        (byte) (color.g * multiplier),
						        (byte) (color.b * multiplier),
						        (byte) (color.a * 255));
			}

			if (pickingState != null) {
				// Every vertex of one polygon gets the same ID color, so any picked pixel maps
				// back to that polygon.
				ColorUtils.encodeIntAsColor(pickingState.bindElement(poly), colorBytes);
				for (int i = 0; i < factors.length; i++) {
					pickColorBuffer.add(colorBytes[0], colorBytes[1], colorBytes[2], colorBytes[3]);
				}
			}
		}
	}
}
