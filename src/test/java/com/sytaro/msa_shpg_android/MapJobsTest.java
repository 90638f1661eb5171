package com.sytaro.msa_shpg_android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import android.app.Activity;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.renvibex.android.model.impls.BlmAisManagerImplement;
import com.renvibex.android.model.interfaces.CommonInterface;
import com.renvibex.android.model.types.BlmAis;
import com.renvibex.android.model.types.PortObject;
import com.renvibex.android.network.Network;
import com.renvinor.MapView;
import com.renvinor.components.Components;
import com.renvinor.components.MapPos;
import com.renvinor.geometry.VectorElement;
import com.renvinor.layers.Layer;
import com.renvinor.rasterlayers.RasterLayer;
import com.renvinor.style.MarkerStyle;
import com.renvinor.vectorlayers.GeometryLayer;
import com.renvinor.vectorlayers.TextLayer;
import com.renvinor.vectorlayers.VectorLayer;
import com.sytaro.msa_shpg_android.overlays.BLMMapOperation;
import com.sytaro.msa_shpg_android.renvinorMap.GoogleMapLayer;
import com.sytaro.msa_shpg_android.renvinorMap.QuadKeyLayer;

import stubserver.StubServer;

/**
 * Map jobs on the tablet's main screen (MainActivity), on the stand-in's data, through the
 * screen's buttons and taps on the map view. One start per JVM: the tests share it, in name order.
 * MapJobsPhoneTest runs the same jobs on the phone.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-xlarge-land")
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MapJobsTest {
	/** DONGFANG STAR off Shanghai: type 70, heading 264, so icon ais_7_270; 2 ships off Singapore. */
	static final String SHANGHAI_SHIP = "413000101";

	/**
	 * Shared by the tests and, through the static import, by MapJobsPhoneTest; use sets main,
	 * mapView and map together.
	 */
	static Activity main;
	static MapView mapView;
	static BLMMapOperation map;
	static Activity first;

	@Before
	public void start() throws Exception {
		if (first == null)
			use(first = HostLauncher.launch());
	}

	static void use(Activity activity) {
		main = activity;
		mapView = (MapView) main.findViewById(R.id.mapView);
		// Only MainActivity and PhoneMainActivity are handled; any other activity fails with a
		// ClassCastException.
		map = main instanceof MainActivity ? ((MainActivity) main).getBlmMapController()
				: ((PhoneMainActivity) main).getBlmMapController();
	}

	static void idle() throws InterruptedException {
		// Moves the main looper's clock 100 ms so delayed posts run, then sleeps so background
		// threads progress.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		Thread.sleep(50);
	}

	static void waitFor(String what, BooleanSupplier done) throws Exception {
		// The condition is checked before idling, so one already true returns at once; the limit
		// is 20 s of wall-clock time.
		long end = System.currentTimeMillis() + 20000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out: " + what, System.currentTimeMillis() < end);
			idle();
		}
	}

	/** Moves the camera as a pan or zoom does, after the listener's 5 s pause between refreshes. */
	static void moveTo(double lon, double lat, float zoom) throws Exception {
		// 5.2 s of idling, just past the 5 s pause, so the move below is refreshed at once rather
		// than held back.
		long end = System.currentTimeMillis() + 5200;
		while (System.currentTimeMillis() < end)
			idle();
		map.setCenter_Zoom(lon, lat, zoom);
		idle();
	}

	/** The shown element of the layer whose userData is the object. */
	static VectorElement shownOf(VectorLayer<?> layer, Object userData) {
		// A null list counts as empty. Elements match by identity, so userData must be the very
		// object the layer was given.
		List<?> visible = layer.getVisibleElements();
		for (Object e : visible == null ? List.of() : visible)
			if (((VectorElement) e).userData == userData)
				return (VectorElement) e;
		return null;
	}

	static <T extends Layer> T layer(Class<T> cls) {
		for (Layer l : mapView.getLayers().getLayers())
			if (cls.isInstance(l))
				return cls.cast(l);
		return null;
	}

	/** A finger tap on the map view at a WGS84 position. */
	static void tap(double lon, double lat) throws Exception {
		// WGS84 goes to the base projection, then to screen pixels; worldToScreen uses the current
		// camera.
		MapPos world = mapView.getLayers().getBaseProjection().fromWgs84(lon, lat);
		MapPos screen = mapView.worldToScreen(world.x, world.y, 0);
		long t = SystemClock.uptimeMillis();
		mapView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, (float) screen.x, (float) screen.y, 0));
		// Down and up at one point 60 ms apart, so the view gets a tap and not a long press.
		mapView.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, (float) screen.x, (float) screen.y, 0));
		idle();
	}

	/** The screen's start of that activity (the host then builds it); starts are recorded in the first test's instrumentation. */
	static Intent started(Class<? extends Activity> cls) throws Exception {
		Object starts = Shadow.extract(ReflectionHelpers.getField(main, "mInstrumentation"));
		waitFor("an activity start", () -> ReflectionHelpers.callInstanceMethod(starts, "peekNextStartedActivity") != null);
		Intent next = ReflectionHelpers.callInstanceMethod(starts, "getNextStartedActivity");
		assertEquals(cls.getName(), next.getComponent().getClassName());
		return next;
	}

	static BlmAis shipInView(String mmsi) throws Exception {
		// The AIS object arrives first and its marker after it, so the two waits run in this
		// order.
		waitFor("ship " + mmsi, () -> map.getShipByMMSI(mmsi) != null);
		BlmAis ship = map.getShipByMMSI(mmsi);
		waitFor("its marker", () -> shownOf(map.getShipLayer(), ship) != null);
		return ship;
	}

	// ---- the jobs, shared with MapJobsPhoneTest

	/** First camera, the map-type dialog, the tilt buttons and the compass. */
	static void mapScreen() throws Exception {
		// First-start camera: zoom 10 at 117.718506, 38.946593 on the Google layer; job6 checks
		// these defaults again.
		assertEquals(10f, map.getZoom(), 0.01f);
		assertEquals(117.718506, map.getCenter().getLon(), 1e-4);
		assertEquals(38.946593, map.getCenter().getLat(), 1e-4);
		assertTrue(mapView.getLayers().getBaseLayer() instanceof GoogleMapLayer);
		main.findViewById(R.id.btn_map).performClick();
		ListView types = ShadowAlertDialog.getLatestAlertDialog().getListView();
		assertEquals(main.getResources().getStringArray(R.array.maptypes).length, types.getCount());
		shadowOf(types).performItemClick(0);
		assertTrue(mapView.getLayers().getBaseLayer() instanceof QuadKeyLayer);
		// the new base layer's visible tiles reach the caches, fetched from its (quadkey) address
		RasterLayer bing = (RasterLayer) mapView.getLayers().getBaseLayer();
		Components components = mapView.getComponents();
		// Waits until every visible tile is in the compressed memory cache, not just until some
		// tiles are listed.
		waitFor("the visible tiles", () -> bing.getVisibleTiles() != null && !bing.getVisibleTiles().isEmpty()
				&& bing.getVisibleTiles().stream().allMatch(t -> components.compressedMemoryCache.get(t.fullTileId) != null));
		for (RasterLayer.TileDrawData tile : bing.getVisibleTiles()) {
			byte[] png = components.compressedMemoryCache.get(tile.fullTileId);
			// getPixel returns ARGB, so full alpha is OR'd onto the table's colour before
			// comparing.
			assertEquals(0xFF000000 | StubServer.TILE_COLOURS.get("bing"), BitmapFactory.decodeByteArray(png, 0, png.length).getPixel(0, 0));
		}
		// tilt: steps of 15 within 35..90
		main.findViewById(R.id.btn_mapdown).performClick();
		// Steps of 15 from 90. Example: 90 → 75; four more give 60, 45, 30 clamped to 35, then 35.
		// Five ups give 50, 65, 80, 95 clamped to 90, then 90.
		assertEquals(75f, map.getTilt(), 0.01f);
		for (int i = 0; i < 4; i++)
			main.findViewById(R.id.btn_mapdown).performClick();
		assertEquals(35f, map.getTilt(), 0.01f);
		for (int i = 0; i < 5; i++)
			main.findViewById(R.id.btn_mapup).performClick();
		assertEquals(90f, map.getTilt(), 0.01f);
		// Leaves the tilt at 75, which job6 expects after the restore.
		main.findViewById(R.id.btn_mapdown).performClick();
		// the compass turns with the map
		ImageView compass = (ImageView) main.findViewById(R.id.image_compass);
		// A square bitmap turned 45° has a bounding box about 1.41 times as wide, so the turned
		// compass is wider.
		int plain = BitmapFactory.decodeResource(main.getResources(), R.drawable.compass).getWidth();
		mapView.setRotation(45);
		idle();
		assertTrue(((BitmapDrawable) compass.getDrawable()).getBitmap().getWidth() > plain);
		// Turned back so later jobs start with an unrotated map.
		mapView.setRotation(0);
		idle();
	}

	/** Above zoom 7 the view's ships come as markers with icons by type and heading; a move replaces them. */
	static void shipsInView() throws Exception {
		moveTo(122.3, 31.1, 9);
		BlmAis ship = shipInView(SHANGHAI_SHIP);
		MarkerStyle drawn = (MarkerStyle) shownOf(map.getShipLayer(), ship).getInternalState().activeStyle;
		MarkerStyle icon = MarkerStyle.builder()
				.setBitmap(BitmapFactory.decodeResource(main.getResources(), R.drawable.ais_7_270)).build();
		// sameAs compares the bitmaps pixel by pixel.
		assertTrue(drawn.textureInfo.bitmap.sameAs(icon.textureInfo.bitmap));
		// The coverage layer stays hidden at zoom 9.
		assertFalse(layer(GeometryLayer.class).isVisible());
		moveTo(103.8, 1.35, 9);
		waitFor("the ships off Singapore", () -> map.getShipByMMSI("563000606") != null && map.getShipByMMSI("563001010") != null);
		waitFor("the ship off Shanghai gone", () -> map.getShipByMMSI(SHANGHAI_SHIP) == null);
		// Exactly the two ships of the new area: the move replaced the old markers.
		assertEquals(2, map.getAllDrawnShips().size());
	}

	/** Zoom 3..16; below 7 coverage, no request; at 7 neither; names from 12; an empty box keeps the map. */
	static void zoomThresholdsAndEmptyBox() throws Exception {
		BlmAisManagerImplement ais = BlmAisManagerImplement.instance();
		TextLayer names = layer(TextLayer.class);
		// This ship comes from shipsInView; the job relies on that earlier run.
		BlmAis ship = map.getShipByMMSI("563000606");
		// the zoom stays within 3..16
		map.setCenter_Zoom(103.8, 1.35, 18);
		waitFor("zoom 16", () -> map.getZoom() == 16);
		map.setCenter_Zoom(103.8, 1.35, 2);
		waitFor("zoom 3", () -> map.getZoom() == 3);
		// 11.9 is just under 12, where names start.
		moveTo(ship.getLongitude(), ship.getLatitude(), 11.9f);
		waitFor("names hidden", () -> !names.isVisible());
		moveTo(ship.getLongitude(), ship.getLatitude(), 12);
		// The ship is looked up again by id, since shownOf matches userData by identity.
		waitFor("names shown", () -> names.isVisible() && shownOf(names, map.getShipByMMSI(ship.id)) != null);
		moveTo(103.8, 1.35, 6.5f);
		// Read after the move to 6.5, so an unchanged seq after zoom 7 means neither zoom sent a
		// request.
		int seq = ais.GetSeq();
		waitFor("coverage shown", () -> layer(GeometryLayer.class).isVisible());
		moveTo(103.8, 1.35, 7);
		waitFor("coverage hidden", () -> !layer(GeometryLayer.class).isVisible());
		assertEquals(seq, ais.GetSeq());
		// an empty box (open sea): the request goes out, the drawn ships stay
		int drawn = map.getAllDrawnShips().size();
		// Needed: with no drawn ships, "the ships stay" would prove nothing.
		assertTrue(drawn > 0);
		moveTo(-150, -40, 8);
		waitFor("the empty box asked for", () -> ais.GetSeq() > seq);
		// Ten more idles, about 1.5 s, let the empty reply be handled before counting.
		for (int i = 0; i < 10; i++)
			idle();
		assertEquals(drawn, map.getAllDrawnShips().size());
	}

	/** A ship marker opens the ShipDlg bubble, its button the ship info; then the ship's track shows. */
	static void tapShipThenTrack(Class<? extends Activity> shipInfo) throws Exception {
		moveTo(122.3, 31.1, 9);
		BlmAis ship = shipInView(SHANGHAI_SHIP);
		tap(ship.getLongitude(), ship.getLatitude());
		Dialog bubble = ShadowDialog.getLatestDialog();
		assertTrue(bubble instanceof ShipDlg);
		assertEquals("DONGFANG STAR", ((TextView) bubble.findViewById(R.id.bubble_title)).getText().toString());
		assertTrue(((ImageView) bubble.findViewById(R.id.bubble_image)).getDrawable() instanceof BitmapDrawable);
		bubble.findViewById(R.id.bubble_moreinfo).performClick();
		// The info screen is built from the recorded start; the track shows after it.
		Robolectric.buildActivity(shipInfo, started(shipInfo)).setup().visible();
		// the track of the last aistrace (24) hours: a line and a marker per point (every 10 min)
		waitFor("the track", () -> map.getTraceLayer().getVisibleElements() != null
				&& map.getTraceLayer().getVisibleElements().size() == 1);
		waitFor("its points", () -> map.getShipLayerofTrack().getVisibleElements() != null
				&& map.getShipLayerofTrack().getVisibleElements().size() > 10);
		List<BlmAis> track = BlmAisManagerImplement.instance().GetShipHistory();
		long now = System.currentTimeMillis() / 1000;
		// The first point is at most 24 h old, with 60 s of slack.
		assertTrue(track.get(0).getTime() >= now - 24 * 3600 - 60);
		// The track must span more than 23 h.
		assertTrue(track.get(track.size() - 1).getTime() - track.get(0).getTime() > 23 * 3600);
	}

	/** A track point opens the track point dialog; a port marker the port bubble and port info. */
	static void tapTrackPointAndPort(Class<? extends Activity> portInfo) throws Exception {
		// the point of 50 minutes before the latest (that one lies under the ship's marker)
		List<BlmAis> track = BlmAisManagerImplement.instance().GetShipHistory();
		// Five points before the latest; at 10 min each that is 50 min earlier.
		BlmAis point = track.get(track.size() - 6);
		assertNotNull(shownOf(map.getShipLayerofTrack(), point));
		tap(point.getLongitude(), point.getLatitude());
		Dialog dialog = ShadowDialog.getLatestDialog();
		ListView info = (ListView) dialog.findViewById(R.id.info);
		// The track point dialog lists 7 rows.
		assertEquals(7, info.getCount());
		// Dismissed so the port bubble becomes the latest dialog.
		dialog.dismiss();
		PortObject port = new PortObject();
		port.setId("1001");
		port.setNa("SHANGHAI");
		port.setIso("CHN");
		// The same two screen classes as in use; no other is handled.
		if (main instanceof MainActivity)
			((MainActivity) main).locatePort(port, 121.49, 31.23);
		else
			((PhoneMainActivity) main).locatePort(port, 121.49, 31.23);
		waitFor("the port marker", () -> shownOf(map.getLocatePortLayer(), port) != null);
		tap(121.49, 31.23);
		Dialog bubble = ShadowDialog.getLatestDialog();
		assertEquals("SHANGHAI", ((TextView) bubble.findViewById(R.id.bubble_title)).getText().toString());
		bubble.findViewById(R.id.bubble_moreinfo).performClick();
		Robolectric.buildActivity(portInfo, started(portInfo)).setup().visible();
	}

	/** Logged in as captain, the fleet-only setting hides the area's ships and shows the fleet's. */
	static void fleetOnly(Handler screen) throws Exception {
		// Set directly, without moveTo's pause.
		map.setCenter_Zoom(122.3, 31.1, 9);
		main.findViewById(R.id.btn_fleet).performClick();
		// With only the device login, the fleet button opens LoginActivity on both screens.
		Activity login = Robolectric.buildActivity(LoginActivity.class, started(LoginActivity.class)).setup().visible().get();
		((EditText) login.findViewById(R.id.login_name)).setText("captain");
		((EditText) login.findViewById(R.id.login_pwd)).setText("secret1");
		login.findViewById(R.id.login_btn).performClick();
		waitFor("captain's fleets", () -> FleetItem.instance().static_fleetslist.size() == 2);
		// Each change of the setting is followed by message 1004 to the screen's handler.
		BlmService.configManager.setConfig("ais_showonlyfleet", "1");
		screen.obtainMessage(1004, 0).sendToTarget();
		waitFor("the fleet's ship off Shanghai", () -> map.getLocateShipLayer().getVisibleElements() != null
				&& map.getLocateShipLayer().getVisibleElements().stream()
						.anyMatch(e -> ((BlmAis) ((VectorElement) e).userData).getId().equals(SHANGHAI_SHIP)));
		assertFalse(map.getShipLayer().isVisible());
		// Switched back so later jobs see the area's ships again.
		BlmService.configManager.setConfig("ais_showonlyfleet", "0");
		screen.obtainMessage(1004, 0).sendToTarget();
		idle();
		assertTrue(map.getShipLayer().isVisible());
	}

	// ---- tablet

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
		tapShipThenTrack(ShipInfoActivity.class);
	}

	@Test
	public void job4_tapTrackPointAndPort() throws Exception {
		tapTrackPointAndPort(PortInfoActivity.class);
	}

	@Test
	public void job5_fleetOnly() throws Exception {
		fleetOnly(MainActivity.getHandler());
	}

	/** On exit the map is saved; the next start shows it again. */
	@Test
	public void job6_mapSavedAndRestored() throws Exception {
		map.setCenter_Zoom(104.0, 1.3, 9);
		mapView.setRotation(30);
		Instrumentation host = new Instrumentation();
		// Pause, stop and destroy in lifecycle order, as a normal exit.
		host.callActivityOnPause(main);
		host.callActivityOnStop(main);
		host.callActivityOnDestroy(main);
		use(Robolectric.buildActivity(MainActivity.class).setup().visible().get());
		// Type 0 and QuadKeyLayer come from item 0 picked in mapScreen; the tilt of 75 comes from
		// there too.
		assertEquals(0, ((MainActivity) main).getCurrMapType());
		assertTrue(mapView.getLayers().getBaseLayer() instanceof QuadKeyLayer);
		assertEquals(9f, map.getZoom(), 0.01f);
		assertEquals(104.0, map.getCenter().getLon(), 1e-4);
		assertEquals(1.3, map.getCenter().getLat(), 1e-4);
		assertEquals(75f, map.getTilt(), 0.01f);
		assertEquals(30f, mapView.getRotation(), 0.01f);
		// with remember_map off nothing is saved: the next start shows the defaults
		BlmService.configManager.setConfig("remember_map", "0");
		((MainActivity) main).setMapType(2);
		// Only destroy here: the exit that remember_map 0 must not save.
		host.callActivityOnDestroy(main);
		use(Robolectric.buildActivity(MainActivity.class).setup().visible().get());
		// The saved type is still "0" from the first exit, not the 2 set above.
		assertEquals("0", BlmService.configManager.getConfig("remember_map_type"));
		// With nothing restored, the type, zoom and centre are the first-start defaults.
		assertEquals(1, ((MainActivity) main).getCurrMapType());
		assertEquals(10f, map.getZoom(), 0.01f);
		assertEquals(117.718506, map.getCenter().getLon(), 1e-4);
	}

	// ---- refreshes of the tablet's map

	/** A move within the 5 s pause after a refresh is refreshed when the pause is over. */
	@Test
	public void job2c_lastOfQuickMovesRefreshed() throws Exception {
		TextLayer names = layer(TextLayer.class);
		moveTo(103.8, 1.35, 9);
		assertFalse(names.isVisible());
		// Set at once after moveTo, so it falls within the 5 s pause; names appear only once the
		// pause is over.
		map.setCenter_Zoom(103.8, 1.35, 12);
		waitFor("names shown", () -> names.isVisible());
	}

	/** A destroyed screen requests no more AIS. */
	@Test
	public void job7_destroyedScreenStopsRefreshing() throws Exception {
		// 6.5 s covers the 5 s pause and replies still on their way.
		long end = System.currentTimeMillis() + 6500; // the listener's pause and the last replies over
		while (System.currentTimeMillis() < end)
			idle();
		new Instrumentation().callActivityOnDestroy(main);
		AtomicInteger areaReplies = new AtomicInteger();
		// Counts every reply delivered to handler 20744 after the destroy.
		Network.GetInstance().RegisterHandler(20744, (CommonInterface) (id, json) -> areaReplies.incrementAndGet());
		// Moves the looper clock 300 s, so any timed refresh would have fired.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(300));
		// Then 2 s of real time for replies to any request that went out.
		end = System.currentTimeMillis() + 2000;
		while (System.currentTimeMillis() < end)
			idle();
		assertEquals(0, areaReplies.get());
	}
}
