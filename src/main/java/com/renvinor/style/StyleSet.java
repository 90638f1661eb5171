/*
 * Maps zoom levels to styles as a list kept sorted by ascending zoom and seeded with one entry at
 * zoom 0. Each entry applies from its own zoom up to the next entry's zoom. Callers add levels
 * with setZoomStyle and read them with getZoomStyle.
 */
package com.renvinor.style;

import java.util.ArrayList;
import java.util.List;

public class StyleSet<T extends Style> {

    private List<ZoomStyle> zoomStyles = new ArrayList<ZoomStyle>();

    protected class ZoomStyle {
        public final int zoom;
        public T style;

        public ZoomStyle(int zoom, T style) {
            this.zoom = zoom;
            this.style = style;
        }
    }

    public StyleSet() {
        zoomStyles.add(new ZoomStyle(0, null));
    }
    
    public StyleSet(T style) {
        zoomStyles.add(new ZoomStyle(0, style));
    }

    /**
     * Inserts before the first larger zoom to keep the list in order, or replaces the style of an
     * entry with an equal zoom, so duplicate zooms never appear.
     */
    public void setZoomStyle(int zoom, T style) {
        for (int i = 0; i < zoomStyles.size(); i++) {
            final ZoomStyle zs = zoomStyles.get(i);
            if (zoom < zs.zoom) {
                zoomStyles.add(i, new ZoomStyle(zoom, style));
                return;
            } else if (zoom == zs.zoom) {
                zs.style = style;
                return;
            }
        }
        zoomStyles.add(new ZoomStyle(zoom, style));
    }

    public T getZoomStyle(int zoom) {
        // With a single entry, its style is returned for any zoom.
        if (zoomStyles.size() == 1) {
            return zoomStyles.get(0).style;
        } else {
            // With entries 0:A, 10:B and 15:C, zoom 12 falls in the 10–15 range and returns B.
            // Zoom 20, or a zoom below the first entry, matches no range and falls through to C.
            for (int i = 0; i < zoomStyles.size() - 1; i++) {
                final ZoomStyle zs = zoomStyles.get(i);
                if ((zs.zoom <= zoom) && (zoom < zoomStyles.get(i + 1).zoom)) {
                    return zs.style;
                }
            }
            return zoomStyles.get(zoomStyles.size() - 1).style;
        }
    }

    /**
     * Scans in ascending zoom order and returns null when every entry's style is null.
     */
    public T getFirstZoomStyle() {
        for (ZoomStyle zs : zoomStyles) {
            if (zs != null && zs.style != null) {
                return zs.style;
            }
        }
        return null;
    }

    /**
     * Returns -1 when every entry's style is null.
     */
    public int getFirstNonNullZoomStyleZoom() {
        for (ZoomStyle zs : zoomStyles) {
            if (zs != null && zs.style != null) {
                return zs.zoom;
            }
        }
        return -1;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj != null && getClass() == obj.getClass()) {
            StyleSet<?> that = (StyleSet<?>) obj;
            return zoomStyles.equals(that.zoomStyles);
        }
        return false;
    }

}
