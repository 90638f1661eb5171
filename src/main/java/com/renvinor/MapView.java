package com.renvinor;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import com.renvinor.components.Components;
import com.renvinor.components.Constraints;
import com.renvinor.components.MapPos;
import com.renvinor.components.Options;
import com.renvinor.layers.Layers;
import com.renvinor.projections.Projection;
import com.renvinor.renderers.MapRenderer;

/**
 * The map view. Works on a Components object (setComponents), which holds layers, options and the
 * renderer; camera calls and touches go to the renderer. Positions are in the base projection's
 * units (the base layer's projection, EPSG3857 without one).
 * <p>
 * The renderer here draws nothing (see StandInMapRenderer), so no GL thread is started: the
 * surface callbacks and requestRender do nothing, and the view size is handed to the renderer
 * from onSizeChanged.
 */
public class MapView extends GLSurfaceView {
	private Components components;
	private MapRenderer mapRenderer;

	public MapView(Context context) {
		super(context);
	}

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Attach the components (new, or kept from a previous activity) to this view.
	 */
	public void setComponents(Components components) {
		this.components = components;
		// The renderer comes from the components, so components kept from an earlier activity
		// bring their renderer with them.
		this.mapRenderer = components.mapRenderers.getMapRenderer();
		mapRenderer.setView(this);
		// If the view is already laid out, onSizeChanged may not fire again, so the size is passed
		// on here.
		if (getWidth() > 0 && getHeight() > 0) {
			mapRenderer.onSurfaceChanged(null, getWidth(), getHeight());
		}
	}

	public Components getComponents() {
		return components;
	}

	/**
	 * Call these only after setComponents, because components is null before then.
	 */
	public Options getOptions() {
		return components.options;
	}

	public Layers getLayers() {
		return components.layers;
	}

	public Constraints getConstraints() {
		return components.constraints;
	}

	/**
	 * Start computing visible elements and reporting map events.
	 */
	public void startMapping() {
		mapRenderer.onStartMapping();
	}

	public void stopMapping() {
		mapRenderer.onStopMapping();
	}

	private Projection getBaseProjection() {
		return components.layers.getBaseProjection();
	}

	/**
	 * @param focusPoint
	 *            new centre of the view in base projection units
	 */
	public void setFocusPoint(MapPos focusPoint) {
		// The renderer works in internal units. The base projection converts in both directions,
		// so getFocusPoint returns the same units that setFocusPoint takes.
		MapPos internal = getBaseProjection().toInternal(focusPoint.x, focusPoint.y);
		mapRenderer.setFocusPoint(internal.x, internal.y, 0);
	}

	/**
	 * @return centre of the view in base projection units
	 */
	public MapPos getFocusPoint() {
		MapPos internal = mapRenderer.getFocusPoint();
		return getBaseProjection().fromInternal(internal.x, internal.y);
	}

	/**
	 * @param zoom
	 *            zoom level as in web map tiles (0 shows the world in one 256-pixel tile)
	 */
	public void setZoom(float zoom) {
		mapRenderer.setZoom(zoom, 0);
	}

	public float getZoom() {
		return mapRenderer.getZoom();
	}

	/**
	 * @param tilt
	 *            90 looks straight down
	 */
	public void setTilt(float tilt) {
		mapRenderer.setTilt(tilt, 0);
	}

	public float getTilt() {
		return mapRenderer.getTilt();
	}

	/**
	 * Map rotation in degrees (not the view's own rotation). Before components are set, the view's
	 * own rotation as with any view.
	 */
	@Override
	public void setRotation(float rotation) {
		// Before setComponents there is no renderer, so the view's own rotation is used.
		if (mapRenderer == null) {
			super.setRotation(rotation);
			return;
		}
		mapRenderer.setRotation(rotation, 0);
	}

	@Override
	public float getRotation() {
		return mapRenderer != null ? mapRenderer.getRotation() : super.getRotation();
	}

	/**
	 * @return position in base projection units under the screen point (view pixels)
	 */
	public MapPos screenToWorld(double x, double y) {
		return mapRenderer.screenToWorld(x, y);
	}

	/**
	 * @return screen point (view pixels) of the position in base projection units
	 */
	public MapPos worldToScreen(double x, double y, double z) {
		return mapRenderer.worldToScreen(x, y, z);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mapRenderer == null) {
			return super.onTouchEvent(event);
		}
		// Once a renderer is set, touches go only to the renderer and skip the view's own
		// handling.
		return mapRenderer.onTouchEvent(event);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (mapRenderer != null) {
			// null is passed because no GL context exists; the renderer receives only the size.
			mapRenderer.onSurfaceChanged(null, w, h);
		}
	}

	/* No GL thread is started, so these must not reach GLSurfaceView's own (they use it). */

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}

	@Override
	public void surfaceRedrawNeeded(SurfaceHolder holder) {
	}

	@Override
	public void surfaceRedrawNeededAsync(SurfaceHolder holder, Runnable finishDrawing) {
		// The callback runs at once because nothing is drawn; the caller waits until it runs.
		finishDrawing.run();
	}

	@Override
	public void requestRender() {
	}

	/**
	 * pause and resume stay empty because the GL thread they would control is never started.
	 */
	@Override
	public void onPause() {
	}

	@Override
	public void onResume() {
	}
}
