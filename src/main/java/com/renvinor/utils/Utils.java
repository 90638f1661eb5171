package com.renvinor.utils;

public class Utils {
	/**
	 * Smallest power of two not below n (1 for n <= 1); 300 gives 512, 256 gives 256.
	 */
	public static int upperPow2(int n) {
		int p = 1;
		while (p < n) {
			p <<= 1;
		}
		return p;
	}

	/**
	 * Value clamped to [min, max].
	 */
	public static float toRange(float value, float min, float max) {
		// If min is greater than max, the result is always min.
		return Math.max(min, Math.min(max, value));
	}
}
