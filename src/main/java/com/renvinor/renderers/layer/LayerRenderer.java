package com.renvinor.renderers.layer;

import com.renvinor.components.CameraState;

import javax.microedition.khronos.opengles.GL10;

/**
 * Draws one layer on the GL thread: update takes the layer's current data, draw draws it.
 */
public interface LayerRenderer {
	/**
	 * Takes the layer's current data on the GL thread; draw then shows whatever the last update
	 * took.
	 */
	public void update(GL10 gl);

	/**
	 * Draws the data taken by the last update for the given camera.
	 */
	public void draw(GL10 gl, CameraState camera);

	/**
	 * @return false while the renderer is still fading in or loading data
	 */
	public boolean isReady();

	/**
	 * @return true if the layer is drawn in depth order with the other z-ordered layers
	 */
	public boolean isZOrdered();

	/**
	 * Frees the GL resources of the renderer.
	 */
	public void release(GL10 gl);
}
