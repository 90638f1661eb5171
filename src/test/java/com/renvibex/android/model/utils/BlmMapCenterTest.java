/*
 * Checks BlmMapCenter.contains on a box from lb to rt with its edges counted inside: (100, 40)
 * sits on two edges and passes, while points outside the longitudes or latitudes fail. It also
 * checks that an IntVector joins with "|" into an MMSI list.
 */
package com.renvibex.android.model.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.apache.commons.lang3.StringUtils;
import org.junit.Test;

public class BlmMapCenterTest {

	@Test
	public void containsTestsTheBoxEdgesIncluded() {
		BlmMapCenter c = new BlmMapCenter();
		c.lb.lon = 100; c.lb.lat = 0;
		c.rt.lon = 125; c.rt.lat = 40;
		assertTrue(c.contains(121.49, 31.23));
		assertTrue(c.contains(100, 40));
		assertFalse(c.contains(4.4, 31.23));
		assertFalse(c.contains(121.49, 51.9));
		assertFalse(c.contains(121.49, -0.1));
	}

	@Test
	public void intVectorJoinsAsMmsiList() {
		IntVector v = new IntVector();
		v.add(412345678);
		v.add(412345679);
		assertEquals("412345678|412345679", StringUtils.join(v, "|"));
	}
}
