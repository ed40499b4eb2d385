/*
 * Pops up a small dialog at the mouse pointer with a vertical slider bound both ways to the
 * volumeControl of a MicrophoneSound. Moving the slider writes its value to the control, and a 50
 * ms Swing timer copies the control's value back so that outside changes show on the slider.
 */
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.MouseInfo;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JDialog;
import javax.swing.JSlider;
import javax.swing.Timer;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class MicrophoneVolume extends JDialog implements ChangeListener, ActionListener{
	
	private JSlider volume;
	private MicrophoneSound ms;
	private Timer timer;
	
	public MicrophoneVolume(MicrophoneSound ms) {
		super();
		this.ms=ms;
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		setLayout(new FlowLayout());
		setSize(30,240);
		setLocation(MouseInfo.getPointerInfo().getLocation());
		volume=new JSlider(JSlider.VERTICAL);
		volume.setMaximum(6);
		volume.setMinimum(-10);
		volume.setPreferredSize(new Dimension(25,200));
		volume.addChangeListener(this);
		// The listener is already attached, so if this first setValue moves the slider,
		// stateChanged writes the value straight back to the control.
		volume.setValue((int) ms.volumeControl.getValue());
		
		volume.setMinorTickSpacing(1);
		volume.setMajorTickSpacing(8);
		volume.setPaintTicks(true);
		
		
		add(volume);
		setVisible(true);
		timer=new Timer(50, this);
		timer.start();
		
		
	}
	
	public void stateChanged(ChangeEvent event)	{
		
		ms.volumeControl.setValue(volume.getValue());
		
	}
	
	public void actionPerformed(ActionEvent e){
        Object item = e.getSource();
        if(item == timer){
        	// A fractional value is truncated toward zero by the cast, so 2.7 shows as 2.
        	volume.setValue((int) ms.volumeControl.getValue());
        }
	}
}
