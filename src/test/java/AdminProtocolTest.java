/*
 * Drives the applet end to end against a VideoServerStub: each test logs in through AppletHarness,
 * works Swing windows on the event thread and checks both what the windows show and what the
 * server recorded. Private viewer fields such as "list", "protoData" or "stop" are read by
 * reflection through AppletHarness.get. The server is started before each test, but the client
 * exists only once login has run, and the teardown stops the client, which also disposes every
 * window and stops the server; so each test has to call login, directly or through protocolViewer.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Window;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListSet;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JProgressBar;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The protocols, their settings, administration and the remote systems, against the stand-in. */
public class AdminProtocolTest {
	/**
	 * A fresh server per test, created in startServer.
	 */
	private VideoServerStub server;
	/**
	 * Assigned only in login; stop() uses it.
	 */
	private AppletHarness client;

	/**
	 * Holds the files the tests pick in file choosers; removed after each test.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Before
	public void startServer() throws Exception {
		server = AppletHarness.startServer();
	}

	@After
	public void stop() throws Exception {
		// Disposing all windows here keeps window() lookups in the next test from finding this
		// test's leftovers.
		client.stop();
	}

	private TyphoonWindow[] login(String user) throws Exception {
		// The user name doubles as the password, and the login is not remembered.
		client = new AppletHarness(server).start().login(user, user, false);
		return client.rooms();
	}

	private static <T> T await(java.util.function.Supplier<T> value) throws Exception {
		// Polls every 50 ms for up to 20 s until the value is non-null.
		return AppletHarness.await(value);
	}

	private JMenuItem item(String text) {
		// Looks only at the direct items of each menu bar menu, not submenus; getItem gives null
		// for separators, hence the check.
		JMenuBar bar = client.applet.getJMenuBar();
		for (int i = 0; i < bar.getMenuCount(); i++)
			for (int j = 0; j < bar.getMenu(i).getItemCount(); j++) {
				JMenuItem item = bar.getMenu(i).getItem(j);
				if (item != null && text.equals(item.getText()))
					return item;
			}
		throw new AssertionError("no menu item " + text);
	}

	private void menu(String text) throws Exception {
		// invokeAndWait returns only after the item's action has run, so an action that opens a
		// modal dialog needs pressLater instead.
		SwingUtilities.invokeAndWait(item(text)::doClick);
	}

	private static void click(JPopupMenu menu, String text) throws Exception {
		for (JMenuItem item : AppletHarness.find(menu, JMenuItem.class))
			if (text.equals(item.getText())) {
				// A disabled item fails the test instead of being clicked silently.
				assertTrue(text, item.isEnabled());
				SwingUtilities.invokeAndWait(item::doClick);
				return;
			}
		throw new AssertionError("no menu item " + text);
	}

	/** Answers the file dialog with this title, as a user picking the file does. */
	private static void choose(String title, File file) throws Exception {
		JFileChooser chooser = AppletHarness.find(AppletHarness.dialog(title), JFileChooser.class).get(0);
		SwingUtilities.invokeAndWait(() -> {
			// Selecting then approving ends the chooser as its approve button would, with this
			// file as the answer.
			chooser.setSelectedFile(file);
			chooser.approveSelection();
		});
	}

	/** Presses a button whose action waits for a modal dialog. */
	private static void pressLater(java.awt.Container c, String text) {
		for (AbstractButton b : AppletHarness.find(c, AbstractButton.class))
			if (text.equals(b.getText())) {
				// invokeLater leaves the test thread free to close the modal dialog the action
				// waits on.
				SwingUtilities.invokeLater(b::doClick);
				return;
			}
		throw new AssertionError("no button " + text);
	}

	private File file(File dir, String name, String content) throws Exception {
		File f = new File(dir, name);
		// The content's byte length shows up in the server's upload log, e.g. "client" is 6 bytes.
		Files.write(f.toPath(), content.getBytes());
		return f;
	}

	/** The records of topics among those given that hold every word, decoded as the stand-in encoded them. */
	private static String decode(byte[] records, List<Integer> topics, String... words) {
		StringBuilder sb = new StringBuilder();
		// ISO-8859-1 maps each byte to one char and back, so the bytes survive the split;
		// characters 0-1 are the topic number and the text starts at index 3.
		for (String line : new String(records, Charset.forName("ISO-8859-1")).split("\r\n")) {
			byte[] b = line.substring(3).getBytes(Charset.forName("ISO-8859-1"));
			for (int i = 0; i < b.length; i++)
				b[i] ^= (byte) 0xAA;
			String text = new String(b, Charset.forName("windows-1251"));
			// With no words, allMatch is true and only the topic decides; several words must all
			// appear, in any order.
			if (topics.contains(Integer.parseInt(line.substring(0, 2))) && Arrays.stream(words).allMatch(text::contains))
				sb.append(text).append("\r\n");
		}
		return sb.toString();
	}

	/** Opens the video server's protocol as the administrator, once its seven dates are listed. */
	private TyphoonProtocolViewer protocolViewer() throws Exception {
		login("admin");
		menu("Просмотр протокола работы видеосервера  \"Тайфун\"");
		// The item text must match exactly, including the double space.
		TyphoonProtocolViewer viewer = await(() -> AppletHarness.window(TyphoonProtocolViewer.class));
		// The viewer is returned only once its date list has 7 entries.
		AppletHarness.await(() -> AppletHarness.<JList<?>>get(viewer, "list").getModel().getSize(), n -> n == 7);
		return viewer;
	}

	@Test
	public void videoServerProtocolShowsADayInChunksByTopicAndWordAndSavesIt() throws Exception {
		TyphoonProtocolViewer viewer = protocolViewer();
		JList<?> dates = AppletHarness.get(viewer, "list");
		int k = 0; // a whole day with a refused access card in it
		// Day k is now minus (6 - k), so k = 0 is the oldest listed day and k = 6 is today.
		while (decode(server.records(0, LocalDate.now().minusDays(6 - k)), List.of(7), "отклонена").isEmpty())
			k++;
		LocalDate day = LocalDate.now().minusDays(6 - k);
		// The list is oldest first, so index k shows that day as dd.MM.yyyy.
		assertEquals(day.format(DateTimeFormatter.ofPattern("dd.MM.yyyy")), dates.getModel().getElementAt(k));
		byte[] records = server.records(0, day);

		JProgressBar progress = AppletHarness.get(viewer, "protocolProgress");
		// Synchronized because the listener adds on the event thread while the test thread reads.
		List<Integer> shown = Collections.synchronizedList(new ArrayList<Integer>());
		progress.addComponentListener(new ComponentAdapter() {
			public void componentShown(ComponentEvent e) {
				shown.add(progress.getMaximum());
			}
		});
		final int index = k;
		SwingUtilities.invokeAndWait(() -> dates.setSelectedIndex(index));
		// Loading is done once the viewer's stop flag is set and protoData holds exactly the day's
		// bytes.
		AppletHarness.await(() -> (Boolean) AppletHarness.get(viewer, "stop")
				&& ((ByteArrayOutputStream) AppletHarness.get(viewer, "protoData")).size() == records.length, done -> done);
		// The bar's maximum is the count of 1024-byte chunks rounded up: 2500 bytes give (2500 +
		// 1023) / 1024 = 3.
		AppletHarness.await(() -> shown, s -> s.contains((records.length + 1023) / 1024));

		JTextArea text = AppletHarness.get(viewer, "protocolArea");
		AppletHarness.press(viewer, "Информация системы доступа");
		AppletHarness.press(viewer, "Тревожные события");
		// After these two presses the area holds exactly the records of topics 3 and 7, in server
		// order.
		assertEquals(decode(records, List.of(3, 7)), text.getText());
		assertTrue(text.getText().contains("Карта доступа"));

		AppletHarness.press(viewer, "Использовать фильтр");
		JTextField filter = AppletHarness.get(viewer, "filterField");
		SwingUtilities.invokeAndWait(() -> {
			filter.setText("Карта отклонена");
			// A key-release event follows setText, as typing would produce.
			filter.dispatchEvent(new KeyEvent(filter, KeyEvent.KEY_RELEASED, System.currentTimeMillis(), 0, KeyEvent.VK_A, 'a'));
		});
		// The filter text is split into words; a line needs both words, not the exact phrase.
		assertEquals(decode(records, List.of(3, 7), "Карта", "отклонена"), text.getText());

		Runnable save = () -> {
			// Looks for the save item in the first menu's pop-up; run with invokeLater because it
			// opens a modal chooser.
			for (JMenuItem item : AppletHarness.find(viewer.getJMenuBar().getMenu(0).getPopupMenu(), JMenuItem.class))
				if (item.getText().equals("Сохранить в файл"))
					item.doClick();
		};
		SwingUtilities.invokeLater(save);
		// "no folder" does not exist, so this save fails with an error dialog before the real one
		// is tried.
		choose("Сохранение протокола", new File(tmp.getRoot(), "no folder/day.txt"));
		AppletHarness.closeError(); // a file that cannot be written
		File saved = new File(tmp.getRoot(), "day.txt");
		SwingUtilities.invokeLater(save);
		choose("Сохранение протокола", saved);
		// Waits for content, since the file may be written after the chooser closes.
		AppletHarness.await(() -> saved.length(), n -> n > 0);
		assertEquals(text.getText(), new String(Files.readAllBytes(saved.toPath())));
	}

	private static long receivers() {
		// Each running download has a thread named with this prefix; zero means none is left.
		return AppletHarness.threads("TyphoonProtocolViewer").size();
	}

	@Test
	public void datesChosenWhileEarlierOnesLoadLeaveTheLastDayAlone() throws Exception {
		TyphoonProtocolViewer viewer = protocolViewer();
		JList<?> dates = AppletHarness.get(viewer, "list");
		// Starts from an idle viewer so only the selections below make requests.
		AppletHarness.await(() -> receivers(), n -> n == 0);
		// the stand-in answers no request while its log is held: a server still reading each day
		synchronized (server.log) {
			for (int k = 0; k < 12; k++) {
				// Indices cycle 0..5; the last pass, k = 11, selects 11 % 6 = 5, which is
				// yesterday.
				final int index = k % 6;
				SwingUtilities.invokeAndWait(() -> dates.setSelectedIndex(index));
				Thread.sleep(100);
			}
		}
		// each earlier day's receiver ends; it does not close the next one's socket and start again
		AppletHarness.await(() -> receivers(), n -> n == 0);
		// the stand-in logs the requests it was holding in any order, the last one answered first
		java.util.function.Supplier<Integer> requests = () -> server.protocolText().split("GET /22 ").length - 1;
		// Waits for at least 13, then 300 ms later requires exactly 13, so a late extra request
		// would still fail the test.
		AppletHarness.await(requests, n -> n >= 13);
		Thread.sleep(300);
		assertEquals(13, (int) requests.get());
		byte[] records = server.records(0, LocalDate.now().minusDays(1));
		// The data held is yesterday's, the last day chosen.
		assertEquals(records.length, ((ByteArrayOutputStream) AppletHarness.get(viewer, "protoData")).size());
	}

	@Test
	public void aDayLongerThanAPageIsPrintedOnAsManyPages() throws Exception {
		TyphoonProtocolViewer viewer = protocolViewer();
		// Index 5 is yesterday.
		SwingUtilities.invokeAndWait(() -> AppletHarness.<JList<?>>get(viewer, "list").setSelectedIndex(5));
		AppletHarness.await(() -> receivers(), n -> n == 0);
		for (String topic : new String[] {"Действия оператора", "Тревожные события", "Информация о работе в компьютерной сети",
				"Информация о работе оборудования", "Другая информация", "Информация системы доступа"})
			AppletHarness.press(viewer, topic);
		// The text ends with a line break, so the last counted line is empty and not printed.
		int lines = AppletHarness.<JTextArea>get(viewer, "protocolArea").getLineCount() - 1;
		// More than 20 lines needs at least three pages.
		assertTrue(lines > 20);
		// a page 120 points high holds the heading and 10 lines
		PageFormat format = new PageFormat();
		Paper paper = new Paper();
		paper.setSize(400, 400);
		// Only the top 120 points of the 400-point page are printable.
		paper.setImageableArea(0, 0, 400, 120);
		format.setPaper(paper);
		int pages = 0;
		while (true) {
			BufferedImage page = new BufferedImage(400, 400, BufferedImage.TYPE_INT_RGB);
			final int index = pages;
			// An array so the lambda can hand back print's result.
			int[] result = new int[1];
			// Each page is printed on the event thread onto a fresh white image.
			SwingUtilities.invokeAndWait(() -> {
				Graphics2D g = page.createGraphics();
				g.setColor(Color.WHITE);
				g.fillRect(0, 0, 400, 400);
				g.setColor(Color.BLACK);
				result[0] = viewer.print(g, format, index);
			});
			if (result[0] == Printable.NO_SUCH_PAGE)
				break;
			int below = 0; // nothing is drawn below the page's printable area
			// Rows from 125 down leave a 5-point margin; white pixels read as -1 (opaque
			// 0xFFFFFFFF).
			for (int y = 125; y < 400; y++)
				for (int x = 0; x < 400; x++)
					below += page.getRGB(x, y) == -1 ? 0 : 1;
			assertEquals("page " + pages, 0, below);
			pages++;
		}
		// Ten lines a page, rounded up: 25 lines give (25 + 9) / 10 = 3 pages.
		assertEquals((lines + 9) / 10, pages);
	}

	@Test
	public void protocolViewerSaysSoAndStopsWhenTheServerGoesAway() throws Exception {
		login("admin");
		// Port 0 takes any free port on loopback, backlog 1.
		ServerSocket gone = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		// Built on the event thread, pointed at a server that will answer nothing.
		SwingUtilities.invokeAndWait(() -> new TyphoonProtocolViewer("http://127.0.0.1:" + gone.getLocalPort() + "/", "Typhoon", 0));
		// the request comes in, then the server closes it and listens no more
		try (Socket request = gone.accept()) {
			gone.close();
		}
		TyphoonProtocolViewer viewer = await(() -> AppletHarness.window(TyphoonProtocolViewer.class));
		JTextArea text = AppletHarness.get(viewer, "protocolArea");
		AppletHarness.await(() -> receivers(), n -> n == 0);
		// The area holds only the no-connection message ending in CRLF.
		assertEquals("Нет связи с сервером!\r\n", text.getText());
	}

	@Test
	public void webServerProtocolIsShownAndItsSettingsSavedAndShownAgain() throws Exception {
		login("admin");
		menu("Просмотр протокола");
		ProtocolViewer viewer = await(() -> AppletHarness.window(ProtocolViewer.class));
		String shown = AppletHarness.find(viewer.getContentPane(), JTextArea.class).get(0).getText();
		// The server logs its own handling of the viewer's request, with the Protocol header.
		assertTrue(shown.contains("GET /protocol Protocol=View"));
		// ProtocolViewer appends "\n" after each line it reads, so CRLF is normalised before
		// comparing; startsWith because the log may grow after the window read it.
		assertTrue(server.protocolText().replace("\r\n", "\n").startsWith(shown));

		menu("Настройка протокола работы");
		ProtocolConfig config = await(() -> AppletHarness.window(ProtocolConfig.class));
		JCheckBox enabled = AppletHarness.find(config.getContentPane(), JCheckBox.class).get(0);
		JTextField days = AppletHarness.find(config.getContentPane(), JTextField.class).get(0);
		// The server's defaults are logging on and 30 days.
		assertTrue(enabled.isSelected());
		assertEquals("30", days.getText());
		SwingUtilities.invokeAndWait(() -> {
			enabled.setSelected(false);
			days.setText("7");
		});
		AppletHarness.press(config, "OK");
		// OK sends both settings to the server and closes the dialog.
		assertFalse(server.protocolEnabled);
		assertEquals(7, server.repHistoryTime);
		assertFalse(config.isShowing());

		menu("Настройка протокола работы");
		ProtocolConfig again = await(() -> AppletHarness.window(ProtocolConfig.class));
		assertFalse(AppletHarness.find(again.getContentPane(), JCheckBox.class).get(0).isSelected());
		// Reopening reads the saved values back from the server.
		assertEquals("7", AppletHarness.find(again.getContentPane(), JTextField.class).get(0).getText());
	}

	private AdminInterface admin() throws Exception {
		// Disposes every showing administration window first, so the one returned is the new one.
		for (AdminInterface old; (old = AppletHarness.window(AdminInterface.class)) != null; )
			SwingUtilities.invokeAndWait(old::dispose);
		menu("Административный интерфейс");
		return await(() -> AppletHarness.window(AdminInterface.class));
	}

	private static List<String> rows(JTable table) {
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < table.getRowCount(); i++) {
			StringBuilder row = new StringBuilder();
			for (int j = 0; j < table.getColumnCount(); j++)
				row.append(j > 0 ? "," : "").append(table.getValueAt(i, j));
			rows.add(row.toString());
		}
		return rows;
	}

	@Test
	public void usersAreListedAddedDeletedSavedAndShownAtTheNextOpening() throws Exception {
		login("admin");
		UsersMgmt users = AppletHarness.find(admin(), UsersMgmt.class).get(0);
		JTable table = AppletHarness.find(users, JTable.class).get(0);
		assertEquals(List.of("admin,admin,100,100,100", "user,user,50,50,50"), rows(table));
		AppletHarness.press(users, "Добавить");
		// Two presses add rows 2 and 3, filled below.
		AppletHarness.press(users, "Добавить");
		SwingUtilities.invokeAndWait(() -> {
			String[][] typed = {{"ivan", "secret", "10", "", "30"}, {"petr", "secret", "200", "1", "1"}};
			for (int i = 0; i < 2; i++)
				for (int j = 0; j < 5; j++)
					table.setValueAt(typed[i][j], 2 + i, j);
			// Row 1, the "user" account, is selected for deletion.
			table.setRowSelectionInterval(1, 1);
		});
		AppletHarness.press(users, "Удалить");
		AppletHarness.press(users, "Сохранить");
		// a priority outside 1..100 drops its row before the save
		assertEquals(List.of("admin,admin,100,100,100", "ivan,secret,10,,30"), server.users);

		JTable again = AppletHarness.find(AppletHarness.find(admin(), UsersMgmt.class).get(0), JTable.class).get(0);
		assertEquals(List.of("admin,admin,100,100,100", "ivan,secret,10,,30"), rows(again));
	}

	@Test
	public void addressIsShownAndSetAndABadOneRefused() throws Exception {
		login("admin");
		IPChange ip = AppletHarness.find(admin(), IPChange.class).get(0);
		JTextField field = AppletHarness.find(ip, JTextField.class).get(0);
		// The field first shows the address the server holds.
		assertEquals("127.0.0.1", field.getText());
		SwingUtilities.invokeAndWait(() -> field.setText("10.1.2.3"));
		AppletHarness.press(ip, "Установить");
		assertEquals("10.1.2.3", server.typhoonIP);

		// 256 fits the field's three-digit groups but is beyond an address part's range, so the
		// press ends in an error dialog.
		SwingUtilities.invokeAndWait(() -> field.setText("10.1.256.3"));
		pressLater(ip, "Установить");
		AppletHarness.closeError();
		// The refused address leaves the server's value unchanged.
		assertEquals("10.1.2.3", server.typhoonIP);

		IPChange again = AppletHarness.find(admin(), IPChange.class).get(0);
		assertEquals("10.1.2.3", AppletHarness.find(again, JTextField.class).get(0).getText());
	}

	@Test
	public void administrationTellsWhatFailsWhenTheServerIsGone() throws Exception {
		login("admin");
		AdminInterface admin = admin();
		// With the server gone, each action below shows an error dialog that the test closes in
		// turn.
		server.stop();
		pressLater(AppletHarness.find(admin, IPChange.class).get(0), "Установить");
		AppletHarness.closeError();
		pressLater(AppletHarness.find(admin, UsersMgmt.class).get(0), "Сохранить");
		AppletHarness.closeError();
		Update update = AppletHarness.find(admin, Update.class).get(0);
		// With the second checkbox cleared only the client jar is chosen here, while the full
		// update in the next test also asks for a server file.
		SwingUtilities.invokeAndWait(() -> AppletHarness.find(update, JCheckBox.class).get(1).setSelected(false));
		AppletHarness.press(update, "Обновить");
		choose("Укажите jar-архив программы-клиента", file(tmp.getRoot(), "TyphoonWeb.jar", "client"));
		AppletHarness.closeError(); // the file
		AppletHarness.closeError(); // the end of the update

		// opened again without the server, the users' panel says it has no list, and its buttons change nothing
		SwingUtilities.invokeAndWait(admin::dispose);
		// invokeLater, because opening shows an error dialog first.
		SwingUtilities.invokeLater(item("Административный интерфейс")::doClick);
		AppletHarness.closeError();
		UsersMgmt users = AppletHarness.find(await(() -> AppletHarness.window(AdminInterface.class)), UsersMgmt.class).get(0);
		AppletHarness.press(users, "Добавить");
		AppletHarness.press(users, "Сохранить");
		// Without a list the panel has no table, and its buttons leave it so.
		assertTrue(AppletHarness.find(users, JTable.class).isEmpty());
	}

	@Test
	public void clientServerAndVideoServerUpdatesAreUploaded() throws Exception {
		login("admin");
		AdminInterface admin = admin();
		File dir = tmp.newFolder("chosen");
		AppletHarness.press(AppletHarness.find(admin, Update.class).get(0), "Обновить");
		choose("Укажите jar-архив программы-клиента", file(dir, "TyphoonWeb.jar", "client"));
		choose("Укажите файл программы-сервера", file(dir, "MyWebServer.exe", "web server"));
		AppletHarness.await(() -> server.uploads, u -> u.contains("update Complete 1"));
		// The sizes match the files: "client" is 6 bytes, "web server" 10.
		assertEquals(List.of("update Client 6", "update Server 10", "update Complete 1"), server.uploads);
		assertEquals("client", new String(Files.readAllBytes(new File(server.uploadDir, "client.jar").toPath())));
		assertEquals("web server", new String(Files.readAllBytes(new File(server.uploadDir, "server.exe").toPath())));

		UpdateTyphoon typhoon = AppletHarness.find(admin, UpdateTyphoon.class).get(0);
		// The label shows version 2.5 before any upload.
		assertEquals("Текущая версия ПО \"Тайфун\" 2.5", AppletHarness.find(typhoon, JLabel.class).get(0).getText());
		JProgressBar bar = AppletHarness.find(typhoon, JProgressBar.class).get(0);
		List<Integer> shown = Collections.synchronizedList(new ArrayList<Integer>());
		bar.addComponentListener(new ComponentAdapter() {
			public void componentShown(ComponentEvent e) {
				shown.add(bar.getMaximum());
			}
		});
		for (int run = 1; run <= 2; run++) {
			File folder = tmp.newFolder("update" + run);
			// Run 1 writes part10 and part11, two files; run 2 writes part20 to part22, three; so
			// the bar maxima seen are 2 then 3.
			for (int i = 0; i <= run; i++)
				file(folder, "part" + run + i + ".bin", "data" + i);
			pressLater(typhoon, "Обновить");
			choose("Укажите папку, содержащую обновление", folder);
			final int runs = run;
			// Each run must finish, counted by completion entries, before the next starts.
			AppletHarness.await(() -> server.uploads.stream().filter(u -> u.equals("updateTyphoon Complete 1")).count(), n -> n == runs);
		}
		// each run shows the bar that the panel holds, up to its number of files
		AppletHarness.await(() -> shown, s -> s.equals(List.of(2, 3)));
		// The last run's third file holds "data2".
		assertEquals("data2", new String(Files.readAllBytes(new File(server.uploadDir, "video-server/part22.bin").toPath())));
		assertEquals(7, server.versionMinor);
		UpdateTyphoon again = AppletHarness.find(admin(), UpdateTyphoon.class).get(0);
		// A reopened panel shows version 2.7 after the two uploads.
		assertEquals("Текущая версия ПО \"Тайфун\" 2.7", AppletHarness.find(again, JLabel.class).get(0).getText());
	}

	@Test
	public void remoteSystemsShowTheirUpdateProgressAndOpenTheirProtocol() throws Exception {
		TyphoonWindow[] rooms = login("admin");
		// Remote system 1 on the first room's plan, and number 3 among the second room's 3D
		// components.
		RemoteSystem2D rs2 = remoteOnThePlan(rooms, 1);
		RemoteSystem3D found = null;
		for (TyphoonComponent3D c : rooms[1].components3D)
			if (c instanceof RemoteSystem3D && c.typhoonNumber == 3)
				found = (RemoteSystem3D) c;
		final RemoteSystem3D rs3 = found;
		// the first status of each (both links up) has come and the menu offers the update; no status
		// change cuts the update short (the next ones come after 7 and 15 s)
		AppletHarness.await(() -> rs2.getStatus() == 5 && rs3.getStatus() == 5 && offered(rs2) && offered(rs3), done -> done);
		List<String> tips = Collections.synchronizedList(new ArrayList<String>());
		List<Object> icons = Collections.synchronizedList(new ArrayList<Object>());
		// Listeners record every tooltip and icon change of system 1, including short-lived
		// progress states.
		rs2.addPropertyChangeListener("ToolTipText", e -> tips.add((String) e.getNewValue()));
		rs2.addPropertyChangeListener("icon", e -> icons.add(e.getNewValue()));
		click(AppletHarness.get(rs2, "menu"), "Обновление версии программы");
		click(AppletHarness.get(rs3, "menu"), "Обновление версии программы");
		Set<String> tips3 = new ConcurrentSkipListSet<String>();
		AppletHarness.await(() -> {
			// System 3's tooltip is only sampled at each poll, so only some of its progress steps
			// may be caught.
			tips3.add(rs3.getToolTipText());
			return server.updated.size() == 2 && "Video server 1".equals(rs2.getToolTipText())
					&& "Video server 3".equals(rs3.getToolTipText());
		}, done -> done);
		assertEquals("2.5", server.updated.get(1));
		assertTrue(tips.toString(), tips.containsAll(List.of("Video server 1: update to 2.5, 0%", "Video server 1: update to 2.5, 100%")));
		// Once finished, the tooltip falls back to the plain name.
		assertEquals("Video server 1", tips.get(tips.size() - 1));
		assertTrue(icons.size() >= 7);
		assertTrue(tips3.toString(), tips3.stream().anyMatch(t -> t.startsWith("Video server 3: update to 2.5, ")));

		click(AppletHarness.get(rs2, "menu"), "Просмотр протокола работы");
		click(AppletHarness.get(rs3, "menu"), "Просмотр протокола работы");
		for (int number : new int[] {1, 3}) {
			TyphoonProtocolViewer viewer = await(() -> {
				for (Window w : Window.getWindows())
					if (w instanceof TyphoonProtocolViewer && w.isShowing() && (Integer) AppletHarness.get(w, "systemNumber") == number)
						return (TyphoonProtocolViewer) w;
				return null;
			});
			JList<?> dates = AppletHarness.get(viewer, "list");
			// Each remote system's viewer lists seven dates.
			AppletHarness.await(() -> dates.getModel().getSize(), n -> n == 7);
		}
	}

	private static boolean offered(Object remote) {
		List<JMenuItem> items = AppletHarness.find(AppletHarness.<JPopupMenu>get(remote, "menu"), JMenuItem.class);
		// The menu offers the update only when it holds exactly two items, both enabled.
		return items.size() == 2 && items.get(0).isEnabled() && items.get(1).isEnabled();
	}

	private static RemoteSystem2D remoteOnThePlan(TyphoonWindow[] rooms, int number) {
		// Searches only the first room's 2D plan.
		for (TyphoonComponent2D c : rooms[0].components2D)
			if (c instanceof RemoteSystem2D && c.typhoonNumber == number)
				return (RemoteSystem2D) c;
		throw new AssertionError("no remote system " + number);
	}

	@Test
	public void plainUserHasNoAdministrationNorRemoteSystemsOnThePlan() throws Exception {
		TyphoonWindow[] rooms = login("user");
		JMenuBar bar = client.applet.getJMenuBar();
		List<String> menus = new ArrayList<String>();
		for (int i = 0; i < bar.getMenuCount(); i++)
			menus.add(bar.getMenu(i).getText());
		// A plain user gets only the service menu.
		assertEquals(List.of("Сервис"), menus);
		for (TyphoonComponent2D c : rooms[0].components2D)
			assertEquals(c instanceof RemoteSystem2D, c.getParent() == null);
	}
}
