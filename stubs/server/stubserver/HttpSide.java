// Stand-in for the app's server (a small working replacement used by the runs and tests): its HTTP side. Runs
// send every HTTP request through the proxy 127.0.0.1:18181, so the request path is the absolute URL; the answer
// goes by its host and path: POST svr.shipping.example/msg/<id>, the update file, the weather of a location
// (xml.weather.com), the pictures (203.0.113.x:8181) and the map tiles of each map type (the app's /tiles/ and
// the outside tile hosts the code names), all computed from the request and the data. A tile stands in for a
// tile renderer's: one solid colour per map type (StubServer.TILE_COLOURS), no map drawn.
package stubserver;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import static stubserver.Messages.eid;
import static stubserver.Messages.obj;
import static stubserver.Messages.str;

final class HttpSide {
	static final String SERVER_HOST = "svr.shipping.example", WEATHER_HOST = "xml.weather.com";
	private static final Pattern PICTURE = Pattern.compile("/([spc])(\\w+?)_(\\d)_(\\d+)\\.png");

	private HttpSide() {}

	static HttpServer start(World w, InetSocketAddress address) throws IOException {
		HttpServer s = HttpServer.create(address, 0);
		s.createContext("/", ex -> handle(w, ex));
		s.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "stubserver-http");
			t.setDaemon(true);
			return t;
		}));
		Thread starter = new Thread(s::start); // its dispatcher thread then is a daemon too and never holds the JVM
		starter.setDaemon(true);
		starter.start();
		try {
			starter.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		return s;
	}

	private static void handle(World w, HttpExchange ex) throws IOException {
		try {
			URI uri = ex.getRequestURI();
			String host = uri.getHost() != null ? uri.getHost() : ex.getRequestHeaders().getFirst("Host");
			host = host == null ? "" : host.replaceFirst(":\\d+$", "").toLowerCase(Locale.ROOT);
			boolean local = host.equals("127.0.0.1") || host.equals("localhost");
			String path = uri.getPath() == null ? "/" : uri.getPath();
			Matcher m;
			int[] tile;
			if ((local || host.equals(SERVER_HOST)) && path.matches("/msg/\\d+")) {
				String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
				JsonObject r = message(w, Integer.parseInt(path.substring(5)), Messages.request(body));
				if (StubServer.LOG) System.err.println("stubserver http " + path + " " + body + " -> " + r);
				send(ex, r == null ? 404 : 200, "application/json; charset=utf-8", r == null ? null : r.toString().getBytes(StandardCharsets.UTF_8));
			} else if ((local || host.equals(SERVER_HOST)) && path.equals("/download/" + w.setup.apk)) {
				send(ex, 200, "application/vnd.android.package-archive", updateFile(w));
			} else if ((local || host.equals(WEATHER_HOST)) && path.startsWith("/weather/local/")) {
				World.Port p = w.portByLoc(path.substring(15));
				send(ex, p == null ? 404 : 200, "text/xml; charset=utf-8",
						p == null ? null : weather(w, p, World.now()).getBytes(StandardCharsets.UTF_8));
			} else if ((local || host.startsWith("203.0.113.")) && (m = PICTURE.matcher(path)).matches()) {
				byte[] png = picture(w, m.group(1), m.group(2), !m.group(3).equals("0"), Integer.parseInt(m.group(4)));
				send(ex, png == null ? 404 : 200, "image/png", png);
			} else if ((tile = tileOf(local, host, path, uri.getRawQuery())) != null) {
				byte[] png = tile(tile);
				if (StubServer.LOG) System.err.println("stubserver tile " + uri + " -> " + TILE_TYPES[tile[0]] + " " + tile[1] + "/" + tile[2] + "/" + tile[3] + (png == null ? " 404" : ""));
				send(ex, png == null ? 404 : 200, "image/png", png);
			} else {
				send(ex, 404, "text/plain", null);
			}
		} catch (RuntimeException e) {
			System.err.println("stubserver http " + ex.getRequestURI() + " failed: " + e);
			send(ex, 500, "text/plain", null);
		} finally {
			ex.close();
		}
	}

	private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		if (body == null) body = (code + "\n").getBytes(StandardCharsets.US_ASCII);
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length);
		try (OutputStream o = ex.getResponseBody()) {
			o.write(body);
		}
	}

	// ---- POST /msg/<id>

	static JsonObject message(World w, int id, JsonObject q) {
		switch (id) {
		case 287: { // is the uid (or, when given, the email) registered?
			String email = str(q, "email").trim();
			boolean known = email.isEmpty() ? w.user(str(q, "uid").trim()) != null : w.userByEmail(email) != null;
			return obj("eid", 0, "status", known ? 1 : 0);
		}
		case 288: { // register: uid 1 = name taken, email 1 = email taken
			String uid = str(q, "uid").trim(), pwd = str(q, "pwd"), email = str(q, "email").trim();
			if (uid.isEmpty() || pwd.isEmpty()) return obj("eid", 2, "uid", 0, "email", 0);
			synchronized (w) {
				int u = w.user(uid) != null ? 1 : 0, e = !email.isEmpty() && w.userByEmail(email) != null ? 1 : 0;
				if (u == 0 && e == 0) w.register(uid, pwd, email, str(q, "tel"), str(q, "country"));
				return obj("eid", 0, "uid", u, "email", e);
			}
		}
		case 531: { // dialling code of the user's country
			World.User u = w.user(str(q, "uid").trim());
			World.Country c = u == null ? null : w.setup.countries.get(u.country);
			return c == null ? eid(1) : obj("eid", 0, "areacode", c.dial);
		}
		case 4369: // the app appends the file name to url and compares vername with its versionName
			return obj("eid", 0, "url", "http://" + SERVER_HOST + "/download/", "vername", version(w));
		case 5451: return forgetPassword(w, str(q, "uid").trim(), str(q, "telemail").trim());
		case 5455: { // device account: name + password, no email
			String uid = str(q, "uid").trim(), pwd = str(q, "pwd");
			if (uid.isEmpty() || pwd.isEmpty()) return eid(2);
			synchronized (w) {
				World.User u = w.user(uid);
				if (u == null) w.register(uid, pwd, "", "", "");
				return eid(u == null || u.pwd.equalsIgnoreCase(pwd) ? 0 : 1);
			}
		}
		default: return null;
		}
	}

	/** msg "2": a new password goes to the email, "3": by SMS to the phone ("+86 13800000000"); eid 100: no match. */
	private static JsonObject forgetPassword(World w, String uid, String telemail) {
		World.User u = !uid.isEmpty() ? w.user(uid) : telemail.contains("@") ? w.userByEmail(telemail) : null;
		if (u == null) return eid(1);
		if (telemail.contains("@")) return u.email.equalsIgnoreCase(telemail) ? obj("eid", 0, "msg", "2") : eid(100);
		String[] p = telemail.replace("+", " ").trim().split("\\s+");
		String area = p.length > 1 ? p[0] : "";
		World.Country c = w.setup.countries.get(u.country);
		boolean ok = !u.tel.isEmpty() && u.tel.equals(p[p.length - 1]) && (area.isEmpty() || c != null && c.dial.equals(area));
		return ok ? obj("eid", 0, "msg", "3") : eid(100);
	}

	/**
	 * -Dstub.version: "same" (the default) = the app's android:versionName from src/main/AndroidManifest.xml,
	 * "newer" = that with its last number raised, anything else = that text.
	 */
	static String version(World w) {
		String v = System.getProperty("stub.version", "same");
		if (!v.equals("same") && !v.equals("newer")) return v;
		String app = appVersion(w.dir.resolve("../../..").normalize());
		if (v.equals("same")) return app;
		Matcher m = Pattern.compile("(\\d+)(\\D*)$").matcher(app);
		return m.find() ? app.substring(0, m.start()) + (Long.parseLong(m.group(1)) + 1) + m.group(2) : app + ".1";
	}

	private static String appVersion(Path project) {
		try {
			Matcher m = Pattern.compile("android:versionName\\s*=\\s*\"([^\"]*)\"")
					.matcher(Files.readString(project.resolve("src/main/AndroidManifest.xml")));
			if (!m.find()) return "1.0";
			if (!m.group(1).startsWith("@string/")) return m.group(1);
			Matcher s = Pattern.compile("<string name=\"" + Pattern.quote(m.group(1).substring(8)) + "\">([^<]*)<")
					.matcher(Files.readString(project.resolve("src/main/res/values/strings.xml")));
			return s.find() ? s.group(1) : "1.0";
		} catch (IOException e) {
			return "1.0";
		}
	}

	/** A small zip (an apk is one) that names the version it stands for. */
	private static byte[] updateFile(World w) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		try (ZipOutputStream z = new ZipOutputStream(b)) {
			// The package holds only a version.txt entry, with no manifest or classes, so unlike a
			// real apk it cannot be installed; it only carries the version text.
			z.putNextEntry(new ZipEntry("version.txt"));
			z.write(("stand-in update package, version " + version(w) + "\n").getBytes(StandardCharsets.UTF_8));
			z.closeEntry();
		}
		return b.toByteArray();
	}

	// ---- weather: computed from the port's position, time zone, climate and the date (units: F, mi, mph, in)

	private static final Object[][] SKIES = { // day icon, night icon, day text, night text, rain chance
		{ 32, 31, "Sunny", "Clear", 0 }, { 34, 33, "Mostly Sunny", "Mostly Clear", 10 },
		{ 30, 29, "Partly Cloudy", "Partly Cloudy", 10 }, { 28, 27, "Mostly Cloudy", "Mostly Cloudy", 20 },
		{ 26, 26, "Cloudy", "Cloudy", 20 }, { 11, 45, "Showers", "Showers", 60 }, { 12, 12, "Rain", "Rain", 80 },
		{ 4, 47, "T-Storms", "T-Storms", 70 }, { 16, 16, "Snow", "Snow", 70 } };
	private static final String[] COMPASS = { "N", "NNE", "NE", "ENE", "E", "ESE", "SE", "SSE", "S", "SSW", "SW", "WSW", "W", "WNW", "NW", "NNW" };

	/** One day at one place: temperatures (C), sky, humidity, wind, pressure, all drawn from a seed of place and date. */
	private static final class Day {
		final double hi, lo, bar;
		final int sky, hmid, wind, windDir;
		final double[] sun; // sunrise, sunset in local hours
		final double decl;

		Day(World.Port p, LocalDate date) {
			// The seed comes from the port's locid and the date, so the same port and date always
			// give the same day's figures, unlike a live weather feed, whose readings come from
			// observations.
			Random r = new Random(p.locid.hashCode() * 31L + date.toEpochDay());
			int doy = date.getDayOfYear();
			double season = Math.cos(2 * Math.PI * (doy - 200) / 365.25) * Math.signum(p.y);
			double mean = p.clim[0] + p.clim[1] * season + r.nextDouble() * 4 - 2;
			hi = mean + 3 + r.nextDouble() * 2;
			lo = mean - 3 - r.nextDouble() * 2;
			boolean wet = r.nextDouble() < p.clim[2];
			sky = !wet ? r.nextInt(5) : hi <= 1 ? 8 : 5 + r.nextInt(3);
			hmid = Math.min(98, 50 + (wet ? 25 : 0) + r.nextInt(18));
			wind = 4 + r.nextInt(12) + (sky == 7 ? 8 : 0);
			windDir = r.nextInt(360);
			bar = 29.75 + r.nextDouble() * 0.45 - (wet ? 0.2 : 0);
			decl = 23.44 * Math.sin(2 * Math.PI * (284 + doy) / 365);
			double cosH = (Math.sin(Math.toRadians(-0.833)) - Math.sin(Math.toRadians(p.y)) * Math.sin(Math.toRadians(decl)))
					/ (Math.cos(Math.toRadians(p.y)) * Math.cos(Math.toRadians(decl)));
			double h = Math.toDegrees(Math.acos(Math.max(-1, Math.min(1, cosH)))) / 15, b = 2 * Math.PI * (doy - 81) / 364;
			double eot = 9.87 * Math.sin(2 * b) - 7.53 * Math.cos(b) - 1.5 * Math.sin(b);
			double noon = 12 + (p.tz * 15 - p.x) / 15 - eot / 60;
			sun = new double[] { noon - h, noon + h };
		}
	}

	static String weather(World w, World.Port p, long now) {
		ZoneOffset zone = ZoneOffset.ofTotalSeconds((int) Math.round(p.tz * 3600));
		LocalDateTime local = LocalDateTime.ofInstant(Instant.ofEpochSecond(now), zone);
		Day today = new Day(p, local.toLocalDate());
		double hour = local.getHour() + local.getMinute() / 60.0;
		boolean daylight = hour >= today.sun[0] && hour < today.sun[1];
		double tempC = today.lo + (today.hi - today.lo) * (0.5 + 0.5 * Math.sin(2 * Math.PI * (hour - 9) / 24));
		int t = f(tempC), hmid = daylight ? today.hmid : Math.min(98, today.hmid + 10), sky = today.sky;
		String city = title(p.name);
		double moon = ((now - 947182440L) / 86400.0) % 29.530588;
		int uv = daylight ? (int) Math.round(12 * Math.pow(Math.cos(Math.toRadians(p.y - today.decl)), 2.5) * (sky < 3 ? 1 : sky < 5 ? 0.6 : 0.35)) : 0;
		StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<weather ver=\"2.0\">\n");
		x.append("<head><locale>en_US</locale><form>MEDIUM</form><ut>F</ut><ud>mi</ud><us>mph</us><up>in</up><ur>in</ur></head>\n");
		x.append("<loc id=\"").append(p.locid).append("\"><dnam>").append(city).append(", ").append(w.countryName(p.iso3))
				.append("</dnam><tm>").append(local.format(DateTimeFormatter.ofPattern("h:mm a", Locale.US)))
				.append("</tm><lat>").append(p.y).append("</lat><lon>").append(p.x).append("</lon><sunr>").append(clock(today.sun[0]))
				.append("</sunr><suns>").append(clock(today.sun[1])).append("</suns><zone>").append((int) p.tz).append("</zone></loc>\n");
		x.append("<cc><lsup>").append(local.minusMinutes(local.getMinute() % 30).format(DateTimeFormatter.ofPattern("M/d/yy h:mm a", Locale.US)))
				.append(" Local Time</lsup><obst>").append(city).append(", ").append(p.iso3).append("</obst><tmp>").append(t)
				.append("</tmp><flik>").append(feelsLike(t, today.wind, hmid)).append("</flik><t>").append(SKIES[sky][daylight ? 2 : 3])
				.append("</t><icon>").append(SKIES[sky][daylight ? 0 : 1]).append("</icon>")
				.append("<bar><r>").append(String.format(Locale.ROOT, "%.2f", today.bar)).append("</r><d>")
				.append(today.bar > 30.05 ? "rising" : today.bar < 29.8 ? "falling" : "steady").append("</d></bar>")
				.append(wind(today.wind, today.windDir)).append("<hmid>").append(hmid).append("</hmid><vis>")
				.append(sky < 5 ? "10.0" : sky == 5 ? "6.0" : sky == 8 ? "2.0" : "4.0").append("</vis><uv><i>").append(uv).append("</i><t>")
				.append(uv < 3 ? "Low" : uv < 6 ? "Moderate" : uv < 8 ? "High" : uv < 11 ? "Very High" : "Extreme").append("</t></uv><dewp>")
				.append(Math.round(t - (100 - hmid) * 0.36)).append("</dewp><moon_icon>").append((int) Math.round(moon) % 30)
				.append("</moon_icon><moon_t>").append(moonName(moon)).append("</moon_t></cc>\n<dayf><lsup>")
				.append(local.toLocalDate().format(DateTimeFormatter.ofPattern("M/d/yy", Locale.US))).append("</lsup>\n");
		for (int d = 0; d < 5; d++) {
			LocalDate date = local.toLocalDate().plusDays(d);
			Day day = d == 0 ? today : new Day(p, date);
			x.append("<day d=\"").append(d).append("\" t=\"").append(date.format(DateTimeFormatter.ofPattern("EEEE", Locale.US)))
					.append("\" dt=\"").append(date.format(DateTimeFormatter.ofPattern("MMM d", Locale.US))).append("\"><hi>")
					.append(f(day.hi)).append("</hi><low>").append(f(day.lo)).append("</low><sunr>").append(clock(day.sun[0]))
					.append("</sunr><suns>").append(clock(day.sun[1])).append("</suns>");
			for (int n = 0; n < 2; n++)
				x.append("<part p=\"").append(n == 0 ? "d" : "n").append("\"><icon>").append(SKIES[day.sky][n]).append("</icon><t>")
						.append(SKIES[day.sky][2 + n]).append("</t>").append(wind(day.wind + (n == 0 ? 2 : -2), day.windDir + 20 * n))
						.append("<bt>").append(SKIES[day.sky][2 + n]).append("</bt><ppcp>").append(SKIES[day.sky][4])
						.append("</ppcp><hmid>").append(Math.min(98, day.hmid + 10 * n)).append("</hmid></part>");
			x.append("</day>\n");
		}
		return x.append("</dayf>\n</weather>\n").toString();
	}

	private static int f(double c) { return (int) Math.round(c * 9 / 5 + 32); }
	private static String title(String s) {
		StringBuilder b = new StringBuilder();
		for (String word : s.toLowerCase(Locale.ROOT).split(" "))
			b.append(b.length() > 0 ? " " : "").append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
		return b.toString();
	}
	private static String clock(double h) {
		int m = (int) Math.round(((h % 24 + 24) % 24) * 60) % 1440;
		return LocalDateTime.of(2000, 1, 1, m / 60, m % 60).format(DateTimeFormatter.ofPattern("h:mm a", Locale.US));
	}
	private static String wind(int mph, int dir) {
		dir = (dir % 360 + 360) % 360;
		return "<wind><s>" + Math.max(0, mph) + "</s><gust>" + (mph > 14 ? String.valueOf(mph + 9) : "N/A") + "</gust><d>" + dir
				+ "</d><t>" + COMPASS[(int) Math.round(dir / 22.5) % 16] + "</t></wind>";
	}
	private static long feelsLike(int t, int mph, int hmid) {
		if (t <= 50 && mph > 3) return Math.round(35.74 + 0.6215 * t - 35.75 * Math.pow(mph, 0.16) + 0.4275 * t * Math.pow(mph, 0.16));
		return t >= 80 ? Math.round(t + (hmid - 40) / 8.0) : t;
	}
	private static String moonName(double age) {
		String[] n = { "New", "Waxing Crescent", "First Quarter", "Waxing Gibbous", "Full", "Waning Gibbous", "Last Quarter", "Waning Crescent" };
		return n[(int) Math.floor(age / 29.530588 * 8 + 0.5) % 8];
	}

	// ---- pictures: <ft><id>_<pt>_<n>.png, pt 0 = full size, other pt = thumbnail

	/** How many pictures the ship (s), port (p) or company (c) has; -1 if there is no such one. */
	static int pictureCount(World w, String ft, String id) {
		switch (ft) {
		case "s": { World.Ship s = w.ship(id); return s == null ? -1 : s.pics; }
		case "p": { World.Port p = w.port(id); return p == null ? -1 : p.pics; }
		case "c": { World.Company c = w.company(id); return c == null ? -1 : c.pics; }
		default: return -1;
		}
	}

	/** A drawn PNG (shapes only, no fonts): a ship at sea, a quay with cranes, or a company emblem. */
	static byte[] picture(World w, String ft, String id, boolean thumb, int n) {
		if (n < 1 || n > pictureCount(w, ft, id)) return null;
		int wd = thumb ? 160 : 640, ht = thumb ? 100 : 400, sea = ht * 3 / 5, off = (n - 1) * wd / 10;
		Random r = new Random(id.hashCode() * 7L + n);
		Color main = Color.getHSBColor(r.nextFloat(), 0.65f, 0.75f);
		BufferedImage img = new BufferedImage(wd, ht, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setPaint(new GradientPaint(0, 0, new Color(110, 160, 215), 0, sea, new Color(205, 228, 246)));
		g.fillRect(0, 0, wd, sea);
		g.setColor(new Color(28, 78, 128));
		g.fillRect(0, sea, wd, ht - sea);
		if (ft.equals("s")) {
			int x0 = wd / 8 + off, x1 = wd * 7 / 8 + off / 2, top = sea - ht / 8;
			g.setColor(main.darker());
			g.fillPolygon(new int[] { x0, x1, x1 - wd / 20, x0 + wd / 14 }, new int[] { top, top, sea + ht / 14, sea + ht / 14 }, 4);
			g.setColor(Color.WHITE);
			g.fillRect(x1 - wd / 6, top - ht / 5, wd / 12, ht / 5);
			for (int i = 0, cw = wd / 16; x0 + wd / 12 + (i + 1) * cw < x1 - wd / 6; i++) {
				g.setColor(Color.getHSBColor(r.nextFloat(), 0.6f, 0.85f));
				int h = ht / 10 + r.nextInt(2) * ht / 12;
				g.fillRect(x0 + wd / 12 + i * cw, top - h, cw - 2, h);
			}
		} else if (ft.equals("p")) {
			g.setColor(Color.GRAY);
			g.fillRect(0, sea - ht / 20, wd, ht / 10);
			for (int i = 0; i < 3 + n; i++) {
				int x = wd / 10 + i * wd / (4 + n) + off / 3;
				g.setColor(main);
				g.fillRect(x, sea - ht / 2, wd / 60 + 2, ht / 2 - ht / 20);
				g.fillRect(x - wd / 20, sea - ht / 2, wd / 6, ht / 40 + 2);
			}
		} else {
			g.setColor(Color.WHITE);
			g.fillRect(0, 0, wd, ht);
			g.setColor(main);
			g.fillOval(wd / 2 - ht / 3, ht / 6, ht * 2 / 3, ht * 2 / 3);
			g.setColor(Color.WHITE);
			g.fillOval(wd / 2 - ht / 6, ht / 3, ht / 3, ht / 3);
		}
		g.dispose();
		return png(img);
	}

	// ---- map tiles: <type> <zoom>/<x>/<y>, rows counted from the north, by each host's address form

	static final String[] TILE_TYPES = { "osm", "bing", "sytaro", "yahoo", "google" };
	private static final Pattern OSM = Pattern.compile("/tiles/1\\.0\\.0/osm/(\\d{1,9})/(\\d{1,9})/(\\d{1,9})\\.png"),
			QUADKEY = Pattern.compile("/tiles/r([0-3]{0,30})\\.png"), SEA_CHART = Pattern.compile("/tiles/(\\d{1,9})/(\\d{1,9})/(\\d{1,9})\\.png");

	/** The tile the request names as {index in TILE_TYPES, zoom, x, y}; null if it names none. */
	static int[] tileOf(boolean local, String host, String path, String query) {
		Matcher m;
		if (host.equals("otile1.mqcdn.com") && (m = OSM.matcher(path)).matches())
			return new int[] { 0, Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)) };
		if (host.equals("ecn.t3.tiles.virtualearth.net") && (m = QUADKEY.matcher(path)).matches()) {
			int x = 0, y = 0; // a digit per level from the top: 1 = the x bit, 2 = the y bit
			for (char c : m.group(1).toCharArray()) {
				x = x * 2 + (c - '0') % 2;
				y = y * 2 + (c - '0') / 2;
			}
			return new int[] { 1, m.group(1).length(), x, y };
		}
		if ((local || host.equals(SERVER_HOST)) && (m = SEA_CHART.matcher(path)).matches())
			return new int[] { 2, Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)) };
		if (host.equals("maps.yimg.com") && path.equals("/hw/tile")) { // zoom + 1, rows from the equator northwards
			int zoom = param(query, "z") - 1;
			return new int[] { 3, zoom, param(query, "x"), zoom < 0 ? -1 : (1 << zoom) / 2 - 1 - param(query, "y") };
		}
		if (host.equals("mt1.google.com") && path.startsWith("/vt/lyrs=m&"))
			return new int[] { 4, param(path, "z"), param(path, "x"), param(path, "y") };
		return null;
	}

	private static int param(String params, String name) {
		Matcher m = Pattern.compile("[?&/]" + name + "=(-?\\d{1,9})(&|$)").matcher("&" + params);
		return m.find() ? Integer.parseInt(m.group(1)) : Integer.MIN_VALUE;
	}

	/** A 256-pixel PNG of the map type's colour; null if the tile lies outside the zoom levels 0..19 or the world. */
	static byte[] tile(int[] tile) {
		int zoom = tile[1];
		if (zoom < 0 || zoom > 19 || tile[2] < 0 || tile[3] < 0 || tile[2] >= 1 << zoom || tile[3] >= 1 << zoom) return null;
		BufferedImage img = new BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(new Color(StubServer.TILE_COLOURS.get(TILE_TYPES[tile[0]])));
		g.fillRect(0, 0, 256, 256);
		g.dispose();
		return png(img);
	}

	private static byte[] png(BufferedImage img) {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		try {
			ImageIO.write(img, "png", b);
		} catch (IOException e) {
			return null;
		}
		return b.toByteArray();
	}
}
