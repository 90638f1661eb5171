package com.renvinor.components;

/**
 * Map position that can be changed in place, for hot loops.
 */
public class MutableMapPos {
	public double x;
	public double y;
	public double z;

	public MutableMapPos() {
	}

	public MutableMapPos(double x, double y) {
		this.x = x;
		this.y = y;
	}

	/**
	 * Leaves z as it was; use the three-argument form to set the height too.
	 */
	public void setCoords(double x, double y) {
		this.x = x;
		this.y = y;
	}

	public void setCoords(double x, double y, double z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}
}
