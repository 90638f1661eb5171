package com.renvinor.renderers.layer;

import com.renvinor.components.CameraState;
import com.renvinor.components.MapPos;
import com.renvinor.geometry.VectorElement;
import com.renvinor.renderers.PickingState;

import javax.microedition.khronos.opengles.GL10;

/**
 * Renderer of a vector layer: also draws for picking and gives label positions.
 * <p>
 * The renderers name the same step differently, so each of these steps has several names, linked
 * in a cycle of default methods: a renderer implements one name of each step, and a call by any
 * other name of that step reaches it. Implementing none of the names of a step loops.
 * <ul>
 * <li>label position: getLabelPos, getPosition, getLabelPosition</li>
 * <li>draw for picking: drawPicking, drawForPicking</li>
 * </ul>
 */
public interface LayerRenderer2 extends LayerRenderer {
	/**
	 * Position of the element's label in internal coordinates.
	 * 
	 * @param labelPos
	 *            position to return if the renderer has none of its own
	 */
	default MapPos getLabelPos(VectorElement element, CameraState camera, MapPos labelPos) {
		return getPosition(element, camera, labelPos);
	}

	default MapPos getPosition(VectorElement element, CameraState camera, MapPos labelPos) {
		return getLabelPosition(element, camera, labelPos);
	}

	default MapPos getLabelPosition(VectorElement element, CameraState camera, MapPos labelPos) {
		return getLabelPos(element, camera, labelPos);
	}

	default void drawPicking(GL10 gl, CameraState camera, PickingState pickingState) {
		drawForPicking(gl, camera, pickingState);
	}

	default void drawForPicking(GL10 gl, CameraState camera, PickingState pickingState) {
		drawPicking(gl, camera, pickingState);
	}

	/**
	 * @return false if the elements are not drawn for picking
	 */
	default boolean isPickable() {
		return true;
	}

	@Override
	default boolean isZOrdered() {
		return false;
	}
}
