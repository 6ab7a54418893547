package com.belvilor.android.framework.analytics;

import com.belvilor.android.framework.utils.LogUtil;

import java.util.Arrays;

/**
 * Stand-in for the analytics service, which can't be had here: each event, with its params,
 * goes to the log.
 * */

public class Analytics {
	private static Analytics instance = new Analytics();

	public static Analytics getInstance() {
		return instance;
	}

	/**
	 * Params are logged in the order given, as one bracketed list; no params logs [].
	 */
	public void event(String name, String... params) {
		LogUtil.i("event " + name + " " + Arrays.toString(params));
	}
}
