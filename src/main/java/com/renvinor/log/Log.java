package com.renvinor.log;

/**
 * Library log, written to the Android log under one tag.
 */
public class Log {
	/**
	 * Every message uses this tag, so one log filter on it shows all of the library's output.
	 */
	private static final String TAG = "renvinor";

	public static void error(final String message) {
		android.util.Log.e(TAG, message);
	}

	public static void info(final String message) {
		android.util.Log.i(TAG, message);
	}

	public static void debug(final String message) {
		android.util.Log.d(TAG, message);
	}
}
