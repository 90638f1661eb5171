package com.renvinor.components;

/**
 * 3D vector that can be changed in place.
 */
public class MutableVector {
	public double x;
	public double y;
	public double z;

	public MutableVector() {
	}

	public MutableVector(Vector v) {
		setCoords(v.x, v.y, v.z);
	}

	public void setCoords(double x, double y, double z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	/**
	 * Scale to unit length; a zero vector stays zero.
	 */
	public void normalize3D() {
		// Example: (3, 4, 0) becomes (0.6, 0.8, 0).
		double len = Math.sqrt(x * x + y * y + z * z);
		if (len > 0) {
			x /= len;
			y /= len;
			z /= len;
		}
	}
}
