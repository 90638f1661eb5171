/*
 * Draws the layer's visible markers as camera-facing textured quads, both for normal display and
 * for color-coded picking. draw and drawPicking each copy the visible list into the reused markers
 * array and sort it by display order and then depth. They then walk the sorted array and pass each
 * run of markers that share a style to drawBatch. drawBatch fills the shared vertex,
 * texture-coordinate and color buffers, issues the GL calls in chunks and clears the buffers
 * again. Because the array, the batch list and the buffers are fields, drawing calls share them
 * and must not run concurrently.
 */
package com.renvinor.renderers.layer;

import com.renvinor.cache.TextureInfoCache;
import com.renvinor.components.CameraState;
import com.renvinor.components.Color;
import com.renvinor.components.MapPos;
import com.renvinor.components.TextureInfo;
import com.renvinor.geometry.Marker;
import com.renvinor.geometry.VectorElement;
import com.renvinor.renderers.PickingState;
import com.renvinor.style.MarkerStyle;
import com.renvinor.utils.ByteVertexBuffer;
import com.renvinor.utils.ColorUtils;
import com.renvinor.utils.FloatVertexBuffer;
import com.renvinor.utils.GLUtils;
import com.renvinor.vectorlayers.MarkerLayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

public class MarkerRenderer implements LayerRenderer2 {
	private final MarkerLayer layer;
	private final TextureInfoCache textureCache;
	/**
	 * Holds the camera of the latest sort; sortMarkers assigns it before every Arrays.sort call.
	 */
	private final DepthComparator depthComparator = new DepthComparator();
	/**
	 * Reused across frames and reallocated only when the visible count changes, so after
	 * sortMarkers it holds exactly the visible markers with no trailing slots.
	 */
	private Marker[] markers = new Marker[0];
	/**
	 * Collects the current same-style run; every drawBatch call is followed by clear so the next
	 * run starts empty.
	 */
	private ArrayList<Marker> batch = new ArrayList<Marker>();
	/**
	 * The three buffers hold one batch at a time: 3 floats per vertex here, 2 floats per vertex in
	 * texCoords, and 4 bytes per vertex in colors, which is filled only when picking.
	 */
	private FloatVertexBuffer vertices = new FloatVertexBuffer();
	private FloatVertexBuffer texCoords = new FloatVertexBuffer();
	private ByteVertexBuffer colors = new ByteVertexBuffer();
	/**
	 * Scratch RGBA bytes for one marker's picking id, overwritten for each marker.
	 */
	private byte[] pickingColor = new byte[4];
	
	public MarkerRenderer(MarkerLayer layer, TextureInfoCache textureCache) {
		this.layer = layer;
		this.textureCache = textureCache;
	}
	
	/**
	 * Markers need no per-frame preparation, so update does nothing and isReady always reports
	 * true.
	 */
	@Override
	public void update(GL10 gl) {
	}

	@Override
	public boolean isReady() {
		return true;
	}
	
	@Override
	public boolean isZOrdered() {
		return layer.isZOrdered();
	}

	@Override
	public void release(GL10 gl) {
	}
	
	@Override
	public void draw(GL10 gl, CameraState state) {
		 // A null list means nothing is drawn and no GL state is touched.
		 List<Marker> markerList = layer.getVisibleElements();
		
		if (markerList != null) {
			// Build set of markers for each style
			sortMarkers(markerList, state);
			
			// Draw each set of markers
			MarkerStyle activeStyle = null;
			// Only adjacent markers with the same style are merged, so the sorted order is kept:
			// styles A, A, B, A give three batches [A, A], [B], [A]. Markers with no active style
			// are skipped.
			for (Marker marker : markers) {
				MarkerStyle style = (MarkerStyle) marker.getInternalState().activeStyle;
				if (style != null) {
					if (activeStyle != style) {
						if (activeStyle != null) {
							drawBatch(gl, batch, activeStyle, state, null);
							batch.clear();
						}
						activeStyle = style;
					}
					batch.add(marker);
				}
			}
			// Flushes the final run; activeStyle stays null only if no marker had a style, and
			// then there is nothing to draw.
			if (activeStyle != null) {
				drawBatch(gl, batch, activeStyle, state, null);
				batch.clear();
			}
			// drawBatch leaves the style color set with glColor4f, so it is reset to opaque white
			// here.
			gl.glColor4f(1, 1, 1, 1);
			gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		}
	}
	
	@Override
	public MapPos getLabelPosition(VectorElement element, CameraState state, MapPos labelPos) {
		// A marker without an active style is not drawn, so it keeps the given position.
		if (element instanceof Marker && ((Marker) element).getInternalState().activeStyle != null) {
			Marker marker = (Marker) element;
			MarkerStyle style = (MarkerStyle) marker.getInternalState().activeStyle;
			
			// Position at the top of the marker image, taking camera tilt into account
			float labelHeight = style.textureInfo.height / state.zoomPow2;
			// 0.017453292 converts degrees to radians. For example, a texture height of 64 at
			// zoomPow2 4 gives labelHeight 16; at 60° tilt the label moves 8 along the up vector
			// and rises sin(60°)·16 ≈ 13.9 above offset3DZ.
			float labelScaledHeight = labelHeight * (float) Math.cos(state.tiltDeg * 0.017453292f);

			MapPos pos = marker.getInternalState().mapPos;
			double pointX = pos.x + labelScaledHeight * state.upVector.x;
			double pointY = pos.y + labelScaledHeight * state.upVector.y;
			double pointZ = (style.offset3DZ + Math.sin(state.tiltDeg * 0.017453292f) * labelHeight);
			labelPos = new MapPos(pointX, pointY, pointZ);
		}
		return labelPos;
	}
	
	@Override
	public void drawPicking(GL10 gl, CameraState state, PickingState pickingState) {
	    List<Marker> markerList = layer.getVisibleElements();
	    
		if (markerList != null) {
			// Build set of markers for each style
			sortMarkers(markerList, state);
			
			// Draw each set of markers
			MarkerStyle activeStyle = null;
			for (Marker marker : markers) {
				MarkerStyle style = (MarkerStyle) marker.getInternalState().activeStyle;
				if (style != null) {
					if (activeStyle != style) {
						if (activeStyle != null) {
							drawBatch(gl, batch, activeStyle, state, pickingState);
							batch.clear();
						}
						activeStyle = style;
					}
					batch.add(marker);
				}
			}
			if (activeStyle != null) {
				drawBatch(gl, batch, activeStyle, state, pickingState);
				batch.clear();
			}
			// The picking path enables the color array inside drawBatch and never sets glColor, so
			// only the two client arrays are switched off.
			gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
			gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
		}
	}

	/**
	 * Object arrays are sorted stably, so markers that compare equal keep the order of the layer's
	 * list.
	 */
	private void sortMarkers(List<Marker> markerList, CameraState state) {
		if (markers.length != markerList.size()) {
			markers = new Marker[markerList.size()];
		}
		markerList.toArray(markers);
		depthComparator.camera = state;
		Arrays.sort(markers, depthComparator);
	}
	
	/**
	 * Expects every marker in markerList to use the given style. A non-null pickingState selects
	 * the picking texture and adds one id color per vertex.
	 */
	private void drawBatch(GL10 gl, List<Marker> markerList, MarkerStyle style, CameraState state, PickingState pickingState) {
		MapPos cameraPos = state.cameraPos;
		
	    TextureInfo textureInfo;
		if (pickingState != null) {
			textureInfo = style.pickingTextureInfo;
		} else {
			textureInfo = style.textureInfo;
		}

		// The anchor is measured in half-texture units. With width 32, anchorX 1, offset2DX 0 and
		// zoomPow2 2, transX is 8 and sizeX is 8, so the quad spans x from 0 to 16 and its left
		// edge sits on the marker.
		float transX = (style.offset2DX + (style.anchorX * textureInfo.width / 2)) / state.zoomPow2;
		float transY = (style.offset2DY + (style.anchorY * textureInfo.height / 2)) / state.zoomPow2;

		float sizeX = textureInfo.width / 2f / state.zoomPow2;
		float sizeY = textureInfo.height / 2f / state.zoomPow2;

		// The first pair of corners is used for the bottom-left and top-left vertices and the
		// second pair for bottom-right, giving separate bottom and top texture edges.
		float minU = textureInfo.texCoords[0];
		float minV = textureInfo.texCoords[1];
		float maxU = textureInfo.texCoords[2];
		float maxV = textureInfo.texCoords[3];
		float minU2 = textureInfo.texCoords[4];
		float minV2 = textureInfo.texCoords[5];
		float maxU2 = textureInfo.texCoords[6];
		float maxV2 = textureInfo.texCoords[7];

		float cos = (float) Math.cos(-state.tiltDeg * 0.017453292f);
		float sin = (float) Math.sin(-state.tiltDeg * 0.017453292f);
		float cos_r = (float) Math.cos(-state.rotationDeg * 0.017453292f);
		float sin_r = (float) Math.sin(-state.rotationDeg * 0.017453292f);
		// a is the screen's right axis, rotated in the map plane. b is the screen's up axis,
		// tipped by the tilt: at tilt 0 b = (0, 1, 0) and the quad lies flat, and at tilt 90° b =
		// (0, 0, 1) and the quad stands upright.
		float ax = cos_r;
		float ay = -sin_r;
		float az = 0;
		float bx = cos * sin_r;
		float by = cos * cos_r;
		float bz = -sin;
		
		// Build the vertex list
		for (Marker marker : markerList) {
		    MapPos pos = marker.getInternalState().mapPos;
			// Positions become camera-relative before the narrowing to float, so GL receives small
			// offsets rather than full map coordinates.
			float x = (float) (pos.x - cameraPos.x);
			float y = (float) (pos.y - cameraPos.y);
			// Height comes from the style's offset3DZ rather than the marker's own z, so all
			// markers of a style share one height.
			float z = (float) (style.offset3DZ - cameraPos.z);
			
			float x1 = -sizeX + transX;
			float y1 = -sizeY + transY;
			
			// Each corner is the marker point plus its local x along a and its local y along b.
			float x1y = x + (x1 * ax + y1 * bx);
			float y1y = y + (x1 * ay + y1 * by);
			float z1y = (z + (x1 * az + y1 * bz));
			vertices.add(x1y, y1y, z1y);
			texCoords.add(minU, minV);
			
			float x2 = sizeX + transX;
			float y2 = -sizeY + transY;
			
			float x2y = x + (x2 * ax + y2 * bx);
			float y2y = y + (x2 * ay + y2 * by);
			float z2y = (z + (x2 * az + y2 * bz));
			
			vertices.add(x2y, y2y, z2y);
			texCoords.add(maxU, maxV);


			float x3 = -sizeX + transX;
			float y3 = sizeY + transY;
			
			float x3y = x + (x3 * ax + y3 * bx);
			float y3y = y + (x3 * ay + y3 * by);
			float z3y = (z + (x3 * az + y3 * bz));
			vertices.add(x3y, y3y, z3y);
			texCoords.add(minU2, minV2);

					//2nd half
					//2
			vertices.add(x2y, y2y, z2y);
			texCoords.add(maxU, maxV);
						//4
			float x4 = +sizeX + transX;
			float y4 = +sizeY + transY;
			float x4y = x + (x4 * ax + y4 * bx);
			float y4y = y + (x4 * ay + y4 * by);
			float z4y = z + (x4 * az + y4 * bz);

			vertices.add(x4y, y4y, z4y);
			texCoords.add(maxU2, maxV2);

							//3
			vertices.add(x3y, y3y, z3y);
			texCoords.add(minU2, minV2);

			if (pickingState != null) {
				// The bound id is encoded as RGBA and repeated for all six vertices, so colors
				// stay aligned with vertices at 4 bytes each.
				int markerColor = pickingState.bindElement(marker);
				ColorUtils.encodeIntAsColor(markerColor, pickingColor);

				// 6 vertices
				for (int j = 0; j < 6; j++) {
					colors.add(pickingColor[0], pickingColor[1], pickingColor[2], pickingColor[3]);
				}
			}
		}

		if (pickingState == null) {
			Color color = style.color;
			// The color is premultiplied by alpha: (1, 0, 0, 0.5) becomes (0.5, 0, 0, 0.5).
			gl.glColor4f(color.r * color.a, color.g * color.a, color.b * color.a, color.a);
			gl.glEnable(GL10.GL_TEXTURE_2D);
			gl.glBindTexture(GL10.GL_TEXTURE_2D, textureCache.getTexture(gl, textureInfo));
		} else {
			gl.glEnable(GL10.GL_TEXTURE_2D);
			gl.glBindTexture(GL10.GL_TEXTURE_2D, textureCache.getTexture(gl, textureInfo));
			// Nearest filtering keeps picking-texture texels unblended; the setting stays on the
			// bound texture after this call.
			gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_NEAREST);
			gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_NEAREST);
		}
		
		// Draws at most maxBufSize vertices per call: with maxBufSize 600, 1000 markers make 6000
		// vertices and ten draw calls.
		int maxBufSize = GLUtils.getMaxVertexBufferSize(gl);
		for (int i = 0; i < vertices.size() / 3; i += maxBufSize) {
            int count = Math.min(maxBufSize, vertices.size() / 3 - i);
		    gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertices.build(i * 3, count * 3));
		    gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);

		    gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, texCoords.build(i * 2, count * 2));
		    gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);

		    if (pickingState != null) {
	            gl.glColorPointer(4, GL10.GL_UNSIGNED_BYTE, 0, colors.build(i * 4, count * 4));
	            gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
		    }
		    gl.glDrawArrays(GL10.GL_TRIANGLES, 0, count);
		}
        // Empties the buffers so the next batch starts from vertex 0.
        vertices.clear();
        texCoords.clear();
        colors.clear();
	}

	/**
	 * Sorts by display order ascending and, within equal orders, draws markers farther from the
	 * camera first.
	 */
	private static class DepthComparator implements Comparator<Marker> {
		CameraState camera;

		@Override
		public int compare(Marker markerA, Marker markerB) {
			return compareDepth(markerA, markerB);
		}

		public int compareDepth(Marker markerA, Marker markerB) {
			// Compare display order
			int result = markerA.getDisplayOrder() - markerB.getDisplayOrder(); 
			if (result == 0) {
				// Compare depth, farther markers first
				double[] matrix = camera.modelviewProjectionMatrix;
				MapPos posA = markerA.getInternalState().mapPos;
				MapPos posB = markerB.getInternalState().mapPos;
				// Elements 3, 7, 11 and 15 of the column-major matrix form its fourth row, so each
				// sum is the clip-space w. If wA = 10 and wB = 4, delta is -6, the result is -1,
				// and the farther marker A sorts first.
				double delta = -((posA.x * matrix[3] + posA.y * matrix[7] + posA.z * matrix[11] + matrix[15]) - (posB.x * matrix[3] + posB.y * matrix[7] + posB.z * matrix[11] + matrix[15]));
				if (delta != 0) {
					result = delta < 0 ? -1 : 1;
				} else {
					result = 0;
				}
			}
			return result;
		}
	}
}
