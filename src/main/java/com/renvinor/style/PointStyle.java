/*
 * Style for points: a color plus a texture created from a bitmap and a size through
 * Utils.createTextureInfo. It extends Style directly, so it carries no anchor or offsets. The
 * builder defaults are white, size 0.2 and a class-level default bitmap.
 */
package com.renvinor.style;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.renvinor.components.TextureInfo;
import com.renvinor.utils.Utils;

public class PointStyle extends Style {
    public final TextureInfo textureInfo;

    public PointStyle(final Builder<?> builder) {
        super(builder);
        this.textureInfo = Utils.createTextureInfo(builder.bitmap, builder.size);
    }

    public static class Builder<T extends Builder<T>> extends Style.Builder<T> {

        private static final byte[] emptyBytes = new byte[0];
        private static final Bitmap defaultBitmap = BitmapFactory.decodeByteArray(emptyBytes, 0, emptyBytes.length);

        /**
         * These fields are private, unlike the protected ones in the line and marker builders, so
         * subclass builders can change them only through the setters.
         */
        private Bitmap bitmap = defaultBitmap;
        private float size = 0.2f;

        public Builder() {
            this.color = Color.WHITE;
        }

        public T setBitmap(final Bitmap bitmap) {
            this.bitmap = bitmap;
            return (T) this;
        }

        public T setSize(final float size) {
            this.size = size;
            return (T) this;
        }

        public PointStyle build() {
            return new PointStyle(this);
        }
    }

    public static Builder<?> builder() {
        return new Builder();
    }

}
