package com.renvinor.utils;

/**
 * View frustum in world (internal) coordinates, as six planes taken from projection * modelview.
 * A point p is inside when every plane gives a * p.x + b * p.y + c * p.z + d >= 0; the planes
 * are normalized, so that value is the distance in world units.
 */
public class Frustum {
	/** 0 = outside, 1 = partly inside, 2 = fully inside (cuboidIntersects). */
	private static final int OUTSIDE = 0;
	private static final int INTERSECTS = 1;
	private static final int INSIDE = 2;

	/** planes[i] = {a, b, c, d}: left, right, bottom, top, near, far */
	private final double[][] planes = new double[6][4];

	public Frustum(float[] projectionMatrix, double[] modelviewMatrix) {
		double[] projection = new double[16];
		Matrix.floatToDoubleM(projection, 0, projectionMatrix, 0);
		double[] mvp = new double[16];
		Matrix.multiplyMM(mvp, 0, projection, 0, modelviewMatrix, 0);
		for (int i = 0; i < 6; i++) {
			// Plane i is row 3 plus (even i) or minus (odd i) row i / 2 of the clip matrix: left =
			// w + x, right = w - x, bottom = w + y, and so on.
			int row = i / 2;
			double sign = (i % 2 == 0) ? 1 : -1;
			double[] plane = planes[i];
			for (int j = 0; j < 4; j++) {
				// Column-major: mvp[j * 4 + row] is the element in row row, column j.
				plane[j] = mvp[j * 4 + 3] + sign * mvp[j * 4 + row];
			}
			// Dividing by the normal length makes distance() return world units, which radius and
			// margin rely on.
			double len = Math.sqrt(plane[0] * plane[0] + plane[1] * plane[1] + plane[2] * plane[2]);
			for (int j = 0; j < 4; j++) {
				plane[j] /= len;
			}
		}
	}

	private static double distance(double[] plane, double x, double y, double z) {
		return plane[0] * x + plane[1] * y + plane[2] * z + plane[3];
	}

	/**
	 * Whether the circle of the given radius around (x, y) on the map plane z = 0 may be visible
	 * (tested as a sphere).
	 */
	public boolean circleIntersects(double x, double y, double radius) {
		for (double[] plane : planes) {
			// Outside only when the centre lies more than radius behind one plane; this may keep
			// circles near frustum corners that are not visible.
			if (distance(plane, x, y, 0) < -radius) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Whether the box [minX, maxX] x [minY, maxY] on the map plane z = 0 may be visible: false only
	 * when all four corners lie outside one plane.
	 */
	public boolean squareIntersects(double minX, double minY, double maxX, double maxY) {
		// Both INSIDE and INTERSECTS count as possibly visible.
		return cuboidIntersects(minX, minY, 0, maxX, maxY, 0) != OUTSIDE;
	}

	/**
	 * Box test against all planes: OUTSIDE when all corners lie outside one plane, INSIDE when all
	 * corners are inside every plane, INTERSECTS otherwise.
	 */
	public int cuboidIntersects(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
		int result = INSIDE;
		for (double[] plane : planes) {
			// Corners farthest along and against the plane normal
			double far = distance(plane, plane[0] >= 0 ? maxX : minX, plane[1] >= 0 ? maxY : minY, plane[2] >= 0 ? maxZ : minZ);
			// The corner farthest along the normal is behind the plane, so every corner is.
			if (far < 0) {
				return OUTSIDE;
			}
			double near = distance(plane, plane[0] >= 0 ? minX : maxX, plane[1] >= 0 ? minY : maxY, plane[2] >= 0 ? minZ : maxZ);
			// The nearest corner is behind this plane, so the box crosses it; a later plane may
			// still return OUTSIDE.
			if (near < 0) {
				result = INTERSECTS;
			}
		}
		return result;
	}

	/**
	 * Clips the segment p1-p2 (each {x, y, z}) to the frustum widened by margin world units on every
	 * side. The ends are moved in place; returns false when nothing of the segment is left.
	 */
	public boolean clipLine(double[] p1, double[] p2, double margin) {
		for (double[] plane : planes) {
			double d1 = distance(plane, p1[0], p1[1], p1[2]) + margin;
			double d2 = distance(plane, p2[0], p2[1], p2[2]) + margin;
			// Both ends lie beyond the widened plane: nothing is left.
			if (d1 < 0 && d2 < 0) {
				return false;
			}
			if (d1 < 0 || d2 < 0) {
				// Fraction from p1 to the crossing point: d1 = -1 and d2 = 3 give t = 0.25.
				double t = d1 / (d1 - d2);
				// Only the end outside this plane moves; the shortened segment then meets the
				// remaining planes.
				double[] out = d1 < 0 ? p1 : p2;
				double x = p1[0] + (p2[0] - p1[0]) * t;
				double y = p1[1] + (p2[1] - p1[1]) * t;
				double z = p1[2] + (p2[2] - p1[2]) * t;
				out[0] = x;
				out[1] = y;
				out[2] = z;
			}
		}
		return true;
	}
}
