import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Компонент обновлений<br>
 */
public class Update extends JPanel implements ActionListener, Runnable
{
	//*************************************
	//
	//			ПОЛЯ
	//
	//*************************************

    private static final long serialVersionUID = 1L;

    /** связь с сервером приложений */
    private String connectString;

	/** признак обновления сервера */
	private JCheckBox serverChoice;

	/** признак обновления клиента */
	private JCheckBox clientChoice;

	/** кнока обновления */
	private JButton updateButton;

	/** лог обновлений */
	private JTextArea log;

	/** файл чузар */
	private JFileChooser fc;

	/** последний каталог выбора файла */
	private File currentDir;


	//*************************************
	//
	//			МЕТОДЫ
	//
	//*************************************

	public Update(String connectString)
	{
		this.connectString = connectString;

		// компоновка на гридбаге
		this.setLayout(new GridBagLayout());

		GridBagConstraints c = new GridBagConstraints();

		// подзаголовок выбора компонента
		JLabel l = new JLabel("Выберите компонент");
		c.gridx = 0; c.gridy = 0;
		c.weightx = 0; c.weighty = 0d;
		c.insets=new Insets(0, 2, 0 , 0);
		this.add(l, c);

		// выбор типа обновления - клиент
		clientChoice = new JCheckBox("Клиент");
		// Both parts start selected.
		clientChoice.setSelected(true);

		c.gridx = 0; c.gridy = 1;
		c.weightx = 0; c.weighty = 0d;
		this.add(clientChoice, c);

		// выбор типа обновления - сервер
		serverChoice = new JCheckBox("Сервер");
		serverChoice.setSelected(true);

		c.gridx = 0; c.gridy = 2;
		c.weightx = 0; c.weighty = 0d;
		this.add(serverChoice, c);

		/*
		 * кнопка запуска обновления
		 */
		updateButton = new JButton("Обновить");
		updateButton.addActionListener(this);
		c.gridx = 0; c.gridy = 3;
		c.weightx = 0; c.weighty = 0d;
		this.add(updateButton, c);

			/*
		 * Лог обновлений
		 */
		log = new JTextArea(5, 20);
		log.setMargin(new Insets(5,5,5,5));
		log.setEditable(false);
		JScrollPane logScrollPane = new JScrollPane(log);
		c.gridx = 1; c.gridy = 0;
		// The log spans column 1 across the four control rows and, with weight 1, takes all extra
		// space. The controls keep weight 0.
		c.gridwidth = 1; c.gridheight=4;
		c.weightx = 1; c.weighty = 1.0d;
		c.insets=new Insets(0, 5, 0 , 0);
		c.fill = GridBagConstraints.BOTH;
		this.add(logScrollPane, c);

		this.setVisible(true);
	}

	/**
	 * обработчик событий
	 */
	public void actionPerformed(ActionEvent e)
	{
		Object item = e.getSource();

		if (item == updateButton)
		{
			// The update runs on its own thread so this handler returns at once.
			new Thread(this, "Update").start();
		}
	}

	/**
	 * запуск процесса обновления
	 */
	public void run()
	{
		runUpdate();
	}

	/**
	 * процесс обновления
	 */
	private void runUpdate()
	{
		// The button stays disabled for the whole run, so a second update cannot start meanwhile.
		updateButton.setEnabled(false);

		// если отмечено обновление клиентской части
		if (clientChoice.isSelected())
		{
			// создаем виджет выбора файла на компьютере
			fc = new JFileChooser();
			// Only the filter is offered, but a typed name can get past it, so the name is checked
			// again after approval.
			fc.setAcceptAllFileFilterUsed(false);
			fc.setMultiSelectionEnabled(false);
			SimpleFileFilter sff = new SimpleFileFilter("jar", "TyphoonWeb.jar");
			sff.setExtensionListInDescription(false);
			fc.setFileFilter(sff);
			fc.setDialogTitle("Укажите jar-архив программы-клиента");

			// покзать диалог представления файлов
			try
			{
				// currentDir is null before the first accepted file, and JFileChooser then opens
				// its default directory. The directory is shared, so the server dialog opens where
				// the client jar was found.
				fc.setCurrentDirectory(currentDir);
			}
			catch(Exception e)
			{

			}
			
			if (fc.showOpenDialog(this) == JFileChooser.APPROVE_OPTION)
			{
				// выбранное имя файла совпадает с нужным
				if (fc.getSelectedFile().getName().equalsIgnoreCase("TyphoonWeb.jar"))
				{
					// The directory is remembered only for an accepted file.
					currentDir = fc.getCurrentDirectory();
					
					log.append("Обновляем клиент\r\n");
					// выбран файл
					log.append("Выбран файл " + fc.getSelectedFile().getName() + "\r\n");
					// передача файла на сервер
					new SendData(connectString + "update", fc.getSelectedFile(), "Update", "Client");

					log.append("Файл передан.\r\n");
				}
				// не совпала
				else
				{
					log.append("Неверный файл!!!\r\n");
				}

			}

		}
		//если отмечено обновление серверной части
		if (serverChoice.isSelected())
		{
			// создаем виджет выбора файла на компьютере
			fc = new JFileChooser();
			fc.setAcceptAllFileFilterUsed(false);
			fc.setMultiSelectionEnabled(false);
			SimpleFileFilter sff = new SimpleFileFilter("exe", "MyWebServer.exe");
			sff.setExtensionListInDescription(false);
			fc.setFileFilter(sff);
			fc.setDialogTitle("Укажите файл программы-сервера");

			// покзать диалог выбора файла
			try
			{
				fc.setCurrentDirectory(currentDir);
			}
			catch(Exception e)
			{
				
			}
			if (fc.showOpenDialog(this) == JFileChooser.APPROVE_OPTION)
			{
				// выбранное имя файла совпадает с нужным
				if (fc.getSelectedFile().getName().equalsIgnoreCase("MyWebServer.exe"))
				{
					currentDir = fc.getCurrentDirectory();
					log.append("Обновляем сервер\r\n");
					// выбран файл
					log.append("Выбран файл " + fc.getSelectedFile().getName() + "\r\n");
					// передача файла на сервер
					new SendData(connectString + "update", fc.getSelectedFile(), "Update", "Server");
					log.append("Файл передан.\r\n");
				}
				// не совпала
				else
				{
					log.append("Неверный файл!!!\r\n");
				}
			}
		}

		// The completion message is sent whenever either part is selected, even if a dialog was
		// cancelled or a wrong file was chosen.
		if ((clientChoice.isSelected()) || (serverChoice.isSelected()))
		{
			//отправить отмашку на выход из обновления
			new SendData(connectString + "update", 1, "Update", "Complete");
			log.append("Обновление завершено\r\n");
		}

		updateButton.setEnabled(true);
	}


}
