/*
 * Shows an object as a Swing label whose icon is the image in the image field, with a popup menu
 * on right-click and a green ring drawn around the label while the pointer is over it. init sets
 * the tooltip from typhoonName and chooses the icon; setStatus stores the status and then reruns
 * init. When offline is set, the icon is a copy of the image with a red cross from
 * TyphoonPaint.paintCross. A subclass must set image before init runs, because both branches read
 * it.
 */
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPopupMenu;

abstract public class TyphoonComponent2D extends JLabel implements ActionListener, MouseListener {
    protected int typhoonNumber = 0; //номер
    protected int x = 0, y = 0, type = 0;
    protected int camNumber; //количество камер
    protected BufferedImage image = null;
    protected String typhoonName = "Name"; //имя объекта
    protected boolean offline = false; //статус доступность
    protected boolean isDemoState = false;
    protected String connectString;
    protected JPopupMenu menu = null; //всплывающее меню при нажати правой кнопки мыши
    
    private int status = 0; //статус объекта
    
    public TyphoonComponent2D(String connectString) {
	this.connectString = connectString;
	addMouseListener(this);
    }
    
    protected void init() {
	setToolTipText(typhoonName);
	if (offline) {
	    // The copy reuses the source's color model, so the cast only works for an indexed-color
	    // image. The cross is drawn on the copy, so the image field stays unmarked once offline is
	    // cleared.
	    BufferedImage tImage = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_BYTE_INDEXED, (IndexColorModel)image.getColorModel());
	    Graphics2D g = tImage.createGraphics();
	    tImage.setData(image.getData());
	    Color oldColor = g.getColor();
            TyphoonPaint.paintCross(g, image);
	    g.setColor(oldColor);
	    g.dispose();
            setIcon(new ImageIcon(tImage));
	    tImage.flush();
	} else
            setIcon(new ImageIcon(image));
    }
    
    protected void setStatus(int status) {
	this.status = status;
	init();
    }
    
    protected int getStatus() {
	return status;
    }
    
    public void mouseClicked(MouseEvent e) {
	// The menu opens only for button 3, and only when a subclass has set one and left it enabled.
	// It is shown at the click point in this label's coordinates.
	if ((e.getButton() == MouseEvent.BUTTON3) && (menu != null) && menu.isEnabled())
	    menu.show(this, e.getX(), e.getY());
    }
    
    public void actionPerformed(ActionEvent e) { }
    
    public void mousePressed(MouseEvent arg0) { }
    
    public void mouseReleased(MouseEvent arg0) { }
    
    public void mouseEntered(MouseEvent arg0) {
	Graphics g = getParent().getGraphics();
	Color oldColor = g.getColor();
	g.setColor(Color.GREEN);
	// i / 2 is integer division, so the offset is 0, 0 and 1. For a width of 20, the ovals start
	// 10 pixels left of getX() and are 40, 41 and 42 wide, which gives a thicker ring. The ring is
	// drawn on the parent's Graphics outside its normal paint, so it stays until mouseExited
	// repaints.
	for (int i = 0; i < 3; i++) 
            g.drawOval((int)(getX() - Math.floor(i / 2) - getWidth() / 2), (int)(getY() - Math.floor(i / 2) - getHeight() / 2), 2 * getWidth() + i, 2 * getHeight() + i);
	g.setColor(oldColor);
	g.dispose();
	setToolTipText(getToolTipText());
    }
    
    public void mouseExited(MouseEvent arg0) {
        // The repaint erases the ring that mouseEntered drew directly on the parent.
        getParent().repaint();
    }
}
