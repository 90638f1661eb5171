/*
 * Drives a MapView measured at 480 by 800 with one marker layer in Web Mercator. It checks
 * coordinate conversion, visibility culling, taps, text and model placement, layer lists and tile
 * caching. Rendering runs off the test thread, so most checks poll with waitUntil until a layer's
 * visible element or tile lists are filled. Taps are dispatched as touch events and recorded by
 * RecordingListener. setUp builds a fresh view each time, and the tile test calls it again to
 * model a restart.
 */
package com.renvinor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.renvinor.components.Components;
import com.renvinor.components.MapPos;
import com.renvinor.components.Envelope;
import com.renvinor.components.MapTile;
import com.renvinor.components.Vector;
import com.renvinor.geometry.Marker;
import com.renvinor.geometry.NMLModel;
import com.renvinor.geometry.Text;
import com.renvinor.geometry.VectorElement;
import com.renvinor.layers.Layer;
import com.renvinor.nmlpackage.NMLPackage;
import com.renvinor.projections.EPSG3857;
import com.renvinor.rasterlayers.RasterLayer;
import com.renvinor.rasterlayers.TMSMapLayer;
import com.renvinor.renderers.layer.MarkerRenderer;
import com.renvinor.style.MarkerStyle;
import com.renvinor.style.ModelStyle;
import com.renvinor.style.StyleSet;
import com.renvinor.style.TextStyle;
import com.renvinor.ui.MapListener;
import com.renvinor.vectorlayers.MarkerLayer;
import com.renvinor.vectorlayers.NMLModelLayer;
import com.renvinor.vectorlayers.TextLayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import javax.microedition.khronos.opengles.GL10;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class MapViewTest {
	private static final int WIDTH = 480;
	private static final int HEIGHT = 800;
	/** Web Mercator world width in metres. */
	private static final double WORLD = 2 * 20037508.34;

	private MapView mapView;
	private MarkerLayer layer;
	private Marker marker;
	private MapPos markerPos;
	private RecordingListener listener;

	@Before
	public void setUp() {
		mapView = new MapView(RuntimeEnvironment.getApplication(), null);
		mapView.setComponents(new Components());
		mapView.measure(View.MeasureSpec.makeMeasureSpec(WIDTH, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(HEIGHT, View.MeasureSpec.EXACTLY));
		mapView.layout(0, 0, WIDTH, HEIGHT);
		listener = new RecordingListener();
		mapView.getOptions().setMapListener(listener);

		layer = new MarkerLayer(new EPSG3857());
		// The marker's position is converted from WGS84 degrees into the layer's projected units,
		// the same space screenToWorld returns.
		markerPos = layer.getProjection().fromWgs84(121.49, 31.23);
		Bitmap icon = Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888);
		// The 32-pixel icon size is what makes a tap 10 pixels to the side hit and one 40 pixels
		// to the side miss.
		icon.eraseColor(0xFFFF0000);
		marker = new Marker(markerPos, null, MarkerStyle.builder().setBitmap(icon).build(), "ship");
		layer.add(marker);
		mapView.getLayers().addLayer(layer);
		// Visible element lists are only filled once mapping has started.
		mapView.startMapping();
	}

	@Test
	public void screenAndWorldPositionsAgree() {
		mapView.setFocusPoint(markerPos);
		mapView.setZoom(10);
		// The checks run unrotated and at 30 degrees. The screen centre must map to the focus
		// point, and each screen point must convert to world and back to within 1e-6 pixels.
		for (float rotation : new float[] { 0, 30 }) {
			mapView.setRotation(rotation);
			MapPos centre = mapView.screenToWorld(WIDTH / 2, HEIGHT / 2);
			assertEquals(markerPos.x, centre.x, 1e-3);
			assertEquals(markerPos.y, centre.y, 1e-3);
			for (double[] screen : new double[][] { { 0, 0 }, { 100, 700 }, { 479, 13 } }) {
				MapPos world = mapView.screenToWorld(screen[0], screen[1]);
				MapPos back = mapView.worldToScreen(world.x, world.y, 0);
				assertEquals(screen[0], back.x, 1e-6);
				assertEquals(screen[1], back.y, 1e-6);
			}
		}
		// 256 pixels show the whole world at zoom 0, 256 / 2^10 of it at zoom 10
		mapView.setRotation(0);
		MapPos left = mapView.screenToWorld(0, HEIGHT / 2);
		MapPos right = mapView.screenToWorld(256, HEIGHT / 2);
		// At zoom 10, 256 pixels cover WORLD / 1024, about 39135.76 metres.
		assertEquals(WORLD / 1024, right.x - left.x, 1e-3);
		// the map's rotation turns the view's axes
		mapView.setRotation(90);
		// At rotation 90, a point 256 pixels above the centre lands WORLD / 1024 west of the
		// marker with the same y, so screen up points to world west.
		MapPos up = mapView.screenToWorld(WIDTH / 2, HEIGHT / 2 - 256);
		assertEquals(markerPos.x - WORLD / 1024, up.x, 1e-3);
		assertEquals(markerPos.y, up.y, 1e-3);
	}

	@Test
	public void markerIsVisibleOnlyWhileTheCameraIsOverIt() {
		mapView.setZoom(8);
		// At zoom 8, a focus 50 km east and 30 km south of the marker still leaves the marker in
		// view.
		mapView.setFocusPoint(new MapPos(markerPos.x + 50000, markerPos.y - 30000));
		assertTrue(waitFor(true));

		// Moving to 4.40 E, 51.90 N puts the marker far outside the view, so it must leave the
		// visible list; moving back brings it in again.
		mapView.setFocusPoint(layer.getProjection().fromWgs84(4.40, 51.90));
		assertTrue(waitFor(false));

		mapView.setFocusPoint(markerPos);
		assertTrue(waitFor(true));
	}

	@Test
	public void tapOnMarkerReachesListenerAndTapBesideDoesNot() {
		mapView.setFocusPoint(markerPos);
		mapView.setZoom(12);
		// Waits until the marker is in the visible list before tapping.
		assertTrue(waitFor(true));
		MapPos screen = mapView.worldToScreen(markerPos.x, markerPos.y, 0);

		// the icon stands above its position (bottom anchor)
		tap((float) screen.x + 10, (float) screen.y - 20);
		// A hit reports the marker with the marker's own position, not the tapped point, and no
		// map click.
		assertSame(marker, listener.clickedElement);
		assertEquals(markerPos.x, listener.x, 1e-3);
		assertEquals(markerPos.y, listener.y, 1e-3);
		assertFalse(listener.mapClicked);

		listener.clickedElement = null;
		// Forty pixels to the side misses the icon, so the listener gets a map click at the tapped
		// point's world position instead.
		tap((float) screen.x + 40, (float) screen.y - 20);
		assertNull(listener.clickedElement);
		assertTrue(listener.mapClicked);
		MapPos world = mapView.screenToWorld(screen.x + 40, screen.y - 20);
		assertEquals(world.x, listener.x, 1e-3);
		assertEquals(world.y, listener.y, 1e-3);
	}

	/** A label along a straight two-point line is placed on it. */
	@Test
	public void labelAlongAStraightLineIsPlaced() {
		mapView.setFocusPoint(markerPos);
		mapView.setZoom(10);
		// The line runs across the screen at mid height from x 40 to x 440, passing through the
		// centre, where the marker's position anchors the text.
		MapPos west = mapView.screenToWorld(40, HEIGHT / 2);
		MapPos east = mapView.screenToWorld(WIDTH - 40, HEIGHT / 2);
		TextLayer names = new TextLayer(new EPSG3857());
		Text text = new Text(new Text.BaseLine(Arrays.asList(west, east)), "Huangpu", TextStyle.builder().build(), null);
		text.setMapPos(markerPos);
		names.add(text);
		mapView.getLayers().addLayer(names);
		// The text layer fills its visible list asynchronously; the label must appear in it within
		// 10 s.
		assertTrue(waitUntil(() -> names.getVisibleElements() != null && names.getVisibleElements().contains(text)));
	}

	/** A turned model's box holds all of its corners; a hidden marker still has a label position. */
	@Test
	public void turnedModelAndHiddenMarkerKeepTheirPlace() {
		// The model bounds span -10 to 10 in x and y, with z up to 5.
		NMLPackage.Vector3 min = NMLPackage.Vector3.newBuilder().setX(-10).setY(-10).build();
		NMLPackage.Vector3 max = NMLPackage.Vector3.newBuilder().setX(10).setY(10).setZ(5).build();
		NMLPackage.Model nml = NMLPackage.Model.newBuilder()
				.setBounds(NMLPackage.Bounds3.newBuilder().setMin(min).setMax(max)).build();
		StyleSet<ModelStyle> style = new StyleSet<ModelStyle>(ModelStyle.builder().build());
		NMLModel straight = new NMLModel(markerPos, null, style, nml, null);
		NMLModel turned = new NMLModel(markerPos, null, style, nml, null);
		turned.setRotation(new Vector(0, 0, 1), 45);
		NMLModelLayer models = new NMLModelLayer(new EPSG3857());
		models.add(straight);
		models.add(turned);
		Envelope box = straight.getInternalState().envelope;
		Envelope turnedBox = turned.getInternalState().envelope;
		// Turning a square footprint 45 degrees about z widens its axis-aligned box by sqrt 2 on
		// each side, so a width w becomes about 1.414 w.
		assertEquals((box.maxX - box.minX) * Math.sqrt(2), turnedBox.maxX - turnedBox.minX, 1e-6);
		assertEquals((box.maxY - box.minY) * Math.sqrt(2), turnedBox.maxY - turnedBox.minY, 1e-6);

		marker.setVisible(false);
		MapPos labelPos = new MapPos(1, 2);
		// assertSame requires the very object passed in to come back as a hidden marker's label
		// position.
		assertSame(labelPos, new MarkerRenderer(layer, null).getLabelPosition(marker,
				mapView.getComponents().mapRenderers.getMapRenderer().getCameraState(), labelPos));
	}

	/** The list of layers a caller holds stays as it was read while layers are added. */
	@Test
	public void listedLayersStayWhileLayersAreAdded() {
		// The list is read before the add. Its iterator and size must stay at the one original
		// layer, while a fresh read shows two.
		List<Layer> listed = mapView.getLayers().getLayers();
		Iterator<Layer> it = listed.iterator();
		mapView.getLayers().addLayer(new MarkerLayer(new EPSG3857()));
		assertSame(layer, it.next());
		assertEquals(1, listed.size());
		assertEquals(2, mapView.getLayers().getLayers().size());
	}

	/** Tiles are fetched once: back over an area, and on a new start, they are read from the caches. */
	@Test
	public void tilesComeFromTheCachesOnceFetched() {
		StubServer.start();
		// The persistent cache lives at the app's database path "tiles", shared by both starts
		// within the test.
		String path = RuntimeEnvironment.getApplication().getDatabasePath("tiles").getPath();
		AtomicInteger fetched = new AtomicInteger();
		RasterLayer seaChart = showTiles(path, fetched);
		// first counts the fetches around the marker. Moving away must fetch more, and moving back
		// must fetch none because those tiles are already cached.
		int first = fetched.get();
		assertTrue(first > 0);
		mapView.setFocusPoint(layer.getProjection().fromWgs84(4.40, 51.90));
		assertTrue(tilesCached(seaChart));
		int both = fetched.get();
		assertTrue(both > first);
		mapView.setFocusPoint(markerPos);
		assertTrue(tilesCached(seaChart));
		assertEquals(both, fetched.get());
		// a new start: empty memory caches, the same persistent cache
		setUp();
		showTiles(path, fetched);
		// After setUp rebuilt the view, the same area shows without any new fetch, so its tiles
		// came from the persistent cache.
		assertEquals(both, fetched.get());
	}

	private RasterLayer showTiles(String cachePath, AtomicInteger fetched) {
		mapView.getOptions().setPersistentCachePath(cachePath);
		// An anonymous TMSMapLayer counts each fetchTile call before the normal fetch. It covers
		// zoom 0 to 18 and uses "/" between zoom, x and y, as SytaroMapLayer does.
		RasterLayer seaChart = new TMSMapLayer(new EPSG3857(), 0, 18, 7, "http://svr.shipping.example/tiles/", "/", ".png") {
			@Override
			public void fetchTile(MapTile tile) {
				fetched.incrementAndGet();
				super.fetchTile(tile);
			}
		};
		mapView.setFocusPoint(markerPos);
		mapView.setZoom(10);
		mapView.getLayers().setBaseLayer(seaChart);
		assertTrue(tilesCached(seaChart));
		return seaChart;
	}

	/** Waits until the layer's tiles are culled anew and all of them are in the memory caches. */
	private boolean tilesCached(RasterLayer raster) {
		// The wait compares list identity, so it needs a list object other than the one read here,
		// meaning a newer cull.
		List<RasterLayer.TileDrawData> before = raster.getVisibleTiles();
		Components components = mapView.getComponents();
		return waitUntil(() -> {
			List<RasterLayer.TileDrawData> tiles = raster.getVisibleTiles();
			// Every visible tile must be found in the compressed memory cache by its full tile id.
			return tiles != null && tiles != before && !tiles.isEmpty()
					&& tiles.stream().allMatch(t -> components.compressedMemoryCache.get(t.fullTileId) != null);
		});
	}

	private void tap(float x, float y) {
		long now = SystemClock.uptimeMillis();
		// Down and up at the same spot 50 ms apart make one short tap. Both events are recycled
		// after dispatch, and idling the main looper runs any posted click callbacks.
		MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0);
		MotionEvent up = MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0);
		mapView.dispatchTouchEvent(down);
		mapView.dispatchTouchEvent(up);
		down.recycle();
		up.recycle();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits until the layer's visible elements have been computed and do (not) hold the marker. */
	private boolean waitFor(boolean visible) {
		return waitUntil(() -> {
			List<Marker> elements = layer.getVisibleElements();
			// A null list means the layer has not been culled yet, so the wait keeps polling.
			return elements != null && elements.contains(marker) == visible;
		});
	}

	/**
	 * Polls every 10 ms for up to 10 s without idling the looper. It returns false on timeout or
	 * interrupt, so callers assert on the result.
	 */
	private static boolean waitUntil(BooleanSupplier done) {
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			if (done.getAsBoolean()) {
				return true;
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				return false;
			}
		}
		return false;
	}

	/**
	 * Records the last clicked element, whether the map was clicked and the world coordinates of
	 * the last click; the other callbacks do nothing.
	 */
	private static class RecordingListener extends MapListener {
		VectorElement clickedElement;
		boolean mapClicked;
		double x;
		double y;

		@Override
		public void onMapMoved() {
		}

		@Override
		public void onMapClicked(double x, double y, boolean longClick) {
			mapClicked = true;
			this.x = x;
			this.y = y;
		}

		@Override
		public void onVectorElementClicked(VectorElement element, double x, double y, boolean longClick) {
			clickedElement = element;
			this.x = x;
			this.y = y;
		}

		@Override
		public void onLabelClicked(VectorElement element, boolean longClick) {
		}

		@Override
		public void onSurfaceChanged(GL10 gl, int width, int height) {
		}

		@Override
		public void onDrawFrameBefore3D(GL10 gl, float deltaSeconds) {
		}

		@Override
		public void onDrawFrameAfter3D(GL10 gl, float deltaSeconds) {
		}
	}
}
