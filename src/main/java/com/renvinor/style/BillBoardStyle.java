package com.renvinor.style;

public abstract class BillBoardStyle extends Style {

    /** Constant for centering (horizontally or vertically) the icon on current position. Default for horizontal */
    public static final int CENTER = 0;
    /** Constant for left horizontal alignment. Note: this is always measured relative to the screen, to left */
    public static final int LEFT = 1;
    /** Constant for right horizontal alignment. Note: this is always measured relative to the screen, to right */
    public static final int RIGHT = -1;
    /** Constant for bottom vertical alignment. Default for vertical */
    public static final int BOTTOM = 1;
    /** Constant for top vertical alignment. */
    public static final int TOP = -1;

    public final int anchorX;
    public final int anchorY;
    public final float offset2DX;
    public final float offset2DY;
    public final float offset3DZ;

    /**
     * Copies the builder's anchors and offsets once. All fields are final, so later changes to the
     * builder do not affect an already built style.
     */
    public BillBoardStyle(Builder<?> b) {
        super(b);
        this.anchorX = b.anchorX;
        this.anchorY = b.anchorY;
        // Builder offsets are scaled by 500000 here, while offset3DZ is kept unscaled. For
        // example, an offset2DX of 0.1 is stored as 50000.
        this.offset2DX = b.offset2DX * 500000;
        this.offset2DY = b.offset2DY * 500000;
        this.offset3DZ = b.offset3DZ;
    }

    static public Builder<?> builder() {
        // Uses a raw Builder, so self() returns the plain Builder type. Subclasses get typed
        // chaining through their own builder.
        return new Builder();
    }

    static public class Builder<T extends Builder<T>> extends Style.Builder<T> {
        /**
         * Defaults are CENTER horizontally and BOTTOM vertically. CENTER is 0 for both axes, while
         * LEFT and BOTTOM share the value 1, and RIGHT and TOP share -1.
         */
        private int anchorX = CENTER;
        private int anchorY = BOTTOM;
        private float offset2DX;
        private float offset2DY;
        private float offset3DZ;

        /**
         * Sets the horizontal alignment of the icon relative to its coordinates
         * 
         * @param alignment
         *            use constant {@link #RIGHT} for icon to be on right side of coordinate, use {@link #CENTER} for horizontal centering and
         *            use {@link #LEFT} for icon to be on left side of coordinate
         */
        public T setAnchorX(int alignment) {
            // The value is not checked, so any int is accepted, not only the three constants.
            anchorX = alignment;
            return self();
        }

        /**
         * Sets the vertical alignment of the icon relative to its coordinates
         * 
         * @param alignment
         *            use constant {@link #TOP} for icon to be above bottom of coordinate, use {@link #CENTER} for vertical centering and use
         *            {@link #BOTTOM} for icon to be below bottom of coordinate
         */
        public T setAnchorY(int alignment) {
            anchorY = alignment;
            return self();
        }

        public T setOffset2DX(float offset) {
            offset2DX = offset;
            return self();
        }

        public T setOffset2DY(float offset) {
            offset2DY = offset;
            return self();
        }

        public T setOffset3DZ(float offset) {
            offset3DZ = offset;
            return self();
        }
    }
}
