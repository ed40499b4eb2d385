/*
 * Represents one object in a Java 3D scene as a TransformGroup; the subclass's createVisual builds
 * its geometry at the end of the constructor. The constructor also builds three detachable
 * branches that are not attached there: a green ellipsoid and a tip text used for selection, and a
 * red cross. setSelected attaches or detaches the ellipsoid and the tip. The tooltip text is kept
 * in a field and shown through the tip. The popup menu opens through showMenu, and the listener
 * methods highlight its items and hide it after any item action.
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.media.j3d.Appearance;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.Font3D;
import javax.media.j3d.FontExtrusion;
import javax.media.j3d.Material;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Text3D;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.vecmath.Color3f;
import javax.vecmath.Matrix3f;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;

abstract public class TyphoonComponent3D extends TransformGroup implements ActionListener, MouseListener {
    protected int typhoonNumber = 0, type = 0; //номер
    protected int camNumber; //количество камер
    protected float x = 0, y = 0, z = 0;
    protected String typhoonName = "Name"; //имя объекта
    protected boolean offline = false; //статус доступность
    protected boolean isDemoState = false;
    protected String connectString;
    protected JPopupMenu menu = null; //всплывающее меню
    private int status = 0; //статус объекта
    
    protected BranchGroup selectSphere, selectTip;
    protected BranchGroup offlineCross;
    protected TransformGroup tipTransform;
    protected Text3D tip;
    
    protected boolean isSelected = false;
    private String toolTipText;
    
    public TyphoonComponent3D(String connectString) {
	super();
	this.connectString = connectString;
	// These capabilities let setSelected add and remove children while the group is live, and let
	// picking report this group.
	setCapability(TransformGroup.ENABLE_PICK_REPORTING);
	setCapability(TransformGroup.ALLOW_CHILDREN_EXTEND);
	setCapability(TransformGroup.ALLOW_CHILDREN_WRITE);
	setCapability(TransformGroup.ALLOW_CHILDREN_READ);

	selectSphere = new BranchGroup();
	// ALLOW_DETACH lets removeChild take the branch out of a live scene graph.
	selectSphere.setCapability(BranchGroup.ALLOW_DETACH);
	selectSphere.addChild(new Shape3D(GeometryGenerator.getEllipsoid(25, 6, GeometryGenerator.CREATE_CARCASS, new Color3f(0,1,0))));

	offlineCross = new BranchGroup();
	offlineCross.setCapability(BranchGroup.ALLOW_DETACH);
	offlineCross.addChild(createCross());
	    
	selectTip = new BranchGroup();
	selectTip.setCapability(BranchGroup.ALLOW_DETACH);
	
	tipTransform = new TransformGroup();
	selectTip.addChild(tipTransform);
	Font3D f3d = new Font3D(new Font("dialog", Font.PLAIN, 1), new FontExtrusion());
	// toolTipText is still null at this point; setSelected sets both the string and a larger font
	// before the tip is attached.
	tip = new Text3D(f3d, toolTipText);
	tip.setPosition(new Point3f(0,4f,0));
	tip.setAlignment(Text3D.ALIGN_CENTER);
	tip.setPath(Text3D.PATH_RIGHT);
	tipTransform.addChild(new Shape3D(tip));
	// createVisual runs inside the superclass constructor, so field initializers in the subclass
	// have not run yet when it is called.
	createVisual();
    }

    abstract protected void createVisual();
    
    private Shape3D createCross () {
	Appearance look = new Appearance();
	Color3f objColor = new Color3f(1.0f, 0.0f, 0.0f);
        Color3f black = new Color3f(0.0f, 0.0f, 0.0f);
	Color3f white = new Color3f(1f, 1f, 1f);
	// In Java 3D's Material constructor order, this gives red ambient and diffuse, black emissive
	// and white specular color, with shininess 100.
	look.setMaterial(new Material(objColor, black, objColor, white, 100.0f));

	// sqrt(32*4) = sqrt(128) ≈ 11.31, which is the distance between the corners (-4,-4) and (4,4).
	// Those corner values appear in the four getBowl calls, and the two tubes are turned by -π/4
	// and π/4.
	Shape3D child = new Shape3D(GeometryGenerator.getTube(30, -4, 4, 0, .3f, .3f, .3f, .3f, (float)Math.sqrt(32*4), new Point3d(0, 0, -Math.PI/4)), look);
	child.addGeometry(GeometryGenerator.getTube(30, -4, -4, 0, .3f, .3f, .3f, .3f, (float)Math.sqrt(32*4), new Point3d(0, 0, Math.PI/4)));
	child.addGeometry(GeometryGenerator.getBowl(20, -4, 4, 0, .3f, .3f, .3f, GeometryGenerator.CREATE, new Point3d(Math.PI/2, 0, Math.PI/4)));
	child.addGeometry(GeometryGenerator.getBowl(20, 4, 4, 0, .3f, .3f, .3f, GeometryGenerator.CREATE, new Point3d(Math.PI/2, 0, -Math.PI/4)));
	child.addGeometry(GeometryGenerator.getBowl(20, 4, -4, 0, .3f, .3f, .3f, GeometryGenerator.CREATE, new Point3d(-Math.PI/2, 0, Math.PI/4)));
	child.addGeometry(GeometryGenerator.getBowl(20, -4, -4, 0, .3f, .3f, .3f, GeometryGenerator.CREATE, new Point3d(-Math.PI/2, 0, -Math.PI/4)));
	return child;
    }
    
    protected void init() {
	// The menu is shown without an invoker, so Swing never hides it: one still open is hidden before it is replaced.
	if (menu != null) menu.setVisible(false);
	setToolTipText(typhoonName);
    }
    
    protected void setStatus(int status) {
	this.status = status;
	init();
    }
    
    protected int getStatus() {
	return status;
    }
    
    protected void setSelected(boolean isSelected, Transform3D tr) {
	// Returning early keeps a branch from being added twice, which Java 3D rejects because a node
	// can have only one parent, and keeps a branch that is not attached from being removed.
	if (this.isSelected == isSelected)
	    return;
	if (isSelected) {
	    tip.setFont3D(new Font3D(new Font("dialog", Font.PLAIN, 4), new FontExtrusion()));
	    tip.setString(getToolTipText());
	    Matrix3f m = new Matrix3f();
	    tr.getRotationScale(m);
	    
	    Transform3D selfTR = new Transform3D();
	    getTransform(selfTR);
	    Matrix3f m1 = new Matrix3f();
	    selfTR.getRotationScale(m1);
	    m1.invert(); selfTR.set(m1);
	    // m1 = inverse(own rotation) × m. Since tipTransform sits under this group, the tip's net
	    // rotation becomes the one passed in tr, whatever this group's own orientation is. The
	    // caller's tr is overwritten with this matrix and no translation.
	    m1.mul(m);
	    tr.set(m1);

	    addChild(selectSphere);
	    // The tip transform is set before selectTip is attached, so the text never appears with a
	    // stale rotation.
	    tipTransform.setTransform(tr);
	    addChild(selectTip);
	} else {
	    removeChild(selectSphere);
	    removeChild(selectTip);
	}
	this.isSelected = isSelected;
    }

    protected void showMenu(int x, int y, boolean show) {
	// menu must be non-null here. JPopupMenu.setLocation takes screen coordinates.
	menu.setLocation(x, y);
	menu.setVisible(show);
    }
    
    protected void setToolTipText(String toolTipText) {
	this.toolTipText = toolTipText;
    }

    protected String getToolTipText() {
	return toolTipText;
    }
    
    public void actionPerformed(ActionEvent e) {
	// A chosen item is reset to the white and black colors that mouseExited uses, so it is not
	// left highlighted when the menu reopens.
	menu.setVisible(false);
	((JMenuItem)e.getSource()).setBackground(Color.WHITE);
	((JMenuItem)e.getSource()).setForeground(Color.BLACK);
    }

    public void mouseClicked(MouseEvent arg0) { }

    /**
     * The source is cast to JMenuItem, so this listener must only be registered on menu items; any
     * other source throws ClassCastException.
     */
    public void mouseEntered(MouseEvent e) {
	((JMenuItem) e.getSource()).setBackground(Color.BLUE);
	((JMenuItem) e.getSource()).setForeground(Color.WHITE);
    }
    
    public void mouseExited(MouseEvent e) {
	((JMenuItem) e.getSource()).setBackground(Color.WHITE);
	((JMenuItem) e.getSource()).setForeground(Color.BLACK);
    }

    public void mousePressed(MouseEvent arg0) { }

    public void mouseReleased(MouseEvent arg0) { }
}
