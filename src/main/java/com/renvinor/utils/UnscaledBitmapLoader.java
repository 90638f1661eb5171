package com.renvinor.utils;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Loads resource bitmaps at their stored size, without density scaling.
 */
public class UnscaledBitmapLoader {
	public static Bitmap decodeResource(Resources resources, int resId) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Without this, BitmapFactory scales the bitmap from the density of its resource folder to
		// the screen density.
		options.inScaled = false;
		return BitmapFactory.decodeResource(resources, resId, options);
	}
}
