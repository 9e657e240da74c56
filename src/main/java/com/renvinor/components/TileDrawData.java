/*
 * Immutable record of where and at what size to draw one tile, its full tile id and the texture
 * coordinate buffer to use.
 */
package com.renvinor.components;

import java.nio.FloatBuffer;

public class TileDrawData {
    public final float centerX;
    public final float centerY;
    public final float size;
    public final long fullTileId;
    public final FloatBuffer texBuf;

    public TileDrawData(final float centerX, final float centerY, final float size, final long fullTileId, final FloatBuffer texBuf) {
        this.centerX = centerX;
        this.centerY = centerY;
        this.size = size;
        this.fullTileId = fullTileId;
        // Stores the buffer reference itself, so its position is shared with every other holder of
        // that buffer.
        this.texBuf = texBuf;
    }
}
