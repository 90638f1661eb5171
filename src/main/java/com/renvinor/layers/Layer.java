package com.renvinor.layers;

import com.renvinor.components.Components;
import com.renvinor.projections.Projection;

/**
 * Base class of all map layers: a projection for the layer's data, a visibility flag, and the
 * components of the map view the layer is attached to (null while detached).
 */
public abstract class Layer {
	protected Projection projection;
	protected volatile boolean visible = true;
	/**
	 * volatile, so a change made through setComponents is seen by other threads without locking.
	 */
	private volatile Components components;

	public Layer(Projection projection) {
		this.projection = projection;
	}

	public Projection getProjection() {
		return projection;
	}

	public void setProjection(Projection projection) {
		this.projection = projection;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		// Only a real change notifies the renderer, and only while the layer is attached.
		if (this.visible != visible) {
			this.visible = visible;
			// Read once into a local so a detach between the null check and the call cannot lead
			// to a null dereference.
			Components components = getComponents();
			if (components != null) {
				components.mapRenderers.getMapRenderer().layerChanged(this);
			}
		}
	}

	public Components getComponents() {
		return components;
	}

	/**
	 * Called by Layers when the layer is added to or removed from a map view.
	 */
	public void setComponents(Components components) {
		this.components = components;
	}

	/**
	 * Drop cached data of the layer. Nothing to drop here.
	 */
	public void flush() {
	}
}
