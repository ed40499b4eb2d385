/*
 * Draws a camera symbol whose icon, tooltip and popup menu follow a status bit mask, and opens
 * viewing, archive or control windows from that menu. init() copies the base image, overlays marks
 * for each set bit on the copy and installs it as the icon. It then rebuilds the popup menu,
 * enabling items by the offline and demo flags. actionPerformed matches the chosen item by its
 * label and creates or reuses the matching window.
 */
import java.awt.Color;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;

import javax.swing.ImageIcon;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

public class Camera2D extends TyphoonComponent2D {
		
	private static final long serialVersionUID = 1L;
	/**
	 * A positive value adds the camera control menu item and opens an OPUWindow for this number.
	 */
	protected  int      OPUNumber;
	/**
	 * Recording flags are recomputed from the status on each init; recEnabled gates the filled
	 * recording oval and resRecEnabled the filled rectangle.
	 */
	private boolean recOnDetect = false;
	private boolean recEnabled = false;
	private boolean resRecEnabled = false;
		
	public Camera2D(String connectString) {
		super(connectString);
	}
	
	protected void init() {
			setToolTipText(typhoonName);
			offline = false;
			try {
				// The previous popup is removed before a fresh one is added at the end; the catch
				// lets the first call proceed when no menu is set yet.
				remove(menu);
			}catch (NullPointerException e) {	
			}
			// A status of -1 shows the plain base image with no marks.
			if (getStatus() != -1){
				// Marks are drawn on a copy that shares the base image's indexed color model, so
				// the base image stays unmarked for the next init; the cast requires that image to
				// be indexed.
				BufferedImage tImage = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_BYTE_INDEXED, (IndexColorModel)image.getColorModel());
				Graphics2D g = tImage.createGraphics();
				tImage.setData(image.getData());
				Color oldColor = g.getColor();
				// Bit 0x01, loss of video: marks the camera offline, which also disables the
				// viewing and control menu items, and appends the reason to the tooltip.
				if ((getStatus() & 0x01) == 1) {
					offline = true;
					setToolTipText(new StringBuffer(String.valueOf(getToolTipText())).append(" - потеря видеосигнала").toString());
					TyphoonPaint.paintCross(g, image);
				}		
				if ((getStatus() & 0x02) == 2) {
					TyphoonPaint.paintRect(g, image);
				}		
				// The recording oval sits in the top-right quadrant: for a 32x32 image it starts
				// at x 17, y 0 and is 15 by 15. Clearing both flags here lets bit 0x08 alone
				// decide recEnabled below.
				if ((getStatus() & 0x04) == 4) {
					/* запись по обнаружению */
					recOnDetect = true;
					recEnabled = true;
					g.setColor(Color.RED);
					g.drawOval(image.getWidth() / 2 + 1, 0, image.getWidth() / 2 - 1, image.getHeight() / 2 - 1);
				}else {
					recEnabled = false;
					recOnDetect = false;
				}
				// With bits 0x04 and 0x08 both set, this dark gray outline is drawn over the red
				// one while recOnDetect stays true.
				if ((getStatus() & 0x08) == 8) {
					/* разрешена запись непрерывного видео */
					recEnabled = true;
					g.setColor(Color.DARK_GRAY);
					g.drawOval(image.getWidth() / 2 + 1, 0, image.getWidth() / 2 - 1, image.getHeight() / 2 - 1);
				}
				// The fill appears only when 0x04 or 0x08 allows recording, red for recording on
				// detection and yellow otherwise: status 0x14 gives a red disk, 0x18 a yellow one,
				// and 0x10 alone draws nothing.
				if (((getStatus() & 0x10) == 16) && recEnabled) {
					/* идет запись видеосигнала */
					g.setColor(Color.YELLOW);
					if (recOnDetect) g.setColor(Color.RED);
					g.fillOval(image.getWidth() / 2 + 1, 0, image.getWidth() / 2 - 1, image.getHeight() / 2 - 1);
				}
				// High-resolution marks use the bottom-right quadrant, and the yellow fill for
				// 0x40 also needs 0x20.
				if ((getStatus() & 0x20) == 32){
					/* разрешена запись высоких разрешений */
					resRecEnabled = true;
					g.setColor(Color.ORANGE);
					g.drawRect(image.getWidth() / 2 + 1, image.getHeight() / 2 + 1, image.getWidth() / 2 - 1, image.getHeight() / 2 - 1);
				}else resRecEnabled = false;
				if (((getStatus() & 0x40) == 64) && resRecEnabled) {
					/* идет запись с выс.разр. */
					g.setColor(Color.YELLOW);
					g.fillRect(image.getWidth() / 2 + 1, image.getHeight() / 2 + 1, image.getWidth() / 2 - 1, image.getHeight() / 2 - 1);				
				}
				// Bit 0x80, device fault: also sets offline, so the same menu items are disabled.
				if ((getStatus() & 0x80) == 128) {
					offline = true;
					setToolTipText(new StringBuffer(String.valueOf(getToolTipText())).append(" - неисправно устройство, к которому подключена видеокамера").toString());
					TyphoonPaint.paintExclamation(g, image);
				}		
				g.setColor(oldColor);
				setIcon(new ImageIcon(tImage));	
				tImage.flush();
			}else {
				setIcon(new ImageIcon(image));
			}
			/* всплывающее меню компонента */
			// It is set once whole: a right click on a pan/tilt unit may read its third item while a status rebuilds it.
			JPopupMenu menu = new JPopupMenu();
			JMenuItem menuItem = new JMenuItem("Открыть окно просмотра");
			menuItem.addActionListener(this);
			menu.add(menuItem);
			// Viewing needs a live signal and no demo mode, while browsing records is blocked only
			// in demo mode.
			menuItem.setEnabled(!offline & !isDemoState);	
			menuItem = new JMenuItem("Просмотр записей");
			menuItem.addActionListener(this);
			menu.add(menuItem);
			menuItem.setEnabled(!isDemoState);
			// The control item appears for cameras with an OPU number or of type 2 or 3.
			if ((OPUNumber > 0) || (type == 2) || (type == 3)) {
				/* управление ТВ камерой */
				menuItem = new JMenuItem("Управление ТВ камерой");
				menuItem.addActionListener(this);
				menu.add(menuItem);
				menuItem.setEnabled(!offline & !isDemoState);
			}
			add(menu);
			this.menu = menu;
	}	
	
	
	/**
	 * Dispatches on the menu item's label text, so these labels must match the ones set in init.
	 */
	public void actionPerformed(ActionEvent e) {
		boolean alreadyOpened = false;
		Object item = e.getSource();
		if (item instanceof JMenuItem) {
			String label = ((JMenuItem)item).getText();
			if (label == "Открыть окно просмотра") {
				// Scans every open frame for a CameraVideo titled with this camera's name; a
				// closed one gets a WINDOW_OPENED event and is shown again at 200x200, and an open
				// one is restored from minimized and raised.
				Frame[] frames = Frame.getFrames();
				for (int i = 0; i < frames.length; i++) {
					if (frames[i] instanceof CameraVideo) {
						String title    = frames[i].getTitle();
						if (title == typhoonName) {
							alreadyOpened = true;
							if (((CameraVideo)(frames[i])).closed) {
								/* окно было закрыто - открываем его заново */
								frames[i].setSize(200, 200);
								frames[i].dispatchEvent(new WindowEvent(frames[i], WindowEvent.WINDOW_OPENED));
								frames[i].setVisible(true);
							}else {
								frames[i].setExtendedState(Frame.NORMAL);
								frames[i].toFront();
							}
						}	
					}
				}
				// A new CameraVideo is created only when no such window exists; failures in its
				// construction are ignored.
				if (!alreadyOpened) try {
					new CameraVideo(this.typhoonNumber,this.type,this.OPUNumber,this.typhoonName,this.connectString);
				}catch(Exception ex) {
				}
			}
			if (label == "Просмотр записей") {
				new ArchiveSourceChooser(typhoonNumber, connectString);
			}
			// Type 2 or 3 opens a CameraControlWindow and a positive OPU number opens an
			// OPUWindow; a camera meeting both conditions gets both windows.
			if (label == "Управление ТВ камерой") {
				if ((type == 2) || (type == 3)) {
					new CameraControlWindow(typhoonNumber, connectString);
				}
				if (OPUNumber > 0) {
					new OPUWindow(OPUNumber, connectString);
				}
			}
		}
	}
}
