/*
 * Looks up three hidden WifiManager methods by reflection once, when the class loads, then
 * forwards each wrapper call to them on the manager given to the constructor. A method the
 * platform lacks stays null. Calling a null method, or any exception thrown while invoking one,
 * yields null, which the boolean wrappers report as false.
 */
package com.selnorex.wifi.android;

import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import java.lang.reflect.Method;

/**
 * Reaches WifiManager's hidden hotspot calls by reflection; where the platform
 * lacks a call it answers false or null.
 */
public class WifiApControl {
	private static final Method isWifiApEnabled = method("isWifiApEnabled");
	private static final Method setWifiApEnabled = method("setWifiApEnabled", WifiConfiguration.class, boolean.class);
	private static final Method getWifiApConfiguration = method("getWifiApConfiguration");

	private final WifiManager mgr;

	public WifiApControl(WifiManager mgr) {
		this.mgr = mgr;
	}

	/**
	 * True only when all three lookups found their method; each wrapper can still answer on its
	 * own when some are missing.
	 */
	public static boolean isApSupported() {
		return isWifiApEnabled != null && setWifiApEnabled != null && getWifiApConfiguration != null;
	}

	public boolean isWifiApEnabled() {
		// Boolean.TRUE.equals turns a null result into false instead of failing on unboxing.
		return Boolean.TRUE.equals(invoke(isWifiApEnabled));
	}

	public boolean setWifiApEnabled(WifiConfiguration config, boolean enabled) {
		return Boolean.TRUE.equals(invoke(setWifiApEnabled, config, enabled));
	}

	public WifiConfiguration getWifiApConfiguration() {
		// Null when the method is missing or the call threw.
		return (WifiConfiguration) invoke(getWifiApConfiguration);
	}

	private static Method method(String name, Class<?>... params) {
		try {
			return WifiManager.class.getMethod(name, params);
		} catch (NoSuchMethodException e) {
			return null;
		}
	}

	private Object invoke(Method method, Object... args) {
		if (method == null) {
			return null;
		}
		try {
			return method.invoke(mgr, args);
		} catch (Exception e) {
			return null;
		}
	}
}
