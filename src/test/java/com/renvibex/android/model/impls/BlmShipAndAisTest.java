/*
 * Tests ship search, ship info and AIS position handling in BlmSearchManager, BlmShipManager and
 * BlmAisManagerImplement against StubServer, after setUp logs in as CAPTAIN. Most tests register
 * handlers under message ids, send a request and wait through StubSession.await until the handlers
 * have counted the expected replies. Others feed reply strings straight into the static parse
 * entry points. Area requests register handlers for ids 65281 and 1794 even where their results
 * are ignored.
 */
package com.renvibex.android.model.impls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.renvibex.android.model.types.BlmAis;
import com.renvibex.android.model.types.TShipBaseInfo;
import com.renvibex.android.model.types.TShipInfo;
import com.renvibex.android.model.types.TShipOneCompanyInfo;
import com.renvibex.android.network.Network;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BlmShipAndAisTest {
	/**
	 * Network keeps every handler added for an id. Registering the 20744 handler only once,
	 * guarded by countSeen, stops later runs from adding more; the static fields let that one
	 * handler reach every test instance.
	 */
	private static final AtomicInteger boxCount = new AtomicInteger(-1);
	private static boolean countSeen;

	@Before
	public void setUp() {
		StubSession.connect();
		// Every test starts with a fresh connection and a CAPTAIN login with the right password,
		// which returns code 0.
		assertEquals(0, StubSession.login(StubSession.CAPTAIN, "secret1"));
	}

	@Test
	public void searchShipByText() {
		BlmSearchManager search = BlmSearchManager.instance(RuntimeEnvironment.getApplication());
		AtomicInteger replies = new AtomicInteger();
		search.RegisterHandler(257, (id, obj) -> replies.incrementAndGet());
		search.reqSearchShip("pearl");
		StubSession.await(() -> replies.get() == 1);
		// Collecting MMSIs into a set makes the checks independent of reply order and duplicates.
		Set<String> mmsis = new HashSet<String>();
		for (TShipInfo s : search.getSearchShip()) {
			mmsis.add(s.getMmsi());
		}
		assertTrue(mmsis.contains("413000202"));
		assertFalse(mmsis.contains("413000101"));
	}

	@Test
	public void shipInfoById() {
		BlmShipManager ships = BlmShipManager.instance();
		AtomicInteger replies = new AtomicInteger();
		ships.RegisterHandler(267, (id, obj) -> replies.incrementAndGet());
		ships.RegisterHandler(259, (id, obj) -> replies.incrementAndGet());
		ships.reqShipBaseInfo("100002");
		ships.reqShipCompanys("100002");
		// Both handlers count into one counter, so the wait ends after two replies.
		StubSession.await(() -> replies.get() == 2);
		TShipBaseInfo info = ships.getShipBaseInfo();
		assertEquals("EASTERN PEARL", info.getName());
		assertEquals("413000202", info.getMmsi());
		// The name history reaches TShipBaseInfo through the manager; TShipBaseInfoTest shows that
		// plain Gson leaves it empty.
		assertEquals(2, info.m_vecShipNameHistory.size());
		assertEquals("OCEAN PEARL", info.m_vecShipNameHistory.get(0).m_hisname);
		Set<String> companies = new HashSet<String>();
		for (TShipOneCompanyInfo c : ships.getShipCompanys().m_vecCompanyInfo) {
			companies.add(c.m_id);
		}
		assertTrue(companies.contains("C102"));
	}

	@Test
	public void shipIdLookupAnswersForAnUnknownMmsi() {
		BlmShipManager ships = BlmShipManager.instance();
		AtomicInteger replies = new AtomicInteger();
		ships.RegisterHandler(265, (id, obj) -> replies.incrementAndGet());
		ships.reqShipIdByMMSI("999000999");
		StubSession.await(() -> replies.get() == 1);
		// An unknown MMSI still produces reply 265, carrying an empty id rather than no reply.
		assertEquals("", ships.getShipIdByMMSI());
	}

	@Test
	public void coordinatesKeepTheirPointUnderACommaLocale() {
		// Under the German locale, locale-dependent number formatting writes 120.31 as "120,31".
		// The test checks that both managers' distance requests still succeed, and the finally
		// block restores the saved locale for later tests.
		Locale saved = Locale.getDefault();
		Locale.setDefault(Locale.GERMANY);
		try {
			BlmShipManager ships = BlmShipManager.instance();
			AtomicInteger shipDist = new AtomicInteger();
			ships.RegisterHandler(264, (id, obj) -> shipDist.incrementAndGet());
			ships.reqShipToPortDistnce("413000202", 0, 120.31, 36.05, "1001", "SHANGHAI");
			StubSession.await(() -> shipDist.get() == 1);
			// The ship manager's distance reply must carry eid 0.
			assertEquals(0, ships.getShipToPortDistnce().eid);

			BlmAisManagerImplement ais = BlmAisManagerImplement.instance();
			AtomicInteger aisDist = new AtomicInteger();
			ais.RegisterHandler(264, (id, obj) -> aisDist.incrementAndGet());
			ais.RegisterHandler(65281, (id, obj) -> { });
			ais.RegisterHandler(1794, (id, obj) -> { });
			// ClearAllAis empties the stored ships, so the wait below passes only once the area
			// reply has brought 413000202 back.
			ais.ClearAllAis();
			ais.ReqShipToPortDistnce("413000202", 0, 120.31, 36.05, "1001", "SHANGHAI");
			// The area spans longitude 115 to 130 and latitude 25 to 40, and must yield ship
			// 413000202. The AIS distance must come back positive.
			ais.ReqAreaRealtime(115, 25, 130, 40);
			StubSession.await(() -> aisDist.get() == 1 && ais.GetAisMap().containsKey("413000202"));
			assertTrue(ais.GetShipToPortDistnce().getDist() > 0);
		} finally {
			Locale.setDefault(saved);
		}
	}

	@Test
	public void quickPansLoadShipsOfTheNewestView() {
		BlmAisManagerImplement ais = BlmAisManagerImplement.instance();
		ais.RegisterHandler(65281, (id, obj) -> { });
		ais.RegisterHandler(1794, (id, obj) -> { });
		ais.ClearAllAis();
		// Three areas are requested in quick succession. The wait passes only when 413000202,
		// which lies in the last area, has been stored, whatever happens to the two earlier
		// requests.
		ais.ReqAreaRealtime(0, 45, 15, 60);
		ais.ReqAreaRealtime(95, -5, 110, 10);
		ais.ReqAreaRealtime(115, 25, 130, 40);
		StubSession.await(() -> ais.GetAisMap().containsKey("413000202"));
	}

	@Test
	public void oneShipReplyWithoutAShipIsDropped() {
		AtomicInteger replies = new AtomicInteger();
		BlmAisManagerImplement.instance().RegisterHandler(20738, (id, obj) -> replies.incrementAndGet());
		// Neither an empty JSON array nor an object holding only an eid counts as a one-ship
		// reply, so handler 20738 must not fire.
		BlmAisManagerImplement.g_ais_on_one_realtime_packet("[]");
		BlmAisManagerImplement.g_ais_on_one_realtime_packet("{\"eid\":1}");
		assertEquals(0, replies.get());
	}

	@Test
	public void aisInBoxCountAndList() {
		BlmAisManagerImplement ais = BlmAisManagerImplement.instance();
		if (!countSeen) {
			// The raw Network handler reads the "count" field of reply 20744 for the requested
			// box.
			Network.GetInstance().RegisterHandler(20744, (int id, String json) ->
					boxCount.set(JsonParser.parseString(json).getAsJsonObject().get("count").getAsInt()));
			countSeen = true;
		}
		AtomicInteger coverage = new AtomicInteger(-1);
		AtomicInteger region = new AtomicInteger();
		ais.RegisterHandler(65281, (id, obj) -> coverage.set((Integer) obj));
		ais.RegisterHandler(1794, (id, obj) -> region.incrementAndGet());
		// Cleared before the request, so the count compared below comes from this request's reply.
		boxCount.set(-1);
		ais.ReqAreaRealtime(115, 25, 130, 40);
		// Waits for the region reply 1794; the coverage code delivered to 65281 must then be 0.
		StubSession.await(() -> region.get() == 1);
		assertEquals(0, coverage.get());

		// The stored ships inside the same box must match the server's count exactly, include
		// 413000202 and exclude 244000404.
		ArrayList<BlmAis> list = ais.GetAreaRealtime(115, 25, 130, 40);
		assertEquals(boxCount.get(), list.size());
		Set<String> ids = new HashSet<String>();
		for (BlmAis a : list) {
			ids.add(a.id);
		}
		assertTrue(ids.contains("413000202"));
		assertFalse(ids.contains("244000404"));
	}

	@Test
	public void newerReportReplacesStoredShipAndOlderDoesNot() {
		BlmAisManagerImplement aisManager = BlmAisManagerImplement.instance();
		// Three reports of one ship that differ only in time. UpdateAis accepts a report only when
		// it is newer than the stored one; otherwise it returns false and keeps the stored object.
		// With 2000 stored, 1000 is rejected and 3000 replaces it.
		BlmAis first = new BlmAis(), older = new BlmAis(), newer = new BlmAis();
		first.id = older.id = newer.id = "999000111";
		first.time = 2000;
		older.time = 1000;
		newer.time = 3000;
		assertTrue(aisManager.UpdateAis(first));
		assertFalse(aisManager.UpdateAis(older));
		assertEquals(first, aisManager.GetAisMap().get("999000111"));
		assertTrue(aisManager.UpdateAis(newer));
		assertEquals(newer, aisManager.GetAisMap().get("999000111"));
	}

	@Test
	public void trackByTimeRange() {
		BlmAisManagerImplement ais = BlmAisManagerImplement.instance();
		AtomicInteger replies = new AtomicInteger();
		ais.RegisterHandler(337, (id, obj) -> replies.incrementAndGet());
		// Times are in seconds: the range ends an hour before now and covers the six hours before
		// that. Every returned point must fall inside it, ends included.
		int end = (int) (System.currentTimeMillis() / 1000) - 3600;
		int start = end - 6 * 3600;
		ais.ReqShipHistory(413000101, start, end);
		StubSession.await(() -> replies.get() == 1);
		ArrayList<BlmAis> track = ais.GetShipHistory();
		assertFalse(track.isEmpty());
		for (BlmAis p : track) {
			assertTrue(p.time >= start && p.time <= end);
		}
		// an error reply is an empty track: the handler is still told
		ais.g_ais_on_track_packet("{\"eid\":1}");
		assertEquals(2, replies.get());
	}
}
