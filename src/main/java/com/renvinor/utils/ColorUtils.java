package com.renvinor.utils;

/**
 * Codes ints (picking ids) as opaque RGBA colors and back; the low 24 bits survive.
 */
public class ColorUtils {
	public static void encodeIntAsColor(int value, byte[] color) {
		// Bits above the low 24 are dropped: 0x01ABCDEF decodes back as 0xABCDEF.
		color[0] = (byte) (value >> 16);
		color[1] = (byte) (value >> 8);
		color[2] = (byte) value;
		// Alpha is always 255 and is not read by decode.
		color[3] = (byte) 255;
	}

	public static int decodeIntFromColor(byte[] color) {
		// Masking with 0xFF undoes the sign extension of bytes above 127.
		return ((color[0] & 0xFF) << 16) | ((color[1] & 0xFF) << 8) | (color[2] & 0xFF);
	}
}
