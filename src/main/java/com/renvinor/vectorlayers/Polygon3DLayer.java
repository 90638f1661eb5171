package com.renvinor.vectorlayers;

import com.renvinor.geometry.Polygon3D;
import com.renvinor.projections.Projection;

/**
 * Layer that holds extruded polygons (blocks).
 */
public class Polygon3DLayer extends VectorLayer<Polygon3D> {
	/**
	 * Create empty layer.
	 * 
	 * @param baseProjection
	 *            base projection to use to calculate element coordinates.
	 */
	public Polygon3DLayer(Projection baseProjection) {
		// Everything is inherited from VectorLayer; only the element type is fixed.
		super(baseProjection);
	}
}
