/*
 * Builds the style for billboard markers. The constructor turns the builder's bitmap into the
 * display texture, and separately thresholds the picking bitmap into a white alpha mask that
 * becomes the picking texture. Both textures are sized from the builder, and the picking size
 * falls back to the display size when it is unset. The mask is computed once, during construction,
 * so every marker sharing this style reuses it.
 */
package com.renvinor.style;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.renvinor.components.TextureInfo;

public class MarkerStyle extends BillBoardStyle {

    public final TextureInfo textureInfo;
    public final TextureInfo pickingTextureInfo;
    public final float size;

    public MarkerStyle(Builder<?> builder) {
        super(builder);
        this.textureInfo = TextureInfo.createFromSize(builder.bitmap, builder.size);
        // Picking texture is an alpha mask of the picking bitmap
        this.pickingTextureInfo = TextureInfo.createFromSize(
                toMask(builder.pickingBitmap),
                builder.pickingSize != null ? builder.pickingSize : builder.size);
        this.size = builder.size;
    }

    /**
     * Any texel with alpha above 127 becomes opaque white and every other texel becomes fully
     * transparent, so alpha 128 is pickable while 127 is not. The input's color channels are
     * discarded.
     */
    protected Bitmap toMask(Bitmap b) {
        Bitmap outBitmap = Bitmap.createBitmap(b.getWidth(), b.getHeight(), Bitmap.Config.ARGB_8888);
        int[] texels = new int[outBitmap.getWidth() * outBitmap.getHeight()];
        b.getPixels(texels, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        for (int i = 0; i < texels.length; i++) {
            // The 0xFF mask undoes the sign extension that the arithmetic shift leaves on a
            // negative int.
            int alpha = (texels[i] >> 24) & 0xFF;
            if (alpha > 127) {
                texels[i] = 0xFFFFFFFF;
            } else {
                texels[i] = 0x00000000;
            }
        }
        outBitmap.setPixels(texels, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        return outBitmap;
    }

    static public Builder<?> builder() {
        return new Builder();
    }

    static public class Builder<T extends Builder<T>> extends BillBoardStyle.Builder<T> {
        static final private byte[] emptyData = {};
        static final private Bitmap defaultBitmap = BitmapFactory.decodeByteArray(emptyData, 0, 0);
        /**
         * A single opaque white pixel, so by default every texel of the picking texture passes the
         * mask threshold.
         */
        static final private Bitmap defaultPickingBitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);

        static {
            defaultPickingBitmap.setPixel(0, 0, Color.WHITE);
        }

        protected Bitmap bitmap = defaultBitmap;
        protected Bitmap pickingBitmap = defaultPickingBitmap;
        protected float size = 0.5f;
        protected Float pickingSize = null;

        public Builder() {
            color = Color.WHITE;
        }

        public T setBitmap(Bitmap bitmap) {
            this.bitmap = bitmap;
            return self();
        }

        public T setPickingBitmap(Bitmap pickingBitmap) {
            this.pickingBitmap = pickingBitmap;
            return self();
        }

        public T setSize(float size) {
            this.size = size;
            return self();
        }

        public T setPickingSize(float pickingSize) {
            this.pickingSize = pickingSize;
            return self();
        }

        public MarkerStyle build() {
            return new MarkerStyle(this);
        }
    }
}
