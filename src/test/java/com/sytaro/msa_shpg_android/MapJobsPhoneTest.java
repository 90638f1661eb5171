/*
 * Runs the shared jobs of MapJobsTest on a phone-sized screen, using the same static fields (main,
 * mapView, map, first) through the static import. Each test forwards to the shared job and passes
 * the phone's info activities or its handler where the jobs need one.
 */
package com.sytaro.msa_shpg_android;

import static com.sytaro.msa_shpg_android.MapJobsTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import com.sytaro.msa_shpg_android.renvinorMap.YahooMapLayer;

/** The map jobs of MapJobsTest on the phone's main screen (PhoneMainActivity). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-normal-port")
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MapJobsPhoneTest {

	@Before
	public void start() throws Exception {
		// Launches only once per JVM; use points the shared fields at the launched screen.
		if (first == null)
			use(first = HostLauncher.launch());
	}

	@Test
	public void job1_mapScreen() throws Exception {
		mapScreen();
	}

	@Test
	public void job2_shipsInView() throws Exception {
		shipsInView();
	}

	@Test
	public void job2b_zoomThresholdsAndEmptyBox() throws Exception {
		zoomThresholdsAndEmptyBox();
	}

	@Test
	public void job3_tapShipThenTrack() throws Exception {
		tapShipThenTrack(PhoneShipInfoActivity.class);
	}

	@Test
	public void job4_tapTrackPointAndPort() throws Exception {
		tapTrackPointAndPort(PhonePortInfoActivity.class);
	}

	@Test
	public void job5_fleetOnly() throws Exception {
		// fleetOnly sends message 1004 to this handler after each change of the setting.
		fleetOnly(PhoneMainActivity.getHandler());
	}

	/** The phone leaves the process on exit (System.exit), so only the restore at the start is run. */
	@Test
	public void job6_savedMapRestoredAtStart() throws Exception {
		// The saved values are written before the new activity is built, so they are read when it
		// is created.
		BlmService.configManager.setConfig("remember_map_type", "3");
		BlmService.configManager.setConfig("remember_map_zoom", "6.0");
		BlmService.configManager.setConfig("remember_map_center_x", "4.4");
		BlmService.configManager.setConfig("remember_map_center_y", "51.9");
		BlmService.configManager.setConfig("remember_map_rotation", "20.0");
		BlmService.configManager.setConfig("remember_map_tilt", "60.0");
		// Builds a fresh phone screen and re-points the shared fields at it.
		use(Robolectric.buildActivity(PhoneMainActivity.class).setup().visible().get());
		assertEquals(3, ((PhoneMainActivity) main).getCurrMapType());
		// Map type 3 gives the YahooMapLayer base layer.
		assertTrue(mapView.getLayers().getBaseLayer() instanceof YahooMapLayer);
		assertEquals(6f, map.getZoom(), 0.01f);
		assertEquals(4.4, map.getCenter().getLon(), 1e-4);
		assertEquals(51.9, map.getCenter().getLat(), 1e-4);
		assertEquals(20f, mapView.getRotation(), 0.01f);
		assertEquals(60f, map.getTilt(), 0.01f);
	}
}
