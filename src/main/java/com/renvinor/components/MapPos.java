/*
 * Fixed point with x, y and z, where z defaults to 0, and value equality over all three
 * coordinates.
 */
package com.renvinor.components;

/**
 * Immutable map position (x, y and height z).
 */
public class MapPos {
	public final double x;
	public final double y;
	public final double z;

	public MapPos(double x, double y) {
		this(x, y, 0);
	}

	public MapPos(double x, double y, double z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public MapPos(MapPos mapPos) {
		this(mapPos.x, mapPos.y, mapPos.z);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof MapPos)) {
			return false;
		}
		MapPos other = (MapPos) o;
		// Double.compare makes NaN equal to NaN and 0.0 unequal to -0.0, the same split that the
		// bit-pattern hash makes.
		return Double.compare(x, other.x) == 0 && Double.compare(y, other.y) == 0 && Double.compare(z, other.z) == 0;
	}

	@Override
	public int hashCode() {
		// Weights the three bit patterns by 31, 17 and 1 in long arithmetic, which may wrap, then
		// XORs the high and low halves into an int.
		long bits = Double.doubleToLongBits(x) * 31 + Double.doubleToLongBits(y) * 17 + Double.doubleToLongBits(z);
		return (int) (bits ^ (bits >>> 32));
	}

	@Override
	public String toString() {
		return "MapPos [x=" + x + ", y=" + y + ", z=" + z + "]";
	}
}
