/*
 * Shows a small always-on-top dialog with four arrow buttons that send commands to a remote unit
 * over HTTP. Each command is a GET on path /5, with the unit number in the Number header and a
 * code in the Action header. Pressing a button sends one code and releasing it sends the next code
 * up. Opening the window starts a background thread that sends Action 100 every 2000 ms until
 * closing clears the shared volatile flag and interrupts it. The constructor parses the server
 * address once, and both the listener and the poller read those fields.
 */
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.URL;
import java.net.URLConnection;

import javax.swing.JDialog;
import javax.swing.plaf.basic.BasicArrowButton;

public class OPUWindow extends JDialog implements Runnable{

	private static final long serialVersionUID = 1L;

	/**
	 * Set only in the constructor from connectString, then read by the button listener and the
	 * polling thread to build each request URL.
	 */
	private String prot, host;
	private int OPUNumber, port;
	
	private BasicArrowButton up, down;
	private BasicArrowButton left, right;
	/**
	 * Written on the event thread by startThread and stopThread and read by the polling thread, so
	 * volatile is what makes the cleared value visible to the loop.
	 */
	private volatile boolean noStopRequested;
	/**
	 * Assigned only by startThread; stopThread dereferences it, so it relies on windowOpened
	 * having run startThread first.
	 */
	private Thread thread;
	
	// MOUSE-ОБРАБОТЧИКИ  
	private static class CustomMouseListener extends MouseAdapter {
		
		final OPUWindow owner;
		
		private CustomMouseListener(OPUWindow window){
			owner = window;
		}
		
		/**
		 * Press codes are 7, 9, 11 and 13 for up, down, left and right; events from any other
		 * component match no branch and send nothing.
		 */
		public void mousePressed(MouseEvent e) {
			
			Object item = e.getSource();
			
			// Any failure while building or sending a request is dropped silently, so a press that
			// cannot reach the server has no visible effect.
			try {
				if (item == owner.up) {
					URL url = new URL(owner.prot, owner.host, owner.port,"/5");
					URLConnection uc;
					uc = url.openConnection();
					uc.setRequestProperty("Number", String.valueOf(owner.OPUNumber));
					uc.setRequestProperty("Action", String.valueOf(7));
					// openConnection does not contact the server; getInputStream is what sends the
					// request, so without it no command goes out. Closing the answer frees its
					// connection.
					uc.getInputStream().close();
				}
				
				if (item == owner.down) {
					URL url = new URL(owner.prot, owner.host, owner.port,"/5");
					URLConnection uc;
					uc = url.openConnection();
					uc.setRequestProperty("Number", String.valueOf(owner.OPUNumber));
					uc.setRequestProperty("Action", String.valueOf(9));
					uc.getInputStream().close();
				}
				
				if (item == owner.left) {
					URL url = new URL(owner.prot, owner.host, owner.port,"/5");
					URLConnection uc;
					uc = url.openConnection();
					uc.setRequestProperty("Number", String.valueOf(owner.OPUNumber));
					uc.setRequestProperty("Action", String.valueOf(11));
					uc.getInputStream().close();
				}
				
				if (item == owner.right) {
					URL url = new URL(owner.prot, owner.host, owner.port,"/5");
					URLConnection uc;
					uc = url.openConnection();
					uc.setRequestProperty("Number", String.valueOf(owner.OPUNumber));
					uc.setRequestProperty("Action", String.valueOf(13));
					uc.getInputStream().close();
				}
				
			} catch (Exception ex) {}
		}
		
		/**
		 * Each release sends its button's press code plus one: 8, 10, 12 and 14 for up, down, left
		 * and right.
		 */
		public void mouseReleased(MouseEvent e) {
			
			Object item = e.getSource();
			
			try {
				if (item == owner.up) {
					URL url = new URL(owner.prot, owner.host, owner.port,"/5");
					URLConnection uc;
					uc = url.openConnection();
					uc.setRequestProperty("Number", String.valueOf(owner.OPUNumber));
					uc.setRequestProperty("Action", String.valueOf(8));
					uc.getInputStream().close();
				}
				
				if (item == owner.down) {
					URL url = new URL(owner.prot, owner.host, owner.port,"/5");
					URLConnection uc;
					uc = url.openConnection();
					uc.setRequestProperty("Number", String.valueOf(owner.OPUNumber));
					uc.setRequestProperty("Action", String.valueOf(10));
					uc.getInputStream().close();
				}
				
				if (item == owner.left) {
					URL url = new URL(owner.prot, owner.host, owner.port,"/5");
					URLConnection uc;
					uc = url.openConnection();
					uc.setRequestProperty("Number", String.valueOf(owner.OPUNumber));
					uc.setRequestProperty("Action", String.valueOf(12));
					uc.getInputStream().close();
				}
				
				if (item == owner.right) {
					URL url = new URL(owner.prot, owner.host, owner.port,"/5");
					URLConnection uc;
					uc = url.openConnection();
					uc.setRequestProperty("Number", String.valueOf(owner.OPUNumber));
					uc.setRequestProperty("Action", String.valueOf(14));
					uc.getInputStream().close();
				}
				
			} catch (Exception ex) {}
		}
	}
	/**
	 * Field initializers run before the constructor body, so this listener already exists when the
	 * constructor attaches it to the buttons.
	 */
	private CustomMouseListener mouseListener = new CustomMouseListener(this);
	
	// WINDOW-ОБРАБОТЧИКИ  
	private static class CustomWindowListener extends WindowAdapter {
		
		final OPUWindow owner;
		
		private CustomWindowListener(OPUWindow window){
			owner = window;
		}
		
		public void windowOpened(WindowEvent event) {
			owner.startThread();
		}

		/**
		 * Clearing the flag lets the polling loop end at its next check, after the current request;
		 * the interrupt cuts its 2000 ms sleep short.
		 */
		public void windowClosing(WindowEvent event) {
			owner.stopThread();
		}

		public void windowClosed(WindowEvent event) {
			// чистим ссылки для сборщика мусора
			try {
		    	finalize();
		    } catch (Throwable t) {}
			System.gc();
		}
	}

	public OPUWindow(int number, String connectString) {

		String[] tmp = connectString.split("\\:");
		prot = tmp[0];
		if (tmp.length == 2) {
			host = tmp[1].substring(2,tmp[1].length()-1);
			port = 80;
		} else {
			host = tmp[1].substring(2,tmp[1].length());
			port = Integer.parseInt(tmp[2].substring(0,tmp[2].length()-1));
		}
		
	    OPUNumber = number;
	    
	    setSize(new Dimension(60, 90));
	    setTitle(String.valueOf(OPUNumber));
	    setResizable(false);
		setLocationRelativeTo(this.getParent());
		setAlwaysOnTop(true);
	    
	    setLayout(new GridBagLayout());
	    GridBagConstraints c = new GridBagConstraints();
	    
	    try { 
	    	
	    	// кнопка вверх
	        up = new BasicArrowButton(BasicArrowButton.NORTH);
	        // One GridBagConstraints is reused, so unchanged values carry over: down keeps gridx 1
	        // and left keeps gridy 1, giving a cross of buttons around an empty centre cell of a 3
	        // by 3 grid.
	        up.addMouseListener(mouseListener);
	        c.gridx = 1;
	        c.gridy = 0;
	        c.fill = GridBagConstraints.NONE;
			add(up, c);
	
			// кнопка вниз
	        down = new BasicArrowButton(BasicArrowButton.SOUTH);
	        down.addMouseListener(mouseListener);
	        c.gridy = 2;
			add(down, c);
			
			// кнопка вправо
	        right = new BasicArrowButton(BasicArrowButton.EAST);
	        right.addMouseListener(mouseListener);
	        c.gridx = 2;
	        c.gridy = 1;
			add(right, c);
				
			// кнопка влево
	        left = new BasicArrowButton(BasicArrowButton.WEST);
	        left.addMouseListener(mouseListener);
	        c.gridx = 0;
			add(left, c);
		
	    } catch (Exception ex) {};
		
	    // The listener must be added before setVisible, or windowOpened would already have fired
	    // and polling would never start.
	    addWindowListener(new CustomWindowListener(this));
	    
	    setVisible(true);
	}


	private void startThread() {
		noStopRequested = true;
		(thread = new Thread(this, new StringBuffer("OPUWindow").append(String.valueOf(OPUNumber)).toString())).start();
	}
	
	private void stopThread() {
		noStopRequested = false;
		thread.interrupt();
	}


	public void run() {
		runWork();
	}
	
	
	@SuppressWarnings("static-access")
	private void runWork() {
	
		try {
			// Any exception ends the loop and the thread: the InterruptedException raised when
			// stopThread interrupts the sleep, or an I/O error from a single failed request, after
			// which no further polls go out.
			while (noStopRequested) {
				URL url = new URL(prot, host, port,"/5");
				URLConnection uc;
				uc = url.openConnection();
				uc.setRequestProperty("Number", String.valueOf(OPUNumber));
				uc.setRequestProperty("Action", String.valueOf(100));
				uc.getInputStream().close();
				(Thread.currentThread()).sleep(2000);
			}
		} catch (Exception e) {return;}
	}
}
