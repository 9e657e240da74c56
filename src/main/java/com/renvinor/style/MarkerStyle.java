/*
 * Style for marker billboards: it adds a texture, built from a bitmap and a size via
 * Utils.createTextureInfo, to the anchor, offsets and color inherited from BillBoardStyle. The
 * builder defaults to white, size 0.5 and a shared class-level bitmap, and build hands the builder
 * to the constructor.
 */
package com.renvinor.style;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.renvinor.components.TextureInfo;
import com.renvinor.utils.Utils;

public class MarkerStyle extends BillBoardStyle {
    public final TextureInfo textureInfo;

    public MarkerStyle(final Builder<?> builder) {
        super(builder);
        // The base constructors run first, and then the texture is derived once from the builder's
        // bitmap and size.
        this.textureInfo = Utils.createTextureInfo(builder.bitmap, builder.size);
    }

    public static class Builder<T extends Builder<T>> extends BillBoardStyle.Builder<T> {

        private static final byte[] emptyBytes = new byte[0];
        private static final Bitmap defaultBitmap = BitmapFactory.decodeByteArray(emptyBytes, 0, emptyBytes.length);
        
        protected Bitmap bitmap = defaultBitmap;
        protected float size = 0.5f;

        public Builder() {
            // This replaces the base builder's default color of zero.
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

        public MarkerStyle build() {
            return new MarkerStyle(this);
        }
    }

    public static Builder<?> builder() {
        return new Builder();
    }

}
