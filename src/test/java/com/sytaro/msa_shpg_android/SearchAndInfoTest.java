package com.sytaro.msa_shpg_android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.renvibex.android.model.interfaces.CommonInterface;
import com.renvibex.android.model.types.BlmAis;
import com.renvibex.android.network.Network;
import com.renvinor.MapView;
import com.renvinor.geometry.Marker;
import com.sytaro.msa_shpg_android.overlays.BLMMapOperation;

/**
 * Ship, port and company search and the info screens, on the stand-in's data, from the main screen of a
 * phone and of a tablet through the screens' own controls.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchAndInfoTest {
	static final String TABLET = "w1280dp-h800dp-xlarge-land", PHONE = "w360dp-h640dp-normal-port";

	// ---- tablet

	@Test
	@Config(qualifiers = TABLET)
	public void tabletShipSearchRefusesShortTextRemembersAndLocates() throws Exception {
		MainActivity main = (MainActivity) HostLauncher.launch();
		AutoCompleteTextView input = search(main, R.id.ship, "do");
		assertEquals(main.getString(R.string.searchlen), shadowOf(ShadowDialog.getLatestDialog()).getTitle());

		ListView rows = results(() -> search(main, R.id.ship, "zzz"));
		assertEquals("nothing found", 0, rows.getAdapter().getCount());

		rows = results(() -> search(main, R.id.ship, "dongfang"));
		assertEquals("DONGFANG STAR IMO:9401001  MMSI:413000101|", rows(rows, R.id.ItemTitle, R.id.ItemText));
		// picking the kind again shows the remembered searches as hints
		search(main, R.id.ship, "");
		assertEquals("dongfang", input.getAdapter().getItem(0));

		rows.performItemClick(row(rows, 0), 0, 0);
		BLMMapOperation map = main.getBlmMapController();
		until("ship located", () -> "413000101".equals(located(map.getLocateShipLayer().getVisibleElements())));
		assertEquals(122.35, map.getCenter().getLon(), 0.5);
		assertEquals(31.1, map.getCenter().getLat(), 0.5);
	}

	@Test
	@Config(qualifiers = TABLET)
	public void tabletShipInfoFromTheLocatedShip() throws Exception {
		MainActivity main = (MainActivity) HostLauncher.launch();
		ListView rows = results(() -> search(main, R.id.ship, "dongfang"));
		rows.performItemClick(row(rows, 0), 0, 0);
		until("ship located", () -> located(main.getBlmMapController().getLocateShipLayer().getVisibleElements()) != null);
		tapMapCenter(main);
		until("ship bubble", () -> ShadowDialog.getLatestDialog() instanceof ShipDlg);
		CountDownLatch shown = holdAfterCompanies();
		ShadowDialog.getLatestDialog().findViewById(R.id.bubble_moreinfo).performClick();
		ShipInfoActivity info = open(main, ShipInfoActivity.class);
		shown.countDown();

		View v = info.getWindow().getDecorView();
		until("distance to port", () -> text(v, R.id.distance_value).endsWith(" NM"));
		assertEquals("DONGFANG STAR 413000101 9401001 68500 mt 275*40*24.2 m 22.5 kts SHANGHAI", texts(v, R.id.ship_name,
				R.id.MMSI_value, R.id.IMO_value, R.id.DWT_value, R.id.lwh_value, R.id.speed_value, R.id.destination_value));
		assertTrue(text(v, R.id.location).matches("31°.*N +122°.*E"));
		assertTrue(text(v, R.id.speed2_value).endsWith(" kts"));
		assertTrue(text(v, R.id.ETA_value).matches("\\d\\d-\\d\\d \\d\\d:\\d\\d"));

		v.findViewById(R.id.ship_search).performClick(); // voice
		assertEquals("+870 773000101 Bridge|+870 763000101 Master|", rows(find(v.findViewById(R.id.list), ListView.class), R.id.number, R.id.detail));
		v.findViewById(R.id.data).performClick();
		assertEquals("bpds@shipmail.example Master|", rows(find(v.findViewById(R.id.list), ListView.class), R.id.number, R.id.detail));

		until("photo", () -> width((ImageView) v.findViewById(R.id.ship_image_default)) == 160);
		v.findViewById(R.id.ship_image).performClick();
		ShipImageActivity gallery = open(info, ShipImageActivity.class);
		android.widget.Gallery g = (android.widget.Gallery) gallery.findViewById(R.id.ship_img_gallery);
		assertEquals(3, g.getAdapter().getCount());
		View first = g.getAdapter().getView(0, null, g);
		assertEquals("1/3", text(first, R.id.img_cnt));
		until("full-size photo", () -> width((ImageView) first.findViewById(R.id.shipimg)) == 640);

		v.findViewById(R.id.shipowner).performClick();
		assertEquals("Dongfang Ocean Shipping Co. CHN", texts(v, R.id.company_name, R.id.flag));
		v.findViewById(R.id.company_name).performClick();
		assertTrue(info.isFinishing());
		CompanyInfoActivity company = open(main, CompanyInfoActivity.class);
		assertEquals("Dongfang Ocean Shipping Co.", text(company.getWindow().getDecorView(), R.id.cmp_name));
	}

	@Test
	@Config(qualifiers = TABLET)
	public void tabletPortPickedFromTheDatabaseIsLocatedAndShown() throws Exception {
		MainActivity main = (MainActivity) HostLauncher.launch();
		AutoCompleteTextView input = search(main, R.id.port, "");
		input.setText("sha");
		until("port suggestions", () -> input.getAdapter().getCount() == 1);
		input.showDropDown();
		ListView drop = shadowOf(RuntimeEnvironment.getApplication()).getLatestListPopupWindow().getListView();
		drop.performItemClick(row(drop, 0), 0, 0);
		BLMMapOperation map = main.getBlmMapController();
		until("port located", () -> !map.getLocatePortLayer().getVisibleElements().isEmpty());
		assertEquals(121.49, map.getCenter().getLon(), 0.01);
		assertEquals(31.23, map.getCenter().getLat(), 0.01);

		tapMapCenter(main);
		until("port bubble", () -> ShadowDialog.getLatestDialog() instanceof ShipDlg && ShadowDialog.getLatestDialog().isShowing());
		ShadowDialog.getLatestDialog().findViewById(R.id.bubble_moreinfo).performClick();
		PortInfoActivity port = openTabbed(main, PortInfoActivity.class);
		View v = port.getWindow().getDecorView();
		until("port base info", () -> text(v, R.id.portName).length() > 0);
		assertEquals("SHANGHAI CHN UTC+8 31.23,121.49 CN-13310", texts(v, R.id.portName, R.id.cryName, R.id.timeZone, R.id.locaInfo, R.id.chartInfo));
		assertNotNull(((ImageView) v.findViewById(R.id.cryImage)).getDrawable());

		View w = PortWeatherInfoActivity.instance().getWindow().getDecorView();
		until("weather", () -> text(w, R.id.temperature_dsp).endsWith("°F"));
		assertTrue(text(w, R.id.pressure_dsp).matches("\\d+\\.\\d\\d in \\w+"));
		String today = texts(w, R.id.date_mid, R.id.temperature_highest_dsp, R.id.temperature_lowest_dsp);
		w.findViewById(R.id.date_right).performClick();
		assertNotEquals(today, texts(w, R.id.date_mid, R.id.temperature_highest_dsp, R.id.temperature_lowest_dsp));
		w.findViewById(R.id.date_left).performClick();
		assertEquals(today, texts(w, R.id.date_mid, R.id.temperature_highest_dsp, R.id.temperature_lowest_dsp));

		v.findViewById(R.id.vhfWorkBtn).performClick();
		Activity work = tab(port);
		assertEquals("Shanghai VTS|Wusongkou Pilot|", rows((ListView) work.findViewById(R.id.vhfList), R.id.vhf_key));
		v.findViewById(R.id.vhfListenBtn).performClick();
		Activity listen = tab(port);
		assertEquals("Shanghai VTS|Shanghai Port Control|", rows((ListView) listen.findViewById(R.id.vhfList), R.id.vhf_key));
	}

	@Test
	@Config(qualifiers = TABLET)
	public void tabletCompanySearchShowsTheCompany() throws Exception {
		MainActivity main = (MainActivity) HostLauncher.launch();
		ListView rows = results(() -> search(main, R.id.company, "maas"));
		assertEquals("Maas Container Lines B.V. NLD|", rows(rows, R.id.ItemTitle, R.id.ItemText));
		rows.performItemClick(row(rows, 0), 0, 0);
		CompanyInfoActivity company = open(main, CompanyInfoActivity.class);
		View v = company.getWindow().getDecorView();
		assertEquals("Maas Container Lines B.V. Netherlands Wilhelminakade 1, Rotterdam +31 10 555 3001 www.maaslines.example",
				texts(v, R.id.cmp_name, R.id.cmp_country, R.id.cmp_address, R.id.cmp_tel, R.id.cmp_website));
		until("service ports", () -> text(v, R.id.cmp_serviceports).equals("ROTTERDAM\nHAMBURG"));
		until("logo", () -> width((ImageView) v.findViewById(R.id.cmp_logo)) == 160);
	}

	// ---- phone

	@Test
	@Config(qualifiers = PHONE)
	public void phoneShipSearchSortsLocatesAndRemembers() throws Exception {
		PhoneMainActivity main = (PhoneMainActivity) HostLauncher.launch();
		PhoneSearchActivity search = phoneSearch(main, R.id.ship_search);
		submit(search, "en");
		assertEquals(main.getString(R.string.searchlen), shadowOf(ShadowDialog.getLatestDialog()).getTitle());

		submit(search, "tra");
		PhoneQueryResultActivity result = open(main, PhoneQueryResultActivity.class);
		assertTrue(search.isFinishing());
		ListView list = (ListView) result.findViewById(R.id.listView1);
		until("ships found", () -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
		assertEquals("STRAIT RUNNER|HUANGPU TRADER|", rows(list, R.id.ItemTitle));
		assertEquals("Back Sort Locate Details", texts(result.getWindow().getDecorView(), R.id.Button1, R.id.Button2, R.id.Button3, R.id.Button4));
		result.findViewById(R.id.Button2).performClick();
		assertEquals("HUANGPU TRADER|STRAIT RUNNER|", rows(list, R.id.ItemTitle));
		list.performItemClick(row(list, 1), 1, 0);
		result.findViewById(R.id.Button3).performClick();
		assertTrue(result.isFinishing());
		List<Marker> shown = main.getBlmMapController().getLocateShipLayer().getVisibleElements();
		until("STRAIT RUNNER located alone", () -> shown.size() == 1 && "563001010".equals(located(shown)));

		search = phoneSearch(main, R.id.ship_search);
		ListView hints = (ListView) search.findViewById(R.id.search_hint);
		assertTrue(rows(hints, R.id.hint_item).contains("tra|"));
		BlmService.configManager.setConfig("remember_search", "0");
		try {
			submit(search, "zzz");
			result = open(main, PhoneQueryResultActivity.class);
			ListView none = (ListView) result.findViewById(R.id.listView1);
			until("search answered", () -> none.getAdapter() != null);
			assertEquals("nothing found", 0, none.getAdapter().getCount());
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
	@Config(qualifiers = PHONE)
	public void phoneShipInfoInTheChosenUnits() throws Exception {
		PhoneMainActivity main = (PhoneMainActivity) HostLauncher.launch();
		for (String unit : new String[] { "unitweight", "unitlength", "unitdist" })
			BlmService.configManager.setConfig(unit, "1");
		try {
			submit(phoneSearch(main, R.id.ship_search), "maas");
			PhoneQueryResultActivity result = open(main, PhoneQueryResultActivity.class);
			ListView list = (ListView) result.findViewById(R.id.listView1);
			until("ship found", () -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
			list.performItemClick(row(list, 0), 0, 0);
			CountDownLatch shown = holdAfterCompanies();
			result.findViewById(R.id.Button4).performClick();
			PhoneShipInfoActivity info = open(main, PhoneShipInfoActivity.class);
			shown.countDown();

			View v = info.getWindow().getDecorView();
			ListView top = (ListView) v.findViewById(R.id.listView1), ais = (ListView) v.findViewById(R.id.listView2);
			assertEquals("MAAS VOYAGER 244000404 9404004", texts(v, R.id.ship_name, R.id.MMSI_value, R.id.IMO_value));
			assertTrue(rows(top, R.id.tv2).startsWith("17223.5 lt|2014|508.5*82.0*42.7 ft|"));
			until("distance to port", () -> ais.getAdapter() != null && rows(ais, R.id.tv4).contains(" KM|"));
			assertTrue(rows(ais, R.id.tv2).contains("ROTTERDAM|"));
			View eta = row(ais, 4);
			eta.findViewById(R.id.blm).performClick(); // the ETA the ship reports
			eta.findViewById(R.id.blm).performClick(); // the ETA from the distance to port
			assertTrue(text(eta, R.id.Eta).matches("\\d\\d-\\d\\d \\d\\d:\\d\\d"));
			until("photo", () -> width((ImageView) v.findViewById(R.id.ship_image_default)) == 160);

			v.findViewById(R.id.shipinfo_cb).performClick(); // companies and contacts
			assertEquals("Builder Damen Shipyards Gorinchem|Owner Maas Container Lines B.V.|", rows(top, R.id.tag, R.id.company_name));
			assertEquals("Voice|Voice|Telex|Data|Fax|", rows(ais, R.id.tag));
			row(top, 1).findViewById(R.id.company_name).performClick();
			assertTrue(info.isFinishing());
			PhoneCompanyInfoActivity company = open(main, PhoneCompanyInfoActivity.class);
			assertEquals("Maas Container Lines B.V.", text(company.getWindow().getDecorView(), R.id.cmp_name));
		} finally {
			for (String unit : new String[] { "unitweight", "unitlength", "unitdist" })
				BlmService.configManager.setConfig(unit, "0");
		}
	}

	@Test
	@Config(qualifiers = PHONE)
	public void phonePortPickedFromTheHintsIsLocatedAndShown() throws Exception {
		PhoneMainActivity main = (PhoneMainActivity) HostLauncher.launch();
		PhoneSearchActivity search = phoneSearch(main, R.id.port_search);
		ListView hints = (ListView) search.findViewById(R.id.search_hint);
		((TextView) search.findViewById(R.id.autocomplete_query)).setText("sha");
		assertEquals("SHANGHAI|", rows(hints, R.id.hint_item));
		hints.performItemClick(row(hints, 0), 0, 0);
		assertTrue(search.isFinishing());
		BLMMapOperation map = main.getBlmMapController();
		until("port located", () -> !map.getLocatePortLayer().getVisibleElements().isEmpty());
		assertEquals(121.49, map.getCenter().getLon(), 0.01);

		tapMapCenter(main);
		until("port bubble", () -> ShadowDialog.getLatestDialog() instanceof ShipDlg && ShadowDialog.getLatestDialog().isShowing());
		ShadowDialog.getLatestDialog().findViewById(R.id.bubble_moreinfo).performClick();
		PhonePortInfoActivity port = openTabbed(main, PhonePortInfoActivity.class);
		View v = port.getWindow().getDecorView();
		until("port base info", () -> text(v, R.id.portName).length() > 0);
		assertEquals("SHANGHAI CHN UTC+8 31.23,121.49 CN-13310", texts(v, R.id.portName, R.id.cryName, R.id.timeZone, R.id.locaInfo, R.id.chartInfo));
		View w = PhonePortWeatherInfoActivity.instance().getWindow().getDecorView();
		until("weather", () -> text(w, R.id.temperature_dsp).endsWith("°F"));
		String today = text(w, R.id.date_mid);
		w.findViewById(R.id.date_right).performClick();
		assertNotEquals(today, text(w, R.id.date_mid));
	}

	@Test
	@Config(qualifiers = PHONE)
	public void phoneCompanySearchShowsTheCompany() throws Exception {
		PhoneMainActivity main = (PhoneMainActivity) HostLauncher.launch();
		submit(phoneSearch(main, R.id.company_search), "elbe");
		PhoneQueryResultActivity result = open(main, PhoneQueryResultActivity.class);
		ListView list = (ListView) result.findViewById(R.id.listView1);
		until("company found", () -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
		assertEquals("Elbe Reederei GmbH DEU|", rows(list, R.id.ItemTitle, R.id.ItemText));
		assertEquals(View.GONE, result.findViewById(R.id.Button3).getVisibility());
		list.performItemClick(row(list, 0), 0, 0);
		result.findViewById(R.id.Button4).performClick();
		assertTrue(result.isFinishing());
		PhoneCompanyInfoActivity company = open(main, PhoneCompanyInfoActivity.class);
		View v = company.getWindow().getDecorView();
		assertEquals("Elbe Reederei GmbH Germany", texts(v, R.id.cmp_name, R.id.cmp_country));
		until("service ports", () -> text(v, R.id.cmp_serviceports).equals("HAMBURG\nROTTERDAM"));
	}

	// ---- the screens' controls

	/** The tablet's action-bar search: the kind picked in PopMenu, the text typed, the search key. */
	static AutoCompleteTextView search(MainActivity main, int kind, String text) {
		AutoCompleteTextView input = find(main.getWindow().getDecorView(), AutoCompleteTextView.class);
		shadowOf(main).clickMenuItem(99); // the kind's icon (SEARCH_ID)
		MainActivity.popmenu.getContentView().findViewById(kind).performClick();
		if (!text.isEmpty()) {
			input.setText(text);
			input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		}
		return input;
	}

	/** The list of the result popup (PopQueryResult) that the search opens. */
	static ListView results(Runnable search) throws Exception {
		PopupWindow before = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		search.run();
		PopupWindow[] pop = new PopupWindow[1];
		until("result popup", () -> (pop[0] = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()) != before
				&& pop[0] instanceof PopQueryResult && pop[0].isShowing());
		return (ListView) pop[0].getContentView().findViewById(R.id.result_list);
	}

	static PhoneSearchActivity phoneSearch(PhoneMainActivity main, int kind) throws Exception {
		main.findViewById(R.id.btn_search).performClick();
		PhoneSearchActivity search = open(main, PhoneSearchActivity.class);
		search.findViewById(kind).performClick();
		return search;
	}

	static void submit(PhoneSearchActivity search, String text) {
		TextView input = (TextView) search.findViewById(R.id.autocomplete_query);
		input.setText(text);
		input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
	}

	static void tapMapCenter(Activity main) {
		MapView map = (MapView) main.findViewById(R.id.mapView);
		float x = map.getWidth() / 2f, y = map.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		map.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
	}

	// ---- the host's part

	static void until(String what, BooleanSupplier c) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (!c.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				fail("timed out waiting for " + what);
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	static Intent started(Activity from, Class<?> cls) throws InterruptedException {
		Intent[] next = new Intent[1];
		until(cls.getSimpleName() + " started", () -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
		assertEquals(cls.getName(), next[0].getComponent().getClassName());
		return next[0];
	}

	static <T extends Activity> T open(Activity from, Class<T> cls) throws InterruptedException {
		return Robolectric.buildActivity(cls, started(from, cls)).setup().visible().get();
	}

	/** A TabActivity whose first tab's activity is made in its onCreate, as Android's TabHost does. */
	static <T extends TabActivity> T openTabbed(Activity from, Class<T> cls) throws Exception {
		ActivityController<T> c = Robolectric.buildActivity(cls, started(from, cls)).create();
		tab(c.get());
		return c.start().postCreate(null).resume().visible().get();
	}

	/** Robolectric's TabHost starts no activity: start the current tab's one from its intent. */
	static Activity tab(TabActivity host) throws Exception {
		Intent i = shadowOf(shadowOf(host.getTabHost()).getCurrentTabSpec()).getContentAsIntent();
		return Robolectric.buildActivity(Class.forName(i.getComponent().getClassName()).asSubclass(Activity.class), i).setup().get();
	}

	/**
	 * Holds the replies after the ship's companies (259) until the info screen is open, as on a
	 * device, where the screen has started before the ship's AIS (20737) comes back.
	 */
	static CountDownLatch holdAfterCompanies() {
		CountDownLatch shown = new CountDownLatch(1);
		Network.GetInstance().RegisterHandler(259, (CommonInterface) (id, json) -> {
			try {
				shown.await(20, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		});
		return shown;
	}

	// ---- reading the screens

	static String located(List<Marker> markers) {
		return markers.isEmpty() ? null : ((BlmAis) markers.get(0).userData).getId();
	}

	static <T extends View> T find(View v, Class<T> cls) {
		if (cls.isInstance(v))
			return cls.cast(v);
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			T t = find(((ViewGroup) v).getChildAt(i), cls);
			if (t != null)
				return t;
		}
		return null;
	}

	static View row(ListView list, int pos) {
		return list.getAdapter().getView(pos, null, list);
	}

	static String text(View root, int id) {
		TextView t = (TextView) root.findViewById(id);
		return t == null ? "" : t.getText().toString();
	}

	static String texts(View root, int... ids) {
		StringBuilder s = new StringBuilder();
		for (int id : ids)
			s.append(s.length() > 0 ? " " : "").append(text(root, id));
		return s.toString();
	}

	/** The rows' texts, "|" after each row. */
	static String rows(ListView list, int... ids) {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			s.append(texts(row(list, i), ids)).append('|');
		return s.toString();
	}

	/** The width of the picture an ImageView shows (0 for none). */
	static int width(ImageView view) {
		return view.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth() : 0;
	}
}
