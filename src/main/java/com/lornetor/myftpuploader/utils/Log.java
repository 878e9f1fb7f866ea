package com.lornetor.myftpuploader.utils;

/**
 * Writes the uploader's log lines to the Java console.
 */
public final class Log {

	private Log() {
	}

	public static void log(String source, String method, String message) {
		System.out.println(source + "." + method + ": " + message);
	}
}
