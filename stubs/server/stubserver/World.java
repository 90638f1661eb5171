// Stand-in for the app's server (a small working replacement used by the runs and tests): its data
// (stubs/server/data) and what is computed from it: ship motion, distances, AIS records, users and fleets.
package stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

final class World {
	static final double EARTH_NM = 3440.065;
	static final Gson GSON = new Gson();

	static class Port {
		String id, name, namecn, iso3, locid, cno, aliasid, compid;
		double x, y, tz;
		double[] clim; // weather: mean temperature C, its half yearly swing, chance of a wet day
		int pics;
		List<String> terminals = new ArrayList<>();
		List<List<String>> vhf = new ArrayList<>();
	}
	static class Engine { String model, builder, cylinders, rpm, stroke, bore; int number; double kw; }
	static class Role { String cid, type, since; List<List<String>> his = new ArrayList<>(); }
	static class Ship {
		String id, name, imo, callsign, iso3, typename, typekey, typekey1, csociety, built, status, regportid, from, dest;
		int mmsi, stype, dwt, nav, lag, srcid, pics;
		double length, breadth, depth, draft, speed, x, y, cog, sog;
		Engine engine;
		List<List<String>> names = new ArrayList<>();
		List<Role> companies = new ArrayList<>();
	}
	static class Company {
		String id, name, iso3, addr, tel, fax, email, web;
		int pics;
		List<String> svrtypes = new ArrayList<>(), ports = new ArrayList<>();
	}
	static class Country { String name, dial; }
	static class Member { String si, sn = "", al = ""; int mm; }
	static class Fleet { String ci, cn; List<Member> ships = new ArrayList<>(); }
	static class User { String uid, pwd, email = "", tel = "", country = ""; List<Fleet> fleets = new ArrayList<>(); }
	static class Rule { String ci, cn, port; double radius; }
	static class Setup { Map<String, Country> countries; List<Integer> prices; String apk; List<Rule> dynamic; }

	final Path dir;
	/** The ships' data positions hold at this time; they move on from there. */
	final long start = now();
	final List<Port> ports;
	final List<Ship> ships;
	final List<Company> companies;
	final Setup setup;
	private final Map<String, User> users = new LinkedHashMap<>();
	private final List<String> orders = new ArrayList<>();

	World(Path dir) throws IOException {
		this.dir = dir;
		ports = read("ports.json", new TypeToken<List<Port>>() {});
		ships = read("ships.json", new TypeToken<List<Ship>>() {});
		companies = read("companies.json", new TypeToken<List<Company>>() {});
		setup = read("world.json", new TypeToken<Setup>() {});
		for (User u : read("users.json", new TypeToken<List<User>>() {})) users.put(u.uid, u);
	}

	/** -Dstub.data, else stubs/server/data in the working directory or one above it. */
	static Path dataDir() {
		String p = System.getProperty("stub.data");
		if (p != null) return Paths.get(p);
		for (Path d = Paths.get("").toAbsolutePath(); d != null; d = d.getParent()) {
			Path c = d.resolve("stubs/server/data");
			if (Files.isDirectory(c)) return c;
		}
		throw new IllegalStateException("stubs/server/data not found (set -Dstub.data)");
	}

	private <T> T read(String name, TypeToken<T> type) throws IOException {
		try (Reader r = Files.newBufferedReader(dir.resolve(name), StandardCharsets.UTF_8)) {
			return GSON.fromJson(JsonParser.parseReader(r), type.getType()); // lenient: the files start with a comment
		}
	}

	static long now() { return System.currentTimeMillis() / 1000; }

	// ---- look-ups

	Port port(String id) {
		for (Port p : ports) if (p.id.equals(id)) return p;
		return null;
	}
	Port portByName(String name) {
		for (Port p : ports) if (p.name.equalsIgnoreCase(name.trim()) || p.namecn.equals(name.trim())) return p;
		return null;
	}
	Port portByLoc(String locid) {
		for (Port p : ports) if (p.locid.equalsIgnoreCase(locid)) return p;
		return null;
	}
	Ship ship(String id) {
		for (Ship s : ships) if (s.id.equals(id)) return s;
		return null;
	}
	Ship shipByMmsi(String mmsi) {
		for (Ship s : ships) if (String.valueOf(s.mmsi).equals(mmsi.trim())) return s;
		return null;
	}
	Company company(String id) {
		for (Company c : companies) if (c.id.equals(id)) return c;
		return null;
	}
	String countryName(String iso3) {
		Country c = setup.countries.get(iso3);
		return c == null ? iso3 : c.name;
	}
	String portName(String id) {
		Port p = port(id);
		return p == null ? "" : p.name;
	}

	// ---- motion and geometry

	/** Time of the ship's latest AIS report (lag minutes ago), 0 if it never reported. */
	long reportTime(Ship s) { return s.lag < 0 ? 0 : now() - s.lag * 60L; }

	/** 1 realtime (report at most 45 min old), 2 disappeared, 3 never seen. */
	int state(Ship s) { return s.lag < 0 ? 3 : s.lag * 60 <= 2700 ? 1 : 2; }

	/** Position {lon, lat} at time t: the data position moved along the course at the speed since start. */
	double[] position(Ship s, long t) { return rhumb(s.x, s.y, s.cog, s.sog * (t - start) / 3600.0); }

	/** Speed in tenths of a knot at time t: the data speed with a small swell-like wobble. */
	static int speed10(Ship s, long t) {
		return s.sog <= 0 ? 0 : (int) Math.round(s.sog * 10 + 4 * Math.sin(t / 5400.0 + s.mmsi % 11));
	}
	static int heading(Ship s) { return (int) Math.round(s.cog + s.mmsi % 5 - 2 + 360) % 360; }

	/** Rhumb-line destination from (lon, lat) on the course (degrees) after nm nautical miles. */
	static double[] rhumb(double lon, double lat, double course, double nm) {
		double d = nm / EARTH_NM, th = Math.toRadians(course), p1 = Math.toRadians(lat);
		double p2 = Math.max(-1.5, Math.min(1.5, p1 + d * Math.cos(th)));
		double dpsi = Math.log(Math.tan(Math.PI / 4 + p2 / 2) / Math.tan(Math.PI / 4 + p1 / 2));
		double q = Math.abs(dpsi) > 1e-12 ? (p2 - p1) / dpsi : Math.cos(p1);
		double lon2 = lon + Math.toDegrees(d * Math.sin(th) / q);
		lon2 = ((lon2 + 540) % 360) - 180;
		return new double[] { lon2, Math.toDegrees(p2) };
	}

	/** Great-circle distance in nautical miles. */
	static double distance(double lon1, double lat1, double lon2, double lat2) {
		double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2);
		double a = Math.pow(Math.sin((p2 - p1) / 2), 2)
				+ Math.cos(p1) * Math.cos(p2) * Math.pow(Math.sin(Math.toRadians(lon2 - lon1) / 2), 2);
		return 2 * EARTH_NM * Math.asin(Math.min(1, Math.sqrt(a)));
	}

	/** Arrival time (epoch s) at the ship's destination port seen from time t, 0 if none or not moving. */
	long arrival(Ship s, long t) {
		Port d = port(s.dest);
		if (d == null || s.sog < 0.5 || t == 0) return 0;
		double[] p = position(s, t);
		return t + Math.round(distance(p[0], p[1], d.x, d.y) / s.sog * 3600);
	}

	/** AIS ETA code (month<<16)+(day<<11)+(hour<<6)+min in UTC, as Utils.blm_revertETATime reads it. */
	static int aisEta(long epoch) {
		if (epoch <= 0) return 0;
		Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		c.setTimeInMillis(epoch * 1000);
		return ((c.get(Calendar.MONTH) + 1) << 16) + (c.get(Calendar.DAY_OF_MONTH) << 11)
				+ (c.get(Calendar.HOUR_OF_DAY) << 6) + c.get(Calendar.MINUTE);
	}

	/** The '@' record BlmAis.unserialize reads (18 fields). */
	String aisRecord(Ship s) {
		long t = reportTime(s);
		double[] p = position(s, t);
		return String.format(Locale.ROOT, "%d@%d@%.6f@%.6f@%d_%d@%s@%d@%s@%d@%d@%s@%s@%d@%d@%d@%d@%s@%d",
				s.mmsi, t, p[0], p[1], (int) Math.round(s.cog * 10), heading(s), s.name, s.stype,
				s.imo.isEmpty() ? "0" : s.imo, s.nav, speed10(s, t), port(s.dest) == null ? "0" : s.dest, s.iso3, s.dwt,
				aisEta(arrival(s, t)), Math.round(s.length), Math.round(s.breadth), s.callsign, s.srcid);
	}

	/** lb/rt as {lon, lat}; a box whose left edge is east of its right edge crosses the date line. */
	static boolean inBox(double[] p, double[] lb, double[] rt) {
		if (p[1] < lb[1] || p[1] > rt[1]) return false;
		return lb[0] <= rt[0] ? p[0] >= lb[0] && p[0] <= rt[0] : p[0] >= lb[0] || p[0] <= rt[0];
	}

	List<Ship> shipsIn(double[] lb, double[] rt) {
		List<Ship> r = new ArrayList<>();
		for (Ship s : ships) {
			long t = reportTime(s);
			if (t > 0 && inBox(position(s, t), lb, rt)) r.add(s);
		}
		return r;
	}

	// ---- users

	synchronized User user(String uid) { return uid == null ? null : users.get(uid); }

	synchronized User userByEmail(String email) {
		for (User u : users.values()) if (!u.email.isEmpty() && u.email.equalsIgnoreCase(email.trim())) return u;
		return null;
	}

	synchronized User register(String uid, String pwd, String email, String tel, String country) {
		User u = new User();
		u.uid = uid;
		u.pwd = pwd;
		u.email = email;
		u.tel = tel;
		u.country = country;
		users.put(uid, u);
		return u;
	}

	/** A new order number for the user; the order stays unpaid. */
	synchronized String order(String uid, int type) {
		String no = "SAT" + new SimpleDateFormat("yyyyMMddHHmmss", Locale.ROOT).format(new Date())
				+ String.format(Locale.ROOT, "%03d", orders.size() + 1);
		orders.add(no + " " + uid + " " + type + " unpaid");
		return no;
	}

	// ---- fleets (eid: 0 ok, 1 name or ship already there, 2 no such fleet, 3 not logged in, 4 bad request)

	private static Fleet fleet(User u, String ci) {
		for (Fleet f : u.fleets) if (f.ci.equals(ci)) return f;
		return null;
	}
	private static Member member(Fleet f, String si) {
		for (Member m : f.ships) if (m.si.equals(si)) return m;
		return null;
	}

	synchronized String fleetName(String uid, String shipId) {
		User u = user(uid);
		if (u != null) for (Fleet f : u.fleets) if (member(f, shipId) != null) return f.cn;
		return "";
	}

	synchronized JsonArray fleets(String uid) {
		JsonArray a = new JsonArray();
		User u = user(uid);
		if (u == null) return a;
		for (Fleet f : u.fleets) {
			JsonArray shps = new JsonArray();
			for (Member m : f.ships) {
				Ship s = ship(m.si);
				shps.add(fleetShip(m.si, s != null ? s.name : m.sn, s != null ? s.mmsi : m.mm, s != null ? state(s) : 3, m.al));
			}
			a.add(fleetJson(f.ci, f.cn, shps));
		}
		return a;
	}

	/** Dynamic fleets: the ships that are now within the rule's radius (nm) of its port. */
	JsonArray dynamicFleets() {
		JsonArray a = new JsonArray();
		for (Rule r : setup.dynamic) {
			Port p = port(r.port);
			JsonArray shps = new JsonArray();
			for (Ship s : ships) {
				long t = reportTime(s);
				double[] q = position(s, t);
				if (t > 0 && p != null && distance(q[0], q[1], p.x, p.y) <= r.radius)
					shps.add(fleetShip(s.id, s.name, s.mmsi, state(s), ""));
			}
			a.add(fleetJson(r.ci, r.cn, shps));
		}
		return a;
	}

	private static JsonObject fleetJson(String ci, String cn, JsonArray shps) {
		JsonObject o = new JsonObject();
		o.addProperty("cn", cn);
		o.addProperty("ci", ci);
		o.addProperty("ts", 0);
		o.add("shps", shps);
		return o;
	}
	private static JsonObject fleetShip(String si, String sn, int mm, int st, String al) {
		JsonObject o = new JsonObject();
		o.addProperty("si", si);
		o.addProperty("sn", sn);
		o.addProperty("mm", mm);
		o.addProperty("st", st);
		o.addProperty("al", al);
		o.addProperty("ts", 0);
		return o;
	}

	/** type 0 add (the client picks ci), 2 delete, 4 rename. */
	synchronized int editFleet(String uid, String ci, String cn, int type) {
		User u = user(uid);
		if (u == null) return 3;
		Fleet f = fleet(u, ci);
		if (type == 2) {
			if (f == null) return 2;
			u.fleets.remove(f);
			return 0;
		}
		if (cn.trim().isEmpty() || type != 0 && type != 4) return 4;
		for (Fleet g : u.fleets) if (g != f && g.cn.equals(cn)) return 1;
		if (type == 4) {
			if (f == null) return 2;
			f.cn = cn;
			return 0;
		}
		if (f != null || ci.isEmpty()) return 4;
		f = new Fleet();
		f.ci = ci;
		f.cn = cn;
		u.fleets.add(f);
		return 0;
	}

	/** type 1 add, 3 delete; a ship is named by si, or by mmsi when si is not known. */
	synchronized int editFleetShip(String uid, String ci, String si, int mm, String sn, String al, int type) {
		User u = user(uid);
		if (u == null) return 3;
		Fleet f = fleet(u, ci);
		if (f == null) return 2;
		Member m = member(f, si);
		if (type == 3) {
			if (m == null) return 4;
			f.ships.remove(m);
			return 0;
		}
		if (type != 1) return 4;
		Ship s = ship(si) != null ? ship(si) : shipByMmsi(String.valueOf(mm));
		if (s != null) si = s.id;
		if (si.isEmpty()) return 4;
		if (member(f, si) != null) return 1;
		m = new Member();
		m.si = si;
		m.mm = s != null ? s.mmsi : mm;
		m.sn = s != null ? s.name : sn;
		m.al = al;
		f.ships.add(m);
		return 0;
	}

	synchronized int moveFleetShip(String uid, String ci1, String ci2, String si) {
		User u = user(uid);
		if (u == null) return 3;
		Fleet a = fleet(u, ci1), b = fleet(u, ci2);
		if (a == null || b == null) return 2;
		Member m = member(a, si);
		if (m == null) return 4;
		if (member(b, si) != null) return 1;
		a.ships.remove(m);
		b.ships.add(m);
		return 0;
	}
}
