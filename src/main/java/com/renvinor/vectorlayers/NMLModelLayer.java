package com.renvinor.vectorlayers;

import com.renvinor.geometry.NMLModel;
import com.renvinor.projections.Projection;

/**
 * Layer that holds 3D models.
 */
public class NMLModelLayer extends VectorLayer<NMLModel> {
	/**
	 * Create empty layer.
	 * 
	 * @param baseProjection
	 *            base projection to use to calculate element coordinates.
	 */
	public NMLModelLayer(Projection baseProjection) {
		// Everything is inherited from VectorLayer; only the element type is fixed.
		super(baseProjection);
	}
}
