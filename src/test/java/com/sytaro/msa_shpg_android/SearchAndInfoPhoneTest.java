/*
 * Drives the phone layout's ship, port and company searches and their info screens by clicking the
 * screens' own controls and reading the views back, using the helpers statically imported from
 * SearchAndInfoTest. Each test opens a screen with phoneSearch or a bubble tap and waits with
 * until for asynchronous replies to reach adapters or views. It then compares rows and texts
 * joined into single strings. All tests share one static PhoneMainActivity launched on first use,
 * so remembered searches and map layers carry over between tests. Settings changed through
 * BlmService.configManager are put back in finally blocks so that later tests see them as before.
 */
package com.sytaro.msa_shpg_android;

import static com.sytaro.msa_shpg_android.SearchAndInfoTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.util.concurrent.CountDownLatch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import android.app.Instrumentation;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.sytaro.msa_shpg_android.overlays.BLMMapOperation;

/**
 * Ship, port and company search and the info screens on the phone (PhoneSearchActivity,
 * PhoneQueryResultActivity, PhoneShipInfoActivity, PhonePortInfoActivity, PhoneCompanyInfoActivity)
 * on the stand-in's data, through the screens' own controls. One start per JVM: the tests share it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-normal-port")
public class SearchAndInfoPhoneTest {
	/**
	 * Static because JUnit makes a new instance for each test; an instance field would launch the
	 * host again for every test.
	 */
	static PhoneMainActivity main;

	@Before
	public void start() throws Exception {
		// Only the first test to run launches the host, so no test can assume an empty search
		// history or empty locate layers.
		if (main == null)
			main = (PhoneMainActivity) HostLauncher.launch();
	}

	@Test
	public void shipSearchSortsLocatesAndRemembers() throws Exception {
		PhoneSearchActivity search = phoneSearch(main, R.id.ship_search);
		// A two-letter query is refused with a dialog titled with the searchlen string, while the
		// three-letter query below goes through.
		submit(search, "en");
		assertEquals(main.getString(R.string.searchlen), shadowOf(ShadowDialog.getLatestDialog()).getTitle());

		submit(search, "tra");
		PhoneQueryResultActivity result = open(main, PhoneQueryResultActivity.class);
		assertTrue(search.isFinishing());
		ListView list = (ListView) result.findViewById(R.id.listView1);
		// The adapter is set only once the reply arrives, so the wait checks for a non-null
		// adapter before checking its count of two.
		until("ships found", () -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
		assertEquals("STRAIT RUNNER|HUANGPU TRADER|", rows(list, R.id.ItemTitle));
		assertEquals("Back Sort Locate Details", texts(result.getWindow().getDecorView(), R.id.Button1, R.id.Button2, R.id.Button3, R.id.Button4));
		// Button2 is Sort, as the label check above shows, and it flips the order so that HUANGPU
		// TRADER comes first.
		result.findViewById(R.id.Button2).performClick();
		assertEquals("HUANGPU TRADER|STRAIT RUNNER|", rows(list, R.id.ItemTitle));
		// After the sort, row 0 is HUANGPU TRADER, so Locate (Button3) must leave exactly that
		// ship's MMSI on the locate layer.
		list.performItemClick(row(list, 0), 0, 0);
		result.findViewById(R.id.Button3).performClick();
		assertTrue(result.isFinishing());
		BLMMapOperation map = main.getBlmMapController();
		until("HUANGPU TRADER located alone", () -> map.getLocateShipLayer().getVisibleElements().size() == 1
				&& "412000303".equals(located(map.getLocateShipLayer().getVisibleElements())));

		// A fresh search screen lists the earlier "tra" among its hints because remember_search is
		// still "1" at this point.
		search = phoneSearch(main, R.id.ship_search);
		ListView hints = (ListView) search.findViewById(R.id.search_hint);
		assertTrue(rows(hints, R.id.hint_item).contains("tra|"));
		// With remember_search at "0", "zzz" must not show up in the hints afterwards; the finally
		// block sets it back to "1" for the other tests.
		BlmService.configManager.setConfig("remember_search", "0");
		try {
			submit(search, "zzz");
			result = open(main, PhoneQueryResultActivity.class);
			ListView none = (ListView) result.findViewById(R.id.listView1);
			until("search answered", () -> none.getAdapter() != null);
			assertEquals("nothing found", 0, none.getAdapter().getCount());
			// Details (Button4) with zero rows and nothing selected must leave the result screen
			// open and start no info screen.
			result.findViewById(R.id.Button4).performClick();
			assertFalse("details without a ship", result.isFinishing());
			result.findViewById(R.id.Button1).performClick();
			assertTrue(result.isFinishing());
			search = phoneSearch(main, R.id.ship_search);
			assertFalse(rows((ListView) search.findViewById(R.id.search_hint), R.id.hint_item).contains("zzz"));
		} finally {
			BlmService.configManager.setConfig("remember_search", "1");
		}
	}

	@Test
	public void shipInfoInTheChosenUnits() throws Exception {
		// Setting all four units to "1" makes the screen show long tons, feet, kilometres and kph,
		// as the strings below show; the finally block puts "0" back.
		for (String unit : new String[] { "unitweight", "unitlength", "unitdist", "unitspeed" })
			BlmService.configManager.setConfig(unit, "1");
		try {
			submit(phoneSearch(main, R.id.ship_search), "maas");
			PhoneQueryResultActivity result = open(main, PhoneQueryResultActivity.class);
			ListView list = (ListView) result.findViewById(R.id.listView1);
			until("ship found", () -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
			list.performItemClick(row(list, 0), 0, 0);
			// The latch is released only after open has built the info screen, so the later
			// replies find the screen already there.
			CountDownLatch shown = holdAfterCompanies();
			result.findViewById(R.id.Button4).performClick();
			PhoneShipInfoActivity info = open(main, PhoneShipInfoActivity.class);
			shown.countDown();

			View v = info.getWindow().getDecorView();
			ListView top = (ListView) v.findViewById(R.id.listView1), ais = (ListView) v.findViewById(R.id.listView2);
			assertEquals("MAAS VOYAGER 244000404 9404004", texts(v, R.id.ship_name, R.id.MMSI_value, R.id.IMO_value));
			// Each row joins tv2 and tv4 with a space, so "17,223 lt 33.3 kph" is the first row's
			// pair.
			assertEquals("17,223 lt 33.3 kph|2014 8400.0 KW|508.53*82.02*42.65 ft 29.20 ft|", rows(top, R.id.tv2, R.id.tv4));
			until("distance to port", () -> ais.getAdapter() != null && rows(ais, R.id.tv4).contains(" KM|"));
			assertTrue(rows(ais, R.id.tv2).contains("ROTTERDAM|"));
			// the AIS speed comes in tenths of a knot; the ETA from the distance to port shows at once
			until("AIS speed", () -> text(row(ais, 2), R.id.tv2).endsWith(" kph"));
			// For example, a sog of 100 tenths is 10 knots, and 100 × 0.1852 = 18.52 kph; the 0.06
			// tolerance absorbs the rounding of the shown text.
			assertEquals(info.getShipAisInfo().getSog() * 0.1852, Double.parseDouble(text(row(ais, 2), R.id.tv2).split(" ")[0]), 0.06);
			View eta = row(ais, 4);
			assertTrue(text(eta, R.id.Eta).matches("\\d\\d-\\d\\d \\d\\d:\\d\\d"));
			// scrolled row by row, each row keeps its own layout
			for (int pos = 5; pos <= 6; pos++) {
				// Only the first rows are laid out. Selecting positions 5 and 6 and idling the
				// looper makes the list build those rows, and getChildAt below is counted from the
				// first visible position.
				ais.setSelection(pos);
				shadowOf(android.os.Looper.getMainLooper()).idle();
			}
			assertEquals(main.getString(R.string.cargo), text(ais.getChildAt(6 - ais.getFirstVisiblePosition()), R.id.tv1));
			eta.findViewById(R.id.blm).performClick(); // the ETA the ship reports
			eta.findViewById(R.id.blm).performClick(); // the ETA from the distance to port
			assertTrue(text(eta, R.id.Eta).matches("\\d\\d-\\d\\d \\d\\d:\\d\\d"));
			// A width of 160 marks the downloaded photo; width gives 0 while no bitmap is shown.
			until("photo", () -> width((ImageView) v.findViewById(R.id.ship_image_default)) == 160);

			v.findViewById(R.id.shipinfo_cb).performClick(); // companies and contacts
			assertEquals("Builder Damen Shipyards Gorinchem|Owner Maas Container Lines B.V.|", rows(top, R.id.tag, R.id.company_name));
			assertEquals("Voice|Voice|Telex|Data|Fax|", rows(ais, R.id.tag));
			// Tapping the owner's name in row 1 closes the ship screen and starts the company
			// screen for that owner.
			row(top, 1).findViewById(R.id.company_name).performClick();
			assertTrue(info.isFinishing());
			PhoneCompanyInfoActivity company = open(main, PhoneCompanyInfoActivity.class);
			assertEquals("Maas Container Lines B.V.", text(company.getWindow().getDecorView(), R.id.cmp_name));
		} finally {
			for (String unit : new String[] { "unitweight", "unitlength", "unitdist", "unitspeed" })
				BlmService.configManager.setConfig(unit, "0");
		}
	}

	@Test
	public void portPickedFromTheHintsIsLocatedAndShown() throws Exception {
		PhoneSearchActivity search = phoneSearch(main, R.id.port_search);
		ListView hints = (ListView) search.findViewById(R.id.search_hint);
		((TextView) search.findViewById(R.id.autocomplete_query)).setText("sha");
		assertEquals("SHANGHAI|", rows(hints, R.id.hint_item));
		hints.performItemClick(row(hints, 0), 0, 0);
		assertTrue(search.isFinishing());
		BLMMapOperation map = main.getBlmMapController();
		until("port located", () -> !map.getLocatePortLayer().getVisibleElements().isEmpty());
		assertEquals(121.49, map.getCenter().getLon(), 0.01);

		bubble(main).findViewById(R.id.bubble_moreinfo).performClick();
		// The port screen is a TabActivity, so openTabbed starts its first tab by hand; that tab
		// is the weather screen read through instance() below.
		PhonePortInfoActivity port = openTabbed(main, PhonePortInfoActivity.class);
		View v = port.getWindow().getDecorView();
		until("port base info", () -> text(v, R.id.portName).length() > 0);
		assertEquals("SHANGHAI CHN UTC+8 31.23,121.49 CN-13310", texts(v, R.id.portName, R.id.cryName, R.id.timeZone, R.id.locaInfo, R.id.chartInfo));
		View w = PhonePortWeatherInfoActivity.instance().getWindow().getDecorView();
		until("weather", () -> text(w, R.id.temperature_dsp).endsWith("°F"));
		String today = text(w, R.id.date_mid);
		w.findViewById(R.id.date_right).performClick();
		// date_right moves on to another day, so the middle date label must change.
		assertNotEquals(today, text(w, R.id.date_mid));

		// reopened before the first screen's onDestroy runs: the new screen stays the one port replies reach
		bubble(main).findViewById(R.id.bubble_moreinfo).performClick();
		PhonePortInfoActivity again = openTabbed(main, PhonePortInfoActivity.class);
		new Instrumentation().callActivityOnDestroy(port);
		// The first screen's onDestroy must not clear the instance that the second screen set.
		assertSame(again, PhonePortInfoActivity.instance());
	}

	@Test
	public void companySearchShowsTheCompany() throws Exception {
		submit(phoneSearch(main, R.id.company_search), "elbe");
		PhoneQueryResultActivity result = open(main, PhoneQueryResultActivity.class);
		ListView list = (ListView) result.findViewById(R.id.listView1);
		until("company found", () -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
		assertEquals("Elbe Reederei GmbH DEU|", rows(list, R.id.ItemTitle, R.id.ItemText));
		// Locate is hidden for company results; only Details applies.
		assertEquals(View.GONE, result.findViewById(R.id.Button3).getVisibility());
		list.performItemClick(row(list, 0), 0, 0);
		result.findViewById(R.id.Button4).performClick();
		assertTrue(result.isFinishing());
		PhoneCompanyInfoActivity company = open(main, PhoneCompanyInfoActivity.class);
		View v = company.getWindow().getDecorView();
		assertEquals("Elbe Reederei GmbH Germany", texts(v, R.id.cmp_name, R.id.cmp_country));
		// The service ports come later than the base info, one per line, in the order the reply
		// gives.
		until("service ports", () -> text(v, R.id.cmp_serviceports).equals("HAMBURG\nROTTERDAM"));
	}
}
