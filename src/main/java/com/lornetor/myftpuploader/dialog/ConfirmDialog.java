/*
 * Shows a modal OK/Cancel box with one text field holding the current upload directory. The field
 * is kept, so the caller can read what was typed after the box closes.
 */
package com.lornetor.myftpuploader.dialog;

import com.lornetor.myftpuploader.utils.MessageBundle;
import com.lornetor.myftpuploader.utils.Preferences;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Asks for the folder on the server that uploads go to.
 */
public final class ConfirmDialog {

	private MessageBundle messages = MessageBundle.getInstance();
	private JTextField locationField = new JTextField(20);

	/**
	 * @return 0 for OK
	 */
	public int showDialog(Component parent) {
		// Filled from Preferences on each call, so a location saved earlier shows up again.
		locationField.setText(Preferences.getString("uploadDirectory", ""));
		JPanel panel = new JPanel(new BorderLayout());
		panel.add(new JLabel(messages.getString("upload_location")), BorderLayout.NORTH);
		panel.add(locationField, BorderLayout.CENTER);
		return JOptionPane.showConfirmDialog(parent, panel, messages.getString("location_title"),
				JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
	}

	/**
	 * Trimmed, so " a/b " becomes "a/b"; the result may be empty.
	 */
	public String getSelectedLocation() {
		return locationField.getText().trim();
	}
}
