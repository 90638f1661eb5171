package com.renvinor.geometry;

import com.renvinor.components.Components;
import com.renvinor.components.Envelope;
import com.renvinor.components.MapPos;
import com.renvinor.style.Style;
import com.renvinor.style.StyleSet;
import com.renvinor.ui.Label;
import com.renvinor.vectorlayers.VectorLayer;

/**
 * The actual map objects that can be displayed the map. See child classes for details.
 * <p>
 * If you are adding new VectorElement, please make sure it contains internal version of data for user-defined data. For example, if you
 * use geographic coordinates in key part of your data structure, make sure you convert the given
 * coordinates to internal map coordinates and store those in a separate structure that will be
 * used by the drawing part.
 */
public abstract class VectorElement {
	/**
	 * Per-layer derived data: the active style for the current zoom, and the internal-coordinate
	 * envelope.
	 */
	public static class InternalState {
		public Style activeStyle;
		public int zoom;
		public final Envelope envelope;
		
		InternalState(Envelope envelope) {
			this.envelope = envelope;
		}
	}
	
	/**
	 * Creates a vector element.
	 *
	 * @param label
	 *            Label associated with the geometry. Can be null.
	 * @param styleSet
	 *            Style set that defines styles for various layer zoom levels.
	 * @param metaData
	 *            Meta data associated with this element. Can be for example a string or a
	 *            HashMap. Can be null.
	 */
	public VectorElement(Label label, StyleSet<?> styleSet, Object metaData) {
		this.label = label;
		this.styleSet = styleSet;
		this.userData = metaData;
	}
	
	/**
	 * returns current layer for the element. It can be null.
	 */
	public VectorLayer<?> getLayer() {
		return this.layer;
	}
	
	/**
	 * Returns the currently set label.
	 *
	 * @return Label currently associated with the geometry. Can be null.
	 */
	public Label getLabel() {
		return label;
	}
	
	/**
	 * Sets new label for this geometry. Can also be null.
	 *
	 * @param label
	 *            New label for the geometry.
	 */
	public void setLabel(Label label) {
		if (label != this.label) {
			this.label = label;
			notifyLayer();
		}
	}
	
	/**
	 * Returns the current style set for the element. Can be null.
	 *
	 * @return Style set for all layer zoom levels.
	 */
	public StyleSet<?> getStyleSet() {
		return styleSet;
	}
	
	/**
	 * Queries if the element is visible on the map
	 *
	 * @return True is the element is visible, false otherwise.
	 */
	public boolean isVisible() {
		return visible;
	}
	
	/**
	 * Sets visibility state for the element. A hidden element gets no active style.
	 */
	public void setVisible(boolean visible) {
		if (visible != this.visible) {
			this.visible = visible;
			refresh();
		}
	}
	
	/**
	 * Attaches the element to new layer. Throws UnsupportedOperationException if the element is
	 * already attached to another layer.
	 *
	 * @param layer
	 *            Layer to attach the element to.
	 */
	public void attachToLayer(VectorLayer<?> layer) {
		// Attaching again to the same layer does nothing. A different layer is refused until
		// detachFromLayer is called, which keeps the internal state tied to one projection.
		if (layer != this.layer) {
			if (this.layer != null) {
				throw new UnsupportedOperationException();
			}
			this.layer = layer;
			// The internal state is computed only here, so an unattached element has a null
			// internal state.
			calculateInternalState();
		}
	}
	
	/**
	 * Detaches element from the current layer.
	 */
	public void detachFromLayer() {
		// Only the style is cleared. The internal state stays, so a reattach recomputes it while
		// keeping the zoom.
		if (internalState != null) {
			internalState.activeStyle = null;
		}
		layer = null;
	}
	
	/**
	 * Sets currently active style for the element according to zoom level.
	 *
	 * @param zoom
	 *            New zoom level.
	 */
	public synchronized void setActiveStyle(int zoom) {
		if (internalState != null) {
			internalState.zoom = zoom;
			internalState.activeStyle = visible ? styleSet.getZoomStyle(zoom) : null;
		}
	}
	
	/**
	 * Returns the current internal state. Null if it has not been calculated yet.
	 */
	public InternalState getInternalState() {
		return internalState;
	}
	
	/**
	 * Calculates the element internal coordinates for the position defined in its own coordinates.
	 * For example, converts the geographic coordinates to internal map coordinates.
	 */
	public abstract void calculateInternalState();
	
	/**
	 * The new state inherits the zoom and active style, so recalculating coordinates does not
	 * blank the element until the next zoom change.
	 */
	protected void setInternalState(InternalState newInternalState) {
		if (internalState != null) {
			newInternalState.zoom = internalState.zoom;
			newInternalState.activeStyle = internalState.activeStyle;
		}
		internalState = newInternalState;
	}
	
	/**
	 * Converts click position to internal coordinates of element.
	 *
	 * @param clickPos
	 *            Click position in view state coordinates.
	 */
	abstract public MapPos calculateInternalClickPos(MapPos clickPos);
	
	protected void notifyLayer() {
		if (layer != null) {
			layer.elementUpdated(this);
		}
	}
	
	/**
	 * Reapplies the active style and requests the view to be redrawn.
	 */
	protected synchronized void refresh() {
		// This assumes an attached element has an internal state, which attachToLayer guarantees.
		// It is a no-op while detached.
		if (layer != null) {
			setActiveStyle(internalState.zoom);
			Components components = layer.getComponents();
			if (components != null) {
				components.mapRenderers.getMapRenderer().requestRenderView();
			}
		}
	}
	
	protected boolean visible = true;
	protected Label label;
	protected StyleSet<?> styleSet;
	public Object userData; // object provided by user
	protected volatile InternalState internalState;
	protected VectorLayer<?> layer; // null, if not attached to a layer
}
