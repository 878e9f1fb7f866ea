/*
 * Drives the applet as a user would, against a local FTP server. Each test checks the files that
 * end up under the server root and the FTP commands the server received. A test sets page
 * parameters first, then opens the applet, adds files, clicks buttons and answers dialogs found by
 * their label text. It waits on conditions because the upload runs on a thread of its own. Several
 * tests install a hook that sees each request before the server handles it, in order to hold,
 * refuse or redirect a command.
 */
package com.lornetor.myftpuploader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.apache.ftpserver.ftplet.FtpletResult;
import org.junit.Test;

/**
 * The applet's jobs as a user runs them: the page, the file list, the upload with its dialogs.
 */
public class AppletUploadTest extends UploaderTestBase {

	@Test
	public void pageShowsFileListAndButtons() throws Exception {
		open();
		// The buttons are found by their visible labels, which come from the message bundle.
		assertTrue(find(applet, JList.class, null) != null);
		for (String button : new String[] { "Add...", "Remove", "Upload", "Upload location..." })
			assertTrue(button, find(applet, AbstractButton.class, button) != null);
	}

	@Test
	public void addFilesAndFolderThenRemove() throws Exception {
		open();
		File b = file("b.txt", "b");
		file("photos/2024/a.jpg", "a");
		file("photos/c.txt", "c");
		add(b, new File(work, "photos"));
		// Three entries: b.txt plus the two files found inside the photos folder.
		waitFor(() -> applet.getSelectedFiles().length == 3);
		Set<String> names = new TreeSet<String>();
		for (UploadFile f : applet.getSelectedFiles())
			names.add(f.getRemoteName());
		// The TreeSet sorts the names, so the check does not depend on the order in which
		// listFiles returned them.
		assertEquals("[b.txt, photos/2024/a.jpg, photos/c.txt]", names.toString());
		onEdt(() -> {
			// Selecting row 0 and removing it must leave two of the three entries.
			find(applet, JList.class, null).setSelectedIndex(0);
			return null;
		});
		click(applet, "Remove");
		waitFor(() -> applet.getSelectedFiles().length == 2);
	}

	@Test
	public void uploadWithLoginDialogCreatesFoldersUnderUploadDirectory() throws Exception {
		// Only site exists beforehand, so files and photos/2024 below it must be created during
		// the upload.
		params.put("uploadDirectory", "site/files");
		new File(root, "site").mkdirs();
		open();
		// Going up two parents from photos/2024/a.jpg reaches photos, so the folder itself is
		// added.
		add(file("b.txt", "bee"), file("photos/2024/a.jpg", "jay").getParentFile().getParentFile());
		waitFor(() -> applet.getSelectedFiles().length == 2);
		upload();
		// OK accepts the values the login form was filled with.
		click(waitWindow(JLabel.class, messages.getString("enter_login_data")), "OK");
		waitUploaded();
		assertEquals("bee", read(new File(root, "site/files/b.txt")));
		assertEquals("jay", read(new File(root, "site/files/photos/2024/a.jpg")));
	}

	private boolean stored(String name) {
		// Looks for a STOR of exactly this name, so a file never sent and a file sent under
		// another name both count as not stored.
		return commands.contains("STOR " + name);
	}

	@Test
	public void demoLimitsRefuseMoreThanThreeFilesOrMegabytes() throws Exception {
		open();
		// Four files are one more than the three-file limit named in the notice.
		add(file("1.txt", "1"), file("2.txt", "2"), file("3.txt", "3"), file("4.txt", "4"));
		waitFor(() -> applet.getSelectedFiles().length == 4);
		click(applet, "Upload");
		Window notice = waitWindow(JLabel.class, "maximum of 3 files");
		// Any button on the notice other than OK is clicked, and it must lead to exactly one shown
		// document.
		AbstractButton vendor = onEdt(() -> {
			for (AbstractButton button : all(notice, AbstractButton.class))
				if (!"OK".equals(button.getText()))
					return button;
			return null;
		});
		SwingUtilities.invokeLater(vendor::doClick);
		waitFor(() -> shownDocuments.size() == 1);
		click(notice, "OK");
		// After the notice, a second message with the max_files text must be acknowledged as well.
		click(waitWindow(JLabel.class, messages.getString("max_files")), "OK");

		onEdt(() -> {
			find(applet, JList.class, null).setSelectionInterval(0, 3);
			return null;
		});
		click(applet, "Remove");
		// 3 * 1024 * 1024 + 1 characters is one past 3 MiB; with a single file, only the byte
		// limit can refuse it.
		add(file("big.bin", new String(new char[3 * 1024 * 1024 + 1])));
		waitFor(() -> applet.getSelectedFiles().length == 1);
		click(applet, "Upload");
		click(waitWindow(JLabel.class, messages.getString("max_bytes")), "OK");
		// Neither refusal may reach the server.
		assertTrue(commands.isEmpty());
	}

	@Test
	public void loginErrorsShowTheLoginDialogAgain() throws Exception {
		// The wrong password makes the first login fail, so the form comes back with the
		// login_incorrect text.
		params.put("password", "wrong");
		open();
		add(file("a.txt", "a"));
		waitFor(() -> applet.getSelectedFiles().length == 1);
		upload();
		click(waitWindow(JLabel.class, messages.getString("enter_login_data")), "OK");
		Window again = waitWindow(JLabel.class, messages.getString("login_incorrect"));
		onEdt(() -> {
			// A host that cannot be resolved makes the second try fail with the unkown_host text;
			// Cancel there ends the upload without a store and leaves the file listed.
			find(again, JTextField.class, null).setText("no-such-host.invalid");
			return null;
		});
		click(again, "OK");
		click(waitWindow(JLabel.class, messages.getString("unkown_host")), "Cancel");
		waitFor(() -> progress() == null);
		assertFalse(stored("a.txt"));
		assertEquals(1, applet.getSelectedFiles().length);
	}

	@Test
	public void automaticLoginUploadsWithoutTheDialog() throws Exception {
		uploadAutomatically(file("a.txt", "auto"));
		assertEquals("auto", read(new File(root, "a.txt")));
	}

	/**
	 * Matches LoginCredentials: the MD5 of the key as the AES key, ECB mode with PKCS5 padding,
	 * and Base64 without line breaks, which the MIME decoder also reads.
	 */
	private static String encrypt(String key, String value) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(MessageDigest.getInstance("MD5").digest(key.getBytes("UTF-8")), "AES"));
		return Base64.getEncoder().encodeToString(cipher.doFinal(value.getBytes("UTF-8")));
	}

	@Test
	public void encryptedLoginDataIsDecryptedWithThePageKey() throws Exception {
		// All three login values are encrypted with the page key, so the first upload goes through
		// without a dialog.
		params.put("key", "page key");
		params.put("host", encrypt("page key", "127.0.0.1"));
		params.put("userName", encrypt("page key", "user"));
		params.put("password", encrypt("page key", "secret"));
		open();
		add(file("a.txt", "a"));
		waitFor(() -> applet.getSelectedFiles().length == 1);
		upload();
		waitUploaded();
		assertTrue(new File(root, "a.txt").exists());

		add(file("b.txt", "b"));
		waitFor(() -> applet.getSelectedFiles().length == 1);
		// Under another key the values cannot be decrypted, and the technical_error message is
		// shown.
		params.put("key", "other key");
		click(applet, "Upload");
		click(waitWindow(JLabel.class, messages.getString("technical_error")), "OK");

		params.put("key", "page key");
		// A correctly encrypted but wrong password fails the login; the error then has no text
		// field, so no login form is offered for encrypted data.
		params.put("password", encrypt("page key", "wrong"));
		click(applet, "Upload");
		Window error = waitWindow(JLabel.class, messages.getString("login_incorrect"));
		assertTrue(find(error, JTextField.class, null) == null);
		click(error, "OK");
		waitFor(() -> progress() == null);
		assertFalse(stored("b.txt"));
	}

	@Test
	public void locationButtonChangesTheUploadDirectory() throws Exception {
		params.put("uploadDirectory", "first");
		// With automaticLogin, the upload below runs without the login dialog.
		params.put("automaticLogin", "true");
		open();
		click(applet, "Upload location...");
		Window dialog = waitWindow(JLabel.class, messages.getString("upload_location"));
		onEdt(() -> {
			JTextField field = find(dialog, JTextField.class, null);
			assertEquals("first", field.getText());
			field.setText("second/level");
			return null;
		});
		// OK saves second/level for the session, and the next upload uses it in place of the
		// page's value first.
		click(dialog, "OK");
		add(file("a.txt", "a"));
		waitFor(() -> applet.getSelectedFiles().length == 1);
		upload();
		waitUploaded();
		assertTrue(new File(root, "second/level/a.txt").exists());
		assertFalse(new File(root, "first").exists());

		// An absolute location is found from the root, also when the login directory is another one.
		new File(root, "site").mkdirs();
		new File(root, "home").mkdirs();
		// Before the server handles CWD /site/new, the hook moves the session to /home; b.txt must
		// still end up in site/new.
		hook = (session, request) -> {
			if (request.getRequestLine().equals("CWD /site/new"))
				session.getFileSystemView().changeWorkingDirectory("/home");
			return FtpletResult.DEFAULT;
		};
		params.put("uploadDirectory", "/site/new");
		uploadAutomatically(file("b.txt", "b"));
		assertTrue(new File(root, "site/new/b.txt").exists());
	}

	@Test
	public void cancelStopsTheUploadAndDeletesTheSentFiles() throws Exception {
		// storing opens when the server receives STOR b.txt; release holds that store until Cancel
		// has been clicked, so the cancel is known to land in the middle of the upload.
		final CountDownLatch storing = new CountDownLatch(1);
		final CountDownLatch release = new CountDownLatch(1);
		hook = (session, request) -> {
			if (request.getRequestLine().equals("STOR b.txt")) {
				storing.countDown();
				release.await(10, TimeUnit.SECONDS);
			}
			return FtpletResult.DEFAULT;
		};
		// An existing a.txt makes makeunique store the new file as a.txt.1, which deleteOnCancel
		// must then remove with DELE.
		Files.write(new File(root, "a.txt").toPath(), "old".getBytes());
		params.put("nameConflict", "makeunique");
		params.put("deleteOnCancel", "true");
		params.put("automaticLogin", "true");
		open();
		add(file("a.txt", "a"), file("b.txt", "b"), file("c.txt", "c"));
		waitFor(() -> applet.getSelectedFiles().length == 3);
		upload();
		assertTrue(storing.await(10, TimeUnit.SECONDS));
		click(progress(), "Cancel");
		// An empty event-thread task, so the Cancel click is handled before the held store is let
		// go.
		onEdt(() -> null);
		release.countDown();
		waitFor(() -> progress() == null);
		assertTrue(commands.contains("DELE a.txt.1"));
		assertFalse(stored("c.txt"));
		// Only the old a.txt is left; nothing written by this upload remains under the root.
		assertEquals("[a.txt]", Arrays.toString(root.list()));
		assertEquals("old", read(new File(root, "a.txt")));
		// A cancelled upload leaves all three files listed, while a completed one empties the
		// list.
		assertEquals(3, applet.getSelectedFiles().length);
	}

	@Test
	public void refusedStoreAsksToRetrySkipOrCancel() throws Exception {
		final AtomicInteger refusals = new AtomicInteger();
		// The first STOR a.txt and every STOR b.txt are refused; getAndIncrement returns 0 only
		// once, so the retried a.txt goes through.
		hook = (session, request) -> request.getRequestLine().equals("STOR b.txt")
				|| (request.getRequestLine().equals("STOR a.txt") && refusals.getAndIncrement() == 0) ? refuse(session) : FtpletResult.DEFAULT;
		params.put("automaticLogin", "true");
		open();
		add(file("a.txt", "a"), file("b.txt", "b"), file("c.txt", "c"));
		waitFor(() -> applet.getSelectedFiles().length == 3);
		upload();
		click(waitWindow(JLabel.class, "did not accept a.txt"), "Retry");
		click(waitWindow(JLabel.class, "did not accept b.txt"), "Skip");
		waitUploaded();
		assertTrue(new File(root, "a.txt").exists());
		assertFalse(new File(root, "b.txt").exists());
		assertTrue(new File(root, "c.txt").exists());

		// Now every STOR a.txt is refused, and Cancel in that dialog must end the session with
		// QUIT before b.txt or c.txt is sent.
		hook = (session, request) -> request.getRequestLine().equals("STOR a.txt") ? refuse(session) : FtpletResult.DEFAULT;
		commands.clear();
		add(file("a.txt", "a"), file("b.txt", "b"), file("c.txt", "c"));
		waitFor(() -> applet.getSelectedFiles().length == 3);
		click(applet, "Upload");
		click(waitWindow(JLabel.class, "did not accept a.txt"), "Cancel");
		waitFor(() -> progress() == null && commands.contains("QUIT"));
		assertFalse(stored("b.txt") || stored("c.txt"));
		assertEquals(3, applet.getSelectedFiles().length);
	}
}
