/*
 * Checks how the logged-in applet reacts to device statuses. After quiet() ends the status stream,
 * send() feeds single messages straight to TyphoonWeb.parseData, and the tests read back each
 * device kind's icon, tooltip, menu and 3D children, and the status window's text and alert. The
 * last test follows the stream itself through VideoServerStub.online: a second start(), stop()
 * then start(), and the updates switch turned off, which must still be off after a new login.
 * Every test begins from a full login with both rooms built and the status window present.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.stream.IntStream;

import javax.media.j3d.BoundingBox;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.Shape3D;
import javax.swing.ImageIcon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.vecmath.Color3f;
import javax.vecmath.Point3d;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Status messages on every device kind, the status window with its alert, the "updates" switch. */
public class StatusTest {
	private VideoServerStub server;
	private AppletHarness client;

	@Before
	public void start() throws Exception {
		server = AppletHarness.startServer();
		client = new AppletHarness(server).start().login("admin", "admin", false);
		client.rooms();
		AppletHarness.await(() -> AppletHarness.get(client.applet, "statusWindow"));
	}

	@After
	public void stop() throws Exception {
		client.stop();
	}

	/** Closes the stand-in's status stream, so that only the messages the test sends arrive. */
	private void quiet() throws Exception {
		Thread stream = AppletHarness.get(client.applet, "stateThread");
		client.applet.stop();
		// Waiting for the thread to end, not just calling stop(), makes sure no status from the
		// stream can overwrite the ones a test sends.
		AppletHarness.await(() -> !stream.isAlive(), v -> v);
	}

	/** One status message, as stream 18 carries it, handed to TyphoonWeb.parseData. */
	private void send(int componentClass, int number, int type, int status) throws Exception {
		// 22 bytes: the 2-byte command 18, four zero bytes, then class, number, type and status as
		// 4-byte little-endian ints, the layout VideoServerStub.statusBody writes.
		ByteBuffer b = ByteBuffer.allocate(22).order(ByteOrder.LITTLE_ENDIAN);
		b.putShort((short) 18).putInt(0).putInt(componentClass).putInt(number).putInt(type).putInt(status);
		// parseData is private, so it is reached by reflection; invoke runs it on the test thread.
		Method parseData = TyphoonWeb.class.getDeclaredMethod("parseData", DataInputStream.class);
		parseData.setAccessible(true);
		parseData.invoke(client.applet, new DataInputStream(new ByteArrayInputStream(b.array())));
	}

	@SuppressWarnings("unchecked")
	private <T> T device(Class<T> kind, int number) throws Exception {
		for (TyphoonWindow w : client.rooms())
			for (int j = 0; j < w.componentCount; j++) {
				// 2D rooms keep their devices in components2D and 3D rooms in components3D, and
				// only the first componentCount entries are looked at.
				Object c = w instanceof TyphoonWindow2D ? w.components2D[j] : w.components3D[j];
				int n = c instanceof TyphoonComponent2D ? ((TyphoonComponent2D) c).typhoonNumber : ((TyphoonComponent3D) c).typhoonNumber;
				if (kind.isInstance(c) && n == number)
					return (T) c;
			}
		throw new AssertionError("no " + kind + " " + number);
	}

	private static boolean firstItemEnabled(javax.swing.JPopupMenu menu) {
		return menu.getComponent(0).isEnabled();
	}

	/**
	 * A 3D device shows a state by attaching or detaching a BranchGroup, so membership among its
	 * children is the check.
	 */
	private static boolean attached(TyphoonComponent3D c, BranchGroup g) {
		return c.indexOfChild(g) >= 0;
	}

	@Test
	public void aStatusMessageRedrawsEachDeviceKindAsItsInitReadsIt() throws Exception {
		quiet();
		// camera, 2D: recording on detection (4 | 0x10) fills the recording mark red
		Camera2D camera2D = device(Camera2D.class, 1);
		send(1, 1, 2, 0x14);
		BufferedImage icon = (BufferedImage) ((ImageIcon) camera2D.getIcon()).getImage();
		int w = icon.getWidth(), h = icon.getHeight();
		// x = w/2 + 1 + (w/2 - 1)/2 and y = (h/2 - 1)/2 are the centre of the top-right quarter; a
		// 32 x 32 icon gives (24, 7).
		assertEquals(Color.RED.getRGB(), icon.getRGB(w / 2 + 1 + (w / 2 - 1) / 2, (h / 2 - 1) / 2));
		// camera, 3D: lost signal, then 4 | 8 | 0x10 brings the view back, with the red recording disks
		Camera3D camera3D = device(Camera3D.class, 3);
		send(1, 3, 3, 1);
		assertTrue(camera3D.getToolTipText().endsWith(" - потеря видеосигнала"));
		assertFalse(firstItemEnabled(camera3D.menu));
		send(1, 3, 3, 0x1C);
		assertTrue(attached(camera3D, AppletHarness.get(camera3D, "recEnabledGroup")));
		assertFalse(attached(camera3D, camera3D.offlineCross));
		assertTrue(firstItemEnabled(camera3D.menu));
		// sensors: a fire alarm code and a type 1 alarm
		Sensor2D sensor2D = device(Sensor2D.class, 2);
		send(5, 2, 2, 0x1000C);
		assertEquals(sensor2D.images[8], ((ImageIcon) sensor2D.getIcon()).getImage());
		assertEquals("Sensor 2 - пожарная тревога!!!", sensor2D.getToolTipText());
		Sensor3D sensor3D = device(Sensor3D.class, 4);
		send(5, 4, 1, 0x10001);
		Color3f colour = new Color3f();
		((Shape3D) sensor3D.getChild(0)).getAppearance().getMaterial().getDiffuseColor(colour);
		assertEquals(new Color3f(1, 0, 0), colour);
		// remote systems: a lost link disables the menu until the link is back
		RemoteSystem2D remote2D = device(RemoteSystem2D.class, 1);
		send(6, 1, 1, 1);
		assertEquals("Video server 1 - потеря связи", remote2D.getToolTipText());
		assertFalse(firstItemEnabled(remote2D.menu));
		send(6, 1, 1, 5);
		assertTrue(firstItemEnabled(remote2D.menu));
		RemoteSystem3D remote3D = device(RemoteSystem3D.class, 3);
		send(6, 3, 1, 0x15);
		assertTrue(attached(remote3D, AppletHarness.get(remote3D, "clockSyncro")));
		assertEquals("Video server 3 - требуется синхронизация часов", remote3D.getToolTipText());
		// UPSs: on battery at 60 %, and a 75 % meter that fills the body (y -3 to 3) from the bottom
		UPS2D ups2D = device(UPS2D.class, 1);
		// 0x3C in the second byte is 60, the percentage the tooltip shows.
		send(16, 1, 1, 0x3C07);
		assertEquals("UPS 1. Устройство работает от аккумулятора. Уровень зарядки аккумулятора - 60%", ups2D.getToolTipText());
		assertEquals(ups2D.image.getWidth() + 6, ups2D.getIcon().getIconWidth());
		UPS3D ups3D = device(UPS3D.class, 2);
		// 0x4B is 75: the meter rises from the body's bottom at -3 by 6 x 0.75 = 4.5, so its top
		// is at 1.5.
		send(16, 2, 1, 0x4B03);
		BranchGroup meter = AppletHarness.get(ups3D, "chargeMeter");
		BoundingBox box = new BoundingBox(((Shape3D) meter.getChild(0)).getBounds());
		Point3d lower = new Point3d(), upper = new Point3d();
		box.getLower(lower);
		box.getUpper(upper);
		assertEquals(-3, lower.y, 1e-4);
		assertEquals(1.5, upper.y, 1e-4);
		// microphones: a faulty one can't be played until it is fixed
		Microphone2D mic2D = device(Microphone2D.class, 1);
		send(21, 1, 1, 1);
		assertEquals("Microphone 1 - устройство неисправно", mic2D.getToolTipText());
		assertFalse(firstItemEnabled(mic2D.menu));
		send(21, 1, 1, 8);
		assertTrue(firstItemEnabled(mic2D.menu));
		Microphone3D mic3D = device(Microphone3D.class, 2);
		// Kept before the status arrives, because the status can put a new JPopupMenu in
		// mic3D.menu; the visibility check is on this old one.
		JPopupMenu shown = mic3D.menu;
		SwingUtilities.invokeAndWait(() -> mic3D.showMenu(0, 0, true));
		send(21, 2, 1, 1);
		assertFalse(shown.isVisible()); // the menu replaced by the status is hidden
		assertTrue(attached(mic3D, mic3D.offlineCross));
		assertFalse(firstItemEnabled(mic3D.menu));
	}

	@Test
	public void theStatusWindowListsAFaultWithAnAlertAndDropsItWhenItClears() throws Exception {
		quiet();
		StatusWindow window = AppletHarness.get(client.applet, "statusWindow");
		// The stub's site has five remote systems, two on the plan and three in the 3D room, so
		// the text ends in "- 5".
		long remotes = VideoServerStub.SITE.stream().filter(d -> d.kind() == VideoServerStub.REMOTE).count();
		assertEquals("Установлено:\r\nВидеорегистраторы и рабочие места - " + remotes + "\r\n",
				((JTextArea) AppletHarness.get(window, "remCount")).getText());
		JTextArea ups = AppletHarness.get(window, "upsStatus");
		send(16, 1, 1, 0x3C07);
		send(16, 2, 1, 0x1E07);
		// The window's text changes off the test thread, so it is polled until both UPS lines are
		// there.
		AppletHarness.await(ups::getText, t -> t.contains("UPS 1. Устройство работает от аккумулятора")
				&& t.contains("UPS 2. Устройство работает от аккумулятора"));
		assertEquals(Color.RED, ups.getForeground());
		// the alert's red face and text, as Swing paints the window into its back buffer
		AlertWindow alert = AppletHarness.await(() -> AppletHarness.window(AlertWindow.class));
		// The alert is painted into an image of its own size so its pixels can be read: the corner
		// at (1, 1) must be red and row 48 must hold some black.
		BufferedImage face = new BufferedImage(alert.getWidth(), alert.getHeight(), BufferedImage.TYPE_INT_RGB);
		SwingUtilities.invokeAndWait(() -> alert.getRootPane().paint(face.getGraphics()));
		assertEquals(Color.RED.getRGB(), face.getRGB(1, 1));
		assertTrue(IntStream.range(0, face.getWidth()).anyMatch(x -> face.getRGB(x, 48) == Color.BLACK.getRGB()));
		// 0x5B03 is the first, normal value of a UPS in VideoServerStub.statuses, so both lines go
		// and only the normal state is listed.
		send(16, 1, 1, 0x5B03);
		send(16, 2, 1, 0x5B03);
		AppletHarness.await(ups::getText, t -> t.equals("Состояние - норма\r\n"));
	}

	@Test
	public void theStreamReopensAfterStopAndStartAndTheSwitchIsKept() throws Exception {
		// online counts open status streams per login in the stub; the stream opens only after
		// login, so it is awaited.
		AppletHarness.await(() -> server.online.containsKey("admin"), v -> v);
		// a second start() while the stream runs returns at once and keeps that one stream
		Thread stream = AppletHarness.get(client.applet, "stateThread");
		// start() runs on its own thread so that, if it blocked, the 5 s limit on join fails the
		// test instead of hanging it.
		Thread host = new Thread(client.applet::start);
		host.start();
		host.join(5000);
		assertFalse(host.isAlive());
		assertSame(stream, AppletHarness.get(client.applet, "stateThread"));
		// Still 1: a second stream would have raised the stub's count to 2.
		assertEquals(Integer.valueOf(1), server.online.get("admin"));
		client.applet.stop();
		// The stub's finally drops the login from online once its count falls to zero, so this
		// proves stop() closed the stream.
		AppletHarness.await(() -> !server.online.containsKey("admin"), v -> v);
		client.applet.start();
		AppletHarness.await(() -> server.online.containsKey("admin"), v -> v);
		// a playing microphone, then updates off: no status (-1), and playback can still be stopped
		Microphone2D mic = device(Microphone2D.class, 1);
		// Clicking the first item starts playback, after which the same item reads as the stop
		// action.
		SwingUtilities.invokeAndWait(((JMenuItem) mic.menu.getComponent(0))::doClick);
		JCheckBoxMenuItem updates = AppletHarness.get(client.applet, "useState");
		SwingUtilities.invokeAndWait(updates::doClick);
		// Turning updates off must close the status stream, seen as the login leaving online.
		AppletHarness.await(() -> !server.online.containsKey("admin"), v -> v);
		assertEquals(-1, mic.getStatus());
		assertEquals("Выключить воспроизведение", ((JMenuItem) mic.menu.getComponent(0)).getText());
		assertTrue(firstItemEnabled(mic.menu));
		SwingUtilities.invokeAndWait(((JMenuItem) mic.menu.getComponent(0))::doClick);
		client.stop();
		// A new stub and a new login: the switch, read anew, must still be off, with the state
		// item disabled.
		server = new VideoServerStub(0, null);
		server.start();
		client = new AppletHarness(server).start().login("admin", "admin", false);
		client.rooms();
		updates = AppletHarness.get(client.applet, "useState");
		assertFalse(updates.getState());
		assertFalse(((JMenuItem) AppletHarness.get(client.applet, "state")).isEnabled());
	}
}
