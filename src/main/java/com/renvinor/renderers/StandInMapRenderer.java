/*
 * Stand-in for the OpenGL map renderer: keeps the camera (focus point in internal
 * units, zoom, rotation, tilt, view size), converts between screen and world as a plain 2D map
 * (256-pixel Web Mercator tiles, rotation applied, tilt ignored), reports moves to the
 * MapListener, and hit-tests taps against the visible elements. As the GL renderer did, it starts
 * the library's VectorCullThread and RasterCullThread when mapping starts and hands them the
 * layers on every camera or layer change: the vector layers compute their visible elements, and
 * the base layer's visible tiles are fetched into the caches. Nothing is drawn, not even tiles.
 * Durations of camera calls are ignored: values apply at once.
 */
package com.renvinor.renderers;

import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.renvinor.components.CameraState;
import com.renvinor.components.Components;
import com.renvinor.components.MapPos;
import com.renvinor.components.MapTile;
import com.renvinor.components.MutableMapPos;
import com.renvinor.components.TextureInfo;
import com.renvinor.components.Vector;
import com.renvinor.geometry.Line;
import com.renvinor.geometry.Line.EdgeInfo;
import com.renvinor.geometry.Marker;
import com.renvinor.geometry.Point;
import com.renvinor.geometry.Polygon;
import com.renvinor.geometry.Text;
import com.renvinor.geometry.VectorElement;
import com.renvinor.layers.Layer;
import com.renvinor.projections.Projection;
import com.renvinor.rasterlayers.RasterLayer;
import com.renvinor.style.LineStyle;
import com.renvinor.style.MarkerStyle;
import com.renvinor.style.PointStyle;
import com.renvinor.style.Style;
import com.renvinor.style.TextStyle;
import com.renvinor.ui.Label;
import com.renvinor.ui.MapListener;
import com.renvinor.vectorlayers.VectorLayer;

import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class StandInMapRenderer implements MapRenderer {
	/** Internal units: the world spans -500000..500000 on both axes. */
	private static final double WORLD_SIZE = 1000000.0;
	private static final double TILE_SIZE_PX = 256.0;
	private static final float MIN_ZOOM = 0;
	private static final float MAX_ZOOM = 24;
	/** tan of half the vertical field of view of the (straight down looking) camera. */
	private static final double TAN_HALF_FOV = 0.5;
	/** Milliseconds the raster culling waits after a change, so a burst of changes culls once. */
	private static final int RASTER_CULL_DELAY = 100;
	/** Levels of texture coordinates: a tile loading shows an ancestor up to four levels up. */
	private static final int TEX_COORD_LEVELS = 5;
	/**
	 * Style sizes (texture widths, picking sizes: centimetre values times 500000) per pixel, as
	 * the GL renderer draws them: size / 2^zoom internal units, 256 * 2^zoom / 1000000 pixels per
	 * internal unit.
	 */
	private static final double STYLE_UNITS_PER_PX = WORLD_SIZE / TILE_SIZE_PX;
	/** Text sizes are measured pixels times 0.006 * 500000 (see Text). */
	private static final double TEXT_UNITS_PER_PX = 0.006 * 500000;

	private final Components components;
	private final ReentrantLock lock = new ReentrantLock();
	private volatile GLSurfaceView view;

	private double focusX;
	private double focusY;
	private float zoom;
	private float rotation;
	private float tilt = 90;
	private int width;
	private int height;
	private CameraState cameraState;
	private volatile VectorCullThread vectorCullThread;
	private volatile RasterCullThread rasterCullThread;

	private VectorElement selectedElement;
	private TextureInfo selectedLabelTexture;

	/* Touch state, UI thread only */
	private float touchStartX;
	private float touchStartY;
	private float touchLastX;
	private float touchLastY;
	private boolean touchMoved;
	private boolean longPressed;
	private double pinchStartDistance;
	private float pinchStartZoom;
	private final Runnable longPressRunnable = new Runnable() {
		@Override
		public void run() {
			// Checked again on the UI thread in case the finger moved before cancellation.
			// longPressed stops ACTION_UP from also clicking.
			if (!touchMoved) {
				longPressed = true;
				longClick(touchStartX, touchStartY);
			}
		}
	};

	public StandInMapRenderer(Components components) {
		this.components = components;
	}

	/* Camera state and conversions */

	/** Internal units per screen pixel at the current zoom. */
	private double unitsPerPixel() {
		// 1000000 / 256 = 3906.25 units per pixel at zoom 0, halving with each zoom level.
		return WORLD_SIZE / (TILE_SIZE_PX * Math.pow(2, zoom));
	}

	private MapPos screenToInternal(double screenX, double screenY) {
		lock.lock();
		try {
			double u = unitsPerPixel();
			// Screen y grows down and internal y up, hence height / 2 - screenY. The screen offset
			// is turned by the rotation into the map frame.
			double dx = (screenX - width / 2.0) * u;
			double dy = (height / 2.0 - screenY) * u;
			double r = Math.toRadians(rotation);
			return new MapPos(focusX + dx * Math.cos(r) - dy * Math.sin(r), focusY + dx * Math.sin(r) + dy * Math.cos(r));
		} finally {
			lock.unlock();
		}
	}

	private MapPos internalToScreen(double x, double y) {
		lock.lock();
		try {
			double u = unitsPerPixel();
			double r = Math.toRadians(rotation);
			double ddx = x - focusX;
			double ddy = y - focusY;
			// Inverse of screenToInternal's rotation (transposed matrix). Both run under the lock,
			// so focus, zoom, rotation and size come from one state.
			double dx = ddx * Math.cos(r) + ddy * Math.sin(r);
			double dy = -ddx * Math.sin(r) + ddy * Math.cos(r);
			return new MapPos(width / 2.0 + dx / u, height / 2.0 - dy / u);
		} finally {
			lock.unlock();
		}
	}

	private Projection getBaseProjection() {
		return components.layers.getBaseProjection();
	}

	/** Camera height above the focus point: the view height covers the visible map height. */
	private double cameraHeight() {
		// With tan(half fov) 0.5 this is height times units per pixel: 600 px at zoom 0 gives
		// 2343750. A zero height counts as 1 until the size is known.
		return Math.max(height, 1) * unitsPerPixel() / (2 * TAN_HALF_FOV);
	}

	/**
	 * Camera straight above the focus point, looking down, screen up along the up vector.
	 * Matrices are column-major as in OpenGL.
	 */
	private CameraState buildCameraState() {
		double camZ = cameraHeight();
		double r = Math.toRadians(rotation);
		double rightX = Math.cos(r), rightY = Math.sin(r);
		double upX = -Math.sin(r), upY = Math.cos(r);

		double[] modelview = new double[16];
		// Column-major: indices 0, 4 hold the right vector and 1, 5 the up vector as rows of the
		// rotation. Translation -R * focus puts the focus on the view axis.
		modelview[0] = rightX;
		modelview[4] = rightY;
		modelview[1] = upX;
		modelview[5] = upY;
		modelview[10] = 1;
		modelview[12] = -(rightX * focusX + rightY * focusY);
		modelview[13] = -(upX * focusX + upY * focusY);
		// The map plane z = 0 lies camZ in front of the camera along -z, between the near (camZ /
		// 2) and far (2 * camZ) planes.
		modelview[14] = -camZ;
		modelview[15] = 1;

		// Keep these factors equal to getNearPlane and getFarPlane.
		double near = camZ * 0.5;
		double far = camZ * 2;
		// Standard perspective frustum; right is scaled by width / height so pixels stay square.
		double top = near * TAN_HALF_FOV;
		double right = top * getAspectRatio();
		float[] projection = new float[16];
		projection[0] = (float) (near / right);
		projection[5] = (float) (near / top);
		projection[10] = (float) (-(far + near) / (far - near));
		projection[11] = -1;
		projection[14] = (float) (-2 * far * near / (far - near));

		return new CameraState(new MapPos(focusX, focusY, camZ), new Vector(upX, upY, 0), zoom,
				(float) Math.pow(2, zoom), rotation, 0, modelview, projection);
	}

	/**
	 * Rebuild the camera state, have all layers culled again and tell the listener the map moved.
	 */
	private void cameraChanged() {
		lock.lock();
		try {
			// Rebuilt under the lock, but culling and the listener run after it is released, so
			// threads that read the camera through the lock are not kept waiting.
			cameraState = buildCameraState();
		} finally {
			lock.unlock();
		}
		for (Layer layer : components.layers.getAllLayers()) {
			cull(layer);
		}
		MapListener mapListener = components.options != null ? components.options.getMapListener() : null;
		if (mapListener != null) {
			mapListener.onMapMovedInternal();
		}
	}

	/**
	 * Hands a vector layer to the vector cull thread, a raster layer to the raster one; nothing
	 * is culled while mapping is stopped.
	 */
	private void cull(Layer layer) {
		// Read once into locals because onStopMapping may null the fields between the check and
		// the call.
		VectorCullThread vectorThread = vectorCullThread;
		RasterCullThread rasterThread = rasterCullThread;
		if (layer instanceof VectorLayer && vectorThread != null) {
			// Vector layers cull at once; raster layers wait RASTER_CULL_DELAY so a burst of
			// changes culls once.
			vectorThread.addTask((VectorLayer<?>) layer, 0);
		}
		if (layer instanceof RasterLayer && rasterThread != null) {
			rasterThread.addTask((RasterLayer) layer, RASTER_CULL_DELAY);
		}
	}

	private CameraState currentCameraState() {
		lock.lock();
		try {
			// Built lazily if a getter comes before any camera change.
			if (cameraState == null) {
				cameraState = buildCameraState();
			}
			return cameraState;
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Sets the camera; NaN keeps a value as it is. Reports a change only if a value changed.
	 */
	private void setCamera(double x, double y, float zoom, float rotation, float tilt) {
		boolean changed;
		lock.lock();
		try {
			// NaN keeps the current value. setLookAtParams casts NaN to float as NaN, so it keeps
			// values too.
			x = Double.isNaN(x) ? focusX : x;
			y = Double.isNaN(y) ? focusY : y;
			zoom = Float.isNaN(zoom) ? this.zoom : zoom;
			rotation = Float.isNaN(rotation) ? this.rotation : rotation;
			tilt = Float.isNaN(tilt) ? this.tilt : tilt;
			// The world repeats horizontally, so x wraps; y stays inside the world.
			x = x - WORLD_SIZE * Math.floor((x + WORLD_SIZE / 2) / WORLD_SIZE);
			y = Math.max(-WORLD_SIZE / 2, Math.min(WORLD_SIZE / 2, y));
			zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
			// Java's % keeps the dividend's sign, so -90 % 360 is -90. Adding 360 and taking %
			// again gives 270, keeping rotation in 0..360.
			rotation = ((rotation % 360) + 360) % 360;
			// Tilt is clamped and stored, but the conversions and camera state ignore it.
			tilt = Math.max(0, Math.min(90, tilt));
			// The comparison runs after wrapping and clamping, so a request that normalizes to the
			// current camera causes no cull and no listener call.
			changed = x != focusX || y != focusY || zoom != this.zoom || rotation != this.rotation || tilt != this.tilt;
			focusX = x;
			focusY = y;
			this.zoom = zoom;
			this.rotation = rotation;
			this.tilt = tilt;
		} finally {
			lock.unlock();
		}
		if (changed) {
			cameraChanged();
		}
	}

	/* GLSurfaceView.Renderer: no GL surface exists, MapView hands on its size */

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		lock.lock();
		try {
			// Size feeds the aspect ratio and camera height, so the camera is rebuilt after it
			// changes.
			this.width = width;
			this.height = height;
		} finally {
			lock.unlock();
		}
		cameraChanged();
	}

	@Override
	public void onDrawFrame(GL10 gl) {
	}

	/* MapRenderer */

	@Override
	public void setView(GLSurfaceView view) {
		this.view = view;
	}

	@Override
	public GLSurfaceView getView() {
		return view;
	}

	/**
	 * One finger drags the map, two fingers pinch-zoom; a tap clicks, holding still long-clicks.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		GLSurfaceView view = this.view;
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			touchStartX = touchLastX = event.getX();
			touchStartY = touchLastY = event.getY();
			touchMoved = false;
			longPressed = false;
			pinchStartDistance = 0;
			if (view != null) {
				view.postDelayed(longPressRunnable, ViewConfiguration.getLongPressTimeout());
			}
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			// A pinch starts only when a second finger arrives. It cancels the long press and
			// marks the gesture moved so lifting does not click.
			if (event.getPointerCount() == 2) {
				pinchStartDistance = pointerDistance(event);
				pinchStartZoom = getZoom();
				touchMoved = true;
				cancelLongPress();
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (event.getPointerCount() >= 2 && pinchStartDistance > 0) {
				double distance = pointerDistance(event);
				if (distance > 0) {
					// Zoom follows log2 of the finger-distance ratio: doubling the distance zooms
					// in one level, halving it zooms out one. A zero distance is skipped because
					// log(0) is -infinity.
					updateZoom(pinchStartZoom + (float) (Math.log(distance / pinchStartDistance) / Math.log(2)));
				}
			} else if (event.getPointerCount() == 1) {
				float x = event.getX();
				float y = event.getY();
				// 8 pixels is used when no view gives a system touch slop.
				int touchSlop = view != null ? ViewConfiguration.get(view.getContext()).getScaledTouchSlop() : 8;
				if (!touchMoved && Math.hypot(x - touchStartX, y - touchStartY) > touchSlop) {
					touchMoved = true;
					cancelLongPress();
				}
				if (touchMoved) {
					pan(x - touchLastX, y - touchLastY);
					touchLastX = x;
					touchLastY = y;
				}
			}
			break;
		case MotionEvent.ACTION_POINTER_UP: {
			pinchStartDistance = 0;
			// After one of two fingers lifts, the other keeps index 1 if index 0 left, else index
			// 0. Moving the last position to it keeps the pan from jumping.
			int remaining = event.getActionIndex() == 0 ? 1 : 0;
			touchLastX = event.getX(remaining);
			touchLastY = event.getY(remaining);
			break;
		}
		case MotionEvent.ACTION_UP:
			cancelLongPress();
			// No click after a drag, a pinch (which sets touchMoved) or a long press that already
			// fired.
			if (!touchMoved && !longPressed) {
				click(event.getX(), event.getY());
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			cancelLongPress();
			break;
		default:
			break;
		}
		// Always true, so the view keeps receiving the rest of each gesture after ACTION_DOWN.
		return true;
	}

	private void cancelLongPress() {
		GLSurfaceView view = this.view;
		if (view != null) {
			view.removeCallbacks(longPressRunnable);
		}
	}

	private static double pointerDistance(MotionEvent event) {
		return Math.hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1));
	}

	/** Moves the map with the finger: the focus moves the opposite way. */
	private void pan(float dxPx, float dyPx) {
		double x, y;
		lock.lock();
		try {
			double u = unitsPerPixel();
			double r = Math.toRadians(rotation);
			// The focus moves against the finger. Screen y grows down and internal y up, so dyPx
			// keeps its sign. At zoom 0 a 256-pixel drag moves one world width, which wraps back
			// to the same view.
			double dx = -dxPx * u;
			double dy = dyPx * u;
			x = focusX + dx * Math.cos(r) - dy * Math.sin(r);
			y = focusY + dx * Math.sin(r) + dy * Math.cos(r);
		} finally {
			lock.unlock();
		}
		updateFocusPoint(x, y);
	}

	@Override
	public void vectorElementsChanged() {
		requestRenderView();
	}

	@Override
	public void setLookAtParams(double x, double y, double zoom, double rotate, double tilt, boolean hResetTime,
			boolean hForceTilt, boolean hForceZoom) {
		setCamera(x, y, (float) zoom, (float) rotate, (float) tilt);
	}

	/**
	 * The up vector is given by the rotation here, so vX, vY, vZ are not used.
	 */
	@Override
	public void setLookAtParams(double x, double y, double zoom, double rotate, double tilt, double vX, double vY,
			double vZ, boolean hReset, boolean hZoomFirst, boolean hForceTilt) {
		setCamera(x, y, (float) zoom, (float) rotate, (float) tilt);
	}

	@Override
	public void setSkyBitmap(Bitmap skybitmap) {
	}

	/** Nothing is drawn, so there is no capture. */
	@Override
	public Bitmap getScreenCapture() {
		return null;
	}

	@Override
	public void setViewDistance(float viewDistance) {
	}

	@Override
	public void setZoom(float zoom, int duration) {
		updateZoom(zoom);
	}

	@Override
	public void updateZoom(float zoom) {
		setCamera(Double.NaN, Double.NaN, zoom, Float.NaN, Float.NaN);
	}

	@Override
	public void setFocusPoint(double x, double y, int duration) {
		updateFocusPoint(x, y);
	}

	@Override
	public void updateFocusPoint(double x, double y) {
		setCamera(x, y, Float.NaN, Float.NaN, Float.NaN);
	}

	@Override
	public void setRotation(float rotation, int duration) {
		updateRotation(rotation);
	}

	@Override
	public void updateRotation(float rotation) {
		setCamera(Double.NaN, Double.NaN, Float.NaN, rotation, Float.NaN);
	}

	@Override
	public void setTilt(float tilt, int duration) {
		updateTilt(tilt);
	}

	@Override
	public void updateTilt(float tilt) {
		setCamera(Double.NaN, Double.NaN, Float.NaN, Float.NaN, tilt);
	}

	/**
	 * Holds (true) or releases (false) the camera state, so a reader gets consistent values from
	 * several getters.
	 */
	@Override
	public void setGeneralLock(boolean generalLock) {
		if (generalLock) {
			// Each true must be followed by false on the same thread: ReentrantLock throws
			// IllegalMonitorStateException when a thread that does not hold it unlocks. The lock
			// is reentrant, so setters called by the holding thread still work.
			lock.lock();
		} else {
			lock.unlock();
		}
	}

	@Override
	public void zoom(float rate, int duration) {
		// The rate is added at once; duration is ignored.
		updateZoom(getZoom() + rate);
	}

	@Override
	public void rotate(float rate, int duration) {
		updateRotation(getRotation() + rate);
	}

	@Override
	public void tilt(float rate, int duration) {
		updateTilt(getTilt() + rate);
	}

	/**
	 * Starts the cull threads (the GL renderer's part) and has all layers culled.
	 */
	@Override
	public void onStartMapping() {
		components.layers.onStartMapping();
		// Threads are created only once per start. Later calls only cull all layers again.
		if (vectorCullThread == null) {
			// The texture-coordinate tree is built before the raster thread that receives it.
			TexCoordsQuadTreeNode texCoords = new TexCoordsQuadTreeNode(TEX_COORD_LEVELS);
			texCoords.calculateTBOs(null);
			vectorCullThread = new VectorCullThread(this, components);
			rasterCullThread = new RasterCullThread(this, components, texCoords);
			vectorCullThread.startTasks();
			rasterCullThread.startTasks();
		}
		for (Layer layer : components.layers.getAllLayers()) {
			cull(layer);
		}
	}

	@Override
	public void onStopMapping() {
		components.layers.onStopMapping();
		if (vectorCullThread != null) {
			// Fields are nulled after the threads exit, so later cull calls skip culling until
			// mapping starts again.
			vectorCullThread.exitThread();
			rasterCullThread.exitThread();
			vectorCullThread = null;
			rasterCullThread = null;
		}
		components.vectorTaskPool.cancelAll();
	}

	@Override
	public void setBackgroundPlaneBitmap(Bitmap backgroundPlaneBitmap) {
	}

	@Override
	public void startKineticPanning() {
	}

	@Override
	public void stopKineticPanning() {
	}

	@Override
	public void startKineticRotation() {
	}

	@Override
	public void stopKineticRotation() {
	}

	@Override
	public void setBackgroundImageBitmap(Bitmap backgroundImageBitmap) {
	}

	@Override
	public void frustumChanged() {
		cameraChanged();
	}

	/**
	 * @return screen position in pixels of a point in base projection units (z unused)
	 */
	@Override
	public MapPos worldToScreen(double x, double y, double z) {
		MapPos internal = getBaseProjection().toInternal(x, y);
		return internalToScreen(internal.x, internal.y);
	}

	@Override
	public void requestScreenCapture() {
	}

	/**
	 * @return position in base projection units under the screen point
	 */
	@Override
	public MapPos screenToWorld(double x, double y) {
		MapPos internal = screenToInternal(x, y);
		return getBaseProjection().fromInternal(internal.x, internal.y);
	}

	/**
	 * The map is flat at every height here, so zCoord is not used.
	 */
	@Override
	public MapPos screenToWorld(double x, double y, float zCoord) {
		return screenToWorld(x, y);
	}

	/**
	 * Moves the focus by one world width; the world repeats, so the view stays the same.
	 */
	@Override
	public void horizontalTeleport(boolean leftSide) {
		MapPos focus = getFocusPoint();
		// leftSide adds a world width. The wrap in setCamera maps the focus back to about the same
		// x, so the view stays.
		setCamera(focus.x + (leftSide ? WORLD_SIZE : -WORLD_SIZE), Double.NaN, Float.NaN, Float.NaN, Float.NaN);
	}

	/**
	 * @return camera position in internal units: above the focus point, at the height where the
	 *         view covers the map at the current zoom
	 */
	@Override
	public MapPos getCameraPos() {
		lock.lock();
		try {
			return new MapPos(focusX, focusY, cameraHeight());
		} finally {
			lock.unlock();
		}
	}

	@Override
	public float getNearPlane(double groundDist) {
		// Same factors as buildCameraState's near and far planes.
		return (float) (groundDist * 0.5);
	}

	@Override
	public float getFarPlane(double groundDist) {
		return (float) (groundDist * 2);
	}

	@Override
	public void click(float screenX, float screenY) {
		handleClick(screenX, screenY, false);
	}

	@Override
	public void longClick(float screenX, float screenY) {
		handleClick(screenX, screenY, true);
	}

	/** Nothing is drawn, so no frame is needed. */
	@Override
	public void requestRenderView() {
	}

	/**
	 * Selects the element and shows its label (if it has one); null hides the label.
	 */
	@Override
	public void selectVectorElement(VectorElement vectorElement) {
		VectorElement prev;
		Label label = vectorElement != null ? vectorElement.getLabel() : null;
		// The label texture is drawn before taking the lock, so the lock is not held during
		// drawing.
		TextureInfo labelTexture = label != null ? label.drawMarkerLabel() : null;
		lock.lock();
		try {
			prev = selectedElement;
			selectedElement = vectorElement;
			selectedLabelTexture = labelTexture;
		} finally {
			lock.unlock();
		}
		GLSurfaceView view = this.view;
		// The previous label is hidden only when the selection changes to another element.
		if (prev != null && prev != vectorElement && prev.getLabel() != null && view != null) {
			prev.getLabel().onHide(view);
		}
		if (label != null && view != null) {
			MapPos anchor = labelAnchor(vectorElement);
			if (anchor != null) {
				// Label positions count from the bottom of the view, as in GL.
				label.onShow(view, (float) anchor.x, (float) (view.getHeight() - anchor.y));
			}
		}
	}

	@Override
	public VectorElement getSelectedVectorElement() {
		return selectedElement;
	}

	@Override
	public void deselectVectorElement() {
		selectVectorElement(null);
	}

	@Override
	public float getRotation() {
		return rotation;
	}

	@Override
	public float getTilt() {
		return tilt;
	}

	@Override
	public float getZoom() {
		return zoom;
	}

	@Override
	public CameraState getCameraState() {
		return currentCameraState();
	}

	/**
	 * @return focus point in internal units
	 */
	@Override
	public MapPos getFocusPoint() {
		lock.lock();
		try {
			return new MapPos(focusX, focusY, 0);
		} finally {
			lock.unlock();
		}
	}

	/**
	 * @param mapPos
	 *            position inside the tile, 0..1 from its top-left corner
	 * @return the position in base projection units
	 */
	@Override
	public MapPos mapTileToWorld(MapTile mapTile, MapPos mapPos) {
		double tileSize = WORLD_SIZE / (1L << mapTile.zoom);
		// Tile (1, 0) at zoom 1 is 500000 units wide, so position (0.5, 0.5) in it is internal
		// (250000, 250000).
		double x = -WORLD_SIZE / 2 + (mapTile.x + mapPos.x) * tileSize;
		double y = WORLD_SIZE / 2 - (mapTile.y + mapPos.y) * tileSize;
		return getBaseProjection().fromInternal(x, y);
	}

	/**
	 * @return tile of the given zoom under the point in base projection units; the point's
	 *         internal position goes into internalCoord
	 */
	@Override
	public MapTile worldToMapTile(double x, double y, int zoom, MutableMapPos internalCoord) {
		MapPos internal = getBaseProjection().toInternal(x, y);
		internalCoord.setCoords(internal.x, internal.y);
		int n = 1 << zoom;
		int tileX = (int) Math.floor((internal.x + WORLD_SIZE / 2) / WORLD_SIZE * n);
		int tileY = (int) Math.floor((WORLD_SIZE / 2 - internal.y) / WORLD_SIZE * n);
		// x wraps so copies of the world map to the same tile: internal x 600000 at zoom 1 gives
		// column 2, then 0. y is clamped to the rows. 1 << zoom is an int, so zoom stays within
		// 0..30.
		tileX = ((tileX % n) + n) % n;
		tileY = Math.max(0, Math.min(n - 1, tileY));
		return new MapTile(tileX, tileY, zoom, MapTileQuadTreeNode.tileId(tileX, tileY, zoom));
	}

	@Override
	public double[] getModelviewProjectionMatrix() {
		return currentCameraState().modelviewProjectionMatrix;
	}

	@Override
	public double[] getModelviewMatrix() {
		return currentCameraState().modelviewMatrix;
	}

	@Override
	public float[] getProjectionMatrix() {
		return currentCameraState().projectionMatrix;
	}

	@Override
	public float getAspectRatio() {
		// 1 while the size is unknown, so the projection never divides by zero.
		return width > 0 && height > 0 ? (float) width / height : 1;
	}

	@Override
	public Vector getUpVector() {
		double r = Math.toRadians(rotation);
		// Same up vector as buildCameraState.
		return new Vector(-Math.sin(r), Math.cos(r), 0);
	}

	/**
	 * @return camera height at zoom 0; at zoom z the camera is 2^z times lower
	 */
	@Override
	public float getBestZoom0Distance() {
		// Equals cameraHeight at zoom 0: a 600-pixel-high view gives 2343750.
		return (float) (Math.max(height, 1) * WORLD_SIZE / TILE_SIZE_PX / (2 * TAN_HALF_FOV));
	}

	@Override
	public void layerChanged(Layer layer) {
		cull(layer);
	}

	/* Clicks */

	/**
	 * A tap on the shown label goes to onLabelClicked; else a tap on a visible element to
	 * onVectorElementClicked (showing its label if the listener wants it); else to onMapClicked.
	 * Positions passed on are in base projection units.
	 */
	private void handleClick(float x, float y, boolean longClick) {
		MapListener mapListener = components.options.getMapListener();
		VectorElement selected = selectedElement;
		// The shown label is checked first, so a tap on it never reaches the elements or the map
		// below.
		if (selected != null && hitsLabel(selected, x, y)) {
			if (mapListener != null) {
				mapListener.onLabelClickedInternal(selected, longClick);
			}
			return;
		}

		Projection projection = getBaseProjection();
		MapPos internalClick = screenToInternal(x, y);
		VectorElement element = hitTest(x, y);
		if (element != null) {
			MapPos clickPos = element.calculateInternalClickPos(internalClick);
			if (clickPos == null) {
				clickPos = internalClick;
			}
			MapPos worldPos = projection.fromInternal(clickPos.x, clickPos.y);
			// With no listener, a label is shown only on a short tap.
			boolean showLabel = mapListener != null ? mapListener.showLabelOnVectorElementClick(element, longClick) : !longClick;
			if (mapListener != null) {
				mapListener.onVectorElementClickedInternal(element, worldPos.x, worldPos.y, longClick);
			}
			if (showLabel && element.getLabel() != null) {
				selectVectorElement(element);
			} else {
				deselectVectorElement();
			}
		} else {
			// A tap on empty map hides the shown label before onMapClicked.
			if (selected != null) {
				deselectVectorElement();
			}
			if (mapListener != null) {
				MapPos worldPos = projection.fromInternal(internalClick.x, internalClick.y);
				mapListener.onMapClickedInternal(worldPos.x, worldPos.y, longClick);
			}
		}
	}

	/**
	 * @return the element under the screen point: from the topmost visible layer (last in the
	 *         list), the hit element nearest to the point
	 */
	private VectorElement hitTest(float x, float y) {
		List<VectorLayer<VectorElement>> layers = components.layers.getVectorLayers();
		// The topmost layer with any hit wins, even if a lower layer has a nearer element.
		for (int i = layers.size() - 1; i >= 0; i--) {
			VectorLayer<VectorElement> layer = layers.get(i);
			List<VectorElement> elements = layer.isVisible() ? layer.getVisibleElements() : null;
			if (elements == null) {
				continue;
			}
			VectorElement best = null;
			double bestDistance = Double.MAX_VALUE;
			for (VectorElement element : elements) {
				double distance = hitDistance(element, x, y);
				// <= gives ties to the later element in the list. Polygons return 0, so a polygon
				// hit beats any point, line, marker or text hit in that layer.
				if (distance >= 0 && distance <= bestDistance) {
					best = element;
					bestDistance = distance;
				}
			}
			if (best != null) {
				return best;
			}
		}
		return null;
	}

	/**
	 * @return distance in pixels from the screen point to the element's centre if the point is on
	 *         the element as drawn, else -1
	 */
	private double hitDistance(VectorElement element, float x, float y) {
		VectorElement.InternalState state = element.getInternalState();
		Style style = state != null ? state.activeStyle : null;
		// An element without an active style is not drawn, so it cannot be hit.
		if (style == null) {
			return -1;
		}
		if (element instanceof Marker) {
			float[] rect = markerRect((Marker) element);
			return insideRect(rect, x, y);
		} else if (element instanceof Point) {
			Point.PointInternalState pointState = ((Point) element).getInternalState();
			MapPos pos = internalToScreen(pointState.mapPosX, pointState.mapPosY);
			// Style sizes in pixels are value / 3906.25: pickingSize 50000 is a 12.8-pixel circle
			// with radius 6.4.
			double radius = ((PointStyle) style).pickingSize / STYLE_UNITS_PER_PX / 2;
			double distance = Math.hypot(x - pos.x, y - pos.y);
			return distance <= radius ? distance : -1;
		} else if (element instanceof Line) {
			double halfWidth = ((LineStyle) style).pickingWidth / STYLE_UNITS_PER_PX / 2;
			double best = Double.MAX_VALUE;
			for (EdgeInfo edge : ((Line) element).getInternalState().edges) {
				MapPos a = internalToScreen(edge.mapPosX1, edge.mapPosY1);
				MapPos b = internalToScreen(edge.mapPosX2, edge.mapPosY2);
				best = Math.min(best, segmentDistance(x, y, a, b));
			}
			return best <= halfWidth ? best : -1;
		} else if (element instanceof Polygon) {
			MapPos p = screenToInternal(x, y);
			boolean inside = false;
			for (EdgeInfo edge : ((Polygon) element).getInternalState().edges) {
				// Even-odd ray cast to the right, in internal units. Horizontal edges fail the
				// straddle test, so the division never has a zero denominator.
				if ((edge.mapPosY1 > p.y) != (edge.mapPosY2 > p.y)
						&& p.x < edge.mapPosX1 + (p.y - edge.mapPosY1) * (edge.mapPosX2 - edge.mapPosX1) / (edge.mapPosY2 - edge.mapPosY1)) {
					inside = !inside;
				}
			}
			return inside ? 0 : -1;
		} else if (element instanceof Text) {
			Text.TextInternalState textState = ((Text) element).getInternalState();
			// A NaN position means the text has no place yet, so it cannot be hit.
			if (Double.isNaN(textState.mapPos.x) || Double.isNaN(textState.mapPos.y)) {
				return -1;
			}
			TextStyle textStyle = (TextStyle) style;
			MapPos pos = internalToScreen(textState.mapPos.x, textState.mapPos.y);
			// Text sizes are divided by 3000 units per pixel. Screen y grows down, so anchorY and
			// offset2DY are subtracted.
			double w = textState.textWidth / TEXT_UNITS_PER_PX;
			double h = textState.textHeight / TEXT_UNITS_PER_PX;
			double cx = pos.x + (textStyle.anchorX * textState.textWidth / 2 + textStyle.offset2DX) / TEXT_UNITS_PER_PX;
			double cy = pos.y - (textStyle.anchorY * textState.textHeight / 2 + textStyle.offset2DY) / TEXT_UNITS_PER_PX;
			return insideRect(new float[] { (float) (cx - w / 2), (float) (cy - h / 2), (float) (cx + w / 2), (float) (cy + h / 2) }, x, y);
		}
		return -1;
	}

	/**
	 * Screen rectangle (left, top, right, bottom) of a marker's icon: the bitmap's size in pixels,
	 * placed by the style's anchor and offset.
	 */
	private float[] markerRect(Marker marker) {
		MarkerStyle style = (MarkerStyle) marker.getInternalState().activeStyle;
		TextureInfo texture = style.textureInfo;
		// The texture bitmap is padded to powers of two; the coordinates give the used part.
		float w = texture.bitmap.getWidth() * texture.texCoords[2];
		float h = texture.bitmap.getHeight() * texture.texCoords[1];
		MapPos pos = internalToScreen(marker.getInternalState().mapPos.x, marker.getInternalState().mapPos.y);
		// Offsets are given in texture.width and texture.height units and scaled to the drawn
		// pixels. A zero size drops the offset.
		double cx = pos.x + style.anchorX * w / 2 + (texture.width != 0 ? style.offset2DX * w / texture.width : 0);
		double cy = pos.y - style.anchorY * h / 2 - (texture.height != 0 ? style.offset2DY * h / texture.height : 0);
		// Top is smaller than bottom because screen y grows down.
		return new float[] { (float) (cx - w / 2), (float) (cy - h / 2), (float) (cx + w / 2), (float) (cy + h / 2) };
	}

	private static double insideRect(float[] rect, float x, float y) {
		// Edges count as inside. The distance to the centre lets the nearest icon win.
		if (x < rect[0] || x > rect[2] || y < rect[1] || y > rect[3]) {
			return -1;
		}
		return Math.hypot(x - (rect[0] + rect[2]) / 2, y - (rect[1] + rect[3]) / 2);
	}

	private static double segmentDistance(double x, double y, MapPos a, MapPos b) {
		double dx = b.x - a.x;
		double dy = b.y - a.y;
		double len2 = dx * dx + dy * dy;
		// t is clamped to 0..1 so the distance is to the segment, not the whole line. A
		// zero-length edge gives the distance to a.
		double t = len2 > 0 ? Math.max(0, Math.min(1, ((x - a.x) * dx + (y - a.y) * dy) / len2)) : 0;
		return Math.hypot(x - (a.x + t * dx), y - (a.y + t * dy));
	}

	/**
	 * @return screen point the element's label stands on: the top middle of a marker's icon, else
	 *         the element's own position; null if the element is not on the map
	 */
	private MapPos labelAnchor(VectorElement element) {
		VectorElement.InternalState state = element.getInternalState();
		// An element removed from its layer has no anchor, so its label is neither shown nor hit.
		if (element.getLayer() == null || state == null) {
			return null;
		}
		if (element instanceof Marker && state.activeStyle != null) {
			float[] rect = markerRect((Marker) element);
			return new MapPos((rect[0] + rect[2]) / 2, rect[1]);
		}
		// The envelope centre goes through calculateInternalClickPos to get the element's own
		// position.
		MapPos pos = element.calculateInternalClickPos(new MapPos((state.envelope.minX + state.envelope.maxX) / 2,
				(state.envelope.minY + state.envelope.maxY) / 2));
		return pos != null ? internalToScreen(pos.x, pos.y) : null;
	}

	/** The shown label stands centred on its anchor, its bottom edge there. */
	private boolean hitsLabel(VectorElement element, float x, float y) {
		TextureInfo texture = selectedLabelTexture;
		MapPos anchor = texture != null ? labelAnchor(element) : null;
		if (anchor == null) {
			return false;
		}
		// The anchor is recomputed at tap time, so the hit box follows the current camera. The
		// label spans texture.width around it and texture.height above it.
		return x >= anchor.x - texture.width / 2 && x <= anchor.x + texture.width / 2 && y >= anchor.y - texture.height
				&& y <= anchor.y;
	}
}
