/*
 * Fixed min/max box on x and y, built from a point, four edges or a MutableEnvelope, with an
 * overlap test that counts edges and with value equality.
 */
package com.renvinor.components;

/**
 * Immutable axis-aligned box.
 */
public class Envelope {
	public final double minX;
	public final double maxX;
	public final double minY;
	public final double maxY;

	/**
	 * Envelope of a single point.
	 */
	public Envelope(double x, double y) {
		// Gives a zero-size box whose min and max coincide on each axis.
		this(x, x, y, y);
	}

	public Envelope(double minX, double maxX, double minY, double maxY) {
		this.minX = minX;
		this.maxX = maxX;
		this.minY = minY;
		this.maxY = maxY;
	}

	public Envelope(MutableEnvelope envelope) {
		this(envelope.minX, envelope.maxX, envelope.minY, envelope.maxY);
	}

	public double getMinX() {
		return minX;
	}

	public double getMaxX() {
		return maxX;
	}

	public double getMinY() {
		return minY;
	}

	public double getMaxY() {
		return maxY;
	}

	/**
	 * True when the two boxes share at least a point (edges count).
	 */
	public boolean intersects(Envelope other) {
		// Touching counts: boxes spanning 0..1 and 1..2 on x intersect, since 1 <= 1 holds on both
		// sides.
		return minX <= other.maxX && other.minX <= maxX && minY <= other.maxY && other.minY <= maxY;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof Envelope)) {
			return false;
		}
		Envelope other = (Envelope) o;
		// Double.compare treats NaN as equal to itself and 0.0 as different from -0.0, which
		// matches the bit-based hash below.
		return Double.compare(minX, other.minX) == 0 && Double.compare(maxX, other.maxX) == 0
				&& Double.compare(minY, other.minY) == 0 && Double.compare(maxY, other.maxY) == 0;
	}

	@Override
	public int hashCode() {
		// Reuses MapPos's hash over minX, maxX and minY, then folds in maxY, so equal boxes hash
		// alike.
		return new MapPos(minX, maxX, minY).hashCode() * 31 + Double.hashCode(maxY);
	}

	@Override
	public String toString() {
		return "Envelope [minX=" + minX + ", maxX=" + maxX + ", minY=" + minY + ", maxY=" + maxY + "]";
	}
}
