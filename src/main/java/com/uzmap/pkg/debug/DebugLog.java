/*
 * Static helpers that write errors, debug lines and exceptions with their stack trace to logcat
 * under one tag.
 */
package com.uzmap.pkg.debug;

import android.util.Log;

public class DebugLog {

	private static final String TAG = "DebugJob";

	public static void e(String msg) {
		Log.e(TAG, msg);
	}

	public static void d(String msg) {
		Log.d(TAG, msg);
	}

	public static void logException(Exception e) {
		Log.e(TAG, e.toString(), e);
	}
}
