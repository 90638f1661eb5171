/*
 * Accumulates the bounding box of the points passed to add, widening each bound as needed.
 */
package com.renvinor.components;

/**
 * Box that grows as points are added; starts empty.
 */
public class MutableEnvelope {
	/**
	 * Infinite starting bounds make the first add set all four edges to that point; with no add,
	 * min stays above max on both axes.
	 */
	public double minX = Double.POSITIVE_INFINITY;
	public double maxX = Double.NEGATIVE_INFINITY;
	public double minY = Double.POSITIVE_INFINITY;
	public double maxY = Double.NEGATIVE_INFINITY;

	public MutableEnvelope() {
	}

	public MutableEnvelope(Envelope envelope) {
		minX = envelope.minX;
		maxX = envelope.maxX;
		minY = envelope.minY;
		maxY = envelope.maxY;
	}

	public void add(double x, double y) {
		minX = Math.min(minX, x);
		maxX = Math.max(maxX, x);
		minY = Math.min(minY, y);
		maxY = Math.max(maxY, y);
	}

	public void add(MapPos mapPos) {
		add(mapPos.x, mapPos.y);
	}
}
