/*
 * Shows a microphone as a Swing icon whose overlays follow the status bits, with a popup menu that
 * starts and stops live playback. init copies the base image, draws blue arcs while playing and
 * marks for bits 1, 2 and 4 to 0x40, then rebuilds the menu. setStatus folds the playing flag into
 * bit 1024. actionPerformed creates or stops a MicrophoneSound, keeps it in ms for the volume
 * dialog, and passes the current status back through setStatus so the playing bit is refreshed.
 */
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;

import javax.swing.ImageIcon;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

public class Microphone2D extends TyphoonComponent2D {
	
	private static final long serialVersionUID = 1L;

	/**
	 * The recording flags are recomputed from the status on every init call; recOnDetect makes the
	 * filled oval red rather than yellow.
	 */
	private boolean recOnDetect = false;
	private boolean recEnabled = false;
	private boolean resRecEnabled = false;
	private boolean isPlaying = false;
	
	private MicrophoneSound ms = null;
	
	public Microphone2D(String connectString) {
		super(connectString);
	}
	
	protected void init() {

		setToolTipText(typhoonName);
		offline = false;
		
		try {
			// Drops the previous popup before a new one is built below; menu can still be null
			// before the first build, and the catch absorbs that.
			remove(menu);
		} catch (NullPointerException npe) {}
		
		if (getStatus() != -1) {
			// Drawing goes onto a copy, so the base image keeps no overlays between calls; the
			// cast requires image to use an IndexColorModel.
			BufferedImage tImage = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_BYTE_INDEXED, (IndexColorModel) image.getColorModel());
			Graphics2D g = tImage.createGraphics();
			tImage.setData(image.getData());
			
			Color oldColor = g.getColor();			
			if (isPlaying) {
				g.setColor(Color.BLUE);
				g.drawArc(0, 0, image.getWidth(), image.getHeight(), 10, 70);
				g.drawArc(1, 1, image.getWidth()-1, image.getHeight()-1, 13, 67);
				g.drawArc(0, 0, image.getWidth(), image.getHeight(), 190, 70);
				g.drawArc(1, 1, image.getWidth()-1, image.getHeight()-1, 193, 67);
			}
			
			if ((getStatus() & 1) == 1) {
				offline = true;
				setToolTipText(getToolTipText() + " - устройство неисправно");
				TyphoonPaint.paintCross(g, image);
			}

			if ((getStatus() & 2) == 2) {
				TyphoonPaint.paintRect(g, image);
			}

			// Bit 4 is tested before bit 8 because its else branch clears recEnabled, and in the
			// other order bit 8 would be undone. Status 0x18 ends with a yellow-filled oval and
			// 0x14 with a red one; for a 32-pixel image the oval sits at x 19 and is 13 by 13.
			if ((getStatus() & 4) == 4) {
				recOnDetect = true;
				recEnabled = true;
				g.setColor(Color.RED);
				g.drawOval(image.getWidth()/2 + 3, 0, image.getWidth()/2 - 3, image.getHeight()/2 - 3);
			} else {
				recEnabled = false;
				recOnDetect = false;
			}
			
			if ((getStatus() & 8) == 8) {
				recEnabled = true;
				g.setColor(Color.DARK_GRAY);
				g.drawOval(image.getWidth()/2 + 3, 0, image.getWidth()/2 - 3, image.getHeight()/2 - 3);
			}

			if ((getStatus() & 0x10) == 0x10 && recEnabled) {
				g.setColor(Color.YELLOW);
				if (recOnDetect) g.setColor(Color.RED);
				g.fillOval(image.getWidth()/2 + 3, 0, image.getWidth()/2 - 3, image.getHeight()/2 - 3);
			}

			if ((getStatus() & 0x20) == 0x20) {
				resRecEnabled = true;
				g.setColor(Color.ORANGE);
				g.drawRect(image.getWidth()/2 + 3, image.getHeight()/2 + 3, image.getWidth()/2 - 3, image.getHeight()/2 - 3);
			} else {
				resRecEnabled = false;
			}			
			
			if ((getStatus() & 0x40) == 0x40 && resRecEnabled) {
				g.setColor(Color.YELLOW);
				g.fillRect(image.getWidth()/2 + 3, image.getHeight()/2 + 3, image.getWidth()/2 - 3, image.getHeight()/2 - 3);
			}

			
			g.setColor(oldColor);
			setIcon(new ImageIcon(tImage));
		} else setIcon(new ImageIcon(image));
		
		// The first item's text is the playback toggle that actionPerformed matches on; Volume
		// stays disabled while not playing, because ms is null then.
		menu = new JPopupMenu();
		JMenuItem menuItem = new JMenuItem("Включить воспроизведение");
		if (isPlaying) menuItem.setText("Выключить воспроизведение");
		menuItem.addActionListener(this);
		menu.add(menuItem);
		menuItem.setEnabled(!offline & !isDemoState);

		menuItem = new JMenuItem("Прослушивание записей");
		menuItem.addActionListener(this);
		menu.add(menuItem);
		menuItem.setEnabled(!isDemoState);

		menuItem = new JMenuItem("Громкость");
		menuItem.addActionListener(this);
		menu.add(menuItem);
		if (!isPlaying) menuItem.setEnabled(false);
		
		add(menu);
	}

	/**
	 * Sets 1024 while playing and clears it otherwise; for example, status 5 is passed on as 1029.
	 * -1 (no status, updates off) stays -1, as 1023 would set every fault bit.
	 */
	protected void setStatus(int status) {
		// признак воспроизведения звука
		if (status != -1) status = isPlaying ? status | 1024 : status & ~1024;
		super.setStatus(status);
	}
	
	public void actionPerformed(ActionEvent e) {
		Object item = e.getSource();
		if (item instanceof JMenuItem) {
			String label = ((JMenuItem) item).getText();			

			if (label == "Включить воспроизведение") {
				isPlaying = true;
				ms =new MicrophoneSound(connectString, typhoonNumber);
				ms.start();
				setStatus(getStatus());
			}

			// This label only appears while isPlaying, so ms was set by the start branch.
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
