package com.renvinor.renderers.layer;

import com.renvinor.components.CameraState;
import com.renvinor.components.MapPos;
import com.renvinor.geometry.VectorElement;
import com.renvinor.renderers.PickingState;

import javax.microedition.khronos.opengles.GL10;

/**
 * Renderer of a vector layer: also draws for picking and gives label positions.
 */
public interface LayerRenderer2 extends LayerRenderer {
	/**
	 * Position of the element's label in internal coordinates.
	 * 
	 * @param labelPos
	 *            position to return if the renderer has none of its own
	 */
	public MapPos getLabelPosition(VectorElement element, CameraState camera, MapPos labelPos);

	/**
	 * Draws the elements into the picking pass described by pickingState, separately from the
	 * normal draw.
	 */
	public void drawPicking(GL10 gl, CameraState camera, PickingState pickingState);

	/**
	 * @return false if the elements are not drawn for picking
	 */
	default boolean isPickable() {
		// Every vector layer is pickable unless an implementation returns false.
		return true;
	}

	/**
	 * Vector layers are left out of the depth-ordered drawing unless an implementation overrides
	 * this.
	 */
	@Override
	default boolean isZOrdered() {
		return false;
	}
}
