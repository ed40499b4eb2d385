import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

/**
 * Dialog that asks stream "9" for the systems holding a camera's archive (action 1) and opens
 * ArchiveViewer on the one chosen. The answer body is little-endian: int32 session ID, int32
 * count, then count times an int32 system number and a length-prefixed name.
 */
public class ArchiveSourceChooser extends JDialog implements ActionListener {

	private static final long serialVersionUID = 1L;

	protected String connectString;
	protected int number;
	protected long id;
	private int[] systems = new int[0];
	private String[] names = new String[0];
	private JList<String> list;
	private JButton okButton, cancelButton;

	public ArchiveSourceChooser(int camera, String connectString) {
		this(camera, connectString, 1, "Выбор источника записей камеры №" + camera);
	}

	protected ArchiveSourceChooser(int number, String connectString, int action, String title) {
		this.number = number;
		this.connectString = connectString;

		// создаем диалог выбора источника записей
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		setSize(300, 200);
		setTitle(title);
		setLocationRelativeTo(this.getParent());
		// CameraVideo, one of the callers, stays on top, so the dialog does too.
		setAlwaysOnTop(true);

		// получаем список источников от сервера
		getSources(action);

		setLayout(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();

		// список источников
		list = new JList<String>(names);
		list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		list.setSelectedIndex(0);
		c.gridwidth = 2;
		c.weightx = 1;
		c.weighty = 1;
		c.fill = GridBagConstraints.BOTH;
		c.insets = new Insets(5,5,5,5);
		add(new JScrollPane(list), c);

		// кнопка OK
		okButton = new JButton("OK");
		okButton.addActionListener(this);
		okButton.setPreferredSize(new Dimension(90, 25));
		c.gridy = 1;
		c.gridwidth = 1;
		c.weighty = 0;
		c.fill = GridBagConstraints.NONE;
		c.anchor = GridBagConstraints.EAST;
		add(okButton, c);

		// кнопка Отмена
		cancelButton = new JButton("Отмена");
		cancelButton.addActionListener(this);
		cancelButton.setPreferredSize(new Dimension(90, 25));
		c.gridx = 1;
		c.anchor = GridBagConstraints.WEST;
		add(cancelButton, c);

		setVisible(true);
	}

	private void getSources(int action) {
		ProxySocket s = null;
		try {
			s = new ProxySocket(connectString, "9");
			s.out.write("Number: " + String.valueOf(number) + "\r\n");
			s.out.write("Action: " + String.valueOf(action) + "\r\n\r\n");
			s.out.flush();
			DataInputStream is = new DataInputStream(new ByteArrayInputStream(s.collectData()));
			id = Integer.reverseBytes(is.readInt());
			int count = Integer.reverseBytes(is.readInt());
			int[] sys = new int[count];
			String[] str = new String[count];
			for (int i = 0; i < count; i++) {
				sys[i] = Integer.reverseBytes(is.readInt());
				byte[] buf = new byte[Integer.reverseBytes(is.readInt())];
				is.readFully(buf);
				str[i] = new String(buf);
			}
			systems = sys;
			names = str;
		} catch (Exception e) {
			System.out.println("ArchiveSourceChooser.getSources() exception: " + e);
		}
		try {
			s.close();
		} catch (Exception e) {
		}
	}

	// Opens the archive window of the chosen system.
	protected void open(int system) {
		new ArchiveViewer(connectString, id, system, number);
	}

	public void actionPerformed(ActionEvent e) {
		if (e.getSource() == okButton) {
			int i = list.getSelectedIndex();
			if (i < 0) return;
			dispose();
			open(systems[i]);
		}
		if (e.getSource() == cancelButton) {
			dispose();
		}
	}
}
