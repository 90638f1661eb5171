package com.renvinor.style;

import android.graphics.Bitmap;

import com.renvinor.components.Color;
import com.renvinor.components.TextureInfo;

/**
 * Line style definition for line vector map objects.
 */
public class LineStyle extends Style {

    /**
     * No line jointing will be used.
     */
    public final static int NO_LINEJOIN = 0;
    /**
     * Bevel line jointing will be used.
     */
    public final static int BEVEL_LINEJOIN = 1;
    /**
     * Round line jointing will be used.
     */
    public final static int ROUND_LINEJOIN = 2;

    /**
     * This is a 16x1 white alpha gradient shared by every builder that does not set its own
     * bitmap.
     */
    private static Bitmap gradientBitmap = Bitmap.createBitmap(16, 1, Bitmap.Config.ARGB_8888);

    static {
        for (int x = 0; x < 16; x++) {
            // This maps pixel centres 0..15 onto the range -1..1. For example, x=0 gives -0.9375
            // and x=8 gives 0.0625.
            float xx = (2.0f * (x + 0.5f) / 16.0f) - 1.0f;
            // Alpha is 1.5 - 1.75·xx², clamped to 0..1. The centre pixels are fully opaque. At the
            // edges, xx=±0.9375 gives about -0.04, which clamps to 0, so the ends are transparent.
            float intensity = Math.max(0.0f, Math.min(1.0f, 1.5f - 1.75f * Math.abs(xx * xx)));
            gradientBitmap.setPixel(x, 0, Color.argb((int) (255 * intensity), 255, 255, 255));
        }
    }

    /**
     * Bitmap image shown for line styling, it will be repeated based on stretch factor.
     */
    public final TextureInfo textureInfo;
    /**
     * Point style defining how to render line start, end and vertices, or null
     */
    public final PointStyle pointStyle;
    /**
     * Line width used for picking.
     */
    public final float pickingWidth;
    /**
     * Line joining mode, see constants of this class
     */
    public final int lineJoinMode;

    /**
     * Creates LineStyle object from builder
     * 
     * @param builder
     *            Builder object
     */
    public LineStyle(Builder<?> builder) {
        super(builder);
        // The texture is built from the bitmap, width and stretch as they are at construction
        // time.
        this.textureInfo = TextureInfo.createFromSizeAndStretch(builder.bitmap, builder.width, builder.stretch);
        this.pointStyle = builder.pointStyle;
        // An explicit pickingWidth wins. Otherwise it is five times the line width, and either
        // value is then scaled by 500000. For example, the default width 0.1 gives 0.5, which is
        // stored as 250000.
        this.pickingWidth = (builder.pickingWidth != null ? builder.pickingWidth : builder.width * 5) * 500000;
        this.lineJoinMode = builder.lineJoinMode;
    }

    static public Builder<?> builder() {
        return new Builder();
    }

    static public class Builder<T extends Builder<T>> extends Style.Builder<T> {
        // linear gradient from transparent -> white -> transparent would produce centerline
        // of the line with highest intensity, realized by using an alpha texture
        protected Bitmap bitmap = gradientBitmap;
        protected float width = 0.1f;
        /**
         * Null means "not set". A boxed Float is used so the constructor can fall back to width *
         * 5.
         */
        protected Float pickingWidth = null;
        protected float stretch = 1.0f;
        protected PointStyle pointStyle;
        /**
         * The default join is BEVEL_LINEJOIN. setLineJoinMode does not validate its argument.
         */
        protected int lineJoinMode = LineStyle.BEVEL_LINEJOIN;

        public Builder() {
            // The default colour is opaque white, so the texture's own alpha and colour show
            // unchanged.
            color = 0xFFFFFFFF;
        }

        /**
         * Sets texture bitmap that is used to define line style.
         * 
         * @param bitmap
         *            texture bitmap to use
         */
        public T setBitmap(Bitmap bitmap) {
            this.bitmap = bitmap;
            return self();
        }

        /**
         * Sets line width in centimeters.
         * 
         * @param width
         *            line width in centimeters
         */
        public T setWidth(float width) {
            this.width = width;
            return self();
        }

        /**
         * Sets picking line width in centimeters
         * 
         * @param width
         *            Picking line width in centimeters
         */
        public T setPickingWidth(float width) {
            this.pickingWidth = width;
            return self();
        }

        /**
         * Sets line style bitmap stretch factor (default: 1.0, values above 1 make sense for line texture bitmaps with transparent border (e.g.
         * outlined lines)).
         * 
         * @param stretch
         *            stretch factor, generally above 1
         */
        public T setStretch(float stretch) {
            this.stretch = stretch;
            return self();
        }

        /**
         * Sets optional point style to show line start, end and optional vertices.
         * 
         * @param pointStyle
         *            point style to use
         */
        public T setPointStyle(PointStyle pointStyle) {
            this.pointStyle = pointStyle;
            return self();
        }

        /**
         * Sets line joining mode.
         * 
         * @param lineJoinMode
         *            Line joining mode, NO_LINEJOIN, BEVEL_LINEJOIN or ROUND_LINEJOIN.
         */
        public T setLineJoinMode(int lineJoinMode) {
            this.lineJoinMode = lineJoinMode;
            return self();
        }

        public LineStyle build() {
            return new LineStyle(this);
        }
    }
}
