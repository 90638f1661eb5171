/*
 * Drives the same searches and info screens on the tablet layout: the action-bar search with
 * PopMenu, results in a PopQueryResult popup, and the ship, port and company activities. It also
 * holds the static helpers that the phone test imports. These helpers operate controls (search,
 * results, phoneSearch, submit, bubble), wait for starts and replies (until, started, open,
 * openTabbed, tab, holdAfterCompanies), and read screens into strings (text, texts, rows, items,
 * width, located). Waiting polls a condition and idles Robolectric's main looper between polls, so
 * work posted to the main thread runs while the test waits. Tests share one static MainActivity,
 * launched by whichever test runs first.
 */
package com.sytaro.msa_shpg_android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import android.app.Activity;
import android.app.Dialog;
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
 * Ship, port and company search and the info screens on the tablet (MainActivity's action-bar search,
 * PopMenu, PopQueryResult, ShipInfoActivity, PortInfoActivity, CompanyInfoActivity) on the stand-in's
 * data, through the screens' own controls. One start per JVM: the tests share it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-xlarge-land")
public class SearchAndInfoTest {
	/**
	 * Static so that one launched host serves every test in the JVM; JUnit creates a new instance
	 * for each test.
	 */
	static MainActivity main;

	@Before
	public void start() throws Exception {
		if (main == null)
			main = (MainActivity) HostLauncher.launch();
	}

	@Test
	public void shipSearchRefusesShortTextRemembersAndLocates() throws Exception {
		// Two letters is too short: a dialog titled with the searchlen string appears and no
		// result popup opens.
		AutoCompleteTextView input = search(main, R.id.ship, "do");
		assertEquals(main.getString(R.string.searchlen), shadowOf(ShadowDialog.getLatestDialog()).getTitle());

		// Even an unmatched query opens the result popup, with an empty adapter rather than no
		// popup.
		ListView rows = results(() -> search(main, R.id.ship, "zzz"));
		assertEquals("nothing found", 0, rows.getAdapter().getCount());

		rows = results(() -> search(main, R.id.ship, "maas"));
		// Each row joins title and ItemText with one space; the double space inside the expected
		// text comes from ItemText itself.
		assertEquals("MAAS VOYAGER IMO:9404004  MMSI:244000404|", rows(rows, R.id.ItemTitle, R.id.ItemText));
		// picking the kind again shows the remembered searches as hints
		search(main, R.id.ship, "");
		assertTrue(items(input.getAdapter()).contains("maas"));

		rows.performItemClick(row(rows, 0), 0, 0);
		BLMMapOperation map = main.getBlmMapController();
		until("ship located", () -> "244000404".equals(located(map.getLocateShipLayer().getVisibleElements())));
		// The map centres near the located ship; the half-degree tolerance allows for the ship's
		// reported position.
		assertEquals(3.85, map.getCenter().getLon(), 0.5);
		assertEquals(52.3, map.getCenter().getLat(), 0.5);
	}

	@Test
	public void shipInfoFromTheLocatedShip() throws Exception {
		ListView rows = results(() -> search(main, R.id.ship, "dongfang"));
		rows.performItemClick(row(rows, 0), 0, 0);
		until("ship located", () -> "413000101".equals(located(main.getBlmMapController().getLocateShipLayer().getVisibleElements())));
		CountDownLatch shown = holdAfterCompanies();
		bubble(main).findViewById(R.id.bubble_moreinfo).performClick();
		ShipInfoActivity info = open(main, ShipInfoActivity.class);
		shown.countDown();

		View v = info.getWindow().getDecorView();
		// The distance arrives with the last replies, so by the time it ends in " NM" the other
		// fields have been filled.
		until("distance to port", () -> text(v, R.id.distance_value).endsWith(" NM"));
		assertEquals("DONGFANG STAR 413000101 9401001 68500 mt 275*40*24.2 m 22.5 kts SHANGHAI", texts(v, R.id.ship_name,
				R.id.MMSI_value, R.id.IMO_value, R.id.DWT_value, R.id.lwh_value, R.id.speed_value, R.id.destination_value));
		// The position is shown as degrees with hemisphere letters: 31° north, 122° east for this
		// ship.
		assertTrue(text(v, R.id.location).matches("31°.*N +122°.*E"));
		assertTrue(text(v, R.id.speed2_value).endsWith(" kts"));
		assertTrue(text(v, R.id.ETA_value).matches("\\d\\d-\\d\\d \\d\\d:\\d\\d"));

		v.findViewById(R.id.ship_search).performClick(); // voice
		// find returns the R.id.list view if it is itself a ListView, else the first ListView
		// inside it.
		assertEquals("+870 773000101 Bridge|+870 763000101 Master|", rows(find(v.findViewById(R.id.list), ListView.class), R.id.number, R.id.detail));
		v.findViewById(R.id.data).performClick();
		assertEquals("bpds@shipmail.example Master|", rows(find(v.findViewById(R.id.list), ListView.class), R.id.number, R.id.detail));

		until("photo", () -> width((ImageView) v.findViewById(R.id.ship_image_default)) == 160);
		v.findViewById(R.id.ship_image).performClick();
		// The gallery is started by the ship screen, so its start is recorded on info's
		// instrumentation, not main's.
		ShipImageActivity gallery = open(info, ShipImageActivity.class);
		android.widget.Gallery g = (android.widget.Gallery) gallery.findViewById(R.id.ship_img_gallery);
		assertEquals(3, g.getAdapter().getCount());
		View first = g.getAdapter().getView(0, null, g);
		assertEquals("1/3", text(first, R.id.img_cnt));
		// A 160-pixel thumbnail in the info screen against a 640-pixel bitmap in the gallery tells
		// the two downloads apart.
		until("full-size photo", () -> width((ImageView) first.findViewById(R.id.shipimg)) == 640);

		v.findViewById(R.id.shipowner).performClick();
		assertEquals("Dongfang Ocean Shipping Co. CHN", texts(v, R.id.company_name, R.id.flag));
		v.findViewById(R.id.company_name).performClick();
		assertTrue(info.isFinishing());
		CompanyInfoActivity company = open(main, CompanyInfoActivity.class);
		assertEquals("Dongfang Ocean Shipping Co.", text(company.getWindow().getDecorView(), R.id.cmp_name));
	}

	@Test
	public void portPickedFromTheDatabaseIsLocatedAndShown() throws Exception {
		AutoCompleteTextView input = search(main, R.id.port, "");
		input.setText("sha");
		// The suggestions for typed text come from the adapter, which fills later, so the test
		// waits for exactly one row before opening the drop-down.
		until("port suggestions", () -> input.getAdapter().getCount() == 1);
		input.showDropDown();
		// The drop-down is a ListPopupWindow; Robolectric records the latest one shown, and its
		// list carries the rows to click.
		ListView drop = shadowOf(RuntimeEnvironment.getApplication()).getLatestListPopupWindow().getListView();
		drop.performItemClick(row(drop, 0), 0, 0);
		BLMMapOperation map = main.getBlmMapController();
		until("port located", () -> !map.getLocatePortLayer().getVisibleElements().isEmpty());
		assertEquals(121.49, map.getCenter().getLon(), 0.01);
		assertEquals(31.23, map.getCenter().getLat(), 0.01);

		bubble(main).findViewById(R.id.bubble_moreinfo).performClick();
		PortInfoActivity port = openTabbed(main, PortInfoActivity.class);
		View v = port.getWindow().getDecorView();
		until("port base info", () -> text(v, R.id.portName).length() > 0);
		assertEquals("SHANGHAI CHN UTC+8 31.23,121.49 CN-13310", texts(v, R.id.portName, R.id.cryName, R.id.timeZone, R.id.locaInfo, R.id.chartInfo));
		assertNotNull(((ImageView) v.findViewById(R.id.cryImage)).getDrawable());

		// The weather screen is the tab activity that openTabbed built, reached through its static
		// instance.
		View w = PortWeatherInfoActivity.instance().getWindow().getDecorView();
		until("weather", () -> text(w, R.id.temperature_dsp).endsWith("°F"));
		assertTrue(text(w, R.id.pressure_dsp).matches("\\d+\\.\\d\\d in \\w+"));
		// Date, high and low are joined, so going right and then left must restore all three
		// exactly.
		String today = texts(w, R.id.date_mid, R.id.temperature_highest_dsp, R.id.temperature_lowest_dsp);
		w.findViewById(R.id.date_right).performClick();
		assertNotEquals(today, texts(w, R.id.date_mid, R.id.temperature_highest_dsp, R.id.temperature_lowest_dsp));
		w.findViewById(R.id.date_left).performClick();
		assertEquals(today, texts(w, R.id.date_mid, R.id.temperature_highest_dsp, R.id.temperature_lowest_dsp));

		v.findViewById(R.id.vhfWorkBtn).performClick();
		// After each button click, tab builds the activity of the tab spec that is now current, so
		// work and listen are separate activities.
		Activity work = tab(port);
		assertEquals("Shanghai VTS|Wusongkou Pilot|", rows((ListView) work.findViewById(R.id.vhfList), R.id.vhf_key));
		v.findViewById(R.id.vhfListenBtn).performClick();
		Activity listen = tab(port);
		assertEquals("Shanghai VTS|Shanghai Port Control|", rows((ListView) listen.findViewById(R.id.vhfList), R.id.vhf_key));

		// the day's weather icon shows; a reused VHF row view takes the highlight of its own channel
		assertNotNull(((ImageView) w.findViewById(R.id.weather_view_day)).getDrawable());
		ListView vhf = (ListView) work.findViewById(R.id.vhfList);
		Object normal = work.getResources().getDrawable(R.drawable.vhfchannel_normal).getConstantState();
		Object selected = work.getResources().getDrawable(R.drawable.vhfchannel_selected).getConstantState();
		// Row views are swapped on purpose: the view built for row 0 reused at position 1 must get
		// the normal background, and row 1's view reused at position 0 the selected one. Comparing
		// constant states identifies which drawable resource was set.
		assertSame(normal, vhf.getAdapter().getView(1, row(vhf, 0), vhf).getBackground().getConstantState());
		assertSame(selected, vhf.getAdapter().getView(0, row(vhf, 1), vhf).getBackground().getConstantState());
	}

	@Test
	public void companySearchShowsTheCompany() throws Exception {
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

	// ---- searches that find nothing or fail, and replies that come empty

	@Test
	public void companySearchWithoutMatchShowsNoRows() throws Exception {
		assertEquals(0, results(() -> search(main, R.id.company, "zzz")).getAdapter().getCount());
	}

	@Test
	public void shipSearchErrorShowsNoRowsAndUnknownStateComesLast() throws Exception {
		// An eid of 1 yields no rows. In the second reply B has state 0 and A state 1, yet A is
		// listed first.
		assertEquals(0, results(() -> reply(257, "{\"eid\":1}")).getAdapter().getCount());
		ListView rows = results(() -> reply(257, "{\"eid\":0,\"details\":[{\"name\":\"B\",\"mmsi\":\"244000001\",\"state\":0},"
				+ "{\"name\":\"A\",\"mmsi\":\"244000002\",\"state\":1}]}"));
		assertEquals("A|B|", rows(rows, R.id.ItemTitle));
	}

	@Test
	public void companyShownAfterEmptyReplies() throws Exception {
		// Each id gets an empty reply, which still makes the company screen start once.
		for (int id : new int[] { 3072, 3073, 3587 })
			reply(id, "");
		// started consumes the start caused by the empty replies, so the open below reads the
		// start caused by requestCompanyInfo.
		started(main, CompanyInfoActivity.class); // the empty base info's screen
		main.requestCompanyInfo("C103");
		View v = open(main, CompanyInfoActivity.class).getWindow().getDecorView();
		assertEquals("Maas Container Lines B.V.", text(v, R.id.cmp_name));
		until("service ports and logo", () -> text(v, R.id.cmp_serviceports).equals("ROTTERDAM\nHAMBURG")
				&& width((ImageView) v.findViewById(R.id.cmp_logo)) == 160);
	}

	/** A server reply, handed to the reply's handlers as the network layer does. */
	static void reply(int id, String json) {
		// dispatch is not public, so it is called by reflection with the id, the text and the same
		// text again as its Object argument.
		ReflectionHelpers.callInstanceMethod(Network.GetInstance(), "dispatch", ReflectionHelpers.ClassParameter.from(int.class, id),
				ReflectionHelpers.ClassParameter.from(String.class, json), ReflectionHelpers.ClassParameter.from(Object.class, json));
	}

	// ---- the screens' controls

	/** The tablet's action-bar search: the kind picked in PopMenu, the text typed, the search key. */
	static AutoCompleteTextView search(MainActivity main, int kind, String text) {
		// The first AutoCompleteTextView found depth-first in the window is taken as the action
		// bar's search input.
		AutoCompleteTextView input = find(main.getWindow().getDecorView(), AutoCompleteTextView.class);
		shadowOf(main).clickMenuItem(99); // the kind's icon (SEARCH_ID)
		// PopMenu is reached through MainActivity's static popmenu field; clicking the kind's view
		// selects that search kind.
		MainActivity.popmenu.getContentView().findViewById(kind).performClick();
		// Empty text only picks the kind, which lets callers read the hints or type into the input
		// themselves.
		if (!text.isEmpty()) {
			input.setText(text);
			input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		}
		return input;
	}

	/** The list of the result popup (PopQueryResult) that the search opens. */
	static ListView results(Runnable search) throws Exception {
		// The popup from before the search is kept so that an older result popup is not taken for
		// the new one.
		PopupWindow before = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		search.run();
		PopupWindow[] pop = new PopupWindow[1];
		// The one-element array lets the lambda keep the popup it read. The popup must be new, a
		// PopQueryResult, and showing.
		until("result popup", () -> (pop[0] = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()) != before
				&& pop[0] instanceof PopQueryResult && pop[0].isShowing());
		return (ListView) pop[0].getContentView().findViewById(R.id.result_list);
	}

	static PhoneSearchActivity phoneSearch(PhoneMainActivity main, int kind) throws Exception {
		// The search button starts PhoneSearchActivity; open builds it from the recorded start
		// before the kind is picked.
		main.findViewById(R.id.btn_search).performClick();
		PhoneSearchActivity search = open(main, PhoneSearchActivity.class);
		search.findViewById(kind).performClick();
		return search;
	}

	static void submit(PhoneSearchActivity search, String text) {
		TextView input = (TextView) search.findViewById(R.id.autocomplete_query);
		input.setText(text);
		// The editor action stands in for the keyboard's search key, which is what triggers the
		// query.
		input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
	}

	/** The bubble (ShipDlg) of what a tap on the map's centre (where the located ship or port is) hits. */
	static Dialog bubble(Activity main) throws InterruptedException {
		Dialog before = ShadowDialog.getLatestDialog();
		MapView map = (MapView) main.findViewById(R.id.mapView);
		// The map's centre is where a locate puts the ship or port, so a tap there hits its
		// marker.
		float x = map.getWidth() / 2f, y = map.getHeight() / 2f;
		BooleanSupplier shown = () -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog() instanceof ShipDlg
				&& ShadowDialog.getLatestDialog().isShowing();
		// a second locate reply may redraw the marker while the layer culls again: tap until the bubble shows
		for (int i = 0; i < 20 && !shown.getAsBoolean(); i++) {
			long t = SystemClock.uptimeMillis();
			map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
			// DOWN at t and UP 50 ms later at the same point make up a single tap.
			map.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
			shadowOf(Looper.getMainLooper()).idle();
			// The sleep gives background work time to post results before the looper is idled
			// again.
			Thread.sleep(500);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// If twenty taps still show no bubble, until keeps waiting and then fails with "bubble".
		until("bubble", shown);
		return ShadowDialog.getLatestDialog();
	}

	// ---- the host's part

	static void until(String what, BooleanSupplier c) throws InterruptedException {
		// The condition is tested before any sleep, so a condition already true returns at once.
		// Otherwise the loop polls every 50 ms and fails after 20 seconds, naming what it waited
		// for.
		long end = System.currentTimeMillis() + 20000;
		while (!c.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				fail("timed out waiting for " + what);
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** The next activity that from started; from records it in the instrumentation it was made with. */
	static Intent started(Activity from, Class<?> cls) throws InterruptedException {
		// Robolectric's shadow of the activity's instrumentation records starts in order;
		// getNextStartedActivity removes one per call, so each start is read only once.
		Object starts = Shadow.extract(ReflectionHelpers.getField(from, "mInstrumentation"));
		Intent[] next = new Intent[1];
		until(cls.getSimpleName() + " started",
				() -> (next[0] = ReflectionHelpers.callInstanceMethod(starts, "getNextStartedActivity")) != null);
		// A start of another class recorded first fails here rather than being skipped.
		assertEquals(cls.getName(), next[0].getComponent().getClassName());
		return next[0];
	}

	static <T extends Activity> T open(Activity from, Class<T> cls) throws InterruptedException {
		// The activity is built from the recorded intent and taken through create, start, resume
		// and visible, so views and adapters exist on return.
		return Robolectric.buildActivity(cls, started(from, cls)).setup().visible().get();
	}

	/** A TabActivity whose first tab's activity is made in its onCreate, as Android's TabHost does. */
	static <T extends TabActivity> T openTabbed(Activity from, Class<T> cls) throws Exception {
		// Only onCreate runs first, then the first tab's activity is built, and only then does the
		// host go on through start, postCreate and resume.
		ActivityController<T> c = Robolectric.buildActivity(cls, started(from, cls)).create();
		tab(c.get());
		return c.start().postCreate(null).resume().visible().get();
	}

	/** Robolectric's TabHost starts no activity: start the current tab's one from its intent. */
	static Activity tab(TabActivity host) throws Exception {
		Intent i = shadowOf(shadowOf(host.getTabHost()).getCurrentTabSpec()).getContentAsIntent();
		// The tab's class is loaded from the intent's component name and the activity is taken
		// through its full setup.
		return Robolectric.buildActivity(Class.forName(i.getComponent().getClassName()).asSubclass(Activity.class), i).setup().get();
	}

	/**
	 * Holds the replies after the ship's companies (259) until the info screen is open, as on a
	 * device, where the screen has started before the ship's AIS (20737) comes back.
	 */
	static CountDownLatch holdAfterCompanies() {
		CountDownLatch shown = new CountDownLatch(1);
		// Reply 259's handlers run on the thread delivering it, so blocking here holds back that
		// thread until countDown, or for at most 20 seconds.
		Network.GetInstance().RegisterHandler(259, (CommonInterface) (id, json) -> {
			try {
				shown.await(20, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				// Resets the interrupt flag that the caught exception cleared, so the delivering
				// thread can still see it.
				Thread.currentThread().interrupt();
			}
		});
		return shown;
	}

	// ---- reading the screens

	static String located(List<Marker> markers) {
		// Only the first marker is read, so callers that need a single ship also check the list's
		// size; an empty list gives null.
		return markers.isEmpty() ? null : ((BlmAis) markers.get(0).userData).getId();
	}

	static <T extends View> T find(View v, Class<T> cls) {
		// The search is depth-first in child order and returns the first match, or null if none is
		// found.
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
		// Each call builds a new row view without a convertView, so it shows the adapter's current
		// data rather than what is on screen.
		return list.getAdapter().getView(pos, null, list);
	}

	static String text(View root, int id) {
		TextView t = (TextView) root.findViewById(id);
		// A missing view reads as "", so ids that one row layout lacks do not throw.
		return t == null ? "" : t.getText().toString();
	}

	static String texts(View root, int... ids) {
		StringBuilder s = new StringBuilder();
		for (int id : ids)
			s.append(s.length() > 0 ? " " : "").append(text(root, id));
		return s.toString();
	}

	static List<Object> items(android.widget.Adapter adapter) {
		List<Object> items = new java.util.ArrayList<>();
		for (int i = 0; i < adapter.getCount(); i++)
			items.add(adapter.getItem(i));
		return items;
	}

	/** The rows' texts, "|" after each row. */
	static String rows(ListView list, int... ids) {
		StringBuilder s = new StringBuilder();
		// A list with no adapter yet reads as "".
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++)
			s.append(texts(row(list, i), ids)).append('|');
		return s.toString();
	}

	/** The width of the picture an ImageView shows (0 for none). */
	static int width(ImageView view) {
		// A drawable that is not a BitmapDrawable, or no drawable at all, counts as width 0.
		return view.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth() : 0;
	}
}
