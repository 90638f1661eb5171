/*
 * Hashes a string's UTF-8 bytes with MD5 and returns the 16-byte digest as 32 lowercase hex
 * digits.
 */
package com.sytaro.msa_shpg_android.tools;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5 {

	public static String md5s(String plainText) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] digest = md.digest(plainText.getBytes(StandardCharsets.UTF_8));
			StringBuilder buf = new StringBuilder(32);
			for (byte b : digest) {
				// Each byte gives two digits, high nibble first. Masking with 0xf drops the
				// sign-extended bits, so byte -1 (0xff) gives "ff" rather than a negative digit.
				buf.append(Character.forDigit((b >> 4) & 0xf, 16));
				buf.append(Character.forDigit(b & 0xf, 16));
			}
			return buf.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
