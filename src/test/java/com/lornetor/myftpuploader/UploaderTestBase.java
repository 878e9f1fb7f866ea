/*
 * Gives GUI tests a shared FTPS server and a way to drive the applet as a user would. The static
 * initializer runs once per JVM. It makes a throwaway PKCS12 key with keytool, sets that key as
 * the JVM trust store, and starts an embedded Apache FtpServer on a free loopback port with one
 * user who can write under a temporary root. Before each test, setUpServerAndPage resets shared
 * state and fills params; a test may change params and then call open, which hosts the applet in a
 * JFrame. All component reads and clicks go through the event thread, and waitFor polls there
 * until a condition holds. An ftplet records each command line in commands and passes it to the
 * current hook.
 */
package com.lornetor.myftpuploader;

import static org.junit.Assert.fail;

import com.lornetor.myftpuploader.utils.MessageBundle;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.DefaultFtpReply;
import org.apache.ftpserver.ftplet.DefaultFtplet;
import org.apache.ftpserver.ftplet.FtpRequest;
import org.apache.ftpserver.ftplet.FtpSession;
import org.apache.ftpserver.ftplet.FtpletResult;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.ssl.SslConfigurationFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.After;
import org.junit.Before;

/**
 * Runs the applet in a frame against an FTP server on 127.0.0.1 and answers its dialogs.
 */
public abstract class UploaderTestBase {

	/** Decides on a command before the server runs it; may answer it itself. */
	protected interface Hook {
		/**
		 * Return FtpletResult.DEFAULT to let the server run the command, or write a reply and
		 * return SKIP, as refuse does; the ftplet rethrows any exception wrapped in
		 * IllegalStateException.
		 */
		FtpletResult before(FtpSession session, FtpRequest request) throws Exception;
	}

	/**
	 * Home directory of the FTP user; it is created once and emptied before each test.
	 */
	protected static final File root;
	/**
	 * Holds the local files to upload and is the applet's code and document base; its parent
	 * folder holds the keystore.
	 */
	protected static final File work;
	/**
	 * The listener asks for port 0, so the system picks a free port; this field holds the port it
	 * actually bound.
	 */
	protected static final int port;
	/**
	 * Server threads add to this list while the test thread reads it, so the list is synchronized.
	 */
	protected static final List<String> commands = Collections.synchronizedList(new ArrayList<String>());
	/**
	 * Volatile so that server threads see a hook set on the test thread; it is reset to null
	 * before each test.
	 */
	protected static volatile Hook hook = null;

	protected final MessageBundle messages = MessageBundle.getInstance();
	protected final Map<String, String> params = new HashMap<String, String>();
	/**
	 * Each URL passed to the context's showDocument, in call order.
	 */
	protected final List<URL> shownDocuments = Collections.synchronizedList(new ArrayList<URL>());
	protected MyFTPUploader applet;
	private JFrame frame;

	static {
		try {
			root = Files.createTempDirectory("ftproot").toFile();
			work = Files.createTempDirectory("local").toFile();
			// The nanoTime suffix gives each run its own keystore file in the shared parent
			// folder.
			File keystore = new File(work.getParentFile(), "ftps-" + System.nanoTime() + ".p12");
			Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
					"-alias", "ftp", "-keyalg", "RSA", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1", "-validity", "2", "-storetype", "PKCS12",
					"-keystore", keystore.getPath(), "-storepass", "secret1").inheritIO().start();
			if (keytool.waitFor() != 0)
				throw new IllegalStateException("keytool failed");
			keystore.deleteOnExit();
			// The client's default SSL context trusts this self-signed certificate only if the
			// property is set before that context is first built, so it is set here in the
			// initializer.
			System.setProperty("javax.net.ssl.trustStore", keystore.getPath());
			System.setProperty("javax.net.ssl.trustStorePassword", "secret1");

			FtpServerFactory serverFactory = new FtpServerFactory();
			ListenerFactory listenerFactory = new ListenerFactory();
			listenerFactory.setServerAddress("127.0.0.1");
			listenerFactory.setPort(0);
			SslConfigurationFactory ssl = new SslConfigurationFactory();
			ssl.setKeystoreFile(keystore);
			ssl.setKeystoreType("PKCS12");
			ssl.setKeystorePassword("secret1");
			listenerFactory.setSslConfiguration(ssl.createSslConfiguration());
			serverFactory.addListener("default", listenerFactory.createListener());
			BaseUser user = new BaseUser();
			user.setName("user");
			user.setPassword("secret");
			user.setHomeDirectory(root.getPath());
			user.setAuthorities(Collections.<Authority>singletonList(new WritePermission()));
			serverFactory.getUserManager().save(user);
			serverFactory.getFtplets().put("hook", new DefaultFtplet() {
				public FtpletResult beforeCommand(FtpSession session, FtpRequest request) {
					commands.add(request.getRequestLine());
					// Read the volatile field once, so a reset to null between the check and the
					// call cannot cause a NullPointerException.
					Hook h = hook;
					try {
						return h == null ? FtpletResult.DEFAULT : h.before(session, request);
					} catch (Exception e) {
						throw new IllegalStateException(e);
					}
				}
			});
			FtpServer server = serverFactory.createServer();
			server.start();
			// Read after start, because the listener binds its port only when the server starts.
			port = serverFactory.getListener("default").getPort();
		} catch (Exception e) {
			// Any failure here makes the class unusable, and each later use of it fails with
			// NoClassDefFoundError.
			throw new ExceptionInInitializerError(e);
		}
	}

	/** For a hook: refuses the command with a 550 reply. */
	protected static FtpletResult refuse(FtpSession session) throws Exception {
		session.write(new DefaultFtpReply(550, "refused"));
		// SKIP stops the server from also running the command after this reply.
		return FtpletResult.SKIP;
	}

	@Before
	public void setUpServerAndPage() throws Exception {
		hook = null;
		// Empties root and work but keeps both folders, since they are created only once.
		clean(root);
		clean(work);
		commands.clear();
		params.put("host", "127.0.0.1");
		params.put("port", "" + port);
		params.put("userName", "user");
		params.put("password", "secret");
		params.put("debug", "false");
	}

	@After
	public void closeWindows() throws Exception {
		// Disposes every window, including file choosers and dialogs left open, so the next test's
		// waitWindow cannot find them.
		onEdt(() -> {
			for (Window w : Window.getWindows())
				w.dispose();
			return null;
		});
	}

	private static void clean(File folder) {
		File[] children = folder.listFiles();
		// listFiles returns null for a plain file, which ends the recursion.
		for (int i = 0; children != null && i < children.length; i++) {
			clean(children[i]);
			children[i].delete();
		}
	}

	/** Opens the page: the applet in a frame, with the params as its parameters. */
	protected void open() throws Exception {
		final AppletContext context = (AppletContext) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { AppletContext.class }, (proxy, method, args) -> {
					if (method.getName().equals("showDocument"))
						shownDocuments.add((URL) args[0]);
					return null;
				});
		final URL codeBase = work.toURI().toURL();
		// Same order as a browser: init before the frame is shown, and start after.
		onEdt(() -> {
			applet = new MyFTPUploader();
			applet.setStub(new AppletStub() {
				public boolean isActive() { return true; }
				public URL getDocumentBase() { return codeBase; }
				public URL getCodeBase() { return codeBase; }
				public String getParameter(String name) { return params.get(name); }
				public AppletContext getAppletContext() { return context; }
				public void appletResize(int width, int height) { }
			});
			frame = new JFrame("page");
			frame.add(applet);
			applet.init();
			frame.setSize(600, 400);
			frame.setVisible(true);
			applet.start();
			return null;
		});
	}

	/** Writes a local file under the work folder. */
	protected static File file(String path, String content) throws Exception {
		File f = new File(work, path);
		f.getParentFile().mkdirs();
		// ISO-8859-1 writes one byte per char, so read returns the same string.
		Files.write(f.toPath(), content.getBytes("ISO-8859-1"));
		return f;
	}

	/** Chooses the files and folders with the Add button's file chooser. */
	protected void add(final File... files) throws Exception {
		click(applet, "Add...");
		// Waits for any window that holds a JFileChooser, then takes the chooser out of it.
		final JFileChooser chooser = find(waitWindow(JFileChooser.class, null), JFileChooser.class, null);
		onEdt(() -> {
			chooser.setSelectedFiles(files);
			// Acts as if the user pressed the approve button, so the applet's own chooser code
			// handles the selection.
			chooser.approveSelection();
			return null;
		});
	}

	/** Clicks Upload and answers the demo notice. */
	protected void upload() throws Exception {
		click(applet, "Upload");
		click(waitWindow(JLabel.class, "maximum of 3 files"), "OK");
	}

	protected void waitUploaded() throws Exception {
		// An upload counts as done once the selection is empty and no Uploading dialog is showing.
		waitFor(() -> applet.getSelectedFiles().length == 0 && progress() == null);
	}

	/** Opens the page with automatic login, chooses the files and uploads them. */
	protected void uploadAutomatically(File... files) throws Exception {
		params.put("automaticLogin", "true");
		open();
		add(files);
		// Waits until the applet lists every chosen file, so upload does not start with only part
		// of the selection.
		waitFor(() -> applet.getSelectedFiles().length == files.length);
		upload();
		waitUploaded();
	}

	/** @return the showing progress dialog, or null */
	protected static Window progress() throws Exception {
		return onEdt(() -> {
			for (Window w : Window.getWindows())
				if (w.isShowing() && w instanceof JDialog && "Uploading".equals(((JDialog) w).getTitle()))
					return w;
			return null;
		});
	}

	/** Waits until the condition, checked on the event thread like the applet's own reads, holds. */
	protected static void waitFor(Callable<Boolean> condition) throws Exception {
		// Polls every 50 ms and fails the test after 20 seconds.
		long end = System.currentTimeMillis() + 20000;
		while (!onEdt(condition)) {
			if (System.currentTimeMillis() > end)
				fail("timed out");
			Thread.sleep(50);
		}
	}

	/** Waits for a showing window, other than the page, that holds a component of the type showing the text (null: any). */
	protected Window waitWindow(final Class<? extends Component> type, final String text) throws Exception {
		final AtomicReference<Window> found = new AtomicReference<Window>();
		// The inner onEdt runs the check directly, because waitFor already calls it on the event
		// thread.
		waitFor(() -> onEdt(() -> {
			for (Window w : Window.getWindows())
				if (w.isShowing() && w != frame && find(w, type, text) != null)
					found.set(w);
			return found.get() != null;
		}));
		return found.get();
	}

	/** Finds a component of the type in the tree; with a text, a label showing it or a button labelled with it. */
	protected static <T extends Component> T find(Component c, Class<T> type, String text) {
		// Labels match when their text contains the given text, and buttons only when it is equal:
		// "Upload" finds a label "Uploading 2 files" but not a button "Upload all".
		for (T t : all(c, type))
			if (text == null || (t instanceof JLabel && ((JLabel) t).getText() != null && ((JLabel) t).getText().contains(text))
					|| (t instanceof AbstractButton && text.equals(((AbstractButton) t).getText())))
				return t;
		return null;
	}

	/** @return the components of the type in the tree, in depth-first order */
	protected static <T extends Component> List<T> all(Component c, Class<T> type) {
		List<T> found = new ArrayList<T>();
		// The tree includes c itself, so find can return the root component.
		if (type.isInstance(c))
			found.add(type.cast(c));
		if (c instanceof Container)
			for (Component child : ((Container) c).getComponents())
				found.addAll(all(child, type));
		return found;
	}

	protected static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), "ISO-8859-1");
	}

	/** Clicks the button with the text later on the event thread, as a user would. */
	protected static void click(Component in, String text) throws Exception {
		final AbstractButton button = onEdt(() -> find(in, AbstractButton.class, text));
		if (button == null)
			fail("no button " + text);
		// invokeLater keeps the test thread from blocking when the click opens a modal dialog.
		SwingUtilities.invokeLater(button::doClick);
	}

	protected static <T> T onEdt(final Callable<T> call) throws Exception {
		// On the event thread, invokeAndWait would throw an Error, so the call runs directly.
		if (SwingUtilities.isEventDispatchThread())
			return call.call();
		final AtomicReference<T> result = new AtomicReference<T>();
		SwingUtilities.invokeAndWait(() -> {
			try {
				result.set(call.call());
			} catch (Exception e) {
				// invokeAndWait hands this to the caller as an InvocationTargetException.
				throw new IllegalStateException(e);
			}
		});
		return result.get();
	}
}
