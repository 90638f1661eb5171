package com.renvinor.style;

import android.graphics.Color;
import android.graphics.Paint.Align;
import android.graphics.Typeface;

/**
 * Style definitions used mainly to tune label style appearance
 */
public class LabelStyle {

    /**
     * Default horizontal and vertical margin between text and border in pixels (12px default)
     */
    public final int edgePadding;
    /**
     * Default vertical margin between title and description in pixels (6px default)
     */
    public final int linePadding;
    /**
     * Default radius of the rounded corners (15px default)
     */
    public final int roundedOutside;
    /**
     * Inner radius of the border in pixels. Calculated automatically as roundedOutside minus borderSize, but not below 0.
     */
    public final int roundedInside;
    /**
     * Width of the border in pixels (2px default)
     */
    public final int borderSize;
    /**
     * Size of the small arrow (15px default)
     */
    public final int triangleSize;
    /**
     * Font size of the title text in pixels (19px default)
     */
    public final float titleSize;
    /**
     * Font size of the description text in pixels (16px default)
     */
    public final float descriptionSize;
    /**
     * Title font family (Arial Bold default)
     */
    public final Typeface titleFont;
    /**
     * Description font family (Arial default)
     */
    public final Typeface descriptionFont;
    /**
     * Alignment of title text
     */
    public final Align titleAlign;
    /**
     * Alignment of description text
     */
    public final Align descriptionAlign;
    /**
     * Title text color (black default)
     */
    public final int titleColor;
    /**
     * Description text color (black default)
     */
    public final int descriptionColor;
    /**
     * Background color (white default)
     */
    public final int backgroundColor;
    /**
     * Border color (black default)
     */
    public final int borderColor;

    /**
     * This constructor is protected, so instances come from Builder.build() or from subclasses.
     * Every value is copied from the builder at that moment.
     */
    protected LabelStyle(Builder<?> builder) {
        this.edgePadding = builder.edgePadding;
        this.linePadding = builder.linePadding;
        // The builder's names differ from the field names: borderRadius becomes roundedOutside,
        // borderWidth becomes borderSize, and tipSize becomes triangleSize.
        this.roundedOutside = builder.borderRadius;
        // The inner radius is clamped at 0. With the defaults, radius 15 and width 2 give 13. A
        // width of 20 would give -5, which is stored as 0.
        this.roundedInside = Math.max(0, builder.borderRadius - builder.borderWidth);
        this.borderSize = builder.borderWidth;
        this.triangleSize = builder.tipSize;
        this.titleSize = builder.titleSize;
        this.descriptionSize = builder.descriptionSize;
        this.titleFont = builder.titleFont;
        this.descriptionFont = builder.descriptionFont;
        this.titleAlign = builder.titleAlign;
        this.descriptionAlign = builder.descriptionAlign;
        this.titleColor = builder.titleColor;
        this.descriptionColor = builder.descriptionColor;
        this.backgroundColor = builder.backgroundColor;
        this.borderColor = builder.borderColor;
    }

    static public Builder<?> builder() {
        return new Builder();
    }

    /**
     * LabelStyle does not extend Style, so this builder defines its own self(). Subclass builders
     * must pass their own type as T for chaining to keep that type.
     */
    static public class Builder<T extends Builder<T>> {
        private int edgePadding = 12;
        private int linePadding = 6;
        private int borderRadius = 15;
        private int borderWidth = 2;
        private int tipSize = 15;
        private float titleSize = 19.0f;
        private float descriptionSize = 16.0f;
        /**
         * These font objects are created once per class load and shared as defaults by every
         * builder.
         */
        static final private Typeface boldFont = Typeface.create("Arial", Typeface.BOLD);
        static final private Typeface regularFont = Typeface.create("Arial", Typeface.NORMAL);
        private Typeface titleFont = boldFont;
        private Typeface descriptionFont = regularFont;
        static final private Align defaultTitleAlign = Align.CENTER;
        static final private Align defaultDescriptionAlign = Align.CENTER;
        private Align titleAlign = defaultTitleAlign;
        private Align descriptionAlign = defaultDescriptionAlign;
        private int backgroundColor = Color.WHITE;
        private int borderColor = Color.BLACK;
        private int titleColor = Color.BLACK;
        private int descriptionColor = Color.BLACK;

        /**
         * Sets the horizontal and vertical margin between text and border in pixels (12px default)
         */
        public T setEdgePadding(int edgePadding) {
            this.edgePadding = edgePadding;
            return self();
        }

        /**
         * Sets the vertical margin between title and description in pixels (6px default)
         */
        public T setLinePadding(int linePadding) {
            this.linePadding = linePadding;
            return self();
        }

        /**
         * Sets the border radius of the rounded corners (15px default)
         */
        public T setBorderRadius(int borderRadius) {
            // The value is not checked. A radius smaller than the border width makes roundedInside
            // clamp to 0.
            this.borderRadius = borderRadius;
            return self();
        }

        /**
         * Sets the border width of the rounded corners (included with border radius, 2px default)
         */
        public T setBorderWidth(int borderWidth) {
            this.borderWidth = borderWidth;
            return self();
        }

        /**
         * Sets the size of the arrow (15px default)
         */
        public T setTipSize(int tipSize) {
            this.tipSize = tipSize;
            return self();
        }

        /**
         * Sets title font family and font size
         */
        public T setTitleFont(Typeface titleFont, float titleFontSize) {
            // Font and size are always set together. Passing a null Typeface is stored as is, with
            // no check.
            this.titleFont = titleFont;
            this.titleSize = titleFontSize;
            return self();
        }

        /**
         * Sets description font family and font size
         */
        public T setDescriptionFont(Typeface descriptionFont, float descriptionFontSize) {
            this.descriptionFont = descriptionFont;
            this.descriptionSize = descriptionFontSize;
            return self();
        }

        /**
         * Sets alignment of title
         */
        public T setTitleAlign(Align titleAlign) {
            this.titleAlign = titleAlign;
            return self();
        }

        /**
         * Sets alignment of description
         */
        public T setDescriptionAlign(Align descriptionAlign) {
            this.descriptionAlign = descriptionAlign;
            return self();
        }

        /**
         * Sets text color of title
         */
        public T setTitleColor(int color) {
            this.titleColor = color;
            return self();
        }

        /**
         * Sets text color of description
         */
        public T setDescriptionColor(int color) {
            this.descriptionColor = color;
            return self();
        }

        /**
         * Sets background color
         */
        public T setBackgroundColor(int color) {
            this.backgroundColor = color;
            return self();
        }

        /**
         * Sets border color
         */
        public T setBorderColor(int color) {
            this.borderColor = color;
            return self();
        }

        public LabelStyle build() {
            return new LabelStyle(this);
        }

        protected T self() {
            // This is an unchecked cast. It is valid only when T is the runtime class of this
            // builder, as the recursive bound on T intends.
            return (T) this;
        }
    }
}
