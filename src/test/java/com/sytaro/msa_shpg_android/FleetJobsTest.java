/*
 * Drives the tablet's fleet features through their screens and checks both what the lists show and
 * what the fleet server then reports. The tests share one logged-in MainActivity and run in name
 * order, and each one relies on the fleets and ships that the earlier ones left behind. until
 * polls a condition while running the main looper, so replies posted from other threads reach the
 * views. open takes the next recorded activity start and builds that activity. untilServer asks
 * the server for the fleets again and turns its reply into sorted text that a predicate checks.
 * Most of these helpers are static so the phone test can use them too.
 */
package com.sytaro.msa_shpg_android;

import static com.sytaro.msa_shpg_android.SearchAndInfoTest.row;
import static com.sytaro.msa_shpg_android.SearchAndInfoTest.rows;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.renvibex.android.model.impls.BlmFleetManager;
import com.renvibex.android.model.impls.BlmUserManager;
import com.renvibex.android.model.types.FleetsBaseInfo;
import com.renvibex.android.model.types.ShipBaseInfo;
import com.sytaro.msa_shpg_android.overlays.MapPoint;

/**
 * Fleet jobs on the tablet (MainActivity's fleet popups, ShipInfoActivity) on the stand-in's data,
 * after logging in as "captain" through LoginActivity (the start checks that, with only the device
 * login, the fleet button opens LoginActivity). One start per JVM: the tests share it and run in
 * name order, each leaving the data as the next one expects. The phone: FleetJobsPhoneTest.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-xlarge-land")
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FleetJobsTest {
	/**
	 * Static because JUnit makes a new test instance per method; it stays null until the first
	 * start, so the login happens once per JVM.
	 */
	static MainActivity main;

	@Before
	public void start() throws Exception {
		// Only the first test launches and logs in; the later ones reuse its MainActivity and its
		// data.
		if (main == null)
			main = (MainActivity) loginFromFleetButton(HostLauncher.launch());
	}

	// ---- shared with FleetJobsPhoneTest

	static void until(String what, BooleanSupplier c) throws InterruptedException {
		// The deadline is 20 s of wall-clock time from the call.
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			// Runs the queued main-thread tasks before each check, so the condition sees their
			// effects.
			shadowOf(Looper.getMainLooper()).idle();
			if (c.getAsBoolean())
				return;
			// fail throws, so a timeout ends the loop there.
			if (System.currentTimeMillis() > end)
				fail("timed out waiting for " + what);
			// Gives other threads time to deliver replies between polls.
			Thread.sleep(50);
		}
	}

	/** Builds the activity that from started, waiting for it; from records its starts in the
	 * instrumentation it was made with, which is the first test's when the tests share a start. */
	static <T extends Activity> T open(Activity from, Class<T> cls) throws InterruptedException {
		// The instrumentation is read reflectively from the activity, and its shadow queues the
		// intents of started activities.
		Object starts = Shadow.extract(ReflectionHelpers.getField(from, "mInstrumentation"));
		// Peeking leaves the start queued, so the loop only waits for one to appear.
		until(cls.getSimpleName(), () -> ReflectionHelpers.callInstanceMethod(starts, "peekNextStartedActivity") != null);
		// Taking the start removes it from the queue, so the next open sees the start after it.
		Intent next = ReflectionHelpers.callInstanceMethod(starts, "getNextStartedActivity");
		// If some other activity was started first, the test fails here instead of building the
		// wrong screen.
		assertEquals(cls.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(cls, next).setup().visible().get();
	}

	/** With only the device login the fleet button opens LoginActivity; its controls log in as captain. */
	static Activity loginFromFleetButton(Activity main) throws Exception {
		// This is the precondition for the click below to open LoginActivity rather than the fleet
		// window.
		assertTrue(BlmUserManager.instance().IsDefaultLogin(BlmService.Imei));
		main.findViewById(R.id.btn_fleet).performClick();
		LoginActivity login = open(main, LoginActivity.class);
		((EditText) login.findViewById(R.id.login_name)).setText("captain");
		((EditText) login.findViewById(R.id.login_pwd)).setText("secret1");
		login.findViewById(R.id.login_btn).performClick();
		// Waits both for the login screen to close and for the two static fleets to load; main is
		// returned, not the login screen.
		until("captain's fleets", () -> login.isFinishing() && FleetItem.instance().static_fleetslist.size() == 2);
		return main;
	}

	/**
	 * Gives text such as "My Fleet 3/4|Long Haul 3/3|": per row, the name and the other field,
	 * each row ending in '|'.
	 */
	static String fleetRows(ListView list) {
		return rows(list, R.id.fleet_name, R.id.fleet_other);
	}

	/** "online/total" as the server counts them: ships with state 1 and all ships of the fleet. */
	static String serverRows(ArrayList<FleetsBaseInfo> fleets) {
		// Example: a fleet "A" whose ships have status 1, 1 and 0 gives "A 2/3|", in the same form
		// as fleetRows.
		StringBuilder s = new StringBuilder();
		for (FleetsBaseInfo f : fleets) {
			int online = 0;
			for (ShipBaseInfo sh : f.m_shipList)
				online += sh.status == 1 ? 1 : 0;
			s.append(f.fleetname).append(' ').append(online).append('/').append(f.m_shipList.size()).append('|');
		}
		return s.toString();
	}

	/** The ship ids of fleet id in an untilServer text. */
	static String ships(String server, String id) {
		// The trailing space keeps id "1" from matching a fleet "12 ...". The result is the whole
		// segment, or "" when the fleet is absent, so contains() checks on it are false.
		for (String f : server.split(";"))
			if (f.startsWith(id + " "))
				return f;
		return "";
	}

	/** Sends the next fleet request and waits until its reply ("id name:ship,ship,;...", ship ids sorted) passes the check. */
	static void untilServer(String what, Predicate<String> check) throws InterruptedException {
		// The request goes out once; each poll then rebuilds the text from whatever the manager
		// holds at that moment.
		BlmFleetManager.instance().ReqFleet();
		until(what + " on the server", () -> {
			StringBuilder s = new StringBuilder();
			try {
				// Iterating a copy, so a reply that replaces the list mid-loop does not disturb
				// this pass.
				for (FleetsBaseInfo f : new ArrayList<>(BlmFleetManager.instance().GetFleet())) {
					s.append(f.fleetid).append(' ').append(f.fleetname).append(':');
					// Sorting the ids lets the expected strings ignore the server's order, e.g. "1
					// My Fleet:100001,100003,;".
					f.m_shipList.stream().map(sh -> sh.shipid).sorted().forEach(id -> s.append(id).append(','));
					s.append(';');
				}
			} catch (RuntimeException e) {
				return false; // the reply is being parsed
			}
			return check.test(s.toString());
		});
	}

	static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static void ok(AlertDialog d) {
		// Idling after the click lets the button's posted work finish before the caller asserts.
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void nameDialog(String name) {
		AlertDialog d = dialog();
		((EditText) d.findViewById(R.id.input_text)).setText(name);
		ok(d);
	}

	static int icon(View row, int id) {
		// The resource id the drawable was created from, to compare with R.drawable ids.
		return shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	static void assertCentredOn(MapPoint c, FleetItem.ShipDetail ship) {
		assertNotNull(ship.name + " has no AIS", ship.ais);
		// A tolerance of 1e-3 degrees on each axis.
		assertEquals(ship.ais.getLongitude(), c.getLon(), 1e-3);
		assertEquals(ship.ais.getLatitude(), c.getLat(), 1e-3);
	}

	// ---- the jobs

	private ListView openFleets() throws InterruptedException {
		// Clicks only when the window is not showing, so an open window is not toggled shut.
		if (main.fleetsListView == null || !main.fleetsListView.isShown())
			main.findViewById(R.id.btn_fleet).performClick();
		// Selects the static tab each time, so every job starts from the static list.
		main.fleetsListView.getRootView().findViewById(R.id.static_fleet).performClick();
		// online counts come with the fleet ships' AIS, requested when the window opens
		until("static fleets with counts", () -> fleetRows(main.fleetsListView).equals("My Fleet 3/4|Long Haul 3/3|"));
		return main.fleetsListView;
	}

	@Test
	public void job1_staticAndDynamicFleetListsWithCounts() throws Exception {
		ListView list = openFleets();
		// The dynamic fleets must be loaded before the tab is switched.
		until("the dynamic fleets", () -> FleetItem.instance().dynamic_fleetslist.size() == 3);
		list.getRootView().findViewById(R.id.dynamic_fleet).performClick();
		// The expected rows are computed from the server's own ships, since the dynamic counts are
		// not fixed here.
		String expected = serverRows(BlmFleetManager.instance().GetDynamicFleet());
		assertTrue(expected, expected.startsWith("Near Singapore ") && expected.contains("|Near Shanghai ")
				&& expected.contains("|North Sea "));
		until("dynamic fleets " + expected, () -> fleetRows(main.fleetsListView).equals(expected));
		list.getRootView().findViewById(R.id.static_fleet).performClick();
		// Switching back shows the static rows at once, with no wait.
		assertEquals("My Fleet 3/4|Long Haul 3/3|", fleetRows(main.fleetsListView));
	}

	@Test
	public void job2_addRenameDeleteFleet() throws Exception {
		ListView list = openFleets();
		list.getRootView().findViewById(R.id.add_fleet).performClick();
		assertEquals("Fleet1", ((EditText) dialog().findViewById(R.id.input_text)).getText().toString());
		ok(dialog());
		// The new fleet is appended with no ships, 0/0.
		assertEquals("My Fleet 3/4|Long Haul 3/3|Fleet1 0/0|", fleetRows(main.fleetsListView));
		// The server lists the new fleet under id 0 with an empty ship list.
		untilServer("Fleet1", s -> s.contains("0 Fleet1:;"));

		// a name in use is refused with the code's message, and nothing is sent
		main.fleetsListView.getRootView().findViewById(R.id.add_fleet).performClick();
		nameDialog("My Fleet");
		// The message is the failure text and the conflict tip, joined by a comma.
		assertEquals(main.getString(R.string.fleet_add_failed) + "," + main.getString(R.string.fleet_conflict_tip),
				shadowOf(dialog()).getMessage().toString());
		// Still three rows: the refused name added nothing.
		assertEquals(3, main.fleetsListView.getAdapter().getCount());

		ListView l = main.fleetsListView;
		View r = row(l, 2);
		// Row 2 is the fleet just added; the long click reveals the row's edit and delete actions.
		l.getOnItemLongClickListener().onItemLongClick(l, r, 2, 2);
		r.findViewById(R.id.edit_action_fleet).performClick();
		nameDialog("Tankers");
		assertEquals("Tankers 0/0", rows(l, R.id.fleet_name, R.id.fleet_other).split("\\|")[2]);
		// The rename must also remove the old name on the server.
		untilServer("the new name", s -> s.contains("0 Tankers:;") && !s.contains("Fleet1"));

		ListView l2 = main.fleetsListView;
		View r2 = row(l2, 2);
		l2.getOnItemLongClickListener().onItemLongClick(l2, r2, 2, 2);
		r2.findViewById(R.id.del_action_fleet).performClick();
		assertEquals(main.getString(R.string.fleet_del_confirm), shadowOf(dialog()).getMessage().toString());
		ok(dialog());
		assertEquals("My Fleet 3/4|Long Haul 3/3|", fleetRows(main.fleetsListView));
		// An exact match: only the two original fleets and their ships remain.
		untilServer("the deletion", s -> s.equals("1 My Fleet:100001,100003,100004,100006,;2 Long Haul:100005,100008,100009,;"));
	}

	@Test
	public void job3_fleetShipsLocateAndDeleteShip() throws Exception {
		ListView list = openFleets();
		// Clicking the first fleet, My Fleet, fills shipsListView and centres the map.
		list.performItemClick(row(list, 0), 0, 0);
		ListView ships = main.shipsListView;
		assertEquals("DONGFANG STAR|MAAS VOYAGER|MERLION GRACE|HUANGPU TRADER|", rows(ships, R.id.ship_name));
		assertEquals(R.drawable.ship_online, icon(row(ships, 0), R.id.ship_status));
		// The fourth ship is the offline one behind the 3/4 count.
		assertEquals(R.drawable.ship_offline, icon(row(ships, 3), R.id.ship_status));
		assertCentredOn(main.getBlmMapController().getCenter(), FleetItem.instance().static_fleetslist.get(0).shipItems.get(0));

		View r = row(ships, 3);
		ships.getOnItemLongClickListener().onItemLongClick(ships, r, 3, 3);
		// Deletes HUANGPU TRADER, the fourth row.
		r.findViewById(R.id.del_action_ship).performClick();
		ok(dialog());
		assertEquals("DONGFANG STAR|MAAS VOYAGER|MERLION GRACE|", rows(ships, R.id.ship_name));
		// Ship 100003 is no longer in My Fleet.
		untilServer("the ship's removal", s -> s.startsWith("1 My Fleet:100001,100004,100006,;"));
	}

	@Test
	public void job4_addShipToFleetFromShipInfo() throws Exception {
		main.requestShipInfo("413000202"); // EASTERN PEARL, in no fleet
		ShipInfoActivity info = open(main, ShipInfoActivity.class);
		// btn2 opens a popup listing the static fleets by name.
		info.findViewById(R.id.btn2).performClick();
		ListView fleets = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
				.getContentView().findViewById(R.id.fleetsViewadd);
		assertEquals("My Fleet|Long Haul|", rows(fleets, R.id.onefleet_name));
		// Index 1 is Long Haul.
		fleets.performItemClick(row(fleets, 1), 1, 1);
		assertEquals(info.getString(R.string.add_finish), ShadowToast.getTextOfLatestToast());
		// 100002 now belongs to Long Haul.
		untilServer("the added ship", s -> s.contains("2 Long Haul:100002,100005,100008,100009,;"));
	}

	@Test
	public void job5_addAnotherShipToTheFleetLastPicked() throws Exception {
		main.requestShipInfo("412000303"); // HUANGPU TRADER, in no fleet since job3; job4 picked Long Haul
		open(main, ShipInfoActivity.class).findViewById(R.id.btn2).performClick();
		ListView fleets = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
				.getContentView().findViewById(R.id.fleetsViewadd);
		fleets.performItemClick(row(fleets, 1), 1, 1);
		untilServer("the added ship", s -> s.contains("2 Long Haul:100002,100003,100005,100008,100009,;"));

		main.requestShipInfo("244000404"); // MAAS VOYAGER, in My Fleet: moved to Long Haul
		open(main, ShipInfoActivity.class).findViewById(R.id.btn2).performClick();
		fleets = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
				.getContentView().findViewById(R.id.fleetsViewadd);
		fleets.performItemClick(row(fleets, 1), 1, 1);
		// ships() isolates each fleet's segment, so the check ignores the rest of the reply.
		untilServer("the moved ship", s -> !ships(s, "1").contains("100004") && ships(s, "2").contains("100004"));
	}
}
