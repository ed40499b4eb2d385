/*
 * Shows a video camera as a 3D figure, turns a status bit mask into attached indicator overlays,
 * colours and an offline look, and builds a right-click menu whose items open viewing, archive and
 * control windows. The constructor builds four detachable indicator groups once, and createVisual
 * builds the camera body. init detaches every indicator, reads getStatus and reattaches only the
 * ones its bits call for, also setting the recording flags that later bits depend on.
 * actionPerformed acts on the menu built by the latest init and matches items by their label text.
 */
import java.awt.Color;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;

import javax.media.j3d.Appearance;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.Material;
import javax.media.j3d.Shape3D;
import javax.media.j3d.TransparencyAttributes;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.vecmath.Color3f;
import javax.vecmath.Point3f;

public class Camera3D extends TyphoonComponent3D {
	/**
	 * When above zero, init adds the camera control menu item and actionPerformed opens an
	 * OPUWindow with this number.
	 */
	protected int OPUNumber;

	/**
	 * Set from status bits 4, 8 and 32 in init. Bits 16 and 64 take effect only when the matching
	 * flag is already set in the same pass, so bits 4 and 8 are read before 16, and 32 before 64.
	 */
	private boolean recOnDetect = false;
	private boolean recEnabled = false;
	private boolean resRecEnabled = false;

	/**
	 * Indicator groups are built once in the constructor and attached or detached by init;
	 * ALLOW_DETACH lets removeChild take them off a live scene.
	 */
	private BranchGroup recEnabledGroup;
	private BranchGroup recGroup;
	private BranchGroup resRecEnabledGroup;
	private BranchGroup motionDetectedGroup;


	public Camera3D(String connectString) {
		super(connectString);

		Color3f black = new Color3f(0.0f, 0.0f, 0.0f);
		Color3f white = new Color3f(1.0f, 1.0f, 1.0f);
		Appearance ap = new Appearance();
		Color3f dif = new Color3f(1.0f, 1.0f, 0.0f);
		ap.setCapability(Appearance.ALLOW_MATERIAL_WRITE);
		// The same Appearance goes to the recGroup, recEnabledGroup and resRecEnabledGroup shapes,
		// so a material that init sets through one shape shows on all three. ALLOW_MATERIAL_WRITE
		// permits that change once the scene is live.
		ap.setMaterial(new Material(dif, black, dif, white, 100.0f));

		recGroup = new BranchGroup();
		recGroup.setCapability(BranchGroup.ALLOW_DETACH);
		Shape3D child = new Shape3D();
		// Two tubes, one Z-oriented and one X-oriented, make up the recording marker that init
		// recolours yellow or red.
		child.addGeometry(GeometryGenerator.getTube(11, 0.0f, 1.0f, 1.0f, 0.7f, 0.7f, 0.7f, 0.7f, 2.0f, GeometryGenerator.Z_ORIENTATION));
		child.addGeometry(GeometryGenerator.getTube(11, -1.0f, 1.0f, 0.0f, 0.7f, 0.7f, 0.7f, 0.7f, 2.0f, GeometryGenerator.X_ORIENTATION));
		child.setCapability(Shape3D.ALLOW_APPEARANCE_WRITE);
		child.setAppearance(ap);
		recGroup.addChild(child);

		recEnabledGroup = new BranchGroup();
		recEnabledGroup.setCapability(BranchGroup.ALLOW_DETACH);
		child = new Shape3D();
		child.addGeometry(GeometryGenerator.getDisk(11, 0.0f, 1.0f, 1.001f, 0.7f, 0.7f, GeometryGenerator.Z_ORIENTATION));
		child.addGeometry(GeometryGenerator.getDisk(11, 0.0f, 1.0f, -1.001f, 0.7f, 0.7f, GeometryGenerator.Z_ORIENTATION));
		child.addGeometry(GeometryGenerator.getDisk(11, 1.001f, 1.0f, 0.0f, 0.7f, 0.7f, GeometryGenerator.X_ORIENTATION));
		child.addGeometry(GeometryGenerator.getDisk(11, -1.001f, 1.0f, 0.0f, 0.7f, 0.7f, GeometryGenerator.X_ORIENTATION));
		child.setCapability(Shape3D.ALLOW_APPEARANCE_WRITE);
		child.setAppearance(ap);
		recEnabledGroup.addChild(child);

		resRecEnabledGroup = new BranchGroup();
		resRecEnabledGroup.setCapability(BranchGroup.ALLOW_DETACH);

		// The quads sit at z = ±1.001 and x = ±1.001 and span y from -1.7 to -0.3. Opposite faces
		// list their corners in reverse, so each one winds counterclockwise when seen from
		// outside.
		child = new Shape3D(GeometryGenerator.getQuad(new Point3f(-0.7f, -0.3f, 1.001f), new Point3f(-0.7f, -1.7f, 1.001f), new Point3f(0.7f, -1.7f, 1.001f), new Point3f(0.7f, -0.3f, 1.001f)), ap);
		child.addGeometry(GeometryGenerator.getQuad(new Point3f(0.7f, -0.3f, -1.001f), new Point3f(0.7f, -1.7f, -1.001f), new Point3f(-0.7f, -1.7f, -1.001f), new Point3f(-0.7f, -0.3f, -1.001f)));
		child.addGeometry(GeometryGenerator.getQuad(new Point3f(1.001f, -0.3f, 0.7f), new Point3f(1.001f, -1.7f, 0.7f), new Point3f(1.001f, -1.7f, -0.7f), new Point3f(1.001f, -0.3f, -0.7f)));
		child.addGeometry(GeometryGenerator.getQuad(new Point3f(-1.001f, -0.3f, -0.7f), new Point3f(-1.001f, -1.7f, -0.7f), new Point3f(-1.001f, -1.7f, 0.7f), new Point3f(-1.001f, -0.3f, 0.7f)));
		resRecEnabledGroup.addChild(child);

		motionDetectedGroup = new BranchGroup();
		motionDetectedGroup.setCapability(BranchGroup.ALLOW_DETACH);
		ap = new Appearance();
		dif = new Color3f(1.0f, 0.0f, 0.0f);
		// A half-transparent red ellipsoid marks detected motion. Its Appearance is separate from
		// the shared one, so init's material changes leave it red.
		ap.setTransparencyAttributes(new TransparencyAttributes(TransparencyAttributes.FASTEST, 0.5f));
		ap.setMaterial(new Material(dif, black, dif, white, 100.0f));
		child = new Shape3D(GeometryGenerator.getEllipsoid(26, 5.0f, GeometryGenerator.CREATE, null), ap);
		motionDetectedGroup.addChild(child);
	}


	protected void createVisual()
	{
		Appearance ap = new Appearance();
		ap.setCapability(Appearance.ALLOW_TRANSPARENCY_ATTRIBUTES_WRITE);
		Color3f diffuseColor = new Color3f(0.5f, 1.0f, 1.0f);
		Color3f ambColor = new Color3f(0.05f, 0.05f, 0.05f);
		Color3f specColor = new Color3f(1.0f, 1.0f, 1.0f);
		ap.setMaterial(new Material(diffuseColor, ambColor, diffuseColor, specColor, 100.0f));
		// The box must be the first child added, because init reads getChild(0) to fade the body
		// when offline. The transparency write capability is what allows that later change.
		Shape3D child = new Shape3D(GeometryGenerator.getBox(1.0f, 2.0f, 1.0f, 2.0f, 4.0f, 2.0f), ap);
		child.setCapability(Shape3D.ALLOW_APPEARANCE_WRITE);
		addChild(child);


		// The dark lens parts reuse the ambient colour as their diffuse colour.
		diffuseColor = ambColor;
		ap = new Appearance();
		ap.setCapability(Appearance.ALLOW_TRANSPARENCY_ATTRIBUTES_WRITE);
		ap.setMaterial(new Material(diffuseColor, ambColor, diffuseColor, specColor, 100.0f));
		child = new Shape3D(GeometryGenerator.getTube(11, 0.0f, 2.0f, 0.0f, 0.6f, 0.6f, 1.2f, 1.2f, 0.4f, GeometryGenerator.Y_ORIENTATION), ap);
		child.addGeometry(GeometryGenerator.getTube(11, 0.0f, 2.4f, 0.0f, 1.2f, 1.2f, 1.2f, 1.2f, 0.8f, GeometryGenerator.Y_ORIENTATION));
		child.addGeometry(GeometryGenerator.getDisk(11, 0.0f, 3.0f, 0.0f, 1.2f, 1.2f, GeometryGenerator.Y_ORIENTATION));
		child.setCapability(Shape3D.ALLOW_APPEARANCE_WRITE);
		addChild(child);

		diffuseColor = new Color3f(0.05f, 0.0f, 0.2f);
		ap = new Appearance();
		ap.setCapability(Appearance.ALLOW_TRANSPARENCY_ATTRIBUTES_WRITE);
		ap.setMaterial(new Material(diffuseColor, ambColor, diffuseColor, specColor, 100.0f));
		child = new Shape3D(GeometryGenerator.getEllipsoid(20, 0.0f, 3.0f, 0.0f, 1.0f, 0.2f, 1.0f, GeometryGenerator.CREATE, null), ap);
		child.setCapability(Shape3D.ALLOW_APPEARANCE_WRITE);
		addChild(child);

	}


	/**
	 * Rebuilds the display from getStatus each time it runs. For example, status 28 (4+8+16)
	 * attaches recGroup and recEnabledGroup. Because the red material is set last through the
	 * shared Appearance, both end up red.
	 */
	protected void init() {
		super.init();
		offline = false;
		resRecEnabled = false;
		recOnDetect = false;
		recEnabled = false;
		try {
			// Each removal has its own try, so a failure on one group does not skip the others.
			this.removeChild(recEnabledGroup);
		} catch(Exception exc) {}
		try {
			this.removeChild(recGroup);
		} catch(Exception exc) {}
		try {
			this.removeChild(resRecEnabledGroup);
		} catch(Exception exc) {}
		try {
			this.removeChild(motionDetectedGroup);
		} catch(Exception exc) {}

		Color3f black = new Color3f(0.0f, 0.0f, 0.0f);
		Color3f white = new Color3f(1.0f, 1.0f, 1.0f);
		Appearance ap;
		Color3f dif;
		Shape3D shape3d;

		// status is a bit mask; -1 means the status is unknown
		if(getStatus() != -1) {
			// Bit 1 is checked before bit 128, so status 129 gets the video-signal-loss note. Bit
			// 128 notes a fault in the device the camera is attached to. Either one skips every
			// indicator bit below.
			if((getStatus() & 1) == 1) {
				offline = true;
				setToolTipText(getToolTipText() + " - потеря видеосигнала");
			} else
			if((getStatus() & 128) == 128) {
				offline = true;
				setToolTipText(getToolTipText() + " - неисправно устройство, к которому подключена видеокамера");
			} else {

    			// Bit 2 attaches the motion marker.
    			if((getStatus() & 2) == 2) {
    				try{
    				this.addChild(motionDetectedGroup);
    				}catch(Exception exc){}
    			}
    			// Bit 8 sets recEnabled and shows the recording marker in yellow.
    			if((getStatus() & 8) == 8) {
    				recEnabled = true;
    				shape3d = (Shape3D)recGroup.getChild(0);
    				ap = shape3d.getAppearance();
    				dif = new Color3f(1.0f, 1.0f, 0.0f);
    				ap.setMaterial(new Material(dif, black, dif, white, 100.0f));
    				shape3d.setAppearance(ap);
    				try{
    				this.addChild(recGroup);
    				}catch(Exception exc){}
    			} else recEnabled = false;
    			// Bit 4 recolours the marker red. It is removed and added again so that it ends up
    			// attached whether or not bit 8 already attached it.
    			if((getStatus() & 4) == 4) {
    				recOnDetect = true;
    				shape3d = (Shape3D)recGroup.getChild(0);
    				ap = shape3d.getAppearance();
    				dif = new Color3f(1.0f, 0.0f, 0.0f);
    				ap.setMaterial(new Material(dif, black, dif, white, 100.0f));
    				shape3d.setAppearance(ap);
    				try{
    				this.removeChild(recGroup);
    				}catch(Exception exc){}
    				try{
    				this.addChild(recGroup);
    				}catch(Exception exc){}
    			} else recOnDetect = false;
    			// Bit 16 shows recEnabledGroup only when one of the recording flags above is on.
    			// With both flags on, the red branch below runs last and wins.
    			if((getStatus() & 16) == 16 && recEnabled) {
    				shape3d = (Shape3D)recEnabledGroup.getChild(0);
    				ap = shape3d.getAppearance();
    				dif = new Color3f(1.0f, 1.0f, 0.0f);
    				ap.setMaterial(new Material(dif, black, dif, white, 100.0f));
    				shape3d.setAppearance(ap);
    				try{
    				this.addChild(recEnabledGroup);
    				}catch(Exception exc){}
    			}

    			if((getStatus() & 16) == 16 && recOnDetect) {
    				shape3d = (Shape3D)recEnabledGroup.getChild(0);
    				ap = shape3d.getAppearance();
    				dif = new Color3f(1.0f, 0.0f, 0.0f);
    				ap.setMaterial(new Material(dif, black, dif, white, 100.0f));
    				shape3d.setAppearance(ap);
    				try{
    				this.removeChild(recEnabledGroup);
    				}catch(Exception exc){}
    				try{
    				this.addChild(recEnabledGroup);
    				}catch(Exception exc){}
    			}

    			// resRecEnabledGroup is shown only when bits 32 and 64 are both set.
    			if((getStatus() & 32) == 32) resRecEnabled = true;
    			if((getStatus() & 64) == 64 && resRecEnabled) {
    				try{
    				this.addChild(resRecEnabledGroup);
    				}catch(Exception exc){}
    			}
			}
		}
		// Offline fades the body box to transparency 0.05 and adds offlineCross. Online sets mode
		// NONE, so the box is drawn opaque, and removes the cross. Status -1 leaves offline false,
		// so the camera is drawn as online.
		Shape3D shape = (Shape3D)this.getChild(0);
		Appearance appear = shape.getAppearance();
		if(offline) {
			appear.setTransparencyAttributes(new TransparencyAttributes(TransparencyAttributes.FASTEST, 0.05f));
			shape.setAppearance(appear);
			try{
			addChild(offlineCross);
			}catch(Exception exc){}
		} else {
			appear.setTransparencyAttributes(new TransparencyAttributes(TransparencyAttributes.NONE, 0.05f));
			shape.setAppearance(appear);
			try{
			removeChild(offlineCross);
			}catch(Exception exc){}
		}



		// The menu is rebuilt on every init, so item enabling follows the latest offline state. It is
		// set once whole, as a right click on a pan/tilt unit may read its third item meanwhile.
		JPopupMenu menu = new JPopupMenu();
		menu.setBackground(Color.white);
		JMenuItem menuItem;
		menuItem = new JMenuItem("Открыть окно просмотра");
		menuItem.setBackground(Color.white);
		menuItem.addActionListener(this);
		menuItem.addMouseListener(this);
		menu.add(menuItem);
		// The viewing item needs the camera online and not in demo state, while the archive item
		// below needs only non-demo state.
		menuItem.setEnabled(!offline & !isDemoState);
		menuItem = new JMenuItem("Просмотр записей");
		menuItem.setBackground(Color.white);
		menuItem.addMouseListener(this);
		menuItem.addActionListener(this);
		menu.add(menuItem);
		menuItem.setEnabled(!isDemoState);
		// The control item appears only for type 2 or 3 or a positive OPUNumber.
		if(OPUNumber > 0 || type == 2 || type == 3) {
			menuItem = new JMenuItem("Управление ТВ камерой");
			menuItem.setBackground(Color.white);
			menuItem.addActionListener(this);
			menuItem.addMouseListener(this);
			menu.add(menuItem);
			menuItem.setEnabled(!offline & !isDemoState);

		}

		this.menu = menu;
	}


	/**
	 * Handles menu clicks after the superclass does, by matching the item's label against the
	 * texts set in init, so a label change must be made in both places.
	 */
	public void actionPerformed(ActionEvent e) {

		super.actionPerformed(e);
		boolean alreadyOpened = false;

		Object item;
		String actionStr;

		item = e.getSource();
		if(item instanceof JMenuItem) {
			actionStr = ((JMenuItem) item).getText();

			if(actionStr == "Открыть окно просмотра") {
				// Searches all application frames for a CameraVideo window whose title is
				// typhoonName, so an existing viewing window is reused instead of a second one
				// being opened.
				Frame[] frames = Frame.getFrames();
				for(int i = 0; i < frames.length; i++) {
					if(frames[i] instanceof CameraVideo) {
						String name = frames[i].getTitle();
						if (name == typhoonName) {
							alreadyOpened = true;
							// A closed frame is reset to 200x200 and sent WINDOW_OPENED before it
							// is shown again. An open one is restored from minimized and raised.
							if(((CameraVideo)frames[i]).closed) {
								frames[i].setSize(200, 200);
								frames[i].dispatchEvent(new WindowEvent(frames[i], WindowEvent.WINDOW_OPENED));
								frames[i].setVisible(true);
							} else {
								frames[i].setExtendedState(Frame.NORMAL);
								frames[i].toFront();
							}
						}
					}

				}
				// A new CameraVideo is created only when no such frame was found. Any exception
				// while creating it is dropped, so nothing opens and no error is shown.
				if (!alreadyOpened) {
					try {
					new CameraVideo(typhoonNumber, type, OPUNumber, typhoonName, connectString);
					} catch (Exception exc) {}
				}
			}

			// The archive item opens a new ArchiveSourceChooser on every click.
			if(actionStr == "Просмотр записей") {
				new ArchiveSourceChooser(typhoonNumber, connectString);
			}

			// Both checks run, so a camera of type 2 or 3 with a positive OPUNumber opens both a
			// CameraControlWindow and an OPUWindow.
			if(actionStr == "Управление ТВ камерой") {
				if(type == 2 || type == 3) {
					new CameraControlWindow(typhoonNumber, connectString);
				}
				if (OPUNumber > 0) {
					new OPUWindow(OPUNumber, connectString);
				}
			}
		}
	}

}
