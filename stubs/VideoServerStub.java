/*
 * Stand-in for the video-surveillance server and its web front that the applet client talks to.
 * The real one is a server that commands other machines (video servers, cameras, pan/tilt units,
 * monitor switches, sensors); it is not rebuilt here. This plain stand-in serves the JNLP and the
 * signed jar and answers every request of the client on 127.0.0.1, from a small fixed site built
 * in code, keeping what the client changes, so that the client can run and be tested.
 */
import static java.nio.charset.StandardCharsets.ISO_8859_1;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.IndexColorModel;
import java.io.*;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import javax.imageio.ImageIO;

public class VideoServerStub {

	/** Device kinds, numbered as the commands that carry them (TyphoonWeb.parseStream). */
	public static final int CAMERA = 24, OPU = 25, MONITOR = 26, REMOTE = 27, SENSOR = 28, MIC = 29, UPS = 30;
	/** The client's site requests, in its order, and the command each answer carries. */
	static final List<String> SITE_REQUESTS = List.of("1", "2", "4", "7", "17", "19", "21", "10");
	static final int[] COMMANDS = {23, CAMERA, OPU, MONITOR, SENSOR, MIC, UPS, REMOTE};
	static final List<String> STREAMS = List.of("3", "9", "12", "18", "20", "22");
	public static final String[] ROOMS = {"Hall (plan)", "Server room (3D)"};

	/**
	 * A device: room 1 is the 2D plan (x, y in thousandths of the plan), room 2 the 3D model
	 * (pos = tx, ty, tz, rx, ry, rz; the scale sent is SCALE). link = OPU of a camera, camera of
	 * an OPU, port of a monitor.
	 */
	public record Dev(int kind, int room, int number, int type, int link, String name, int x, int y, float... pos) {}

	public static final List<Dev> SITE = List.of(
			new Dev(CAMERA, 1, 1, 2, 1, "Camera 1", 150, 150),
			new Dev(CAMERA, 1, 2, 1, 0, "Camera 2", 850, 150),
			new Dev(OPU, 1, 1, 1, 1, "Pan/tilt 1", 150, 270),
			new Dev(MONITOR, 1, 1, 2, 554, "Monitor 1", 400, 100),
			new Dev(MONITOR, 1, 2, 3, 80, "Monitor 2", 500, 100),
			new Dev(MONITOR, 1, 3, 4, 0, "Monitor 3", 600, 100),
			new Dev(SENSOR, 1, 1, 1, 0, "Sensor 1", 300, 800),
			new Dev(SENSOR, 1, 2, 2, 0, "Sensor 2", 700, 800),
			new Dev(MIC, 1, 1, 1, 0, "Microphone 1", 500, 500),
			new Dev(UPS, 1, 1, 1, 0, "UPS 1", 900, 900),
			new Dev(REMOTE, 1, 1, 1, 0, "Video server 1", 100, 900),
			new Dev(REMOTE, 1, 2, 2, 0, "Video server 2", 200, 900),
			new Dev(CAMERA, 2, 3, 3, 2, "Camera 3", 0, 0, -45, 35, 17, 0, 0, 45),
			new Dev(CAMERA, 2, 4, 1, 0, "Camera 4", 0, 0, 45, 35, 17, 0, 0, -45),
			new Dev(OPU, 2, 2, 1, 3, "Pan/tilt 2", 0, 0, -45, 35, 10, 0, 0, 0),
			new Dev(MONITOR, 2, 4, 2, 554, "Monitor 4", 0, 0, -15, 38, 8, 0, 0, 0),
			new Dev(MONITOR, 2, 5, 3, 80, "Monitor 5", 0, 0, 0, 38, 8, 0, 0, 0),
			new Dev(MONITOR, 2, 6, 4, 0, "Monitor 6", 0, 0, 15, 38, 8, 0, 0, 0),
			new Dev(SENSOR, 2, 3, 3, 0, "Sensor 3", 0, 0, -15, -10, 1, 0, 0, 0),
			new Dev(SENSOR, 2, 4, 1, 0, "Sensor 4", 0, 0, 20, -10, 1, 0, 0, 0),
			new Dev(MIC, 2, 2, 1, 0, "Microphone 2", 0, 0, 0, 0, 12, 0, 0, 0),
			new Dev(UPS, 2, 2, 1, 0, "UPS 2", 0, 0, 42, 20, 3, 0, 0, 0),
			new Dev(REMOTE, 2, 3, 1, 0, "Video server 3", 0, 0, -42, 22, 3, 0, 0, 90),
			new Dev(REMOTE, 2, 4, 3, 0, "Video server 4", 0, 0, -42, 8, 3, 0, 0, 90),
			new Dev(REMOTE, 2, 5, 4, 0, "Video server 5", 0, 0, -42, -6, 3, 0, 0, 90));
	static final List<Dev> STATUS_DEVS = SITE.stream().filter(d -> statuses(d) != null).toList();
	static final float SCALE = 3;
	/** The 16 colours of every palette GIF (the order RemoteSystem2D's update icons need); 6 is the background. */
	static final int[] PALETTE = {0x000000, 0x800000, 0x008000, 0x808000, 0x000080, 0x800080, 0x008080, 0x808080,
			0xC0C0C0, 0xFF0000, 0x00FF00, 0xFFFF00, 0x0000FF, 0xFF00FF, 0x00FFFF, 0xFFFFFF};
	static final int[] SENSOR_COLOURS = {0x808080, 0xFF0000, 0x00FF00, 0xFFFF00, 0x808000, 0x800080, 0x00FFFF, 0x0000FF, 0xFF00FF, 0xC0C0C0};
	/** Archive frames are FRAME ms apart, archive and live sound chunks CHUNK ms long, at RATE Hz, 16-bit mono. */
	static final long FRAME = 200, CHUNK = 500, HOUR = 3600000, DAY = 24 * HOUR;
	static final int RATE = 8000;
	static final String[][] TOPICS = {
			{"Оператор вошёл в систему на пульте %d", "Камера %d переключена на монитор %d", "Оператор повернул ОПУ %d"},
			{"Тревога по датчику %d", "Камера %d обнаружила движение"},
			{"Потеряна связь с видеосервером %d", "Восстановлена связь с видеосервером %d"},
			{"Камера %d: потеря видеосигнала", "ИБП %d перешёл на аккумулятор"},
			{"Очистка архива завершена, удалено файлов: %d", "Часы синхронизированы, сдвиг %d мс"},
			{"Карта доступа %d принята у двери %d", "Карта доступа %d отклонена у двери %d"}};
	/** The charset of the video servers' protocol records (a Russian Windows host's). */
	static final Charset RECORDS = Charset.forName("windows-1251");

	// State: what the client changes, for tests to read.
	/** Users as the admin interface lists them: login,pass,p1,p2,p3 (plain password; the client sends its CRC). Admin = login "admin". */
	public final List<String> users = new CopyOnWriteArrayList<>(List.of("admin,admin,100,100,100", "user,user,50,50,50"));
	public volatile String typhoonIP = "127.0.0.1";
	public volatile boolean protocolEnabled = true;
	public volatile int repHistoryTime = 30;
	/** Last camera switched to each monitor (/8): monitor number -> camera number. */
	public final Map<Integer, Integer> monitors = new ConcurrentHashMap<>();
	/** {Number, Action} pairs of /5 (OPU) and /6 (camera lens), keep-alives (100) included. */
	public final List<int[]> opuActions = new CopyOnWriteArrayList<>(), lensActions = new CopyOnWriteArrayList<>();
	public final List<String> disconnects = new CopyOnWriteArrayList<>();
	/** What /update and /updateTyphoon received: "update Client 1234", "updateTyphoon a.bin 10", "... Complete". */
	public final List<String> uploads = new CopyOnWriteArrayList<>();
	public File uploadDir;
	/** The video servers' software version (/11); a completed /updateTyphoon with files raises the minor. */
	public volatile int versionMajor = 2, versionMinor = 5;
	/** Remote system number -> version it was updated to through stream 12. */
	public final Map<Integer, String> updated = new ConcurrentHashMap<>();
	/** Pages posted to /axis.html and /temp.html, by name. */
	public final Map<String, byte[]> pages = new ConcurrentHashMap<>();
	/** Archive sessions opened by stream 9 with Action 1 or 21: ID -> camera or microphone number. */
	public final Map<Long, Integer> sessions = new ConcurrentHashMap<>();
	public volatile boolean demo;
	public final long started = System.currentTimeMillis();
	/** Both archives run from here (a whole hour, 24 h before the start) to the current time. */
	public final long archiveStart = started / HOUR * HOUR - DAY;
	public record Entry(long time, String text) {}
	final List<Entry> log = Collections.synchronizedList(new ArrayList<>());
	final Map<String, Integer> online = new ConcurrentHashMap<>();
	final Map<Long, Object> playing = new ConcurrentHashMap<>();
	/** Archive session ID -> the time of the last frame or chunk sent. */
	final Map<Long, Long> positions = new ConcurrentHashMap<>();
	final Map<Integer, byte[]> icons = new ConcurrentHashMap<>();
	final Set<Socket> open = ConcurrentHashMap.newKeySet();
	final AtomicLong ids = new AtomicLong(100);
	final File jar;
	final int wantedPort;
	ServerSocket server;
	Thread acceptor;
	boolean typhoonFiles;

	public VideoServerStub(int port, File jar) {
		this(port, jar, null, Boolean.getBoolean("demo"));
	}

	public VideoServerStub(int port, File jar, File uploadDir, boolean demo) {
		this.wantedPort = port;
		this.jar = jar;
		this.demo = demo;
		try {
			this.uploadDir = uploadDir != null ? uploadDir : Files.createTempDirectory("uploads").toFile();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public static void main(String[] args) throws Exception {
		System.setProperty("java.awt.headless", "true");
		List<String> a = List.of(args);
		boolean jarGiven = args.length > 1 && !args[1].equals("demo");
		VideoServerStub s = new VideoServerStub(Integer.parseInt(args[0]), new File(jarGiven ? args[1] : "target/TyphoonWeb.jar"),
				null, a.contains("demo") || Boolean.getBoolean("demo"));
		s.start();
		Thread.currentThread().join();
	}

	public void start() throws IOException {
		server = new ServerSocket(wantedPort, 50, InetAddress.getByName("127.0.0.1"));
		acceptor = daemon(() -> {
			while (!server.isClosed()) {
				try {
					Socket so = server.accept();
					open.add(so);
					daemon(() -> serve(so));
				} catch (IOException e) {
				}
			}
		});
	}

	public int getPort() {
		return server.getLocalPort();
	}

	public void stop() {
		// the port still takes connections until the thread that waits in accept() has left it
		try {
			server.close();
			acceptor.join();
		} catch (IOException | InterruptedException e) {
		}
		for (Socket so : open) close(so);
	}

	/** The web server's own protocol, as /protocol View shows it. */
	public String protocolText() {
		prune();
		StringBuilder sb = new StringBuilder();
		SimpleDateFormat f = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
		synchronized (log) {
			for (Entry e : log) sb.append(f.format(new Date(e.time))).append("  ").append(e.text).append("\r\n");
		}
		return sb.toString();
	}

	/**
	 * A device's status s seconds into a status stream: all start with their first (normal) value,
	 * then each second the next device in STATUS_DEVS order moves to its next value.
	 */
	public static int status(Dev d, long s) {
		int i = STATUS_DEVS.indexOf(d), n = STATUS_DEVS.size();
		int[] q = statuses(d);
		return q[(int) ((s + n - 1 - i) / n % q.length)];
	}

	/** Each device's status values in turn: the first is normal, and the faults come from the third on. */
	static int[] statuses(Dev d) {
		switch (d.kind) {
			case CAMERA: return new int[] {8, 0x18, 4, 0x14, 0x1C, 2, 0x0A, 0x38, 0x78, 1, 0x80, 0};
			case MIC: return new int[] {8, 0x18, 4, 0x14, 2, 0x20, 0x60, 1, 0};
			case UPS: return new int[] {0x5B03, 0x6403, 0x3C07, 0x1E07, 0x6401, 0};
			case REMOTE: return d.type % 2 == 1 ? new int[] {5, 0x15, 0x25, 0x65, 0x0F, 7, 0x0D, 1, 4} : new int[] {1, 1, 0};
			case SENSOR:
				if (d.type == 1) return new int[] {0x10000, 0, 0x10001};
				int[] c = {4, 0, 3, 27, 13, 99, 1, 12, 14, 15, 26, -0x10000}; // codes; the last means "not this system's"
				for (int i = 0; i < c.length; i++) c[i] += 0x10000;
				return c;
			default: return null;
		}
	}

	static int statusClass(int kind) {
		return switch (kind) { case CAMERA -> 1; case SENSOR -> 5; case REMOTE -> 6; case UPS -> 16; default -> 21; };
	}

	static Dev find(int kind, int number) {
		return SITE.stream().filter(d -> d.kind == kind && d.number == number).findFirst().orElse(null);
	}

	// ---------------------------------------------------------------- connections

	void serve(Socket so) {
		try (so) {
			InputStream in = new BufferedInputStream(so.getInputStream());
			OutputStream out = new BufferedOutputStream(so.getOutputStream());
			String line = readLine(in, ISO_8859_1);
			if (line == null) return;
			System.out.println(line);
			String[] rl = line.split(" ");
			String method = rl[0], name = rl.length > 1 ? rl[1].replaceFirst("\\?.*", "").substring(1) : "";
			boolean stream = STREAMS.contains(name);
			Map<String, String> h = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
			for (String l; (l = readLine(in, stream ? Charset.defaultCharset() : ISO_8859_1)) != null && !l.isEmpty(); ) {
				int c = l.indexOf(':');
				if (c > 0) h.put(l.substring(0, c).trim(), l.substring(c + 1).trim());
			}
			if (!"100".equals(h.get("Action")) || !(name.equals("5") || name.equals("6"))) {
				StringBuilder sb = new StringBuilder(method).append(" /").append(name);
				for (String k : new String[] {"Login", "Number", "Action", "System", "Time", "CommandCode", "ID", "Users",
						"TyphoonIP", "IP", "Protocol", "ProtocolEnabled", "RepHistoryTime", "Update", "FileName"})
					if (h.containsKey(k)) sb.append(' ').append(k).append('=').append(h.get(k));
				record(sb.toString());
			}
			if (stream) {
				out.write("HTTP/1.0 200 OK\r\nContent-Type: application/octet-stream\r\n\r\n".getBytes(ISO_8859_1));
				out.flush();
				stream(name, h, so, in, out);
			} else {
				if ("100-continue".equalsIgnoreCase(h.get("Expect"))) {
					out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(ISO_8859_1));
					out.flush();
				}
				http(method, name, h, in.readNBytes((int) num(h, "Content-Length", 0)), out);
			}
		} catch (Exception e) {
		} finally {
			open.remove(so);
		}
	}

	void http(String method, String name, Map<String, String> h, byte[] body, OutputStream out) throws Exception {
		int k = SITE_REQUESTS.indexOf(name);
		if (k >= 0) {
			reply(out, 200, "application/octet-stream", sitePacket(k));
			return;
		}
		boolean post = method.equals("POST");
		switch (name) {
			case "TyphoonWeb.jnlp" -> reply(out, 200, "application/x-java-jnlp-file", jnlp().getBytes(ISO_8859_1));
			case "TyphoonWeb.jar" -> {
				if (jar.isFile()) reply(out, 200, "application/java-archive", Files.readAllBytes(jar.toPath()));
				else text(out, 404, "no jar at " + jar);
			}
			case "AuthorizationRequest" -> authorize(h, out);
			case "11" -> reply(out, 200, "application/octet-stream", packet(new Le().h(11).i(0).i(versionMajor).i(versionMinor)));
			case "8" -> {
				int cam = (int) num(h, "Number", 0), mon = (int) num(h, "Action", 0);
				if (demo) text(out, 403, "demo mode: switching is off");
				else if (find(CAMERA, cam) == null || find(MONITOR, mon) == null) text(out, 404, "no camera " + cam + " or monitor " + mon);
				else {
					monitors.put(mon, cam);
					text(out, 200, find(CAMERA, cam).name + " on " + find(MONITOR, mon).name);
				}
			}
			case "5", "6" -> {
				(name.equals("5") ? opuActions : lensActions).add(new int[] {(int) num(h, "Number", 0), (int) num(h, "Action", 0)});
				text(out, 200, "OK");
			}
			case "disconnect" -> {
				disconnects.add(h.getOrDefault("Login", ""));
				text(out, 200, "OK");
			}
			case "admin" -> admin(h, out);
			case "protocol" -> protocol(h, out);
			case "update", "updateTyphoon" -> {
				if (!post) {
					text(out, 405, "POST only");
					return;
				}
				String file = h.get("FileName"), kind = h.getOrDefault("Update", "");
				if (name.equals("update") && (kind.equals("Client") || kind.equals("Server")))
					save(kind.equals("Client") ? "client.jar" : "server.exe", body);
				if (name.equals("updateTyphoon") && file != null) {
					file = file.replaceAll(".*[/\\\\]", "");
					if (file.isEmpty() || file.startsWith(".")) {
						text(out, 400, "bad file name");
						return;
					}
					save("video-server/" + file, body);
					typhoonFiles = true;
				}
				if (name.equals("updateTyphoon") && file == null && kind.equals("Complete") && typhoonFiles) {
					versionMinor++;
					typhoonFiles = false;
				}
				uploads.add(name + " " + (file != null ? file : kind) + " " + body.length);
				text(out, 200, "received " + body.length + " bytes");
			}
			case "axis.html", "temp.html" -> {
				if (post) {
					pages.put(name, body);
					text(out, 200, "stored");
				} else if (pages.containsKey(name)) reply(out, 200, "text/html", pages.get(name));
				else text(out, 404, "nothing posted yet");
			}
			case "BrokenArchive.gif" -> reply(out, 200, "image/gif", picture("Broken archive", 9));
			case "NoImageData.gif" -> reply(out, 200, "image/gif", picture("No image data", 7));
			case "UncompressedData.gif" -> reply(out, 200, "image/gif", picture("Uncompressed data", 3));
			default -> text(out, 404, "not found");
		}
	}

	void authorize(Map<String, String> h, OutputStream out) throws IOException {
		String login = h.getOrDefault("Login", "");
		String[] u = user(login);
		if (u == null || !h.getOrDefault("Pass", "").equals(String.valueOf(crc(u[1].getBytes(ISO_8859_1), 0, u[1].length()))))
			reply(out, 200, "text/plain", "denied".getBytes(), "Authorized", "false", "Reason", "NoSuchUser");
		else if (online.containsKey(login))
			reply(out, 200, "text/plain", "denied".getBytes(), "Authorized", "false", "Reason", "UserAlreadyExists");
		else
			reply(out, 200, "text/plain", "OK".getBytes(), "Authorized", "true", "isAdmin", String.valueOf(login.equals("admin")),
					"isDemoState", String.valueOf(demo));
	}

	String[] user(String login) {
		for (String u : users) {
			String[] f = u.split(",", -1);
			if (f.length > 1 && f[0].equals(login)) return f;
		}
		return null;
	}

	void admin(Map<String, String> h, OutputStream out) throws IOException {
		List<String> hs = new ArrayList<>();
		if ("Enum".equals(h.get("Users"))) {
			List<String> us = new ArrayList<>(users);
			hs.addAll(List.of("Users", String.valueOf(us.size())));
			// UsersMgmt splits on "," and reads five fields: an empty one goes out as a blank and, as
			// the connection trims the value's end, an empty last one gets a sixth field after it
			for (int i = 0; i < us.size(); i++) {
				String row = String.join(",", Arrays.stream(us.get(i).split(",", -1)).map(f -> f.isEmpty() ? " " : f).toList());
				hs.addAll(List.of(String.valueOf(i + 1), row.endsWith(" ") ? row + ",." : row));
			}
		}
		if ("Update".equals(h.get("Users"))) {
			List<String> nu = new ArrayList<>();
			for (int i = 1; i <= num(h, "Number", 0); i++) {
				String[] f = Arrays.copyOf(h.getOrDefault(String.valueOf(i), "").split(",", -1), 5);
				for (int j = 0; j < 5; j++) f[j] = f[j] == null || f[j].trim().equals("null") ? "" : f[j].trim();
				if (!f[0].isEmpty()) nu.add(String.join(",", f));
			}
			if (!nu.isEmpty()) {
				users.clear();
				users.addAll(nu);
			}
		}
		if ("Show".equals(h.get("TyphoonIP"))) hs.addAll(List.of("TyphoonIP", typhoonIP));
		if ("Set".equals(h.get("TyphoonIP"))) {
			String ip = h.getOrDefault("IP", "");
			if (!ip.matches("(([01]?\\d?\\d|2[0-4]\\d|25[0-5])\\.){3}([01]?\\d?\\d|2[0-4]\\d|25[0-5])")) {
				text(out, 400, "bad address " + ip);
				return;
			}
			typhoonIP = ip;
		}
		reply(out, 200, "text/plain", "OK".getBytes(), hs.toArray(new String[0]));
	}

	void protocol(Map<String, String> h, OutputStream out) throws IOException {
		if ("View".equals(h.get("Protocol"))) {
			reply(out, 200, "text/plain; charset=" + Charset.defaultCharset().name(), protocolText().getBytes());
			return;
		}
		if ("Set".equals(h.get("Action"))) {
			protocolEnabled = Boolean.parseBoolean(h.get("ProtocolEnabled"));
			repHistoryTime = (int) num(h, "RepHistoryTime", repHistoryTime);
		}
		reply(out, 200, "text/plain", "OK".getBytes(), "ProtocolEnabled", String.valueOf(protocolEnabled), "RepHistoryTime",
				String.valueOf(repHistoryTime));
	}

	void record(String text) {
		if (protocolEnabled) log.add(new Entry(System.currentTimeMillis(), text));
		prune();
	}

	void prune() {
		long cutoff = System.currentTimeMillis() - repHistoryTime * DAY;
		synchronized (log) {
			while (!log.isEmpty() && log.get(0).time < cutoff) log.remove(0);
		}
	}

	void save(String name, byte[] body) throws IOException {
		File f = new File(uploadDir, name);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), body);
	}

	String jnlp() {
		String base = "http://127.0.0.1:" + getPort() + "/";
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<jnlp spec=\"1.0+\" codebase=\"" + base + "\" href=\"TyphoonWeb.jnlp\">\n"
				+ " <information><title>Surveillance client</title><vendor>stand-in server</vendor></information>\n"
				+ " <security><all-permissions/></security>\n"
				+ " <resources><j2se version=\"1.7+\"/><jar href=\"TyphoonWeb.jar\" main=\"true\"/></resources>\n"
				+ " <applet-desc main-class=\"TyphoonWeb\" name=\"TyphoonWeb\" width=\"1024\" height=\"768\">\n"
				+ "  <param name=\"Name\" value=\"Typhoon\"/>\n </applet-desc>\n</jnlp>\n";
	}

	// ---------------------------------------------------------------- site packets

	/** One site packet: rooms (23) or one kind of device. */
	byte[] sitePacket(int k) {
		Le p = new Le().h(COMMANDS[k]).i(0);
		if (k == 0) {
			p.i(2).s(ROOMS[0]).i(0).b(plan()).s(ROOMS[1]).i(1).b(model()).i(0);
		} else {
			List<Dev> l = SITE.stream().filter(d -> d.kind == COMMANDS[k]).toList();
			p.i(l.size());
			for (Dev d : l) {
				p.i(d.room).i(d.x).i(d.y).i(d.number).i(d.type);
				if (d.kind == CAMERA || d.kind == OPU) p.i(d.link);
				p.s(d.name);
				for (int v = 0; v < (d.kind == SENSOR ? 10 : 1); v++) p.b(icon(d.kind, d.kind == SENSOR ? v : -1));
				if (d.kind == MONITOR && d.type != 4) p.i(d.link).s("127.0.0.1").s("viewer").s("viewer");
				if (d.kind == MONITOR && d.type == 4) p.s("127.0.0.1");
				for (int j = 0; j < 6; j++) p.f(d.pos.length == 6 ? d.pos[j] : 0);
				p.f(SCALE);
			}
		}
		return packet(p.h(0).i(0)); // a closing command 0
	}

	/** int32 total size, uint32 CRC (the client's CRC32) of bytes 8.., then the blocks. */
	static byte[] packet(Le blocks) {
		byte[] b = new Le().i(0).i(0).raw(blocks.toByteArray()).toByteArray();
		put(b, 0, b.length);
		put(b, 4, (int) crc(b, 8, b.length - 8));
		return b;
	}

	static long crc(byte[] b, int off, int len) {
		CRC32 c = new CRC32();
		c.update(b, off, len);
		return c.getValue();
	}

	static void put(byte[] b, int at, int v) {
		for (int i = 0; i < 4; i++) b[at + i] = (byte) (v >> 8 * i);
	}

	/** The 3D room: floor 100 x 80, three walls 20 high (3DS axes, z up), faces both ways, and a light. */
	static byte[] model() {
		float[] p = {-50, -40, 0, 50, -40, 0, 50, 40, 0, -50, 40, 0, -50, -40, 20, 50, -40, 20, 50, 40, 20, -50, 40, 20};
		int[] f = {0, 1, 2, 0, 2, 3, 3, 2, 6, 3, 6, 7, 0, 3, 7, 0, 7, 4, 2, 1, 5, 2, 5, 6};
		Le pts = new Le().h(p.length / 3), faces = new Le().h(f.length / 3 * 2);
		for (float v : p) pts.f(v);
		for (int i = 0; i < f.length; i += 3) faces.h(f[i]).h(f[i + 1]).h(f[i + 2]).h(7).h(f[i + 2]).h(f[i + 1]).h(f[i]).h(7);
		byte[] mesh = chunk(0x4100, chunk(0x4110, pts.toByteArray()), chunk(0x4120, faces.toByteArray()));
		byte[] light = chunk(0x4600, new Le().f(0).f(-120).f(150).raw(chunk(0x0010, new Le().f(1).f(1).f(1).toByteArray())).toByteArray());
		return chunk(0x4D4D, chunk(0x3D3D, chunk(0x4000, "room\0".getBytes(ISO_8859_1), mesh), chunk(0x4000, "lamp\0".getBytes(ISO_8859_1), light)));
	}

	static byte[] chunk(int id, byte[]... parts) {
		Le c = new Le().h(id).i(6 + Arrays.stream(parts).mapToInt(b -> b.length).sum());
		for (byte[] b : parts) c.raw(b);
		return c.toByteArray();
	}

	// ---------------------------------------------------------------- pictures

	/** A 16-colour palette image filled with the background colour. */
	static BufferedImage indexed(int w, int h) {
		BufferedImage im = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_BINARY, new IndexColorModel(4, 16, PALETTE, 0, false, -1, DataBuffer.TYPE_BYTE));
		Graphics2D g = im.createGraphics();
		g.setColor(new Color(PALETTE[6]));
		g.fillRect(0, 0, w, h);
		return im;
	}

	static byte[] encode(BufferedImage im, String format) {
		try {
			ByteArrayOutputStream o = new ByteArrayOutputStream();
			ImageIO.write(im, format, o);
			return o.toByteArray();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	static void label(Graphics2D g, String s, int x, int y, int size) {
		try { // fonts may be missing on a bare machine: the picture then goes without text
			g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, size));
			g.drawString(s, x, y);
		} catch (Throwable t) {
		}
	}

	/** A 32 x 32 palette GIF, corners in the background colour: a labelled badge per kind, sensors by state, update progress. */
	byte[] icon(int kind, int variant) {
		return icons.computeIfAbsent(kind * 1000 + variant, key -> {
			BufferedImage im = indexed(32, 32);
			Graphics2D g = im.createGraphics();
			int fill = switch (kind) { case CAMERA -> 0xC0C0C0; case OPU -> 0x00FF00; case MONITOR -> 0x00FFFF; case MIC -> 0xFFFF00;
				case UPS -> 0x808000; case SENSOR -> SENSOR_COLOURS[variant]; default -> 0xFFFFFF; };
			String label = kind == SENSOR ? String.valueOf(variant) : String.valueOf("CPMSxmU".charAt(kind - CAMERA));
			g.setColor(new Color(fill));
			g.fillRoundRect(2, 2, 27, 27, 9, 9);
			g.setColor(Color.BLACK);
			g.drawRoundRect(2, 2, 27, 27, 9, 9);
			label(g, label, 9, 22, 16);
			if (kind == REMOTE && variant >= 0) {
				g.setColor(Color.BLACK);
				g.drawRect(4, 24, 23, 4);
				g.setColor(Color.GREEN);
				g.fillRect(5, 25, 22 * variant / 100, 3);
			}
			return encode(im, "gif");
		});
	}

	static byte[] plan() {
		BufferedImage im = indexed(800, 600);
		Graphics2D g = im.createGraphics();
		g.setColor(new Color(0xC0C0C0));
		g.fillRect(0, 0, 800, 600);
		g.setColor(Color.BLACK);
		g.drawRect(20, 20, 760, 560);
		g.drawLine(20, 300, 330, 300);
		g.drawLine(470, 300, 780, 300);
		g.drawLine(400, 20, 400, 200);
		g.setColor(new Color(0x808080));
		for (int x = 60; x < 780; x += 40) g.drawLine(x, 21, x, 24);
		return encode(im, "gif");
	}

	static byte[] picture(String s, int colour) {
		BufferedImage im = indexed(320, 240);
		Graphics2D g = im.createGraphics();
		g.setColor(new Color(PALETTE[colour]));
		g.fillRect(0, 0, 320, 240);
		g.setColor(Color.WHITE);
		label(g, s, 60, 125, 22);
		return encode(im, "gif");
	}

	/** A 320 x 240 JPEG frame: the camera number, what it is, and the time shown. */
	static byte[] frame(int cam, long t, String what, boolean noSignal) {
		BufferedImage im = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = im.createGraphics();
		g.setColor(noSignal ? new Color(0, 0, 160) : Color.getHSBColor(cam * 0.17f, 0.35f, 0.75f));
		g.fillRect(0, 0, 320, 240);
		g.setColor(Color.DARK_GRAY);
		g.fillRect((int) (t / FRAME % 32) * 10, 150, 10, 60);
		g.setColor(Color.WHITE);
		label(g, "Camera " + cam, 20, 50, 28);
		label(g, DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM).format(new Date(t)), 20, 90, 16);
		label(g, noSignal ? "NO VIDEO SIGNAL" : what, 20, 125, 16);
		return encode(im, "jpg");
	}

	/** The 128 bytes the sound readers expect before the PCM: a WAVEFORMATEX then 110 bytes. */
	static Le wave(Le b, byte[] pcm) {
		return b.i(128 + pcm.length).h(1).h(1).i(RATE).i(RATE * 2).h(2).h(16).h(0).z(110).raw(pcm);
	}

	/** Signed 16-bit little-endian (as in WAVE) mono PCM of a sine tone, from sample first on (so chunks join up). */
	static byte[] tone(double hz, long first, int samples) {
		byte[] b = new byte[samples * 2];
		for (int i = 0; i < samples; i++) {
			int v = (int) (8000 * Math.sin(2 * Math.PI * hz * (first + i) / RATE));
			b[2 * i] = (byte) v;
			b[2 * i + 1] = (byte) (v >> 8);
		}
		return b;
	}

	// ---------------------------------------------------------------- streams

	void stream(String name, Map<String, String> h, Socket so, InputStream in, OutputStream out) throws Exception {
		int number = (int) num(h, "Number", 0);
		switch (name) {
			case "3" -> { // live video: 26-byte head, int32 n + n bytes (the time), int32 n + JPEG
				for (long next = System.currentTimeMillis(); ; next += 250) {
					long t = System.currentTimeMillis();
					Dev d = find(CAMERA, number);
					int st = d == null ? 0 : status(d, (t - started) / 1000);
					Le b = new Le().h(3).i(0).i(number).i(320).i(240).i((int) t).i((int) (t >>> 32));
					b.s(new Date(t).toString()).b(frame(number, t, "Live", (st & 0x81) != 0));
					block(out, null, b.toByteArray());
					Thread.sleep(Math.max(1, next + 250 - System.currentTimeMillis()));
				}
			}
			case "9" -> archive(h, number, so, in, out);
			case "12" -> { // a remote system's software update: progress, then the end
				Dev d = find(REMOTE, number);
				String v = versionMajor + "." + versionMinor;
				if (d == null || d.type != 1) block(out, null, update(4, "Video server " + number + ": no update possible", icon(REMOTE, -1)));
				else {
					for (int p = 0; p <= 100; p += 20) {
						block(out, null, update(0, d.name + ": update to " + v + ", " + p + "%", icon(REMOTE, p)));
						Thread.sleep(400);
					}
					updated.put(number, v);
					block(out, null, update(1, d.name, icon(REMOTE, -1)));
				}
				idle(so, in);
			}
			case "18" -> { // status: all devices at once, then every second the one that changed
				String login = h.getOrDefault("Login", "");
				online.merge(login, 1, Integer::sum);
				try {
					for (Dev d : STATUS_DEVS) block(out, null, statusBody(d, 0));
					for (long s = 1, t0 = System.currentTimeMillis(); ; s++) {
						Thread.sleep(Math.max(1, t0 + s * 1000 - System.currentTimeMillis()));
						block(out, null, statusBody(STATUS_DEVS.get((int) ((s - 1) % STATUS_DEVS.size())), s));
					}
				} finally {
					online.computeIfPresent(login, (k, c) -> c > 1 ? c - 1 : null);
				}
			}
			case "20" -> { // live sound: 142-byte head then PCM, a quarter second a block
				long t0 = System.currentTimeMillis();
				for (long k = 0; ; k++) {
					block(out, null, wave(new Le().h(20).i(0).i(number), tone(220 * (number + 1), k * RATE / 4, RATE / 4)).toByteArray());
					Thread.sleep(Math.max(1, t0 + (k + 1) * 250 - System.currentTimeMillis()));
				}
			}
			case "22" -> typhoonProtocol(h, so, in, out);
		}
	}

	static byte[] statusBody(Dev d, long s) {
		return new Le().h(18).i(0).i(statusClass(d.kind)).i(d.number).i(d.type).i(status(d, s)).toByteArray();
	}

	static byte[] update(int code, String message, byte[] gif) {
		return new Le().h(12).i(0).i(code).i(0).s(message).b(gif).toByteArray();
	}

	/** Stream 9: video (actions 1..9) and sound (21..29) archives; 1000 closes the session. */
	void archive(Map<String, String> h, int number, Socket so, InputStream in, OutputStream out) throws Exception {
		long id = num(h, "ID", 0);
		int action = (int) num(h, "Action", 0), sys = (int) num(h, "System", 0), speed = (int) num(h, "Speed", 20);
		if (action == 1 || action == 21) { // open a session: ID and the systems holding this device's archive
			long nid = ids.incrementAndGet();
			sessions.put(nid, number);
			block(out, null, new Le().i((int) nid).i(2).i(1).s(find(REMOTE, 1).name).i(2).s(find(REMOTE, 2).name).toByteArray());
			idle(so, in);
			return;
		}
		Object token = new Object();
		playing.put(id, token); // a newer request of the session ends an older stream
		if (action == 1000) {
			sessions.remove(id);
			playing.remove(id);
			positions.remove(id);
			return;
		}
		boolean sound = action > 20;
		int a = sound ? action - 20 : action;
		long p = sound ? CHUNK : FRAME, t = parseTime(h.get("Time")) / p * p, now = System.currentTimeMillis() / p * p;
		// Time holds whole seconds: within the second of its last answer a session goes on from that answer's exact time
		Long at = positions.get(id);
		if (a != 9 && at != null && at / 1000 == t / 1000) t = at;
		// one answer: 18-byte head, the time (7 ints), 8 bytes, the return code (a 0 becomes 3, 4 or 5
		// where the archive has no good data), then the JPEG or the sound format and PCM
		interface Sender { void send(long t, int code) throws IOException; }
		Sender arc = (x, code) -> {
			code = code == 0 ? code(sys, x) : code;
			positions.put(id, x);
			Calendar c = Calendar.getInstance();
			c.setTimeInMillis(x);
			Le b = new Le().h(9).i(0).i((int) id).i(sys).i(number).i(c.get(Calendar.YEAR)).i(c.get(Calendar.MONTH) + 1)
					.i(c.get(Calendar.DAY_OF_MONTH)).i(c.get(Calendar.HOUR_OF_DAY)).i(c.get(Calendar.MINUTE))
					.i(c.get(Calendar.SECOND)).i(c.get(Calendar.MILLISECOND)).i(speed).i(action).i(code);
			if (code > 2) b.i(0);
			else if (sound) wave(b, tone(300 + 100 * number, (x - archiveStart) * RATE / 1000, (int) (RATE * CHUNK / 1000)));
			else b.b(frame(number, x, "Archive of video server " + sys, false));
			block(out, null, b.toByteArray());
		};
		switch (a) {
			case 2 -> arc.send(archiveStart, 0);
			case 8 -> arc.send(now, 0);
			case 9 -> arc.send(t, 0);
			case 7 -> arc.send(t + p > now ? now : t + p, t + p > now ? 2 : 0);
			case 3 -> arc.send(t - p < archiveStart ? archiveStart : t - p, t - p < archiveStart ? 1 : 0);
			case 4, 6 -> {
				int dir = a == 6 ? 1 : -1;
				long step = sound ? p : Math.max(p, Math.round(p * Math.pow(2, (speed - 20) / 5.0) / p) * p);
				long delay = sound ? 400 : (long) (p * Math.max(1, Math.pow(2, (20 - speed) / 5.0)));
				for (long x = Math.max(archiveStart, Math.min(t, now)) + dir * step; playing.get(id) == token; x += dir * step) {
					long end = System.currentTimeMillis() / p * p;
					if (x > end || x < archiveStart) {
						arc.send(x > end ? end : archiveStart, x > end ? 2 : 1);
						break;
					}
					arc.send(x, 0);
					Thread.sleep(delay);
				}
			}
			default -> { // 5 stop: the request itself stopped the session's stream
			}
		}
		if (playing.get(id) == token) idle(so, in);
	}

	/** 4 outside the archive (before archiveStart, after now, unknown system); system 2 has a broken hour (3) then an uncompressed one (5). */
	public int code(int sys, long t) {
		if (sys < 1 || sys > 2 || t < archiveStart || t > System.currentTimeMillis()) return 4;
		long hour = (t - archiveStart) / HOUR;
		return sys == 2 && hour == 1 ? 3 : sys == 2 && hour == 2 ? 5 : 0;
	}

	static long parseTime(String s) {
		if (s != null) for (Locale l : new Locale[] {Locale.getDefault(Locale.Category.FORMAT), Locale.US, new Locale("ru", "RU")}) {
			try {
				return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, l).parse(s).getTime();
			} catch (Exception e) {
			}
		}
		return System.currentTimeMillis();
	}

	/** Stream 22: a video server's protocol (system 0 = this server): 1 lists dates, 2 sends a day in chunks. */
	void typhoonProtocol(Map<String, String> h, Socket so, InputStream in, OutputStream out) throws Exception {
		long id = h.containsKey("ID") ? num(h, "ID", 0) : ids.incrementAndGet();
		int sys = (int) num(h, "System", 0), command = (int) num(h, "CommandCode", 1);
		List<LocalDate> days = new ArrayList<>();
		if (sys == 0 || find(REMOTE, sys) != null) for (int k = 6; k >= 0; k--) days.add(LocalDate.now().minusDays(k));
		if (command == 1) {
			Le dates = new Le();
			for (LocalDate d : days) dates.i(d.getDayOfMonth()).i(d.getMonthValue()).i(d.getYear());
			block(out, id, protoBody(id, sys, 1, days.isEmpty() ? 1 : 0, 1, dates.toByteArray()));
		} else {
			LocalDate day = null;
			try {
				day = LocalDate.parse(h.getOrDefault("Time", ""), DateTimeFormatter.ofPattern("yyyy.MM.dd"));
			} catch (Exception e) {
			}
			if (!days.contains(day)) block(out, id, protoBody(id, sys, 2, 1, 0, new byte[0]));
			else {
				byte[] text = records(sys, day);
				int n = Math.max(1, (text.length + 1023) / 1024);
				for (int k = 0; k < n; k++) {
					byte[] part = Arrays.copyOfRange(text, k * 1024, Math.min(text.length, k * 1024 + 1024));
					block(out, id, protoBody(id, sys, 2, k == 0 ? 3 : k == n - 1 ? 5 : 4, k == 0 ? n : k + 1, part));
				}
			}
		}
		idle(so, in);
	}

	static byte[] protoBody(long id, int sys, int command, int result, int chunk, byte[] payload) {
		return new Le().h(22).i(0).i((int) id).i(sys).z(8).i(command).i(0).i(result).i(chunk).i(payload.length).raw(payload).toByteArray();
	}

	/** A day's records: "TT text" lines, TT = topic 02..07, text in RECORDS xor 0xAA; system 0 also lists what this server did that day. */
	byte[] records(int sys, LocalDate day) {
		Random r = new Random(sys * 1000003L + day.toEpochDay());
		long start = day.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli(), now = System.currentTimeMillis();
		TreeMap<Long, String> recs = new TreeMap<>();
		for (int k = 0; k < 48; k++) {
			long t = start + k * 1800000L + r.nextInt(1800000);
			int topic = 2 + r.nextInt(6);
			String[] tt = TOPICS[topic - 2];
			if (t <= now) recs.put(t, topic + String.format(tt[r.nextInt(tt.length)], 1 + r.nextInt(4), 1 + r.nextInt(4)));
		}
		if (sys == 0) synchronized (log) {
			for (Entry e : log) if (e.time >= start && e.time < start + DAY) recs.put(e.time, "2Web server: " + e.text);
		}
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		SimpleDateFormat f = new SimpleDateFormat("HH:mm:ss");
		recs.forEach((t, s) -> {
			byte[] b = (f.format(new Date(t)) + " " + s.substring(1)).getBytes(RECORDS);
			for (int i = 0; i < b.length; i++) b[i] ^= (byte) 0xAA;
			o.writeBytes(("0" + s.charAt(0) + " ").getBytes(ISO_8859_1));
			o.writeBytes(b);
			o.writeBytes("\r\n".getBytes(ISO_8859_1));
		});
		return o.toByteArray();
	}

	// ---------------------------------------------------------------- helpers

	/** A stream block: optional ID line, Content-Length (always last), blank line, body. */
	static void block(OutputStream out, Long id, byte[] body) throws IOException {
		out.write(((id != null ? "ID: " + id + "\r\n" : "") + "Content-Length: " + body.length + "\r\n\r\n").getBytes(ISO_8859_1));
		out.write(body);
		out.flush();
	}

	/** After its last block a stream stays open until the client closes it (at most 10 minutes). */
	static void idle(Socket so, InputStream in) {
		try {
			so.setSoTimeout(600000);
			while (in.read() >= 0) {
			}
		} catch (IOException e) {
		}
	}

	static void reply(OutputStream out, int code, String type, byte[] body, String... headers) throws IOException {
		StringBuilder sb = new StringBuilder("HTTP/1.0 ").append(code).append(code == 200 ? " OK" : code == 404 ? " Not Found" : " Error").append("\r\n");
		for (int i = 0; i + 1 < headers.length; i += 2) sb.append(headers[i]).append(": ").append(headers[i + 1]).append("\r\n");
		sb.append("Content-Type: ").append(type).append("\r\nContent-Length: ").append(body.length).append("\r\nConnection: close\r\n\r\n");
		out.write(sb.toString().getBytes(ISO_8859_1));
		out.write(body);
		out.flush();
	}

	static void text(OutputStream out, int code, String s) throws IOException {
		reply(out, code, "text/plain", (s + "\r\n").getBytes());
	}

	static String readLine(InputStream in, Charset cs) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		for (int c; (c = in.read()) != '\n'; b.write(c)) if (c < 0) return b.size() > 0 ? b.toString(cs) : null;
		return b.toString(cs).replaceFirst("\r$", "");
	}

	static long num(Map<String, String> h, String key, long dflt) {
		try {
			return Long.parseLong(h.get(key).trim());
		} catch (Exception e) {
			return dflt;
		}
	}

	static Thread daemon(Runnable r) {
		Thread t = new Thread(r, "stub");
		t.setDaemon(true);
		t.start();
		return t;
	}

	static void close(Socket so) {
		try {
			so.close();
		} catch (IOException e) {
		}
	}

	/** Little-endian writer. */
	static final class Le extends ByteArrayOutputStream {
		Le i(int v) {
			for (int k = 0; k < 32; k += 8) write(v >> k);
			return this;
		}

		Le h(int v) {
			write(v);
			write(v >> 8);
			return this;
		}

		Le f(float v) {
			return i(Float.floatToIntBits(v));
		}

		Le raw(byte[] b) {
			writeBytes(b);
			return this;
		}

		Le z(int n) {
			return raw(new byte[n]);
		}

		/** int32 length + bytes. */
		Le b(byte[] b) {
			return i(b.length).raw(b);
		}

		/** str: int32 length + bytes in the platform charset. */
		Le s(String s) {
			return b(s.getBytes());
		}
	}
}
