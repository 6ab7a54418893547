/*
 * Logs debug, info and error messages under one tag.
 */
package com.belvilor.android.framework.utils;

import android.util.Log;

public class LogUtil {
	private static final String TAG = "framework";

	public static void d(String msg) {
		Log.d(TAG, msg);
	}

	public static void i(String msg) {
		Log.i(TAG, msg);
	}

	public static void e(Throwable e) {
		// valueOf logs a null message as the text null.
		Log.e(TAG, String.valueOf(e.getMessage()), e);
	}
}
