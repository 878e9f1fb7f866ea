package com.lornetor.myftpuploader.dialog;

import java.awt.Frame;

import javax.swing.JOptionPane;

/**
 * Shows a message to the user.
 */
public final class MessageDialog {

	private Frame parent = null;

	public MessageDialog(Frame parent) {
		this.parent = parent;
	}

	/**
	 * @param type a JOptionPane message type
	 */
	public void showMessage(String message, String title, int type) {
		JOptionPane.showMessageDialog(parent, message, title, type);
	}
}
