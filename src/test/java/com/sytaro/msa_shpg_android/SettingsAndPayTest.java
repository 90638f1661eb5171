package com.sytaro.msa_shpg_android;

import static com.sytaro.msa_shpg_android.SearchAndInfoTest.bubble;
import static com.sytaro.msa_shpg_android.SearchAndInfoTest.find;
import static com.sytaro.msa_shpg_android.SearchAndInfoTest.holdAfterCompanies;
import static com.sytaro.msa_shpg_android.AccountJobsTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.renvibex.android.model.consts.SEARCHOBJ_TYPE;
import com.renvibex.android.model.impls.BlmUserManager;
import com.renvibex.android.model.types.BlmAis;
import com.sytaro.msa_shpg_android.model.BlmUser;
import com.sytaro.msa_shpg_android.tools.MD5;

/**
 * Settings, units in ship info, the satellite gate and payment on a tablet, from one start (one start per
 * JVM) with the account a previous run saved: it logs in by itself; the server's version is the app's own.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-xlarge-land")
public class SettingsAndPayTest {

	@Test
	public void settingsAndPayOnTablet() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// The saved account is written before the launch, so it is in place when the app starts;
		// the password goes in as MD5.md5s of the plain text, with both save and auto on.
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putString(app.getString(R.string.pref_name_key), "captain")
				.putString(app.getString(R.string.pref_pwd_key), MD5.md5s("secret1"))
				.putBoolean(app.getString(R.string.pref_save_key), true)
				.putBoolean(app.getString(R.string.pref_auto_key), true).commit();
		// HostLauncher.launch allows one start per JVM, so this whole run stays in this one test
		// method.
		MainActivity main = (MainActivity) HostLauncher.launch();
		// The start tests assert true here for the device account; false shows the login used the
		// saved name instead.
		assertFalse("saved account logged in", BlmUserManager.instance().IsDefaultLogin(BlmService.Imei));
		// The update reply comes later; without this wait the null dialog check below would pass
		// before any reply. The stub server sends the app's own version unless -Dstub.version says
		// otherwise.
		until("update reply", () -> BlmUserManager.instance().getLatestVersion() != null);
		assertNull("same version: no update dialog", ShadowAlertDialog.getLatestAlertDialog());

		// Order counts: settings turns remember_search off and picks the units that
		// unitsInShipInfo checks, and exit stops the service, so it goes last.
		settings(main);
		unitsInShipInfo(main);
		satelliteGate(main);
		exit(main);
	}

	/** Settings: account rows from the user info; remember, AIS and unit choices reach the config the app reads. */
	private void settings(MainActivity main) throws Exception {
		main.findViewById(R.id.btn_setting).performClick();
		SettingsTabs tabs = open(shadowOf(main).getNextStartedActivity(), SettingsTabs.class);
		// the two-pane fragments named in pref_headers bind through the config manager too; the list values
		// they store, strings, read back as numbers
		Robolectric.buildActivity(Activity.class).setup().get().getFragmentManager().beginTransaction()
				.add(new SettingsGeneralActivity.AisPreferenceFragment(), "ais")
				.add(new SettingsUnitActivity.UnitSyncPreferenceFragment(), "unit").commitNow();
		// These read the first state of the list values, before the choices below change them.
		assertEquals(24, SettingsGeneralActivity.traceTimeSettings(tabs));
		assertEquals(100, SettingsActivity.freshTimeSettings(tabs));
		assertEquals(0, SettingsUnitActivity.speedSettings(tabs));
		// Robolectric's TabActivity does not host the tabs: build each tab's activity as the tab host does
		until("user info", () -> "13800000000".equals(((BlmUser) app()).getDetail().getM_userTel()));
		// Built only after the user info has come, since the account rows below are checked
		// against it.
		SettingsGeneralActivity general = open(new Intent(tabs, SettingsGeneralActivity.class), SettingsGeneralActivity.class);
		assertEquals("captain", general.findPreference("account_username").getSummary());
		assertEquals("captain@example.com", general.findPreference("account_email").getSummary());
		assertEquals("13800000000", general.findPreference("account_tel").getSummary());

		// Each click flips a checkbox: one click takes remember_search and remember_map to "0",
		// and ais_showonlyfleet is clicked twice to see both "1" and "0".
		clickPreference(general, "remember_search");
		assertEquals("0", BlmService.configManager.getConfig("remember_search"));
		clickPreference(general, "remember_map");
		assertEquals("0", BlmService.configManager.getConfig("remember_map"));
		clickPreference(general, "ais_showonlyfleet");
		assertEquals("1", BlmService.configManager.getConfig("ais_showonlyfleet"));
		clickPreference(general, "ais_showonlyfleet");
		assertEquals("0", BlmService.configManager.getConfig("ais_showonlyfleet"));
		choose(general, "aistrace", "48");
		assertEquals("48", BlmService.configManager.getConfig("aistrace"));
		choose(general, "aisrefresh", "30");
		assertEquals("30", BlmService.configManager.getConfig("aisrefresh"));

		// Weight 1 and speed 1 are what unitsInShipInfo expects as " lt" and " kph"; here only the
		// weight is checked in the config.
		SettingsUnitActivity unit = open(new Intent(tabs, SettingsUnitActivity.class), SettingsUnitActivity.class);
		choose(unit, "unitweight", "1");
		choose(unit, "unitspeed", "1");
		assertEquals("1", BlmService.configManager.getConfig("unitweight"));
	}

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/**
	 * Finds the row by key, not by position, since the list may hold other rows too; fails the
	 * test when no shown row has the key.
	 */
	static void clickPreference(PreferenceActivity a, String key) {
		ListView list = a.getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (list.getAdapter().getItem(i) instanceof Preference
					&& key.equals(((Preference) list.getAdapter().getItem(i)).getKey())) {
				list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
				return;
			}
		fail("no preference " + key);
	}

	/** Picks a value of a list preference in its dialog. */
	static void choose(PreferenceActivity a, String key, String value) {
		clickPreference(a, key);
		android.preference.ListPreference p = (android.preference.ListPreference) a.findPreference(key);
		// Takes the latest dialog, so nothing may open another dialog between the click above and
		// here.
		ListView items = ShadowAlertDialog.getLatestAlertDialog().getListView();
		// The value must be one of the preference's entry values; otherwise the index is -1.
		int i = p.findIndexOfValue(value);
		items.performItemClick(items.getAdapter().getView(i, null, items), i, i);
		// the preference closes its dialog with a post to the dialog's view, which Robolectric leaves unrun
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		// Runs the main looper's pending work, so what the dismissal set off is done before the
		// value is checked.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(value, p.getValue());
	}

	/** Searches a ship by MMSI in the action bar, locates it from the result list and taps it on the map: returns the bubble. */
	static ShipDlg findShipOnMap(MainActivity main, String mmsi) throws Exception {
		// Clicking item 99 must leave MainActivity.popmenu set, as the next line reads its
		// content.
		shadowOf(main).clickMenuItem(99);
		MainActivity.popmenu.getContentView().findViewById(R.id.ship).performClick();
		AutoCompleteTextView input = find(main.getWindow().getDecorView(), AutoCompleteTextView.class);
		input.setText(mmsi);
		input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		// The menu popup may still be the latest one, so the wait is for another popup that is
		// showing.
		until("result popup", () -> shadowOf(app()).getLatestPopupWindow() != null
				&& shadowOf(app()).getLatestPopupWindow() != MainActivity.popmenu
				&& shadowOf(app()).getLatestPopupWindow().isShowing());
		PopupWindow pop = shadowOf(app()).getLatestPopupWindow();
		ListView list = (ListView) pop.getContentView().findViewById(R.id.result_list);
		// Taps the first result, so the MMSI must bring the wanted ship to the top.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		// Every element on the locate layer is taken to carry a BlmAis as userData; the wait ends
		// when one has this MMSI.
		until("located " + mmsi, () -> main.getBlmMapController().getLocateShipLayer().getVisibleElements().stream()
				.anyMatch(e -> mmsi.equals(((BlmAis) e.userData).getId())));
		return (ShipDlg) bubble(main);
	}

	/** Opens ship info from the bubble, the screen starting before the ship's AIS comes back. */
	static ShipInfoActivity openShipInfo(MainActivity main, ShipDlg bubble) throws Exception {
		// The latch is released only once ship info has been started, so the screen opens while
		// the ship's AIS reply is still held.
		CountDownLatch shown = holdAfterCompanies();
		bubble.findViewById(R.id.bubble_moreinfo).performClick();
		ShipInfoActivity info = next(main, ShipInfoActivity.class);
		shown.countDown();
		return info;
	}

	/** The chosen units show in ship info; the search was not remembered. */
	private void unitsInShipInfo(MainActivity main) throws Exception {
		ShipInfoActivity info = openShipInfo(main, findShipOnMap(main, "413000101"));
		String dwt = ((TextView) info.findViewById(R.id.DWT_value)).getText().toString();
		String speed = ((TextView) info.findViewById(R.id.speed_value)).getText().toString();
		assertTrue(dwt, dwt.endsWith(" lt"));
		assertTrue(speed, speed.endsWith(" kph"));
		info.finish();
		ArrayList<String> history = new ArrayList<String>();
		// remember_search was set to "0" in settings, so this search must not be in the ship
		// history.
		BlmService.searcher.loadAllHistory(SEARCHOBJ_TYPE.SEARCHOBJ_SHIP, history);
		assertFalse(history.toString(), history.contains("413000101"));
	}

	/** Satellite ships without the right: the gate asks to buy, payment ends unpaid, and the gate stays for the next one. */
	private void satelliteGate(MainActivity main) throws Exception {
		// PaymentStandIn answers unpaid unless a test calls setPaidForTest(true), so this purchase
		// ends unpaid.
		buyUnpaid(main, openShipInfo(main, findShipOnMap(main, "477000808")));
		ShipInfoActivity info = openShipInfo(main, findShipOnMap(main, "636000909"));
		String title = main.getString(R.string.satellite_title);
		// With nothing paid, the second satellite ship must bring the purchase dialog up again,
		// shown and with the satellite title.
		until("purchase dialog again", () -> title.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()))
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertTrue(info.isFinishing());
		assertEquals(0, ((BlmUser) app()).getAuth().getM_nViewSat());
	}

	/** Back twice leaves the tablet's main screen and stops the service. */
	private void exit(MainActivity main) {
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		// Taken before the backs, so the check below is on the service that was running.
		BlmService service = BlmService.instance();
		main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertFalse(main.isFinishing());
		main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertTrue(main.isFinishing());
		assertTrue(shadowOf(service).isStoppedBySelf());
	}
}
