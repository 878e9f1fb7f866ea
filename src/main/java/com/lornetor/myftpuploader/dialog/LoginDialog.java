/*
 * Builds one reusable login form whose host, user and password fields start from the page's host,
 * userName and password parameters. It is shown as a modal OK/Cancel box with a changeable message
 * above the fields. The caller calls showDialog and, on 0, reads the values with getLoginData.
 * Because the fields are kept, showing the form again shows what was typed last time.
 */
package com.lornetor.myftpuploader.dialog;

import com.lornetor.myftpuploader.utils.MessageBundle;
import com.lornetor.myftpuploader.utils.Preferences;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.GridLayout;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

/**
 * Asks for the host, the user and the password.
 */
public final class LoginDialog {

	private Frame parent = null;
	private MessageBundle messages = MessageBundle.getInstance();
	private JLabel messageLabel = new JLabel();
	/**
	 * Read once, when the dialog is built; later Preferences changes do not reach these fields.
	 */
	private JTextField hostField = new JTextField(Preferences.getString("host", ""), 20);
	private JTextField userField = new JTextField(Preferences.getString("userName", ""), 20);
	private JPasswordField passwordField = new JPasswordField(Preferences.getString("password", ""), 20);
	private JPanel panel = new JPanel(new BorderLayout());

	public LoginDialog(Frame parent) {
		this.parent = parent;
		JPanel fields = new JPanel(new GridLayout(3, 2));
		fields.add(new JLabel(messages.getString("host")));
		fields.add(hostField);
		fields.add(new JLabel(messages.getString("user")));
		fields.add(userField);
		fields.add(new JLabel(messages.getString("password")));
		fields.add(passwordField);
		panel.add(messageLabel, BorderLayout.NORTH);
		panel.add(fields, BorderLayout.CENTER);
	}

	/**
	 * @param message the text above the fields
	 * @return 0 for OK, 2 when cancelled or closed
	 */
	public int showDialog(String message) {
		messageLabel.setText(message);
		int result = JOptionPane.showConfirmDialog(parent, panel, messages.getString("login_title"),
				JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
		// Any answer but OK, closing the window included, maps to 2.
		return result == JOptionPane.OK_OPTION ? 0 : 2;
	}

	/**
	 * @return {host, user, password}
	 */
	public String[] getLoginData() {
		// Only the host is trimmed; spaces in the user name and password stay as typed.
		return new String[] { hostField.getText().trim(), userField.getText(), new String(passwordField.getPassword()) };
	}
}
