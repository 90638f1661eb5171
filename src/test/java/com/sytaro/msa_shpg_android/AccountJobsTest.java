package com.sytaro.msa_shpg_android;

import static com.sytaro.msa_shpg_android.SearchAndInfoTest.holdAfterCompanies;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.renvibex.android.model.impls.BlmUserManager;
import com.sytaro.msa_shpg_android.tools.MD5;

/**
 * The account jobs on a phone, from one start (one start per JVM): update check with a newer version on the
 * server, login errors, register, reset password, login with the saved settings, the satellite gate, exit.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-normal-port")
public class AccountJobsTest {

	/**
	 * Polls every 50 ms for up to 20 s, idling the main looper each round so posted callbacks run
	 * while background work finishes.
	 */
	static void until(String what, BooleanSupplier c) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (!c.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				fail("timed out: " + what);
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/**
	 * Checks the started intent's target, then builds the screen through setup and visible, as the
	 * host would start it.
	 */
	static <T extends Activity> T open(Intent next, Class<T> cls) {
		assertNotNull("nothing started", next);
		assertEquals(cls.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(cls, next).setup().visible().get();
	}

	static String latestMessage() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// A dismissed dialog counts as no message, so a dialog that was already handled never
		// matches again.
		return d == null || !d.isShowing() ? null : String.valueOf(shadowOf(d).getMessage());
	}

	static void untilMessage(Activity a, int res) throws InterruptedException {
		String want = a.getString(res);
		until("message: " + want, () -> want.equals(latestMessage()));
		// Dismissed so that the next wait cannot match this same dialog.
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
	}

	static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/** Waits for the next screen started from the activity (or from the service) and builds it, as the host does. */
	static <T extends Activity> T next(Activity from, Class<T> cls) throws InterruptedException {
		Intent[] next = new Intent[1];
		// getNextStartedActivity removes the intent it returns, so it is kept from the same call
		// that found it.
		until(cls.getSimpleName(), () -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
		return open(next[0], cls);
	}

	/** The gate closed the ship info screen and asks to buy: OK opens PayActivity with the fee; the order goes to the payment stand-in, which answers unpaid. */
	static void buyUnpaid(Activity main, Activity info) throws Exception {
		String title = main.getString(R.string.satellite_title);
		until("purchase dialog", () -> {
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			return d != null && d.isShowing() && title.equals(String.valueOf(shadowOf(d).getTitle()));
		});
		assertTrue("ship info closed by the gate", info.isFinishing());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		PayActivity pay = next(main, PayActivity.class);
		// The fee appears only after the price is loaded, hence the wait.
		until("fee", () -> ((TextView) pay.findViewById(R.id.price)).getText().toString().contains("180.00"));
		pay.findViewById(R.id.buy).performClick();
		untilMessage(pay, R.string.remote_call_failed);
		// An order number exists even though the payment answer was a failure.
		assertNotNull("order number", BlmUserManager.instance().getGenOrderNo());
		assertFalse(pay.mpDialog.isShowing());
		pay.finish();
	}

	/** The screen started for a result (taken off both of the host's lists). */
	static ShadowActivity.IntentForResult forResult(Activity from) {
		ShadowActivity.IntentForResult req = shadowOf(from).getNextStartedActivityForResult();
		// Both lists hold the request; taking it from the plain list too keeps later calls to next
		// from picking it up.
		assertSame(req.intent, shadowOf(from).getNextStartedActivity());
		return req;
	}

	static String captcha(Activity a) {
		View v = a.findViewById(R.id.verifycode);
		// The view is drawn onto an off-screen 200x80 bitmap before its private field vcode is
		// read.
		v.draw(new Canvas(Bitmap.createBitmap(200, 80, Bitmap.Config.ARGB_8888)));
		return ReflectionHelpers.getField(v, "vcode");
	}

	@Test
	public void accountJobsOnPhone() throws Exception {
		// Set before the launch so the update check sees a newer version.
		System.setProperty("stub.version", "newer");
		Activity main = HostLauncher.launch();
		assertTrue(main instanceof PhoneMainActivity);
		// Order matters: loginErrors picks the busy status that loginSaved expects saved as 1, and
		// register leaves "mate" in the name field, so later steps retype "captain".
		update(main);
		LoginActivity login = loginErrors(main);
		register(login);
		resetPassword(login);
		loginSaved(login);
		satelliteGate(main);
		exit(main);
	}

	/** A newer version on the server: the dialog offers it, OK downloads the file and starts its install. */
	private void update(Activity main) throws Exception {
		// The trailing space separates the title from the offered version.
		String title = main.getString(R.string.new_version) + " ";
		until("update dialog", () -> {
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			return d != null && d.isShowing() && String.valueOf(shadowOf(d).getTitle()).startsWith(title);
		});
		AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
		// The offered version must differ from the installed one.
		assertFalse(String.valueOf(shadowOf(dlg).getTitle()).endsWith(main.getPackageManager()
				.getPackageInfo(main.getPackageName(), 0).versionName));
		dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// peek leaves the intent in place; the next line takes it.
		until("install started", () -> shadowOf(main).peekNextStartedActivity() != null);
		Intent install = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		File apk = new File(install.getData().getPath());
		assertEquals("MSA_Shipping.apk", apk.getName());
		assertTrue(apk.length() > 0);
		assertEquals(main.getString(R.string.download_complete), ShadowToast.getTextOfLatestToast());
	}

	/** Wrong password and unregistered name show their messages; the status picker sets the status. */
	private LoginActivity loginErrors(Activity main) throws Exception {
		main.findViewById(R.id.btn_fleet).performClick();
		LoginActivity login = open(shadowOf(main).getNextStartedActivity(), LoginActivity.class);

		// Nothing is typed yet, so the name tip comes first.
		login.findViewById(R.id.login_btn).performClick();
		untilMessage(login, R.string.name_tip);

		type(login, R.id.login_name, "captain");
		type(login, R.id.login_pwd, "wrong");
		login.findViewById(R.id.login_btn).performClick();
		untilMessage(login, R.string.failed_login);
		assertFalse(BlmUserManager.instance().IsLogin());

		type(login, R.id.login_name, "nobody");
		type(login, R.id.login_pwd, "secret1");
		login.findViewById(R.id.login_btn).performClick();
		untilMessage(login, R.string.unregister_tip);

		login.findViewById(R.id.login_setting).performClick();
		Dialog status = ShadowDialog.getLatestDialog();
		status.findViewById(R.id.busy).performClick();
		assertFalse(status.isShowing());
		return login;
	}

	/** Register: empty fields show their tips, the terms box gates the button, taken name or email show their messages, success returns the name. */
	private void register(LoginActivity login) throws Exception {
		login.findViewById(R.id.login2reg).performClick();
		RegisterActivity reg = open(forResult(login).intent, RegisterActivity.class);
		View btn = reg.findViewById(R.id.reg_btn);
		// The register button is not clickable until the terms box is checked.
		assertFalse("terms not accepted", btn.isClickable());
		((CheckBox) reg.findViewById(R.id.clause_chk)).performClick();
		assertTrue(btn.isClickable());

		type(reg, R.id.reg_name, "");
		btn.performClick();
		untilMessage(reg, R.string.name_tip);
		type(reg, R.id.reg_name, "captain");
		btn.performClick();
		untilMessage(reg, R.string.pwd_tip);
		type(reg, R.id.reg_pwd, "pw1");
		type(reg, R.id.email_reg, "");
		btn.performClick();
		untilMessage(reg, R.string.email_tip);
		type(reg, R.id.email_reg, "new@example.com");
		btn.performClick();
		// "captain" already exists on the server.
		untilMessage(reg, R.string.duplicate_name);
		type(reg, R.id.reg_name, "mate");
		type(reg, R.id.email_reg, "captain@example.com");
		btn.performClick();
		// A new name with a taken address gives the email message.
		untilMessage(reg, R.string.duplicate_email);
		type(reg, R.id.email_reg, "mate@example.com");
		btn.performClick();
		returnTo(login, reg, R.string.register_success);
		assertEquals("mate", ((EditText) login.findViewById(R.id.login_name)).getText().toString());
	}

	/** Reset password: a wrong captcha and a wrong address are refused; by email, then by phone with the area code from the server. */
	private void resetPassword(LoginActivity login) throws Exception {
		type(login, R.id.login_name, "captain");
		ResetpwdActivity reset = openReset(login);
		assertEquals("captain", ((EditText) reset.findViewById(R.id.repwd_name)).getText().toString());
		type(reset, R.id.phonemail_repwd, "captain@example.com");
		// Draws a code first so that the "x" typed next is a wrong code rather than none.
		captcha(reset);
		type(reset, R.id.vcode_repwd, "x");
		reset.findViewById(R.id.repwd_btn).performClick();
		untilMessage(reset, R.string.error_vcode_tip);
		type(reset, R.id.phonemail_repwd, "other@example.com");
		// The code is right this time but the address is not the account's, so the account
		// mismatch message is shown.
		type(reset, R.id.vcode_repwd, captcha(reset));
		reset.findViewById(R.id.repwd_btn).performClick();
		untilMessage(reset, R.string.unmatch_account);
		type(reset, R.id.phonemail_repwd, "captain@example.com");
		type(reset, R.id.vcode_repwd, captcha(reset));
		reset.findViewById(R.id.repwd_btn).performClick();
		returnTo(login, reset, R.string.resetpwd_succ2);

		ResetpwdActivity byPhone = openReset(login);
		// email mode, on opening and when switched back to: the field takes an address as text
		int email = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
		assertEquals(email, ((EditText) byPhone.findViewById(R.id.phonemail_repwd)).getInputType());
		((CheckBox) byPhone.findViewById(R.id.switch_repwd)).performClick();
		until("area code", () -> "+86".equals(((EditText) byPhone.findViewById(R.id.areacode_text)).getText().toString()));
		((CheckBox) byPhone.findViewById(R.id.switch_repwd)).performClick();
		assertEquals(email, ((EditText) byPhone.findViewById(R.id.phonemail_repwd)).getInputType());
		((CheckBox) byPhone.findViewById(R.id.switch_repwd)).performClick();
		type(byPhone, R.id.phonemail_repwd, "13800000000");
		type(byPhone, R.id.vcode_repwd, captcha(byPhone));
		byPhone.findViewById(R.id.repwd_btn).performClick();
		returnTo(login, byPhone, R.string.resetpwd_succ3);
	}

	private static ResetpwdActivity openReset(LoginActivity login) {
		login.findViewById(R.id.login2reset).performClick();
		ResetpwdActivity reset = open(forResult(login).intent, ResetpwdActivity.class);
		return reset;
	}

	/** The screen finishes with a result; the host hands it to the login screen, which shows the message. */
	static void returnTo(LoginActivity login, Activity from, int message) throws InterruptedException {
		until(from.getClass().getSimpleName() + " done", from::isFinishing);
		// Robolectric does not deliver results to the caller; this hands over the finished
		// screen's result code and data as the host would.
		shadowOf(login).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
		untilMessage(login, message);
	}

	/** Login with remember password and auto login: the account and the chosen status are saved for the next start. */
	private void loginSaved(LoginActivity login) throws Exception {
		type(login, R.id.login_name, "captain");
		type(login, R.id.login_pwd, "secret1");
		// Both boxes start checked, so this login saves the account and turns on auto login.
		assertTrue(((CheckBox) login.findViewById(R.id.rempwd_chk)).isChecked());
		assertTrue(((CheckBox) login.findViewById(R.id.autologin_chk)).isChecked());
		login.findViewById(R.id.login_btn).performClick();
		until("logged in", login::isFinishing);
		assertTrue(BlmUserManager.instance().IsLogin());
		assertFalse(BlmUserManager.instance().IsDefaultLogin(BlmService.Imei));
		SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(login);
		assertEquals("captain", p.getString(login.getString(R.string.pref_name_key), ""));
		// The password is stored as its MD5 hash.
		assertEquals(MD5.md5s("secret1"), p.getString(login.getString(R.string.pref_pwd_key), ""));
		assertTrue(p.getBoolean(login.getString(R.string.pref_auto_key), false));
		// 1 is the busy status picked in loginErrors.
		assertEquals(1, p.getInt(login.getString(R.string.pref_status_key), 0));
	}

	/** A satellite ship found by the search: its info screen is closed by the gate, and buying ends unpaid. */
	private void satelliteGate(Activity main) throws Exception {
		main.findViewById(R.id.btn_search).performClick();
		PhoneSearchActivity search = next(main, PhoneSearchActivity.class);
		AutoCompleteTextView input = (AutoCompleteTextView) search.findViewById(R.id.autocomplete_query);
		input.setText("atlantic");
		input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		PhoneQueryResultActivity result = next(main, PhoneQueryResultActivity.class);
		ListView list = (ListView) result.findViewById(R.id.listView1);
		until("rows", () -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		// Taken before the click and released only once the info screen is built.
		CountDownLatch shown = holdAfterCompanies();
		result.findViewById(R.id.Button4).performClick();
		PhoneShipInfoActivity info = next(main, PhoneShipInfoActivity.class);
		shown.countDown();
		buyUnpaid(main, info);
	}

	/** Back twice leaves the app and stops the service. */
	private void exit(Activity main) throws Exception {
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		// The first back press only shows the exit toast.
		assertEquals(main.getString(R.string.exit), ShadowToast.getTextOfLatestToast());
		assertFalse(main.isFinishing());
		// Taken while the app still runs, before the second back press.
		BlmService service = BlmService.instance();
		main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertTrue(main.isFinishing());
		assertTrue(shadowOf(service).isStoppedBySelf());
	}
}
