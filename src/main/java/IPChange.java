/*
 * Builds a one-row panel for viewing and changing an IP address held by the host named in the
 * connect string. On creation it requests /admin with the header TyphoonIP: Show and fills the
 * text field from the TyphoonIP header of the answer. The Установить button checks the text as
 * four dot-separated numbers and, if it passes, requests /admin again with TyphoonIP: Set and the
 * new address in the IP header. Invalid input and failed requests each show an error dialog.
 */
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URL;
import java.net.URLConnection;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.text.AbstractDocument;

public class IPChange extends JPanel implements ActionListener {
	private static final long serialVersionUID = 1L;
	private String prot;
	private String host;
	private int port;
	private JTextField ipField;

	public IPChange(String connectString) {
		super();
		String tmp[] = connectString.split("\\:");
		prot = tmp[0];
		if (tmp.length == 2) {
			host = tmp[1].substring(2, tmp[1].length() - 1);
			port = 80;
		} else {
			host = tmp[1].substring(2, tmp[1].length());
			port = Integer.parseInt(tmp[2].substring(0, tmp[2].length() - 1));
		}
		setLayout(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		JLabel l = new JLabel("Текущий адрес");
		c.gridx = 0;
		c.gridy = 0;
		c.insets = new Insets(0, 2, 0, 2);
		add(l, c);
		try {
			// The field is created before the request, so it is still added to the panel if the
			// query fails, just empty.
			ipField = new JTextField(8);
			AbstractDocument doc = (AbstractDocument) ipField.getDocument();
			doc.setDocumentFilter(new IPChangeFilter());
			ipField.setEditable(true);
			URL url = new URL(prot, host, port, "/admin");
			URLConnection uc = url.openConnection();
			uc.setRequestProperty("TyphoonIP", "Show");
			// getHeaderField makes the connection itself; when the answer has no TyphoonIP header,
			// setText gets null and the field stays empty.
			ipField.setText(uc.getHeaderField("TyphoonIP"));
		} catch (Exception e) {
		}
		c.gridx = 1;
		c.gridy = 0;
		add(ipField, c);
		JButton b = new JButton("Установить");
		b.addActionListener(this);
		c.gridx = 2;
		c.gridy = 0;
		add(b, c);
	}

	public void actionPerformed(ActionEvent e) {
		Object item = e.getSource();
		if (item instanceof JButton) {
			if (((JButton) item).getText() == "Установить") {
				String s=ipField.getText();
				if(isValid(s)){
					try {
						URL url = new URL(prot, host, port, "/admin");
						URLConnection uc = url.openConnection();
						uc.setRequestProperty("TyphoonIP", "Set");
						uc.setRequestProperty("IP", ipField.getText());
						// Reading the answer forces the request out; a failed request or a refusal
						// throws. The answer itself is not used.
						uc.getInputStream().close();
					} catch (Exception ex) {
						JOptionPane.showMessageDialog(this,
								"Адрес не установлен."
								,"Ошибка", JOptionPane.ERROR_MESSAGE);
					}
				}else{
					JOptionPane.showMessageDialog(this,
							"Ввод неверен, повторите ввод."
							,"Ошибка", JOptionPane.ERROR_MESSAGE);
				}
			}
		}
	}

	private boolean isValid(String s) {
		try {
			String[] temp=s.split("\\.");
			if(temp.length!=4){
				return false;
			}
			for(int i=0;i<4;i++){
				if(Integer.parseInt(temp[i])>255){
					return false;
				}
			}
			return true;
		} catch (Exception e) {
			System.out.println(new StringBuffer(
			"IPChange.isValid() exception: ").append(e).toString());
			return false; 
		}
	}
}
