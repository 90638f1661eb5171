/*
 * Stores a rectangle's four edges; width is right minus left and height is top minus bottom, so
 * both are positive when right lies past left and top lies above bottom.
 */
package com.renvinor.components;

/**
 * Projection bounds in projected units.
 */
public class Bounds {
	public final double left;
	public final double top;
	public final double right;
	public final double bottom;

	public Bounds(double left, double top, double right, double bottom) {
		this.left = left;
		this.top = top;
		this.right = right;
		this.bottom = bottom;
	}

	public double getWidth() {
		return right - left;
	}

	public double getHeight() {
		return top - bottom;
	}
}
