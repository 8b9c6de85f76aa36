/*
 * Stand-in for the operator's middleware (the operator's servers can't be had). One small program
 * that serves on 127.0.0.1 what the set-top-box client asks, computed from the request and from
 * the data files in stubs/data (each says at its top what it holds):
 *   HTTP  :80     provider XML, launcher menu, style, images, home page, applications, shop and
 *                 billing, media (a 4 s clip, HLS playlists, subtitles), channel lists, firmware;
 *   HTTPS :443    /android/rpc/<name> (XML replies for Storage.rpcCall), /android/portal/...;
 *   TLS   :50112  the binary transport (handshake, tickets, DRM keys, NVOD, notifications, pushes);
 *   RTSP  :554    the VOD sessions of the binary transport: the clip over RTP (H.264 and AAC in UDP);
 *   TCP   :50171  the activation service (card number + PIN -> PKCS#12 client certificate).
 * The host names the client uses point here through stubs/hosts (-Djdk.net.hosts.file).
 * On its own: java -Djdk.net.hosts.file=stubs/hosts stubs/java/tv/evtaro/stubs/MiddlewareStub.java
 * In-process: start() / stop() / reset() and the hooks below (push*, setPaid, setBalance, ...).
 * stubs/server.p12 (key and certificate of the stand-in, password "evtaro"; it also signs the client
 * certificates) and stubs/truststore.jks (that certificate, for the JVM's default trust) were made
 * once with keytool -genkeypair (RSA 2048, SAN = the host names of stubs/hosts) and -importcert.
 */
package tv.evtaro.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.*;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.*;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.*;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.*;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;
import javax.imageio.ImageIO;
import javax.net.ssl.*;
import javax.security.auth.x500.X500Principal;

public class MiddlewareStub {
	static final String HOST = "middleware-host.example", MEDIA = "http://media-server.example";
	static final int BINARY_PORT = 50112, ACTIVATION_PORT = 50171, CLIP_SECONDS = 4;
	static final char[] PASSWORD = "evtaro".toCharArray();
	static final Path DIR = Path.of(System.getProperty("stubs.dir", "stubs"));
	/** Where the host names of stubs/hosts point (127.0.0.1): the servers listen there. */
	static final InetAddress LOOPBACK = loopback();
	// word ids of the binary protocol (client: Dictionary.java, BinaryTransportDataSource.java)
	static final int IPTV = 131728, V1_0 = 131246, TVOD = 133427, MARK = 131173, MCC = 131923, SINCE = 131401,
			TILL = 131402, IP = 131703, STATE = 131218, KEY = 131709, URL = 131907, SID = 132183, BODY = 131448;

	/** Robolectric loads test classes again in each sandbox: the servers live once per JVM, in the
	 *  system class loader's copy of this class, and the other copies hand every call to it. */
	static final Class<?> HOME = home();
	static HttpServer http;
	static HttpsServer https;
	static SSLServerSocket binary;
	static ServerSocket activation;
	static KeyStore serverKeys;
	static final ExecutorService pool = Executors.newCachedThreadPool(r -> {
		Thread t = new Thread(r, "middleware-stub");
		t.setDaemon(true);
		return t;
	});
	static final List<Socket> clients = new CopyOnWriteArrayList<>();
	static final List<String> received = new CopyOnWriteArrayList<>();
	static final List<String> requests = new CopyOnWriteArrayList<>();
	static final AtomicLong tickets = new AtomicLong(1000);
	static final Map<Long, Integer> sessions = new ConcurrentHashMap<>();
	static final Set<Integer> udpPorts = ConcurrentHashMap.newKeySet();
	static ServerSocket rtsp;
	/** Paths the HTTP(S) servers answer 503 for (refuse()), and the files of the last logs the client sent. */
	static final Set<String> refused = ConcurrentHashMap.newKeySet();
	static final Map<String, String> logs = new ConcurrentHashMap<>();
	// subscriber state, loaded from the data files by reset()
	static Properties account, hotel;
	static Map<String, String> settings;
	static Map<String, Long> paid;
	static Map<String, List<Long>> showings;
	static Map<String, Integer> activations;
	static Set<String> usedPrepaidCards, readHotelMessages;
	static Deque<String> messages;
	static List<String[]> history;
	/** Where the programme slots of epg.csv start (epoch seconds); 0 = at whole multiples of their length. */
	static long epgStart;

	static InetAddress loopback() {
		try {
			return InetAddress.getByName(HOST);
		} catch (UnknownHostException e) {
			return InetAddress.getLoopbackAddress();
		}
	}

	public static void main(String[] args) throws Exception {
		start();
		System.out.println("middleware stand-in on 127.0.0.1: http 80, https 443, binary " + BINARY_PORT
				+ ", activation " + ACTIVATION_PORT + " (data: " + DIR.toAbsolutePath() + ")");
	}

	/** Starts all servers once per JVM; later calls do nothing. */
	public static synchronized void start() throws Exception {
		if (HOME != null) {
			home("start");
			return;
		}
		if (http != null)
			return;
		reset();
		serverKeys = KeyStore.getInstance("PKCS12");
		try (InputStream in = Files.newInputStream(DIR.resolve("server.p12"))) {
			serverKeys.load(in, PASSWORD);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
		kmf.init(serverKeys, PASSWORD);
		// any client certificate is taken (its serial names the card); under Robolectric the provider is Conscrypt
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(kmf.getKeyManagers(), new TrustManager[] {new X509TrustManager() {
			public void checkClientTrusted(X509Certificate[] chain, String authType) {
			}

			public void checkServerTrusted(X509Certificate[] chain, String authType) {
			}

			public X509Certificate[] getAcceptedIssuers() {
				return new X509Certificate[0];
			}
		}}, null);

		http = HttpServer.create(new InetSocketAddress(LOOPBACK, 80), 50);
		https = HttpsServer.create(new InetSocketAddress(LOOPBACK, 443), 50);
		https.setHttpsConfigurator(new HttpsConfigurator(tls) {
			@Override
			public void configure(HttpsParameters p) {
				SSLParameters s = tls.getDefaultSSLParameters();
				s.setWantClientAuth(true);
				p.setSSLParameters(s);
			}
		});
		for (HttpServer s : new HttpServer[] {http, https}) {
			s.createContext("/", MiddlewareStub::serve);
			s.setExecutor(pool);
			s.start();
		}
		binary = (SSLServerSocket) tls.getServerSocketFactory().createServerSocket(BINARY_PORT, 50, LOOPBACK);
		binary.setWantClientAuth(true);
		activation = new ServerSocket(ACTIVATION_PORT, 50, LOOPBACK);
		rtsp = new ServerSocket(554, 50, LOOPBACK);
		accept(binary, MiddlewareStub::binaryClient);
		accept(activation, MiddlewareStub::activate);
		accept(rtsp, MiddlewareStub::rtsp);
	}

	public static synchronized void stop() throws IOException {
		if (HOME != null) {
			home("stop");
			return;
		}
		if (http == null)
			return;
		http.stop(0);
		https.stop(0);
		binary.close();
		activation.close();
		rtsp.close();
		for (Socket s : clients)
			s.close();
		http = null;
	}

	/** Reloads the subscriber's state (balance, settings, passwords, purchases, messages) from the data files. */
	public static synchronized void reset() throws IOException {
		if (HOME != null) {
			home("reset");
			return;
		}
		account = props("account.properties");
		hotel = props("hotel.properties");
		settings = new ConcurrentHashMap<>();
		for (String name : account.stringPropertyNames())
			if (name.startsWith("setting."))
				settings.put(name.substring(8), account.getProperty(name));
		paid = new ConcurrentHashMap<>();
		showings = new ConcurrentHashMap<>();
		activations = new ConcurrentHashMap<>();
		usedPrepaidCards = ConcurrentHashMap.newKeySet();
		readHotelMessages = ConcurrentHashMap.newKeySet();
		messages = new ConcurrentLinkedDeque<>(Files.readAllLines(data("messages.txt")));
		messages.removeIf(m -> m.isBlank() || m.startsWith("#"));
		history = new CopyOnWriteArrayList<>(csv("account-history.csv"));
		epgStart = 0;
	}

	// ---- hooks for tests: each push returns the number of connected clients it reached ----

	public static int pushMessage(String text) throws IOException {
		return HOME != null ? (Integer) home("pushMessage", text) : push(ev(131174, IPTV, V1_0, BODY, text));
	}

	public static int pushAdvertising(String text, int seconds) throws IOException {
		return HOME != null ? (Integer) home("pushAdvertising", text, seconds)
				: push(ev(134006, IPTV, V1_0, BODY, text, 133553, seconds));
	}

	public static int pushPlay(String url, int sid, int id) throws IOException {
		return HOME != null ? (Integer) home("pushPlay", url, sid, id)
				: push(ev(133601, IPTV, V1_0, URL, url, SID, sid, 131152, id));
	}

	public static int pushStart(String activityClass) throws IOException {
		return HOME != null ? (Integer) home("pushStart", activityClass) : push(ev(134156, IPTV, V1_0, 131179, activityClass));
	}

	public static int pushLogsRequest(int sid) throws IOException {
		return HOME != null ? (Integer) home("pushLogsRequest", sid) : push(ev(134619, IPTV, V1_0, SID, sid));
	}

	public static int pushReboot() throws IOException {
		return HOME != null ? (Integer) home("pushReboot") : push(ev(133883, IPTV, V1_0));
	}

	/** Marks a shop item bought or not: "movie-<code>", "tv-<id>", "radio-<id>" (ids of the data files). */
	public static void setPaid(String item, boolean bought) {
		if (HOME != null)
			home("setPaid", item, bought);
		else if (bought)
			paid.put(item, now());
		else
			paid.remove(item);
	}

	/** An extra showing of an NVOD movie (a broadcast schedule of one show) starting at since (unix s). */
	public static void addShowing(String mcc, long since) {
		if (HOME != null)
			home("addShowing", mcc, since);
		else
			showings.computeIfAbsent(mcc, k -> new CopyOnWriteArrayList<>()).add(since);
	}

	public static void setBalance(String amount) {
		if (HOME != null)
			home("setBalance", amount);
		else
			account.setProperty("balance", new BigDecimal(amount).toPlainString());
	}

	/** Sets a value of the subscriber's account, by its name in account.properties (active_days, ...). */
	public static void setAccount(String name, String value) {
		if (HOME != null)
			home("setAccount", name, value);
		else
			account.setProperty(name, value);
	}

	/** Hotel room: a reservation id > 0 checks a guest in, 0 checks out. */
	public static void setReservation(long id, String guest) {
		if (HOME != null)
			home("setReservation", id, guest);
		else {
			hotel.setProperty("reservation_id", "" + id);
			hotel.setProperty("name", guest);
		}
	}

	/** Lets the programmes of every channel begin at this instant (epoch seconds), as an operator's schedule would. */
	public static void setEpgStart(long seconds) {
		if (HOME != null)
			home("setEpgStart", seconds);
		else
			epgStart = seconds;
	}

	/** What the client sent over the binary transport, one line per event: "name/family/version {param=value}". */
	@SuppressWarnings("unchecked")
	public static List<String> received() {
		return HOME != null ? (List<String>) home("received") : new ArrayList<>(received);
	}

	/** Makes the HTTP(S) servers answer 503 for a path ("/android/menu.xml") while refused, as when that server is down. */
	public static void refuse(String path, boolean refuse) {
		if (HOME != null)
			home("refuse", path, refuse);
		else if (refuse)
			refused.add(path);
		else
			refused.remove(path);
	}

	/** The files of the logs the client sent back (EVENT_LOG, a zip): name -> text. */
	@SuppressWarnings("unchecked")
	public static Map<String, String> receivedLogs() {
		return HOME != null ? (Map<String, String>) home("receivedLogs") : new TreeMap<>(logs);
	}

	/** The HTTP and HTTPS requests the client made, one line each: "GET /path?query". */
	@SuppressWarnings("unchecked")
	public static List<String> requests() {
		return HOME != null ? (List<String>) home("requests") : new ArrayList<>(requests);
	}

	static Class<?> home() {
		try {
			Class<?> c = Class.forName(MiddlewareStub.class.getName(), true, ClassLoader.getSystemClassLoader());
			return c == MiddlewareStub.class ? null : c;
		} catch (ClassNotFoundException e) {
			return null; // run as a single source file
		}
	}

	static Object home(String method, Object... args) {
		try {
			for (Method m : HOME.getMethods())
				if (m.getName().equals(method) && m.getParameterCount() == args.length)
					return m.invoke(null, args);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e.getCause());
		}
		throw new IllegalArgumentException(method);
	}

	interface Client {
		void run(Socket s) throws Exception;
	}

	static void accept(ServerSocket server, Client client) {
		pool.execute(() -> {
			while (!server.isClosed())
				try {
					Socket s = server.accept();
					pool.execute(() -> {
						try (s) {
							client.run(s);
						} catch (EOFException | SocketException e) {
							// the client went away
						} catch (Exception e) {
							e.printStackTrace();
						}
					});
				} catch (IOException e) {
					// closed by stop()
				}
		});
	}

	// ---- data files ----

	static Path data(String name) {
		return DIR.resolve("data").resolve(name);
	}

	static String text(String name) throws IOException {
		return Files.readString(data(name));
	}

	static Properties props(String name) throws IOException {
		Properties p = new Properties();
		try (Reader r = Files.newBufferedReader(data(name))) {
			p.load(r);
		}
		return p;
	}

	/** Rows of a ';'-separated file; lines starting with '#' are comments. */
	static List<String[]> csv(String name) throws IOException {
		List<String[]> rows = new ArrayList<>();
		for (String line : Files.readAllLines(data(name)))
			if (!line.isBlank() && !line.startsWith("#"))
				rows.add(line.split(";", -1));
		return rows;
	}

	static String[] row(String name, String key) throws IOException {
		for (String[] r : csv(name))
			if (r[0].equals(key))
				return r;
		return null;
	}

	static long now() {
		return System.currentTimeMillis() / 1000;
	}

	// ---- HTTP and HTTPS ----

	static void serve(HttpExchange x) {
		try {
			String path = x.getRequestURI().getPath().replaceAll("/+", "/");
			Map<String, List<String>> q = query(x.getRequestURI().getRawQuery());
			System.err.println("[middleware-stub] " + x.getRequestMethod() + " " + x.getRequestURI());
			requests.add(x.getRequestMethod() + " " + x.getRequestURI());
			if (refused.contains(path))
				send(x, 503, null, "");
			else if (path.startsWith("/android/rpc/"))
				send(x, 200, "text/xml; charset=utf-8", rpc(path.substring(13), q, x));
			else if (path.startsWith("/android/portal/"))
				portal(x, path.substring(16), q);
			else if (path.equals("/android/iptv-provider.xml"))
				send(x, provider("local provider"));
			else if (path.startsWith("/iptv-providers/") && path.endsWith(".xml"))
				send(x, provider(path.substring(16, path.length() - 4)));
			else if (path.startsWith("/shop"))
				shop(x, path.substring(5), q);
			else if (path.startsWith("/media/") || q.containsKey("session_ticket"))
				media(x, path, q);
			else if (path.startsWith("/firmware/"))
				firmware(x, q);
			else if (path.endsWith("/downloadChannelList.php"))
				send(x, channelList(p(q, "type")));
			else if (path.endsWith(".png"))
				send(x, 200, "image/png", png(path));
			else if (path.startsWith("/android/") && Files.isRegularFile(data("www/" + path.substring(9))))
				send(x, 200, path.endsWith(".html") ? "text/html; charset=utf-8" : "text/xml; charset=utf-8",
						text("www/" + path.substring(9)).replace("{lang}", p(q, "lang")));
			else
				send(x, 404, null, "");
		} catch (Exception e) {
			e.printStackTrace();
			x.close();
		}
	}

	static Map<String, List<String>> query(String raw) {
		Map<String, List<String>> q = new HashMap<>();
		if (raw != null)
			for (String kv : raw.split("&")) {
				int i = kv.indexOf('=');
				String k = URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), StandardCharsets.UTF_8);
				q.computeIfAbsent(k, n -> new ArrayList<>())
						.add(i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
			}
		return q;
	}

	static String p(Map<String, List<String>> q, String name) {
		List<String> v = q.get(name);
		return v == null ? "" : v.get(0);
	}

	static void send(HttpExchange x, String xml) throws IOException {
		if (xml == null)
			send(x, 404, null, "");
		else
			send(x, 200, "text/xml; charset=utf-8", xml);
	}

	static void send(HttpExchange x, int code, String type, String body) throws IOException {
		send(x, code, type, body.getBytes(StandardCharsets.UTF_8));
	}

	static void send(HttpExchange x, int code, String type, byte[] body) throws IOException {
		if (type != null)
			x.getResponseHeaders().set("Content-Type", type);
		boolean head = x.getRequestMethod().equals("HEAD");
		x.sendResponseHeaders(code, head || body.length == 0 ? -1 : body.length);
		if (!head)
			x.getResponseBody().write(body);
		x.close();
	}

	/** Raw XML, as opposed to text that obj() escapes. */
	record X(String xml) {
	}

	static X list(List<String> items) {
		return new X(String.join("", items));
	}

	static String obj(String tag, Object... kv) {
		StringBuilder b = new StringBuilder("<").append(tag).append('>');
		for (int i = 0; i < kv.length; i += 2)
			if (kv[i + 1] != null)
				b.append('<').append(kv[i]).append('>')
						.append(kv[i + 1] instanceof X r ? r.xml() : esc(String.valueOf(kv[i + 1])))
						.append("</").append(kv[i]).append('>');
		return b.append("</").append(tag).append('>').toString();
	}

	static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	static String error(int code) {
		return obj("reply", "error_code", code);
	}

	/** The provider settings: stubs/data/provider.xml filled from the provider's row of providers.csv. */
	static String provider(String id) throws IOException {
		String[] p = row("providers.csv", id);
		if (p == null)
			return null;
		return text("provider.xml").replace("{id}", esc(id)).replace("{name}", esc(p[1]))
				.replace("{login}", p[2]).replace("{mac}", p[3]).replace("{hotel}", p[4]).replace("{vod}", p[5])
				.replace("{start_mode}", p[6]).replace("{seek}", p.length > 7 ? p[7] : "0")
				.replace("{idle_limit}", p.length > 8 ? p[8] : "0").replace("{playing_limit}", p.length > 9 ? p[9] : "0")
				.replace("{default_channel}", p.length > 10 ? esc(p[10]) : "")
				.replace("{applications}", p.length > 11 && !p[11].isEmpty() ? p[11] : "http://{host}/android/applications.xml").replace("{host}", HOST)
				.replace("{binary_port}", "" + BINARY_PORT).replace("{activation_port}", "" + ACTIVATION_PORT);
	}

	/** A plain placeholder picture, its size by its name. */
	static byte[] png(String name) throws IOException {
		int w = 96, h = 96;
		if (name.contains("background")) {
			w = 1280;
			h = 720;
		} else if (name.contains("poster")) {
			w = 200;
			h = 300;
		}
		BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Arrays.fill(((DataBufferInt) image.getRaster().getDataBuffer()).getData(), name.hashCode() & 0x7f7f7f);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	// ---- XML-RPC (Storage.rpcCall): the reply's child elements are the client's field names ----

	static String rpc(String name, Map<String, List<String>> q, HttpExchange x) throws Exception {
		String mcc = p(q, "media_content_code");
		switch (name) {
		case "activate-user": {
			String[] login = row("logins.csv", p(q, "username"));
			return login != null && login[1].equals(p(q, "password")) ? keystoreReply(login[2]) : error(262209);
		}
		case "register-user": {
			String mac = p(q, "mac").replace(":", "");
			return mac.matches("[0-9A-Fa-f]{12}") ? keystoreReply(new BigInteger(mac, 16).toString()) : error(262209);
		}
		case "get-customer-settings": {
			List<String> items = new ArrayList<>();
			settings.forEach((k, v) -> items.add(obj("setting", "name", k, "value", v)));
			return obj("reply", "settings", list(items));
		}
		case "set-customer-setting":
			settings.put(p(q, "name"), p(q, "value"));
			return error(0);
		case "get-tv-contents":
		case "get-radio-contents": {
			boolean tv = name.equals("get-tv-contents"), unicast = p(q, "type").equals("unicast");
			List<String> items = new ArrayList<>();
			for (String[] c : csv(tv ? "channels.csv" : "radio.csv")) {
				int flags = Integer.parseInt(c[3]);
				if (unicast && (flags & 4) == 0)
					continue;
				String[] multicast = c[6].isEmpty() ? new String[] {null, null} : c[6].split(":");
				items.add(obj("channel", "media_content_code", c[0], "number", c[1], "name", c[2], "service_flags", flags,
						"genre_mask", c[4], "media_group_mask", c[5], "ip", multicast[0], "port", multicast[1],
						"url", (flags & 4) != 0 ? null : MEDIA + "/media/live-" + c[0] + (tv && !(c.length > 7 && c[7].equals("ts")) ? ".m3u8" : ".ts"),
						"logo_url", "http://" + HOST + "/android/images/logo-" + c[0] + ".png"));
			}
			return obj("reply", "channels", list(items));
		}
		case "get-epg":
			return obj("reply", "programs", list(epg(Long.parseLong(p(q, "since")), Long.parseLong(p(q, "till")),
					q.getOrDefault("mcc[]", List.of()))));
		case "get-cdn-ticket": {
			String[] c = row("channels.csv", mcc);
			return c != null && (Integer.parseInt(c[3]) & 4) != 0
					? obj("reply", "error_code", 0, "url", "/media/cdn-" + mcc + ".m3u8") : error(262209);
		}
		case "get-vod-ticket":
			return available(mcc) ? obj("reply", "error_code", 0, "link", "/media/vod-" + mcc + ".m3u8") : error(262209);
		case "get-tvod-ticket": {
			String[] c = row("channels.csv", mcc);
			return c != null && (Integer.parseInt(c[3]) & 2) != 0 ? obj("reply", "error_code", 0, "link",
					"/media/tvod-" + mcc + ".m3u8?since=" + p(q, "since") + "&duration=" + p(q, "duration"))
					: error(262209);
		}
		case "get-vod-contents": {
			List<String> items = new ArrayList<>();
			for (String[] m : csv("movies.csv"))
				if (available(m[0]) && !account.getProperty("state").equals("blocked")) {
					long since = paid.getOrDefault("movie-" + m[0], now()) / 86400 * 86400;
					items.add(obj("movie", "media_content_code", m[0], "service_type", m[1], "title", m[2],
							"runtime", m[3], "genre_mask", m[4], "since", since, "till", since + 2 * 86400,
							"poster_url", "http://" + HOST + "/android/images/poster-" + m[0] + ".png"));
				}
			return obj("reply", "movies", list(items));
		}
		case "get-subtitles": {
			String[] m = row("movies.csv", mcc);
			List<String> items = new ArrayList<>();
			for (String lang : m == null || m[7].isEmpty() ? new String[0] : m[7].split(" "))
				items.add(obj("subtitle", "url", "/media/sub-" + mcc + "-" + lang + ".srt", "language", lang));
			return obj("reply", "subtitles", list(items));
		}
		case "check-adult-password":
		case "check-financial-password":
			return error(account.getProperty(name.substring(6), "").equals(p(q, "password")) ? 0 : 1);
		case "set-adult-password":
		case "set-financial-password":
			account.setProperty(name.substring(4), p(q, "password"));
			return error(0);
		case "get-personal-account-info": {
			List<String> charges = new ArrayList<>(), payments = new ArrayList<>();
			for (String[] h : history)
				if (h[0].equals("charge"))
					charges.add(obj("charge", "description", h[2], "cost", h[3], "date", now() - Long.parseLong(h[1]) * 86400));
				else
					payments.add(obj("payment", "description", h[2], "amount", h[3], "date", now() - Long.parseLong(h[1]) * 86400));
			String[] current = row("tariffs.csv", account.getProperty("current_tariff_plan_id"));
			String[] next = row("tariffs.csv", account.getProperty("next_tariff_plan_id", ""));
			return obj("reply", "id", account.getProperty("id"), "access_card_number", card(x),
					"balance", account.getProperty("balance"),
					"state", account.getProperty("state").equals("blocked") ? 32768018 : 32768006,
					"credit", account.getProperty("credit"), "current_tariff_plan_id", current[0],
					"current_tariff_plan", current[1], "current_tariff_plan_till", days("current_tariff_plan_days"),
					"next_tariff_plan_id", next == null ? 0 : next[0], "next_tariff_plan", next == null ? "" : next[1],
					"charges", list(charges), "payments", list(payments));
		}
		case "get-customer-info":
			return obj("reply", "personal_account_id", account.getProperty("id"), "login", account.getProperty("login"),
					"fio", account.getProperty("fio"));
		case "get-blocked-forecast":
			return obj("reply", "personal_account_id", account.getProperty("id"), "active", days("active_days"),
					"blocked", days("active_days") + 1, "cost", account.getProperty("monthly_cost"), "error_code", 0);
		case "get-tariff-plans": {
			List<String> items = new ArrayList<>();
			for (String[] t : csv("tariffs.csv"))
				items.add(obj("tariff_plan", "id", t[0], "name", t[1]));
			return obj("reply", "tariff_plans", list(items));
		}
		case "set-next-tariff-plan":
			if (row("tariffs.csv", p(q, "id")) == null)
				return error(262209);
			account.setProperty("next_tariff_plan_id", p(q, "id"));
			return error(0);
		case "activate-prepaid-card":
			for (String[] card : csv("prepaid-cards.csv"))
				if ((card[0] + ";" + card[1] + ";" + card[2]).equals(p(q, "series_number") + ";" + p(q, "card_number")
						+ ";" + p(q, "pin")) && usedPrepaidCards.add(card[0] + "-" + card[1])) {
					setBalance(new BigDecimal(account.getProperty("balance")).add(new BigDecimal(card[3])).toPlainString());
					history.add(new String[] {"payment", "0", "Prepaid card " + card[0] + "-" + card[1], card[3]});
					return error(0);
				}
			return error(262209);
		case "get-new-messages": {
			List<String> items = new ArrayList<>();
			for (String m; (m = messages.poll()) != null;)
				items.add(obj("message", "message", m));
			return obj("reply", "messages", list(items));
		}
		case "is-movie-bought": {
			Long since = paid.get("movie-" + mcc);
			return obj("reply", "movie_bought", since != null ? 1 : 0,
					"is_required_financial_password", account.getProperty("financial-password", "").isEmpty() ? 0 : 1,
					"since", since != null ? since : 0, "till", since != null ? since + 2 * 86400 : 0);
		}
		default:
			return error(262209);
		}
	}

	static long days(String property) {
		return now() + Long.parseLong(account.getProperty(property)) * 86400;
	}

	/** The card number of the certificate the client presents (its serial), else the account's. */
	static String card(HttpExchange x) {
		try {
			Certificate[] chain = ((HttpsExchange) x).getSSLSession().getPeerCertificates();
			return ((X509Certificate) chain[0]).getSerialNumber().toString();
		} catch (Exception e) {
			return account.getProperty("card");
		}
	}

	/** A movie can be watched when it is free or bought. */
	static boolean available(String mcc) throws IOException {
		String[] m = row("movies.csv", mcc);
		return m != null && (new BigDecimal(m[5]).signum() == 0 || paid.containsKey("movie-" + mcc));
	}

	/** Programmes of each asked channel over [since, till): slots of the channel's length in epg.csv, titles in turn. */
	static List<String> epg(long since, long till, List<String> codes) throws IOException {
		List<String> items = new ArrayList<>();
		for (String[] c : csv("channels.csv")) {
			if (!codes.isEmpty() && !codes.contains(c[0]))
				continue;
			String[] rule = row("epg.csv", c[0]);
			if (rule == null)
				rule = row("epg.csv", "*");
			if (rule[1].isEmpty())
				continue;
			long length = Long.parseLong(rule[1]) * 60;
			String[] titles = rule[2].split("\\|");
			for (long t = since - Math.floorMod(since - epgStart, length); t < till; t += length) {
				String title = titles[(int) Math.floorMod(Math.floorDiv(t - epgStart, length), titles.length)];
				items.add(obj("program", "media_content_code", c[0], "since", t, "duration", length, "title", title,
						"info", title + " on " + c[2] + ". " + rule[3]));
			}
		}
		return items;
	}

	// ---- activation: the client certificate, in a PKCS#12 keystore ----

	static String keystoreReply(String serial) throws Exception {
		String password = Long.toHexString(new SecureRandom().nextLong());
		return obj("reply", "error_code", 0, "password", password,
				"keystore", Base64.getEncoder().encodeToString(keystore(serial, password.toCharArray())));
	}

	/** The activation socket: "GET /evtaro:iptv/new_activation_request/1.access_card?int:access_card_number=..&int:part_1=<PIN>
	 *  HTTP/1.0", answered with bare XML (no HTTP header: the client parses the raw stream) and closed. */
	static void activate(Socket s) throws Exception {
		BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
		String request = in.readLine().split(" ")[1];
		for (String line = in.readLine(); line != null && !line.isEmpty();)
			line = in.readLine();
		Map<String, List<String>> q = query(request.substring(request.indexOf('?') + 1));
		String number = p(q, "int:access_card_number");
		String[] card = row("cards.csv", number);
		String reply;
		if (card == null || !card[1].equals(p(q, "int:part_1")))
			reply = "<error_code>262209</error_code><error_description>access card or PIN not found</error_description>";
		else if (activations.getOrDefault(number, 0) >= Integer.parseInt(card[2]))
			reply = "<error_code>262263</error_code><error_description>activation out of limit</error_description>";
		else {
			activations.merge(number, 1, Integer::sum);
			String password = Long.toHexString(new SecureRandom().nextLong());
			reply = "<error_code>0</error_code><keystore type=\"base64Binary\">"
					+ Base64.getEncoder().encodeToString(keystore(number, password.toCharArray()))
					+ "</keystore><password type=\"string\">" + password + "</password>";
		}
		s.getOutputStream().write(("<activation>" + reply + "</activation>").getBytes(StandardCharsets.UTF_8));
	}

	/** A new RSA key and an X.509 certificate (serial = card number) signed by the stand-in's key. */
	static byte[] keystore(String serial, char[] password) throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		KeyPair pair = generator.generateKeyPair();
		X509Certificate ca = (X509Certificate) serverKeys.getCertificate("middleware");
		byte[] sha256WithRsa = der(0x30, der(0x06, new byte[] {42, -122, 72, -122, -9, 13, 1, 1, 11}), new byte[] {5, 0});
		long ms = System.currentTimeMillis();
		byte[] tbs = der(0x30, der(0x02, new BigInteger(serial).toByteArray()), sha256WithRsa,
				ca.getSubjectX500Principal().getEncoded(), der(0x30, utcTime(ms - 86400000L), utcTime(ms + 3650 * 86400000L)),
				new X500Principal("CN=" + serial + ", O=Evtaro subscriber").getEncoded(), pair.getPublic().getEncoded());
		Signature signature = Signature.getInstance("SHA256withRSA");
		signature.initSign((PrivateKey) serverKeys.getKey("middleware", PASSWORD));
		signature.update(tbs);
		byte[] signed = signature.sign(), bits = new byte[signed.length + 1];
		System.arraycopy(signed, 0, bits, 1, signed.length);
		Certificate cert = CertificateFactory.getInstance("X.509")
				.generateCertificate(new ByteArrayInputStream(der(0x30, tbs, sha256WithRsa, der(0x03, bits))));
		KeyStore ks = KeyStore.getInstance("PKCS12");
		ks.load(null, null);
		ks.setKeyEntry("subscriber", pair.getPrivate(), password, new Certificate[] {cert, ca});
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ks.store(out, password);
		return out.toByteArray();
	}

	static byte[] der(int tag, byte[]... parts) {
		ByteArrayOutputStream body = new ByteArrayOutputStream(), out = new ByteArrayOutputStream();
		for (byte[] p : parts)
			body.writeBytes(p);
		int n = body.size();
		out.write(tag);
		if (n >= 256)
			out.writeBytes(new byte[] {(byte) 0x82, (byte) (n >> 8), (byte) n});
		else if (n >= 128)
			out.writeBytes(new byte[] {(byte) 0x81, (byte) n});
		else
			out.write(n);
		out.writeBytes(body.toByteArray());
		return out.toByteArray();
	}

	static byte[] utcTime(long ms) {
		SimpleDateFormat f = new SimpleDateFormat("yyMMddHHmmss'Z'", Locale.ROOT);
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return der(0x17, f.format(new Date(ms)).getBytes(StandardCharsets.US_ASCII));
	}

	// ---- binary transport (notes/middleware.md §1-§3) ----

	record Event(int name, int family, int version, Map<Integer, Object> p) {
	}

	static Object[] ev(Object... nameFamilyVersionAndParams) {
		return nameFamilyVersionAndParams;
	}

	static void binaryClient(Socket s) throws Exception {
		DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
		if (in.readInt() != 0x19170002)
			return;
		in.skipBytes(in.readInt() - 8); // initialization block: length, client type
		clients.add(s);
		try {
			while (true) {
				List<Object[]> reply = new ArrayList<>();
				boolean answer = false;
				for (Event e : read(in)) {
					received.add(e.name + "/" + e.family + "/" + e.version + " " + describe(e.p));
					answer |= answer(e, reply);
				}
				if (answer)
					write(s, transaction(reply));
			}
		} finally {
			clients.remove(s);
		}
	}

	static String describe(Map<Integer, Object> p) {
		Map<Integer, Object> shown = new TreeMap<>(p);
		shown.replaceAll((k, v) -> v instanceof byte[] b ? "byte[" + b.length + "]" : v);
		return shown.toString();
	}

	/** Adds the reply events of one request; false for notifications, which get no reply. */
	static boolean answer(Event e, List<Object[]> reply) throws Exception {
		Map<Integer, Object> p = e.p;
		Object mark = p.get(MARK);
		switch (e.name) {
		case 131252: // EVENT_CONNECT: the one reply of the handshake (empty)
			return true;
		case 132119: { // EVENT_NEW_SESSION, version = EVENT_VOD or EVENT_TVOD
			int mcc = (Integer) p.get(MCC);
			String[] c = row("channels.csv", "" + mcc);
			if (e.version == TVOD ? c == null || (Integer.parseInt(c[3]) & 2) == 0 : !available("" + mcc))
				reply.add(ev(131259, IPTV, e.version, MARK, mark, 131133, 262209, 131134, "media content " + mcc + " not available"));
			else {
				long ticket = tickets.incrementAndGet();
				sessions.put(ticket, mcc);
				reply.add(ev(132123, IPTV, e.version, 132421, ticket, 132089, "media-server.example", 131625, 554,
						134579, 80, SINCE, p.getOrDefault(SINCE, now())));
				keys(reply, null, "session:" + mcc);
			}
			return true;
		}
		case 134494: { // EVENT_NEW_SESSION_TICKET (OTT): a TV channel or radio station with the OTT flag
			String mcc = "" + p.get(MCC);
			String[] c = row("channels.csv", mcc);
			if (c == null)
				c = row("radio.csv", mcc);
			if (c == null || (Integer.parseInt(c[3]) & 4) == 0)
				reply.add(ev(131259, IPTV, V1_0, MARK, mark, 131133, 262209, 131134, "no OTT content " + mcc));
			else
				reply.add(ev(132421, IPTV, V1_0, URL, MEDIA + "/media/ott-" + mcc + ".ts"));
			return true;
		}
		case 133980: { // EVENT_REQUIRED_SYMMETRIC_KEYS: of a channel (by multicast IP) or of movies
			Integer ip = (Integer) p.get(IP);
			if (ip != null && multicastChannel(ip) == null)
				reply.add(ev(131259, IPTV, V1_0, 131133, 262209, 131134, "no channel at this IP"));
			else
				keys(reply, ip, ip == null ? "movies" : "channel:" + ip);
			return true;
		}
		case 132838: { // EVENT_REQUIRED_BROADCAST_SCHEDULES: one schedule a day for an NVOD movie, and its extra showings
			String[] m = row("movies.csv", "" + p.get(MCC));
			if (m != null && m[1].equals("6553695")) {
				long cycle = Long.parseLong(m[3]) + 1800;
				for (long day = (Long) p.get(SINCE) / 86400; day * 86400 < (Long) p.get(TILL); day++)
					reply.add(ev(132839, IPTV, V1_0, 131152, day * 100000 + Long.parseLong(m[0]), MCC,
							Integer.parseInt(m[0]), SINCE, day * 86400, 132843, cycle, 133864, (int) (86400 / cycle)));
				for (long since : showings.getOrDefault(m[0], List.of()))
					if (since >= (Long) p.get(SINCE) && since < (Long) p.get(TILL))
						reply.add(ev(132839, IPTV, V1_0, 131152, since * 100000 + Long.parseLong(m[0]), MCC,
								Integer.parseInt(m[0]), SINCE, since, 132843, cycle, 133864, 1));
			}
			return true;
		}
		case 132112: { // EVENT_REQUIRED_MEDIA_STREAM_CONTENTS: where an NVOD schedule is sent (UDP on the loopback)
			long id = (Long) p.get(133206);
			String[] m = row("movies.csv", "" + id % 100000);
			if (m == null || !m[1].equals("6553695"))
				reply.add(ev(131259, IPTV, e.version, MARK, mark, 131133, 262209, 131134, "no broadcast schedule " + id));
			else {
				int port = 5000 + (int) (id % 1000);
				reply.add(ev(131970, IPTV, e.version, 132153, ByteBuffer.wrap(LOOPBACK.getAddress()).getInt(), 133865, port));
				if (udpPorts.add(port))
					pool.execute(() -> udp(port));
			}
			return true;
		}
		case 133468: // EVENT_LOG: the logs EVENT_REQUIRED_LOGS asked for, zipped; no reply
			try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream((byte[]) p.get(132418)))) {
				for (ZipEntry entry; (entry = zip.getNextEntry()) != null;)
					logs.put(entry.getName(), new String(zip.readAllBytes(), StandardCharsets.UTF_8));
			}
			return false;
		default: // EVENT_CONNECTION (MAC), EVENT_STATUS, EVENT_CONTENT_WATCHING_DATUM: kept in received
			return false;
		}
	}

	static String[] multicastChannel(int ip) throws IOException {
		for (String[] c : csv("channels.csv"))
			if (!c[6].isEmpty() && ByteBuffer.wrap(InetAddress.getByName(c[6].split(":")[0]).getAddress()).getInt() == ip)
				return c;
		return null;
	}

	/** The current and the next key (each for an hour), made from the seed and the hour. */
	static void keys(List<Object[]> reply, Integer ip, String seed) throws Exception {
		long hour = now() / 3600 * 3600;
		for (int i = 0; i < 2; i++) {
			byte[] key = Arrays.copyOf(MessageDigest.getInstance("SHA-256")
					.digest((seed + "@" + (hour + i * 3600)).getBytes(StandardCharsets.UTF_8)), 16);
			List<Object> e = new ArrayList<>(List.of(133981, IPTV, V1_0, STATE, 32768001 + i, SINCE, hour + i * 3600,
					TILL, hour + (i + 1) * 3600, KEY, key));
			if (ip != null)
				e.addAll(List.of(IP, ip));
			reply.add(e.toArray());
		}
	}

	/** Sends the clip looped for ten minutes as MPEG-TS over UDP, paced like the clip. */
	static void udp(int port) {
		try (DatagramSocket socket = new DatagramSocket()) {
			Loop loop = new Loop(0);
			long due = System.nanoTime(); // each packet's time on one clock, so the stream keeps the clip's pace
			for (long end = System.currentTimeMillis() + 600000; System.currentTimeMillis() < end && http != null;) {
				byte[] clip = loop.next();
				long pause = CLIP_SECONDS * 1_000_000_000L * 1316 / clip.length;
				for (int i = 0; i < clip.length; i += 1316) {
					socket.send(new DatagramPacket(clip, i, Math.min(1316, clip.length - i), LOOPBACK, port));
					Thread.sleep(Math.max(0, (due += pause) - System.nanoTime()) / 1_000_000);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			udpPorts.remove(port);
		}
	}

	static List<Event> read(DataInputStream in) throws IOException {
		if (in.readInt() != 0x72a95002)
			throw new EOFException("not a transaction");
		byte[] t = new byte[in.readInt() - 8];
		in.readFully(t);
		ByteBuffer b = ByteBuffer.wrap(t);
		b.position(8); // flags, route header signature
		int route = b.getInt();
		b.position(b.position() + route - 8);
		List<Event> events = new ArrayList<>();
		while (b.hasRemaining()) {
			int start = b.position();
			b.getInt(); // event signature
			int length = b.getInt(), name = b.getInt(), family = b.getInt(), version = b.getInt();
			b.position(b.position() + 8);
			Map<Integer, Object> p = new HashMap<>();
			while (b.position() < start + length) {
				int block = b.position();
				b.getInt(); // data signature
				int size = b.getInt(), key = b.getInt(), type = b.getInt();
				byte[] v = new byte[size - 16];
				b.get(v);
				ByteBuffer value = ByteBuffer.wrap(v);
				p.put(key, switch (type) {
				case 1, 3 -> value.getInt();
				case 2 -> value.getLong();
				case 4 -> value.getDouble();
				case 5 -> new String(v, StandardCharsets.UTF_8);
				default -> v;
				});
				b.position(block + size);
			}
			events.add(new Event(name, family, version, p));
		}
		return events;
	}

	/** One transaction of the given events {name, family, version, param, value, ...}; block lengths exact. */
	static byte[] transaction(List<Object[]> events) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeInt(0x72a95002);
		out.writeInt(0);
		out.writeInt(0x100);
		out.writeInt(0x2087e002);
		out.writeInt(8);
		for (Object[] e : events) {
			ByteArrayOutputStream blocks = new ByteArrayOutputStream();
			DataOutputStream b = new DataOutputStream(blocks);
			for (int i = 3; i < e.length; i += 2) {
				Object v = e[i + 1];
				if (v == null)
					continue;
				byte[] value = v instanceof Integer n ? ByteBuffer.allocate(4).putInt(n).array()
						: v instanceof Long n ? ByteBuffer.allocate(8).putLong(n).array()
						: v instanceof String s ? s.getBytes(StandardCharsets.UTF_8) : (byte[]) v;
				b.writeInt(0xda7a0002);
				b.writeInt(16 + value.length);
				b.writeInt((Integer) e[i]);
				b.writeInt(v instanceof Integer ? 1 : v instanceof Long ? 2 : v instanceof String ? 5 : 6);
				b.write(value);
			}
			out.writeInt(0xe3e97002);
			out.writeInt(28 + blocks.size());
			for (int i = 0; i < 3; i++)
				out.writeInt((Integer) e[i]);
			out.writeLong(0);
			out.write(blocks.toByteArray());
		}
		byte[] t = bytes.toByteArray();
		ByteBuffer.wrap(t).putInt(4, t.length);
		return t;
	}

	static void write(Socket s, byte[] transaction) throws IOException {
		synchronized (s) {
			s.getOutputStream().write(transaction);
			s.getOutputStream().flush();
		}
	}

	static int push(Object[] event) throws IOException {
		byte[] t = transaction(Collections.singletonList(event));
		for (Socket s : clients)
			write(s, t);
		return clients.size();
	}

	// ---- media: the clip (stubs/data/media/clip.ts) under every stream name, HLS playlists of it, subtitles ----

	static void media(HttpExchange x, String path, Map<String, List<String>> q) throws IOException {
		String name = path.substring(path.lastIndexOf('/') + 1);
		String[] part = name.replaceFirst("\\.[a-z0-9]+$", "").split("-");
		String mcc = part.length > 1 ? part[1] : "";
		String[] movie = row("movies.csv", mcc);
		if (q.containsKey("session_ticket") && sessions.containsKey(Long.parseLong(p(q, "session_ticket")))) {
			loop(x); // an archive session runs on until the client goes
			return;
		}
		byte[] clip = Files.readAllBytes(data("media/clip.ts"));
		if (part[0].matches("live|ott|cdn") && name.endsWith(".ts") && known(mcc) && !x.getRequestMethod().equals("HEAD"))
			live(x, part.length > 2);
		else if (q.containsKey("session_ticket") ? sessions.containsKey(Long.parseLong(p(q, "session_ticket")))
				: name.equals("clip.ts") || name.endsWith(".ts") && known(mcc))
			send(x, 200, "video/mp2t", clip);
		else if (name.endsWith(".m3u8") && (part[0].equals("live") || part[0].equals("cdn")) && known(mcc)) {
			// a live TV channel: a sliding window of the last two minutes in clip-long segments (each sent in real time, as above)
			long first = now() / CLIP_SECONDS - 29;
			StringBuilder b = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:" + CLIP_SECONDS
					+ "\n#EXT-X-MEDIA-SEQUENCE:" + first + "\n#EXT-X-DISCONTINUITY-SEQUENCE:" + first + "\n");
			for (long i = first; i <= first + 29; i++)
				b.append(i == first ? "" : "#EXT-X-DISCONTINUITY\n").append("#EXTINF:" + CLIP_SECONDS + ".0,\n" + part[0] + "-" + mcc + "-" + i + ".ts\n");
			send(x, 200, "application/vnd.apple.mpegurl", b.toString());
		} else if (name.endsWith(".m3u8") && known(mcc)) {
			long seconds = part[0].equals("tvod") ? Long.parseLong(p(q, "duration")) : movie == null ? 600 : Long.parseLong(movie[3]);
			StringBuilder b = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-PLAYLIST-TYPE:VOD\n#EXT-X-TARGETDURATION:"
					+ CLIP_SECONDS + "\n");
			for (long i = 0; i < Math.max(1, seconds / CLIP_SECONDS); i++)
				b.append(i == 0 ? "" : "#EXT-X-DISCONTINUITY\n").append("#EXTINF:" + CLIP_SECONDS + ".0,\nclip.ts\n");
			send(x, 200, "application/vnd.apple.mpegurl", b.append("#EXT-X-ENDLIST\n").toString());
		} else if (name.endsWith(".srt") && movie != null && part.length > 2)
			send(x, 200, "text/plain; charset=utf-8", subtitles(movie, part[2]));
		else
			send(x, 404, null, "");
	}

	/** The clip looped as one stream, sent until the client goes. */
	static void loop(HttpExchange x) throws IOException {
		x.getResponseHeaders().set("Content-Type", "video/mp2t");
		x.sendResponseHeaders(200, 0);
		try (OutputStream out = x.getResponseBody()) {
			for (Loop loop = new Loop(0);;)
				out.write(loop.next());
		} catch (IOException e) {
			// the client went away
		}
	}

	/** The captions of subtitles.srt again every 8 s over the movie's runtime, numbered on; {time} = m:ss of each round. */
	static String subtitles(String[] movie, String lang) throws IOException {
		String[] captions = text("media/subtitles.srt").trim().split("\\R\\s*\\R");
		StringBuilder b = new StringBuilder();
		int n = 0;
		for (long round = 0; round < Long.parseLong(movie[3]); round += 8)
			for (String caption : captions) {
				String[] line = caption.split("\\R", 3), time = line[1].split(" --> ");
				b.append(++n).append('\n').append(srtTime(time[0], round)).append(" --> ").append(srtTime(time[1], round))
						.append('\n').append(line[2].replace("{title}", movie[2]).replace("{lang}", lang)
								.replace("{time}", String.format(Locale.ROOT, "%d:%02d", round / 60, round % 60))).append("\n\n");
			}
		return b.toString();
	}

	static String srtTime(String time, long plusSeconds) {
		String[] t = time.trim().split("[:,]");
		long ms = ((Long.parseLong(t[0]) * 60 + Long.parseLong(t[1])) * 60 + Long.parseLong(t[2]) + plusSeconds) * 1000 + Long.parseLong(t[3]);
		return String.format(Locale.ROOT, "%02d:%02d:%02d,%03d", ms / 3600000, ms / 60000 % 60, ms / 1000 % 60, ms % 1000);
	}

	/** The clip again and again as one stream: copy n has its timestamps (PCR, PTS, DTS) moved on by n clip
	 *  lengths and the continuity counters running on, so that a player takes it for one long programme. */
	static class Loop {
		final byte[] clip;
		final int[] cc = new int[8192];
		long n;

		Loop(long first) throws IOException {
			clip = Files.readAllBytes(data("media/clip.ts"));
			n = first;
		}

		byte[] next() {
			byte[] b = clip.clone();
			long shift = n++ * CLIP_SECONDS * 90000L;
			for (int i = 0; i + 188 <= b.length; i += 188) {
				int pid = (b[i + 1] & 0x1f) << 8 | b[i + 2] & 0xff, p = i + 4;
				if ((b[i + 3] & 0x10) != 0)
					b[i + 3] = (byte) (b[i + 3] & 0xf0 | cc[pid]++ & 0xf);
				if ((b[i + 3] & 0x20) != 0) {
					if ((b[p] & 0xff) > 0 && (b[p + 1] & 0x10) != 0) {
						long pcr = ((b[p + 2] & 0xffL) << 25 | (b[p + 3] & 0xffL) << 17 | (b[p + 4] & 0xffL) << 9
								| (b[p + 5] & 0xffL) << 1 | (b[p + 6] & 0xff) >> 7) + shift;
						b[p + 2] = (byte) (pcr >> 25);
						b[p + 3] = (byte) (pcr >> 17);
						b[p + 4] = (byte) (pcr >> 9);
						b[p + 5] = (byte) (pcr >> 1);
						b[p + 6] = (byte) (b[p + 6] & 0x7f | (pcr & 1) << 7);
					}
					p += 1 + (b[p] & 0xff);
				}
				if ((b[i + 1] & 0x40) != 0 && p + 19 <= i + 188 && b[p] == 0 && b[p + 1] == 0 && b[p + 2] == 1) {
					int flags = (b[p + 7] & 0xff) >> 6;
					if (flags >= 2)
						pts(b, p + 9, pts(b, p + 9) + shift);
					if (flags == 3)
						pts(b, p + 14, pts(b, p + 14) + shift);
				}
			}
			return b;
		}
	}

	static long pts(byte[] b, int o) {
		return (b[o] & 0x0eL) << 29 | (b[o + 1] & 0xffL) << 22 | (b[o + 2] & 0xfeL) << 14 | (b[o + 3] & 0xffL) << 7 | (b[o + 4] & 0xff) >> 1;
	}

	static void pts(byte[] b, int o, long v) {
		b[o] = (byte) (b[o] & 0xf1 | v >> 29 & 0x0e);
		b[o + 1] = (byte) (v >> 22);
		b[o + 2] = (byte) (v >> 14 | 1);
		b[o + 3] = (byte) (v >> 7);
		b[o + 4] = (byte) (v << 1 | 1);
	}

	/** The PES packets of a transport stream, by PID; a PES is handed on when the next one of its PID starts. */
	static void demux(byte[] ts, Map<Integer, ByteArrayOutputStream> open, java.util.function.Consumer<byte[]> pes) {
		for (int i = 0; i + 188 <= ts.length; i += 188) {
			int pid = (ts[i + 1] & 0x1f) << 8 | ts[i + 2] & 0xff, p = i + 4;
			if ((ts[i + 3] & 0x10) == 0 || pid < 32)
				continue;
			if ((ts[i + 3] & 0x20) != 0)
				p += 1 + (ts[i + 3 + 1] & 0xff);
			ByteArrayOutputStream b = open.get(pid);
			if ((ts[i + 1] & 0x40) != 0) {
				byte[] done = b == null ? null : b.toByteArray();
				if (done != null && done.length > 14 && done[0] == 0 && done[1] == 0 && done[2] == 1 && (done[3] & 0xe0) >= 0xc0)
					pes.accept(done);
				open.put(pid, b = new ByteArrayOutputStream());
			}
			if (b != null && p < i + 188)
				b.write(ts, p, i + 188 - p);
		}
	}

	// ---- RTSP: a VOD session of the binary transport (rtsp://host:554/<ticket>), the movie's runtime of the
	//      clip looped, H.264 and AAC in RTP over UDP, paced a little ahead of real time ----

	/** What the RTP tracks need to know of the clip: SPS and PPS, the AAC header, the first PTS of each track. */
	static byte[] sps, pps, adts;
	static final long[] firstPts = {-1, -1};

	static synchronized void clipInfo() throws IOException {
		if (adts != null)
			return;
		demux(new Loop(0).next(), new HashMap<>(), pes -> {
			int track = (pes[3] & 0xf0) == 0xe0 ? 0 : 1, start = 9 + (pes[8] & 0xff);
			if (firstPts[track] < 0)
				firstPts[track] = pts(pes, 9);
			if (track == 1 && adts == null)
				adts = Arrays.copyOfRange(pes, start, start + 7);
			for (int[] nal : nals(pes, start))
				if ((pes[nal[0]] & 0x1f) == 7 && sps == null)
					sps = Arrays.copyOfRange(pes, nal[0], nal[1]);
				else if ((pes[nal[0]] & 0x1f) == 8 && pps == null)
					pps = Arrays.copyOfRange(pes, nal[0], nal[1]);
		});
	}

	/** Start and end of each NAL unit of an Annex B stream from offset o (none for audio). */
	static List<int[]> nals(byte[] b, int o) {
		List<int[]> nals = new ArrayList<>();
		if ((b[3] & 0xf0) != 0xe0)
			return nals;
		for (int i = o; i + 3 <= b.length; i++)
			if (b[i] == 0 && b[i + 1] == 0 && b[i + 2] == 1) {
				if (!nals.isEmpty())
					nals.get(nals.size() - 1)[1] = i > o && b[i - 1] == 0 ? i - 1 : i;
				nals.add(new int[] {i + 3, b.length});
				i += 2;
			}
		return nals;
	}

	static void rtsp(Socket s) throws Exception {
		BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
		int[] ports = new int[2], seq = new int[2];
		AtomicLong playing = new AtomicLong(); // each PLAY, PAUSE or TEARDOWN ends the sender before it
		try {
			for (String line; (line = in.readLine()) != null;) {
				if (line.isEmpty())
					continue;
				String[] request = line.split(" ");
				Map<String, String> h = new HashMap<>();
				for (String l; !(l = in.readLine()).isEmpty();)
					h.put(l.substring(0, l.indexOf(':')).trim().toLowerCase(Locale.ROOT), l.substring(l.indexOf(':') + 1).trim());
				in.skip(Integer.parseInt(h.getOrDefault("content-length", "0")));
				URI uri = URI.create(request[1]);
				String ticket = uri.getPath().replaceFirst("^/([^/]*).*", "$1"), base = "rtsp://" + uri.getAuthority() + "/" + ticket;
				Integer mcc = ticket.matches("\\d+") ? sessions.get(Long.parseLong(ticket)) : null;
				String[] movie = mcc == null ? null : row("movies.csv", "" + mcc);
				StringBuilder r = new StringBuilder();
				String body = "", status = "200 OK";
				if (movie == null && !request[0].equals("OPTIONS"))
					status = "454 Session Not Found";
				else
					switch (request[0]) {
					case "OPTIONS":
						r.append("Public: OPTIONS, DESCRIBE, SETUP, PLAY, PAUSE, TEARDOWN, GET_PARAMETER\r\n");
						break;
					case "DESCRIBE":
						body = sdp(movie, base, s.getLocalAddress().getHostAddress());
						r.append("Content-Type: application/sdp\r\nContent-Base: ").append(base).append("/\r\n");
						break;
					case "SETUP": {
						int track = uri.getPath().endsWith("trackID=1") ? 1 : 0;
						java.util.regex.Matcher m = java.util.regex.Pattern.compile("client_port=(\\d+)-(\\d+)").matcher(h.get("transport"));
						if (!m.find()) {
							status = "461 Unsupported Transport";
							break;
						}
						ports[track] = Integer.parseInt(m.group(1));
						r.append("Transport: RTP/AVP;unicast;client_port=").append(m.group(1)).append('-').append(m.group(2))
								.append(";server_port=").append(6970 + 2 * track).append('-').append(6971 + 2 * track).append("\r\n");
						break;
					}
					case "PLAY": {
						double from = Double.parseDouble(h.getOrDefault("range", "npt=0-").replaceAll("npt=([\\d.]*).*", "0$1"));
						long copy = (long) from / CLIP_SECONDS, runtime = Long.parseLong(movie[3]), generation = playing.incrementAndGet();
						clipInfo();
						r.append("Range: npt=").append(copy * CLIP_SECONDS).append('-').append(runtime).append("\r\nRTP-Info: ");
						for (int track = 0; track < 2; track++)
							r.append(track == 0 ? "" : ",").append("url=").append(base).append("/trackID=").append(track).append(";seq=")
									.append(seq[track] & 0xffff).append(";rtptime=").append(rtpTime(track, firstPts[track] + copy * CLIP_SECONDS * 90000L));
						r.append("\r\n");
						pool.execute(() -> rtp(s.getInetAddress(), ports, seq, copy, runtime, playing, generation));
						break;
					}
					default: // PAUSE, TEARDOWN, GET_PARAMETER
						if (!request[0].equals("GET_PARAMETER"))
							playing.incrementAndGet();
					}
				if (h.containsKey("session") || request[0].equals("SETUP"))
					r.append("Session: ").append(ticket).append(";timeout=60\r\n");
				byte[] content = body.getBytes(StandardCharsets.UTF_8);
				s.getOutputStream().write(("RTSP/1.0 " + status + "\r\nCSeq: " + h.get("cseq") + "\r\n" + r + "Content-Length: "
						+ content.length + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
				s.getOutputStream().write(content);
			}
		} finally {
			playing.incrementAndGet();
		}
	}

	static String sdp(String[] movie, String base, String ip) throws IOException {
		clipInfo();
		int rate = new int[] {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000}[(adts[2] >> 2) & 0xf];
		int channels = (adts[2] & 1) << 2 | (adts[3] & 0xff) >> 6, config = 2 << 11 | ((adts[2] >> 2) & 0xf) << 7 | channels << 3;
		Base64.Encoder b64 = Base64.getEncoder();
		return "v=0\r\no=- " + movie[0] + " 1 IN IP4 " + ip + "\r\ns=" + movie[2] + "\r\nc=IN IP4 " + ip + "\r\nt=0 0\r\na=range:npt=0-"
				+ movie[3] + "\r\nm=video 0 RTP/AVP 96\r\na=rtpmap:96 H264/90000\r\na=fmtp:96 packetization-mode=1;profile-level-id="
				+ String.format("%02X%02X%02X", sps[1], sps[2], sps[3]) + ";sprop-parameter-sets=" + b64.encodeToString(sps) + ","
				+ b64.encodeToString(pps) + "\r\na=control:" + base + "/trackID=0\r\nm=audio 0 RTP/AVP 97\r\na=rtpmap:97 MPEG4-GENERIC/"
				+ rate + "/" + channels + "\r\na=fmtp:97 streamtype=5;profile-level-id=1;mode=AAC-hbr;sizelength=13;indexlength=3;"
				+ "indexdeltalength=3;config=" + String.format("%04X", config) + "\r\na=control:" + base + "/trackID=1\r\n";
	}

	/** A PTS (90 kHz) in the track's RTP clock: 90 kHz for video, the sample rate for audio. */
	static long rtpTime(int track, long pts) {
		int rate = new int[] {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000}[(adts[2] >> 2) & 0xf];
		return (track == 0 ? pts : pts * rate / 90000) & 0xffffffffL;
	}

	/** Sends the looped clip from copy `copy` to the movie's end as RTP, until a newer PLAY, PAUSE or TEARDOWN. */
	static void rtp(InetAddress client, int[] ports, int[] seq, long copy, long runtime, AtomicLong playing, long generation) {
		try (DatagramSocket udp = new DatagramSocket()) {
			Loop loop = new Loop(copy);
			long start = System.currentTimeMillis(), ptsStart = firstPts[0] + copy * CLIP_SECONDS * 90000L;
			Map<Integer, ByteArrayOutputStream> open = new HashMap<>();
			while (playing.get() == generation && loop.n * CLIP_SECONDS < runtime) {
				List<byte[]> packets = new ArrayList<>();
				demux(loop.next(), open, pes -> packets.add(pes));
				for (byte[] pes : packets) {
					long pts = pts(pes, 9);
					while (playing.get() == generation && (pts - ptsStart) / 90 > System.currentTimeMillis() - start + 3000)
						Thread.sleep(10);
					int start0 = 9 + (pes[8] & 0xff), track = (pes[3] & 0xf0) == 0xe0 ? 0 : 1;
					if (track == 0) {
						List<int[]> nals = nals(pes, start0);
						for (int k = 0; k < nals.size(); k++) {
							int[] nal = nals.get(k);
							boolean last = k == nals.size() - 1;
							if (nal[1] - nal[0] <= 1400)
								send(udp, client, ports[0], 96, seq, 0, pts, last, Arrays.copyOfRange(pes, nal[0], nal[1]));
							else
								for (int o = nal[0] + 1; o < nal[1]; o += 1400) {
									int end = Math.min(o + 1400, nal[1]);
									ByteArrayOutputStream fu = new ByteArrayOutputStream();
									fu.write(pes[nal[0]] & 0xe0 | 28);
									fu.write((o == nal[0] + 1 ? 0x80 : 0) | (end == nal[1] ? 0x40 : 0) | pes[nal[0]] & 0x1f);
									fu.write(pes, o, end - o);
									send(udp, client, ports[0], 96, seq, 0, pts, last && end == nal[1], fu.toByteArray());
								}
						}
					} else
						for (int o = start0, k = 0; o + 7 <= pes.length; k++) {
							int length = (pes[o + 3] & 3) << 11 | (pes[o + 4] & 0xff) << 3 | (pes[o + 5] & 0xff) >> 5;
							int header = (pes[o + 1] & 1) != 0 ? 7 : 9, size = length - header;
							ByteArrayOutputStream au = new ByteArrayOutputStream();
							au.write(new byte[] {0, 16, (byte) (size >> 5), (byte) (size << 3)});
							au.write(pes, o + header, Math.min(size, pes.length - o - header));
							send(udp, client, ports[1], 97, seq, 1, pts + k * 1024 * 90000L / rtpTime(1, 90000), true, au.toByteArray());
							o += length;
						}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	static void send(DatagramSocket udp, InetAddress client, int port, int type, int[] seq, int track, long pts, boolean marker,
			byte[] payload) throws IOException {
		ByteBuffer b = ByteBuffer.allocate(12 + payload.length);
		b.put((byte) 0x80).put((byte) ((marker ? 0x80 : 0) | type)).putShort((short) seq[track]++).putInt((int) rtpTime(track, pts))
				.putInt(0x45565400 + type).put(payload);
		udp.send(new DatagramPacket(b.array(), b.capacity(), client, port));
	}


	/** A channel's live stream (live-, or ott-/cdn- by ticket) does not end: the clip again and again, in real time, while the client reads;
	 *  a segment of its live playlist is the clip once, in real time. */
	static void live(HttpExchange x, boolean segment) throws IOException {
		x.getResponseHeaders().set("Content-Type", "video/mp2t");
		x.sendResponseHeaders(200, 0);
		try (OutputStream out = x.getResponseBody()) {
			long due = System.currentTimeMillis(); // each clip's time on one clock, so the stream keeps the clip's pace
			for (Loop loop = new Loop(0);;) {
				out.write(loop.next());
				out.flush();
				Thread.sleep(Math.max(0, (due += CLIP_SECONDS * 1000) - System.currentTimeMillis()));
				if (segment)
					break;
			}
		} catch (IOException | InterruptedException e) {
			// the client has gone
		}
	}

	static boolean known(String mcc) throws IOException {
		return row("channels.csv", mcc) != null || row("radio.csv", mcc) != null || row("movies.csv", mcc) != null;
	}

	/** The lists DefaultDataSource reads (no middleware: "lite" mode, LauncherSettings' free mode). */
	static String channelList(String type) throws IOException {
		StringBuilder b = new StringBuilder("<channels>");
		for (String[] c : csv(type.equals("radio") ? "radio.csv" : "channels.csv"))
			b.append(obj("channel", "type", type, "id", c[0], "name", c[2], "address",
					MEDIA + "/media/live-" + c[0] + ".ts", "iconUrl", "http://" + HOST + "/android/images/logo-" + c[0] + ".png"));
		return b.append("</channels>").toString();
	}

	// ---- shop and billing (billing answers unpaid unless the balance covers it or a test said so) ----

	static void shop(HttpExchange x, String path, Map<String, List<String>> q) throws Exception {
		String query = p(q, "query").toLowerCase(Locale.ROOT), id = p(q, "id");
		StringBuilder b = new StringBuilder("<catalog>");
		switch (path) {
		case "":
		case "/":
			send(x, text("shop.xml"));
			return;
		case "/payment-methods.xml":
			send(x, text("payment-methods.xml"));
			return;
		case "/movies.xml":
			for (String[] m : csv("movies.csv"))
				if (m[2].toLowerCase(Locale.ROOT).contains(query))
					b.append(String.format(Locale.ROOT, "<%s name=\"%s\" media-content-code=\"%s\" runtime=\"%s\" price=\"%s\" "
							+ "currency=\"$\" url=\"/shop/details/movie-%3$s.xml\" buy-url=\"/shop/buy?id=movie-%3$s\" "
							+ "icon=\"/android/images/poster-%3$s.png\"/>", m[1].equals("6553695") ? "movie_nvod" : "movie",
							esc(m[2]), m[0], m[3], m[5]));
			break;
		case "/packages.xml":
			for (String[] k : csv("packages.csv"))
				if (k[1].equals(p(q, "kind")) && k[2].toLowerCase(Locale.ROOT).contains(query))
					b.append(String.format(Locale.ROOT, "<%s name=\"%s\" price=\"%s\" currency=\"$\" price-unit=\"917508\" "
							+ "url=\"/shop/details/%1$s-%s.xml\" buy-url=\"/shop/buy?id=%1$s-%4$s\" "
							+ "disable-url=\"/shop/disable?id=%1$s-%4$s\" icon=\"/android/images/package-%4$s.png\"/>",
							k[1], esc(k[2]), k[3], k[0]));
			break;
		case "/goods.xml":
			for (String[] g : csv("goods.csv"))
				if (g[1].toLowerCase(Locale.ROOT).contains(query))
					b.append(String.format(Locale.ROOT, "<item name=\"%s\" uri=\"%s\" price=\"%s\" currency=\"$\" show-cents=\"true\" "
							+ "url=\"/shop/details/goods-%2$s.html\" icon=\"/android/images/goods-%2$s.png\"/>", esc(g[1]), g[0], g[2]));
			break;
		case "/buy":
			send(x, 200, "application/json", buy(id));
			return;
		case "/disable":
			send(x, 200, "application/json", paid.remove(id) != null ? "{}"
					: "{\"error\":{\"message\":\"not subscribed\",\"code\":262209}}");
			return;
		case "/new-order":
			send(x, order(p(q, "payment_method"), q.getOrDefault("uri[]", List.of()), q.getOrDefault("quanity[]", List.of())));
			return;
		default:
			send(x, details(path.replaceFirst("^/details/", "").replaceFirst("\\.[a-z]+$", "")));
			return;
		}
		send(x, b.append("</catalog>").toString());
	}

	/** Price and title of a shop id ("movie-201", "tv-1", "radio-2"); null if unknown. */
	static String[] item(String id) throws IOException {
		String[] part = id.split("-", 2);
		if (part.length < 2)
			return null;
		String[] r = part[0].equals("movie") ? row("movies.csv", part[1]) : row("packages.csv", part[1]);
		if (r == null || !part[0].equals("movie") && !r[1].equals(part[0]))
			return null;
		return part[0].equals("movie") ? new String[] {r[5], r[2]} : new String[] {r[3], r[2]};
	}

	static synchronized String buy(String id) throws IOException {
		String[] item = item(id);
		if (item == null)
			return "{\"error\":{\"message\":\"no such item\",\"code\":262209}}";
		if (!paid.containsKey(id)) {
			BigDecimal balance = new BigDecimal(account.getProperty("balance")), price = new BigDecimal(item[0]);
			if (account.getProperty("state").equals("blocked"))
				return "{\"error\":{\"message\":\"personal account blocked\",\"code\":262240}}";
			if (balance.compareTo(price) < 0)
				return "{\"error\":{\"message\":\"not enough funds\",\"code\":262188}}";
			setBalance(balance.subtract(price).toPlainString());
			history.add(new String[] {"charge", "0", item[1], item[0]});
			paid.put(id, now());
		}
		long since = paid.get(id);
		return "{\"since\":" + since + ",\"till\":" + (id.startsWith("movie-") ? since + 2 * 86400 : month(since)) + "}";
	}

	/** A package is paid for a calendar month from its purchase. */
	static long month(long since) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(since * 1000);
		c.add(Calendar.MONTH, 1);
		return c.getTimeInMillis() / 1000;
	}

	static synchronized String order(String method, List<String> uris, List<String> counts) throws IOException {
		BigDecimal sum = BigDecimal.ZERO;
		for (int i = 0; i < uris.size(); i++) {
			String[] g = row("goods.csv", uris.get(i));
			if (g == null)
				return "<order status=\"error\"/>";
			sum = sum.add(new BigDecimal(g[2]).multiply(new BigDecimal(counts.get(i))));
		}
		if (!method.equals("account"))
			return "<order status=\"error\" reason=\"not paid\"/>"; // billing takes no payment on delivery
		BigDecimal balance = new BigDecimal(account.getProperty("balance"));
		if (balance.compareTo(sum) < 0)
			return "<order status=\"error\" reason=\"not enough funds\"/>";
		setBalance(balance.subtract(sum).toPlainString());
		history.add(new String[] {"charge", "0", "Shop order", sum.toPlainString()});
		return "<order status=\"paid\" sum=\"" + sum + "\"/>";
	}

	/** Details of a shop item: movie (MovieShop), TV or radio package (till = 0 while unpaid), goods (HTML). */
	static String details(String id) throws IOException {
		String[] part = id.split("-", 2);
		if (part.length < 2)
			return null;
		if (part[0].equals("goods")) {
			String[] g = row("goods.csv", part[1]);
			return g == null ? null : "<html><body><h1>" + esc(g[1]) + "</h1><p>" + esc(g[3]) + "</p><p>$" + g[2] + "</p></body></html>";
		}
		if (part[0].equals("movie")) {
			String[] m = row("movies.csv", part[1]);
			return m == null ? null : obj("movie", "id", m[0], "title", m[2], "summary", m[6], "slogan", m[8],
					"director", m[9], "writer", m[10], "star", m[11], "storyline", m[6], "genre_mask", m[4], "rating", m[12],
					"trailer_url", MEDIA + "/media/trailer-" + m[0] + ".ts", "poster_url", "/android/images/poster-" + m[0] + ".png");
		}
		String[] k = item(id) == null ? null : row("packages.csv", part[1]);
		Long since = paid.get(id);
		return k == null ? null : obj(part[0], "id", k[0], "title", k[2], "logo_url", "/android/images/package-" + k[0] + ".png",
				"description", k[4], "till", since == null ? 0 : month(since));
	}

	// ---- hotel portal (JSON and pages) ----

	static void portal(HttpExchange x, String name, Map<String, List<String>> q) throws IOException {
		long reservation = Long.parseLong(hotel.getProperty("reservation_id"));
		String[] texts = hotel.getProperty("messages").split("\\|");
		switch (name) {
		case "authorize":
			x.getResponseHeaders().add("Set-Cookie", "session=" + card(x) + "; Path=/android/portal");
			send(x, 200, "text/plain", "");
			break;
		case "get-room-information": {
			boolean unread = false;
			for (int i = 0; i < texts.length; i++)
				unread |= reservation > 0 && !readHotelMessages.contains("" + i);
			send(x, 200, "application/json", String.format(Locale.ROOT, "{\"reservation_id\":%d,\"name\":\"%s\",\"language\":\"%s\","
					+ "\"adult_password\":\"\",\"financial_password\":\"\",\"info_channel_url\":\"%s\",\"has_new_message\":%d,"
					+ "\"options\":%s}", reservation, hotel.getProperty("name"), hotel.getProperty("language"),
					reservation > 0 ? hotel.getProperty("info_channel_url") : "", unread ? 1 : 0, hotel.getProperty("options")));
			break;
		}
		case "get-messages": {
			List<String> items = new ArrayList<>();
			for (int i = 0; i < texts.length && reservation > 0; i++)
				items.add("{\"id\":\"" + i + "\",\"message\":\"" + texts[i] + "\"" + (readHotelMessages.contains("" + i) ? ",\"read\":1}" : "}"));
			send(x, 200, "application/json", "[" + String.join(",", items) + "]");
			break;
		}
		case "read-message":
			readHotelMessages.add(p(q, "id"));
			send(x, 200, "application/json", "{}");
			break;
		default: // the portal pages: "", status.php, vacant, ...
			send(x, 200, "text/html; charset=utf-8", "<html><head><title>Hotel portal</title></head><body><h1>"
					+ (reservation > 0 ? "Welcome, " + esc(hotel.getProperty("name")) : "The room is vacant")
					+ "</h1><p>Page: " + esc(name) + "</p></body></html>");
		}
	}

	// ---- firmware update: 304 when the box already runs the version of firmware.properties ----

	static void firmware(HttpExchange x, Map<String, List<String>> q) throws IOException {
		Properties f = props("firmware.properties");
		if (f.getProperty("version").equals(p(q, "fwversion"))) {
			send(x, 304, null, "");
			return;
		}
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		try (ZipOutputStream out = new ZipOutputStream(zip)) {
			for (String name : new TreeSet<>(f.stringPropertyNames()))
				if (name.startsWith("file.")) {
					out.putNextEntry(new ZipEntry(name.substring(5)));
					out.write(f.getProperty(name).replace("{version}", f.getProperty("version")).getBytes(StandardCharsets.UTF_8));
				}
		}
		send(x, 200, "application/zip", zip.toByteArray());
	}
}
