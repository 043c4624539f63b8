/*
 * Static helpers that store and fetch single string values in private SharedPreferences reached
 * through MainActivity.context, so onCreate must have run first. The one-argument forms use the
 * key as both file name and entry name; the two-argument forms take the file name separately.
 * Reads return an empty string when the entry is absent, and writes commit synchronously.
 */
package com.selnorex.wifi.android;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPanel {
	/**
	 * Writes the value into the preferences file named after the key
	 * */
	public static void Write(String key, String value) {
		SharedPreferences aSharedPreferenes = MainActivity.context.getSharedPreferences(key, Context.MODE_PRIVATE);
		SharedPreferences.Editor aSharedPreferenesEdit = aSharedPreferenes.edit();

		aSharedPreferenesEdit.putString(key, value);

		aSharedPreferenesEdit.commit();
	}

	public static String Read(String key) {
		SharedPreferences aSharedPreferenes = MainActivity.context.getSharedPreferences(key, Context.MODE_PRIVATE);
		return aSharedPreferenes.getString(key, "");
	}

	public static void Write(String keyShared, String key, String value) {
		SharedPreferences aSharedPreferenes = MainActivity.context.getSharedPreferences(keyShared, Context.MODE_PRIVATE);
		SharedPreferences.Editor aSharedPreferenesEdit = aSharedPreferenes.edit();

		aSharedPreferenesEdit.putString(key, value);

		aSharedPreferenesEdit.commit();
	}

	public static String Read(String keyShared, String key) {
		SharedPreferences aSharedPreferenes = MainActivity.context.getSharedPreferences(keyShared, Context.MODE_PRIVATE);
		return aSharedPreferenes.getString(key, "");
	}
}
