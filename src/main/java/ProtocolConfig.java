/*
 * Shows a dialog for the server's work-log settings: a checkbox that turns logging on and a field
 * for how many days to keep. The constructor builds the form, then asks /protocol with Action Get
 * and fills the form from the response headers. OK sends the values back as request headers with
 * Action Set and closes the dialog; Cancel only closes it.
 */
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URL;
import java.net.URLConnection;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.text.AbstractDocument;

public class ProtocolConfig extends JDialog implements ActionListener {

	private static final long serialVersionUID = 1L;

	private JCheckBox repEnable;
	private JTextField repHistoryField;
	private JButton okButton, cancelButton;

	private String host, prot;
	private int port;
	
	public ProtocolConfig(String connectString) {
		
		// создаем диалог с настройками протокола работы
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);  
		setSize(365, 140);
		setResizable(false);
		setTitle("Настройка протокола работы");
		setLocationRelativeTo(this.getParent());
		
		// создаем контейнер
		setLayout(new GridBagLayout());
		// One GridBagConstraints is reused, so gridy, insets and anchor set for one component stay
		// in force for the following ones until changed.
		GridBagConstraints c = new GridBagConstraints();
		
		// флажок Вести протокол
		repEnable = new JCheckBox("Вести протокол");
		c.anchor = GridBagConstraints.WEST;
		c.insets = new Insets(5,0,5,5);
		add(repEnable, c);
		
		// надпись Хранить протокол за последние
		JLabel l = new JLabel("Хранить протокол за последние");
		c.gridy = 1;
		c.insets = new Insets(5,5,5,5);
		add(l, c);
		
		// поле
		repHistoryField = new JTextField();
		repHistoryField.setPreferredSize(new Dimension(50,20));
		AbstractDocument doc = (AbstractDocument)repHistoryField.getDocument();
		doc.setDocumentFilter(new DigitsFilter());
		c.gridx = 1;
		add(repHistoryField, c);
		
		// метка
		l = new JLabel("дней");
		c.gridx = 2;
		add(l, c);
		
		// кнопка OK
		okButton = new JButton("OK");
		okButton.addActionListener(this);
		okButton.setPreferredSize(new Dimension(80, 25));
		c.gridx = 0;
		c.gridy = 2;
		// Width 2 lets OK span the first two columns, anchored to their right edge, beside Cancel
		// in column 2.
		c.gridwidth = 2;
		c.anchor = GridBagConstraints.EAST;
		add(okButton, c);
		
		// кнопка Cancel
		cancelButton = new JButton("Отмена");
		cancelButton.addActionListener(this);
		cancelButton.setPreferredSize(new Dimension(80, 25));
		c.gridx = 2;
		c.anchor = GridBagConstraints.WEST;
		add(cancelButton, c);

		// получаем данные от сервера и отображаем на форме
		getProtocolConfig(connectString);
		
		// делаем окно видимым
		setVisible(true);
	}
	
	public void actionPerformed(ActionEvent e) {
	    /* Реакции на нажатие кнопок */
		if (e.getSource() == okButton) {
			setProtocolConfig();
			dispose();
			try {
		    	finalize();
		    } catch (Throwable t) {}
		}
		if (e.getSource() == cancelButton) {
			dispose();
			try {
		    	finalize();
		    } catch (Throwable t) {}
		}
	}
	
	private void getProtocolConfig(String connectString) {
		
		String[] tmp = connectString.split("\\:");
		prot = tmp[0];
		if (tmp.length == 2) {
			host = tmp[1].substring(2,tmp[1].length()-1);
			port = 80;
		} else {
			host = tmp[1].substring(2,tmp[1].length());
			port = Integer.parseInt(tmp[2].substring(0,tmp[2].length()-1));
		}
		
		try {
			URL url = new URL(prot, host, port,"/protocol");
			URLConnection uc;
			uc = url.openConnection();
			uc.setRequestProperty("Protocol", "Config");
			uc.setRequestProperty("Action", "Get");
			// getHeaderField is what sends the request; a missing ProtocolEnabled header gives
			// null, which parseBoolean turns into false, and any exception leaves the checkbox
			// clear and the field empty.
			repEnable.setSelected(Boolean.parseBoolean(uc.getHeaderField("ProtocolEnabled")));
			repHistoryField.setText(uc.getHeaderField("RepHistoryTime"));
		} catch (Exception e) {}
	}

	private void setProtocolConfig() {
		
		try {
			URL url = new URL(prot, host, port,"/protocol");
			URLConnection uc;
			uc = url.openConnection();
			uc.setRequestProperty("Protocol", "Config");
			uc.setRequestProperty("Action", "Set");
			uc.setRequestProperty("ProtocolEnabled", String.valueOf(repEnable.isSelected()));
			uc.setRequestProperty("RepHistoryTime", repHistoryField.getText());
			// The result is unused: calling getContentLength is what connects and sends the Set
			// request, and any failure is ignored, so the dialog still closes.
			uc.getContentLength();
		} catch (Exception e) {}
	}
}
