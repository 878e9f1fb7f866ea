/*
 * Loads the messages resource bundle once, on first use, and hands its texts out by key to the
 * whole applet.
 */
package com.lornetor.myftpuploader.utils;

import java.util.ResourceBundle;

/**
 * The texts shown to the user, read from messages.properties.
 */
public final class MessageBundle {

	private static MessageBundle instance = null;

	private ResourceBundle bundle = null;

	private MessageBundle() {
		bundle = ResourceBundle.getBundle("com.lornetor.myftpuploader.utils.messages");
	}

	public static synchronized MessageBundle getInstance() {
		if (instance == null)
			instance = new MessageBundle();
		return instance;
	}

	public String getString(String key) {
		// ResourceBundle throws MissingResourceException for an unknown key rather than returning
		// null.
		return bundle.getString(key);
	}
}
