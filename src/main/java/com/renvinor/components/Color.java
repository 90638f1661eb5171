/*
 * Unpacks a packed ARGB int into four 0..1 floats; equality and hashing use the packed int alone.
 */
package com.renvinor.components;

/**
 * ARGB color with its components as floats in 0..1.
 */
public class Color {
	public final int colorInt;
	public final float r;
	public final float g;
	public final float b;
	public final float a;

	public Color(int colorInt) {
		this.colorInt = colorInt;
		// Each byte is shifted down, masked to 0..255 and divided by 255: 0x80FF0000 gives a about
		// 0.502, r 1, g 0 and b 0.
		this.a = ((colorInt >>> 24) & 0xFF) / 255.0f;
		this.r = ((colorInt >> 16) & 0xFF) / 255.0f;
		this.g = ((colorInt >> 8) & 0xFF) / 255.0f;
		this.b = (colorInt & 0xFF) / 255.0f;
	}

	/**
	 * Packs the channels with alpha in the top byte: argb(255, 255, 0, 0) is 0xFFFF0000, a
	 * negative int.
	 */
	public static int argb(int alpha, int red, int green, int blue) {
		return (alpha << 24) | (red << 16) | (green << 8) | blue;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Color && ((Color) o).colorInt == colorInt;
	}

	@Override
	public int hashCode() {
		return colorInt;
	}
}
