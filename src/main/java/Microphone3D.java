/*
 * Shows the microphone as a Java 3D node. createVisual builds a grey body tube and a black
 * ellipsoid, and the constructor prebuilds five detachable indicator groups. init detaches them
 * all and reattaches those the current status calls for, recolouring materials as it goes; when
 * bit 1 is set it dims the body and shows offlineCross instead. It then rebuilds the same
 * three-item popup menu as the 2D view. actionPerformed runs the superclass handler first, then
 * starts or stops a MicrophoneSound and passes the current status back through setStatus.
 */
import java.awt.Color;
import java.awt.event.ActionEvent;

import javax.media.j3d.Appearance;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.Material;
import javax.media.j3d.Shape3D;
import javax.media.j3d.TransparencyAttributes;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.vecmath.Color3f;
import javax.vecmath.Point3d;

public class Microphone3D extends TyphoonComponent3D {
	
	private boolean recOnDetect = false;
	private boolean recEnabled = false;
	private boolean resRecEnabled = false;
	private boolean isPlaying = false;
	
	/**
	 * Each group gets ALLOW_DETACH, since Java 3D removes a live BranchGroup only with that
	 * capability, and init removes them all on every call.
	 */
	private BranchGroup recEnabledGroup;
	private BranchGroup recGroup;
	private BranchGroup resRecEnabledGroup;
	private BranchGroup isPlayingGroup;
	private BranchGroup soundDetectedGroup;
	
	private MicrophoneSound ms = null;

	
	
	public Microphone3D(String connectString) {
		super(connectString);
		
		Appearance look;
		Shape3D child;
		Color3f objColor = new Color3f(1.0f, 1.0f, 0.0f);
		Color3f black = new Color3f(0.0f, 0.0f, 0.0f);
		Color3f white = new Color3f(1.0f, 1.0f, 1.0f);

		// One Appearance is shared by the shapes in recGroup, recEnabledGroup and
		// resRecEnabledGroup, so a material set in init through any of them recolours all three.
		// The write capabilities let init change it once the scene is live.
		look = new Appearance();
		look.setCapability(Appearance.ALLOW_TRANSPARENCY_ATTRIBUTES_WRITE);
		look.setCapability(Appearance.ALLOW_MATERIAL_WRITE);
		look.setMaterial(new Material(objColor, black, objColor, white, 100.0f));
		
		recGroup = new BranchGroup();
		recGroup.setCapability(BranchGroup.ALLOW_DETACH);
		child = new Shape3D();
		child.addGeometry(GeometryGenerator.getTube(17, 0.0f, -0.6f, -1.0f, 0.4f, 0.4f, 0.4f, 0.4f, 1.2f, GeometryGenerator.Y_ORIENTATION));
		child.setCapability(Shape3D.ALLOW_APPEARANCE_WRITE);
		child.setAppearance(look);
		recGroup.addChild(child);
		
		recEnabledGroup = new BranchGroup();
		recEnabledGroup.setCapability(BranchGroup.ALLOW_DETACH);
		child = new Shape3D();
		child.addGeometry(GeometryGenerator.getDisk(17, 0.0f, -0.6f, -1.0f, 0.4f, 0.4f, GeometryGenerator.Y_ORIENTATION));
		child.addGeometry(GeometryGenerator.getDisk(17, 0.0f, 0.6f, -1.0f, 0.4f, 0.4f, GeometryGenerator.Y_ORIENTATION));
		child.setCapability(Shape3D.ALLOW_APPEARANCE_WRITE);
		child.setAppearance(look);
		recEnabledGroup.addChild(child);
		
		resRecEnabledGroup = new BranchGroup();
		resRecEnabledGroup.setCapability(BranchGroup.ALLOW_DETACH);
		child = new Shape3D();
		child.addGeometry(GeometryGenerator.getTube(17, 0.0f, -0.6f, 0.0f, 0.4f, 0.4f, 0.4f, 0.4f, 1.2f, GeometryGenerator.Y_ORIENTATION));
		child.addGeometry(GeometryGenerator.getDisk(17, 0.0f, -0.6f, 0.0f, 0.4f, 0.4f, GeometryGenerator.Y_ORIENTATION));
		child.addGeometry(GeometryGenerator.getDisk(17, 0.0f, 0.6f, 0.0f, 0.4f, 0.4f, GeometryGenerator.Y_ORIENTATION));
		child.setCapability(Shape3D.ALLOW_APPEARANCE_WRITE);
		child.setAppearance(look);
		resRecEnabledGroup.addChild(child);
		
		// The playing marker is built with CREATE_CARCASS and its own colour and is never
		// recoloured, so its shape has no appearance-write capability.
		isPlayingGroup = new BranchGroup();
		isPlayingGroup.setCapability(BranchGroup.ALLOW_DETACH);
		child = new Shape3D();
		child.addGeometry(GeometryGenerator.getEllipsoid(24, 4.5f, GeometryGenerator.CREATE_CARCASS, new Color3f(0.0f, 0.0f, 1.0f)));
		isPlayingGroup.addChild(child);

		// The sound-detected marker has its own half-transparent red look, separate from the
		// shared one.
		soundDetectedGroup = new BranchGroup();
		soundDetectedGroup.setCapability(BranchGroup.ALLOW_DETACH);
		look = new Appearance();
		objColor = new Color3f(1.0f, 0.0f, 0.0f);
		look.setTransparencyAttributes(new TransparencyAttributes(TransparencyAttributes.FASTEST, 0.5f));
		look.setMaterial(new Material(objColor, black, objColor, white, 100.0f));
		child = new Shape3D(GeometryGenerator.getEllipsoid(26, 5.0f, GeometryGenerator.CREATE, null), look );
		soundDetectedGroup.addChild(child);
	}
	
	protected void createVisual(){
		Appearance look;
		Shape3D child;
		Color3f objColor = new Color3f(0.5f, 0.5f, 0.5f);
		Color3f black = new Color3f(0.0f, 0.0f, 0.0f);
		Color3f white = new Color3f(1.0f, 1.0f, 1.0f);

		look = new Appearance();
		look.setCapability(Appearance.ALLOW_TRANSPARENCY_ATTRIBUTES_WRITE);
		look.setMaterial(new Material(objColor, black, objColor, white, 100.0f));
		// init casts child 0 to Shape3D and writes its transparency, so this look allows
		// transparency attribute writes and the shape allows appearance writes.
		child = new Shape3D(GeometryGenerator.getTube(17, 0.0f, 0.0f, 1.0f, 0.6f, 0.6f, 0.6f, 0.6f, -3.5f, new Point3d(0.0, -Math.PI/2.0, 0.0)), look);
		child.addGeometry(GeometryGenerator.getDisk(17, 0.0f, 0.0f, 1.0f, 0.6f, 0.6f, GeometryGenerator.Z_ORIENTATION));
		child.setCapability(Shape3D.ALLOW_APPEARANCE_WRITE);
		addChild(child);

		look = new Appearance();
		objColor = black;
		look.setCapability(Appearance.ALLOW_TRANSPARENCY_ATTRIBUTES_WRITE);
		look.setMaterial(new Material(objColor, black, objColor, white, 100.0f));
		child = new Shape3D(GeometryGenerator.getEllipsoid(25, 0.0f, 0.0f, -2.3f, 1.0f, 1.0f, 1.0f, GeometryGenerator.CREATE, null), look);
		child.setCapability(Shape3D.ALLOW_APPEARANCE_WRITE);
		addChild(child);
	}

	protected void init() {
		
		super.init();

		offline = false;

		// Every indicator group is detached first, so each call starts with none attached; the
		// catches absorb removal of groups that are not attached.
		try { removeChild(recEnabledGroup); } catch (Exception e) {}		
		try { removeChild(resRecEnabledGroup); } catch (Exception e) {}
		try { removeChild(recGroup); } catch (Exception e) {}
		try { removeChild(isPlayingGroup); } catch (Exception e) {}
		try { removeChild(soundDetectedGroup); } catch (Exception e) {}
		
		Shape3D child;
		Color3f black = new Color3f(0.0f, 0.0f, 0.0f);
		Color3f white = new Color3f(1.0f, 1.0f, 1.0f);
		
		if (getStatus() != -1) {

			if (isPlaying) try { addChild(isPlayingGroup); } catch (Exception e) {}

			// Unlike the 2D view, a set bit 1 hides every other indicator except the playing
			// marker, which is added before this test.
			if ((getStatus() & 1) == 1) {
				offline = true;
				setToolTipText(getToolTipText() + " - устройство неисправно");
			} else {
				
				if ((getStatus() & 2) == 2) try { addChild(soundDetectedGroup); } catch (Exception e) {}

				// Here recEnabled comes only from bit 8, while recOnDetect below comes from bit 4
				// alone. Bit 8 paints the shared material yellow and bit 4 then paints it red, so
				// status 0x0C ends red.
				if ((getStatus() & 8) == 8) {
					recEnabled = true;
					child = (Shape3D) recGroup.getChild(0);
					Appearance look = child.getAppearance();
					Color3f objColor = new Color3f(1.0f, 1.0f, 0.0f);
					look.setMaterial(new Material(objColor, black, objColor, white, 100.0f));
					child.setAppearance(look);
					try { addChild(recGroup); } catch (Exception e) {}
				} else {
					recEnabled = false;
				}
				
				if ((getStatus() & 4) == 4) {
					recOnDetect = true;
					child = (Shape3D) recGroup.getChild(0);
					Appearance look = child.getAppearance();
					Color3f objColor = new Color3f(1.0f, 0.0f, 0.0f);
					look.setMaterial(new Material(objColor, black, objColor, white, 100.0f));
					child.setAppearance(look);
					// recGroup may already be attached by the bit 8 branch, and adding a node that
					// has a parent throws, so it is removed first.
					try { removeChild(recGroup); } catch (Exception e) {}
					try { addChild(recGroup); } catch (Exception e) {}
				} else recOnDetect = false;
				
				// Status 0x18 yields yellow disks. Status 0x14 skips this branch because
				// recEnabled is false and takes the next one, giving red disks. Status 0x1C ends
				// red, because the later branch repaints the shared material.
				if ((getStatus() & 0x10) == 0x10 && recEnabled) {
					child = (Shape3D) recEnabledGroup.getChild(0);
					Appearance look = child.getAppearance();
					Color3f objColor = new Color3f(1.0f, 1.0f, 0.0f);
					look.setMaterial(new Material(objColor, black, objColor, white, 100.0f));
					child.setAppearance(look);
					try { addChild(recEnabledGroup); } catch (Exception e) {}
				}
				
				if ((getStatus() & 0x10) == 0x10 && recOnDetect) {
					child = (Shape3D) recEnabledGroup.getChild(0);
					Appearance look = child.getAppearance();
					Color3f objColor = new Color3f(1.0f, 0.0f, 0.0f);
					look.setMaterial(new Material(objColor, black, objColor, white, 100.0f));
					child.setAppearance(look);
					try { removeChild(recEnabledGroup); } catch (Exception e) {}
					try { addChild(recEnabledGroup); } catch (Exception e) {}
				}
				
				if ((getStatus() & 0x20) == 0x20) {
					resRecEnabled = true;
				} else resRecEnabled = false;

				// resRecEnabledGroup appears only when both 0x20 and 0x40 are set; 0x20 alone only
				// sets the flag.
				if ((getStatus() & 0x40) == 0x40 && resRecEnabled) try { addChild(resRecEnabledGroup); } catch (Exception e) {}
			}
		}
		
		// Offline uses FASTEST transparency at 0.05 and adds offlineCross, otherwise mode NONE;
		// the catches absorb adding an attached cross or removing an absent one.
		child = (Shape3D) getChild(0);
		Appearance look = child.getAppearance();
		if (offline) {
			look.setTransparencyAttributes(new TransparencyAttributes(TransparencyAttributes.FASTEST, 0.05f));
			child.setAppearance(look);
			try { addChild(offlineCross); } catch (Exception e) {}
		} else {
			look.setTransparencyAttributes(new TransparencyAttributes(TransparencyAttributes.NONE, 0.05f));
			child.setAppearance(look);
			try { removeChild(offlineCross); } catch (Exception e) {}
		}

		// Each item also gets this component as mouse listener; Volume is enabled only while
		// playing, because ms is null otherwise.
		menu = new JPopupMenu();
		menu.setBackground(Color.white);
		JMenuItem menuItem = new JMenuItem("Включить воспроизведение");
		if (isPlaying) menuItem.setText("Выключить воспроизведение");
		menuItem.addMouseListener(this);
		menuItem.addActionListener(this);
		menuItem.setBackground(Color.white);
		menu.add(menuItem);
		menuItem.setEnabled(!offline & !isDemoState);

		menuItem = new JMenuItem("Прослушивание записей");
		menuItem.addMouseListener(this);
		menuItem.addActionListener(this);
		menuItem.setBackground(Color.white);
		menu.add(menuItem);
		menuItem.setEnabled(!isDemoState);
		
		menuItem = new JMenuItem("Громкость");
		menuItem.addMouseListener(this);
		menuItem.addActionListener(this);
		menuItem.setBackground(Color.white);
		menu.add(menuItem);
		menuItem.setEnabled(isPlaying);
	}

	public void actionPerformed(ActionEvent e) {
		// The superclass handler runs first, then the labels are matched as in the 2D view.
		super.actionPerformed(e);
		Object item = e.getSource();
		if (item instanceof JMenuItem) {
			String label = ((JMenuItem) item).getText();			

			if (label == "Включить воспроизведение") {
				isPlaying = true;
				ms =new MicrophoneSound(connectString, typhoonNumber);
				ms.start();
				setStatus(getStatus());
			}

			if (label == "Выключить воспроизведение") {
				ms.stop();
				isPlaying = false;
				ms = null;
				setStatus(getStatus());
			}
			
			if (label == "Прослушивание записей") {
				new ArchiveSoundSourceChooser(typhoonNumber, connectString);
			}
	
			if (label == "Громкость") {
				new MicrophoneVolume(ms);
			}
		}
	}
}
