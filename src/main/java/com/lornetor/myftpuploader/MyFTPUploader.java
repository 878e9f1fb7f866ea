/*
 * Holds the list of local files picked for upload and the buttons that add to it, remove from it,
 * upload it or change the server folder. Files come in through a file chooser: a picked folder is
 * walked recursively, so each file inside gets a remote folder path that starts with the folder's
 * own name, while a lone file gets the empty path. The upload and location buttons pass the applet
 * itself to their listeners. Those listeners read the list back through getSelectedFiles,
 * getTotalFileSize and getUploadTarget, and call saveLocation or uploadCompleted. Preferences must
 * be bound in init before any setting is read.
 */
package com.lornetor.myftpuploader;

import com.lornetor.myftpuploader.listeners.DialogActionListener;
import com.lornetor.myftpuploader.listeners.UploadActionListener;
import com.lornetor.myftpuploader.utils.MessageBundle;
import com.lornetor.myftpuploader.utils.Preferences;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.DefaultListModel;
import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

/**
 * The applet: the list of files chosen for upload and the buttons that work on it.
 */
public class MyFTPUploader extends JApplet {

	/**
	 * The model behind the list view; every add, remove and clear goes through it, so the view
	 * follows each change.
	 */
	private DefaultListModel<UploadFile> fileList = new DefaultListModel<UploadFile>();
	private JList<UploadFile> list = new JList<UploadFile>(fileList);
	/**
	 * Made on the first Add click and then kept, so later clicks reuse the same chooser and the
	 * folder it last showed.
	 */
	private JFileChooser chooser = null;

	public void init() {
		// Bound before anything reads a setting; binding also drops the values that an earlier
		// session changed.
		Preferences.bind(this);
		MessageBundle messages = MessageBundle.getInstance();
		JButton addButton = new JButton(messages.getString("add"));
		JButton removeButton = new JButton(messages.getString("remove"));
		JButton uploadButton = new JButton(messages.getString("upload"));
		JButton locationButton = new JButton(messages.getString("location"));
		addButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				chooseFiles();
			}
		});
		removeButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Rows are removed from the highest index down, because removing a lower row first
				// would shift the later ones; for selected rows {1, 3}, row 3 goes first, then row
				// 1.
				int[] rows = list.getSelectedIndices();
				for (int i = rows.length - 1; i >= 0; i--)
					fileList.remove(rows[i]);
			}
		});
		uploadButton.addActionListener(new UploadActionListener(this));
		locationButton.addActionListener(new DialogActionListener(this));
		JPanel buttons = new JPanel();
		buttons.add(addButton);
		buttons.add(removeButton);
		buttons.add(uploadButton);
		buttons.add(locationButton);
		getContentPane().add(new JScrollPane(list), BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
	}

	private void chooseFiles() {
		if (chooser == null) {
			chooser = new JFileChooser();
			// Folders may be picked as well; chooseFiles expands them below.
			chooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
			chooser.setMultiSelectionEnabled(true);
		}
		// Cancel, or a dialog error, leaves the list as it was.
		if (chooser.showOpenDialog(this) != JFileChooser.APPROVE_OPTION)
			return;
		File[] chosen = chooser.getSelectedFiles();
		for (int i = 0; i < chosen.length; i++) {
			// A picked folder starts the remote path with its own name, so picking photos that
			// holds 2024/a.jpg lists photos/2024/a.jpg; a plain file gets "" and goes straight
			// into the upload directory.
			if (chosen[i].isDirectory())
				addFolder(chosen[i], chosen[i].getName());
			else
				fileList.addElement(new UploadFile("", chosen[i].getAbsolutePath()));
		}
	}

	/**
	 * Adds the files of a folder and its subfolders.
	 * @param directory the folder's path relative to the chosen folder's parent
	 */
	private void addFolder(File folder, String directory) {
		File[] children = folder.listFiles();
		// listFiles gives null for an unreadable folder or an I/O error; such a folder is skipped
		// without a message.
		if (children == null)
			return;
		for (int i = 0; i < children.length; i++) {
			if (children[i].isDirectory())
				addFolder(children[i], directory + "/" + children[i].getName());
			else
				fileList.addElement(new UploadFile(directory, children[i].getAbsolutePath()));
		}
	}

	public Frame getParentFrame() {
		return (Frame) SwingUtilities.getAncestorOfClass(Frame.class, this);
	}

	/**
	 * Copies the model into a new array, so the caller can keep it while the list changes.
	 */
	public UploadFile[] getSelectedFiles() {
		UploadFile[] files = new UploadFile[fileList.size()];
		fileList.copyInto(files);
		return files;
	}

	/**
	 * @return the size of the listed files in bytes
	 */
	public long getTotalFileSize() {
		// Sums File.length over the entries; a file deleted after it was added counts as 0.
		long size = 0;
		for (int i = 0; i < fileList.size(); i++)
			size += fileList.get(i).length();
		return size;
	}

	/**
	 * @return the transfer type: 0 ASCII, 1 binary, 2 auto-detect
	 */
	public int getUploadTarget() {
		// Falls back to 2 when the page gives no transferType, or one that is not a number.
		return Preferences.getInt("transferType", 2);
	}

	/**
	 * Sets the folder on the server that the following uploads go to.
	 */
	public void saveLocation(String location) {
		// Kept only in the session map of Preferences, where it overrides the page's
		// uploadDirectory until Preferences is bound again.
		Preferences.setString("uploadDirectory", location);
	}

	/**
	 * Called when an upload has succeeded: empties the list.
	 */
	public void uploadCompleted() {
		fileList.clear();
	}
}
