/*
 * Checks that plain Gson fills TShipBaseInfo from a 267 reply, accepting unquoted keys. A numeric
 * dwt is read back as the string "50000" and the engine list is read. The "his" array is not
 * turned into name history; BlmShipManager fills that.
 */
package com.renvibex.android.model.types;

import static org.junit.Assert.assertEquals;

import com.google.gson.Gson;

import org.junit.Test;

public class TShipBaseInfoTest {

	@Test
	public void gsonReadsReply267AndLeavesHistoryToTheManager() {
		String json = "{eid:0,id:\"S1\",mmsi:\"412345678\",name:\"COSCO STAR\",dwt:50000,"
				+ "engine:[{model:\"B&W\",pwKW:9000}],his:[[\"1\",\"OLD NAME\",\"2001\"]]}";
		TShipBaseInfo info = new Gson().fromJson(json, TShipBaseInfo.class);
		assertEquals("412345678", info.mmsi);
		assertEquals("COSCO STAR", info.getName());
		assertEquals("50000", info.getDwt());
		assertEquals(9000, info.getEngine().get(0).getPwKW(), 0);
		assertEquals(0, info.m_vecShipNameHistory.size());
	}
}
