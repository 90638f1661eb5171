/*
 * Checks BlmAis parsing. unserialize reads an "@"-separated record of 18 fields into the public
 * fields, splitting course and true heading on "_", and ignores extra fields; it rejects fewer
 * fields or an empty string. parseTrack reads a 13-field "|"-separated track point and rejects
 * shorter input.
 */
package com.renvibex.android.model.types;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BlmAisTest {

	// id@time@lon@lat@course_truehead@name@stype@imo@status@speed@dest@flag@dwt@eta@len@wid@callsign@srcid
	private static final String REC = "412345678@1700000000@121.49@31.23@900_85@COSCO STAR@70@9321483@0@125@SHANGHAI@CHN@50000@1700086400@300@40@BQXY@103";

	@Test
	public void unserializeReadsAllFieldsOfAnAisRecord() {
		BlmAis ais = new BlmAis();
		// A 19th field is tolerated.
		assertTrue(ais.unserialize(REC + "@extra"));
		assertEquals("412345678", ais.id);
		assertEquals(1700000000L, ais.time);
		assertEquals(121.49, ais.longitude, 1e-4);
		assertEquals(31.23, ais.latitude, 1e-4);
		assertEquals(900, ais.course);
		assertEquals(85, ais.truehead);
		assertEquals("COSCO STAR", ais.name);
		assertEquals(70, ais.stype);
		assertEquals(9321483, ais.imo);
		assertEquals(0, ais.status);
		assertEquals(125, ais.speed);
		assertEquals("SHANGHAI", ais.destPort);
		assertEquals("CHN", ais.flag);
		assertEquals(50000, ais.dwt);
		assertEquals(1700086400, ais.eta);
		assertEquals(300, ais.length);
		assertEquals(40, ais.width);
		assertEquals("BQXY", ais.callsign);
		assertEquals(103, ais.srcid);
		// icon: type 7 from stype 70, true heading 85 snapped to 90
		assertEquals("7_90.png", ais.imageName());
	}

	@Test
	public void unserializeRejectsRecordWithFewerThan18Fields() {
		// Dropping the last "@" field leaves 17 fields.
		String shortRec = REC.substring(0, REC.lastIndexOf('@'));
		assertFalse(new BlmAis().unserialize(shortRec));
		assertFalse(new BlmAis().unserialize(""));
	}

	@Test
	public void parseTrackReadsA13FieldPoint() {
		BlmAis p = new BlmAis();
		// The fields given as "x" are not asserted; status comes from the last field.
		assertTrue(p.parseTrack("412345678|121.5|31.2|1700000000|900|12.9|SHANGHAI|x|1700086400|x|x|x|1"));
		assertEquals(121.5, p.longitude, 1e-4);
		assertEquals(31.2, p.latitude, 1e-4);
		assertEquals(1700000000L, p.time);
		assertEquals(900, p.course);
		// Speed 12.9 is stored as 12, so the fraction is dropped rather than rounded.
		assertEquals(12, p.speed);
		assertEquals("SHANGHAI", p.destPort);
		assertEquals(1700086400, p.eta);
		assertEquals(1, p.status);
		assertFalse(new BlmAis().parseTrack("1|2|3"));
	}
}
