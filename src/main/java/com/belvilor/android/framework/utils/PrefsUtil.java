/*
 * Reads and writes strings and longs in one private SharedPreferences file reached through the
 * Application instance, so the app must have been created first.
 */
package com.belvilor.android.framework.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.belvilor.android.framework.Application;

public class PrefsUtil {
	private static final String COMMON_PREFS = "common_prefs";

	private static SharedPreferences getCommonPrefs() {
		return Application.getInstance().getSharedPreferences(COMMON_PREFS, Context.MODE_PRIVATE);
	}

	public static String getCommonStringPrefs(String key, String defValue) {
		return getCommonPrefs().getString(key, defValue);
	}

	public static void saveCommonStringPrefs(String key, String value) {
		// apply updates memory at once and disk in the background, so a read right after it in
		// this process sees the value.
		getCommonPrefs().edit().putString(key, value).apply();
	}

	public static long getCommonLongPrefs(String key, long defValue) {
		return getCommonPrefs().getLong(key, defValue);
	}

	public static void saveCommonLongPrefs(String key, long value) {
		getCommonPrefs().edit().putLong(key, value).apply();
	}

	public static boolean containsCommonKey(String key) {
		return getCommonPrefs().contains(key);
	}
}
