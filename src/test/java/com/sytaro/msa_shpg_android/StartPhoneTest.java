/*
 * Starts the app once through HostLauncher on a 360dp by 640dp portrait screen and checks what it
 * opened; native graphics mode lets the screenshot hold drawn pixels.
 */
package com.sytaro.msa_shpg_android;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import android.app.Activity;

import com.renvibex.android.model.impls.BlmUserManager;

/** The start as a phone: LauncherActivity opens PhoneMainActivity, connected and logged in with the device account. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-normal-port")
public class StartPhoneTest {

	@Test
	public void opensMainScreenLoggedInWithDeviceAccount() throws Exception {
		Activity main = HostLauncher.launch();
		assertEquals(PhoneMainActivity.class, main.getClass());
		assertTrue(LauncherActivity.isPhone);
		// launch gives up after 20 seconds and returns whatever activity is current, so these
		// checks catch a start that never connected or logged in.
		assertEquals(0, BlmService.instance().CONN_SERVER_STATUS);
		assertTrue(BlmUserManager.instance().IsDefaultLogin(BlmService.Imei));
		assertNotNull(main.findViewById(R.id.mapView));
		HostLauncher.screenshot(main, "start-phone.png");
	}
}
