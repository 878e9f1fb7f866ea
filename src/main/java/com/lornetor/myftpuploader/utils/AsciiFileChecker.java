package com.lornetor.myftpuploader.utils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Tells text files from binary ones, for the automatic transfer type.
 */
public final class AsciiFileChecker {

	/**
	 * @return true if the file holds only printable ASCII characters, tabs, form feeds and line ends
	 */
	public boolean isAscii(File file) throws IOException {
		InputStream input = new BufferedInputStream(new FileInputStream(file));
		try {
			int b;
			while ((b = input.read()) != -1) {
				if (b > 126 || (b < 32 && b != '\t' && b != '\n' && b != '\r' && b != '\f'))
					return false;
			}
			return true;
		} finally {
			input.close();
		}
	}
}
