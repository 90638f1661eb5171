/*
 * Small replacement of the outside projection library com.jhlabs.map (javaproj), with only the
 * members this project calls, built on org.locationtech.proj4j.
 */
package com.jhlabs.map;

/**
 * A point in two dimensions.
 */
public class Point2D {
	public static class Double {
		public double x;
		public double y;

		public Double() {
		}

		public Double(double x, double y) {
			this.x = x;
			this.y = y;
		}

		@Override
		public String toString() {
			return "Point2D.Double[" + x + ", " + y + "]";
		}
	}
}
