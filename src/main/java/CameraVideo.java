/*
 * Shows a live camera picture in a small always-on-top frame. A background thread reads messages
 * from a ProxySocket opened with the connect string, pulls a JPEG frame out of each and hands the
 * decoded image to the video panel. The window listener ties reading to the frame's state,
 * starting on open and deiconify and stopping on closing and iconify; each start replaces the
 * socket, so an older thread sees the change and exits. A right-click on the picture opens a popup
 * with an archive item and, for controllable cameras, a control item that opens
 * CameraControlWindow, OPUWindow or both.
 */
import com.sun.media.jai.codec.ByteArraySeekableStream;

import java.awt.Color;
import java.awt.MouseInfo;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.media.jai.RenderedOp;
import javax.media.jai.operator.JPEGDescriptor;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

public class CameraVideo extends JFrame implements Runnable, ActionListener {
	private static final long serialVersionUID = 1L;
	private int number;
	private int type;
	private int OPUNumber;
	private String connectString;
	/**
	 * Written on the event thread by startThread and stopThread and read by the reading thread,
	 * hence volatile.
	 */
	private volatile boolean noStopRequested;
	private VideoPanel vp;
	private ProxySocket s;
	private JPopupMenu menu;
	private CustomMouseListener mouseListener = new CustomMouseListener(this);
	protected boolean closed = false;

	public CameraVideo(int number, int type, int OPUNumber, String title,
			String connectString) {
		this.number = number;
		this.type = type;
		this.OPUNumber = OPUNumber;
		this.connectString = connectString;
		vp = new VideoPanel();
		vp.addMouseListener(mouseListener);
		setContentPane(vp);
		menu = new JPopupMenu();
		menu.setBackground(Color.white);
		JMenuItem menuItem = new JMenuItem("Просмотр записей");
		menuItem.setBackground(Color.white);
		menuItem.addMouseListener(mouseListener);
		menuItem.addActionListener(this);
		menu.add(menuItem);
		// The control item is added only when actionPerformed will open at least one window for
		// it: a type of 2 or 3 opens CameraControlWindow, and a positive OPUNumber opens
		// OPUWindow.
		if (OPUNumber > 0 || type == 2 || type == 3) {
			menuItem = new JMenuItem("Управление ТВ камерой");
			menuItem.setBackground(Color.white);
			menuItem.addActionListener(this);
			menuItem.addMouseListener(mouseListener);
			menu.add(menuItem);
		}
		setTitle(title);
		addWindowListener(new CustomWindowListener(this));
		setSize(200, 200);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		setLocationRelativeTo(getParent());
		setAlwaysOnTop(true);
		setVisible(true);
	}

	public void windowActivated(WindowEvent event) {
	}

	public void windowDeactivated(WindowEvent event) {
	}

	private void startThread() {
		// Any previous socket is closed and dropped first, so each start, including deiconify, opens
		// a fresh connection, and a reading thread whose connection failed ends at once.
		stopThread();
		s = null;
		try {
			s = new ProxySocket(connectString, "3");
			// The first bytes sent name the camera: for number 4 the text is "Number: 4" followed
			// by CR LF CR LF.
			s.out.write(new StringBuffer("Number: ").append(
					String.valueOf(number)).append("\r\n\r\n").toString());
			s.out.flush();
		} catch (Exception e) {
		}
		noStopRequested = true;
		(new Thread(this, new StringBuffer("Camera ").append(getTitle())
				.toString())).start();
	}

	/**
	 * When the socket is null, as after a failed start, the close call throws and the exception is
	 * dropped.
	 */
	private void stopThread() {
		noStopRequested = false;
		try {
			s.close();
		} catch (Exception e) {
		}
	}

	public void run() {
		socketReceive();
	}

	private void socketReceive() {
		// Each collectData() result is parsed as one complete message. A thread reads only the
		// socket it started with and ends once a later start has replaced it.
		ProxySocket own = s;
		while (noStopRequested && own == s) {
			parseData(new DataInputStream(new ByteArrayInputStream(own
					.collectData())));
		}
	}

	/**
	 * Skips a 26-byte header and a length-prefixed block, then decodes the
	 * following length-prefixed JPEG frame (lengths are little-endian).
	 */
	private void parseData(DataInputStream input) {
		try {
			// An empty message is skipped without error.
			if (input.available() > 0) {
				input.skip(26);
				// readInt reads big-endian, so the bytes are swapped: 10 00 00 00 reads as
				// 0x10000000, which reverseBytes turns into 16.
				int count = Integer.reverseBytes(input.readInt());
				input.skip(count);
				count = Integer.reverseBytes(input.readInt());
				// Checks the length before allocating, so the array never exceeds what is left of
				// the message; the exception is printed, that frame is dropped and socketReceive
				// keeps reading.
				if (count < 0 || count > input.available()) {
					throw new IOException(new StringBuffer(
							"frame length out of range: ").append(count)
							.toString());
				}
				byte[] buf = new byte[count];
				input.read(buf, 0, count);
				ByteArraySeekableStream stream = new ByteArraySeekableStream(
						buf);
				RenderedOp image = JPEGDescriptor.create(stream, null);
				vp.set(image);
			}
		} catch (Exception ex) {
			System
					.out
					.println(new StringBuffer(
							"CameraVideo.parseData() exception: ")
							.append(ex).toString());
		}
	}

	/**
	 * Menu items are matched by their text. Resetting the colours undoes the highlight from
	 * mouseEntered, and setAlwaysOnTop restores what mouseClicked turned off when it showed the
	 * menu.
	 */
	public void actionPerformed(ActionEvent e) {
		Object item = e.getSource();
		if (item instanceof JMenuItem) {
			menu.setVisible(false);
			((JMenuItem) item).setBackground(Color.WHITE);
			((JMenuItem) item).setForeground(Color.BLACK);
			setAlwaysOnTop(true);
			String label = ((JMenuItem) item).getText();
			if (label == "Просмотр записей") {
				new ArchiveSourceChooser(number, connectString);
			}
			if (label == "Управление ТВ камерой") {
				if (type == 2 || type == 3) {
					new CameraControlWindow(number, connectString);
				}
				// Not an else: a camera of type 2 or 3 that also has a positive OPUNumber opens
				// both windows.
				if (OPUNumber > 0) {
					new OPUWindow(OPUNumber, connectString);
				}
			}
		}
	}

	private static class CustomMouseListener extends MouseAdapter {
		final CameraVideo video;

		private CustomMouseListener(CameraVideo video) {
			this.video = video;
		}

		/**
		 * A left click hides the popup. A right click on the video panel turns off always-on-top,
		 * which actionPerformed restores after a choice, and shows the popup at the pointer's
		 * screen position.
		 */
		public void mouseClicked(MouseEvent e) {
			if (e.getButton() == MouseEvent.BUTTON1) {
				video.menu.setVisible(false);
			}
			if (e.getButton() == MouseEvent.BUTTON3) {
				Object item = e.getSource();
				if (item instanceof VideoPanel) {
					video.setAlwaysOnTop(false);
					video.menu.setLocation(MouseInfo.getPointerInfo()
							.getLocation());
					video.menu.setVisible(true);
				}
			}
		}

		/**
		 * Highlights the item under the pointer in white on blue; mouseExited restores black on
		 * white.
		 */
		public void mouseEntered(MouseEvent e) {
			Object item = e.getSource();
			if (item instanceof JMenuItem) {
				((JMenuItem) item).setBackground(Color.BLUE);
				((JMenuItem) item).setForeground(Color.WHITE);
			}
		}

		public void mouseExited(MouseEvent e) {
			Object item = e.getSource();
			if (item instanceof JMenuItem) {
				((JMenuItem) item).setBackground(Color.white);
				((JMenuItem) item).setForeground(Color.black);
			}
		}
	}

	private static class CustomWindowListener extends WindowAdapter {
		final CameraVideo video;

		private CustomWindowListener(CameraVideo video) {
			this.video = video;
		}

		public void windowOpened(WindowEvent event) {
			video.closed = false;
			video.startThread();
		}

		public void windowClosing(WindowEvent event) {
			video.stopThread();
		}

		public void windowClosed(WindowEvent event) {
			video.closed = true;
			try {
				finalize();
			} catch (Throwable e) {
			}
			System.gc();
		}

		/**
		 * Iconifying stops reading and closes the socket; deiconifying calls startThread, which
		 * opens a new socket rather than resuming the old one.
		 */
		public void windowIconified(WindowEvent event) {
			video.stopThread();
		}

		public void windowDeiconified(WindowEvent event) {
			video.startThread();
		}
	}
}
