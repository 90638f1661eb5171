/*
 * Checks that a Projection built from the EPSG:3857 code and one built from a spherical Mercator
 * parameter list both map WGS84 longitude and latitude to Web Mercator metres and back, agree at
 * the date line, and report the Mercator point scale.
 */
package com.renvinor.projections;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.renvinor.components.Bounds;
import com.renvinor.components.MapPos;

public class ProjectionTest {
	private static final double R = 6378137;
	/**
	 * π·R ≈ 20037508.34 m, the easting of the 180° meridian, so these bounds span the whole square
	 * world.
	 */
	private static final double HALF_WORLD = Math.PI * R;

	private static Projection named() {
		// The anonymous subclass only supplies name(); every assertion exercises the inherited
		// conversions.
		return new Projection("epsg:3857", new Bounds(-HALF_WORLD, HALF_WORLD, HALF_WORLD, -HALF_WORLD)) {
			@Override
			public String name() {
				return "test";
			}
		};
	}

	private static Projection fromParameters() {
		// Mercator on a sphere with a = b = R in metres, the same model the EPSG code names.
		return new Projection(new String[] { "+proj=merc", "+a=6378137", "+b=6378137", "+units=m" },
				new Bounds(-HALF_WORLD, HALF_WORLD, HALF_WORLD, -HALF_WORLD)) {
			@Override
			public String name() {
				return "test";
			}
		};
	}

	@Test
	public void wgs84ToWebMercatorAndBack() {
		for (Projection p : new Projection[] { named(), fromParameters() }) {
			// Shanghai, Los Angeles, the date line
			double[][] lonLats = { { 121.49, 31.23 }, { -118.26, 33.73 }, { 180, 0 } };
			for (double[] ll : lonLats) {
				MapPos pos = p.fromWgs84(ll[0], ll[1]);
				// Spherical Mercator gives x = R·λ and y = R·ln tan(π/4 + φ/2), checked to 1 cm.
				assertEquals(R * Math.toRadians(ll[0]), pos.x, 0.01);
				assertEquals(R * Math.log(Math.tan(Math.PI / 4 + Math.toRadians(ll[1]) / 2)), pos.y, 0.01);
				MapPos back = p.toWgs84(pos.x, pos.y);
				// The inverse must return the input to 1e-9 degrees, including 180° itself.
				assertEquals(ll[0], back.x, 1e-9);
				assertEquals(ll[1], back.y, 1e-9);
			}
			assertEquals(20037508.34, p.fromWgs84(180, 0).x, 0.01);
			// 1 / cos(60 degrees)
			assertEquals(2.0f, p.pointScale(0, p.fromWgs84(0, 60).y), 1e-5f);
		}
	}
}
