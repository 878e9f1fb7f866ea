package com.lornetor.myftpuploader.utils;

/**
 * Work that runs on a thread of its own.
 */
public abstract class BackgroundTask {

	/**
	 * The work to do; runs on the new thread.
	 */
	public abstract Object construct();

	public void start() {
		Thread thread = new Thread(new Runnable() {
			public void run() {
				construct();
			}
		});
		thread.start();
	}
}
