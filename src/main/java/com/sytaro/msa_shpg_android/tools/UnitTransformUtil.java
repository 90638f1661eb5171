/*
 * Converts density-independent pixels to pixels using the display density. For example, 10 dp at
 * density 1.5 gives (int) 15.5 = 15.
 */
package com.sytaro.msa_shpg_android.tools;

import android.content.Context;

public class UnitTransformUtil {

	//dp转成像素,四舍五入
	public static int dip2px(Context context, float dpValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dpValue * scale + 0.5f);
	}
}
