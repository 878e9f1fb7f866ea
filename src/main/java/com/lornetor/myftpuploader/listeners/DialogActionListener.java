/*
 * Opens a ConfirmDialog over the uploader when an action fires, and only when the dialog returns 0
 * hands the chosen location to the uploader's saveLocation; any other result saves nothing.
 */
package com.lornetor.myftpuploader.listeners;

import com.lornetor.myftpuploader.MyFTPUploader;
import com.lornetor.myftpuploader.dialog.ConfirmDialog;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public final class DialogActionListener implements ActionListener {

	private MyFTPUploader uploader = null;
	private ConfirmDialog dialog = new ConfirmDialog();
	
	public DialogActionListener(MyFTPUploader u) {
		uploader = u;
	}

	public void actionPerformed(ActionEvent e) {
		int returnValue = dialog.showDialog(uploader);
		if (returnValue != 0)
			return;
		uploader.saveLocation(dialog.getSelectedLocation());
	}
	
}
