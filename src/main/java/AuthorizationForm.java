/*
 * Shows a modal login dialog for one server and sends the entered login and password as request
 * headers to /AuthorizationRequest, on the host and port parsed from the connect string. It
 * records the reply in the caller's AuthorizationInfo and sets its changed flag. The constructor
 * lays out the fields, pre-fills them from a per-user text file under USERPROFILE\Cookies, then
 * blocks in setVisible until actionPerformed disposes the dialog. That file keeps the login and a
 * CRC32 checksum of the password. loginPassFromFile tells actionPerformed whether the password
 * field already holds that checksum or typed text that must be checksummed first.
 */
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

public class AuthorizationForm extends JDialog implements ActionListener {
   
	private static final long  serialVersionUID = 1L;
	private String         name;
	/**
	 * Protocol, host and port are parsed once in the constructor and reused by every OK request.
	 */
	private String         prot;
	private String         host;
	private int            port;
	private JTextField     loginField;
	private JPasswordField passField;
	private JButton        okButton;
	private JButton        cancelButton;
	private JCheckBox      passSaveOption;
	/**
	 * Result object supplied by the caller; outcomes are written into it rather than returned.
	 */
	private AuthorizationInfo authInfo;
	/**
	 * True while the password field holds the saved checksum loaded from file; typing in a text
	 * field clears it so an edited password is checksummed before sending.
	 */
	private boolean loginPassFromFile;
	/**
	 * One listener instance is attached to every field, button and the checkbox, so Enter on any
	 * of them triggers OK.
	 */
	private CustomKeyListener keyListener = new CustomKeyListener(this);
	
	public AuthorizationForm(String connectString, String name, AuthorizationInfo authInfo) {
		String[] tmp = connectString.split("\\:");
		/* получаем протокол */
		prot = tmp[0];
		/* получаем хост и порт */
		if (tmp.length == 2) {
			/* строка без указания порта */
			host = tmp[1].substring(2, tmp[1].length() - 1);
			port = 80;
		}else {
			/* строка с указанием порта */
			host = tmp[1].substring(2, tmp[1].length());
			port = Integer.parseInt(tmp[2].substring(0, tmp[2].length() - 1)); 
		}
		this.name = name;
		this.authInfo = authInfo;
		// Modal, so the setVisible call that ends this constructor blocks, and constructing the
		// dialog does not return until it is closed or disposed.
		setModal(true);
		setSize(310, 200);
		setTitle(new StringBuffer("Подключение к ").append(name).toString());
		setResizable(false);
		setLocationRelativeTo(getParent());
		addWindowListener(new CustomWindowListener(this));
		JPanel  p = new JPanel(new GridBagLayout());
		// One GridBagConstraints is reused for every cell, so each setting carries over until
		// overwritten: fill is reset to NONE before the password label, the cancel button and
		// checkbox inherit fill NONE, and weighty 1 stays set for every row.
		GridBagConstraints c = new GridBagConstraints(); 
		add(p);
		JLabel l = new JLabel("Введите имя пользователя и пароль");
		c.gridx      = 0;
		c.gridy      = 0;
		c.gridwidth  = 3;
		c.weighty    = 1d;
		p.add(l, c);
		l = new JLabel("Имя");
		c.gridx      = 0;
		c.gridy      = 1;
		c.gridwidth  = 1;		
		c.weightx    = 0d;
		c.insets     = new Insets(0, 10, 0, 0);
		c.anchor     = GridBagConstraints.WEST;
		p.add(l, c);
		loginField = new JTextField(15);
		c.gridx      = 1;
		c.gridy      = 1;
		c.gridwidth  = 2;
		c.weightx    = 1d;
		c.insets     = new Insets(0, 10, 0, 10);
		c.anchor     = GridBagConstraints.EAST;
		c.fill       = GridBagConstraints.HORIZONTAL;
		loginField.addKeyListener(keyListener);
		p.add(loginField, c);
		l = new JLabel("Пароль");
		c.gridx      = 0;
		c.gridy      = 2;
		c.gridwidth  = 1;		
		c.weightx    = 0d;
		c.insets     = new Insets(0, 10, 0, 0);
		c.anchor     = GridBagConstraints.WEST;
		c.fill       = GridBagConstraints.NONE;
		p.add(l, c);
		passField = new JPasswordField(15);
		c.gridx      = 1;
		c.gridy      = 2;
		c.gridwidth  = 2;		
		c.weightx    = 1d;
		c.insets     = new Insets(0, 10, 0, 10);
		c.anchor     = GridBagConstraints.EAST;
		c.fill       = GridBagConstraints.HORIZONTAL;
		passField.addKeyListener(keyListener);
		p.add(passField, c);
		// Minimum and preferred sizes are what GridBagLayout uses, so setting both fixes OK and
		// Cancel at 75x26.
		Dimension d = new Dimension(75, 26);
		okButton = new JButton("OK");
		okButton.addActionListener(this);
		okButton.setMinimumSize(d);
		okButton.setPreferredSize(d);
		okButton.setSize(d);
		c.gridx      = 1;
		c.gridy      = 3;
		c.gridwidth  = 1;		
		c.weightx    = 0d;
		c.insets     = new Insets(0, 10, 0, 10);
		c.anchor     = GridBagConstraints.EAST;
		c.fill       = GridBagConstraints.NONE;
		okButton.addKeyListener(keyListener);
		p.add(okButton, c);
		cancelButton = new JButton("Cancel");
		cancelButton.addActionListener(this);
		cancelButton.setMinimumSize(d);
		cancelButton.setPreferredSize(d);
		cancelButton.setSize(d);
		c.gridx      = 2;
		c.gridy      = 3;
		c.gridwidth  = 1;		
		c.weightx    = 0d;
		c.insets     = new Insets(0, 10, 0, 10);
		c.anchor     = GridBagConstraints.WEST;
		cancelButton.addKeyListener(keyListener);
		p.add(cancelButton, c);
		passSaveOption = new JCheckBox();
		c.gridx      = 0;
		c.gridy      = 4;
		c.insets     = new Insets(0, 10, 0, 0);
		passSaveOption.addKeyListener(keyListener);
		p.add(passSaveOption, c);
		l = new JLabel("Сохранить имя пользователя и пароль");
		c.gridx      = 1;
		c.gridwidth  = 2;		
		c.weightx    = 1d;
		c.insets     = new Insets(0, 10, 0, 10);
		c.anchor     = GridBagConstraints.EAST;
		c.fill       = GridBagConstraints.HORIZONTAL;
		p.add(l, c);
		// Must run after all fields and the checkbox exist and before setVisible, since the modal
		// call blocks until the dialog closes.
		lookForLoginPass();
		setVisible(true);
	}
			
	/**
	 * OK sends one authorization request and records its outcome, Cancel records a cancellation,
	 * and either way the dialog is disposed afterwards, which releases the blocked constructor.
	 */
	public void actionPerformed(ActionEvent e) {
		Object item = e.getSource();
		CRC32 crc32 = new CRC32();
		/* отправка запроса авторизации */
		if (item == okButton) {
			try { 
				URL url = new URL(prot, host, port, "/AuthorizationRequest");
				URLConnection uc = url.openConnection();
				// The login is stored before the request, so it is kept even when access is denied
				// or the call throws.
				authInfo.login = loginField.getText();
				uc.setRequestProperty("Login", loginField.getText());
				// A password loaded from file is already the CRC32 value and is sent as is; typed
				// text is checksummed first, so the server receives the same decimal checksum
				// either way.
				if (loginPassFromFile) {
					uc.setRequestProperty("Pass", new String(passField.getPassword()));					
				}else {
					crc32.update(new String(passField.getPassword()).getBytes(), 0, new String(passField.getPassword()).getBytes().length);
					uc.setRequestProperty("Pass", String.valueOf(crc32.getValue()));
				}
				/* получение ответа */
				uc.getContent();	
				/* разбор полученного ответа */
				authInfo.authorized = Boolean.parseBoolean(uc.getHeaderField("Authorized"));
				// Boolean.parseBoolean returns false for a missing Authorized header, so such a
				// reply takes the denial branch.
				if (authInfo.authorized) {
					authInfo.isAdmin = Boolean.parseBoolean(uc.getHeaderField("isAdmin"));						
					authInfo.isDemoState = Boolean.parseBoolean(uc.getHeaderField("isDemoState"));
					// When checked, only typed credentials are saved, since ones loaded from file
					// are already stored; when unchecked, any saved pair is removed.
					if (passSaveOption.isSelected()) {
						if (!loginPassFromFile) saveLoginPass();
					}else {
						deleteLoginPassFromFile();
					}
				}else {
					// The two known reason codes are replaced by readable messages,
					// case-insensitively; any other code, or null when the header is absent, is
					// kept. A denial also removes saved credentials so the pair is not offered
					// again.
					authInfo.denialReason = uc.getHeaderField("Reason");
					if ("NoSuchUser".equalsIgnoreCase(authInfo.denialReason))        authInfo.denialReason = "Учетная запись с указанными параметрами отстутствует!";
					if ("UserAlreadyExists".equalsIgnoreCase(authInfo.denialReason)) authInfo.denialReason = "Указанный пользователь уже зарегистрирован!";
					deleteLoginPassFromFile();
				}
				// Set after every other field of authInfo, for both success and denial.
				authInfo.changed = true;	
			}catch (Exception ex) {
				// Any failure in the request or reply handling is reported as the exception text.
				authInfo.denialReason = ex.toString();
				authInfo.changed = true;
			}
		}
		/* отмена авторизации */
		if (item == cancelButton) {
			// Cancel sets retryCount to 3 along with the reason, the same values the window
			// listener writes on an unauthorized close.
			authInfo.retryCount = 3;
			authInfo.denialReason = "Отмена авторизации!";
			authInfo.changed = true;
		}
		// Reached for both buttons; disposing ends the modal wait in the constructor.
		dispose();
		try {
			finalize();
		}catch (Throwable t) {	
		}
	}
	
	/**
	 * Treats closing the window before a successful login as a cancel.
	 */
	private static class CustomWindowListener extends WindowAdapter {
		final AuthorizationForm form;
		
		private CustomWindowListener(AuthorizationForm form) {
			this.form = form;
		}
		
		public void windowClosing(WindowEvent event) {
			/* отмена авторизации */
			if (!form.authInfo.authorized) {
				form.authInfo.retryCount = 3;
				form.authInfo.denialReason = "Отмена авторизации!";
				form.authInfo.changed = true;
			}
		}
		
	}
	
	private static class CustomKeyListener extends KeyAdapter {
		final AuthorizationForm form;
		
		private CustomKeyListener(AuthorizationForm form) {
			this.form = form;
		}
		
		public void keyReleased(KeyEvent key) {
			// Enter released on any listened component, including Cancel and the checkbox, presses
			// OK.
			if (key.getKeyCode() == KeyEvent.VK_ENTER) form.okButton.doClick();
			else {
				// JPasswordField is a JTextField, so any other key released in either field, even
				// a navigation key, marks the password as typed and makes OK checksum it.
				if (key.getSource() instanceof JTextField) {
					form.loginPassFromFile = false;
				}
			}
		}
		
	}

	
	/**
	 * Rewrites the file with a login line, a pass line holding the CRC32 of the typed password,
	 * then the file's other lines. Deleting first means getParams returns only lines with neither
	 * login nor pass, so the old pair is not written again.
	 */
	private void saveLoginPass() {
		/* удаление из файла сохраненных данных (если они там есть) */
		deleteLoginPassFromFile();
		CRC32 crc32 = new CRC32();
		String[] params = getParams();
		String sep = System.getProperty("file.separator");
		String path = System.getenv("USERPROFILE");
		// The file is USERPROFILE\Cookies\USERNAME@name[1].txt, built the same way in
		// deleteLoginPassFromFile and getParams; for example user u1 and name Srv give
		// u1@Srv[1].txt.
		path = new StringBuffer(String.valueOf(path)).append(sep).append("Cookies").toString();
		try {
			// FileOutputStream truncates the file, so earlier content survives only through params
			// read beforehand.
			OutputStreamWriter out = new OutputStreamWriter(new FileOutputStream(new StringBuffer(path).append(sep).append(System.getenv("USERNAME")).append("@").append(name).append("[1].txt").toString()));
			out.write(new StringBuffer("login=").append(loginField.getText()).append("\r\n").toString());
			crc32.update(new String(passField.getPassword()).getBytes(), 0, new String(passField.getPassword()).getBytes().length);
			out.write(new StringBuffer("pass=").append(String.valueOf(crc32.getValue())).append("\r\n").toString());
			if (params.length > 0) {
				for (int i = 0; i < params.length; i++) {
					if (!(params[i].contains("login") && params[i].contains("pass"))) out.write(new StringBuffer(params[i]).append("\r\n").toString());
				}
			}
			out.flush();
			out.close();
		}catch (Exception e) {
			// Write failures are only printed; the login result is unaffected.
			System.out.println(new StringBuffer("AuthorizationForm.saveLoginPass() exception: ").append(e).toString());
		}
	}
	
	/**
	 * Pre-fills the fields from the saved file: a line containing login supplies the login and a
	 * line containing pass supplies the stored checksum as password text, each taken from after
	 * the first '='. Only when both are found is the pair marked as loaded from file, and the save
	 * checkbox is ticked to match.
	 */
	private void lookForLoginPass() {
		// Reset first so a missing or partial file leaves the dialog in typed-password mode.
		loginPassFromFile = false;
		String[] params = getParams();
		boolean loginExists = false;
		boolean passExists = false;
		if (params.length > 0) {
			for (int i = 0; i < params.length; i++) {
				if (params[i].contains("login")) {
					loginField.setText(params[i].split("\\=")[1]);
					loginExists = true;
				}
				if (params[i].contains("pass"))  {
					passField.setText(params[i].split("\\=")[1]);
					passExists = true;
				}					
			}
			if (loginExists && passExists) loginPassFromFile = true;
		}
		passSaveOption.setSelected(loginPassFromFile);
	}
	
	/**
	 * Rewrites the file keeping only lines that contain neither login nor pass. Lines are read
	 * before the output stream opens, because opening it truncates the file; if the file did not
	 * exist it is created empty when its folder exists.
	 */
	private void deleteLoginPassFromFile() {
		String[] params = getParams();
		String sep = System.getProperty("file.separator");
		String path = System.getenv("USERPROFILE");
		path = new StringBuffer(String.valueOf(path)).append(sep).append("Cookies").toString();
		File f = new File(new StringBuffer(path).append(sep).append(System.getenv("USERNAME")).append("@").append(name).append("[1].txt").toString());
		try {
			OutputStreamWriter out = new OutputStreamWriter(new FileOutputStream(f));
			if (params.length > 0) {
				for (int i = 0; i < params.length; i++) {
					if (!params[i].contains("login") && !params[i].contains("pass")) out.write(new StringBuffer(params[i]).append("\r\n").toString());					
				}
			}
			out.flush();
			out.close();
		}catch (Exception e) {
			System.out.println(new StringBuffer("AuthorizationForm.deleteLoginPassFromFile() exception: ").append(e).toString());
		}
	}
	
	/**
	 * Returns the file's lines, or an empty array if the file is absent or reading fails. The
	 * first pass counts lines while ready() reports data, then reset returns to the mark so the
	 * second pass fills an array of exactly that size.
	 */
	private String[] getParams() {
		String sep = System.getProperty("file.separator");
		String path = System.getenv("USERPROFILE");
		path = new StringBuffer(String.valueOf(path)).append(sep).append("Cookies").toString();
		File f = new File(new StringBuffer(path).append(sep).append(System.getenv("USERNAME")).append("@").append(name).append("[1].txt").toString());
		if (f.exists()) {
			try {
				BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(new StringBuffer(path).append(sep).append(System.getenv("USERNAME")).append("@").append(name).append("[1].txt").toString())));
				int paramsLength = 0;
				// The mark's read-ahead limit is the file length plus one, so reset after the
				// counting pass can return to the start.
				in.mark((int)(f.length()+1));
				while (in.ready()) {
					in.readLine();
					paramsLength++;
				}
				in.reset();
				String[] params = new String[paramsLength];
				for (int i = 0; i < paramsLength; i++) params[i] = in.readLine();
				in.close();
				return params;
			}catch (Exception e) {
				System.out.println(new StringBuffer("AuthorizationForm.getParams() exception: ").append(e).toString());
			}
		}
		return new String[0];
	}
	
}
