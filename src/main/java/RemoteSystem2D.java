/*
 * Shows a remote system as an icon with overlays for its link and status bits, and can receive a
 * live stream of name and image updates. init draws the overlays onto a copy of the base image
 * and, for type 1, builds a popup menu. The update item opens a socket and starts a thread that
 * collects packets, decodes the name and image into the tooltip and icon, and repaints the parent.
 * That loop ends through stopThread, either on return code 1 to 4 or when init runs again.
 */
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

public class RemoteSystem2D extends TyphoonComponent2D implements Runnable {

	private static final long serialVersionUID = 1L;

	private ProxySocket s;
	private volatile boolean noStopRequested;
	private String name;
	
	public RemoteSystem2D(String connectString, String name) { 
		super(connectString);
		this.name = name;
		// Status -1 makes init show the base image with no overlays.
		setStatus(-1);
	}
	
	protected void init() {
		
		// Resetting the tooltip to the plain name first keeps the suffixes added below from piling
		// up over repeated calls.
		setToolTipText(typhoonName);
		offline = false;
		
		// удаляем прежнее меню, если оно было
		try {remove(menu);} catch (NullPointerException e) {}

		// Ends any running update stream before the icon is rebuilt; a null s is caught inside
		// stopThread.
		stopThread();
		
		if (getStatus() != -1) {			
			// делаем рабочую копию изображения
			BufferedImage tImage = new BufferedImage(image.getWidth(),image.getHeight(),BufferedImage.TYPE_BYTE_INDEXED,(IndexColorModel)image.getColorModel());
			Graphics2D g = tImage.createGraphics();
			tImage.setData(image.getData());
			
			// сохраняем старый цвет
			Color oldColor = g.getColor();

			// Bits 1 and 4 mark the two links, blue or magenta when bit 2 or 8 is also set; with
			// both present, 0x10 adds a clock mark and tooltip note, and 0x20 a square, yellow
			// with 0x40, else blue. Missing either link draws a cross and sets offline. Status
			// 0x35 gives two blue links, the clock mark and a blue square.
			if (type == 1 || type == 3) {
				// первый шнурок
				if ((getStatus() & 1) == 1) {
					g.setColor(Color.BLUE);
					if ((getStatus() & 2) == 2) g.setColor(Color.MAGENTA);
					g.drawLine(18,12,20,12);
					g.drawLine(16,11,22,11);
					g.drawLine(17,10,21,10);
					g.drawLine(18,9,20,9);
					g.drawLine(19,8,19,8);
				}
				
				// второй шнурок
				if ((getStatus() & 4) == 4) {
					g.setColor(Color.BLUE);
					if ((getStatus() & 8) == 8) g.setColor(Color.MAGENTA);
					g.drawLine(18,13,20,13);
					g.drawLine(16,14,22,14);
					g.drawLine(17,15,21,15);
					g.drawLine(18,16,20,16);
					g.drawLine(19,17,19,17);
				}
				
				// если хотя бы одного шнурка нет - рисуем крест
				if ((getStatus() & 1) == 1 && (getStatus() & 4) == 4) {
					// признак необходимости синхронизации времени
					if ((getStatus() & 0x10) == 0x10) {
						setToolTipText(new StringBuffer(String.valueOf(getToolTipText())).append(" - требуется синхронизация часов").toString());
						g.setColor(Color.BLACK);
						g.fillRect(10,10,4,4);
						g.setColor(Color.WHITE);
						g.fillRect(11,11,4,4);
						g.setColor(Color.YELLOW);
						g.fillRect(11,11,3,3);
					}
					if ((getStatus() & 0x20) == 0x20) {
						g.setColor(Color.BLUE);
						if ((getStatus() & 0x40) == 0x40) g.setColor(Color.YELLOW);
						g.fillRect(5,11,3,3);
					}
				} else {
					setToolTipText(new StringBuffer(String.valueOf(getToolTipText())).append(" - потеря связи").toString());
					TyphoonPaint.paintCross(g, image);
					g.setColor(Color.LIGHT_GRAY);
					g.fillRect(5,11,3,3);
					offline = true;
				}
			}
			
			// Types 2 and 4 have a single link on bit 1; without it the system is drawn crossed
			// and offline.
			if (type == 2 || type == 4) {
				// шнурок
				if ((getStatus() & 1) == 1) { 
					g.setColor(Color.BLUE);
					g.drawLine(18,12,20,12);
					g.drawLine(16,11,22,11);
					g.drawLine(17,10,21,10);
					g.drawLine(18,9,20,9);
					g.drawLine(19,8,19,8);
				} else { // иначе потеряна связь
					setToolTipText(new StringBuffer(String.valueOf(getToolTipText())).append(" - потеря связи").toString());
					TyphoonPaint.paintCross(g, image);
					offline = true;
				}
			}

			// восстанавливаем старый цвет
			g.setColor(oldColor);
			
			setIcon(new ImageIcon(tImage));
			
			tImage.flush();
		} else {
			try {setIcon(new ImageIcon(image));} catch (NullPointerException e) {}
		}
		
		// реализация дополнительного всплывающего меню 
		if (type == 1) {
			menu = new JPopupMenu();
			JMenuItem menuItem = new JMenuItem("Обновление версии программы"); 
			menuItem.addActionListener(this);
			menuItem.setEnabled(!offline & !isDemoState);
			menu.add(menuItem);
			menuItem = new JMenuItem("Просмотр протокола работы");
			menuItem.addActionListener(this);
			menuItem.setEnabled(!offline & !isDemoState);
			menu.add(menuItem);
			add(menu);
		}
	}
	
	public void actionPerformed(ActionEvent e) {
		Object item = e.getSource();
		
		// обработчик запроса меню
		if (item instanceof JMenuItem) {
			if ("Обновление версии программы".equals(((JMenuItem)item).getText()) && type == 1) {
				try {
					// On failure the message is printed and no thread starts, so the receive loop
					// only runs with an open s.
					s = new ProxySocket(connectString, "12");
					s.out.write(new StringBuffer("Number: ").append(String.valueOf(typhoonNumber)).append("\r\n\r\n").toString());
					s.out.flush();
				} catch (Exception ex) {
					System.out.println(new StringBuffer("RemoteSystem2D.actionPerformed() exception: ").append(ex).toString());
					return;
				} 
				startThread();
			}
			if ("Просмотр протокола работы".equals(((JMenuItem)item).getText())) {
				new TyphoonProtocolViewer(connectString, name, typhoonNumber);
			}
		}
	}

	private void startThread() {
		noStopRequested = true;
		(new Thread(this, new StringBuffer("UpdateTyphoon").append(String.valueOf(typhoonNumber)).toString())).start();
	}
	
	private void stopThread() {
		noStopRequested = false;
		try {
			s.close();
		} catch (Exception e) {}
		System.gc();
	}

	public void run() {
		socketReceive();
	}
	
	private void socketReceive() {
		while (noStopRequested) {
			parseData(new DataInputStream(new ByteArrayInputStream(s.collectData())));
			// рисуем полученные данные
	    	this.getParent().repaint();
		}
	}
	
	private void parseData(DataInputStream is){
		
		byte buf[] = null;

		// цветовая палитра
	    int cmap[] = new int[16];
	    
	    cmap[0] = 0xFF000000; //0
	    cmap[1] = 0xFF800000; //1
	    cmap[2] = 0xFF008000; //2
	    cmap[3] = 0xFF808000; //3
	    cmap[4] = 0xFF000080; //4
	    cmap[5] = 0xFF800080; //5
	    cmap[6] = 0xFF008080; //6
	    cmap[7] = 0xFF808080; //7
	    cmap[8] = 0xFFC0C0C0; //8
	    cmap[9] = 0xFFFF0000; //9
	    cmap[10] = 0xFF00FF00; //10
	    cmap[11] = 0xFFFFFF00; //11
	    cmap[12] = 0xFF0000FF; //12
	    cmap[13] = 0xFFFF00FF; //13
	    cmap[14] = 0xFF00FFFF; //14
	    cmap[15] = 0xFFFFFFFF; //15

	    try {
			if (is.available() > 0) {
				// After the skipped bytes come a 4-byte return code, 4 skipped bytes, then a name
				// and an image each preceded by a 4-byte length. readInt is big-endian, so
				// reverseBytes turns the little-endian value around: bytes 05 00 00 00 read as
				// 0x05000000 and become 5.
				is.skip(6); // пропускаем заголовок
				// проверяем код возврата
				int returnCode = Integer.reverseBytes(is.readInt());
				// The stream stops, but the rest of this packet is still decoded and shown.
				if (returnCode == 1 || returnCode == 2 || returnCode == 3 || returnCode == 4) stopThread();
				is.skip(4);
				// читаем имя устройства
				int length = Integer.reverseBytes(is.readInt());
				// A zero, negative or too large length skips the field without reading it.
				if (length > 0 && length <= is.available()) {
					buf = new byte[length];
					is.read(buf,0,length);
					typhoonName = new String(buf);
					setToolTipText(typhoonName);
				}
				// читаем изображение
				length = Integer.reverseBytes(is.readInt());
				if (length > 0 && length <= is.available()) {
					buf = new byte[length];
					is.read(buf,0,length);
					// находим индекс прозрачного цвета по левому верхнему пикселю
		            BufferedImage tmpImage = ImageIO.read(new ByteArrayInputStream(buf));
		            // The top-left pixel picks the transparent index: if its colour equals palette
		            // entry k, index k becomes transparent.
		            int trans = tmpImage.getRGB(0, 0);
		            for (int k=0; k<cmap.length; k++)
		                if (trans == cmap[k]) trans = k;
		            // задаем цветовую модель
		            IndexColorModel cm = new IndexColorModel(4, 16, cmap, 0, true, trans, DataBuffer.TYPE_BYTE);
		            // инициализируем экземпляр для хранения преобразованного изображения
		            BufferedImage tImage = new BufferedImage(tmpImage.getWidth(),tmpImage.getHeight(),BufferedImage.TYPE_BYTE_INDEXED,cm);
		            tImage.setData(tmpImage.getData());
					setIcon(new ImageIcon(tImage));
					cm.finalize();
					tmpImage.flush();
					tImage.flush();
				}
			} 
	    } catch (Exception e) {
	    	System.out.println(new StringBuffer("RemoteSystem2D.parseData() exception: ").append(e).toString());
	    } // конец try-catch 
	}
}
