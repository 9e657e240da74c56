/*
 * Describes how lines are drawn: a color, a texture made from a bitmap and width through
 * Utils.createTextureInfo, and an optional PointStyle. The builder starts with white, width 0.1
 * and a class-level default bitmap, and build passes the builder to the constructor, which derives
 * the texture once.
 */
package com.renvinor.style;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.renvinor.components.TextureInfo;
import com.renvinor.utils.Utils;

public class LineStyle extends Style {
    public final TextureInfo textureInfo;
    public final PointStyle pointStyle;

    public LineStyle(final Builder<?> builder) {
        super(builder);
        // The texture is computed at construction, so changing the builder afterwards does not
        // affect this style.
        this.textureInfo = Utils.createTextureInfo(builder.bitmap, builder.width);
        // This stays null unless setPointStyle was called.
        this.pointStyle = builder.pointStyle;
    }

    public static class Builder<T extends Builder<T>> extends Style.Builder<T> {

        private static final byte[] emptyBytes = new byte[0];
        /**
         * The bitmap is created once when the class loads and is shared by every builder that
         * leaves the bitmap unset.
         */
        private static final Bitmap defaultBitmap = BitmapFactory.decodeByteArray(emptyBytes, 0, emptyBytes.length);

        protected Bitmap bitmap = defaultBitmap;
        protected float width = 0.1f;
        protected PointStyle pointStyle;

        public Builder(){
            // This replaces the base builder's default color of zero.
            this.color = Color.WHITE;
        }

        public T setBitmap(final Bitmap bitmap) {
            this.bitmap = bitmap;
            return (T) this;
        }

        public T setWidth(final float width) {
            this.width = width;
            return (T) this;
        }

        public T setPointStyle(final PointStyle pointStyle) {
            this.pointStyle = pointStyle;
            return (T) this;
        }

        public LineStyle build() {
            return new LineStyle(this);
        }
    }

    public static Builder<?> builder() {
        return new Builder();
    }

}
