package com.renvinor.utils;

public class GeomUtils {
	/**
	 * Whether two convex polygons overlap (separating axis test). Each polygon is its corner list,
	 * each corner {x, y}. Touching edges count as overlap.
	 */
	public static boolean polygonsIntersect(float[][] poly1, float[][] poly2) {
		// Overlap needs both tests: a separating axis may come from an edge of either polygon.
		return !hasSeparatingEdge(poly1, poly2) && !hasSeparatingEdge(poly2, poly1);
	}

	private static boolean hasSeparatingEdge(float[][] poly, float[][] other) {
		for (int i = 0; i < poly.length; i++) {
			float[] p0 = poly[i];
			// Wraps to the first corner, so the closing edge is tested too.
			float[] p1 = poly[(i + 1) % poly.length];
			// Axis normal to the edge p0-p1
			float nx = p0[1] - p1[1];
			// Not normalized; both polygons are projected with the same scale, so comparing ranges
			// still holds.
			float ny = p1[0] - p0[0];
			float min1 = Float.MAX_VALUE, max1 = -Float.MAX_VALUE;
			for (float[] p : poly) {
				float d = nx * p[0] + ny * p[1];
				min1 = Math.min(min1, d);
				max1 = Math.max(max1, d);
			}
			float min2 = Float.MAX_VALUE, max2 = -Float.MAX_VALUE;
			for (float[] p : other) {
				float d = nx * p[0] + ny * p[1];
				min2 = Math.min(min2, d);
				max2 = Math.max(max2, d);
			}
			// Strict comparisons, so ranges that only touch count as overlap.
			if (max1 < min2 || max2 < min1) {
				return true;
			}
		}
		return false;
	}
}
