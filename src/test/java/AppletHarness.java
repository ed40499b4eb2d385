import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * Runs TyphoonWeb as its host does: an AppletStub with the stand-in server's codebase and the Name
 * parameter, init() and start() inside a frame; then answers the login form.
 */
public class AppletHarness {
	public final VideoServerStub server;
	public final TyphoonWeb applet = new TyphoonWeb();
	public final List<URL> shownDocuments = new ArrayList<URL>();
	private JFrame frame;

	public AppletHarness(VideoServerStub server) {
		this.server = server;
	}

	/** Starts the stand-in with no settings file left by an earlier test (its remembered login would be sent). */
	public static VideoServerStub startServer() throws Exception {
		new File(System.getenv("USERPROFILE"), "Cookies").mkdirs();
		new File(System.getenv("USERPROFILE"), "Cookies/" + System.getenv("USERNAME") + "@Typhoon[1].txt").delete();
		VideoServerStub server = new VideoServerStub(0, new File("TyphoonWeb.jar"));
		server.start();
		return server;
	}

	public String codeBase() {
		return "http://127.0.0.1:" + server.getPort() + "/";
	}

	public AppletHarness start() throws Exception {
		final URL codeBase = new URL(codeBase());
		final AppletContext context = (AppletContext) java.lang.reflect.Proxy.newProxyInstance(
				getClass().getClassLoader(), new Class<?>[] {AppletContext.class}, (proxy, method, args) -> {
					if (method.getName().equals("showDocument"))
						synchronized (shownDocuments) {
							shownDocuments.add((URL) args[0]);
						}
					return null;
				});
		applet.setStub(new AppletStub() {
			public boolean isActive() { return true; }
			public URL getDocumentBase() { return codeBase; }
			public URL getCodeBase() { return codeBase; }
			public String getParameter(String name) { return "Name".equals(name) ? "Typhoon" : null; }
			public AppletContext getAppletContext() { return context; }
			public void appletResize(int width, int height) {}
		});
		SwingUtilities.invokeAndWait(() -> {
			frame = new JFrame();
			frame.add(applet);
			frame.setSize(1000, 700);
			frame.setVisible(true);
		});
		applet.init();
		applet.start();
		return this;
	}

	/** Fills in the next login form and presses OK. */
	public AppletHarness login(String login, String pass, boolean remember) throws Exception {
		final AuthorizationForm form = await(() -> window(AuthorizationForm.class));
		SwingUtilities.invokeAndWait(() -> {
			for (JTextField t : find(form, JTextField.class))
				t.setText(t instanceof JPasswordField ? pass : login);
			find(form, JCheckBox.class).get(0).setSelected(remember);
		});
		press(form, "OK");
		return this;
	}

	public TyphoonWindow[] rooms() throws Exception {
		return await(() -> {
			TyphoonWindow[] rooms = get(applet, "typhoonWindow");
			return rooms != null && !(Boolean) get(applet, "firstLaunch") ? rooms : null;
		});
	}

	public void stop() throws Exception {
		applet.stop();
		applet.destroy();
		for (Window w : Window.getWindows())
			w.dispose();
		server.stop();
	}

	/** Presses the button or menu item with this text, once it is there (a pop-up menu is rebuilt at each status). */
	public static void press(Container c, String text) throws Exception {
		AbstractButton button = await(() -> {
			for (AbstractButton b : find(c, AbstractButton.class))
				if (text.equals(b.getText()))
					return b;
			return null;
		});
		SwingUtilities.invokeAndWait(button::doClick);
	}

	@SuppressWarnings("unchecked")
	public static <T> T window(Class<T> type) {
		for (Window w : Window.getWindows())
			if (type.isInstance(w) && w.isShowing() && (!(w instanceof JDialog) || !((JDialog) w).isModal() || settled()))
				return (T) w;
		return null;
	}

	/**
	 * Whether each dialog that is being shown waits in its show. A modal one shown off the event thread
	 * and closed before it waits is hidden, while its show blocks for ever.
	 */
	public static boolean settled() {
		for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
			boolean shows = false, waits = false;
			for (StackTraceElement e : stack) {
				shows |= e.getClassName().equals("java.awt.Dialog") && e.getMethodName().equals("show");
				waits |= e.getClassName().equals("java.awt.WaitDispatchSupport") && e.getMethodName().equals("enter");
			}
			if (shows && !waits)
				return false;
		}
		return true;
	}

	/** Closes the error message that shows next, as the user pressing OK does. */
	public static void closeError() throws Exception {
		SwingUtilities.invokeAndWait(dialog("Ошибка")::dispose);
	}

	/** The live threads whose names start with this. */
	public static List<Thread> threads(String name) {
		return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith(name)).toList();
	}

	/** The dialog with this title, once it shows. */
	public static JDialog dialog(String title) throws Exception {
		return await(() -> {
			for (Window w : Window.getWindows())
				if (w instanceof JDialog && w.isShowing() && title.equals(((JDialog) w).getTitle()) && settled())
					return (JDialog) w;
			return null;
		});
	}

	@SuppressWarnings("unchecked")
	public static <T> List<T> find(Container c, Class<T> type) {
		List<T> found = new ArrayList<T>();
		for (Component child : c.getComponents()) {
			if (type.isInstance(child))
				found.add((T) child);
			if (child instanceof Container)
				found.addAll(find((Container) child, type));
		}
		return found;
	}

	public static <T> T await(Supplier<T> value) throws Exception {
		return await(value, v -> v != null);
	}

	public static <T> T await(Supplier<T> value, Predicate<T> done) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			T v = value.get();
			if (done.test(v))
				return v;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out, last value: " + v);
			Thread.sleep(50);
		}
	}

	@SuppressWarnings("unchecked")
	public static <T> T get(Object o, String name) {
		for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass())
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return (T) f.get(o);
			} catch (NoSuchFieldException e) {
			} catch (IllegalAccessException e) {
				throw new RuntimeException(e);
			}
		throw new RuntimeException("no field " + name);
	}
}
