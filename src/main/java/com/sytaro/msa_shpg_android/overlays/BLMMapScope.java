package com.sytaro.msa_shpg_android.overlays;

/**
 * The map's WGS84 viewport box with its zoom level. The box is the one MapScope keeps:
 * Xmin/Xmax are its left/right and Ymin/Ymax its bottom/top.
 */
public class BLMMapScope extends MapScope {
	/**
	 * The view's zoom when the box was taken in getMapScope; MapScope holds only the box, and
	 * nothing derives this value from it.
	 */
	private float zoomLevel;

	public double getXmin() {
		return getLeft();
	}

	public void setXmin(double xmin) {
		setLeft(xmin);
	}

	public double getXmax() {
		return getRight();
	}

	public void setXmax(double xmax) {
		setRight(xmax);
	}

	public double getYmin() {
		return getBottom();
	}

	public void setYmin(double ymin) {
		setBottom(ymin);
	}

	public double getYmax() {
		return getTop();
	}

	public void setYmax(double ymax) {
		setTop(ymax);
	}

	public float getZoomLevel() {
		return zoomLevel;
	}

	public void setZoomLevel(float zoomLevel) {
		this.zoomLevel = zoomLevel;
	}
}
