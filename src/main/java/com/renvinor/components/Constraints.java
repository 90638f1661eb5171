package com.renvinor.components;

/**
 * Limits on what the user may do with the camera.
 */
public class Constraints {
	/**
	 * volatile, so a change is seen by other threads without locking.
	 */
	private volatile boolean rotatable = true;

	public boolean isRotatable() {
		return rotatable;
	}

	public void setRotatable(boolean rotatable) {
		this.rotatable = rotatable;
	}
}
