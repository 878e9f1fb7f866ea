/*
 * Stand-in for the browser's Java plug-in, which no registry serves for JDK 17: it reads an HTML page's
 * <applet code=...> tag and its <param name value> tags, puts the applet into a frame, gives it an
 * AppletStub and an AppletContext whose showDocument prints the address it was asked to open, then calls
 * init() and start(). Run it with the Java source launcher on the built jar:
 *   java -cp target/myftpuploader.jar stubs/AppletHost.java stubs/example.html
 */
import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.io.File;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

public class AppletHost {

	public static void main(String[] args) throws Exception {
		File page = new File(args[0]).getAbsoluteFile();
		String html = Files.readString(page.toPath());
		Matcher code = Pattern.compile("<applet[^>]*\\bcode\\s*=\\s*\"([^\"]+)\"", Pattern.CASE_INSENSITIVE).matcher(html);
		if (!code.find())
			throw new IllegalArgumentException("no <applet code=...> in " + page);
		Map<String, String> params = new HashMap<>();
		Matcher param = Pattern.compile("<param\\s+name\\s*=\\s*\"([^\"]*)\"\\s+value\\s*=\\s*\"([^\"]*)\"", Pattern.CASE_INSENSITIVE).matcher(html);
		while (param.find())
			params.put(param.group(1), param.group(2));

		URL documentBase = page.toURI().toURL();
		URL codeBase = page.getParentFile().toURI().toURL();
		AppletContext context = (AppletContext) Proxy.newProxyInstance(AppletHost.class.getClassLoader(),
				new Class<?>[] { AppletContext.class }, (proxy, method, margs) -> {
					if (method.getName().equals("showDocument"))
						System.out.println("showDocument: " + margs[0]);
					else if (method.getName().equals("showStatus"))
						System.out.println("status: " + margs[0]);
					return null;
				});
		Applet applet = (Applet) Class.forName(code.group(1).replaceAll("\\.class$", "")).getDeclaredConstructor().newInstance();
		JFrame frame = new JFrame(page.getName());
		applet.setStub(new AppletStub() {
			public boolean isActive() { return true; }
			public URL getDocumentBase() { return documentBase; }
			public URL getCodeBase() { return codeBase; }
			public String getParameter(String name) { return params.get(name); }
			public AppletContext getAppletContext() { return context; }
			public void appletResize(int width, int height) { frame.setSize(width, height); }
		});
		SwingUtilities.invokeAndWait(() -> {
			frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
			frame.add(applet);
			frame.setSize(600, 400);
			applet.init();
			frame.setVisible(true);
			applet.start();
		});
	}
}
