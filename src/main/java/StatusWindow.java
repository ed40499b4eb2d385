/*
 * Builds an always-on-top dialog that sums up four equipment groups of a site (backup power, TV
 * surveillance, alarm sensors, computer equipment) in a grid, fed from the component arrays of the
 * given TyphoonWindow objects. The constructor counts matching component classes once and writes
 * fixed inventory text, so later only the four status text areas change. run() polls each
 * component's getStatus() every two seconds and passes the result to the parseStatus overload for
 * its 2D or 3D class. That method either appends a red fault line and starts an AlertWindow
 * thread, or removes the device's lines and falls back to a green "Состояние - норма". The print
 * menu item renders all eight text areas onto one page through print(), and run() must be started
 * only after construction because it reads the window field the constructor assigns last.
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterJob;
import java.text.DateFormat;
import java.util.Calendar;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Runnable so the status polling can run on its own thread, Printable so a PrinterJob can call
 * back into print(), and ActionListener for its own "Печать" menu item.
 */
public class StatusWindow extends JDialog implements Runnable, Printable,
		ActionListener {

	private static final long serialVersionUID = 1L;

	/**
	 * Assigned at the very end of the constructor, so it is null until construction finishes;
	 * run() iterates it on every pass.
	 */
	private TyphoonWindow[] window;
	/**
	 * The four status areas start as "Нет данных" and are rewritten only by parseStatus: one line
	 * per faulty device (its tooltip text), or the single line "Состояние - норма".
	 */
	private JTextArea upsStatus;
	private JTextArea camStatus;
	private JTextArea sensStatus;
	private JTextArea remStatus;
	/**
	 * The four inventory areas are filled once in the constructor and never change afterwards;
	 * print() still reads them every time.
	 */
	private JTextArea upsCount;
	private JTextArea camCount;
	private JTextArea sensCount;
	private JTextArea remCount;
	/**
	 * Used only in the printed page title.
	 */
	private String name;
	/**
	 * Scratch counter reused by every counting loop in the constructor; it is reset to 0 before
	 * each count.
	 */
	private int count;
	/**
	 * Volatile so a setStop call from another thread is seen by the loop in run() without further
	 * synchronization.
	 */
	private volatile boolean stop = false;

	/**
	 * Fills the grid in row order: label panel, inventory area, status area for each of the four
	 * groups, giving exactly the 12 cells of the 4x3 GridLayout. Adding or removing a cell shifts
	 * every later one into the wrong row.
	 */
	public StatusWindow(TyphoonWindow[] window, String name) {

		Font font = new Font("myFont", Font.BOLD, 12);

		this.name = name;

		this.setTitle("Состояние объекта");
		this.setLocationByPlatform(true);
		this.setSize(900, 600);
		this.setAlwaysOnTop(true);
		this.getContentPane().setBackground(Color.LIGHT_GRAY);
		// Closing only hides the dialog; the alarm branches in parseStatus call setVisible(true)
		// to bring it back when a new fault appears.
		this.setDefaultCloseOperation(HIDE_ON_CLOSE);

		JMenuBar menuBar = new JMenuBar();
		JMenu menu = new JMenu("Файл");
		JMenuItem menuItem = new JMenuItem("Печать");
		// The dialog is its own listener; actionPerformed tells this item apart by its text.
		menuItem.addActionListener(this);
		menu.add(menuItem);
		menuBar.add(menu);
		setJMenuBar(menuBar);

		// Four rows by three columns, with a 5-pixel gap horizontally and vertically.
		setLayout(new GridLayout(4, 3, 5, 5));

		JLabel label = new JLabel("Система резервного питания");
		JPanel panel = new JPanel();
		// A default GridBagConstraints places the single label centred in its panel; the same
		// instance is reused for all four labels.
		GridBagConstraints constraints = new GridBagConstraints();
		panel.setLayout(new GridBagLayout());
		panel.add(label, constraints);
		add(panel);

		// Each count loop walks index j from 0 up to componentCount, reading components2D for a 2D
		// window and components3D for a 3D window. Example: two 2D windows holding 3 UPS2D in
		// total and one 3D window holding 1 UPS3D give count 4.
		upsCount = new JTextArea("Установлено:\r\n");
		count = 0;
		for (int i = 0; i < window.length; i++) {
			for (int j = 0; j < window[i].componentCount; j++) {
				if ((window[i] instanceof TyphoonWindow2D)
						&& (window[i].components2D[j] instanceof UPS2D))
					count = count + 1;
				if ((window[i] instanceof TyphoonWindow3D)
						&& (window[i].components3D[j] instanceof UPS3D))
					count = count + 1;
			}
		}
		// With no UPS found the area keeps only its header plus "Нет данных"; otherwise the count
		// and a fixed type line are added.
		if (count > 0) {
			upsCount.append(new StringBuffer(
					"Источники бесперебойного питания - ").append(
					String.valueOf(count)).append("\r\n").toString());
			upsCount.append("Тип - APC Smart UPS\r\n");
		} else
			upsCount.append("Нет данных\r\n");
		upsCount.setFont(font);
		upsCount.setFocusable(false);
		JScrollPane scroller = new JScrollPane(upsCount);
		add(scroller);

		// Every status area starts with the "Нет данных" placeholder, which parseStatus looks for
		// and replaces on the first status it handles.
		upsStatus = new JTextArea("Нет данных\r\n");
		upsStatus.setFont(font);
		upsStatus.setFocusable(false);
		scroller = new JScrollPane(upsStatus);
		add(scroller);

		label = new JLabel("Система телевизионного наблюдения");
		panel = new JPanel();
		panel.setLayout(new GridBagLayout());
		panel.add(label, constraints);
		add(panel);

		camCount = new JTextArea("Установлено:\r\n");
		count = 0;
		for (int i = 0; i < window.length; i++) {
			for (int j = 0; j < window[i].componentCount; j++) {
				if ((window[i] instanceof TyphoonWindow2D)
						&& (window[i].components2D[j] instanceof Camera2D))
					count = count + 1;
				if ((window[i] instanceof TyphoonWindow3D)
						&& (window[i].components3D[j] instanceof Camera3D))
					count = count + 1;
			}
		}
		// The OPU and monitor counts are only computed and listed when at least one camera was
		// counted; with zero cameras the area shows just "Нет данных".
		if (count > 0) {
			camCount.append(new StringBuffer("Телевизионные камеры - ").append(
					String.valueOf(count)).append("\r\n").toString());
			// Reset before reusing count, so the OPU number does not include the camera total.
			count = 0;
			for (int i = 0; i < window.length; i++) {
				for (int j = 0; j < window[i].componentCount; j++) {
					if ((window[i] instanceof TyphoonWindow2D)
							&& (window[i].components2D[j] instanceof OPU2D))
						count = count + 1;
					if ((window[i] instanceof TyphoonWindow3D)
							&& (window[i].components3D[j] instanceof OPU3D))
						count = count + 1;
				}
			}
			// The double line break leaves a blank line between the camera breakdown and the
			// monitor line.
			camCount.append(new StringBuffer("Из них:\r\n")
					.append("Камеры на опорно-поворотных устройствах - ")
					.append(String.valueOf(count)).append("\r\n\r\n")
					.toString());
			// Reset again before the monitor count, for the same reason.
			count = 0;
			for (int i = 0; i < window.length; i++)
				for (int j = 0; j < window[i].componentCount; j++) {
					if ((window[i] instanceof TyphoonWindow2D)
							&& (window[i].components2D[j] instanceof Monitor2D))
						count = count + 1;
					if ((window[i] instanceof TyphoonWindow3D)
							&& (window[i].components3D[j] instanceof Monitor3D))
						count = count + 1;
				}
			camCount.append(new StringBuffer("Телевизионные мониторы - ")
					.append(String.valueOf(count)).append("\r\n").toString());
		} else
			camCount.append("Нет данных\r\n");
		camCount.setFont(font);
		camCount.setFocusable(false);
		scroller = new JScrollPane(camCount);
		add(scroller);

		camStatus = new JTextArea("Нет данных\r\n");
		camStatus.setFont(font);
		camStatus.setFocusable(false);
		scroller = new JScrollPane(camStatus);
		add(scroller);

		label = new JLabel("Система охранной сигнализации");
		panel = new JPanel();
		panel.setLayout(new GridBagLayout());
		panel.add(label, constraints);
		add(panel);

		sensCount = new JTextArea("Установлено:\r\n");
		count = 0;
		for (int i = 0; i < window.length; i++) {
			for (int j = 0; j < window[i].componentCount; j++) {
				if ((window[i] instanceof TyphoonWindow2D)
						&& (window[i].components2D[j] instanceof Sensor2D))
					count = count + 1;
				if ((window[i] instanceof TyphoonWindow3D)
						&& (window[i].components3D[j] instanceof Sensor3D))
					count = count + 1;
			}
		}
		if (count > 0) {
			sensCount.append(new StringBuffer("Датчики охранной сигнализации - ")
					.append(String.valueOf(count)).append("\r\n").toString());
		} else
			sensCount.append("Нет данных\r\n");
		sensCount.setFont(font);
		sensCount.setFocusable(false);
		scroller = new JScrollPane(sensCount);
		add(scroller);

		sensStatus = new JTextArea("Нет данных\r\n");
		sensStatus.setFont(font);
		sensStatus.setFocusable(false);
		scroller = new JScrollPane(sensStatus);
		add(scroller);

		label = new JLabel("Компьютерное оборудование");
		panel = new JPanel();
		panel.setLayout(new GridBagLayout());
		panel.add(label, constraints);
		add(panel);

		remCount = new JTextArea("Установлено:\r\n");
		count = 0;
		for (int i = 0; i < window.length; i++) {
			for (int j = 0; j < window[i].componentCount; j++) {
				if ((window[i] instanceof TyphoonWindow2D)
						&& (window[i].components2D[j] instanceof RemoteSystem2D))
					count = count + 1;
				if ((window[i] instanceof TyphoonWindow3D)
						&& (window[i].components3D[j] instanceof RemoteSystem3D))
					count = count + 1;
			}
		}
		if (count > 0) {
			remCount.append(new StringBuffer(
					"Видеорегистраторы и рабочие места - ").append(
					String.valueOf(count)).append("\r\n").toString());
		} else
			remCount.append("Нет данных\r\n");
		remCount.setFont(font);
		remCount.setFocusable(false);
		scroller = new JScrollPane(remCount);
		add(scroller);

		remStatus = new JTextArea("Нет данных\r\n");
		remStatus.setFont(font);
		remStatus.setFocusable(false);
		scroller = new JScrollPane(remStatus);
		add(scroller);

		// The dialog is shown before the window field is set, so the inventory is visible even if
		// run() has not started.
		this.setVisible(true);

		// Assigned last; a thread running run() before this point would find the field still null.
		this.window = window;
	}

	/**
	 * Passing true makes run() leave its loop at the next check, which happens only at the top of
	 * a pass, so the stop can lag by one pass plus the two-second sleep.
	 */
	protected void setStop(boolean stop) {
		this.stop = stop;
	}

	/**
	 * Prints only when the user confirms the print dialog; any exception from pjob.print() is
	 * caught and ignored, so a failed print leaves no trace in the window.
	 */
	public void actionPerformed(ActionEvent e) {
		Object item = e.getSource();

		if ((item instanceof JMenuItem)
				&& (((JMenuItem) item).getText() == "Печать")) {
			PrinterJob pjob = PrinterJob.getPrinterJob();
			PageFormat pf = new PageFormat();
			// The PageFormat is a fresh default in portrait orientation; print() reads its
			// imageable origin to place the text.
			pf.setOrientation(PageFormat.PORTRAIT);
			pjob.setPrintable(this, pf);
			if (pjob.printDialog()) {
				try {
					pjob.print();
				} catch (Exception ex) {
				}
			}
		}
	}

	/**
	 * Each pass asks every component of every window for its status and routes it to the
	 * parseStatus overload matching the window's class, then sleeps two seconds. An exception
	 * thrown by the sleep is caught and the loop carries on, so only the stop flag ends it.
	 */
	public void run() {
		while (!stop) {
			// The inner bound is componentCount rather than the array length, so entries beyond it
			// are never polled.
			for (int i = 0; i < window.length; i++)
				for (int j = 0; j < window[i].componentCount; j++) {
					// The instanceof test selects which array and which parseStatus overload is
					// used; a window that is neither class is skipped.
					if (window[i] instanceof TyphoonWindow2D)
						parseStatus(window[i].components2D[j],
								window[i].components2D[j].getStatus());
					if (window[i] instanceof TyphoonWindow3D)
						parseStatus(window[i].components3D[j],
								window[i].components3D[j].getStatus());
				}
			try {
				Thread.sleep(2000);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Draws everything on a single page: a bold title with the site name and current date and
	 * time, then for each group a bold-italic heading, its inventory lines and its status lines,
	 * with 12-pixel steps between lines. Example: the title sits at y=10, the first heading at
	 * y=20, and two inventory lines at 32 and 44, after which a 12-pixel gap follows.
	 */
	public int print(Graphics g, PageFormat pf, int pageIndex) {
		Calendar calendar = Calendar.getInstance();
		DateFormat df = DateFormat.getDateTimeInstance();

		int lastY = 0;

		try {
			// Only page 0 exists; the PrinterJob stops asking for pages once NO_SUCH_PAGE comes
			// back.
			if (pageIndex > 0)
				return NO_SUCH_PAGE;
			Graphics2D g2d = (Graphics2D) g;
			// Moves the origin to the printable area so the x=10 and y values are measured from
			// its top-left corner.
			g2d.translate(pf.getImageableX(), pf.getImageableY());
			g2d.setFont(new Font("", Font.BOLD, 14));
			g2d.drawString(new StringBuffer("Состояние аппаратуры объекта ")
					.append(name).append(" на ")
					.append(df.format(calendar.getTime())).toString(), 10,
					lastY += 10);
			g2d.setFont(new Font("", Font.BOLD | Font.ITALIC, 12));
			g2d.drawString("Состояние подсистемы резервного питания", 10,
					lastY += 10);
			g2d.setFont(new Font("", Font.PLAIN, 12));
			// Every text ends with "\r\n", so the last line counted by getLineCount() is empty and
			// the loop stops before it. Subtracting 2 from the line length drops the "\r\n"; for
			// "Установлено:\r\n" the line spans offsets 0 to 14 and 12 characters are drawn.
			for (int i = 0; i < upsCount.getLineCount() - 1; i++) {
				int lineStart = upsCount.getLineStartOffset(i);
				int lineEnd = upsCount.getLineEndOffset(i);
				g2d.drawString(
						upsCount.getText(lineStart, lineEnd - lineStart - 2),
						10, lastY += 12);
			}
			// Adds one empty 12-pixel row between the inventory block and the status block.
			lastY += 12;
			for (int i = 0; i < upsStatus.getLineCount() - 1; i++) {
				int lineStart = upsStatus.getLineStartOffset(i);
				int lineEnd = upsStatus.getLineEndOffset(i);
				g2d.drawString(
						upsStatus.getText(lineStart, lineEnd - lineStart - 2),
						10, lastY += 12);
			}
			lastY += 12;
			g2d.setFont(new Font("", Font.BOLD | Font.ITALIC, 12));
			g2d.drawString("Состояние подсистемы телевизионного наблюдения",
					10, lastY += 10);
			g2d.setFont(new Font("", Font.PLAIN, 12));
			for (int i = 0; i < camCount.getLineCount() - 1; i++) {
				int lineStart = camCount.getLineStartOffset(i);
				int lineEnd = camCount.getLineEndOffset(i);
				g2d.drawString(
						camCount.getText(lineStart, lineEnd - lineStart - 2),
						10, lastY += 12);
			}
			lastY += 12;
			for (int i = 0; i < camStatus.getLineCount() - 1; i++) {
				int lineStart = camStatus.getLineStartOffset(i);
				int lineEnd = camStatus.getLineEndOffset(i);
				g2d.drawString(
						camStatus.getText(lineStart, lineEnd - lineStart - 2),
						10, lastY += 12);
			}
			lastY += 12;
			g2d.setFont(new Font("", Font.BOLD | Font.ITALIC, 12));
			g2d.drawString("Состояние подсистемы охранной сигнализации", 10,
					lastY += 10);
			g2d.setFont(new Font("", Font.PLAIN, 12));
			for (int i = 0; i < sensCount.getLineCount() - 1; i++) {
				int lineStart = sensCount.getLineStartOffset(i);
				int lineEnd = sensCount.getLineEndOffset(i);
				g2d.drawString(
						sensCount.getText(lineStart, lineEnd - lineStart - 2),
						10, lastY += 12);
			}
			lastY += 12;
			for (int i = 0; i < sensStatus.getLineCount() - 1; i++) {
				int lineStart = sensStatus.getLineStartOffset(i);
				int lineEnd = sensStatus.getLineEndOffset(i);
				g2d.drawString(
						sensStatus.getText(lineStart, lineEnd - lineStart - 2),
						10, lastY += 12);
			}
			lastY += 12;
			g2d.setFont(new Font("", Font.BOLD | Font.ITALIC, 12));
			g2d.drawString("Состояние компьютерного оборудования", 10,
					lastY += 10);
			g2d.setFont(new Font("", Font.PLAIN, 12));
			for (int i = 0; i < remCount.getLineCount() - 1; i++) {
				int lineStart = remCount.getLineStartOffset(i);
				int lineEnd = remCount.getLineEndOffset(i);
				g2d.drawString(
						remCount.getText(lineStart, lineEnd - lineStart - 2),
						10, lastY += 12);
			}
			lastY += 12;
			for (int i = 0; i < remStatus.getLineCount() - 1; i++) {
				int lineStart = remStatus.getLineStartOffset(i);
				int lineEnd = remStatus.getLineEndOffset(i);
				g2d.drawString(
						remStatus.getText(lineStart, lineEnd - lineStart - 2),
						10, lastY += 12);
			}
			// Reached only when every getText call succeeded.
			return PAGE_EXISTS;
		} catch (Exception e) {
			// An offset exception from any text area is printed to standard output, and the page
			// is then reported as missing, so nothing is printed.
			System.out.println(e);
		}

		return NO_SUCH_PAGE;
	}

	/**
	 * The three steps are the same for every group: a status of -1 is ignored; a fault turns the
	 * area red and adds the device tooltip once; a normal status removes lines starting with the
	 * device name and, if nothing is left, shows the green "Состояние - норма". Each group has its
	 * own fault test on the status bits.
	 */
	private void parseStatus(TyphoonComponent2D item, int status) {

		// Buffer used only to rebuild a status area without the recovered device's lines; a new
		// one is made on every call, so it starts empty.
		JTextArea tempArea = new JTextArea();

		// Exits before any area is touched, so a -1 status leaves the display as it was.
		if (status == -1)
			return;

		// A UPS counts as faulty unless its low three bits are exactly 3. Example: 3 and 11 (11 &
		// 7 = 3) are normal, while 7 and 1 are faults.
		if (item instanceof UPS2D)
			if ((status & 7) != 3) {
				upsStatus.setForeground(Color.RED);
				// Both placeholder texts are cleared before appending, so a fault list never mixes
				// with "Нет данных" or "Состояние - норма".
				if (upsStatus.getText().contains("Нет данных"))
					upsStatus.setText("");
				if (upsStatus.getText().contains("Состояние - норма"))
					upsStatus.setText("");
				// The contains check stops the same fault from being listed twice. The dialog is
				// reshown and an alert thread is started only when a new line is actually added,
				// so a fault that stays on does not raise an alert every two seconds.
				if (!upsStatus.getText().contains(item.getToolTipText())) {
					upsStatus.setText(new StringBuffer(String.valueOf(upsStatus
							.getText())).append(item.getToolTipText())
							.append("\r\n").toString());
					this.setVisible(true);
					new Thread(new AlertWindow(item.getToolTipText()), "")
							.start();
				}
			} else {
				// The contains test matches the name anywhere in the text, so the rebuild can run
				// even when no line starts with it; in that case every line is copied and the text
				// stays the same.
				if (upsStatus.getText().contains(item.typhoonName)) {

					try {
						int lineCount = upsStatus.getLineCount();
						for (int i = 0; i < lineCount; i++) {
							int lineStart = upsStatus.getLineStartOffset(i);
							int lineEnd = upsStatus.getLineEndOffset(i);
							String tempStr = upsStatus.getText(lineStart, lineEnd
									- lineStart);
							// A line is dropped only if it starts with the device name followed by
							// a space, or by the full stop of "UPS 1. Устройство ...", compared
							// ignoring case. Every other line is copied into
							// tempArea unchanged. The empty line after the final "\r\n" is shorter
							// than that prefix, so substring throws there. The catch then ends the
							// loop after every earlier line has been copied.
							if (!tempStr.substring(0, item.typhoonName.length() + 1)
									.equalsIgnoreCase(new StringBuffer(String.valueOf(item.typhoonName)).append(" ").toString())
									&& !tempStr.substring(0, item.typhoonName.length() + 1)
									.equalsIgnoreCase(new StringBuffer(String.valueOf(item.typhoonName)).append(".").toString()))
								tempArea.append(tempStr);
						}
						
					} catch (Exception e) {
					}
					
					// Replaces the area with the surviving lines; the foreground stays red while
					// any fault line remains.
					upsStatus.setText(tempArea.getText());
				}

				// An empty area, or one still showing the startup placeholder, becomes green
				// "Состояние - норма"; so the first normal status of any UPS replaces "Нет
				// данных".
				if ((upsStatus.getText().length() == 0)
						|| (upsStatus.getText().contains("Нет данных"))) {
					upsStatus.setForeground(Color.GREEN);
					upsStatus.setText("Состояние - норма\r\n");
				}

			}

		// A camera counts as faulty when bit 0 is set. Example: 1 and 3 are faults, while 0 and 2
		// are normal.
		if (item instanceof Camera2D)
			if ((status & 0x1) == 1) {
				camStatus.setForeground(Color.RED);
				if (camStatus.getText().contains("Нет данных"))
					camStatus.setText("");
				if (camStatus.getText().contains("Состояние - норма"))
					camStatus.setText("");
				// Same single-entry rule as for UPS lines: the tooltip is added, the dialog shown
				// and an alert started only if that text is not already listed.
				if (!camStatus.getText().contains(item.getToolTipText())) {
					camStatus.setText(new StringBuffer(String.valueOf(camStatus
							.getText())).append(item.getToolTipText())
							.append("\r\n").toString());
					this.setVisible(true);
					new Thread(new AlertWindow(item.getToolTipText()), "")
							.start();
				}

			} else {
				// Unlike the UPS case, only lines starting with the camera name followed by a
				// space are removed. Example: for name "CAM 1" a line "CAM 12 ..." is kept,
				// because its first six characters are "CAM 12", not "CAM 1 ".
				if (camStatus.getText().contains(item.typhoonName)) {

					try {
						int lineCount = camStatus.getLineCount();
						for (int i = 0; i < lineCount; i++) {
							int lineStart = camStatus.getLineStartOffset(i);
							int lineEnd = camStatus.getLineEndOffset(i);
							String tempStr = camStatus.getText(lineStart, lineEnd
									- lineStart);
							// A line shorter than the name plus one character makes substring
							// throw; the catch below ends the loop, and the lines copied so far
							// are used.
							if (!tempStr.substring(0, item.typhoonName.length() + 1)
									.equalsIgnoreCase(new StringBuffer(String.valueOf(item.typhoonName)).append(" ").toString()))
								tempArea.append(tempStr);
						}
						
					} catch (Exception e) {
					}

					// Written back even when the loop stopped early, so only lines reached before
					// the exception survive.
					camStatus.setText(tempArea.getText());
				}

				// Same green fallback as for the UPS area.
				if ((camStatus.getText().length() == 0)
						|| (camStatus.getText().contains("Нет данных"))) {
					camStatus.setForeground(Color.GREEN);
					camStatus.setText("Состояние - норма\r\n");
				}
			}
		// Sensors use two separate tests chosen by item.type: type 1 reads bit 0, types 2 and 3
		// compare a shifted code against a fixed set. Any other type leaves the sensor area
		// untouched.
		if (item instanceof Sensor2D) {
			// Type 1 is faulty when bit 0 is set, the same test as for cameras.
			if (item.type == 1) {
				if ((status & 0x1) == 1) {
					sensStatus.setForeground(Color.RED);
					if (sensStatus.getText().contains("Нет данных"))
						sensStatus.setText("");
					if (sensStatus.getText().contains("Состояние - норма"))
						sensStatus.setText("");
					if (!sensStatus.getText().contains(item.getToolTipText())) {
						sensStatus.setText(new StringBuffer(String
								.valueOf(sensStatus.getText())).append(
								item.getToolTipText()).append("\r\n")
								.toString());
						this.setVisible(true);
						new Thread(new AlertWindow(item.getToolTipText()), "")
								.start();
					}
				} else {
					if (sensStatus.getText().contains(item.typhoonName)) {

						try {
							int lineCount = sensStatus.getLineCount();
							for (int i = 0; i < lineCount; i++) {
								int lineStart = sensStatus.getLineStartOffset(i);
								int lineEnd = sensStatus.getLineEndOffset(i);
								String tempStr = sensStatus.getText(lineStart,
										lineEnd - lineStart);
								if (!tempStr.substring(0, item.typhoonName.length() + 1)
										.equalsIgnoreCase(new StringBuffer(String.valueOf(item.typhoonName)).append(" ").toString()))
									tempArea.append(tempStr);
							}
							
						} catch (Exception e) {
						}

						sensStatus.setText(tempArea.getText());
					}

					if ((sensStatus.getText().length() == 0)
							|| (sensStatus.getText().contains("Нет данных"))) {
						sensStatus.setForeground(Color.GREEN);
						sensStatus.setText("Состояние - норма\r\n");
					}
				}
			}

			// Types 2 and 3 share one decision table below.
			if ((item.type == 2) || (item.type == 3)) {
				// The offset is taken from the local copy only. Example: 65548 becomes 12, which
				// is in the fault set, while 65536 becomes 0 and is treated as normal.
				status -= 65536;

				// Exact matches only; any other value, including negatives produced by the
				// subtraction, takes the normal branch.
				if ((status == 1) || (status == 12) || (status == 14)
						|| (status == 15) || (status == 26)) {
					sensStatus.setForeground(Color.RED);
					if (sensStatus.getText().contains("Нет данных"))
						sensStatus.setText("");
					if (sensStatus.getText().contains("Состояние - норма"))
						sensStatus.setText("");
					if (!sensStatus.getText().contains(item.getToolTipText())) {
						sensStatus.setText(new StringBuffer(String
								.valueOf(sensStatus.getText())).append(
								item.getToolTipText()).append("\r\n")
								.toString());
						this.setVisible(true);
						new Thread(new AlertWindow(item.getToolTipText()), "")
								.start();
					}
				} else {
					// The recovery path is the same as for type 1, removing lines that start with
					// the sensor name and a space.
					if (sensStatus.getText().contains(item.typhoonName)) {

						try {
							int lineCount = sensStatus.getLineCount();
							for (int i = 0; i < lineCount; i++) {
								int lineStart = sensStatus.getLineStartOffset(i);
								int lineEnd = sensStatus.getLineEndOffset(i);
								String tempStr = sensStatus.getText(lineStart,
										lineEnd - lineStart);
								if (!tempStr.substring(0, item.typhoonName.length() + 1)
										.equalsIgnoreCase(new StringBuffer(String.valueOf(item.typhoonName)).append(" ").toString()))
									tempArea.append(tempStr);
							}
							
						} catch (Exception e) {
						}

						sensStatus.setText(tempArea.getText());
					}

					if ((sensStatus.getText().length() == 0)
							|| (sensStatus.getText().contains("Нет данных"))) {
						sensStatus.setForeground(Color.GREEN);
						sensStatus.setText("Состояние - норма\r\n");
					}

				}
			}
		}

		// Computer equipment also branches on item.type: types 2 and 4 use one bit test, types 1
		// and 3 another; any other type leaves the area unchanged.
		if (item instanceof RemoteSystem2D) {
			// For types 2 and 4 the test is the reverse of the camera one: a fault is a clear bit
			// 0. Example: 0 and 2 are faults, while 1 and 3 are normal.
			if ((item.type == 2) || (item.type == 4))
				if ((status & 0x1) == 0) {
					remStatus.setForeground(Color.RED);
					if (remStatus.getText().contains("Нет данных"))
						remStatus.setText("");
					if (remStatus.getText().contains("Состояние - норма"))
						remStatus.setText("");
					if (!remStatus.getText().contains(item.getToolTipText())) {
						remStatus.setText(new StringBuffer(String
								.valueOf(remStatus.getText())).append(
								item.getToolTipText()).append("\r\n").toString());
						this.setVisible(true);
						new Thread(new AlertWindow(item.getToolTipText()), "")
								.start();
					}
				} else {
					// Recovery removes lines starting with the device name and a space, then falls
					// back to green when the area is empty or still shows the placeholder.
					if (remStatus.getText().contains(item.typhoonName)) {

						try {
							int lineCount = remStatus.getLineCount();
							for (int i = 0; i < lineCount; i++) {
								int lineStart = remStatus.getLineStartOffset(i);
								int lineEnd = remStatus.getLineEndOffset(i);
								String tempStr = remStatus.getText(lineStart,
										lineEnd - lineStart);
								if (!tempStr.substring(0, item.typhoonName.length() + 1)
										.equalsIgnoreCase(new StringBuffer(String.valueOf(item.typhoonName)).append(" ").toString()))
									tempArea.append(tempStr);
							}
							
						} catch (Exception e) {
						}

						remStatus.setText(tempArea.getText());
					}

					if ((remStatus.getText().length() == 0)
							|| (remStatus.getText().contains("Нет данных"))) {
						remStatus.setForeground(Color.GREEN);
						remStatus.setText("Состояние - норма\r\n");
					}
				}
			// Types 1 and 3 are normal only when bits 0 and 2 are both set. Example: 5 and 13 (13
			// & 5 = 5) are normal, while 1, 4 and 0 are faults.
			if ((item.type == 1) || (item.type == 3))
				if ((status & 0x5) != 5) {
					remStatus.setForeground(Color.RED);
					if (remStatus.getText().contains("Нет данных"))
						remStatus.setText("");
					if (remStatus.getText().contains("Состояние - норма"))
						remStatus.setText("");
					if (!remStatus.getText().contains(item.getToolTipText())) {
						remStatus.setText(new StringBuffer(String
								.valueOf(remStatus.getText())).append(
								item.getToolTipText()).append("\r\n").toString());
						this.setVisible(true);
						new Thread(new AlertWindow(item.getToolTipText()), "")
								.start();
					}
				} else {
					// Same removal and green fallback as the branch above; both branches write to
					// the one remStatus area.
					if (remStatus.getText().contains(item.typhoonName)) {

						try {
							int lineCount = remStatus.getLineCount();
							for (int i = 0; i < lineCount; i++) {
								int lineStart = remStatus.getLineStartOffset(i);
								int lineEnd = remStatus.getLineEndOffset(i);
								String tempStr = remStatus.getText(lineStart,
										lineEnd - lineStart);
								if (!tempStr.substring(0, item.typhoonName.length() + 1)
										.equalsIgnoreCase(new StringBuffer(String.valueOf(item.typhoonName)).append(" ").toString()))
									tempArea.append(tempStr);
							}
							
						} catch (Exception e) {
						}

						remStatus.setText(tempArea.getText());
					}

					if ((remStatus.getText().length() == 0)
							|| (remStatus.getText().contains("Нет данных"))) {
						remStatus.setForeground(Color.GREEN);
						remStatus.setText("Состояние - норма\r\n");
					}

				}
		}

	}

	/**
	 * Applies the same rules to 3D components, writing to the same four status areas, so 2D and 3D
	 * devices with identical tooltip text share one line. run() picks this overload for windows of
	 * the 3D class.
	 */
	private void parseStatus(TyphoonComponent3D item, int status) {

		JTextArea tempArea = new JTextArea();

		if (status == -1)
			return;

		// UPS fault test as in the 2D overload: faulty unless the low three bits equal 3.
		if (item instanceof UPS3D)
			if ((status & 7) != 3) {
				upsStatus.setForeground(Color.RED);
				if (upsStatus.getText().contains("Нет данных"))
					upsStatus.setText("");
				if (upsStatus.getText().contains("Состояние - норма"))
					upsStatus.setText("");
				if (!upsStatus.getText().contains(item.getToolTipText())) {
					upsStatus.setText(new StringBuffer(String.valueOf(upsStatus
							.getText())).append(item.getToolTipText())
							.append("\r\n").toString());
					this.setVisible(true);
					new Thread(new AlertWindow(item.getToolTipText()), "")
							.start();
				}
			} else {
				// Removes lines starting with the name followed by a space or a full stop, as in
				// the 2D UPS case, and keeps the rest until substring throws on a shorter line.
				if (upsStatus.getText().contains(item.typhoonName)) {

					try {
						int lineCount = upsStatus.getLineCount();
						for (int i = 0; i < lineCount; i++) {
							int lineStart = upsStatus.getLineStartOffset(i);
							int lineEnd = upsStatus.getLineEndOffset(i);
							String tempStr = upsStatus.getText(lineStart, lineEnd
									- lineStart);
							if (!tempStr.substring(0, item.typhoonName.length() + 1)
									.equalsIgnoreCase(new StringBuffer(String.valueOf(item.typhoonName)).append(" ").toString())
									&& !tempStr.substring(0, item.typhoonName.length() + 1)
									.equalsIgnoreCase(new StringBuffer(String.valueOf(item.typhoonName)).append(".").toString()))
								tempArea.append(tempStr);
						}
						
					} catch (Exception e) {
					}

					upsStatus.setText(tempArea.getText());
				}

				if ((upsStatus.getText().length() == 0)
						|| (upsStatus.getText().contains("Нет данных"))) {
					upsStatus.setForeground(Color.GREEN);
					upsStatus.setText("Состояние - норма\r\n");
				}
			}

		// Camera fault when bit 0 is set, as in the 2D overload.
		if (item instanceof Camera3D)
			if ((status & 0x1) == 1) {
				camStatus.setForeground(Color.RED);
				if (camStatus.getText().contains("Нет данных"))
					camStatus.setText("");
				if (camStatus.getText().contains("Состояние - норма"))
					camStatus.setText("");
				if (!camStatus.getText().contains(item.getToolTipText())) {
					camStatus.setText(new StringBuffer(String.valueOf(camStatus
							.getText())).append(item.getToolTipText())
							.append("\r\n").toString());
					this.setVisible(true);
					new Thread(new AlertWindow(item.getToolTipText()), "")
							.start();
				}

			} else {
				if (camStatus.getText().contains(item.typhoonName)) {

					try {
						int lineCount = camStatus.getLineCount();
						for (int i = 0; i < lineCount; i++) {
							int lineStart = camStatus.getLineStartOffset(i);
							int lineEnd = camStatus.getLineEndOffset(i);
							String tempStr = camStatus.getText(lineStart, lineEnd
									- lineStart);
							if (!tempStr.substring(0, item.typhoonName.length() + 1)
									.equalsIgnoreCase(new StringBuffer(String.valueOf(item.typhoonName)).append(" ").toString()))
								tempArea.append(tempStr);
						}
						
					} catch (Exception e) {
					}

					camStatus.setText(tempArea.getText());
				}

				if ((camStatus.getText().length() == 0)
						|| (camStatus.getText().contains("Нет данных"))) {
					camStatus.setForeground(Color.GREEN);
					camStatus.setText("Состояние - норма\r\n");
				}
			}
		// Sensor handling by type, as in the 2D overload; types other than 1, 2 or 3 are ignored.
		if (item instanceof Sensor3D) {
			if (item.type == 1) {
				if ((status & 0x1) == 1) {
					sensStatus.setForeground(Color.RED);
					if (sensStatus.getText().contains("Нет данных"))
						sensStatus.setText("");
					if (sensStatus.getText().contains("Состояние - норма"))
						sensStatus.setText("");
					if (!sensStatus.getText().contains(item.getToolTipText())) {
						sensStatus.setText(new StringBuffer(String
								.valueOf(sensStatus.getText())).append(
								item.getToolTipText()).append("\r\n")
								.toString());
						this.setVisible(true);
						new Thread(new AlertWindow(item.getToolTipText()), "")
								.start();
					}
				} else {
					if (sensStatus.getText().contains(item.typhoonName)) {

						try {
							int lineCount = sensStatus.getLineCount();
							for (int i = 0; i < lineCount; i++) {
								int lineStart = sensStatus.getLineStartOffset(i);
								int lineEnd = sensStatus.getLineEndOffset(i);
								String tempStr = sensStatus.getText(lineStart,
										lineEnd - lineStart);
								if (!tempStr.substring(0, item.typhoonName.length() + 1)
										.equalsIgnoreCase(new StringBuffer(String.valueOf(item.typhoonName)).append(" ").toString()))
									tempArea.append(tempStr);
							}
							
						} catch (Exception e) {
						}

						sensStatus.setText(tempArea.getText());
					}

					if ((sensStatus.getText().length() == 0)
							|| (sensStatus.getText().contains("Нет данных"))) {
						sensStatus.setForeground(Color.GREEN);
						sensStatus.setText("Состояние - норма\r\n");
					}
				}
			}

			// Subtracts 65536 from the local status and checks it against the same five values as
			// the 2D overload.
			if ((item.type == 2) || (item.type == 3)) {
				status -= 65536;

				if ((status == 1) || (status == 12) || (status == 14)
						|| (status == 15) || (status == 26)) {
					sensStatus.setForeground(Color.RED);
					if (sensStatus.getText().contains("Нет данных"))
						sensStatus.setText("");
					if (sensStatus.getText().contains("Состояние - норма"))
						sensStatus.setText("");
					if (!sensStatus.getText().contains(item.getToolTipText())) {
						sensStatus.setText(new StringBuffer(String
								.valueOf(sensStatus.getText())).append(
								item.getToolTipText()).append("\r\n")
								.toString());
						this.setVisible(true);
						new Thread(new AlertWindow(item.getToolTipText()), "")
								.start();
					}
				} else {
					if (sensStatus.getText().contains(item.typhoonName)) {

						try {
							int lineCount = sensStatus.getLineCount();
							for (int i = 0; i < lineCount; i++) {
								int lineStart = sensStatus.getLineStartOffset(i);
								int lineEnd = sensStatus.getLineEndOffset(i);
								String tempStr = sensStatus.getText(lineStart,
										lineEnd - lineStart);
								if (!tempStr.substring(0, item.typhoonName.length() + 1)
										.equalsIgnoreCase(new StringBuffer(String.valueOf(item.typhoonName)).append(" ").toString()))
									tempArea.append(tempStr);
							}
							
						} catch (Exception e) {
						}

						sensStatus.setText(tempArea.getText());
					}

					if ((sensStatus.getText().length() == 0)
							|| (sensStatus.getText().contains("Нет данных"))) {
						sensStatus.setForeground(Color.GREEN);
						sensStatus.setText("Состояние - норма\r\n");
					}

				}
			}
		}

		// Remote systems of types 2 and 4 are faulty when bit 0 is clear.
		if (item instanceof RemoteSystem3D) {
			if ((item.type == 2) || (item.type == 4))
				if ((status & 0x1) == 0) {
					remStatus.setForeground(Color.RED);
					if (remStatus.getText().contains("Нет данных"))
						remStatus.setText("");
					if (remStatus.getText().contains("Состояние - норма"))
						remStatus.setText("");
					if (!remStatus.getText().contains(item.getToolTipText())) {
						remStatus.setText(new StringBuffer(String
								.valueOf(remStatus.getText())).append(
								item.getToolTipText()).append("\r\n").toString());
						this.setVisible(true);
						new Thread(new AlertWindow(item.getToolTipText()), "")
								.start();
					}
				} else {
					if (remStatus.getText().contains(item.typhoonName)) {

						try {
							int lineCount = remStatus.getLineCount();
							for (int i = 0; i < lineCount; i++) {
								int lineStart = remStatus.getLineStartOffset(i);
								int lineEnd = remStatus.getLineEndOffset(i);
								String tempStr = remStatus.getText(lineStart,
										lineEnd - lineStart);
								if (!tempStr.substring(0, item.typhoonName.length() + 1)
										.equalsIgnoreCase(new StringBuffer(String.valueOf(item.typhoonName)).append(" ").toString()))
									tempArea.append(tempStr);
							}
							
						} catch (Exception e) {
						}

						remStatus.setText(tempArea.getText());
					}

					if ((remStatus.getText().length() == 0)
							|| (remStatus.getText().contains("Нет данных"))) {
						remStatus.setForeground(Color.GREEN);
						remStatus.setText("Состояние - норма\r\n");
					}
				}
			// Types 1 and 3 are faulty unless status & 5 equals 5.
			if ((item.type == 1) || (item.type == 3))
				if ((status & 0x5) != 5) {
					remStatus.setForeground(Color.RED);
					if (remStatus.getText().contains("Нет данных"))
						remStatus.setText("");
					if (remStatus.getText().contains("Состояние - норма"))
						remStatus.setText("");
					if (!remStatus.getText().contains(item.getToolTipText())) {
						remStatus.setText(new StringBuffer(String
								.valueOf(remStatus.getText())).append(
								item.getToolTipText()).append("\r\n").toString());
						this.setVisible(true);
						new Thread(new AlertWindow(item.getToolTipText()), "")
								.start();
					}
				} else {
					if (remStatus.getText().contains(item.typhoonName)) {

						try {
							int lineCount = remStatus.getLineCount();
							for (int i = 0; i < lineCount; i++) {
								int lineStart = remStatus.getLineStartOffset(i);
								int lineEnd = remStatus.getLineEndOffset(i);
								String tempStr = remStatus.getText(lineStart,
										lineEnd - lineStart);
								if (!tempStr.substring(0, item.typhoonName.length() + 1)
										.equalsIgnoreCase(new StringBuffer(String.valueOf(item.typhoonName)).append(" ").toString()))
									tempArea.append(tempStr);
							}
							
						} catch (Exception e) {
						}

						remStatus.setText(tempArea.getText());
					}

					if ((remStatus.getText().length() == 0)
							|| (remStatus.getText().contains("Нет данных"))) {
						remStatus.setForeground(Color.GREEN);
						remStatus.setText("Состояние - норма\r\n");
					}

				}
		}

	}

}
