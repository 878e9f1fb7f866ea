package com.lornetor.myftpuploader.dialog;

import com.lornetor.myftpuploader.UploadFile;
import com.lornetor.myftpuploader.utils.Log;
import com.lornetor.myftpuploader.utils.MessageBundle;

import java.awt.Frame;
import java.text.MessageFormat;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Asks what to do with a file the server did not accept.
 */
public final class TransferDialog {

	private Frame parent = null;
	private MessageBundle messages = MessageBundle.getInstance();
	private int result = 0;

	public TransferDialog(Frame parent) {
		this.parent = parent;
	}

	/**
	 * Called from the upload thread; the dialog runs on the event thread.
	 * @return 100 retry, 101 cancel, any other value skip
	 */
	public int showDialog(final UploadFile file) {
		final String[] options = { messages.getString("retry"), messages.getString("skip"), messages.getString("cancel") };
		try {
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					result = JOptionPane.showOptionDialog(parent,
							MessageFormat.format(messages.getString("transfer_failed"), file.getRemoteName()),
							messages.getString("transfer_title"), JOptionPane.DEFAULT_OPTION,
							JOptionPane.WARNING_MESSAGE, null, options, options[0]);
				}
			});
		} catch (Exception e) {
			Log.log("TransferDialog", "showDialog()", e.toString());
			return 101;
		}
		if (result == 0)
			return 100;
		if (result == 2)
			return 101;
		return result;
	}
}
