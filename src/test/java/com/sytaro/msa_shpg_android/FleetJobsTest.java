package com.sytaro.msa_shpg_android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.renvibex.android.model.impls.BlmUserManager;

@RunWith(RobolectricTestRunner.class)
public class FleetJobsTest {

	static void until(String what, BooleanSupplier c) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (c.getAsBoolean()) return;
			if (System.currentTimeMillis() > end) fail("timed out: " + what);
			Thread.sleep(50);
		}
	}

	static <T extends Activity> T open(Activity from, Class<T> cls) {
		Intent next = shadowOf(from).getNextStartedActivity();
		assertNotNull("nothing started", next);
		assertEquals(cls.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(cls, next).setup().visible().get();
	}

	static Activity startLoggedIn() throws Exception {
		long t0 = System.currentTimeMillis();
		Activity main = HostLauncher.launch();
		until("device login", () -> BlmUserManager.instance().IsLogin());
		System.out.println("launch " + (System.currentTimeMillis() - t0));
		main.findViewById(R.id.btn_fleet).performClick();
		LoginActivity login = open(main, LoginActivity.class);
		((EditText) login.findViewById(R.id.login_name)).setText("captain");
		((EditText) login.findViewById(R.id.login_pwd)).setText("secret1");
		login.findViewById(R.id.login_btn).performClick();
		until("login", () -> login.isFinishing() && FleetItem.instance().static_fleetslist.size() == 2);
		System.out.println("login " + (System.currentTimeMillis() - t0) + " dyn " + FleetItem.instance().dynamic_fleetslist.size());
		return main;
	}

	@Test
	@Config(qualifiers = "w1280dp-h800dp-xlarge-land")
	public void tablet() throws Exception {
		MainActivity main = (MainActivity) startLoggedIn();
		main.findViewById(R.id.btn_fleet).performClick();
		until("x", () -> main.fleetsListView != null && main.fleetsListView.getCount() == 2);
	}

	@Test
	@Config(qualifiers = "w360dp-h640dp-normal-port")
	public void phone() throws Exception {
		Activity main = startLoggedIn();
		main.findViewById(R.id.btn_fleet).performClick();
		PhoneFleetManageActivity f = open(main, PhoneFleetManageActivity.class);
		until("x", () -> f.fleetsListView.getCount() == 2);
	}
}
