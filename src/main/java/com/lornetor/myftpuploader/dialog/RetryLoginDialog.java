/*
 * Shows a modal progress window for an FtpUploadTask and polls the task every 200 ms on the event
 * thread to refresh the status, file, percentage and time labels. open starts the timer and blocks
 * in setVisible until update finds the task finished and disposes the window. Only then does the
 * task's result code go to UploadActionListener.handleFtpError. Cancel only asks the task to stop;
 * the window stays open until the task itself reports that it is finished.
 */
package com.lornetor.myftpuploader.dialog;

import com.lornetor.myftpuploader.listeners.UploadActionListener;
import com.lornetor.myftpuploader.net.FtpUploadTask;
import com.lornetor.myftpuploader.utils.MessageBundle;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.MessageFormat;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.Timer;
import javax.swing.WindowConstants;

/**
 * Shows the progress of an upload task until it is finished, then hands its result to the listener.
 */
public final class RetryLoginDialog extends JDialog {

	private UploadActionListener listener = null;
	private FtpUploadTask task = null;
	private MessageBundle messages = MessageBundle.getInstance();
	private JLabel statusLabel = new JLabel(" ");
	private JLabel fileLabel = new JLabel(" ");
	private JLabel timeLabel = new JLabel(" ");
	private JProgressBar progressBar = new JProgressBar(0, 100);
	private Timer timer = null;

	public RetryLoginDialog(Frame parent, UploadActionListener listener, final FtpUploadTask task) {
		super(parent, MessageBundle.getInstance().getString("progress_title"), true);
		this.listener = listener;
		this.task = task;
		// The user cannot close the window, so it goes away only through update once the task is
		// finished.
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		progressBar.setStringPainted(true);
		JPanel labels = new JPanel(new GridLayout(4, 1));
		labels.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		labels.add(statusLabel);
		labels.add(fileLabel);
		labels.add(progressBar);
		labels.add(timeLabel);
		JButton cancelButton = new JButton(messages.getString("cancel"));
		cancelButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				task.cancel();
			}
		});
		JPanel buttons = new JPanel();
		buttons.add(cancelButton);
		getContentPane().add(labels, BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		setSize(400, 180);
		setLocationRelativeTo(parent);
		// A Swing Timer fires on the event thread, so update may set the labels directly.
		timer = new Timer(200, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				update();
			}
		});
	}

	private void update() {
		// Checked first: stopping the timer and disposing the window ends the modal setVisible
		// call in open.
		if (task.isFinished()) {
			timer.stop();
			dispose();
			return;
		}
		statusLabel.setText(task.getStatusMessage());
		// An index of 0 means no file has started yet, so the label keeps its blank text.
		if (task.getFileIndex() > 0)
			fileLabel.setText(MessageFormat.format(messages.getString("file_of"),
					task.getFileIndex(), task.getFileCount(), task.getCurrentFileName()));
		progressBar.setValue(task.getProgressPercent());
		// The time is shown only after the first byte has gone; before that, no estimate is made.
		if (task.getBytesUploaded() > 0)
			timeLabel.setText(MessageFormat.format(messages.getString("time_left"), task.estimateRemainingTime() / 1000));
	}

	/**
	 * Shows the dialog while the task runs; when it is finished, hands the result code to the listener.
	 */
	public void open() {
		timer.start();
		// Blocks here, because the dialog is modal, until update disposes it.
		setVisible(true);
		listener.handleFtpError(task.getResultCodeValue());
	}
}
