/*
 * Drives the applet through AppletHarness against a VideoServerStub started for each test. A good
 * login builds the plan and the 3D room from the stub's site, and destroy() disconnects and ends
 * the status polling. A demo-mode server leaves a monitor's menu hidden. A wrong password or a
 * stopped server brings the login form back with its reason, and a remembered login is filled in
 * at the next start. One test builds no client and checks only the geometry of two 3D shapes.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.sun.j3d.utils.geometry.GeometryInfo;

import javax.media.j3d.Geometry;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.Shape3D;
import javax.swing.JPasswordField;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class StartTest {
	private VideoServerStub server;
	private AppletHarness client;

	@Before
	public void startServer() throws Exception {
		server = AppletHarness.startServer();
	}

	@After
	public void stop() throws Exception {
		// Only one of the two is stopped here: a test that built a client leaves its teardown to
		// client.stop(), and server may by then be a later one a test put in its place.
		if (client != null)
			client.stop();
		else
			server.stop();
	}

	/**
	 * Counts the stub's devices in one room: 12 in room 1 and 13 in room 2, which each room's
	 * componentCount must match.
	 */
	private static long count(VideoServerStub server, int room) {
		return VideoServerStub.SITE.stream().filter(d -> d.room() == room).count();
	}

	@Test
	public void goodLoginBuildsBothRoomsWithTheirDevices() throws Exception {
		client = new AppletHarness(server).start().login("admin", "admin", false);
		TyphoonWindow[] rooms = client.rooms();
		assertEquals(2, rooms.length);
		assertTrue(rooms[0] instanceof TyphoonWindow2D);
		assertTrue(rooms[1] instanceof TyphoonWindow3D);
		assertEquals(count(server, 1), rooms[0].componentCount);
		assertEquals(count(server, 2), rooms[1].componentCount);
		assertTrue(rooms[0].components2D[0].getIcon() != null);
		assertTrue(rooms[1].components3D[0].numChildren() > 0);
		assertTrue(AppletHarness.get(rooms[1], "pickCanvas") != null);
		// The status window may appear only some time after the rooms, so it is polled for; the
		// polling thread is read before destroy() so that its end can be awaited.
		StatusWindow status = AppletHarness.await(() -> AppletHarness.get(client.applet, "statusWindow"));
		Thread polling = AppletHarness.get(client.applet, "statusThread");
		client.applet.destroy();
		assertTrue(server.disconnects.contains("admin"));
		assertFalse(status.isDisplayable());
		AppletHarness.await(() -> !polling.isAlive(), v -> v);
	}

	/** Each triangle of the shape as its first corner and its normal (b - a) x (c - a); a flat one has a zero normal. */
	private static List<Vector3f[]> triangles(Geometry g) {
		GeometryInfo gi = new GeometryInfo((GeometryArray) g);
		// Turns strips or fans into plain triangles, so every three entries of k are the corner
		// indices of one triangle.
		gi.convertToIndexedTriangles();
		Point3f[] p = gi.getCoordinates();
		int[] k = gi.getCoordinateIndices();
		List<Vector3f[]> triangles = new ArrayList<Vector3f[]>();
		for (int i = 0; i < k.length; i += 3) {
			Vector3f ab = new Vector3f(), ac = new Vector3f(), n = new Vector3f();
			ab.sub(p[k[i + 1]], p[k[i]]);
			ac.sub(p[k[i + 2]], p[k[i]]);
			// The sign of n follows the winding: a=(1,0,0), b=(0,1,0), c=(0,0,1) give ab=(-1,1,0),
			// ac=(-1,0,1) and n=(1,1,1), pointing away from the origin.
			n.cross(ab, ac);
			triangles.add(new Vector3f[] {new Vector3f(p[k[i]]), n});
		}
		return triangles;
	}

	@Test
	public void the3DShapesFaceOneWayAndHaveArea() throws Exception {
		// a 3D sensor's ellipsoid, centred on its origin: every face turns the same way, none folds back over a pole
		int outwards = 0, inwards = 0;
		for (Vector3f[] t : triangles(((Shape3D) new Sensor3D().getChild(0)).getGeometry())) {
			// Normals shorter than 1e-6 belong to collapsed triangles, such as those meeting at a
			// pole, and count neither way; for a shape centred on the origin a positive dot
			// product with the corner means the face points outward.
			if (t[1].length() > 1e-6f && t[1].dot(t[0]) > 0) outwards++;
			if (t[1].length() > 1e-6f && t[1].dot(t[0]) < 0) inwards++;
		}
		assertTrue(outwards > 0);
		assertEquals(0, inwards);
		// a ring: a flat band between its two radii
		for (Vector3f[] t : triangles(GeometryGenerator.getRing(17, 0, 0, 0, 1, 2, GeometryGenerator.X_ORIENTATION)))
			assertTrue(t[1].length() > 1e-3f);
	}

	@Test
	public void demoModeShowsNoMonitorMenu() throws Exception {
		// The server from @Before is replaced by one in demo mode, whose authorization answer
		// carries isDemoState true.
		server.stop();
		server = new VideoServerStub(0, null, null, true);
		server.start();
		client = new AppletHarness(server).start().login("admin", "admin", false);
		TyphoonWindow plan = client.rooms()[0];
		Monitor2D monitor = (Monitor2D) Arrays.stream(plan.components2D, 0, plan.componentCount).filter(c -> c instanceof Monitor2D).findFirst().get();
		// A right-button click, dispatched on the event thread so the monitor's listeners run as
		// they would for a real click.
		SwingUtilities.invokeAndWait(() -> monitor.dispatchEvent(new MouseEvent(monitor, MouseEvent.MOUSE_CLICKED,
				0, 0, 1, 1, 1, false, MouseEvent.BUTTON3)));
		assertFalse(((JPopupMenu) AppletHarness.get(monitor, "menu")).isVisible());
	}

	@Test
	public void wrongPasswordOrNoServerIsRefusedWithItsReason() throws Exception {
		client = new AppletHarness(server).start();
		AuthorizationForm first = AppletHarness.await(() -> AppletHarness.window(AuthorizationForm.class));
		client.login("admin", "wrong", false);
		AuthorizationForm second = AppletHarness.await(() -> AppletHarness.window(AuthorizationForm.class));
		// A refused login must bring up a new form object rather than leave the first one in
		// place.
		assertNotSame(first, second);
		// info is read once and checked again after the second attempt, so the client must update
		// this same object; a replaced one would still hold the first reason.
		AuthorizationInfo info = AppletHarness.get(client.applet, "authInfo");
		assertEquals(false, info.authorized);
		// The stub answers a wrong password with Reason NoSuchUser, and this is the text the
		// client keeps for it.
		assertEquals("Учетная запись с указанными параметрами отстутствует!", info.denialReason);
		// the server gone: the form comes back with the connection's failure as the reason
		server.stop();
		client.login("admin", "admin", false);
		AuthorizationForm third = AppletHarness.await(() -> AppletHarness.window(AuthorizationForm.class));
		assertNotSame(second, third);
		// The reason is passed as the assertion message, so a failure shows what was received
		// instead.
		assertTrue(info.denialReason, info.denialReason.contains("ConnectException"));
		AppletHarness.press(third, "Cancel");
	}

	@Test
	public void rememberedLoginIsFoundAtTheNextStart() throws Exception {
		client = new AppletHarness(server).start().login("user", "user", true);
		client.rooms();
		client.stop();
		// The new stub keeps nothing from the first one, so a prefilled form can only come from
		// what the client stored.
		server = new VideoServerStub(0, null);
		server.start();
		client = new AppletHarness(server).start();
		AuthorizationForm form = AppletHarness.await(() -> AppletHarness.window(AuthorizationForm.class));
		JTextField login = AppletHarness.find(form, JTextField.class).get(0);
		assertEquals("user", login.getText());
		assertTrue(AppletHarness.find(form, JPasswordField.class).get(0).getPassword().length > 0);
		// Pressing OK with the prefilled fields, typing nothing, must log in and build both rooms.
		AppletHarness.press(form, "OK");
		assertEquals(2, client.rooms().length);
	}
}
