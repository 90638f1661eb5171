package com.renvinor.style;

import android.graphics.Color;
import android.graphics.Typeface;

/**
 * Style definitions used mainly to tune text label style appearance
 */
public class TextStyle extends BillBoardStyle {

    /**
     * Orientation indicating the text label should be oriented towards camera on screen
     */
    public static final int CAMERA_BILLBOARD_ORIENTATION = 0;
    /**
     * Orientation indicating the text label should be oriented towards camera, relative to ground ignoring pitch
     */
    public static final int GROUND_BILLBOARD_ORIENTATION = 1;
    /**
     * Orientation indicating the text label should be oriented towards camera, taking current rotation into account
     */
    public static final int GROUND_ORIENTATION = 2;

    public final Typeface font;
    /**
     * Font size in pixels
     */
    public final int size;
    /**
     * Allow overlap flag. By default true.
     */
    public final boolean allowOverlap;

    /**
     * Overlap priority relative to other labels, could be positive or negative. Higher values will be more prioritized for layout. When values
     * are same, draw order is used as second priority for layout.
     */
    public final int placementPriority;

    /**
     * Label orientation, see constants of this class
     */
    public final int orientation;

    /**
     * Anchors and offsets come from BillBoardStyle, with 2D offsets scaled there. The text fields
     * below are copied without any checks.
     */
    public TextStyle(Builder<?> builder) {
        super(builder);
        this.size = builder.size;
        this.font = builder.font;
        this.allowOverlap = builder.allowOverlap;
        this.placementPriority = builder.placementPriority;
        this.orientation = builder.orientation;
    }

    static public Builder<?> builder() {
        return new Builder();
    }

    static public class Builder<T extends Builder<T>> extends BillBoardStyle.Builder<T> {
        static final private Typeface defaultFont = Typeface.create("Arial", Typeface.NORMAL);
        protected Typeface font = defaultFont;
        /**
         * The default size is 32 pixels. Fonts are created once and shared by all builders.
         */
        protected int size = 32;
        protected boolean allowOverlap = true;
        protected int placementPriority = 0;
        protected int orientation = TextStyle.CAMERA_BILLBOARD_ORIENTATION;

        public Builder() {
            // The default text colour is black, which overrides the inherited Style colour
            // default.
            color = Color.BLACK;
        }

        /**
         * Sets whether labels may overlap other objects.
         * 
         * @param allowOverlap
         *            overlap flag for the labels
         */
        public T setAllowOverlap(boolean allowOverlap) {
            this.allowOverlap = allowOverlap;
            return self();
        }

        /**
         * Determines which labels have overlap priority over others, if present. Higher values will be more prioritized for label layout. When
         * values are same, draw order is used as second priority for label layout.
         * 
         * @param placementPriority
         *            placement priority for labels
         */
        public T setPlacementPriority(int placementPriority) {
            // This may be negative. Equal priorities fall back to draw order, as the field's
            // documentation describes.
            this.placementPriority = placementPriority;
            return self();
        }

        /**
         * Label orientation.
         * 
         * @param orientation
         *            Use one of the orientation values of this class.
         */
        public T setOrientation(int orientation) {
            // The value is not checked against the three orientation constants.
            this.orientation = orientation;
            return self();
        }

        /**
         * Passing null is stored as is. The default Arial regular font is replaced only when this
         * method is called.
         */
        public T setFont(Typeface font) {
            this.font = font;
            return self();
        }

        public T setSize(int size) {
            this.size = size;
            return self();
        }

        public TextStyle build() {
            return new TextStyle(this);
        }
    }
}
