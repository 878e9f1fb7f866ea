package com.lornetor.myftpuploader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.ZipFile;

import javax.imageio.ImageIO;
import javax.swing.JLabel;
import javax.swing.JPasswordField;

import org.apache.ftpserver.ftplet.FtpletResult;
import org.junit.Test;

/**
 * The upload options of the page's parameters, each run from the applet against the FTP server.
 */
public class UploadOptionsTest extends UploaderTestBase {

	private List<String> types() {
		List<String> types = new ArrayList<String>();
		synchronized (commands) {
			for (String c : commands)
				if (c.startsWith("TYPE"))
					types.add(c);
		}
		return types;
	}

	@Test
	public void transferTypeAsciiBinaryOrDetectedPerFile() throws Exception {
		File text = file("a.txt", "line\r\n");
		File binary = file("b.bin", "\u0000\u00ff\u0001");
		params.put("transferType", "0");
		uploadAutomatically(text);
		assertEquals("[TYPE A]", types().toString());
		commands.clear();
		params.put("transferType", "1");
		uploadAutomatically(text);
		assertEquals("[TYPE I]", types().toString());
		commands.clear();
		params.put("transferType", "2");
		uploadAutomatically(text, binary);
		assertEquals("[TYPE A, TYPE I]", types().toString());
		assertEquals("\u0000\u00ff\u0001", read(new File(root, "b.bin")));
	}

	private static File image(String name, int width, int height) throws Exception {
		File f = new File(work, name);
		ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), name.substring(name.length() - 3), f);
		return f;
	}

	private static String size(File f) throws Exception {
		BufferedImage image = ImageIO.read(f);
		return image.getWidth() + "x" + image.getHeight();
	}

	private static int resizeFolders() {
		String[] names = new File(System.getProperty("java.io.tmpdir")).list((dir, name) -> name.startsWith("resized"));
		return names == null ? 0 : names.length;
	}

	@Test
	public void imagesAreScaledToFitBeforeTheUpload() throws Exception {
		int folders = resizeFolders();
		params.put("maxImageSize", "100");
		uploadAutomatically(image("photo.jpg", 400, 200), image("icon.png", 300, 300), file("note.txt", "text"));
		assertEquals("100x50", size(new File(root, "photo.jpg")));
		assertEquals("100x100", size(new File(root, "icon.png")));
		assertEquals("text", read(new File(root, "note.txt")));
		assertEquals(folders, resizeFolders());

		params.remove("maxImageSize");
		params.put("maxImageWidth", "150");
		uploadAutomatically(image("photo.jpg", 400, 200), image("tall.png", 100, 300));
		assertEquals("150x75", size(new File(root, "photo.jpg")));
		assertEquals("100x300", size(new File(root, "tall.png")));

		// A retried login starts again from the chosen files, not from the first attempt's deleted copies.
		params.put("password", "wrong");
		open();
		add(image("wide.jpg", 400, 200));
		waitFor(() -> applet.getSelectedFiles().length == 1);
		upload();
		final Window again = waitWindow(JLabel.class, messages.getString("login_incorrect"));
		onEdt(() -> {
			find(again, JPasswordField.class, null).setText("secret");
			return null;
		});
		click(again, "OK");
		waitUploaded();
		assertEquals("150x75", size(new File(root, "wide.jpg")));
	}

	@Test
	public void zipFileUploadsOneArchiveWithRemoteNames() throws Exception {
		params.put("zipFile", "bundle.zip");
		params.put("automaticLogin", "true");
		open();
		add(file("a.txt", "a"), file("docs/b.txt", "b").getParentFile());
		waitFor(() -> applet.getSelectedFiles().length == 2);
		upload();
		waitUploaded();
		List<String> entries = new ArrayList<String>();
		try (ZipFile zip = new ZipFile(new File(root, "bundle.zip"))) {
			zip.stream().forEach(e -> entries.add(e.getName()));
		}
		assertEquals("[a.txt, docs/b.txt]", entries.toString());
		assertFalse(new File(root, "a.txt").exists());
	}

	@Test
	public void ftpsUpgradesControlAndDataConnections() throws Exception {
		params.put("serverType", "FTPS");
		uploadAutomatically(file("a.txt", "secure"));
		assertEquals("secure", read(new File(root, "a.txt")));
		assertTrue(commands.contains("AUTH TLS"));
		assertTrue(commands.contains("PROT P"));

		// A trusted certificate made out for another host name is not accepted.
		params.put("host", "localhost");
		open();
		add(file("b.txt", "b"));
		waitFor(() -> applet.getSelectedFiles().length == 1);
		upload();
		click(waitWindow(JLabel.class, messages.getString("technical_error")), "OK");
		waitFor(() -> progress() == null);
		assertFalse(new File(root, "b.txt").exists());
	}

	@Test
	public void makeUniqueAppendsTheFirstFreeNumber() throws Exception {
		Files.write(new File(root, "a.txt").toPath(), "old".getBytes());
		Files.write(new File(root, "a.txt.1").toPath(), "older".getBytes());
		params.put("nameConflict", "makeunique");
		uploadAutomatically(file("a.txt", "new"));
		assertEquals("old", read(new File(root, "a.txt")));
		assertEquals("new", read(new File(root, "a.txt.2")));
	}

	@Test
	public void notificationPostsUploadedAndRejectedFiles() throws Exception {
		final AtomicReference<String> body = new AtomicReference<String>();
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/notify", exchange -> {
			body.set(exchange.getRequestMethod() + " " + new String(exchange.getRequestBody().readAllBytes()));
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		http.start();
		try {
			params.put("notificationURL", "http://127.0.0.1:" + http.getAddress().getPort() + "/notify");
			hook = (session, request) -> request.getRequestLine().equals("STOR b.txt") ? refuse(session) : FtpletResult.DEFAULT;
			params.put("automaticLogin", "true");
			open();
			add(file("a.txt", "a"), file("b.txt", "b"));
			waitFor(() -> applet.getSelectedFiles().length == 2);
			upload();
			click(waitWindow(JLabel.class, "did not accept b.txt"), "Skip");
			waitUploaded();
			assertEquals("POST uploadedFiles=a.txt&rejectedFiles=b.txt", body.get());
		} finally {
			http.stop(0);
		}
	}

	@Test
	public void keepAliveCommandIsSentWhileTheSessionWaits() throws Exception {
		params.put("keepAliveFTPCommand", "NOOP");
		params.put("keepAliveInterval", "1");
		hook = (session, request) -> request.getRequestLine().startsWith("STOR") ? refuse(session) : FtpletResult.DEFAULT;
		params.put("automaticLogin", "true");
		open();
		add(file("a.txt", "a"));
		waitFor(() -> applet.getSelectedFiles().length == 1);
		upload();
		Window dialog = waitWindow(JLabel.class, "did not accept a.txt");
		waitFor(() -> commands.contains("NOOP"));
		click(dialog, "Skip");
		waitUploaded();
		assertTrue(commands.contains("QUIT"));
	}
}
