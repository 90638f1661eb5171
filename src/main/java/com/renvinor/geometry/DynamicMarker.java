package com.renvinor.geometry;

import com.renvinor.components.MapPos;
import com.renvinor.style.MarkerStyle;
import com.renvinor.style.StyleSet;
import com.renvinor.ui.Label;

/**
 * Marker that moves often. A MarkerLayer keeps dynamic markers out of its spatial index and
 * counts them as visible wherever the camera is, so a move costs no index update.
 */
public class DynamicMarker extends Marker {
	/**
	 * Adds no state to Marker; only the type sets it apart.
	 */
	public DynamicMarker(MapPos mapPos, Label label, MarkerStyle style, Object metaData) {
		super(mapPos, label, style, metaData);
	}

	public DynamicMarker(MapPos mapPos, Label label, StyleSet<MarkerStyle> styleSet, Object metaData) {
		super(mapPos, label, styleSet, metaData);
	}
}
