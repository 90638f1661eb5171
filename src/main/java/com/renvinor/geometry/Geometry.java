package com.renvinor.geometry;

import com.renvinor.style.StyleSet;
import com.renvinor.ui.Label;

/**
 * Base class of the geometries kept in a GeometryLayer: points, lines and polygons.
 */
public abstract class Geometry extends VectorElement {
	/**
	 * Adds nothing to VectorElement; the type marks what a GeometryLayer holds.
	 */
	public Geometry(Label label, StyleSet<?> styleSet, Object metaData) {
		super(label, styleSet, metaData);
	}
}
