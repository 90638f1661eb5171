// Stand-in for the app's server (a small working replacement used by the runs and tests): the answers to the
// socket messages, each computed from the request and the data (World). Requests are parsed leniently, as the
// managers build them (unquoted keys, numbers as text).
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

final class Messages {
	record Frame(int id, String json) {}

	/** Per connection: the user it logged in as (fleets etc. are per user). */
	static final class Session { volatile String user; }

	private final World w;

	Messages(World w) { this.w = w; }

	/** The frames that answer one request; none for an unknown message id. */
	List<Frame> answer(Session s, int id, String text) {
		List<Frame> out = new ArrayList<>();
		try {
			JsonObject q = request(text);
			if (id == 3) {
				World.User u = w.user(str(q, "uid"));
				int eid = u == null ? 2 : u.pwd.equalsIgnoreCase(str(q, "pwd")) ? 0 : 1;
				s.user = eid == 0 ? u.uid : null;
				out.add(new Frame(3, eid(eid).toString()));
				if (eid == 0) out.add(new Frame(20484, eid(0).toString()));
				return out;
			}
			Object r = reply(s, id, q);
			if (r != null) out.add(new Frame(id, r.toString()));
			else System.err.println("stubserver: no answer for message " + id + " " + text);
		} catch (RuntimeException e) {
			System.err.println("stubserver: message " + id + " " + text + " failed: " + e);
		}
		return out;
	}

	private Object reply(Session s, int id, JsonObject q) {
		switch (id) {
		case 257: return searchShips(q);
		case 259: return shipCompanies(w.ship(str(q, "id")));
		case 264: return distanceToPort(q);
		case 265: {
			World.Ship sh = w.shipByMmsi(str(q, "mmsi"));
			return sh == null ? eid(1) : obj("id", sh.id);
		}
		case 267: return shipBaseInfo(s, w.ship(str(q, "id")));
		case 271: return contacts(w.ship(str(q, "id")));
		case 337: return track(q);
		case 513: {
			World.User u = w.user(str(q, "uid"));
			return u == null ? eid(1) : obj("eid", 0, "email", u.email, "mobile", u.tel, "country", u.country);
		}
		case 529: {
			// no eid on success (BlmUserManager reads a missing eid as success); nobody bought satellite AIS
			World.User u = w.user(str(q, "uid"));
			return u == null ? eid(2) : obj("nverified", u.email.isEmpty() ? 0 : 1, "nviewsat", 0, "nviewchart", 0, "satbal", 0);
		}
		case 1056: return w.fleets(s.user);
		case 1071: return w.dynamicFleets();
		case 1057: return eid(w.editFleet(s.user, str(q, "ci"), str(q, "cn"), num(q, "type")));
		case 1058: return eid(w.editFleetShip(s.user, str(q, "ci"), str(q, "si"), num(q, "mm"), str(q, "sn"), str(q, "al"), num(q, "type")));
		case 1074: return eid(w.moveFleetShip(s.user, str(q, "ci1"), str(q, "ci2"), str(q, "si")));
		case 1552: return portBaseInfo(w.port(str(q, "id")));
		case 1555: {
			World.Port p = w.port(str(q, "id"));
			return p == null ? new JsonArray() : World.GSON.toJsonTree(p.vhf);
		}
		case 1797: {
			// no eid: the AIS manager drops a reply that has one
			List<World.Ship> found = new ArrayList<>();
			for (String m : str(q, "mmsis").split("\\|")) {
				World.Ship sh = w.shipByMmsi(m);
				if (sh != null && w.reportTime(sh) > 0) found.add(sh);
			}
			return obj("ships", records(found));
		}
		case 3072: return companyBaseInfo(w.company(str(q, "id")));
		case 3073: {
			World.Company c = w.company(str(q, "id"));
			if (c == null) return eid(1);
			JsonArray pts = new JsonArray();
			for (String p : c.ports) pts.add(w.portName(p));
			return obj("eid", 0, "pts", pts);
		}
		case 3078: return searchCompanies(q);
		case 3587: return pictures(q);
		case 4370: {
			World.User u = w.user(str(q, "userid"));
			if (u == null || !"sate".equals(str(q, "product"))) return eid(1);
			return obj("eid", 0, "ordered", w.order(u.uid, num(q, "ntp")));
		}
		case 4371: {
			int t = num(q, "sattp");
			return t < 0 || t >= w.setup.prices.size() ? eid(1) : obj("eid", 0, "nprice", w.setup.prices.get(t));
		}
		case 20737: return shipAisInfo(q);
		case 20738: {
			// the bare '@' record; nothing for an unknown ship
			World.Ship sh = w.shipByMmsi(str(q, "mmsis"));
			return sh == null || w.reportTime(sh) == 0 ? "" : w.aisRecord(sh);
		}
		case 20744: return obj("count", w.shipsIn(lonLat(str(q, "lb")), lonLat(str(q, "rt"))).size());
		case 20745: return obj("seq", num(q, "seq"), "ships", records(w.shipsIn(lonLat(str(q, "lb")), lonLat(str(q, "rt")))));
		default: return null;
		}
	}

	// ---- ships

	private JsonObject searchShips(JsonObject q) {
		String text = str(q, "text").trim().toLowerCase(Locale.ROOT);
		List<JsonElement> hits = new ArrayList<>();
		for (World.Ship sh : w.ships) {
			if (text.isEmpty() || !(sh.name.toLowerCase(Locale.ROOT).contains(text) || String.valueOf(sh.mmsi).contains(text)
					|| !sh.imo.isEmpty() && sh.imo.contains(text))) continue;
			long t = w.reportTime(sh);
			hits.add(obj("name", sh.name, "mmsi", String.valueOf(sh.mmsi), "imo", sh.imo, "state", w.state(sh), "lasttm", String.valueOf(t)));
		}
		return page(hits, q);
	}

	/** {eid, amount, details} with page pagecur (from 1) of pagemax entries. */
	private static JsonObject page(List<JsonElement> hits, JsonObject q) {
		int max = Math.max(1, num(q, "pagemax", 200)), from = (Math.max(1, num(q, "pagecur", 1)) - 1) * max;
		JsonArray details = new JsonArray();
		for (int i = from; i < Math.min(hits.size(), from + max); i++) details.add(hits.get(i));
		return obj("eid", 0, "amount", hits.size(), "details", details);
	}

	private JsonArray shipCompanies(World.Ship sh) {
		JsonArray a = new JsonArray();
		if (sh == null) return a;
		for (World.Role r : sh.companies) {
			World.Company c = w.company(r.cid);
			if (c == null) continue;
			JsonArray his = new JsonArray();
			for (List<String> h : r.his) {
				World.Company old = w.company(h.get(0));
				his.add(arr(h.get(0), old == null ? "" : old.name, h.get(1)));
			}
			his.add(arr(c.id, c.name, r.since));
			a.add(obj("id", c.id, "name", c.name, "cry", c.iso3, "addr", c.addr, "type", r.type, "since", r.since, "his", his));
		}
		return a;
	}

	private JsonObject shipBaseInfo(Session s, World.Ship sh) {
		if (sh == null) return eid(1);
		JsonArray engine = new JsonArray();
		World.Engine e = sh.engine;
		if (e != null)
			engine.add(obj("model", e.model, "builder", e.builder, "number", e.number, "pwKW", e.kw,
					"pwHP", Math.round(e.kw * 1.35962), "cylinders", e.cylinders, "RPM", e.rpm, "stroke", e.stroke, "bore", e.bore));
		JsonArray his = new JsonArray();
		for (List<String> n : sh.names) his.add(arr(n.toArray()));
		return obj("eid", 0, "id", sh.id, "name", sh.name, "mmsi", String.valueOf(sh.mmsi), "imo", sh.imo, "callsign", sh.callsign,
				"iso3", sh.iso3, "ctry", w.countryName(sh.iso3), "csociety", sh.csociety, "built", sh.built,
				"breadth", text(sh.breadth), "depth", text(sh.depth), "draft", text(sh.draft), "dwt", String.valueOf(sh.dwt),
				"length", text(sh.length), "speed", text(sh.speed), "status", sh.status, "typekey", sh.typekey,
				"typekey1", sh.typekey1, "typename", sh.typename, "regport", w.portName(sh.regportid), "regportid", sh.regportid,
				"fltname", w.fleetName(s.user, sh.id), "engine", engine, "his", his);
	}

	/** Numbers derived from the MMSI and call sign: satellite phone/fax, Inmarsat-C telex, e-mail. */
	private JsonObject contacts(World.Ship sh) {
		JsonArray voice = new JsonArray(), fax = new JsonArray(), telex = new JsonArray(), data = new JsonArray();
		if (sh != null) {
			String tail = String.format(Locale.ROOT, "%07d", sh.mmsi % 10000000);
			if (sh.imo.isEmpty()) {
				World.Country c = w.setup.countries.get(sh.iso3);
				voice.add(arr("+" + (c == null ? "" : c.dial) + " 9" + tail, "GSM", "Master"));
			} else {
				voice.add(arr("+870 77" + tail, "Inmarsat FleetBroadband", "Bridge"));
				voice.add(arr("+870 76" + tail, "Inmarsat FleetBroadband", "Master"));
				fax.add(arr("+870 78" + tail, "Inmarsat FleetBroadband", "Ship office"));
				telex.add(arr(String.format(Locale.ROOT, "4%08d", sh.mmsi % 100000000), "Inmarsat-C", "Telex"));
				data.add(arr(sh.callsign.toLowerCase(Locale.ROOT) + "@shipmail.example", "E-mail", "Master"));
			}
		}
		return obj("voice", voice, "fax", fax, "telex", telex, "data", data);
	}

	/** Points every 10 min (30 min from satellites) between startdt and enddt, up to the latest report. */
	private JsonArray track(JsonObject q) {
		JsonArray a = new JsonArray();
		World.Ship sh = w.shipByMmsi(str(q, "mmsi"));
		long last = sh == null ? 0 : w.reportTime(sh);
		if (last == 0) return a;
		long to = Math.min(lng(q, "enddt", last), last), from = lng(q, "startdt", last - 86400);
		long step = sh.srcid == 103 ? 1800 : 600;
		while ((to - from) / step > 300) step *= 2;
		List<String> points = new ArrayList<>();
		for (long t = to; t >= from; t -= step) {
			double[] p = w.position(sh, t);
			points.add(String.format(Locale.ROOT, "%d|%.6f|%.6f|%d|%d|%d|%s|%d|%d|0|%d|%d|%d", sh.mmsi, p[0], p[1], t,
					(int) Math.round(sh.cog * 10), World.speed10(sh, t), w.port(sh.dest) == null ? "0" : sh.dest,
					World.heading(sh), World.aisEta(w.arrival(sh, t)), sh.srcid, Math.round(sh.draft * 10), sh.nav));
		}
		Collections.reverse(points);
		points.forEach(a::add);
		return a;
	}

	/** Great-circle distance from the request's position to the port; ETA from the ship's speed. */
	private JsonObject distanceToPort(JsonObject q) {
		String mmsi = str(q, "mmsi");
		World.Port p = w.port(str(q, "portid"));
		if (p == null) p = w.portByName(str(q, "port"));
		double x = dbl(q, "x"), y = dbl(q, "y");
		if (p == null || !(Math.abs(x) <= 180 && Math.abs(y) <= 90)) return obj("mmsi", mmsi, "eid", 1);
		World.Ship sh = w.shipByMmsi(mmsi);
		if (sh == null) { // the app sends no mmsi here: take the ship reported at that position
			double best = 0.1;
			for (World.Ship c : w.ships) {
				double[] r = w.position(c, w.reportTime(c));
				double d = Math.hypot(r[0] - x, r[1] - y);
				if (w.reportTime(c) > 0 && d < best) { best = d; sh = c; }
			}
		}
		double nm = World.distance(x, y, p.x, p.y);
		long time = lng(q, "time", 0) > 0 ? lng(q, "time", 0) : World.now();
		long eta = sh == null || sh.sog < 0.5 ? 0 : time + Math.round(nm / sh.sog * 3600);
		return obj("mmsi", sh == null ? mmsi : String.valueOf(sh.mmsi), "distance", String.format(Locale.ROOT, "%.1f", nm),
				"eta", String.valueOf(eta), "eid", 0);
	}

	private JsonObject shipAisInfo(JsonObject q) {
		World.Ship sh = w.shipByMmsi(str(q, "mmsi"));
		long t = sh == null ? 0 : w.reportTime(sh);
		if (t == 0) return eid(1);
		if (num(q, "ShoreAis") == 1 && sh.srcid == 103) return eid(2); // only shore stations asked for
		double[] p = w.position(sh, t);
		return obj("eid", 0, "srcid", String.valueOf(sh.srcid), "nav_status", String.valueOf(sh.nav),
				"x", String.format(Locale.ROOT, "%.6f", p[0]), "y", String.format(Locale.ROOT, "%.6f", p[1]),
				"sog", String.valueOf(World.speed10(sh, t)), "cog", String.valueOf(Math.round(sh.cog * 10)),
				"true_head", String.valueOf(World.heading(sh)), "time", String.valueOf(t), "from", w.portName(sh.from),
				"fromportid", sh.from, "dest", w.portName(sh.dest), "destportid", sh.dest, "ship_type", String.valueOf(sh.stype),
				"eta", String.valueOf(World.aisEta(w.arrival(sh, t))));
	}

	private String records(List<World.Ship> ships) {
		List<String> r = new ArrayList<>();
		for (World.Ship sh : ships) r.add(w.aisRecord(sh));
		return String.join("||", r);
	}

	// ---- ports, companies, pictures

	private JsonObject portBaseInfo(World.Port p) {
		if (p == null) return eid(1);
		World.Company c = w.company(p.compid);
		return obj("eid", 0, "id", p.id, "na", p.name, "iso", p.iso3, "cno", p.cno,
				"tz", String.format(Locale.ROOT, "UTC%+d", (int) p.tz), "lat", text(p.y), "lon", text(p.x),
				"compid", p.compid, "compna", c == null ? "" : c.name, "aliasid", p.aliasid,
				"ternum", String.valueOf(p.terminals.size()));
	}

	private JsonObject companyBaseInfo(World.Company c) {
		if (c == null) return eid(1);
		return obj("eid", 0, "id", c.id, "name", c.name, "iso3", c.iso3, "country", w.countryName(c.iso3), "addr", c.addr,
				"tel", c.tel, "fax", c.fax, "email", c.email, "web", c.web, "svrtypes", World.GSON.toJsonTree(c.svrtypes));
	}

	private JsonObject searchCompanies(JsonObject q) {
		String text = str(q, "text").trim().toLowerCase(Locale.ROOT);
		List<JsonElement> hits = new ArrayList<>();
		for (World.Company c : w.companies) {
			if (text.isEmpty() || !(c.name.toLowerCase(Locale.ROOT).contains(text) || c.id.equalsIgnoreCase(text))) continue;
			JsonArray ports = new JsonArray();
			for (String p : c.ports) ports.add(w.portName(p));
			World.Port first = c.ports.isEmpty() ? null : w.port(c.ports.get(0));
			hits.add(obj("id", c.id, "name", c.name, "iso3", c.iso3, "m_szTel", c.tel, "m_szFax", c.fax, "m_szEmail", c.email,
					"m_szWeb", c.web, "addr", c.addr, "m_szDetail", roles(c), "m_szLogoPath", c.pics > 0 ? "c" + c.id + "_1_1.png" : "",
					"m_fLat", first == null ? 0 : first.y, "m_fLong", first == null ? 0 : first.x,
					"svrtypes", World.GSON.toJsonTree(c.svrtypes), "svrports", ports));
		}
		return page(hits, q);
	}

	/** "OWNER of 2 ships, BUILDER of 3 ships" from the ships' company roles. */
	private String roles(World.Company c) {
		StringBuilder b = new StringBuilder();
		for (String type : new String[] { "OWNER", "MANAGER", "BUILDER" }) {
			int n = 0;
			for (World.Ship sh : w.ships) for (World.Role r : sh.companies) if (r.cid.equals(c.id) && r.type.equals(type)) n++;
			if (n > 0) b.append(b.length() > 0 ? ", " : "").append(type).append(" of ").append(n).append(n == 1 ? " ship" : " ships");
		}
		return b.toString();
	}

	/** File names <ft><id>_<pt>_<n>.png for n = 1..pictures of the ship (s), port (p) or company (c). */
	private JsonObject pictures(JsonObject q) {
		String ft = str(q, "ft"), id = str(q, "id"), pt = str(q, "pt").isEmpty() ? "1" : str(q, "pt");
		int n = HttpSide.pictureCount(w, ft, id);
		if (n < 0) return obj("eid", 1, "ft", ft, "files", new JsonArray());
		JsonArray files = new JsonArray();
		for (int i = 1; i <= n; i++) files.add(ft + id + "_" + pt + "_" + i + ".png");
		return obj("eid", 0, "ft", ft, "files", files);
	}

	// ---- JSON helpers

	/** Lenient parse; a request that still fails (reqGenOrderNo sends ",,") is retried with the empty member dropped. */
	static JsonObject request(String text) {
		for (String t : new String[] { text, text.replaceAll(",\\s*,", ",") }) {
			try {
				JsonElement e = JsonParser.parseString(t);
				if (e.isJsonObject()) return e.getAsJsonObject();
			} catch (RuntimeException e) {
				// try the next form
			}
		}
		return new JsonObject();
	}

	static String str(JsonObject q, String k) {
		JsonElement e = q.get(k);
		return e == null || !e.isJsonPrimitive() ? "" : e.getAsString();
	}
	static int num(JsonObject q, String k) { return num(q, k, -1); }
	static int num(JsonObject q, String k, int def) { return (int) lng(q, k, def); }
	static long lng(JsonObject q, String k, long def) {
		try {
			return Long.parseLong(str(q, k).trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}
	static double dbl(JsonObject q, String k) {
		try {
			return Double.parseDouble(str(q, k).trim());
		} catch (NumberFormatException e) {
			return Double.NaN;
		}
	}
	/** "lon,lat" as {lon, lat}. */
	static double[] lonLat(String s) {
		String[] p = s.split(",");
		return new double[] { Double.parseDouble(p[0].trim()), Double.parseDouble(p[1].trim()) };
	}
	static String text(double d) { return d == Math.rint(d) ? String.valueOf((long) d) : String.valueOf(d); }

	static JsonObject eid(int eid) { return obj("eid", eid); }

	/** An object from key/value pairs; values are JsonElements, numbers or text. */
	static JsonObject obj(Object... kv) {
		JsonObject o = new JsonObject();
		for (int i = 0; i < kv.length; i += 2) {
			Object v = kv[i + 1];
			if (v instanceof JsonElement) o.add((String) kv[i], (JsonElement) v);
			else if (v instanceof Number) o.addProperty((String) kv[i], (Number) v);
			else o.addProperty((String) kv[i], v == null ? "" : v.toString());
		}
		return o;
	}
	static JsonArray arr(Object... items) {
		JsonArray a = new JsonArray();
		for (Object i : items) a.add(String.valueOf(i));
		return a;
	}
}
