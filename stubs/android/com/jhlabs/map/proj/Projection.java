/*
 * Small replacement of the outside projection library com.jhlabs.map (javaproj), with only the
 * members this project calls, built on org.locationtech.proj4j.
 */
package com.jhlabs.map.proj;

import org.locationtech.proj4j.CoordinateReferenceSystem;
import org.locationtech.proj4j.CoordinateTransform;
import org.locationtech.proj4j.CoordinateTransformFactory;
import org.locationtech.proj4j.ProjCoordinate;

import com.jhlabs.map.Point2D;

/**
 * A map projection: longitude/latitude in degrees to projected units and back, on the projection's
 * own datum (no datum shift).
 */
public class Projection {
	private final CoordinateTransform forward;
	private final CoordinateTransform inverse;

	Projection(CoordinateReferenceSystem crs) {
		CoordinateTransformFactory factory = new CoordinateTransformFactory();
		CoordinateReferenceSystem geographic = crs.createGeographic();
		this.forward = factory.createTransform(geographic, crs);
		this.inverse = factory.createTransform(crs, geographic);
	}

	/**
	 * Projects src (x = longitude, y = latitude, degrees) into dst; returns dst.
	 */
	public Point2D.Double transform(Point2D.Double src, Point2D.Double dst) {
		return apply(forward, src, dst);
	}

	/**
	 * Turns projected src back into longitude (x) and latitude (y) in degrees in dst; returns dst.
	 */
	public Point2D.Double inverseTransform(Point2D.Double src, Point2D.Double dst) {
		return apply(inverse, src, dst);
	}

	private static Point2D.Double apply(CoordinateTransform transform, Point2D.Double src, Point2D.Double dst) {
		ProjCoordinate result = new ProjCoordinate();
		transform.transform(new ProjCoordinate(src.x, src.y), result);
		dst.x = result.x;
		dst.y = result.y;
		return dst;
	}
}
