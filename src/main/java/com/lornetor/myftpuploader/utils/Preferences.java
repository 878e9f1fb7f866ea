package com.lornetor.myftpuploader.utils;

import java.applet.Applet;
import java.util.HashMap;
import java.util.Map;

/**
 * The settings of the uploader: the parameters of the page that holds the applet,
 * and the values changed by the user while it runs.
 */
public final class Preferences {

	private static Applet applet = null;

	private static final Map<String, String> changed = new HashMap<String, String>();

	private Preferences() {
	}

	/**
	 * Reads the settings from the given applet's parameters from now on.
	 */
	public static synchronized void bind(Applet a) {
		applet = a;
		changed.clear();
	}

	/**
	 * Changes a setting for the rest of the session.
	 */
	public static synchronized void setString(String name, String value) {
		changed.put(name, value);
	}

	public static synchronized String getString(String name, String defaultValue) {
		String value = changed.containsKey(name) ? changed.get(name) : (applet == null ? null : applet.getParameter(name));
		return value == null ? defaultValue : value;
	}

	public static int getInt(String name, int defaultValue) {
		try {
			return Integer.parseInt(getString(name, "" + defaultValue).trim());
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	public static double getDouble(String name, double defaultValue) {
		try {
			return Double.parseDouble(getString(name, "" + defaultValue).trim());
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	public static boolean getBoolean(String name, boolean defaultValue) {
		return Boolean.valueOf(getString(name, "" + defaultValue).trim()).booleanValue();
	}
}
