package com.sytaro.msa_shpg_android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import android.app.Activity;
import android.os.Looper;

import com.renvinor.MapView;
import com.sytaro.msa_shpg_android.overlays.BLMMapOperation;

@RunWith(RobolectricTestRunner.class)
public class MapJobsTest {

	private static void idle() throws InterruptedException {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		Thread.sleep(50);
	}

	private static void waitFor(String what, BooleanSupplier done) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out: " + what, System.currentTimeMillis() < end);
			idle();
		}
	}

	@Test
	@Config(qualifiers = "w1280dp-h800dp-xlarge-land")
	public void probeTablet() throws Exception {
		MainActivity main = (MainActivity) HostLauncher.launch();
		MapView mapView = (MapView) main.findViewById(R.id.mapView);
		BLMMapOperation map = main.getBlmMapController();
		System.out.println("PROBE size " + mapView.getWidth() + "x" + mapView.getHeight() + " zoom " + map.getZoom()
				+ " center " + map.getCenter().getLon() + "," + map.getCenter().getLat() + " tilt " + map.getTilt());
		map.setCenter_Zoom(121.5, 31.2, 8);
		for (int i = 0; i < 100; i++) idle();
		System.out.println("PROBE ships " + map.getAllDrawnShips().size() + " visible "
				+ map.getShipLayer().getVisibleElements());
	}
}
