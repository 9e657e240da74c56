/*
 * Pairs a bitmap with its size, its precomputed half size and a direct native-order buffer holding
 * the given texture coordinates.
 */
package com.renvinor.components;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class TextureInfo {
    public final float width;
    public final float height;
    public final float widthDiv2;
    public final float heightDiv2;
    public Bitmap bitmap;
    public final FloatBuffer texBuf;

    public TextureInfo(final Bitmap bitmap, final float[] textureCoords, final float width, final float height) {
        this.bitmap = bitmap;
        this.width = width;
        this.height = height;
        this.widthDiv2 = width / 2.0f;
        this.heightDiv2 = height / 2.0f;
        // The length shifted left by 5 and then right by 3 is length × 4 bytes, one float per
        // coordinate. The buffer is rewound so that reads start at the first coordinate.
        final ByteBuffer cbb = ByteBuffer.allocateDirect(textureCoords.length << 5 >> 3);
        cbb.order(ByteOrder.nativeOrder());
        (this.texBuf = cbb.asFloatBuffer()).put(textureCoords);
        this.texBuf.position(0);
    }
}
