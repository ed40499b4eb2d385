/*
 * Drives the client's archive and sound features end to end through AppletHarness against a fresh
 * VideoServerStub, opening each window from a device's pop-up menu and checking what the stub
 * received, what windows show and what lands in files. Setup turns TestMixer on, starts the server
 * and logs in; teardown stops the client, turns the mixer off and empties its recorded lines.
 * Almost every check polls with AppletHarness.await, because clicks, frames and sound arrive on
 * other threads. TestMixer and TestLine give the sound code a device whose lines record their
 * format, bytes and gain for the tests to read.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.RandomAccessFile;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.text.DateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.LockSupport;

import javax.imageio.ImageIO;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.FloatControl;
import javax.sound.sampled.Line;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.spi.MixerProvider;
import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Video archive, live sound, sound archive, from the devices' pop-up menus. */
public class ArchivesTest {
	/**
	 * A new server per test; tests read its sessions, protocol text and archiveStart, and stopping
	 * it simulates a lost server.
	 */
	private VideoServerStub server;
	private AppletHarness client;
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * The mixer is switched on before anything starts, so any mixer lookup the client makes
	 * already finds it.
	 */
	@Before
	public void start() throws Exception {
		TestMixer.on = true;
		server = AppletHarness.startServer();
		client = new AppletHarness(server).start().login("admin", "admin", false);
		client.rooms();
	}

	@After
	public void stop() throws Exception {
		client.stop();
		TestMixer.on = false;
		// Emptied so the next test's first line is again lines.get(0).
		TestMixer.lines.clear();
	}

	@Test
	public void chooserListsTheSystemsAndOpensTheViewerOfTheChosenOne() throws Exception {
		ArchiveSourceChooser chooser = choose(Camera2D.class, "Просмотр записей", ArchiveSourceChooser.class);
		JList<?> list = AppletHarness.find(chooser, JList.class).get(0);
		assertEquals(Arrays.asList("Video server 1", "Video server 2"),
				Arrays.asList(list.getModel().getElementAt(0), list.getModel().getElementAt(1)));
		// Index 1 is the second entry, "Video server 2".
		SwingUtilities.invokeAndWait(() -> list.setSelectedIndex(1));
		AppletHarness.press(chooser, "OK");
		ArchiveViewer viewer = shown(ArchiveViewer.class);
		// The viewer's session id maps, on the server, to camera number 1.
		long id = AppletHarness.<Long>get(viewer, "id");
		assertEquals(Integer.valueOf(1), server.sessions.get(id));
		assertEquals(2, (int) AppletHarness.<Integer>get(viewer, "systemNumber"));
		// Polls until the viewer's request for system 2 has reached the server.
		until(() -> server.protocolText().contains("GET /9 Number=1 Action=9 System=2"));
		AppletHarness.await(viewer::getTitle, t -> t.startsWith("Просмотр записей камеры №1 за "));
	}

	@Test
	public void searchStepsAndRewindShowTheFrameOfTheirTime() throws Exception {
		ArchiveViewer viewer = viewer(1);
		// Rounded down to a whole second, two hours back: a clock at 12:34:56.789 gives
		// 10:34:56.000, so the title built from it can match exactly.
		long time = System.currentTimeMillis() / 1000 * 1000 - 2 * VideoServerStub.HOUR;
		search(viewer, time);
		// frames are 200 ms apart: one back is in the second before, one forward again in the searched one
		shows(viewer, "backStep", time - 1000);
		shows(viewer, "forwardStep", time);
		// Rewind goes to the first time the server's archive holds.
		shows(viewer, "rewind", server.archiveStart);
	}

	@Test
	public void answerCodes3To5ShowTheServersPictures() throws Exception {
		ArchiveViewer viewer = viewer(2);
		// system 2: hour 1 of the archive is broken (3), hour 2 uncompressed (5), before it no data (4)
		long[] times = {server.archiveStart + 90 * 60000, server.archiveStart + 150 * 60000, server.archiveStart - 60000};
		// Compared without the alpha byte, which the mask strips from the pixel read at (2, 2).
		int[] colours = {0xFF0000, 0x808000, 0x808080};
		for (int k = 0; k < 3; k++) {
			setSpinner(viewer, times[k]);
			press(viewer, "search");
			// Copied into a final local because the lambda below cannot use the loop's k.
			int colour = colours[k];
			AppletHarness.await(() -> {
				BufferedImage shown = AppletHarness.get(AppletHarness.get(viewer, "topPanel"), "source");
				return shown.getRGB(2, 2) & 0xFFFFFF;
			}, c -> c == colour);
		}
	}

	/** A frame that cannot be written (its folder is not there) is reported, not dropped. */
	@Test
	public void frameThatCannotBeSavedIsReported() throws Exception {
		ArchiveViewer viewer = viewer(1);
		JMenuItem saveFrame = viewer.getJMenuBar().getMenu(0).getItem(0);
		// Clicked later, not waited for, because the item opens a modal save dialog that would
		// block invokeAndWait.
		SwingUtilities.invokeLater(saveFrame::doClick);
		// The folder "missing" is never created, so the write fails.
		save(new File(folder.getRoot(), "missing/frame.jpg"));
		AppletHarness.closeError();
	}

	@Test
	public void playToTheArchivesEndEndsItsStream() throws Exception {
		// Threads of viewers left by earlier tests, so only this viewer's threads are checked
		// below.
		List<Thread> earlier = AppletHarness.threads("ArchiveViewer");
		ArchiveViewer viewer = viewer(1);
		JSlider speed = AppletHarness.get(viewer, "slider");
		// Speed raised so playback reaches the archive's end within the wait.
		SwingUtilities.invokeAndWait(() -> speed.setValue(39));
		press(viewer, "play");
		// the end (code 2) gives the controls back, and the stream that brought it is closed
		until(AppletHarness.<AbstractButton>get(viewer, "play")::isEnabled);
		// Holds once no ArchiveViewer thread exists beyond those taken before the viewer opened.
		until(() -> earlier.containsAll(AppletHarness.threads("ArchiveViewer")));
	}

	@Test
	public void archiveWindowsCloseWhenTheServerIsGone() throws Exception {
		ArchiveSourceChooser video = choose(Camera2D.class, "Просмотр записей", ArchiveSourceChooser.class);
		ArchiveSoundSourceChooser sound = choose(Microphone2D.class, "Прослушивание записей", ArchiveSoundSourceChooser.class);
		// Stopped after both choosers are open but before either is confirmed, so the windows open
		// with no server.
		server.stop();
		AppletHarness.press(video, "OK");
		AppletHarness.press(sound, "OK");
		for (Window w : new Window[] {shown(ArchiveViewer.class), shown(ArchiveSoundListener.class)}) {
			close(w);
			// Closing posts an event, so the check polls until the window has been disposed.
			AppletHarness.await(w::isDisplayable, d -> !d);
		}
	}

	@Test
	public void recordWritesAnAviAtTheChosenFrameRate() throws Exception {
		ArchiveViewer viewer = viewer(1);
		search(viewer, System.currentTimeMillis() / 1000 * 1000 - VideoServerStub.HOUR);
		// The first item of the second menu opens the recording options dialog.
		JMenuItem options = viewer.getJMenuBar().getMenu(1).getItem(0);
		SwingUtilities.invokeAndWait(options::doClick);
		JDialog dialog = AppletHarness.dialog("Параметры фильмирования");
		// The dialog's only slider is set to 5 frames a second.
		SwingUtilities.invokeAndWait(() -> AppletHarness.find(dialog, JSlider.class).get(0).setValue(5));
		AppletHarness.press(dialog, "OK");

		press(viewer, "rec");
		File film = folder.newFolder("film.d");
		save(new File(film, "Movie"));
		// More than six pieces means at least six Action=7 requests, several frames recorded
		// before the stop.
		until(() -> server.protocolText().split("Action=7").length > 6);
		press(viewer, "rec");
		File avi = new File(film, "Movie.avi");
		// the frame rate is written last, once the file is closed: dwScale 200 for dwRate 1000 is 5 frames a second
		AppletHarness.await(() -> avi.length() > 136 ? le(avi, 128) : 0, scale -> scale == 200);
		assertEquals(1000, le(avi, 132));

		ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(avi.toPath())).order(ByteOrder.LITTLE_ENDIAN);
		assertEquals("RIFF", tag(b, 0));
		assertEquals("AVI ", tag(b, 8));
		int frames = 0;
		// RIFF chunks start after the 12-byte header; each is an 8-byte header plus its size
		// rounded up to even, so size 5 moves p by 8 + 6 = 14.
		for (int p = 12; p + 8 <= b.limit(); p += 8 + (b.getInt(p + 4) + 1) / 2 * 2) {
			if (tag(b, p).equals("LIST") && tag(b, p + 8).equals("movi")) {
				// Sub-chunks start after "LIST", its size and "movi" (p + 12) and end at p + 8 +
				// the list's size.
				for (int q = p + 12; q < p + 8 + b.getInt(p + 4); q += 8 + (b.getInt(q + 4) + 1) / 2 * 2) {
					assertEquals("00dc", tag(b, q));
					// Each chunk's data, after its 8-byte header, is decoded as an image of the
					// full frame size.
					BufferedImage frame = ImageIO.read(new java.io.ByteArrayInputStream(b.array(), q + 8, b.getInt(q + 4)));
					assertEquals(768, frame.getWidth());
					assertEquals(576, frame.getHeight());
					frames++;
				}
			}
		}
		assertTrue("frames: " + frames, frames >= 3);
	}

	@Test
	public void soundArchiveRecordsAWavAndKeepsTheVolume() throws Exception {
		ArchiveSoundListener listener = soundArchive();
		// Returns the line only while exactly one exists, so await keeps polling until then.
		TestLine first = AppletHarness.await(() -> TestMixer.lines.size() == 1 ? TestMixer.lines.get(0) : null);
		assertEquals(new AudioFormat(8000, 16, 1, true, false).toString(), first.format.toString());
		long time = System.currentTimeMillis() / 1000 * 1000 - VideoServerStub.HOUR;
		setSpinner(listener, time);
		press(listener, "search");
		AppletHarness.await(listener::getTitle, t -> t.endsWith(" за " + format(time)));
		JSlider volume = AppletHarness.get(listener, "volume");
		// Set on the event thread and waited for, so the line's gain already holds the value when
		// checked.
		SwingUtilities.invokeAndWait(() -> volume.setValue(-7));
		assertEquals(-7, first.gain.getValue(), 0);

		AbstractButton rec = AppletHarness.get(listener, "rec");
		// Later, not waited for: the click opens a modal save dialog that save answers.
		SwingUtilities.invokeLater(rec::doClick);
		File recs = folder.newFolder("rec.d");
		save(new File(recs, "Audio"));
		int played = first.written.size();
		// 16000 bytes of 16-bit mono at 8000 Hz is one second.
		until(() -> first.written.size() >= played + 16000); // a second played while recording
		SwingUtilities.invokeLater(rec::doClick);
		// An empty task waited for runs after the stop click queued before it, so the file is
		// complete before it is read.
		SwingUtilities.invokeAndWait(() -> {}); // a failure's message box would not hold the test
		try (AudioInputStream wav = AudioSystem.getAudioInputStream(new File(recs, "Audio.wav"))) {
			AudioFormat f = wav.getFormat();
			assertEquals(8000, f.getSampleRate(), 0);
			assertEquals(16, f.getSampleSizeInBits());
			assertEquals(1, f.getChannels());
			// At 8000 Hz, 8000 frames is at least one second recorded.
			assertTrue(wav.getFrameLength() >= 8000);
			// the recording starts with the chunk that follows the one searched: half a second of its tone
			byte[] pcm = AudioSystem.getAudioInputStream(new AudioFormat(8000, 16, 1, true, false), wav).readNBytes(8000);
			// The offset is milliseconds past archiveStart times 8, i.e. samples at 8000 Hz: 1000
			// ms in gives 8000.
			assertArrayEquals(VideoServerStub.tone(400, (time + 500 - server.archiveStart) * 8, 4000), pcm);
		}

		// the stop closed the line; the next step opens a new one at the slider's volume
		press(listener, "forwardStep");
		// The second line the mixer handed out, opened for the next step.
		TestLine line = AppletHarness.await(() -> TestMixer.lines.size() == 2 ? TestMixer.lines.get(1) : null);
		// Polled because the new line's gain is set on the sound thread, not at once.
		AppletHarness.await(() -> line.gain.getValue(), v -> v == -7);
	}

	@Test
	public void soundArchiveReportsARecordingItCannotWrite() throws Exception {
		ArchiveSoundListener listener = soundArchive();
		setSpinner(listener, System.currentTimeMillis() - VideoServerStub.HOUR);
		press(listener, "search");
		// Not waited for, since it opens a modal save dialog that save then answers.
		press(listener, "rec", false);
		save(new File(folder.getRoot(), "gone.d/Audio")); // a folder that is not there
		press(listener, "rec", false);
		AppletHarness.closeError();
	}

	@Test
	public void soundArchiveClosedWhilePlayingStopsPlayingAndAsking() throws Exception {
		// Player threads already running before this test, so only this listener's thread is
		// checked.
		List<Thread> earlier = AppletHarness.threads("ArchiveSoundListener Player"); // of windows earlier tests disposed unclosed
		ArchiveSoundListener listener = soundArchive();
		TestLine line = AppletHarness.await(() -> TestMixer.lines.isEmpty() ? null : TestMixer.lines.get(0));
		setSpinner(listener, System.currentTimeMillis() - VideoServerStub.HOUR);
		press(listener, "search");
		press(listener, "play");
		until(() -> line.written.size() >= 16000);
		// With full set, TestLine.write waits until the line is closed.
		line.full = true; // playback waits in write while chunks queue up
		Thread.sleep(1000);
		close(listener);
		// The close must reach the waiting write: the line closes and the player thread ends.
		until(() -> !line.open);
		until(() -> earlier.containsAll(AppletHarness.threads("ArchiveSoundListener Player")));
		Thread.sleep(1000);
		String closed = server.protocolText();
		// After the close's Action=1000, no further archive request must reach the server.
		assertFalse(closed, closed.substring(closed.indexOf("Action=1000")).contains("GET /9"));
	}

	@Test
	public void liveSoundPlaysTheMicrophonesPcmAtItsVolume() throws Exception {
		Microphone2D mic = component(Microphone2D.class);
		SwingUtilities.invokeAndWait(() -> {
			// A fault then a normal status, set on the event thread so the pop-up menu is rebuilt
			// for the last one.
			mic.setStatus(1); // a fault that has passed
			mic.setStatus(8);
		});
		click(mic, "Включить воспроизведение");
		TestLine line = AppletHarness.await(() -> TestMixer.lines.isEmpty() ? null : TestMixer.lines.get(0));
		assertEquals(new AudioFormat(8000, 16, 1, true, false).toString(), line.format.toString());
		until(() -> line.written.size() >= 4000);
		// The first 4000 bytes are 2000 samples of the microphone's tone, from its start.
		assertArrayEquals(VideoServerStub.tone(440, 0, 2000), Arrays.copyOf(line.written.toByteArray(), 4000));
		until(() -> line.written.size() >= 32000); // and it goes on playing

		click(mic, "Громкость");
		MicrophoneVolume dialog = shown(MicrophoneVolume.class);
		// The volume dialog's only slider; the line's gain follows it at once.
		SwingUtilities.invokeAndWait(() -> AppletHarness.find(dialog, JSlider.class).get(0).setValue(-5));
		assertEquals(-5, line.gain.getValue(), 0);
		line.full = true; // the sound thread waits in write while packets queue up, then is turned off
		Thread.sleep(1000);
		click(mic, "Выключить воспроизведение");
		until(() -> !line.open);
		// no sound thread runs before a first packet starts one (it would race that one); here none comes
		until(() -> noThreads("SoundTimer"));
		server.stop();
		click(mic, "Включить воспроизведение");
		Thread.sleep(1000);
		// With the server gone, enabling playback starts no sound thread within a second.
		assertEquals(0, AppletHarness.threads("SoundTimer").size());
		click(mic, "Выключить воспроизведение");
	}

	// ---------------------------------------------------------------- helpers

	private <T> T component(Class<T> type) throws Exception {
		// Only the first room is searched, up to its componentCount.
		TyphoonWindow room = client.rooms()[0];
		for (int i = 0; i < room.componentCount; i++)
			if (type.isInstance(room.components2D[i]))
				return type.cast(room.components2D[i]);
		throw new AssertionError("no " + type);
	}

	/** Clicks an item of the component's pop-up menu, as rebuilt at its last status. */
	private static void click(TyphoonComponent2D c, String text) throws Exception {
		// The menu field is read by name through the harness, as last rebuilt.
		JPopupMenu menu = AppletHarness.get(c, "menu");
		AppletHarness.press(menu, text);
	}

	private <T> T choose(Class<? extends TyphoonComponent2D> device, String item, Class<T> chooser) throws Exception {
		click(component(device), item);
		return shown(chooser);
	}

	private static <T> T shown(Class<T> type) throws Exception {
		// Polls until a window of that type is shown.
		return AppletHarness.await(() -> AppletHarness.window(type));
	}

	/** The viewer of camera 1 in the given system, once it shows its first frame. */
	private ArchiveViewer viewer(int system) throws Exception {
		ArchiveSourceChooser chooser = choose(Camera2D.class, "Просмотр записей", ArchiveSourceChooser.class);
		JList<?> list = AppletHarness.find(chooser, JList.class).get(0);
		// Systems count from 1, list indexes from 0.
		SwingUtilities.invokeAndWait(() -> list.setSelectedIndex(system - 1));
		AppletHarness.press(chooser, "OK");
		ArchiveViewer viewer = shown(ArchiveViewer.class);
		// The title gains " за " and a time once a frame has been shown.
		AppletHarness.await(viewer::getTitle, t -> t.contains(" за "));
		return viewer;
	}

	private static void search(ArchiveViewer viewer, long time) throws Exception {
		setSpinner(viewer, time);
		press(viewer, "search");
		// Done once the title ends with the searched time in the same format.
		AppletHarness.await(viewer::getTitle, t -> t.endsWith(" за " + format(time)));
	}

	private static void shows(ArchiveViewer viewer, String button, long time) throws Exception {
		press(viewer, button);
		AppletHarness.await(viewer::getTitle, t -> t.endsWith(" за " + format(time)));
	}

	private static void setSpinner(Object window, long time) throws Exception {
		JSpinner spin = AppletHarness.get(window, "spin");
		SwingUtilities.invokeAndWait(() -> spin.setValue(new Date(time)));
	}

	private static void press(Object window, String button) throws Exception {
		press(window, button, true);
	}

	/** Presses a button once enabled; without waiting for what it opens (a modal dialog) unless wait. */
	private static void press(Object window, String button, boolean wait) throws Exception {
		AbstractButton b = AppletHarness.get(window, button);
		// Waits for the button to be enabled, since a click on a disabled button does nothing.
		until(b::isEnabled);
		if (wait)
			SwingUtilities.invokeAndWait(b::doClick);
		else
			SwingUtilities.invokeLater(b::doClick);
	}

	/** None for half a second: short-lived threads that start one another show in some look. */
	private static boolean noThreads(String name) {
		// Ten checks with a 50 ms park after each (50,000,000 ns), about half a second in all.
		for (int i = 0; i < 10; i++, LockSupport.parkNanos(50000000))
			if (!AppletHarness.threads(name).isEmpty())
				return false;
		return true;
	}

	private ArchiveSoundListener soundArchive() throws Exception {
		AppletHarness.press(choose(Microphone2D.class, "Прослушивание записей", ArchiveSoundSourceChooser.class), "OK");
		return shown(ArchiveSoundListener.class);
	}

	/** Closes the window as its close box does. */
	private static void close(Window w) {
		// Posted, not dispatched, so it runs later on the event thread and callers must poll.
		Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(new WindowEvent(w, WindowEvent.WINDOW_CLOSING));
	}

	private static void until(java.util.function.Supplier<Boolean> done) throws Exception {
		// Awaits a Boolean supplier until it gives true.
		AppletHarness.await(done, v -> v);
	}

	private static String format(long time) {
		return DateFormat.getDateTimeInstance().format(new Date(time));
	}

	/** Answers the save dialog that shows next with the given file. */
	private static void save(File file) throws Exception {
		// Waits for a showing dialog holding a JFileChooser, and for the harness to report
		// settled, before answering it.
		JFileChooser fc = AppletHarness.await(() -> {
			for (Window w : Window.getWindows())
				if (w instanceof JDialog && w.isShowing() && !AppletHarness.find((JDialog) w, JFileChooser.class).isEmpty() && AppletHarness.settled())
					return AppletHarness.find((JDialog) w, JFileChooser.class).get(0);
			return null;
		});
		SwingUtilities.invokeAndWait(() -> {
			fc.setSelectedFile(file);
			// Approving on the event thread acts as the dialog's save button and closes it.
			fc.approveSelection();
		});
	}

	private static int le(File f, long pos) {
		try (RandomAccessFile r = new RandomAccessFile(f, "r")) {
			r.seek(pos);
			// readInt reads big-endian, so its bytes are reversed to get the file's little-endian
			// value.
			return Integer.reverseBytes(r.readInt());
		} catch (Exception e) {
			// A missing or too-short file gives 0, which pollers treat as not yet written.
			return 0;
		}
	}

	private static String tag(ByteBuffer b, int pos) {
		// ISO-8859-1 maps each byte to one char, so four bytes make a four-letter tag.
		return new String(b.array(), pos, 4, java.nio.charset.StandardCharsets.ISO_8859_1);
	}

	// ---------------------------------------------------------------- the tests' sound device

	/**
	 * This machine has no sound device (AudioSystem.getMixerInfo() is empty), so the tests bring a
	 * mixer of their own (META-INF/services): its lines keep their format, what is written to them
	 * and their gain.
	 */
	public static class TestMixer extends MixerProvider {
		/**
		 * Set by the test's setup and teardown; while false, getMixerInfo offers no mixer at all.
		 */
		static volatile boolean on;
		/**
		 * Lines are added from sound threads while tests read them, hence a list safe for
		 * concurrent reads.
		 */
		static final List<TestLine> lines = new CopyOnWriteArrayList<TestLine>();
		static final Mixer.Info INFO = new Mixer.Info("test", "tests", "the tests' mixer", "1") {};

		public Mixer.Info[] getMixerInfo() {
			return on ? new Mixer.Info[] {INFO} : new Mixer.Info[0];
		}

		public Mixer getMixer(Mixer.Info info) {
			// A proxy Mixer that dispatches each call by method name.
			return (Mixer) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {Mixer.class}, (p, m, a) -> {
				switch (m.getName()) {
					case "getMixerInfo": return INFO;
					case "isLineSupported": // to the sound readers' threads only, not to the status window's alert
						// Only SourceDataLine requests, and only from threads whose name contains
						// "Sound".
						return ((Line.Info) a[0]).getLineClass() == SourceDataLine.class && Thread.currentThread().getName().contains("Sound");
					case "getMaxLines": return AudioSystem.NOT_SPECIFIED;
					case "getLine":
						// Each getLine records a new TestLine with the first requested format and
						// returns it as a SourceDataLine proxy.
						TestLine line = new TestLine(((DataLine.Info) a[0]).getFormats()[0]);
						lines.add(line);
						return Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {SourceDataLine.class}, line);
					case "getSourceLineInfo": return new Line.Info[] {new Line.Info(SourceDataLine.class)};
					default: return TestLine.none(m, p, a);
				}
			});
		}
	}

	static class TestLine implements InvocationHandler {
		final AudioFormat format;
		final ByteArrayOutputStream written = new ByteArrayOutputStream();
		/**
		 * Master gain from -80 to 6 dB, starting at 0, in steps of 0.1.
		 */
		final FloatControl gain = new FloatControl(FloatControl.Type.MASTER_GAIN, -80, 6, 0.1f, 0, 0, "dB") {};
		/**
		 * Volatile because the sound thread and the test read and set it from different threads.
		 */
		volatile boolean open;
		/** A full line's write waits, as a real one does, until there is room or the line is closed. */
		volatile boolean full;

		TestLine(AudioFormat format) {
			this.format = format;
		}

		public Object invoke(Object p, Method m, Object[] a) {
			switch (m.getName()) {
				case "open": open = true; return null;
				case "close": open = false; return null;
				case "isOpen": case "isRunning": case "isActive": return open;
				case "getFormat": return format;
				case "getControl": return gain;
				case "write":
					// Parks 1 ms at a time while full, and stops waiting once the line is closed.
					while (full && open)
						LockSupport.parkNanos(1000000);
					written.write((byte[]) a[0], (Integer) a[1], (Integer) a[2]);
					// Reports every byte as written, the count the caller asked for.
					return a[2];
				default: return none(m, p, a);
			}
		}

		static Object none(Method m, Object p, Object[] a) {
			switch (m.getName()) {
				// Proxies are equal only to themselves and hash by identity.
				case "equals": return p == a[0];
				case "hashCode": return System.identityHashCode(p);
				case "toString": return "test " + m.getDeclaringClass().getSimpleName();
			}
			Class<?> r = m.getReturnType();
			// Primitive results get false or zero, since a proxy returning null for a primitive
			// return type throws NullPointerException; object results get null.
			return r == boolean.class ? (Object) false : r == int.class ? (Object) 0 : r == long.class ? (Object) 0L : r == float.class ? (Object) 0f : null;
		}
	}
}
