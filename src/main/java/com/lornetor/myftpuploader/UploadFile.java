package com.lornetor.myftpuploader;

import java.io.File;

/**
 * A local file chosen for upload, with the folder it goes to on the server.
 */
public class UploadFile extends File {

	// the remote folder relative to the upload directory, "" for none
	private String directory = "";

	// set once the server confirmed the store
	private boolean uploaded = false;

	public UploadFile(String directory, String path) {
		super(path);
		this.directory = directory;
	}

	public String getDirectory() {
		return directory;
	}

	/**
	 * @return the directory and the file name, or the name alone
	 */
	public String getRemoteName() {
		if (directory.equals(""))
			return getName();
		return directory + "/" + getName();
	}

	public boolean isUploaded() {
		return uploaded;
	}

	public void setUploaded(boolean uploaded) {
		this.uploaded = uploaded;
	}
}
