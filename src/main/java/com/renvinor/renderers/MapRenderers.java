package com.renvinor.renderers;

import com.renvinor.components.Components;
import com.renvinor.components.Options;

/**
 * Holds the renderer of a map view's components: the StandInMapRenderer, in the normal render
 * mode only.
 */
public class MapRenderers {
	private final MapRenderer mapRenderer;

	/**
	 * One renderer per instance, created with the components and kept for its lifetime; reset
	 * never replaces it.
	 */
	public MapRenderers(Components components) {
		this.mapRenderer = new StandInMapRenderer(components);
	}

	public MapRenderer getMapRenderer() {
		return mapRenderer;
	}

	/**
	 * Switch to another render mode. Only the normal mode exists here.
	 * 
	 * @return true if the renderer works in the given mode
	 */
	public boolean reset(int renderMode) {
		return renderMode == Options.NORMAL_RENDERMODE;
	}
}
