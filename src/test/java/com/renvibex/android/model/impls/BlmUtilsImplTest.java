/*
 * Checks BlmUtilsImpl.blm_str_split. It keeps token order and empty tokens and treats the
 * separator literally, so "|" splits only at bars. With the two-character separator "||" it splits
 * joined ship records into pieces that BlmAis.unserialize accepts.
 */
package com.renvibex.android.model.impls;

import static org.junit.Assert.assertEquals;

import com.renvibex.android.model.types.BlmAis;
import com.renvibex.android.model.utils.Tokens;

import java.util.Arrays;

import org.junit.Test;

public class BlmUtilsImplTest {

	@Test
	public void splitKeepsOrderAndEmptyTokens() {
		assertEquals(Arrays.asList("a", "", "b"), BlmUtilsImpl.blm_str_split("a,,b", ","));
		assertEquals(Arrays.asList("1", "2", "3"), BlmUtilsImpl.blm_str_split("1|2|3", "|"));
		assertEquals(Arrays.asList("12_3"), BlmUtilsImpl.blm_str_split("12_3", "|"));
		assertEquals(Arrays.asList("12", "3"), BlmUtilsImpl.blm_str_split("12_3", "_"));
	}

	@Test
	public void shipsJoinedByDoubleBarSplitIntoParseableRecords() {
		// The MMSI put in front of these 17 "@"-prefixed fields gives the 18 fields that
		// unserialize needs.
		String rec = "@1700000000@121.49@31.23@900@N@70@1@0@125@D@CHN@1@1@1@1@C@101";
		Tokens t = BlmUtilsImpl.blm_str_split("412345678" + rec + "||412345679" + rec, "||");
		int parsed = 0;
		for (String s : t) {
			if (new BlmAis().unserialize(s))
				parsed++;
		}
		assertEquals(2, parsed);
	}
}
