/*
 * Starts the app once through HostLauncher on a 1280dp by 800dp landscape xlarge screen and checks
 * what it opened; native graphics mode lets the screenshot hold drawn pixels.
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

/** The start as a tablet: LauncherActivity opens MainActivity, connected and logged in with the device account. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-xlarge-land")
public class StartTabletTest {

	@Test
	public void opensMainScreenLoggedInWithDeviceAccount() throws Exception {
		Activity main = HostLauncher.launch();
		assertEquals(MainActivity.class, main.getClass());
		assertFalse(LauncherActivity.isPhone);
		// launch returns after its 20-second limit even if the server is not connected or the
		// login failed, so a timed-out start fails here.
		assertEquals(0, BlmService.instance().CONN_SERVER_STATUS);
		assertTrue(BlmUserManager.instance().IsDefaultLogin(BlmService.Imei));
		assertNotNull(main.findViewById(R.id.mapView));
		HostLauncher.screenshot(main, "start-tablet.png");
	}
}
