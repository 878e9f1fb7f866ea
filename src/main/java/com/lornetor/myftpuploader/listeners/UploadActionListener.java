/*
 * Starts an upload when an action fires. It checks the uploader's selected files against a
 * file-count limit and a megabyte limit, then takes login data either from stored preferences or
 * from a login dialog. It then builds an FtpUploadTask, starts it and opens a RetryLoginDialog.
 * The task reports back through handleFtpError, which on a rejected login or unknown host calls
 * connect again, and through checkFile. Selected files and login data stay in fields between these
 * calls.
 */
package com.lornetor.myftpuploader.listeners;

import com.lornetor.myftpuploader.MyFTPUploader;
import com.lornetor.myftpuploader.UploadFile;
import com.lornetor.myftpuploader.dialog.LoginDialog;
import com.lornetor.myftpuploader.dialog.MessageDialog;
import com.lornetor.myftpuploader.dialog.RetryLoginDialog;
import com.lornetor.myftpuploader.dialog.TransferDialog;
import com.lornetor.myftpuploader.net.FtpUploadTask;
import com.lornetor.myftpuploader.utils.LoginCredentials;
import com.lornetor.myftpuploader.utils.Log;
import com.lornetor.myftpuploader.utils.MessageBundle;
import com.lornetor.myftpuploader.utils.Preferences;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

public final class UploadActionListener implements ActionListener {

	/**
	 * maxFiles and maxMegabytes use -1 to mean no limit, as the checks in actionPerformed test for
	 * exactly -1.
	 */
	private int maxFiles = -1;
	private double maxMegabytes = -1;
	private boolean demoMode = true;
	private boolean skipDemoNotice = false;
	/**
	 * Set after the first display, so the info panel appears only once per listener instance.
	 */
	private boolean demoNoticeShown = false;
	private MyFTPUploader uploader = null;
	private MessageDialog messageDialog = null;
	private LoginDialog loginDialog = null;
	private TransferDialog transferDialog = null;
	private UploadFile[] selectedFiles = null;
	private MessageBundle messages = null;
	/**
	 * Filled with host, user name and password only when a key is stored; connect then uses it
	 * instead of the login dialog.
	 */
	private String[] loginData = null;
	private String loginKey = null;
	
	public UploadActionListener(MyFTPUploader u) {
		uploader = u;
		messageDialog = new MessageDialog(u.getParentFrame());
		loginDialog = new LoginDialog(u.getParentFrame());
		transferDialog = new TransferDialog(u.getParentFrame());
		messages = MessageBundle.getInstance();
		maxFiles = Preferences.getInt("maxFileSize", -1);
		maxMegabytes = Preferences.getDouble("maxByteSize", -1.0);
		if (demoMode) {
			// For example, a stored maxFileSize of 10 or the default -1 both become 3, while 2
			// stays 2.
			if (maxFiles < 0 || maxFiles > 3)
				maxFiles = 3;
			if (maxMegabytes < 0 || maxMegabytes > 3)
				maxMegabytes = 3;

		}
		
	}
	
	public void actionPerformed(ActionEvent e) {
		selectedFiles = uploader.getSelectedFiles();
		if (selectedFiles == null || selectedFiles.length == 0) return;
		
		// create an info for the lite version
		JPanel infoPanel = new JPanel();
		infoPanel.setLayout(new GridLayout(5, 0));
		JLabel titleLabel = new JLabel("LorneTor");
		JLabel sizeLabel  = new JLabel("This version can upload a maximum of 3 files or 3 MB.");
		JLabel sizeLabel2 = new JLabel("To remove this constraint buy the full version.");
		JLabel spaceLabel = new JLabel();
		JButton buyButton = new JButton("www.lornetor.com");
		JPanel root = new JPanel();
		root.setLayout(new BorderLayout());
		root.add(buyButton, BorderLayout.WEST);
		root.add(infoPanel, BorderLayout.NORTH);
		
		infoPanel.add(titleLabel);
		infoPanel.add(spaceLabel);
		infoPanel.add(sizeLabel);
		infoPanel.add(sizeLabel2);

		buyButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {
					uploader.getAppletContext().showDocument(new URL("http://www.lornetor.com"), "_blank");
				} catch (MalformedURLException ex) {
					Log.log("UploadActionListener", "actionPerformed", ex.toString());
				}
			}
		});

		if (demoMode && !skipDemoNotice && !demoNoticeShown) {
			JOptionPane.showMessageDialog(uploader, root);
			demoNoticeShown = true;
		}
		
		
		
		if (maxFiles != -1 && selectedFiles.length > maxFiles) {
			String message = messages.getString("max_files") + " " + maxFiles + ".";
			message += "\n" + messages.getString("decrease");
			showMessage(message, messages.getString("message"), 1);
			return;
		}
		// The limit is in megabytes and is compared against a byte total: 3 MB is 3 * 1024 * 1024
		// = 3145728 bytes, so a 3.5 MB selection is rejected.
		if (maxMegabytes != -1 && uploader.getTotalFileSize() > maxMegabytes * 1024 * 1024) {
			String message = messages.getString("max_bytes") + " " + maxMegabytes + " MB.";
			message += "\n" + messages.getString("decrease");
			showMessage(message, messages.getString("message"), 1);
			return;
		}
		// A stored key means credentials come from preferences. If loading them throws, the upload
		// stops with a technical error before any task is built.
		loginKey = Preferences.getString("key", null);
		if (loginKey != null) {
			loginData = new String[3];
			try {
				loadLoginData();
			} catch (Exception ex) {
				Log.log("UploadActionListener", "actionPerformed()", ex.toString());
				showMessage(messages.getString("technical_error"), messages.getString("error"), JOptionPane.ERROR_MESSAGE);
				return;
			}
		}
		connect(messages.getString("enter_login_data"), false);
	}

	private void showMessage(String message, String title, int type) {
		messageDialog.showMessage(message, title, type);
	}
	
	/**
	 * Show the login dialog
	 * @param message the wrong login data message or null
	 * @return true if the user wants to quit
	 */
	private boolean checkLogin(String message) {
		// A return value of 2 means the user chose to quit; any other value goes on with the
		// dialog's login data.
		int returnValue = loginDialog.showDialog(message);
		if (returnValue == 2) return true; // Quit the application
		else return false;
	}
	
	private void connect(String message, boolean authentificationRetry) {
		// A new task is built on every call, so a retry after a failed login or unknown host
		// starts over with the same selectedFiles.
		FtpUploadTask task = new FtpUploadTask(selectedFiles, uploader.getUploadTarget(), Preferences.getBoolean("deleteOnCancel", false), Preferences.getBoolean("debug", true), uploader.getCodeBase());
		task.setListener(this);
		
		boolean quit = false;
		boolean automaticLogin = Preferences.getBoolean("automaticLogin",false);
		
		// The dialog is shown only when no key is stored and either automatic login is off or this
		// is a retry. With automatic login on the first attempt, the dialog's current login data
		// is used without showing it.
		if (loginKey == null && (!automaticLogin || authentificationRetry)) {
			quit = checkLogin(message);
		}
		
		if (!quit) {
			while (quit == false) {
				if (loginKey == null) {
					task.setConnectionParams(loginDialog.getLoginData());
				}
				else {
					task.setConnectionParams(loginData);
				}

				RetryLoginDialog retryDialog = new RetryLoginDialog(uploader.getParentFrame(), this, task);
				
				// The task is started before retryDialog.open(), so it is already running when
				// that dialog opens.
				task.start();
				retryDialog.open();
				quit = true;
			}
		}
	}
	
	/**
	 * Handle the result code reported by the upload task
	 * @param errorCode the result code
	 */
	public void handleFtpError(int errorCode) {
		// 0 completes the upload and 3 always retries the login with a message. 2 retries only
		// when no key is stored; with a key it shows an error instead. 4 and 5 show their own
		// errors, 1 is ignored, and other codes show a technical error.
		if (errorCode == 0) {
			uploader.uploadCompleted();
			return;
		}
		else if (errorCode == 2) {
			String key = Preferences.getString("key",null);
			if (key == null) {
				connect(messages.getString("login_incorrect"), true);
				return;
			}
			else
				showMessage(messages.getString("login_incorrect"), messages.getString("error"), JOptionPane.ERROR_MESSAGE);
		}
		else if (errorCode == 3) {
			connect(messages.getString("unkown_host"), true);
			return;
		}
		else if (errorCode == 3) {
			showMessage(messages.getString("technical_error"), messages.getString("error"), JOptionPane.ERROR_MESSAGE);
		}
		else if (errorCode == 3) {
			showMessage(messages.getString("technical_error"), messages.getString("error"), JOptionPane.ERROR_MESSAGE);
		}
		else if (errorCode == 4) {
			showMessage(messages.getString("no_connection"), messages.getString("error"), JOptionPane.ERROR_MESSAGE);
		}
		else if (errorCode == 5) {
			showMessage(messages.getString("no_ftps_connection"), messages.getString("error"), JOptionPane.ERROR_MESSAGE);
		}
		else if (errorCode != 1)
			showMessage(messages.getString("technical_error"), messages.getString("error"), JOptionPane.ERROR_MESSAGE);
	}
	
	/**
	 * Show the transfer dialog for a file upload
	 * @param f the file
	 * @return command int
	 */
	public int checkFile(UploadFile f) {
		return transferDialog.showDialog(f);
	}
	
	private void loadLoginData() throws Exception {
		// The slot order host, user name, password is the order connect passes to
		// setConnectionParams, the same order the login dialog supplies.
		LoginCredentials credentials = new LoginCredentials(Preferences.getString("key", ""));
		credentials.load(Preferences.getString("userName",""), Preferences.getString("password",""), Preferences.getString("host",""));
		loginData[0] = credentials.getHost();
		loginData[1] = credentials.getUserName();
		loginData[2] = credentials.getPassword();
	}
	
}
