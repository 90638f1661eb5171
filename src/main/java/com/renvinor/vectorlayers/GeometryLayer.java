package com.renvinor.vectorlayers;

import com.renvinor.geometry.Geometry;
import com.renvinor.projections.Projection;

/**
 * Layer that holds geometries (points, lines and polygons).
 */
public class GeometryLayer extends VectorLayer<Geometry> {
	/**
	 * Create empty layer.
	 * 
	 * @param baseProjection
	 *            base projection to use to calculate element coordinates.
	 */
	public GeometryLayer(Projection baseProjection) {
		// All element handling is inherited from VectorLayer; this class only fixes the element
		// type.
		super(baseProjection);
	}
}
