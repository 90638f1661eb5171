package com.renvinor.components;

import android.graphics.Bitmap;

import com.renvinor.tasks.CancelableThreadPoolExecutor;
import com.renvinor.ui.MapListener;
import com.renvinor.utils.Utils;

/**
 * Class hosting map and rendering options.
 */
public class Options {
	/**
	 * Used to size the caches in the constructor and to hand listener status to the raster and
	 * vector task pools.
	 */
	private final Components components;

	/** Draw the sky texture. **/
	public static final int DRAW_BITMAP = 2;
	/** Draw the background plane as a solid color. **/
	public static final int DRAW_COLOR = 1;
	/** Don't draw background plane. **/
	public static final int DRAW_NOTHING = 0;

	/** "Normal" 3D rendering mode. **/
	public static final int NORMAL_RENDERMODE = 0;
	/** Side by side stereo rendering mode. **/
	public static final int STEREO_RENDERMODE = 1;

	/** Default sky offset (in degrees). **/
	public static final float DEFAULT_SKY_OFFSET = 4.86f;
	public static final int DEFAULT_CLEAR_COLOR = 0xffffffff;
	public static final float DEFAULT_DRAW_DISTANCE = 8.0f;
	public static final float DEFAULT_PRELOAD_FOV = 130f;
	public static final int DEFAULT_BACKGROUND_PLANE_COLOR = 0xffb2b2b2;
	public static final int DEFAULT_TILE_SIZE = 256;

	// preloading options
	private volatile boolean preloading;
	/**
	 * Always written together with halfPreloadFOVTan by setPreloadFOV, so the two stay consistent.
	 */
	private volatile float preloadFOV;
	/**
	 * Tangent of half the preload FOV, cached so readers need not recompute it. For the default
	 * 130 degrees it is tan(65°), about 2.14.
	 */
	private volatile float halfPreloadFOVTan;
	private volatile boolean tileFading;
	private volatile int skyDrawMode = DRAW_NOTHING;
	private volatile float skyOffset = DEFAULT_SKY_OFFSET;
	private volatile int backgroundPlaneDrawMode = DRAW_NOTHING;
	private volatile Color backgroundPlaneColor = new Color(
			DEFAULT_BACKGROUND_PLANE_COLOR);
	private volatile int backgroundImageDrawMode = DRAW_NOTHING;
	private volatile Color clearColor = new Color(DEFAULT_CLEAR_COLOR);
	private volatile float drawDistance = DEFAULT_DRAW_DISTANCE;
	private volatile boolean seamlessHorizontalPan;
	private volatile boolean doubleClickZoomIn;
	private volatile boolean dualClickZoomOut;
	private volatile boolean generalPanningMode = true;
	private volatile boolean clickTypeDetection = true;
	private MapListener mapListener;
	private volatile boolean kineticPanning;
	private volatile boolean kineticRotation;
	private volatile int tileSize = DEFAULT_TILE_SIZE;
	private volatile float tileZoomLevelBias = 0;
	private volatile int renderMode = NORMAL_RENDERMODE;
	private volatile float stereoModeStrength = 1;

	public Options(Components components) {
		this.components = components;
		// Goes through the setter so the FOV is clamped and halfPreloadFOVTan is derived, rather
		// than leaving both at zero.
		setPreloadFOV(DEFAULT_PRELOAD_FOV);
		// Default cache sizes in bytes. For example, 15 * 1024 * 1024 = 15728640. The public
		// setters can override them later.
		components.textureMemoryCache.setSize(15 * 1024 * 1024);
		components.compressedMemoryCache.setSize(5 * 1024 * 1024);
		components.persistentCache.setSize(50 * 1024 * 1024);
	}

	/**
	 * Is map currently preloading?
	 * 
	 * @return true if the map is preloading, false otherwise
	 */
	public boolean isPreloading() {
		return preloading;
	}

	/**
	 * Set the internal map preloading state.
	 * 
	 * @param preloading
	 *            true if the map is preloading, false otherwise
	 */
	public void setPreloading(final boolean preloading) {
		this.preloading = preloading;
	}

	/**
	 * Get the default field-of-view value used for calculating tile preloading.
	 * 
	 * @return default field-of-view value
	 */
	public float getPreloadFOV() {
		return preloadFOV;
	}

	/**
	 * Derived value only. Change it through setPreloadFOV.
	 */
	public float getHalfPreloadFOVTan() {
		return halfPreloadFOVTan;
	}

	/**
	 * Set the default field-of-view value used for calculating tile preloading.
	 * By default this is set to {@link #DEFAULT_PRELOAD_FOV}. The value is
	 * clamped to the range 120..160.
	 * 
	 * @param preloadFOV
	 *            default FOV value for preloading mechanism
	 */
	public void setPreloadFOV(final float preloadFOV) {
		// Values outside 120..160 are pulled to the nearest bound, so 100 becomes 120 and 170
		// becomes 160.
		this.preloadFOV = Utils.toRange(preloadFOV, 120f, 160f);
		// 0.017453292 is pi/180, converting degrees to radians. The half angle is taken before the
		// tangent: 130 gives tan(65°), about 2.1445.
		this.halfPreloadFOVTan = (float) Math
				.tan(0.017453292f * this.preloadFOV / 2);

	}

	/**
	 * Get the background drawing mode of the sky.
	 * 
	 * @return sky draw mode
	 */
	public int getSkyDrawMode() {
		return skyDrawMode;
	}

	/**
	 * Set the background drawing mode for the sky. Call
	 * {@link #setSkyBitmap(Bitmap)} with a discrete texture bitmap to affect
	 * rendering, although the default texture is usable as well.
	 * 
	 * @param skyDrawMode
	 *            sky draw mode to be used
	 */
	public void setSkyDrawMode(final int skyDrawMode) {
		// mode value 1 (DRAW_COLOR) is replaced by 0 (DRAW_NOTHING) for the sky
		this.skyDrawMode = skyDrawMode == DRAW_COLOR ? DRAW_NOTHING
				: skyDrawMode;
	}

	/**
	 * Set the sky bitmap for basemap rendering. No effect unless the sky has
	 * been set to the draw mode of {@link #DRAW_BITMAP}.
	 * 
	 * @param skyBitmap
	 *            mipmapped sky bitmap
	 */
	public void setSkyBitmap(final Bitmap skyBitmap) {
		// Passed straight to the current renderer. The sky draw mode stored here is not changed.
		components.mapRenderers.getMapRenderer().setSkyBitmap(skyBitmap);
	}

	/**
	 * Get the sky offset (in degrees).
	 * 
	 * @return sky offset used for rendering
	 */
	public float getSkyOffset() {
		return skyOffset;
	}

	/**
	 * Set the sky offset (in degrees).
	 * 
	 * @param skyOffset
	 *            sky offset (in degrees)
	 */
	public void setSkyOffset(final float skyOffset) {
		this.skyOffset = skyOffset;
	}

	/**
	 * Get the background plane drawing mode.
	 * 
	 * @return background draw mode
	 */
	public int getBackgroundPlaneDrawMode() {
		return backgroundPlaneDrawMode;
	}

	/**
	 * Set the background plane drawing mode.
	 * 
	 * @param backgroundPlaneDrawMode
	 *            background plane draw mode
	 */
	public void setBackgroundPlaneDrawMode(final int backgroundPlaneDrawMode) {
		this.backgroundPlaneDrawMode = backgroundPlaneDrawMode;
	}

	/**
	 * Get the currently set background plane color used if
	 * {@link #setBackgroundPlaneDrawMode(int)} has been set to
	 * {@link #DRAW_COLOR}.
	 * 
	 * @return {@link Color} of the background plane
	 */
	public Color getBackgroundPlaneColor() {
		return backgroundPlaneColor;
	}

	/**
	 * Set the background plane color. This is used only if background plane
	 * drawing mode is set to {@link #DRAW_COLOR}.
	 * 
	 * @param backgroundPlaneColor
	 *            integer value for the color to be used
	 */
	public void setBackgroundPlaneColor(final int backgroundPlaneColor) {
		// A new Color is built on each call, so a Color returned earlier is not changed by later
		// calls.
		this.backgroundPlaneColor = new Color(backgroundPlaneColor);
	}

	/**
	 * Set the background bitmap for the background plane. This will be shown
	 * only if the background plane draw mode has been set to
	 * {@link #DRAW_BITMAP}.
	 * 
	 * @param backgroundPlaneBitmap
	 *            mipmapped background plane bitmap
	 */
	public void setBackgroundPlaneBitmap(final Bitmap backgroundPlaneBitmap) {
		// Forwarded to the renderer held at the time of the call.
		components.mapRenderers.getMapRenderer().setBackgroundPlaneBitmap(
				backgroundPlaneBitmap);
	}

	/**
	 * See {@link #setBackgroundImageDrawMode(int)}.
	 * 
	 * @return current background image draw mode
	 */
	public int getBackgroundImageDrawMode() {
		return backgroundImageDrawMode;
	}

	/**
	 * Set the background image rendering draw mode.
	 * 
	 * @param backgroundImageDrawMode
	 *            mode to be used
	 */
	public void setBackgroundImageDrawMode(final int backgroundImageDrawMode) {
		this.backgroundImageDrawMode = backgroundImageDrawMode;
	}

	/**
	 * Set the background image bitmap texture to be used with
	 * {@link #setBackgroundImageDrawMode(int)}.
	 * 
	 * @param backgroundImageBitmap
	 *            bitmap to be used
	 */
	public void setBackgroundImageBitmap(final Bitmap backgroundImageBitmap) {
		components.mapRenderers.getMapRenderer().setBackgroundImageBitmap(
				backgroundImageBitmap);

	}

	/**
	 * Get the {@link Color} of the OpenGL background clearing color.
	 * 
	 * @return clear background color
	 */
	public Color getClearColor() {
		return clearColor;
	}

	/**
	 * Set the OpenGL clear color (background color)
	 * 
	 * @param clearColor
	 *            background color
	 */
	public void setClearColor(final int clearColor) {
		// Replaced rather than mutated, like the background plane color.
		this.clearColor = new Color(clearColor);
	}

	/**
	 * Get map draw distance (in length units).
	 * 
	 * @return draw distance of the map.
	 */
	public float getDrawDistance() {
		return drawDistance;
	}

	/**
	 * Set the draw distance of the map. Defaults to
	 * {@link #DEFAULT_DRAW_DISTANCE}.
	 * 
	 * @param drawDistance
	 *            the draw distance to be used.
	 */
	public void setDrawDistance(final float drawDistance) {
		this.drawDistance = drawDistance;
	}

	/**
	 * Are tiles currently fading-in?
	 * 
	 * @return true if tiles fade-in, false if tiles show instantly.
	 */
	public boolean isTileFading() {
		return tileFading;
	}

	/**
	 * Set the tile fade-in state.
	 * 
	 * @param tileFading
	 *            true if tiles should be faded in, false otherwise
	 */
	public void setTileFading(final boolean tileFading) {
		this.tileFading = tileFading;
	}

	/**
	 * Is seamless panning in horizontal direction allowed?
	 * 
	 * @return true if seamless panning is allowed, false otherwise
	 */
	public boolean isSeamlessHorizontalPan() {
		return seamlessHorizontalPan;
	}

	/**
	 * Set the horizontal seamless panning mode. By default seamless mode is
	 * off.
	 * 
	 * @param seemlessHorizontalPan
	 *            true for seamless pan, false otherwise
	 */
	public void setSeamlessHorizontalPan(final boolean seemlessHorizontalPan) {
		this.seamlessHorizontalPan = seemlessHorizontalPan;
	}

	/**
	 * Is double click zooming in allowed on the map?
	 * 
	 * @return true if double-click zoom in is allowed, false otherwise
	 */
	public boolean isDoubleClickZoomIn() {
		return doubleClickZoomIn;
	}

	/**
	 * Allow the double click zoom in.
	 * 
	 * @param doubleClickZoomIn
	 *            true if double click zoom in is allowed, false otherwise
	 */
	public void setDoubleClickZoomIn(final boolean doubleClickZoomIn) {
		this.doubleClickZoomIn = doubleClickZoomIn;
	}

	/**
	 * Is two fingered touching required for zooming out on the map?
	 * 
	 * @return true if dual-click zoom out is enabled, false otherwise
	 */
	public boolean isDualClickZoomOut() {
		return dualClickZoomOut;
	}

	/**
	 * Enable or disable two fingered click zoom out.
	 * 
	 * @param dualClickZoomOut
	 *            do we need two fingered click to zoom out, true if yes, false
	 *            otherwise
	 */
	public void setDualClickZoomOut(final boolean dualClickZoomOut) {
		this.dualClickZoomOut = dualClickZoomOut;
	}

	/**
	 * Is general panning mode enabled or not.
	 * 
	 * @return general panning mode currently set.
	 */
	public boolean isGeneralPanningMode() {
		return generalPanningMode;
	}

	/**
	 * Enable or disable general panning mode.
	 * 
	 * @param generalPanningMode
	 *            do we want to enable general panning mode or not. true if
	 *            enabled, false if disabled.
	 */
	public void setGeneralPanningMode(final boolean generalPanningMode) {
		this.generalPanningMode = generalPanningMode;
	}

	public boolean isClickTypeDetection() {
		return clickTypeDetection;
	}

	/**
	 * Enable or disable the click type detection mode.
	 * 
	 * Click type detection mode allows developers to detect short single tap,
	 * long single tap, short double tap.
	 * 
	 * @param clickTypeDetection
	 *            true if click type detection will be enabled, false otherwise
	 */
	public void setClickTypeDetection(final boolean clickTypeDetection) {
		this.clickTypeDetection = clickTypeDetection;
	}

	/**
	 * Get the current map listener. May return null if there's no listener
	 * connected.
	 * 
	 * @return map listener or null if not connected
	 */
	public MapListener getMapListener() {
		return mapListener;
	}

	/**
	 * Set the map listener reference.
	 * 
	 * @param mapListener Listener to be used for sending states to. Set to null to disable.
	 */
	public void setMapListener(final MapListener mapListener) {
		// Setting the same listener again is a no-op, so the pools keep their current handler.
		if (this.mapListener != mapListener) {
			this.mapListener = mapListener;
			// The handler captures the parameter, not the field. A later setMapListener installs a
			// new handler instead of redirecting this one. With null, the handler still installs
			// but reports nothing.
			CancelableThreadPoolExecutor.StatusHandler statusHandler = new CancelableThreadPoolExecutor.StatusHandler() {
					@Override
				public void onActivated() {
					if (mapListener != null) {
						mapListener.onBackgroundTaskStartedInternal();
					}
				}
					@Override
				public void onDeactivated() {
					if (mapListener != null) {
						mapListener.onBackgroundTaskFinishedInternal();
					}
				}
			};
			// The same handler goes to both pools, so either pool's activation and deactivation
			// reach the listener.
			components.rasterTaskPool.setStatusHandler(statusHandler);
			components.vectorTaskPool.setStatusHandler(statusHandler);

		}
	}

	/**
	 * Set the texture memory cache size in bytes.
	 * 
	 * @param textureMemoryCacheSize
	 *            new texture memory cache size in bytes.
	 */
	public void setTextureMemoryCacheSize(final int textureMemoryCacheSize) {
		// Overrides the 15 MB default set in the constructor.
		components.textureMemoryCache.setSize(textureMemoryCacheSize);
	}

	/**
	 * Set the compressed memory cache size in bytes.
	 * 
	 * @param compressedMemoryCacheSize
	 *            new compressed memory cache size in bytes.
	 */
	public void setCompressedMemoryCacheSize(
			final int compressedMemoryCacheSize) {
		// Overrides the 5 MB default set in the constructor.
		components.compressedMemoryCache.setSize(compressedMemoryCacheSize);
	}

	/**
	 * Set the persistent cache size in bytes.
	 * 
	 * @param persistentCacheSize
	 *            new persistent cache size in bytes.
	 */
	public void setPersistentCacheSize(final int persistentCacheSize) {
		// Overrides the 50 MB default set in the constructor.
		components.persistentCache.setSize(persistentCacheSize);
	}

	/**
	 * Set persistent cache path in the filesystem.
	 * 
	 * @param persistentCachePath
	 *            path for the persistent cache.
	 */
	public void setPersistentCachePath(final String persistentCachePath) {
		components.persistentCache.setPath(persistentCachePath);
	}

	/**
	 * Get is kinetic panning currently enabled or not.
	 * 
	 * @return kinetic panning state, true if enabled, false otherwise.
	 */
	public boolean isKineticPanning() {
		return kineticPanning;
	}

	/**
	 * Enable or disable kinetic panning.
	 * 
	 * @param kineticPanning
	 *            true if enable, false if disable kinetic panning.
	 */
	public void setKineticPanning(final boolean kineticPanning) {
		this.kineticPanning = kineticPanning;
	}

	/**
	 * Get is kinetic rotation currently enabled or not.
	 * 
	 * @return kinetic rotation state, true if enabled, false otherwise.
	 */
	public boolean isKineticRotation() {
		return kineticRotation;
	}

	/**
	 * Enable or disable kinetic rotation.
	 * 
	 * @param kineticRotation
	 *            true if enable, false if disable kinetic rotation.
	 */
	public void setKineticRotation(final boolean kineticRotation) {
		this.kineticRotation = kineticRotation;
	}

	/**
	 * Get the preferred tile size. Default tile size is
	 * {@link #DEFAULT_TILE_SIZE}.
	 * 
	 * @return preferred tile size
	 */
	public int getTileSize() {
		return tileSize;
	}

	/**
	 * Set the preferred tile size.
	 * 
	 * @param tileSize
	 *            tile size to be used for map rendering.
	 */
	public void setTileSize(final int tileSize) {
		this.tileSize = tileSize;
	}

	/**
	 * Get map's zoom level bias for tile size differences. Default is 0.
	 * 
	 * @return zoom level bias
	 */
	public float getTileZoomLevelBias() {
		return tileZoomLevelBias;
	}

	/**
	 * Set map zoom level bias for tile size differences.
	 * 
	 * @param tileZoomLevelBias
	 *            value to add to the map's zoom level
	 * @see #setTileSize(int)
	 */
	public void setTileZoomLevelBias(final float tileZoomLevelBias) {
		this.tileZoomLevelBias = tileZoomLevelBias;
	}

	/**
	 * Get currently set rendermode.
	 * 
	 * @return rendermode, possible return values: {@link #NORMAL_RENDERMODE},
	 *         {@link #STEREO_RENDERMODE}.
	 */
	public int getRenderMode() {
		return renderMode;
	}

	/**
	 * Set the rendering mode to be used.
	 * 
	 * @param renderMode
	 *            new rendering mode to be used.
	 * @return false if the renderers could not be reset to the new mode, true
	 *         otherwise
	 */
	public boolean setRenderMode(final int renderMode) {
		// Requesting the current mode returns true without resetting the renderers.
		if (renderMode != this.renderMode) {
			// The stored mode changes only after a successful reset. On failure the old mode stays
			// and false is returned.
			if (!components.mapRenderers.reset(renderMode)) {
				return false;
			}
			this.renderMode = renderMode;
		}
		return true;

	}

	/**
	 * Read by rendering. Nothing here limits the stored value.
	 */
	public float getStereoModeStrength() {
		return stereoModeStrength;

	}

	public void setStereoModeStrength(final float strength) {
		this.stereoModeStrength = strength;
	}
}
