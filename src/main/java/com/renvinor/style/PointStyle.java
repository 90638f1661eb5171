/*
 * Defines how points are drawn, using a texture built from the builder's bitmap and size. The
 * picking size falls back to the display size when unset and is scaled by 500000, so the default
 * 0.2 gives 100000. When no bitmap is set, a shared 16x16 texture generated at class load is used:
 * a white disc whose alpha is full near the center and fades toward the rim.
 */
package com.renvinor.style;

import android.graphics.Bitmap;

import com.renvinor.components.Color;
import com.renvinor.components.TextureInfo;

public class PointStyle extends Style {

    private static Bitmap defaultBitmap = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);

    static {
        for (int y = 0; y < 16; y++) {
            for (int x = 0; x < 16; x++) {
                float xx = (2.0f * (x + 0.5f) / 16.0f) - 1.0f;
                float yy = (2.0f * (y + 0.5f) / 16.0f) - 1.0f;
                boolean insideCircle = (xx * xx + yy * yy) < 1.0f;
                // Pixel centers map into [-1, 1]. For x=y=8, r² is about 0.008, so intensity
                // clamps to 1 (alpha 255). Corner pixel (0,0) has r² about 1.76, so it lies
                // outside the circle and gets alpha 0.
                float intensity = Math.max(0.0f, Math.min(1.0f, 1.5f - 1.75f * Math.abs(xx * xx + yy * yy)));
                defaultBitmap.setPixel(x, y, Color.argb(insideCircle ? (int) (255 * intensity) : 0, 255, 255, 255));
            }
        }
    }

    public final TextureInfo textureInfo;
    public final float pickingSize;

    public PointStyle(Builder<?> builder) {
        super(builder);
        this.textureInfo = TextureInfo.createFromSize(builder.bitmap, builder.size);
        this.pickingSize = (builder.pickingSize != null ? builder.pickingSize : builder.size) * 500000;
    }

    static public Builder<?> builder() {
        return new Builder();
    }

    static public class Builder<T extends Builder<T>> extends Style.Builder<T> {
        private Bitmap bitmap = defaultBitmap;
        private float size = 0.2f;
        private Float pickingSize = null;

        public Builder() {
            color = 0xFFFFFFFF;
        }

        public T setBitmap(Bitmap bitmap) {
            this.bitmap = bitmap;
            return self();
        }

        public T setSize(float size) {
            this.size = size;
            return self();
        }

        /**
         * Sets picking point size in centimeters
         * 
         * @param size
         *            Picking point size in centimeters
         */
        public T setPickingSize(float size) {
            this.pickingSize = size;
            return self();
        }

        public PointStyle build() {
            return new PointStyle(this);
        }
    }
}
