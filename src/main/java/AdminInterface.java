/*
 * Builds a window that shows four panels in tabs, all created with the same connection string. The
 * frame holds one tabbed pane that fills its whole area. The panels are added in a fixed order,
 * and that order sets the tab order. The constructor makes the window visible at the end, so
 * creating the object is enough to display it.
 */
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JFrame;
import javax.swing.JTabbedPane;

public class AdminInterface extends JFrame {

	private static final long serialVersionUID = 1L;
	
	public AdminInterface(String connectString) {
		
		setTitle("\u0410\u0434\u043c\u0438\u043d\u0438\u0441\u0442\u0440\u0430\u0442\u0438\u0432\u043d\u044b\u0439 \u0438\u043d\u0442\u0435\u0440\u0444\u0435\u0439\u0441");
		setSize(800, 200);
		setLayout( new GridBagLayout() );
		// Closing only disposes this frame and does not exit the program, so the rest of the
		// application keeps running.
		setDefaultCloseOperation( JFrame.DISPOSE_ON_CLOSE );
		// A frame with no parent passes null here, which centers the window on the screen.
		setLocationRelativeTo(this.getParent());
		
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 0;
		// Weights of 1 with BOTH fill make the tabbed pane, the frame's only child, take up all
		// extra space when the frame is resized.
		c.weightx = 1;
		c.weighty = 1;
		c.insets = new Insets(0, 0, 0, 0);
		c.fill = GridBagConstraints.BOTH;
		JTabbedPane tabbedPane;
		add ( tabbedPane = new JTabbedPane(), c );
		
		// Each panel is built right away, so any work a panel constructor does with connectString
		// happens before the window is shown.
		tabbedPane.addTab("\u041f\u043e\u043b\u044c\u0437\u043e\u0432\u0430\u0442\u0435\u043b\u0438", null, 
				new UsersMgmt(connectString),
				"\u0423\u043f\u0440\u0430\u0432\u043b\u0435\u043d\u0438\u0435 \u0443\u0447\u0435\u0442\u043d\u044b\u043c\u0438 \u0437\u0430\u043f\u0438\u0441\u044f\u043c\u0438 \u043f\u043e\u043b\u044c\u0437\u043e\u0432\u0430\u0442\u0435\u043b\u0435\u0439, \u0438\u043c\u0435\u044e\u0449\u0438\u043c\u0438 \u0434\u043e\u0441\u0442\u0443\u043f \u043a \u0434\u0430\u043d\u043d\u043e\u043c\u0443 \u0441\u0435\u0440\u0432\u0435\u0440\u0443");
		tabbedPane.addTab("IP-\u0430\u0434\u0440\u0435\u0441", null, new IPChange(connectString),
				"\u041d\u0430\u0441\u0442\u0440\u043e\u0439\u043a\u0430 IP-\u0430\u0434\u0440\u0435\u0441\u0430 \u0422\u0430\u0439\u0444\u0443\u043d\u0430, \u043a \u043a\u043e\u0442\u043e\u0440\u043e\u043c\u0443 \u043f\u0440\u043e\u0438\u0441\u0445\u043e\u0434\u0438\u0442 \u043f\u043e\u0434\u043a\u043b\u044e\u0447\u0435\u043d\u0438\u0435");
		tabbedPane.addTab("\u041e\u0431\u043d\u043e\u0432\u043b\u0435\u043d\u0438\u0435 \u041f\u041e", null, new Update(connectString), 
				"\u041e\u0431\u043d\u043e\u0432\u043b\u0435\u043d\u0438\u0435 \u043f\u0440\u043e\u0433\u0440\u0430\u043c\u043c\u043d\u043e\u0433\u043e \u043e\u0431\u0435\u0441\u043f\u0435\u0447\u0435\u043d\u0438\u044f");
		tabbedPane.addTab("\u041e\u0431\u043d\u043e\u0432\u043b\u0435\u043d\u0438\u0435 \u041f\u041e \"\u0422\u0430\u0439\u0444\u0443\u043d\"", null, 
				new UpdateTyphoon(connectString),
				"\u041e\u0431\u043d\u043e\u0432\u043b\u0435\u043d\u0438\u0435 \u041f\u041e \"\u0422\u0430\u0439\u0444\u0443\u043d\"");
				
		// The frame is shown last, so it appears with every tab already in place.
		setVisible(true);
	} 
		
}
