import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Window that reads the web server's own protocol from "/protocol" (request header Protocol:
 * View) when it is built and shows the text read-only.
 */
public class ProtocolViewer extends JFrame {

	private static final long serialVersionUID = 1L;

	private JTextArea protocolArea;

	public ProtocolViewer(String connectString, String name) {

		// создаем окно просмотра протокола
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		setSize(600, 400);
		setTitle(new StringBuffer("Протокол работы объекта ").append(name).toString());
		setLocationRelativeTo(this.getParent());

		// текстовое поле с прокруткой
		protocolArea = new JTextArea();
		protocolArea.setEditable(false);
		add(new JScrollPane(protocolArea));

		// получаем протокол от сервера
		getProtocol(connectString);

		// делаем окно видимым
		setVisible(true);
	}

	private void getProtocol(String connectString) {
		try {
			URL url = new URL(connectString + "protocol");
			URLConnection uc = url.openConnection();
			uc.setRequestProperty("Protocol", "View");
			BufferedReader in = new BufferedReader(new InputStreamReader(uc.getInputStream()));
			String line;
			while ((line = in.readLine()) != null) {
				protocolArea.append(line + "\n");
			}
			in.close();
			protocolArea.setCaretPosition(0);
		} catch (Exception e) {
			System.out.println("ProtocolViewer.getProtocol() exception: " + e);
		}
	}
}
