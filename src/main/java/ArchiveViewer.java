/*
 * A Swing window that shows one camera's archived frames and can save, print or record them to an
 * AVI file. Each button or menu choice sets a numeric action code, and startImageThread sends it
 * with the ID, system, speed, camera and a start time to the server over a new ProxySocket. A
 * receiver thread then loops socketReceive → parseData, which decodes each reply, shows the JPEG
 * frame and moves the shared calendar to the frame's time. Recording runs on its own thread, where
 * a JMF Processor pulls frames from ImageSourceStream. Each pull requests one forward step and
 * waits for the newImage flag that parseData sets. The action, calendar, timeString, recState,
 * newImage and imageThreadStop fields are shared by the Swing thread, the receiver thread and the
 * recording thread.
 */
import com.sun.media.jai.codec.ByteArraySeekableStream;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.PrinterJob;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.URL;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

import javax.imageio.ImageIO;
import javax.media.Buffer;
import javax.media.ConfigureCompleteEvent;
import javax.media.ControllerEvent;
import javax.media.ControllerListener;
import javax.media.DataSink;
import javax.media.EndOfMediaEvent;
import javax.media.Format;
import javax.media.Manager;
import javax.media.MediaLocator;
import javax.media.PrefetchCompleteEvent;
import javax.media.Processor;
import javax.media.RealizeCompleteEvent;
import javax.media.ResourceUnavailableEvent;
import javax.media.Time;
import javax.media.control.TrackControl;
import javax.media.datasink.DataSinkErrorEvent;
import javax.media.datasink.DataSinkEvent;
import javax.media.datasink.DataSinkListener;
import javax.media.datasink.EndOfStreamEvent;
import javax.media.format.VideoFormat;
import javax.media.jai.RenderedOp;
import javax.media.jai.operator.JPEGDescriptor;
import javax.media.protocol.ContentDescriptor;
import javax.media.protocol.DataSource;
import javax.media.protocol.FileTypeDescriptor;
import javax.media.protocol.PullBufferDataSource;
import javax.media.protocol.PullBufferStream;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.JSplitPane;
import javax.swing.JToolBar;
import javax.swing.SpinnerDateModel;

public class ArchiveViewer extends JFrame implements ActionListener, Runnable {

	private static final long serialVersionUID = 1L;
	private VideoPanel topPanel;
	private JButton rewind;
	private JButton backStep;
	private JButton backPlay;
	private JButton stop;
	private JButton play;
	private JButton forwardStep;
	private JButton fastForward;
	private JButton search;
	private JButton rec;
	private JSlider slider;
	private JSpinner spin;
	private Calendar calendar;
	/**
	 * Sent as the "ID:" header of every request, and part of the receiver and recording thread
	 * names.
	 */
	private long id;
	private int systemNumber;
	private int cameraNumber;
	/**
	 * Request code sent in the "Action:" header: 2 rewind, 3 step back, 4 play back, 5 stop, 6
	 * play, 7 step forward, 8 to end, 9 search, and 1000 on window close. parseData also reads it
	 * to decide whether one reply ends the stream.
	 */
	private int action;
	private int port;
	private String connectString;
	private String prot;
	private String host;
	/**
	 * Time of the last frame shown, formatted by parseData; used in the title, the printout and
	 * the recording overlay.
	 */
	private String timeString;
	private ProxySocket s;
	private JMenu fileMenu;
	private JMenu tweakMenu;
	private boolean recState = false;
	/**
	 * Set by parseData after every reply it handles; the recording stream waits for it and clears
	 * it once it has used the frame.
	 */
	private boolean newImage = false;
	private boolean imageThreadStop;
	/**
	 * Frames per second for recordings, changed through MovieOptions, which never stores a value
	 * below 1.
	 */
	private int frameRate = 10;
	private Thread archiveThread;

	/**
	 * Parses connectString by splitting on ':'. Two parts such as "http" and "//cam/" give host
	 * "cam" (two leading and one trailing character removed) and port 80. Three parts such as
	 * "http", "//cam" and "8080/" give host "cam" and port 8080 (the trailing character is dropped
	 * before parsing).
	 */
	public ArchiveViewer(String connectString, long id, int systemNumber, int cameraNumber) {

		String[] tmp = connectString.split("\\:");

		prot = tmp[0];
		if (tmp.length == 2) {
			host = tmp[1].substring(2, tmp[1].length() - 1);
			port = 80;
		} else {
			host = tmp[1].substring(2, tmp[1].length());
			port = Integer.parseInt(tmp[2].substring(0, tmp[2].length() - 1));
		}

		this.id = id;
		this.systemNumber = systemNumber;
		this.cameraNumber = cameraNumber;
		this.connectString = connectString;

		// The listener sends the first search request when the window opens and tells the server
		// on close.
		this.addWindowListener(new CustomWindowListener(this));
		this.setTitle(new StringBuffer().append("Просмотр записей камеры №").append(String.valueOf(this.cameraNumber)).toString());
		this.setSize(640, 480);
		this.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		this.setLocationRelativeTo(this.getParent());

		JMenuBar menuBar = new JMenuBar();
		fileMenu = new JMenu("Файл");
		JMenuItem menuItem = new JMenuItem("Сохранить кадр");
		menuItem.addActionListener(this);
		fileMenu.add(menuItem);
		menuItem = new JMenuItem("Распечатать кадр");
		fileMenu.add(menuItem);
		menuItem.addActionListener(this);
		menuBar.add(fileMenu);
		tweakMenu = new JMenu("Настройка");
		menuItem = new JMenuItem("Параметры фильмирования");
		menuItem.addActionListener(this);
		tweakMenu.add(menuItem);
		menuBar.add(tweakMenu);
		this.setJMenuBar(menuBar);

		// The video fills the top of the split pane and the controls sit below; the zero-size
		// divider stops the user from moving it.
		JSplitPane splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, true);

		JPanel bottomPanel = new JPanel();
		bottomPanel.setLayout(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		JPanel p = new JPanel();
		Dimension d = new Dimension(140, 50);
		p.setMinimumSize(d);
		p.setMaximumSize(d);
		p.setPreferredSize(d);
		p.setSize(d);
		// Two rows: the date-time spinner above the search button, in a fixed 140x50 cell.
		p.setLayout(new GridLayout(2, 1));
		p.add(createDateTimePicker());
		search = new JButton("Поиск");
		search.setMinimumSize(d);
		search.setMaximumSize(d);
		search.setPreferredSize(d);
		search.setSize(d);
		search.addActionListener(this);
		p.add(search);
		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 0.0;
		c.fill = GridBagConstraints.NONE;
		bottomPanel.add(p, c);
		JToolBar toolBar = new JToolBar();
		toolBar.setFloatable(false);
		createButtons(toolBar);
		c.gridx = 1;
		c.gridy = 0;
		c.weightx = 1.0;
		c.fill = GridBagConstraints.BOTH;
		bottomPanel.add(toolBar, c);

		topPanel = new VideoPanel();
		this.add(splitPane);
		splitPane.setTopComponent(topPanel);
		splitPane.setBottomComponent(bottomPanel);
		// A resize weight of 1.0 gives all extra height to the video panel.
		splitPane.setResizeWeight(1.0);
		splitPane.setDividerSize(0);
		this.setVisible(true);
		// The proportional divider location is set after setVisible, once the pane has a real size
		// to take 90% of.
		splitPane.setDividerLocation(0.9);

		this.rewind.setEnabled(true);
		this.backStep.setEnabled(true);
		this.backPlay.setEnabled(true);
		this.play.setEnabled(true);
		this.forwardStep.setEnabled(true);
		this.fastForward.setEnabled(true);
		this.rec.setEnabled(true);
	}

	/**
	 * Sends one request on a new socket and starts the receiver thread. Only search (action 9)
	 * uses the spinner's time; every other action starts from calendar, which parseData moves to
	 * each frame it shows, so steps and playback carry on from the current frame. If any step
	 * throws, the error is printed and no thread is started.
	 */
	private void startImageThread() {

		DateFormat df = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM);
		// Local and formatted with MEDIUM style; it shadows the timeString field, which is left
		// untouched here.
		String timeString;

		if (action == 9) {
			timeString = df.format(spin.getValue());
		} else {
			timeString = df.format(calendar.getTime());
		}
		imageThreadStop = false;
		// Slider value between 1 and 39, sent as the "Speed:" header.
		int speed = slider.getValue();

		try {
			s = new ProxySocket(connectString, "9");
			// Headers are CRLF-terminated lines, and the blank line after "Action:" ends the
			// request.
			s.out.write(new StringBuffer().append("ID: ").append(String.valueOf(id)).append("\r\n").toString());
			s.out.write(new StringBuffer().append("System: ").append(String.valueOf(systemNumber)).append("\r\n").toString());
			s.out.write(new StringBuffer().append("Speed: ").append(String.valueOf(speed)).append("\r\n").toString());
			s.out.write(new StringBuffer().append("Number: ").append(String.valueOf(cameraNumber)).append("\r\n").toString());
			s.out.write(new StringBuffer().append("Time: ").append(timeString).append("\r\n").toString());
			s.out.write(new StringBuffer().append("Action: ").append(String.valueOf(action)).append("\r\n\r\n").toString());
			s.out.flush();

			archiveThread = new Thread(this, new StringBuffer().append("ArchiveViewer").append(String.valueOf(id)).toString());
			archiveThread.start();

		} catch (Exception e) {
			System.out.println(new StringBuffer().append("ArchiveViewer.startImageThread() exception: ").append(e).toString());
		}
	}

	/**
	 * Sets the stop flag so socketReceive leaves its loop, then interrupts and drops the receiver
	 * thread. The NullPointerException catch covers the case where no thread was ever started.
	 * Errors from closing the socket are ignored.
	 */
	private void stopImageThread() {
		if (s != null)
			s.stop();
		imageThreadStop = true;
		try {
			archiveThread.interrupt();
			archiveThread = null;
		} catch (NullPointerException e) {
		}
		try {
			s.close();
		} catch (Exception e) {
		}
		System.gc();

	}

	@Override
	public void run() {
		socketReceive();
	}

	/**
	 * Each chunk from collectData is wrapped in a fresh stream and parsed as one reply. The loop
	 * checks imageThreadStop before each read, so a stop ends it after the current parseData
	 * returns.
	 */
	private void socketReceive() {
		while (!imageThreadStop) {
			parseData(new DataInputStream(new ByteArrayInputStream(s.collectData())));
		}
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		Object item = e.getSource();
		try {
			if (item == rewind) {
				action = 2;
				startImageThread();
			}
			if (item == backStep) {
				action = 3;
				startImageThread();
			}
			if (item == backPlay) {
				// Continuous play in either direction locks every control except stop until the
				// user stops it or the server sends code 1 or 2.
				disableButtons(true);
				action = 4;
				startImageThread();
			}
			// Stop ends the current stream, unlocks the controls, then sends action 5 on a new
			// connection and closes that connection at once.
			if (item == stop) {
				stopImageThread();
				disableButtons(false);
				action = 5;
				startImageThread();
				stopImageThread();
			}
			if (item == play) {
				disableButtons(true);
				action = 6;
				startImageThread();
			}
			if (item == forwardStep) {
				action = 7;
				startImageThread();
			}
			if (item == fastForward) {
				action = 8;
				startImageThread();
			}
			if (item == search) {
				action = 9;
				startImageThread();
			}
			// The first press starts recording on its own thread. The second press clears
			// recState, and the next ImageSourceStream.read sees that and ends the movie.
			if (item == rec) {
				if (!recState) {
					startMovieThread();
				} else {
					disableButtons(false);
					rec.setIcon(new ImageIcon(getClass().getResource("/images/Rec_Up.gif")));
					rec.setToolTipText("Запись видео");
					recState = false;
				}
			}
			if (item instanceof JMenuItem) {
				String str = ((JMenuItem) item).getText();

				if (str.equalsIgnoreCase("Сохранить кадр")) {
					topPanel.frameSave(this.getTitle());
				}
				if (str.equalsIgnoreCase("Распечатать кадр")) {
					// The print caption uses the timeString field, which parseData set from the
					// last frame shown.
					topPanel.setTimeString(new StringBuffer().append("Камера № ").append(String.valueOf(cameraNumber)).append(" ").append(timeString).toString());
					PrinterJob pjob = PrinterJob.getPrinterJob();
					PageFormat pf = new PageFormat();
					pf.setOrientation(PageFormat.PORTRAIT);
					Paper p = new Paper();
					// Paper of 630x891 points with a 600x850 printable area offset 10 points from
					// the top-left corner.
					p.setSize(630, 891);
					p.setImageableArea(10, 10, 600, 850);
					pf.setPaper(p);
					pjob.setPrintable(topPanel, pf);
					if (pjob.printDialog())
						pjob.print();
				}
				if (str.equalsIgnoreCase("Параметры фильмирования")) {
					new MovieOptions(this);
				}
			}
		} catch (Exception ex) {
			System.out.println(new StringBuffer().append("ArchiveViewer.actionPerformed() exception: ").append(ex).toString());
		}
	}

	/**
	 * Lays out the eight transport buttons in columns 0 to 7 of row 0, with the speed slider
	 * across all eight columns in row 1. An exception while building stops adding the remaining
	 * controls and is ignored.
	 */
	private void createButtons(JToolBar bar) {
		Dimension d = new Dimension(23, 23);
		bar.setLayout(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();

		try {
			c.gridx = 0;
			c.gridy = 0;
			c.weightx = 0.0;
			c.weighty = 1.0;
			rewind = new JButton(new ImageIcon(this.getClass().getResource("/images/Archive_L2.gif")));
			rewind.setToolTipText("Перемотать в начало");
			rewind.setMinimumSize(d);
			rewind.setMaximumSize(d);
			rewind.setPreferredSize(d);
			rewind.addActionListener(this);
			bar.add(rewind, c);
			c.gridx = 1;
			backStep = new JButton(new ImageIcon(this.getClass().getResource("/images/Archive_L1.gif")));
			backStep.setToolTipText("Один кадр назад");
			backStep.addActionListener(this);
			backStep.setMinimumSize(d);
			backStep.setMaximumSize(d);
			backStep.setPreferredSize(d);
			bar.add(backStep, c);
			c.gridx = 2;
			backPlay = new JButton(new ImageIcon(this.getClass().getResource("/images/Archive_L.gif")));
			backPlay.setToolTipText("Воспроизведение назад");
			backPlay.addActionListener(this);
			backPlay.setMinimumSize(d);
			backPlay.setMaximumSize(d);
			backPlay.setPreferredSize(d);
			bar.add(backPlay, c);
			c.gridx = 3;
			stop = new JButton(new ImageIcon(this.getClass().getResource("/images/Archive_S.gif")));
			stop.setToolTipText("Стоп");
			stop.addActionListener(this);
			stop.setMinimumSize(d);
			stop.setMaximumSize(d);
			stop.setPreferredSize(d);
			bar.add(stop, c);
			c.gridx = 4;
			play = new JButton(new ImageIcon(this.getClass().getResource("/images/Archive_R.gif")));
			play.setToolTipText("Воспроизведение");
			play.addActionListener(this);
			play.setMinimumSize(d);
			play.setMaximumSize(d);
			play.setPreferredSize(d);
			bar.add(play, c);
			c.gridx = 5;
			forwardStep = new JButton(new ImageIcon(this.getClass().getResource("/images/Archive_R1.gif")));
			forwardStep.setToolTipText("Один кадр вперед");
			forwardStep.addActionListener(this);
			forwardStep.setMinimumSize(d);
			forwardStep.setMaximumSize(d);
			forwardStep.setPreferredSize(d);
			bar.add(forwardStep, c);
			c.gridx = 6;
			fastForward = new JButton(new ImageIcon(this.getClass().getResource("/images/Archive_R2.gif")));
			fastForward.setToolTipText("Перемотать в конец");
			fastForward.addActionListener(this);
			fastForward.setMinimumSize(d);
			fastForward.setMaximumSize(d);
			fastForward.setPreferredSize(d);
			bar.add(fastForward, c);
			c.gridx = 7;
			rec = new JButton(new ImageIcon(getClass().getResource("/images/Rec_Up.gif")));
			rec.setToolTipText("Запись видео");
			rec.addActionListener(this);
			rec.setMinimumSize(d);
			rec.setMaximumSize(d);
			rec.setPreferredSize(d);
			bar.add(rec, c);
			c.gridx = 0;
			c.gridy = 1;
			c.gridwidth = 8;
			c.weighty = 0.0;
			// Range 1 to 39, starting at 20; the value is sent as "Speed:" with each request.
			slider = new JSlider(JSlider.HORIZONTAL, 1, 39, 20);
			slider.setMajorTickSpacing(5);
			slider.setMinorTickSpacing(1);
			slider.setPaintTicks(false);
			slider.setPaintLabels(false);
			slider.setToolTipText("Скорость просмотра записи");
			bar.add(slider, c);
		} catch (Exception e) {
		}
	}

	/**
	 * Stop is always set opposite to the rest. With true only stop is enabled, which is the
	 * playing state; with false everything except stop is enabled.
	 */
	private void disableButtons(boolean disable) {
		rewind.setEnabled(!disable);
		backStep.setEnabled(!disable);
		backPlay.setEnabled(!disable);
		stop.setEnabled(disable);
		play.setEnabled(!disable);
		forwardStep.setEnabled(!disable);
		fastForward.setEnabled(!disable);
		rec.setEnabled(!disable);
		search.setEnabled(!disable);
		fileMenu.setEnabled(!disable);
		tweakMenu.setEnabled(!disable);
		slider.setEnabled(!disable);
	}

	/**
	 * Builds a spinner that starts at the current time and steps by seconds, with limits 100 years
	 * before and after. The shared calendar is moved -100 and then +200 years to compute those
	 * limits, and is then reset to the start time. That leaves it holding "now" for the first
	 * non-search request.
	 */
	private JSpinner createDateTimePicker() {
		Dimension d = new Dimension(140, 50);
		Date initDate;
		Date earliestDate;
		Date latestDate;

		calendar = Calendar.getInstance();
		initDate = calendar.getTime();
		calendar.add(Calendar.YEAR, -100);
		earliestDate = calendar.getTime();
		calendar.add(Calendar.YEAR, +200);
		latestDate = calendar.getTime();

		spin = new JSpinner(new SpinnerDateModel(initDate, earliestDate, latestDate, Calendar.SECOND));
		JSpinner.DateEditor editor = new JSpinner.DateEditor(spin, "dd.MM.yyyy HH:mm:ss");
		spin.setEditor(editor);
		calendar.setTime(initDate);

		spin.setMinimumSize(d);
		spin.setMaximumSize(d);
		spin.setPreferredSize(d);
		spin.setSize(d);

		return spin;
	}

	/**
	 * Reads one reply whose ints are little-endian, so each readInt is byte-reversed. Bytes 0-17
	 * are skipped, and bytes 18-45 hold year, month (1-based), day, hour, minute, second and
	 * millisecond. Bytes 46-53 are skipped, bytes 54-57 hold the return code, bytes 58-61 hold the
	 * image length for codes 0-2, and the JPEG starts at byte 62. An empty reply changes nothing
	 * but still sets newImage.
	 */
	private void parseData(DataInputStream is) {

		DateFormat df = DateFormat.getDateTimeInstance();

		try {
			if (is.available() > 0) {
				is.skip(18);
				int year = Integer.reverseBytes(is.readInt());
				int month = Integer.reverseBytes(is.readInt());
				int day = Integer.reverseBytes(is.readInt());
				int hour = Integer.reverseBytes(is.readInt());
				int min = Integer.reverseBytes(is.readInt());
				int sec = Integer.reverseBytes(is.readInt());
				int millis = Integer.reverseBytes(is.readInt());

				// remember the frame time as the starting point of the next request
				calendar.set(year, month - 1, day, hour, min, sec);
				calendar.set(Calendar.MILLISECOND, millis);

				is.skip(8);
				int returnCode = Integer.reverseBytes(is.readInt());

				if (returnCode == 0 || returnCode == 1 || returnCode == 2) {

					byte[] buf;
					int imageLength = Integer.reverseBytes(is.readInt());
					// Codes 1 and 2 end playback or recording. The stream is stopped, controls come
					// back and the record button returns to its idle icon and tooltip, which makes
					// the next read() report end of media.
					if (returnCode == 1 || returnCode == 2) {
						stopImageThread();
						disableButtons(false);
						rec.setIcon(new ImageIcon(this.getClass().getResource("/images/Rec_Up.gif")));
						rec.setToolTipText("Запись видео");
						rec.setEnabled(true);
						recState = false;
					}
					// A frame is shown only when its length is positive and fits in the bytes
					// left; otherwise the reply updates the time but leaves the picture as it was.
					if (imageLength > 0 && imageLength <= is.available()) {
						is.read(buf = new byte[imageLength], 0, imageLength);
						// JAI decodes the JPEG from memory, and the panel receives the RenderedOp.
						ByteArraySeekableStream stream = new ByteArraySeekableStream(buf);
						RenderedOp image = JPEGDescriptor.create(stream, null);
						topPanel.set(image);
						timeString = df.format(calendar.getTime());
						this.setTitle(new StringBuffer().append("Просмотр записей камеры №").append(String.valueOf(cameraNumber)).append(" за ").append(timeString).toString());
					}
				} else if (returnCode == 3) {
					// Codes 3, 4 and 5 show a fixed GIF fetched from the same protocol, host and
					// port parsed in the constructor. Other codes change nothing.
					topPanel.set(ImageIO.read(new URL(prot, host, port, "/BrokenArchive.gif")));
				} else if (returnCode == 4) {
					topPanel.set(ImageIO.read(new URL(prot, host, port, "/NoImageData.gif")));
				} else if (returnCode == 5) {
					topPanel.set(ImageIO.read(new URL(prot, host, port, "/UncompressedData.gif")));
				}
			}
		} catch (Exception e) {
			System.out.println(new StringBuffer().append("ArchiveViewer.parseData exception: ").append(e).toString());
		}
		// Rewind, single steps, seek-to-end and search each want exactly one frame, so the
		// connection is closed after the first reply. Continuous play (4, 6) keeps reading until
		// stopped or ended by code 1 or 2.
		if (action == 2 || action == 3 || action == 7 || action == 8 || action == 9) {
			stopImageThread();
			// The record button's tooltip is the recording check here; while recording, the
			// controls stay locked.
			if (rec.getToolTipText().equalsIgnoreCase("Запись видео"))
				disableButtons(false);
		}
		newImage = true;
	}

	/**
	 * Recording runs on a new thread named "MovieCreator" plus the ID, so the event handler
	 * returns at once.
	 */
	private void startMovieThread() {
		new Thread(new Movie(this), new StringBuffer().append("MovieCreator").append(String.valueOf(id)).toString()).start();
	}

	/**
	 * Writes an AVI file from frames pulled one by one from the viewer. waitSync and
	 * stateTransitionOK connect controllerUpdate to waitForState, and waitFileSync, fileDone and
	 * fileSuccess connect dataSinkUpdate to waitForFileDone.
	 */
	private static class Movie implements ControllerListener, DataSinkListener, Runnable {
		MediaLocator ml;
		Object waitSync;
		boolean stateTransitionOK;
		Object waitFileSync;
		boolean fileDone;
		boolean fileSuccess;
		final ArchiveViewer viewer;

		private Movie(ArchiveViewer viewer) {
			this.viewer = viewer;
			waitSync = new Object();
			stateTransitionOK = true;
			waitFileSync = new Object();
			fileDone = false;
			fileSuccess = true;
		}

		@Override
		public void run() {
			JFileChooser fc = new JFileChooser();
			SimpleFileFilter aviFilter = new SimpleFileFilter("avi", "Файлы видео Windows");
			fc.addChoosableFileFilter(aviFilter);
			fc.setAcceptAllFileFilterUsed(false);
			fc.setDialogTitle("Сохранение видео");
			fc.setSelectedFile(new File("Movie"));
			if (fc.showSaveDialog(viewer.topPanel) == JFileChooser.APPROVE_OPTION) {
				viewer.disableButtons(true);
				// disableButtons(true) would leave only stop enabled, so stop is disabled and rec
				// is enabled again, leaving rec as the one way to end recording.
				viewer.stop.setEnabled(false);
				viewer.rec.setEnabled(true);
				try {
					viewer.rec.setIcon(new ImageIcon(this.getClass().getResource("/images/Rec_Down.gif")));
				} catch (Exception e) {
				}
				viewer.rec.setToolTipText("Остановить запись");
				viewer.recState = true;
				// strip an extension from the file name only, not from folder names
				String selectedPath = fc.getSelectedFile().getAbsolutePath();
				int dot = selectedPath.lastIndexOf('.');
				if (dot > selectedPath.lastIndexOf(File.separatorChar))
					selectedPath = selectedPath.substring(0, dot);
				// For example, ".../clip.mov" becomes ".../clip.avi", while a dot that only
				// appears in a folder name, as in ".../a.b/Movie", is kept and ".avi" is appended.
				String filePath = new StringBuffer().append(selectedPath).append(".avi").toString();
				ContentDescriptor cd = new ContentDescriptor(FileTypeDescriptor.MSVIDEO);
				ml = new MediaLocator(new StringBuffer().append("file:").append(filePath).toString());
				try {
					// The size matches the 768x576 frames that ImageSourceStream produces. The
					// frame rate is read once here, so a change made in MovieOptions during
					// recording takes effect only for the next movie.
					writeMovie(768, 576, viewer.frameRate, ml, cd);
				} catch (NullPointerException e) {
					System.out.println("Couldn`t create MediaLocator");
				}
			}
		}

		/**
		 * Runs the standard JMF sequence: create a processor over the pull source, configure it,
		 * set the output type, choose the first format the only track supports, realize it, open a
		 * sink and start both. It then blocks until the sink reports end of stream or an error. It
		 * returns false at the first step that fails and true once the file is closed.
		 */
		private boolean writeMovie(int width, int height, int frameRate, MediaLocator outML, ContentDescriptor cd) {

			ImageDataSource ids = new ImageDataSource(this, width, height, frameRate);

			Processor p;

			try {
				p = Manager.createProcessor(ids);
			} catch (Exception e) {
				System.out.println(new StringBuffer().append("Yikes!  Cannot create a processor from the data source ").append(e).toString());
				return false;
			}

			p.addControllerListener(this);

			// Put the Processor into configured state so we can set
			// some processing options on the processor.
			p.configure();
			// waitForState returns false when a ResourceUnavailableEvent arrived instead of the
			// configure completion.
			if (!waitForState(p, Processor.Configured)) {
				System.out.println("Failed to configure the processor.");
				return false;
			}

			// Set the output content descriptor of the file to write.
			p.setContentDescriptor(cd);

			// Query for the processor for supported formats.
			// Then set it on the processor.
			TrackControl tcs[] = p.getTrackControls();
			Format f[] = tcs[0].getSupportedFormats();

			if (f == null || f.length <= 0) {
				System.out.println(new StringBuffer().append("The mux does not support the input format: ").append(tcs[0].getFormat()).toString());
				return false;
			}

			tcs[0].setFormat(f[0]);

			// We are done with programming the processor.  Let's just
			// realize it.
			p.realize();
			if (!waitForState(p, Processor.Realized)) {
				System.out.println("Failed to realize the processor.");
				return false;
			}

			// Now, we'll need to create a DataSink.
			DataSink dsink;
			if ((dsink = createDataSink(p, outML)) == null) {
				System.out.println(new StringBuffer().append("Failed to create a DataSink for the given output MediaLocator: ").append(outML).toString());
				return false;
			}

			dsink.addDataSinkListener(this);

			// OK, we can now start the actual transcoding.
			try {
				p.start();
				dsink.start();
			} catch (IOException e) {
				System.out.println("I/O error during processing");
				return false;
			}

			// Wait for EndOfStream event.
			waitForFileDone();

			// Cleanup.
			try {
				dsink.close();
			} catch (Exception e) {
			}
			p.removeControllerListener(this);

			// Write time units
			if (cd.getContentType().equalsIgnoreCase(FileTypeDescriptor.MSVIDEO))
				setFrameRate(outML, frameRate);
			return true;
		}

		/**
		 * Writes two little-endian ints at byte offset 128: the scale 1000 / frameRate, then 1000,
		 * so 1000 divided by the scale gives frames per second. For 10 fps the scale is 100 and
		 * the rate is exactly 10. For 3 fps integer division gives 333, which is about 3.003.
		 * Failures are ignored. getRemainder gives the path after "file:".
		 */
		private void setFrameRate(MediaLocator ml, int frameRate) {
			try {
				int scale = 1000 / frameRate;
				RandomAccessFile f = new RandomAccessFile(ml.getRemainder(), "rw");
				f.seek(128);
				f.writeInt(Integer.reverseBytes(scale));
				f.writeInt(Integer.reverseBytes(1000));
				f.close();
			} catch (Exception e) {
			}
		}

		/**
		 * Returns an opened sink writing the processor's output to outML, or null if the processor
		 * has no output or the sink cannot be created or opened.
		 */
		private DataSink createDataSink(Processor p, MediaLocator outML) {
			DataSource ds;
			if ((ds = p.getDataOutput()) == null) {
				System.out.println("Something is really wrong: the processor does not have an output DataSource");
				return null;
			}
			try {
				DataSink dsink = Manager.createDataSink(ds, outML);
				dsink.open();
				return dsink;
			} catch (Exception e) {
				System.out.println(new StringBuffer().append("Cannot create the DataSink: ").append(e).toString());
				return null;
			}
		}

		/**
		 * Blocks until the processor reaches the requested state or a ResourceUnavailableEvent
		 * clears stateTransitionOK. The JMF state constants rise as a controller advances, which
		 * is why "<" works here. An interrupt ends the wait and returns the flag as it stands.
		 */
		private boolean waitForState(Processor p, int state) {
			synchronized (waitSync) {
				try {
					while (p.getState() < state && stateTransitionOK) {
						waitSync.wait();
					}
				} catch (Exception e) {
				}
			}
			return stateTransitionOK;
		}

		public void controllerUpdate(ControllerEvent evt) {
			if (evt instanceof ConfigureCompleteEvent || evt instanceof RealizeCompleteEvent || evt instanceof PrefetchCompleteEvent) {
				synchronized (waitSync) {
					stateTransitionOK = true;
					waitSync.notifyAll();
				}
			} else if (evt instanceof ResourceUnavailableEvent) {
				synchronized (waitSync) {
					stateTransitionOK = false;
					waitSync.notifyAll();
				}
			} else if (evt instanceof EndOfMediaEvent) {
				// At end of media the processor is stopped and closed; the file itself is finished
				// through the sink's EndOfStreamEvent.
				evt.getSourceController().stop();
				evt.getSourceController().close();
			}
		}

		/**
		 * Returns false only if a DataSinkErrorEvent arrived; an interrupt ends the wait and
		 * returns the value as it stands.
		 */
		private boolean waitForFileDone() {
			synchronized (waitFileSync) {
				try {
					while (!fileDone) {
						waitFileSync.wait();
					}
				} catch (Exception e) {
				}
			}
			return fileSuccess;
		}

		public void dataSinkUpdate(DataSinkEvent evt) {
			if (evt instanceof EndOfStreamEvent) {
				synchronized (waitFileSync) {
					fileDone = true;
					waitFileSync.notifyAll();
				}
			} else if (evt instanceof DataSinkErrorEvent) {
				synchronized (waitFileSync) {
					fileDone = true;
					fileSuccess = false;
					waitFileSync.notifyAll();
				}
			}
		}

		/**
		 * A one-stream raw source whose frames come from the viewer on demand, so connect, start
		 * and stop do nothing and the duration is unknown.
		 */
		private static class ImageDataSource extends PullBufferDataSource {
			ImageSourceStream streams[];
			final Movie movie;

			public ImageDataSource(Movie movie, int width, int height, int frameRate) {
				super();
				this.movie = movie;
				streams = new ImageSourceStream[1];
				streams[0] = new ImageSourceStream(width, height, frameRate);
			}

			public void setLocator(MediaLocator source) {
			}

			public MediaLocator getLocator() {
				return null;
			}

			public String getContentType() {
				return ContentDescriptor.RAW;
			}

			public PullBufferStream[] getStreams() {
				return streams;
			}

			public void connect() throws IOException {
			}

			public void disconnect() {
			}

			public void start() throws IOException {
			}

			public void stop() throws IOException {
			}

			public Object getControl(String name) {
				return null;
			}

			public Object[] getControls() {
				return new Object[0];
			}

			public Time getDuration() {
				return DURATION_UNKNOWN;
			}

			/**
			 * Produces MJPG frames at the fixed size and frame rate given to the constructor.
			 * ended turns true only after the end-of-media buffer has been sent.
			 */
			class ImageSourceStream implements PullBufferStream {
				int width;
				int height;
				VideoFormat format;
				int nextImage = 0;
				boolean ended = false;

				public ImageSourceStream(int width, int height, int frameRate) {
					this.width = width;
					this.height = height;

					format = new VideoFormat(VideoFormat.MJPG, new Dimension(width, height), Format.NOT_SPECIFIED, Format.byteArray, frameRate);
				}

				public boolean willReadBlock() {
					return false;
				}

				public void read(Buffer buf) throws IOException {

					// Once recording is off, an empty end-of-media buffer finishes the stream. The
					// data sink then raises EndOfStreamEvent, which lets writeMovie close the file.
					if (!movie.viewer.recState) {
						buf.setEOM(true);
						buf.setOffset(0);
						buf.setLength(0);
						ended = true;
						return;
					} else {
						// Each pull sends a forward-step request. parseData stops that stream
						// after one reply, so every read advances the archive by one frame.
						movie.viewer.action = 7;
						movie.viewer.startImageThread();

						// Polls every 20 ms until parseData sets newImage or recording is switched
						// off. In the second case the loop ends and the frame currently on the
						// panel is encoded, and the next read returns end of media.
						while (!movie.viewer.newImage && movie.viewer.recState) {
							try {
								Thread.sleep(20);
							} catch (Exception e) {
							}
						}

						// Every frame is scaled to the same 768x576 size as the VideoFormat built
						// for writeMovie, and the camera and frame time are stamped in the corner.
						BufferedImage tbImage = new BufferedImage(768, 576, movie.viewer.topPanel.getImage().getType());
						Graphics2D g2d = tbImage.createGraphics();
						g2d.drawImage(movie.viewer.topPanel.getImage(), 0, 0, 768, 576, movie.viewer.topPanel);
						g2d.drawString(new StringBuffer().append("Камера № ").append(String.valueOf(movie.viewer.cameraNumber)).append(" ").append(movie.viewer.timeString).toString(), 20, 20);

						ByteArrayOutputStream out = new ByteArrayOutputStream();
						ImageIO.write(tbImage, "JPEG", out);
						// Each frame is a full JPEG marked as a key frame, so no frame depends on
						// another.
						buf.setData(out.toByteArray());
						buf.setOffset(0);
						buf.setLength(out.size());
						buf.setFormat(format);
						buf.setFlags(buf.getFlags() | Buffer.FLAG_KEY_FRAME);
						// Clearing the flag makes the next read wait for a new reply instead of
						// reusing this frame.
						movie.viewer.newImage = false;
					}
				}

				public Format getFormat() {
					return format;
				}

				public ContentDescriptor getContentDescriptor() {
					return new ContentDescriptor(ContentDescriptor.RAW);
				}

				/**
				 * Returns 0 for the length, since the number of frames is not known until
				 * recording stops.
				 */
				public long getContentLength() {
					return 0;
				}

				public boolean endOfStream() {
					return ended;
				}

				public Object[] getControls() {
					return new Object[0];
				}

				public Object getControl(String type) {
					return null;
				}
			}
		}
	}

	// Movie options class
	private static class MovieOptions extends JDialog implements ActionListener {
		private static final long serialVersionUID = 1L;
		private JButton okButton;
		private JSlider frameRatePerSecond;
		final ArchiveViewer viewer;

		public MovieOptions(ArchiveViewer viewer) {
			this.viewer = viewer;
			this.setSize(220, 120);
			this.setTitle("Параметры фильмирования");
			this.setResizable(false);
			this.setLocationRelativeTo(getParent());
			this.setLayout(new GridBagLayout());
			GridBagConstraints c = new GridBagConstraints();

			JLabel l = new JLabel("Частота кадров в фильме (к/с)");
			c.gridx = 1;
			c.gridy = 1;
			c.weighty = 0.0;
			c.anchor = GridBagConstraints.FIRST_LINE_START;
			c.fill = GridBagConstraints.NONE;
			add(l, c);

			// The slider allows 0 to 25 and starts at the current rate; 0 is raised to 1 on OK.
			frameRatePerSecond = new JSlider(JSlider.HORIZONTAL, 0, 25, viewer.frameRate);
			frameRatePerSecond.setMajorTickSpacing(10);
			frameRatePerSecond.setMinorTickSpacing(1);
			frameRatePerSecond.setPaintTicks(true);
			frameRatePerSecond.setPaintLabels(true);
			c.gridy = 2;
			add(frameRatePerSecond, c);

			okButton = new JButton("OK");
			okButton.addActionListener(this);
			c.gridy = 3;
			c.anchor = GridBagConstraints.SOUTH;
			add(okButton, c);
			this.setVisible(true);
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			Object item = e.getSource();
			if (item == okButton) {
				viewer.frameRate = frameRatePerSecond.getValue();
				// Keeps frameRate at 1 or more, so setFrameRate's 1000 / frameRate never divides
				// by zero.
				if (viewer.frameRate < 1)
					viewer.frameRate = 1;
				this.dispose();
				try {
					this.finalize();
				} catch (Throwable e1) {
				}
			}
		}
	}

	/**
	 * Ties the archive session to the window: the first search request is sent on open, and the
	 * server is told the session is over on close.
	 */
	private static class CustomWindowListener extends WindowAdapter {

		final ArchiveViewer viewer;

		private CustomWindowListener(ArchiveViewer viewer) {
			this.viewer = viewer;
		}

		@Override
		public void windowOpened(WindowEvent event) {
			viewer.disableButtons(true);
			viewer.action = 9;
			viewer.startImageThread();
			System.gc();
		}

		@Override
		public void windowClosing(WindowEvent event) {
			viewer.stopImageThread();
			viewer.action = 1000;
			try {
				viewer.s = new ProxySocket(viewer.connectString, "9");
				viewer.s.out.write(new StringBuffer().append("ID: ").append(String.valueOf(viewer.id)).append("\r\n").toString());
				viewer.s.out.write(new StringBuffer().append("Number: ").append(String.valueOf(viewer.cameraNumber)).append("\r\n").toString());
				viewer.s.out.write(new StringBuffer().append("Action: ").append(String.valueOf(viewer.action)).append("\r\n\r\n").toString());
				viewer.s.out.flush();
				viewer.s.close();
			} catch (Exception e) {
			}
		}

		@Override
		public void windowClosed(WindowEvent event) {
			try {
				this.finalize();
			} catch (Throwable e) {
			}
		}
	}
}
