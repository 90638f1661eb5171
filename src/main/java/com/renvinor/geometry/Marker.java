package com.renvinor.geometry;

import com.renvinor.components.Envelope;
import com.renvinor.components.MapPos;
import com.renvinor.style.MarkerStyle;
import com.renvinor.style.StyleSet;
import com.renvinor.ui.Label;

/**
 * Basic class for all Marker objects. A marker is a geographical object with a position.
 * It has an optional attached label, and its appearance is defined through style classes.
 */
public class Marker extends VectorElement {
    protected int displayOrder;

    public static class MarkerInternalState extends InternalState {
        public final MapPos mapPos;

        /*package*/ MarkerInternalState(final MapPos mapPos, final Envelope envelope) {
            super(envelope);

            this.mapPos = mapPos;
        }
    }

    protected MapPos mapPos;

    /**
     * Create a marker with a single style.
     * @param mapPos position of the marker
     * @param label attached label
     * @param style style of the marker
     * @param metaData attached user data
     */
    public Marker(final MapPos mapPos, final Label label, final MarkerStyle style, final Object metaData) {
        this(mapPos, label, new StyleSet<MarkerStyle>(style), metaData);
    }

    public Marker(final MapPos mapPos, final Label label, final StyleSet<MarkerStyle> styleSet, final Object metaData) {
        super(label, styleSet, metaData);

        this.mapPos = mapPos;
    }
    
    @Override
    public StyleSet<MarkerStyle> getStyleSet() {
        return (StyleSet<MarkerStyle>) styleSet;
    }
    
    public void setStyle(final MarkerStyle style) {
        setStyleSet(new StyleSet<MarkerStyle>(style));
    }

    public void setStyleSet(StyleSet<MarkerStyle> styleSet) {
        // The style set is replaced and the marker refreshed only when the new set differs; an
        // equal set is a no-op. A null argument throws here.
        if (!styleSet.equals(this.styleSet)) {
            this.styleSet = styleSet;
            refresh();
        }
    }
     
    public MapPos getMapPos() {
        return mapPos;
    }

    public void setMapPos(final MapPos mapPos) {
        // The position is kept by reference, not copied, and the layer is notified only on an
        // actual change; a null position throws.
        if (!mapPos.equals(this.mapPos)) {
            this.mapPos = mapPos;
            notifyLayer();
        }
    }

    public int getDisplayOrder() {
        return displayOrder;
    }
        
    public void setDisplayOrder(final int displayOrder) {        
        // Display order only matters to the layer, so an unchanged value skips the notification.
        if (displayOrder != this.displayOrder) {
            this.displayOrder = displayOrder;
            notifyLayer();
        }
    }

    @Override
    public MarkerInternalState getInternalState() {
        return (MarkerInternalState) internalState;
    }

    @Override
    public void calculateInternalState() {
        // The position is projected to internal coordinates each time, so the state must be
        // recalculated after the layer or its projection changes.
        MapPos transMapPos = layer.getProjection().toInternal(mapPos.x, mapPos.y);
        // A marker covers a single point, so its envelope has zero width and height at the
        // projected position.
        Envelope envelope = new Envelope(transMapPos.x, transMapPos.y);
        setInternalState(new MarkerInternalState(transMapPos, envelope));
    }
    
    @Override
    public MapPos calculateInternalClickPos(final MapPos clickPos) {
        MarkerInternalState internalState = getInternalState();
        if (internalState != null) {
            // Clicks on a marker always resolve to its anchor position, whatever point inside it
            // was hit.
            return internalState.mapPos;
        }
        return null;
    }
}
