package com.lornetor.myftpuploader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lornetor.myftpuploader.utils.MessageBundle;

import java.io.File;
import java.nio.file.Files;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JTextField;

import org.junit.Test;

/**
 * The applet's jobs as a user runs them: the page, the file list, the upload with its dialogs.
 */
public class AppletUploadTest extends UploaderTestBase {

	private final MessageBundle messages = MessageBundle.getInstance();

	private static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), "ISO-8859-1");
	}

	@Test
	public void pageShowsFileListAndButtons() throws Exception {
		open();
		assertTrue(find(applet, JList.class, null) != null);
		for (String button : new String[] { "Add...", "Remove", "Upload", "Upload location..." })
			assertTrue(button, find(applet, javax.swing.AbstractButton.class, button) != null);
	}

	@Test
	public void addFilesAndFolderThenRemove() throws Exception {
		open();
		File b = file("b.txt", "b");
		file("photos/2024/a.jpg", "a");
		file("photos/c.txt", "c");
		add(b, new File(work, "photos"));
		waitFor(() -> applet.getSelectedFiles().length == 3);
		java.util.Set<String> names = new java.util.TreeSet<String>();
		for (UploadFile f : applet.getSelectedFiles())
			names.add(f.getRemoteName());
		assertEquals("[b.txt, photos/2024/a.jpg, photos/c.txt]", names.toString());
		onEdt(() -> {
			find(applet, JList.class, null).setSelectedIndex(0);
			return null;
		});
		click(applet, "Remove");
		waitFor(() -> applet.getSelectedFiles().length == 2);
	}

	@Test
	public void uploadWithLoginDialogCreatesFoldersUnderUploadDirectory() throws Exception {
		params.put("uploadDirectory", "site/files");
		new File(root, "site").mkdirs();
		open();
		add(file("b.txt", "bee"), file("photos/2024/a.jpg", "jay").getParentFile().getParentFile());
		waitFor(() -> applet.getSelectedFiles().length == 2);
		upload();
		click(waitWindow(JLabel.class, messages.getString("enter_login_data")), "OK");
		waitUploaded();
		assertEquals("bee", read(new File(root, "site/files/b.txt")));
		assertEquals("jay", read(new File(root, "site/files/photos/2024/a.jpg")));
	}
}
