/*
 * Represents a geometry that is a single map position, drawn with PointStyle styles.
 * calculateInternalState needs an attached layer: it projects the position to internal coordinates
 * and keeps x and y in a PointInternalState whose envelope is that single point.
 */
package com.renvinor.geometry;

import com.renvinor.components.Envelope;
import com.renvinor.components.MapPos;
import com.renvinor.style.PointStyle;
import com.renvinor.style.StyleSet;
import com.renvinor.ui.Label;

/**
 * Point geometry defined by a single map position.
 */
public class Point extends Geometry {

    /**
     * Keeps only the projected x and y; any z of the projected position is dropped.
     */
    public static class PointInternalState extends InternalState {
        public final double mapPosX;
        public final double mapPosY;

        /*package*/ PointInternalState(final MapPos mapPos, final Envelope envelope) {
            super(envelope);

            this.mapPosX = mapPos.x;
            this.mapPosY = mapPos.y;
        }
    }
    private MapPos mapPos;
    
    public Point(final MapPos mapPos, final Label label, final PointStyle style, final Object metaData) {
        this(mapPos, label, new StyleSet<PointStyle>(style), metaData);
    }
    
    public Point(final MapPos mapPos, final Label label, final StyleSet<PointStyle> styleSet, final Object metaData) {
        super(label, styleSet, metaData);

        this.mapPos = mapPos;
    }
    
    @Override
    public StyleSet<PointStyle> getStyleSet() {
        return (StyleSet<PointStyle>) styleSet;
    }

    public void setStyle(final PointStyle style) {
        setStyleSet(new StyleSet<PointStyle>(style));
    }

    /**
     * Equal style sets skip refresh; a null argument throws NullPointerException at the equals
     * call.
     */
    public void setStyleSet(StyleSet<PointStyle> styleSet) {
        if (!styleSet.equals(this.styleSet)) {
            this.styleSet = styleSet;
            refresh();
        }
    }
    
    public MapPos getMapPos() {
        return mapPos;
    }

    /**
     * An unchanged position skips notifyLayer; the argument is stored as given, without a copy.
     */
    public void setMapPos(final MapPos mapPos) {
        if (!mapPos.equals(this.mapPos)) {
            this.mapPos = mapPos;
            notifyLayer();
        }
    }

    @Override
    public PointInternalState getInternalState() {
        return (PointInternalState) internalState;
    }
    
    /**
     * The envelope built from one point has zero width and height.
     */
    @Override
    public void calculateInternalState() {
        MapPos transMapPos = layer.getProjection().toInternal(mapPos.x, mapPos.y);
        Envelope envelope = new Envelope(transMapPos.x, transMapPos.y);
        setInternalState(new PointInternalState(transMapPos, envelope));
    }
    
    /**
     * Returns a new MapPos from the stored coordinates on each call, or null until the internal
     * state has been calculated.
     */
    @Override
    public MapPos calculateInternalClickPos(final MapPos clickPos) {
        PointInternalState internalState = getInternalState();
        if (internalState != null) {
            return new MapPos(internalState.mapPosX, internalState.mapPosY);
        }
        return null;
    }

    @Override
    public String toString() {
        return "Point [mapPos=" + mapPos + "]";
    }
}
