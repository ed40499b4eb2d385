/*
 * Shows an undecorated, always-on-top red box with a message and loops an alert sound. A mouse
 * click closes it, and so does run, five seconds after it starts on a thread. Both paths go
 * through stop, which ends the sound and disposes the dialog.
 */
import java.applet.Applet;
import java.applet.AudioClip;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JDialog;
import javax.swing.JPanel;

public class AlertWindow extends JDialog implements Runnable {

	private static final long serialVersionUID = 1L;
	
	private String text;
	private AudioClip ac;
	
	public AlertWindow(String text) {
		this.text = text;
		// Swing restores an uncovered window from its back buffer, which holds what the content pane drew.
		setContentPane( new JPanel() {
			private static final long serialVersionUID = 1L;
			protected void paintComponent(Graphics g) {
				paintAlert(g);
			}
		} );
		setDefaultCloseOperation( JDialog.DISPOSE_ON_CLOSE );
		setAlwaysOnTop(true);
		setUndecorated(true);
		// The width grows 10 pixels per character: a 30-character message gives a 300 by 100
		// dialog.
		setSize(text.length() * 10, 100 );
		setLocationRelativeTo(this.getParent());
		addMouseListener( new CustomMouseListener() );
		setVisible(true);
		// The sound starts only after the dialog is visible and loops until stop is called.
		ac = Applet.newAudioClip(getClass().getResource( "/sounds/Alert.wav" ) );
		ac.loop();
	} 
	
	private void paintAlert(Graphics g) {
		Graphics2D g2d = (Graphics2D) g;
		g2d.setFont( new Font( "Custom", Font.BOLD, 14 ) );
		g2d.setColor(Color.RED);
		g2d.fillRect(0, 0, getWidth(), getHeight() );
		g2d.setColor(Color.BLACK);
		// The x offset equals the text length, so a 30-character message starts 30 pixels in. A y
		// of 50 puts the baseline at mid-height.
		g2d.drawString(text, text.length(), 50 );
	} 
	
	public void run() {
		try {
			// Interruption is ignored, so an interrupt closes the alert early.
			Thread.sleep( 5000 );
		} catch (Exception e) { }
		this.stop();
	} 
	
	private void stop() {
		ac.stop();
		dispose();
		try {
			finalize();
		} catch (Throwable e) { }
	} 
		
	// Closes the alert on a mouse click
	private class CustomMouseListener extends MouseAdapter {
		public void mouseClicked(MouseEvent me) {
			stop();
		} 
	} 

}
