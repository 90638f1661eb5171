/*
 * Builds a frustum for a camera looking straight down at the ground plane, then checks which
 * squares, circles and cuboids it reports as visible, and how clipLine trims a segment to the
 * view.
 */
package com.renvinor.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FrustumTest {
	/** Camera 100 units above (0, 0) looking straight down, 90 degree view, square screen. */
	private static Frustum topDown() {
		double[] modelview = new double[16];
		// Eye at (0, 0, 100), looking at the origin, with +y up.
		Matrix.setLookAtM(modelview, 0, 0, 100, 0, 0, 0, 0, 1, 0);
		float[] projection = new float[16];
		// Element 11 holds the -1 perspective term of an OpenGL-style frustum matrix, set here
		// explicitly.
		projection[11] = -1;
		// A near plane at 1 with half-width 1 gives 90°, so at distance 100 the visible half-width
		// is 100.
		Matrix.frustumReinitializeM(projection, -1, 1, -1, 1, 1, 1000);
		return new Frustum(projection, modelview);
	}

	@Test
	public void squaresInsideAndOutside() {
		Frustum frustum = topDown();
		// The visible ground is about [-100, 100] on both axes.
		assertTrue(frustum.squareIntersects(-10, -10, 10, 10));
		// A square that only partly overlaps the view still counts.
		assertTrue(frustum.squareIntersects(90, 90, 300, 300));
		assertFalse(frustum.squareIntersects(110, -10, 130, 10));
		assertFalse(frustum.squareIntersects(-10, -300, 10, -110));
		assertTrue(frustum.circleIntersects(0, 0, 1));
		assertFalse(frustum.circleIntersects(150, 0, 10));
		// Centre 150 with radius 60 reaches x = 90, inside the edge at 100. Radius 10 only reaches
		// 140.
		assertTrue(frustum.circleIntersects(150, 0, 60));
		// cuboidIntersects returns an int: 0 means outside, and any other value means inside or
		// crossing.
		assertEquals(0, frustum.cuboidIntersects(200, 200, 0, 210, 210, 10));
		assertTrue(frustum.cuboidIntersects(-1, -1, 0, 1, 1, 1) != 0);
	}

	@Test
	public void clipLineCutsToTheView() {
		Frustum frustum = topDown();
		double[] a = { -500, 0, 0 };
		double[] b = { 0, 0, 0 };
		// clipLine moves the endpoints in place and returns whether any part is visible.
		assertTrue(frustum.clipLine(a, b, 0));
		// The outside end is pulled onto the x = -100 edge, while the inside end stays put.
		assertEquals(-100, a[0], 1e-6);
		assertEquals(0, b[0], 1e-9);
		// Both ends lie beyond x = 100, so nothing remains.
		assertFalse(frustum.clipLine(new double[] { 200, 0, 0 }, new double[] { 300, 0, 0 }, 0));
	}
}
