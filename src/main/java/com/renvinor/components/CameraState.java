package com.renvinor.components;

import com.renvinor.utils.Frustum;
import com.renvinor.utils.Matrix;

/**
 * Snapshot of the camera for one frame: position, orientation, matrices and the frustum built
 * from them. Immutable once made.
 */
public class CameraState {
	public final MapPos cameraPos;
	public final Vector upVector;
	public final float zoom;
	/** Scale from screen pixels to internal units: internal size = pixels / zoomPow2. */
	public final float zoomPow2;
	public final float rotationDeg;
	public final float tiltDeg;
	public final double[] modelviewMatrix;
	public final float[] projectionMatrix;
	/** projectionMatrix * modelviewMatrix. */
	public final double[] modelviewProjectionMatrix;
	public final Frustum frustum;

	public CameraState(MapPos cameraPos, Vector upVector, float zoom, float zoomPow2, float rotationDeg, float tiltDeg,
			double[] modelviewMatrix, float[] projectionMatrix) {
		this.cameraPos = cameraPos;
		this.upVector = upVector;
		this.zoom = zoom;
		this.zoomPow2 = zoomPow2;
		this.rotationDeg = rotationDeg;
		this.tiltDeg = tiltDeg;
		// The arrays are kept as passed, not copied; callers must not change them once the state
		// is made.
		this.modelviewMatrix = modelviewMatrix;
		this.projectionMatrix = projectionMatrix;
		// The product is formed in double precision, so the float projection is widened first.
		double[] projection = new double[16];
		Matrix.floatToDoubleM(projection, 0, projectionMatrix, 0);
		this.modelviewProjectionMatrix = new double[16];
		Matrix.multiplyMM(modelviewProjectionMatrix, 0, projection, 0, modelviewMatrix, 0);
		this.frustum = new Frustum(projectionMatrix, modelviewMatrix);
	}
}
