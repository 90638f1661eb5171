/*
 * All tests share one logged-in PhoneMainActivity kept in a static field, so each test sees the
 * fleets the earlier ones left behind. Name order runs job1_, job1b_, job2_, job2c_, job3_, job4_:
 * '_' sorts before letters. openFleets waits for the exact two static fleets, so every test must
 * leave that list unchanged. Fleet changes are asserted twice: once on the screen right away, and
 * once on the server through untilServer.
 */
package com.sytaro.msa_shpg_android;

import static com.sytaro.msa_shpg_android.SearchAndInfoTest.row;
import static com.sytaro.msa_shpg_android.SearchAndInfoTest.rows;
import static com.sytaro.msa_shpg_android.FleetJobsTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import android.app.Instrumentation;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.renvibex.android.model.impls.BlmFleetManager;

/**
 * Fleet jobs on the phone (PhoneFleetManageActivity, PhoneQueryResultActivity in fleet mode,
 * PhoneShipInfoActivity) on the stand-in's data, after logging in as "captain" through
 * LoginActivity. One start per JVM: the tests share it and run in name order.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-normal-port")
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FleetJobsPhoneTest {
	/**
	 * Static because JUnit creates a new test instance for each method. It is null only before the
	 * first test.
	 */
	static PhoneMainActivity main;

	@Before
	public void start() throws Exception {
		// The login runs only once per JVM, and the later tests reuse it.
		if (main == null)
			main = (PhoneMainActivity) loginFromFleetButton(HostLauncher.launch());
	}

	private PhoneFleetManageActivity openFleets() throws InterruptedException {
		main.findViewById(R.id.btn_fleet).performClick();
		PhoneFleetManageActivity f = open(main, PhoneFleetManageActivity.class);
		f.findViewById(R.id.static_fleet).performClick();
		// Waits for these exact rows. A fleet left over from an earlier test would make this time
		// out.
		until("static fleets with counts", () -> fleetRows(f.fleetsListView).equals("My Fleet 3/4|Long Haul 3/3|"));
		return f;
	}

	@Test
	public void job1_staticAndDynamicFleetListsWithCounts() throws Exception {
		PhoneFleetManageActivity f = openFleets();
		// The tab is switched only after FleetItem holds all three dynamic fleets, so the rows
		// compared below are complete.
		until("the dynamic fleets", () -> FleetItem.instance().dynamic_fleetslist.size() == 3);
		f.findViewById(R.id.dynamic_fleet).performClick();
		// The expected rows come from the server's dynamic fleets rather than a fixed string. Only
		// the first and one later name are pinned.
		String expected = serverRows(BlmFleetManager.instance().GetDynamicFleet());
		assertTrue(expected, expected.startsWith("Near Singapore ") && expected.contains("|North Sea "));
		until("dynamic fleets " + expected, () -> fleetRows(f.fleetsListView).equals(expected));
		f.findViewById(R.id.static_fleet).performClick();
		// Switching back shows the static rows at once, without waiting.
		assertEquals("My Fleet 3/4|Long Haul 3/3|", fleetRows(f.fleetsListView));
		// the list locates the fleets' ships: the map goes to the first one
		assertCentredOn(main.getBlmMapController().getCenter(), FleetItem.instance().static_fleetslist.get(0).shipItems.get(0));
	}

	@Test
	public void job2_addRenameDeleteFleet() throws Exception {
		PhoneFleetManageActivity f = openFleets();
		f.findViewById(R.id.add_fleet).performClick();
		// The add dialog proposes "Fleet1" as the default name.
		assertEquals("Fleet1", ((EditText) dialog().findViewById(R.id.input_text)).getText().toString());
		ok(dialog());
		assertEquals("My Fleet 3/4|Long Haul 3/3|Fleet1 0/0|", fleetRows(f.fleetsListView));
		untilServer("Fleet1", s -> s.contains("0 Fleet1:;"));

		f.findViewById(R.id.add_fleet).performClick();
		// A name already taken is refused, with the failure and conflict strings joined by a
		// comma.
		nameDialog("Long Haul");
		assertEquals(f.getString(R.string.fleet_add_failed) + "," + f.getString(R.string.fleet_conflict_tip),
				shadowOf(dialog()).getMessage().toString());

		ListView l = f.fleetsListView;
		View r = row(l, 2);
		// A long press on row 2, the new fleet, shows its edit and delete actions.
		l.getOnItemLongClickListener().onItemLongClick(l, r, 2, 2);
		r.findViewById(R.id.edit_action_fleet).performClick();
		nameDialog("Long Haul");
		assertEquals(f.getString(R.string.fleet_rename_failed) + "," + f.getString(R.string.fleet_conflict_tip),
				shadowOf(dialog()).getMessage().toString());
		// The same row view is reused for a second rename, this time to a free name.
		r.findViewById(R.id.edit_action_fleet).performClick();
		nameDialog("Tankers");
		untilServer("the new name", s -> s.contains("0 Tankers:;") && !s.contains("Fleet1"));

		ListView l2 = f.fleetsListView;
		View r2 = row(l2, 2);
		assertEquals("Tankers", ((TextView) r2.findViewById(R.id.fleet_name)).getText().toString());
		l2.getOnItemLongClickListener().onItemLongClick(l2, r2, 2, 2);
		r2.findViewById(R.id.del_action_fleet).performClick();
		ok(dialog());
		// The deletion restores the two-fleet list that later openFleets calls expect.
		assertEquals("My Fleet 3/4|Long Haul 3/3|", fleetRows(f.fleetsListView));
		untilServer("the deletion", s -> !s.contains("0 Tankers"));
	}

	@Test
	public void job3_fleetShipsDeleteShipAndLocate() throws Exception {
		PhoneFleetManageActivity f = openFleets();
		// Row 0 is My Fleet, which opens its ships in the result screen.
		f.fleetsListView.performItemClick(row(f.fleetsListView, 0), 0, 0);
		PhoneQueryResultActivity ships = open(f, PhoneQueryResultActivity.class);
		// The list and mshipslist are static fields of PhoneQueryResultActivity.
		ListView list = PhoneQueryResultActivity.list;
		// Server order, before any sorting.
		assertEquals("DONGFANG STAR|MAAS VOYAGER|MERLION GRACE|HUANGPU TRADER|", rows(list, R.id.ItemTitle));
		assertEquals(R.drawable.ship_online, icon(row(list, 0), R.id.status));
		assertEquals(R.drawable.ship_offline, icon(row(list, 3), R.id.status));

		// deleted from the list sorted by name
		ships.findViewById(R.id.Button2).performClick();
		// Sorted by name, row 1 is HUANGPU TRADER: DONGFANG, HUANGPU, MAAS, MERLION.
		View r = row(list, 1);
		assertEquals("HUANGPU TRADER", ((TextView) r.findViewById(R.id.ItemTitle)).getText().toString());
		// The row is selected first, then its delete control is clicked.
		list.performItemClick(r, 1, 1);
		r.findViewById(R.id.delete).performClick();
		assertEquals("DONGFANG STAR|MAAS VOYAGER|MERLION GRACE|", rows(list, R.id.ItemTitle));
		// The server's fleet 1 keeps only the three remaining ship ids.
		untilServer("the ship's removal", s -> ships(s, "1").equals("1 My Fleet:100001,100004,100006,"));

		// locate a selected ship (not the first one, which the fleet list already centred on)
		FleetItem.ShipDetail ship = PhoneQueryResultActivity.mshipslist.get(2);
		// mshipslist keeps server order without HUANGPU TRADER: DONGFANG, MAAS, MERLION. Index 2
		// is therefore MERLION GRACE, which is also row 2 of the sorted view.
		assertEquals("MERLION GRACE", ship.name);
		list.performItemClick(row(list, 2), 2, 2);
		ships.findViewById(R.id.Button3).performClick();
		// The map centre must come within 0.01° of the ship's AIS position.
		until("the map on " + ship.name, () -> Math.abs(main.getBlmMapController().getCenter().getLon() - ship.ais.getLongitude()) < 1e-2
				&& Math.abs(main.getBlmMapController().getCenter().getLat() - ship.ais.getLatitude()) < 1e-2);
	}

	/**
	 * Opens a ship's info screen and presses btn2, which shows a popup. It returns the fleet list
	 * inside that popup.
	 */
	private ListView shipInfoFleets(String mmsi) throws InterruptedException {
		main.requestShipInfo(mmsi);
		PhoneShipInfoActivity info = open(main, PhoneShipInfoActivity.class);
		info.findViewById(R.id.btn2).performClick();
		return (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
				.getContentView().findViewById(R.id.fleetsViewadd);
	}

	@Test
	public void job4_addShipToFleetAndMoveIt() throws Exception {
		ListView fleets = shipInfoFleets("413000202"); // EASTERN PEARL, in no fleet
		// Only two fleets remain, because job2 deleted its test fleet.
		assertEquals("My Fleet|Long Haul|", rows(fleets, R.id.onefleet_name));
		// Row 1 is Long Haul, and the server's fleet 2 should gain the ship.
		fleets.performItemClick(row(fleets, 1), 1, 1);
		assertEquals(main.getString(R.string.add_finish), ShadowToast.getTextOfLatestToast());
		untilServer("the added ship", s -> ships(s, "2").contains("100002"));

		fleets = shipInfoFleets("244000404"); // MAAS VOYAGER, in My Fleet
		// The fleet the ship is already in is marked on row 0.
		assertEquals(View.VISIBLE, row(fleets, 0).findViewById(R.id.fleet_selected).getVisibility());
		fleets.performItemClick(row(fleets, 1), 1, 1);
		// A move must take the ship out of fleet 1 as well as put it into fleet 2.
		untilServer("the moved ship", s -> !ships(s, "1").contains("100004") && ships(s, "2").contains("100004"));
	}

	// ---- the fleets located after a return; the ship list sorted

	@Test
	public void job1b_fleetsLocatedAgainAfterReturningFromAFleet() throws Exception {
		PhoneFleetManageActivity f = openFleets();
		f.fleetsListView.performItemClick(row(f.fleetsListView, 0), 0, 0);
		// Lifecycle callbacks are driven by hand, pausing and stopping the fleet screen while the
		// ship list is open and restarting it afterwards.
		Instrumentation host = new Instrumentation();
		host.callActivityOnPause(f);
		host.callActivityOnStop(f);
		open(f, PhoneQueryResultActivity.class).findViewById(R.id.Button1).performClick();
		host.callActivityOnRestart(f);
		host.callActivityOnStart(f);
		host.callActivityOnResume(f);
		f.findViewById(R.id.dynamic_fleet).performClick();
		// The first dynamic-fleet ship that has an AIS position is the one the map should centre
		// on. Ships without one are skipped.
		assertCentredOn(main.getBlmMapController().getCenter(), FleetItem.instance().dynamic_fleetslist.stream()
				.flatMap(d -> d.shipItems.stream()).filter(s -> s.ais != null).findFirst().get());
	}

	@Test
	public void job2c_sortedShipsLocateTheRowsShip() throws Exception {
		PhoneFleetManageActivity f = openFleets();
		f.fleetsListView.performItemClick(row(f.fleetsListView, 0), 0, 0);
		PhoneQueryResultActivity ships = open(f, PhoneQueryResultActivity.class);
		ListView list = PhoneQueryResultActivity.list;
		// Runs before job3 in name order, so HUANGPU TRADER has not been deleted yet.
		ships.findViewById(R.id.Button2).performClick();
		assertEquals("DONGFANG STAR|HUANGPU TRADER|MAAS VOYAGER|MERLION GRACE|", rows(list, R.id.ItemTitle));
		// mshipslist stays in server order, where index 2 is MERLION GRACE. In the sorted view
		// that ship is row 3. Clicking row 3 therefore checks that locating uses the row's ship,
		// not the same index in mshipslist.
		FleetItem.ShipDetail ship = PhoneQueryResultActivity.mshipslist.get(2);
		assertEquals("MERLION GRACE", ship.name);
		list.performItemClick(row(list, 3), 3, 3);
		ships.findViewById(R.id.Button3).performClick();
		until("the map on " + ship.name, () -> Math.abs(main.getBlmMapController().getCenter().getLon() - ship.ais.getLongitude()) < 1e-2
				&& Math.abs(main.getBlmMapController().getCenter().getLat() - ship.ais.getLatitude()) < 1e-2);
	}
}
