/*
 * Opens a small always-on-top dialog whose buttons drive a camera over HTTP, with rows labelled
 * focus, zoom and aperture. Each button action becomes a request to path /6 on the host and port
 * parsed from the connect string, carrying the camera number in the Number header and an action
 * code in the Action header. The +/- buttons send one code when pressed and a second when
 * released, while the two Auto buttons send a single code on click. While the dialog is open, a
 * background thread repeats action 100 every two seconds; the window listener starts it on opening
 * and stops it on closing.
 */
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.URL;
import java.net.URLConnection;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;

public class CameraControlWindow extends JDialog implements Runnable {
	private static final long serialVersionUID = 1L;
	/**
	 * Camera number sent in every Number header, also used as the dialog title and in the thread
	 * name.
	 */
	private int typhoonNumber;
	private int port;
	private String prot;
	private String host;
	/**
	 * Loop flag written on the event thread and read by the background thread, hence volatile;
	 * startThread sets it and stopThread clears it.
	 */
	private volatile boolean noStopRequested;
	private Thread thread;
	/**
	 * One listener serves every button and tells them apart by the component name given with
	 * setName, not by the visible text, since several buttons share "+", "-" or "Авто".
	 */
	private CustomMouseListener mouseListener = new CustomMouseListener(this);

	public CameraControlWindow(int number, String connectString) {
		String tmp[] = connectString.split("\\:");
		prot = tmp[0];
		if (tmp.length == 2) {
			host = tmp[1].substring(2, tmp[1].length() - 1);
			port = 80;
		} else {
			host = tmp[1].substring(2, tmp[1].length());
			port = Integer.parseInt(tmp[2].substring(0, tmp[2].length() - 1));
		}
		typhoonNumber = number;
		setSize(220, 120);
		setResizable(false);
		setTitle(String.valueOf(typhoonNumber));
		setLocationRelativeTo(getParent());
		setAlwaysOnTop(true);
		// Three rows, one per setting: + in column 0, the label in column 1, - in column 2, and an
		// Auto button in column 3 for the first and third rows only. The one constraints object is
		// reused, so gridx and gridy are set again before every add.
		setLayout(new GridBagLayout());
		GridBagConstraints gbc = new GridBagConstraints();

		JButton b = new JButton();
		b.setText("+");
		b.setName("F+");
		gbc.gridx = 0;
		gbc.gridy = 0;
		add(b, gbc);
		b.addMouseListener(mouseListener);
		JLabel l = new JLabel("Фокус");
		gbc.gridx = 1;
		gbc.gridy = 0;
		add(l, gbc);
		b = new JButton();
		b.setText("-");
		b.setName("F-");
		gbc.gridx = 2;
		gbc.gridy = 0;
		add(b, gbc);
		b.addMouseListener(mouseListener);
		b = new JButton();
		b.setText("Авто");
		b.setName("AF");
		gbc.gridx = 3;
		gbc.gridy = 0;
		add(b, gbc);
		b.addMouseListener(mouseListener);
		b = new JButton();
		b.setText("+");
		b.setName("M+");
		gbc.gridx = 0;
		gbc.gridy = 1;
		add(b, gbc);
		b.addMouseListener(mouseListener);
		l = new JLabel("Масштаб");
		gbc.gridx = 1;
		gbc.gridy = 1;
		add(l, gbc);
		b = new JButton();
		b.setText("-");
		b.setName("M-");
		gbc.gridx = 2;
		gbc.gridy = 1;
		add(b, gbc);
		b.addMouseListener(mouseListener);

		b = new JButton();
		b.setText("+");
		b.setName("D+");
		gbc.gridx = 0;
		gbc.gridy = 2;
		add(b, gbc);
		b.addMouseListener(mouseListener);
		l = new JLabel("Диафрагма");
		gbc.gridx = 1;
		gbc.gridy = 2;
		add(l, gbc);
		b = new JButton();
		b.setText("-");
		b.setName("D-");
		gbc.gridx = 2;
		gbc.gridy = 2;
		add(b, gbc);
		b.addMouseListener(mouseListener);
		b = new JButton();
		b.setText("Авто");
		b.setName("AD");
		gbc.gridx = 3;
		gbc.gridy = 2;
		add(b, gbc);
		b.addMouseListener(mouseListener);

		// Registered before setVisible so the windowOpened event of the first showing reaches it
		// and starts the repeating thread.
		addWindowListener(new CustomWindowListener(this));
		setVisible(true);
	}

	/**
	 * Names the thread after the camera, e.g. CameraControlWindow7 for camera 7, and keeps it in
	 * the thread field for stopThread.
	 */
	private void startThread() {
		noStopRequested = true;
		(thread = new Thread(this, new StringBuffer("CameraControlWindow").append(
				String.valueOf(typhoonNumber)).toString())).start();
	}

	private void stopThread() {
		// Clearing the flag ends the repeat loop at its next check; interrupting the thread cuts
		// its two-second sleep short.
		noStopRequested = false;
		thread.interrupt();
	}

	public void run() {
		runWork();
	}

	/** Sends action 100 every two seconds until a stop is requested. */
	private void runWork() {
		// Any exception ends the loop: the interrupt from stopThread surfaces as
		// InterruptedException from sleep, and a failed request stops the repeats the same way.
		try {
			while (noStopRequested) {
				// A new connection is opened on each pass and closed with its answer.
				// getInputStream() is what actually sends the request.
				URL url = new URL(prot, host, port, "/6");
				URLConnection uc = url.openConnection();
				uc.setRequestProperty("Number", String.valueOf(typhoonNumber));
				uc.setRequestProperty("Action", String.valueOf(100));
				uc.getInputStream().close();
				Thread.sleep(2000);
			}
		} catch (Exception e) {

		}
	}

	/**
	 * Turns button names into action codes and sends each as one request built like the one in
	 * runWork, to /6 with Number and Action headers; a failed request leaves no trace.
	 */
	private static class CustomMouseListener extends MouseAdapter {
		/**
		 * Reads the owning dialog's private prot, host, port and typhoonNumber, which a nested
		 * class may access directly.
		 */
		final CameraControlWindow window;

		private CustomMouseListener(CameraControlWindow window) {
			this.window = window;
		}

		/**
		 * Only the two Auto buttons act on a click: AF sends code 11 and AD sends code 16. The +/-
		 * buttons fire clicks too, but they match no name here and are handled on press and
		 * release instead.
		 */
		public void mouseClicked(MouseEvent e) {
			Object item = e.getSource();
			if (item instanceof JButton) {
				String name = ((JButton) item).getName();
				if (name == "AF") {
					try {
						URL url = new URL(window.prot, window.host, window.port,
								"/6");
						URLConnection uc = url.openConnection();
						uc
								.setRequestProperty("Number",
										String
												.valueOf(window.typhoonNumber));
						uc.setRequestProperty("Action", String.valueOf(11));
						uc.getInputStream().close();
					} catch (Exception ex) {

					}
				}
				if (name == "AD") {
					try {
						URL url = new URL(window.prot, window.host, window.port,
								"/6");
						URLConnection uc = url.openConnection();
						uc
								.setRequestProperty("Number",
										String
												.valueOf(window.typhoonNumber));
						uc.setRequestProperty("Action", String.valueOf(16));
						uc.getInputStream().close();
					} catch (Exception ex) {

					}
				}
			}
		}

		/**
		 * Pressing a +/- button sends its press code: F+ 3, F- 5, M+ 7, M- 9, D+ 12, D- 13. The
		 * paired code goes out on release, so one hold of a button yields one press request and
		 * one release request.
		 */
		public void mousePressed(MouseEvent e) {
			Object item = e.getSource();
			if (item instanceof JButton) {
				String name = ((JButton) item).getName();
				if (name == "F+") {
					try {
						URL url = new URL(window.prot, window.host, window.port,
								"/6");
						URLConnection uc = url.openConnection();
						uc
								.setRequestProperty("Number",
										String
												.valueOf(window.typhoonNumber));
						uc.setRequestProperty("Action", String.valueOf(3));
						uc.getInputStream().close();
					} catch (Exception ex) {

					}
				}
				if (name == "F-") {
					try {
						URL url = new URL(window.prot, window.host, window.port,
								"/6");
						URLConnection uc = url.openConnection();
						uc
								.setRequestProperty("Number",
										String
												.valueOf(window.typhoonNumber));
						uc.setRequestProperty("Action", String.valueOf(5));
						uc.getInputStream().close();
					} catch (Exception ex) {

					}
				}
				if (name == "M+") {
					try {
						URL url = new URL(window.prot, window.host, window.port,
								"/6");
						URLConnection uc = url.openConnection();
						uc
								.setRequestProperty("Number",
										String
												.valueOf(window.typhoonNumber));
						uc.setRequestProperty("Action", String.valueOf(7));
						uc.getInputStream().close();
					} catch (Exception ex) {

					}
				}
				if (name == "M-") {
					try {
						URL url = new URL(window.prot, window.host, window.port,
								"/6");
						URLConnection uc = url.openConnection();
						uc
								.setRequestProperty("Number",
										String
												.valueOf(window.typhoonNumber));
						uc.setRequestProperty("Action", String.valueOf(9));
						uc.getInputStream().close();
					} catch (Exception ex) {

					}
				}
				if (name == "D+") {
					try {
						URL url = new URL(window.prot, window.host, window.port,
								"/6");
						URLConnection uc = url.openConnection();
						uc
								.setRequestProperty("Number",
										String
												.valueOf(window.typhoonNumber));
						uc.setRequestProperty("Action", String.valueOf(12));
						uc.getInputStream().close();
					} catch (Exception ex) {

					}
				}
				if (name == "D-") {
					try {
						URL url = new URL(window.prot, window.host, window.port,
								"/6");
						URLConnection uc = url.openConnection();
						uc
								.setRequestProperty("Number",
										String
												.valueOf(window.typhoonNumber));
						uc.setRequestProperty("Action", String.valueOf(13));
						uc.getInputStream().close();
					} catch (Exception ex) {

					}
				}
			}
		}

		/**
		 * Release codes pair with the press codes: F+ 4, F- 6, M+ 8, M- 10, D+ 14, D- 15. Swing
		 * delivers mouseReleased to the component where the press began, so the release code is
		 * sent even if the pointer has left the button.
		 */
		public void mouseReleased(MouseEvent e) {
			Object item = e.getSource();
			if (item instanceof JButton) {
				String name = ((JButton) item).getName();
				if (name == "F+") {
					try {
						URL url = new URL(window.prot, window.host, window.port,
								"/6");
						URLConnection uc = url.openConnection();
						uc
								.setRequestProperty("Number",
										String
												.valueOf(window.typhoonNumber));
						uc.setRequestProperty("Action", String.valueOf(4));
						uc.getInputStream().close();
					} catch (Exception ex) {

					}
				}
				if (name == "F-") {
					try {
						URL url = new URL(window.prot, window.host, window.port,
								"/6");
						URLConnection uc = url.openConnection();
						uc
								.setRequestProperty("Number",
										String
												.valueOf(window.typhoonNumber));
						uc.setRequestProperty("Action", String.valueOf(6));
						uc.getInputStream().close();
					} catch (Exception ex) {

					}
				}
				if (name == "M+") {
					try {
						URL url = new URL(window.prot, window.host, window.port,
								"/6");
						URLConnection uc = url.openConnection();
						uc
								.setRequestProperty("Number",
										String
												.valueOf(window.typhoonNumber));
						uc.setRequestProperty("Action", String.valueOf(8));
						uc.getInputStream().close();
					} catch (Exception ex) {

					}
				}
				if (name == "M-") {
					try {
						URL url = new URL(window.prot, window.host, window.port,
								"/6");
						URLConnection uc = url.openConnection();
						uc
								.setRequestProperty("Number",
										String
												.valueOf(window.typhoonNumber));
						uc.setRequestProperty("Action", String.valueOf(10));
						uc.getInputStream().close();
					} catch (Exception ex) {

					}
				}
				if (name == "D+") {
					try {
						URL url = new URL(window.prot, window.host, window.port,
								"/6");
						URLConnection uc = url.openConnection();
						uc
								.setRequestProperty("Number",
										String
												.valueOf(window.typhoonNumber));
						uc.setRequestProperty("Action", String.valueOf(14));
						uc.getInputStream().close();
					} catch (Exception ex) {

					}
				}
				if (name == "D-") {
					try {
						URL url = new URL(window.prot, window.host, window.port,
								"/6");
						URLConnection uc = url.openConnection();
						uc
								.setRequestProperty("Number",
										String
												.valueOf(window.typhoonNumber));
						uc.setRequestProperty("Action", String.valueOf(15));
						uc.getInputStream().close();
					} catch (Exception ex) {

					}
				}
			}
		}
	}

	/**
	 * Ties the repeating thread to the dialog's life: started on the first showing and stopped as
	 * the user begins to close it.
	 */
	private static class CustomWindowListener extends WindowAdapter {
		final CameraControlWindow window;

		private CustomWindowListener(CameraControlWindow window) {
			this.window = window;
		}

		public void windowOpened(WindowEvent event) {
			window.startThread();
		}

		public void windowClosing(WindowEvent event) {
			window.stopThread();
		}

		public void windowClosed(WindowEvent event) {
			try {
				finalize();
			} catch (Throwable e) {
			}
			System.gc();
		}
	}
}
