/*
 * Fills a Quadtree with points and boxes spread across ±500000, then checks box queries, getAll,
 * removal by envelope and item, and clear.
 */
package com.renvinor.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;

import com.renvinor.components.Envelope;

public class QuadtreeTest {
	@Test
	public void queryReturnsWhatLiesInTheBox() {
		Quadtree<String> tree = new Quadtree<String>(50.0);
		// A two-argument Envelope is a point. The four-argument form is used as (minX, maxX, minY,
		// maxY).
		tree.insert(new Envelope(100, 100), "point");
		tree.insert(new Envelope(-400000, -399000, 300000, 301000), "far box");
		tree.insert(new Envelope(90, 210, -5, 5), "crossing");
		// "whole" covers every other entry, so it matches every query until it is removed.
		tree.insert(new Envelope(-500000, 500000, -500000, 500000), "whole");
		// A point just inside the ±500000 extent.
		tree.insert(new Envelope(499999, 499999), "corner");

		// "crossing" spans x 90–210 and y -5–5, so it overlaps the query box without lying inside
		// it.
		assertEquals(new HashSet<String>(Arrays.asList("point", "crossing", "whole")),
				new HashSet<String>(tree.query(new Envelope(0, 150, 0, 150))));
		assertEquals(new HashSet<String>(Arrays.asList("far box", "whole")),
				new HashSet<String>(tree.query(new Envelope(-400500, -399500, 300500, 301500))));
		assertEquals(5, tree.getAll().size());

		// Removal needs the same envelope and item, and returns true when it finds them.
		assertTrue(tree.remove(new Envelope(100, 100), "point"));
		assertTrue(tree.remove(new Envelope(-500000, 500000, -500000, 500000), "whole"));
		assertEquals(Arrays.asList("crossing"), tree.query(new Envelope(0, 150, 0, 150)));
		// With "whole" gone, the corner query returns only "corner".
		assertEquals(Arrays.asList("corner"), tree.query(new Envelope(499000, 500000, 499000, 500000)));

		tree.clear();
		assertTrue(tree.getAll().isEmpty());
	}
}
