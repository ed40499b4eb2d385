import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JPopupMenu;
import javax.swing.RepaintManager;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Camera to monitor, live video, camera and pan/tilt control, monitor pages. */
public class CamerasTest {
	private VideoServerStub server;
	private AppletHarness client;
	private TyphoonWindow2D plan;
	private TyphoonWindow3D room;

	@Before
	public void start() throws Exception {
		server = AppletHarness.startServer();
		client = new AppletHarness(server).start().login("admin", "admin", false);
		TyphoonWindow[] rooms = client.rooms();
		plan = (TyphoonWindow2D) rooms[0];
		room = (TyphoonWindow3D) rooms[1];
	}

	@After
	public void stop() throws Exception {
		client.stop();
	}

	private static <T> T device(TyphoonWindow w, Class<T> type, int number) {
		for (int i = 0; i < w.componentCount; i++) {
			Object d = w instanceof TyphoonWindow2D ? w.components2D[i] : w.components3D[i];
			int n = d instanceof TyphoonComponent2D ? ((TyphoonComponent2D) d).typhoonNumber : ((TyphoonComponent3D) d).typhoonNumber;
			if (type.isInstance(d) && n == number)
				return type.cast(d);
		}
		throw new AssertionError("no " + type.getName() + " " + number);
	}

	private static void mouse(Component c, int id, int button) throws Exception {
		SwingUtilities.invokeAndWait(() -> c.dispatchEvent(new MouseEvent(c, id, System.currentTimeMillis(), 0, 5, 5, 1, false, button)));
	}

	/** A click in the 3D room on the device its pick (mouse moved over it) has stored. */
	private void click3D(TyphoonComponent3D picked, int button) throws Exception {
		room.picked = picked;
		mouse(room.canvas, MouseEvent.MOUSE_CLICKED, button);
	}

	/** Chooses an item once the menu holds it (a status may be rebuilding the menu). */
	private static void choose(JPopupMenu menu, String text) throws Exception {
		AppletHarness.press(menu, text);
	}

	private static long count(List<int[]> actions, int number, int action) {
		return actions.stream().filter(a -> a[0] == number && a[1] == action).count();
	}

	/** Connections to the stand-in that it has closed and the client has not (CLOSE_WAIT in the kernel's tables). */
	private long unclosed() throws Exception {
		String port = String.format(":%04X", server.getPort());
		long n = 0;
		for (String table : new String[] {"/proc/net/tcp", "/proc/net/tcp6"})
			for (String line : Files.readAllLines(Paths.get(table))) {
				String[] f = line.trim().split("\\s+");
				if (f[2].endsWith(port) && f[3].equals("08"))
					n++;
			}
		return n;
	}

	/** The threads reading the window's stream. */
	private static List<Thread> readers(CameraVideo video) {
		return AppletHarness.threads("Camera " + video.getTitle());
	}

	/** A left click on a camera, then on a monitor, in the plan and in the 3D room. */
	@Test
	public void cameraThenMonitorSwitchesTheCameraToTheMonitor() throws Exception {
		Monitor2D monitor1 = device(plan, Monitor2D.class, 1), monitor2 = device(plan, Monitor2D.class, 2);
		// a monitor clicked first gets the last camera loaded (Camera 4), not the number of the
		// last pan/tilt unit loaded (2)
		mouse(monitor1, MouseEvent.MOUSE_CLICKED, MouseEvent.BUTTON1);
		assertEquals(Integer.valueOf(4), server.monitors.get(1));
		mouse(device(plan, Camera2D.class, 1), MouseEvent.MOUSE_CLICKED, MouseEvent.BUTTON1);
		mouse(monitor2, MouseEvent.MOUSE_CLICKED, MouseEvent.BUTTON1);
		assertEquals(Integer.valueOf(1), server.monitors.get(2));
		assertEquals("Camera 1", monitor2.camName);
		Monitor3D monitor4 = device(room, Monitor3D.class, 4);
		click3D(device(room, Camera3D.class, 3), MouseEvent.BUTTON1);
		click3D(monitor4, MouseEvent.BUTTON1);
		assertEquals(Integer.valueOf(3), server.monitors.get(4));
		assertEquals("Camera 3", monitor4.camName);
	}

	/** The camera's viewing window shows stream 3, stops while minimised and starts again when restored. */
	@Test
	public void liveVideoShowsStreamThreeUntilMinimised() throws Exception {
		choose(device(plan, Camera2D.class, 1).menu, "Открыть окно просмотра");
		CameraVideo video = AppletHarness.await(() -> AppletHarness.window(CameraVideo.class));
		VideoPanel panel = AppletHarness.get(video, "vp");
		AppletHarness.await(() -> AppletHarness.get(panel, "source"));
		assertEquals(320, ((BufferedImage) AppletHarness.get(panel, "image")).getWidth());
		SwingUtilities.invokeAndWait(() -> video.dispatchEvent(new WindowEvent(video, WindowEvent.WINDOW_ICONIFIED)));
		Thread.sleep(300);
		Object stopped = AppletHarness.get(panel, "image");
		Thread.sleep(800);
		assertSame(stopped, AppletHarness.get(panel, "image"));
		SwingUtilities.invokeAndWait(() -> video.dispatchEvent(new WindowEvent(video, WindowEvent.WINDOW_DEICONIFIED)));
		AppletHarness.await(() -> AppletHarness.get(panel, "image"), image -> image != stopped);
		assertEquals(2, server.protocolText().split("GET /3 Number=1", -1).length - 1);
		// minimised and restored while the reader is still drawing a frame (its repaint waits here):
		// it ends and leaves the new stream to the new reader
		synchronized (RepaintManager.currentManager(panel)) {
			Thread reader = readers(video).get(0);
			AppletHarness.await(reader::getState, s -> s == Thread.State.BLOCKED);
			video.dispatchEvent(new WindowEvent(video, WindowEvent.WINDOW_ICONIFIED));
			video.dispatchEvent(new WindowEvent(video, WindowEvent.WINDOW_DEICONIFIED));
		}
		Object restored = AppletHarness.get(panel, "image");
		Thread.sleep(500);
		assertEquals(1, readers(video).size());
		AppletHarness.await(() -> AppletHarness.get(panel, "image"), image -> image != restored);
		// restored while the server cannot be reached: the reader ends instead of spinning on the closed stream
		server.stop();
		SwingUtilities.invokeAndWait(() -> {
			video.dispatchEvent(new WindowEvent(video, WindowEvent.WINDOW_ICONIFIED));
			video.dispatchEvent(new WindowEvent(video, WindowEvent.WINDOW_DEICONIFIED));
		});
		AppletHarness.await(() -> readers(video).size(), n -> n == 0);
	}

	/** A viewing window closed and opened again is only raised when chosen once more, not reset to 200 x 200. */
	@Test
	public void reopenedVideoWindowIsRaisedWhenChosenAgain() throws Exception {
		choose(device(plan, Camera2D.class, 1).menu, "Открыть окно просмотра");
		CameraVideo video = AppletHarness.await(() -> AppletHarness.window(CameraVideo.class));
		SwingUtilities.invokeAndWait(() -> video.dispatchEvent(new WindowEvent(video, WindowEvent.WINDOW_CLOSING)));
		AppletHarness.await(() -> video.closed ? true : null);
		choose(device(plan, Camera2D.class, 1).menu, "Открыть окно просмотра");
		AppletHarness.await(() -> server.protocolText().split("GET /3 Number=1", -1).length - 1, n -> n == 2);
		SwingUtilities.invokeAndWait(() -> video.setSize(400, 300));
		choose(device(plan, Camera2D.class, 1).menu, "Открыть окно просмотра");
		assertEquals(400, video.getWidth());
		assertTrue(video.isShowing());
	}

	/** A right click on a pan/tilt unit opens its camera's controls; press and release send their codes. */
	@Test
	public void pressAndReleaseOnTheControlsOfAnOpuCamera() throws Exception {
		mouse(device(plan, OPU2D.class, 1), MouseEvent.MOUSE_CLICKED, MouseEvent.BUTTON3);
		CameraControlWindow lens = AppletHarness.await(() -> AppletHarness.window(CameraControlWindow.class));
		OPUWindow opu = AppletHarness.await(() -> AppletHarness.window(OPUWindow.class));
		long opened = System.currentTimeMillis();
		JButton focusIn = AppletHarness.find(lens, JButton.class).stream().filter(b -> "F+".equals(b.getName())).findFirst().get();
		mouse(focusIn, MouseEvent.MOUSE_PRESSED, MouseEvent.BUTTON1);
		mouse(focusIn, MouseEvent.MOUSE_RELEASED, MouseEvent.BUTTON1);
		JButton up = AppletHarness.get(opu, "up");
		mouse(up, MouseEvent.MOUSE_PRESSED, MouseEvent.BUTTON1);
		mouse(up, MouseEvent.MOUSE_RELEASED, MouseEvent.BUTTON1);
		assertEquals(1, count(server.lensActions, 1, 3));
		assertEquals(1, count(server.lensActions, 1, 4));
		assertEquals(1, count(server.opuActions, 1, 7));
		assertEquals(1, count(server.opuActions, 1, 8));
		// the keep-alive 100: one when each window opens, the next 2 s later
		AppletHarness.await(() -> count(server.lensActions, 1, 100) >= 2 && count(server.opuActions, 1, 100) >= 2 ? true : null);
		assertTrue(System.currentTimeMillis() - opened > 1500);
		assertEquals(2, count(server.lensActions, 1, 100));
		assertEquals(2, count(server.opuActions, 1, 100));
		// every answer, of the commands and of the keep-alives, is closed
		Thread.sleep(300);
		assertEquals(0, unclosed());
	}

	/** The monitor pages of a type 2 monitor in the plan and a type 3 monitor in the 3D room. */
	@Test
	public void monitorPageIsPostedAndShown() throws Exception {
		choose(device(plan, Monitor2D.class, 1).menu, "Открыть MPEG-4");
		assertTrue(new String(server.pages.get("axis.html")).contains("rtsp://127.0.0.1:554/mpeg4/1/media.amp"));
		assertTrue(new String(server.pages.get("temp.html")).contains("window.open('axis.html'"));
		assertEquals(client.codeBase() + "temp.html", client.shownDocuments.get(0).toString());
		Monitor3D monitor5 = device(room, Monitor3D.class, 5);
		click3D(monitor5, MouseEvent.BUTTON3);
		assertTrue(monitor5.menu.isVisible());
		server.pages.clear();
		choose(monitor5.menu, "Открыть окно");
		assertTrue(new String(server.pages.get("axis.html")).contains("http://127.0.0.1:80/mpeg2/video.mpeg"));
		assertTrue(server.pages.containsKey("temp.html"));
		assertEquals(2, client.shownDocuments.size());
		assertFalse(monitor5.menu.isVisible());
	}

	/** A type 4 monitor, in the plan and in the 3D room, starts the viewer with the camera's address and this machine's network address. */
	@Test
	public void telesteViewerGetsTheLocalNetworkAddress() throws Exception {
		// a stand-in viewer in the folder that the tests' PATH starts with (pom.xml) notes its argument
		File bin = new File("bin"), launched = new File(bin, "launched"), viewer = new File(bin, "TelesteView.exe");
		bin.mkdirs();
		launched.delete();
		Files.write(viewer.toPath(), ("#!/bin/sh\necho \"$1\" >> " + launched.getAbsolutePath() + "\n").getBytes());
		viewer.setExecutable(true);
		List<String> local = new ArrayList<String>();
		for (NetworkInterface n : Collections.list(NetworkInterface.getNetworkInterfaces()))
			for (InetAddress a : Collections.list(n.getInetAddresses()))
				if (a instanceof Inet4Address && !a.isLoopbackAddress())
					local.add(a.getHostAddress());
		choose(device(plan, Monitor2D.class, 3).menu, "Открыть Teleste");
		Monitor3D monitor6 = device(room, Monitor3D.class, 6);
		click3D(monitor6, MouseEvent.BUTTON3);
		choose(monitor6.menu, "Открыть Teleste");
		List<String> lines = AppletHarness.await(() -> {
			try {
				return launched.exists() ? Files.readAllLines(launched.toPath()) : null;
			} catch (Exception e) {
				return null;
			}
		}, l -> l != null && l.size() == 2);
		for (String line : lines)
			assertTrue(line + " " + local, line.startsWith("127.0.0.1 ") && local.contains(line.substring(10)));
	}
}
