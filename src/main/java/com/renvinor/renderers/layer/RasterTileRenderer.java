/*
 * Draws a raster layer's visible tiles as textured quads and cross-fades from the previous tile
 * set when the visible list changes. On each frame, update detects a new list by reference, keeps
 * the old list as previousTiles and raises fade by 0.1 up to 1. Draw paints the previous tiles at
 * full layer color and then the current tiles scaled by fade. isReady reports false until the fade
 * completes. Fading is forced off when it is disabled in the options or the layer, when the tile
 * color is translucent, or when the layer is not the base layer.
 */
package com.renvinor.renderers.layer;

import com.renvinor.cache.TextureMemoryCache;
import com.renvinor.components.CameraState;
import com.renvinor.components.Color;
import com.renvinor.components.Components;
import com.renvinor.components.MapPos;
import com.renvinor.components.Options;
import com.renvinor.rasterlayers.RasterLayer;
import com.renvinor.rasterlayers.RasterLayer.TileDrawData;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

public class RasterTileRenderer implements LayerRenderer {
	private final RasterLayer rasterLayer;
	private final TextureMemoryCache textureCache;
	private final Options options;
	/**
	 * A single direct buffer of four corners with three floats each, refilled by every drawTile
	 * call.
	 */
	private final FloatBuffer quadBuffer;
	private final float[] quadCoords = new float[12];
	private List<RasterLayer.TileDrawData> previousTiles;
	private List<RasterLayer.TileDrawData> tiles;
	private float fade;

	public RasterTileRenderer(RasterLayer rasterLayer, TextureMemoryCache textureCache, Options options) {
		this.rasterLayer = rasterLayer;
		this.textureCache = textureCache;
		this.options = options;

		// 12 floats times 4 bytes gives 48 bytes, in native byte order as GL requires.
		ByteBuffer bb = ByteBuffer.allocateDirect(quadCoords.length * 32 / 8); // 32bit float
		bb.order(ByteOrder.nativeOrder());
		quadBuffer = bb.asFloatBuffer();
	}

	@Override
	public void draw(GL10 gl, CameraState cameraState) {
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);

		gl.glEnable(GL10.GL_TEXTURE_2D);

		Color tc = rasterLayer.getTileColor();
		// Previous tiles are drawn first so the incoming tiles blend over them.
		if (fade < 1 && previousTiles != null) {
			gl.glColor4f(tc.r * tc.a, tc.g * tc.a, tc.b * tc.a, tc.a);
			for (TileDrawData tile : previousTiles) {
				drawTile(gl, tile, cameraState);
			}
		}
		if (tiles != null) {
			// The color is premultiplied and scaled by fade. With alpha 1 and fade 0.3, RGB and
			// alpha are all multiplied by 0.3.
			gl.glColor4f(tc.r * (tc.a * fade), tc.g * (tc.a * fade), tc.b * (tc.a * fade), tc.a * fade);
			for (TileDrawData tile : tiles) {
				drawTile(gl, tile, cameraState);
			}
		}

		// Resets the current color so renderers drawn afterwards are not tinted.
		gl.glColor4f(1, 1, 1, 1);
		gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
	}

	private void drawTile(GL10 gl, TileDrawData tile, CameraState camera) {
		// Tiles whose texture id is 0 are skipped and not drawn.
		int textureId = textureCache.getWithoutMod(tile.fullTileId);
		if (textureId != 0) {
			MapPos pos = camera.cameraPos;
			// The corners go (min,min), (max,min), (min,max), (max,max), so the triangle strip
			// forms two triangles covering the rectangle. A z of -camera z places the tile at
			// height zero.
			quadCoords[0] = (float)(tile.minX - pos.x); quadCoords[1] = (float)(tile.minY - pos.y); quadCoords[2] = (float)(-pos.z);
			quadCoords[3] = (float)(tile.maxX - pos.x); quadCoords[4] = (float)(tile.minY - pos.y); quadCoords[5] = (float)(-pos.z);
			quadCoords[6] = (float)(tile.minX - pos.x); quadCoords[7] = (float)(tile.maxY - pos.y); quadCoords[8] = (float)(-pos.z);
			quadCoords[9] = (float)(tile.maxX - pos.x); quadCoords[10] = (float)(tile.maxY - pos.y); quadCoords[11] = (float)(-pos.z);
			quadBuffer.put(quadCoords);
			// Rewinding is needed: without it the next put would overflow, and GL would read from
			// the end of the buffer.
			quadBuffer.position(0);
			gl.glVertexPointer(3, GL10.GL_FLOAT, 0, quadBuffer);
			gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, tile.texBuf);
			gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId);
			gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, quadCoords.length / 3);
		}
	}

	@Override
	public void update(GL10 gl) {
		List<TileDrawData> visibleTiles = rasterLayer.getVisibleTiles();
		// Only a new list instance counts as a change. The fade starts at 0 when older tiles exist
		// and at 1 on the first list, when there is nothing to fade from.
		if (tiles != visibleTiles) {
			fade = tiles != null ? 0 : 1;
			previousTiles = tiles;
			tiles = visibleTiles;
		}
		if (fade < 1.0f) {
			// Starting from 0, the fade reaches 1 after about ten updates, and any float overshoot
			// is clamped just below.
			fade += 0.1f;
		}
		if (fade > 1.0f) {
			fade = 1.0f;
		}
		if (!options.isTileFading() || !rasterLayer.isTileFading()) {
			fade = 1.0f;
		}
		if (rasterLayer.getTileColor().a < 1.0f) {
			fade = 1.0f;
		}
		// disable tile fader when some other layer is the base layer
		Components comp = rasterLayer.getComponents();
		if (comp != null && comp.layers.getBaseLayer() != rasterLayer) {
			fade = 1.0f;
		}
	}

	@Override
	public boolean isReady() {
		return fade >= 1.0f;
	}

	@Override
	public boolean isZOrdered() {
		return false;
	}

	@Override
	public void release(GL10 gl) {
	}
}
