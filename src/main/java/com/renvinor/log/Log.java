package com.renvinor.log;

/**
 * Logging of the map library, written to the Android log.
 */
public class Log {
	/**
	 * One tag for all messages, so they can be filtered together in logcat.
	 */
	private static final String TAG = "renvinor";

	public static void debug(String msg) {
		android.util.Log.d(TAG, msg);
	}

	public static void warning(String msg) {
		android.util.Log.w(TAG, msg);
	}

	public static void error(String msg) {
		android.util.Log.e(TAG, msg);
	}
}
