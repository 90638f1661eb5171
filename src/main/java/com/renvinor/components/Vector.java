/*
 * Fixed 3D vector with planar and spatial lengths and value equality over x, y and z.
 */
package com.renvinor.components;

/**
 * Immutable 3D vector.
 */
public class Vector {
	public final double x;
	public final double y;
	public final double z;

	public Vector(double x, double y, double z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public Vector(MutableVector v) {
		this(v.x, v.y, v.z);
	}

	/**
	 * Ignores z: (3, 4, 12) gives 5 here and 13 from getLength3D.
	 */
	public double getLength2D() {
		return Math.sqrt(x * x + y * y);
	}

	public double getLength3D() {
		return Math.sqrt(x * x + y * y + z * z);
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof Vector)) {
			return false;
		}
		Vector other = (Vector) o;
		return Double.compare(x, other.x) == 0 && Double.compare(y, other.y) == 0 && Double.compare(z, other.z) == 0;
	}

	@Override
	public int hashCode() {
		// Borrows MapPos's hash, which agrees with the Double.compare equality above.
		return new MapPos(x, y, z).hashCode();
	}
}
