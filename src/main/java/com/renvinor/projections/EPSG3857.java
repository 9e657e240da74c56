/*
 * Spherical Mercator projection on a sphere of radius 6378137 m, whose square extent runs from
 * -20037508 to 20037508 metres on both axes. The second constructor narrows the bounds to one
 * quadtree tile, so a layer can address just that tile.
 */
package com.renvinor.projections;

import com.renvinor.components.Bounds;

/**
 * EPSG.3857 Implementation
 */
public class EPSG3857 extends Projection {

    private static final String[] projParams = { "+proj=merc", "+a=6378137", "+b=6378137", "+lat_ts=0.0", "+lon_0=0.0", "+x_0=0.0", "+y_0=0", "+k=1.0", "+units=m", "+nadgrids=@null", "+no_defs"};

    /**
     * Arguments are in the order left, top, right, bottom, matching the call in tileBounds.
     */
    private static final Bounds BOUNDS = new Bounds(-20037508, 20037508, 20037508, -20037508);

    /**
     * Constructs a new EPSG.3857 projection
     */
    public EPSG3857() {
        super(projParams, BOUNDS);
    }

    public EPSG3857( int worldTileX, int worldTileY, int worldTileZoom) {
        super(projParams, tileBounds(worldTileX, worldTileY, worldTileZoom));
    }

    private static Bounds tileBounds(int worldTileX, int worldTileY, int worldTileZoom) {
        // Tile rows count down from the top and columns right from the left. For example, zoom 1
        // and tile (1, 0) gives left 0, right 20037508, top 20037508 and bottom 0.
        float top = BOUNDS.top - (BOUNDS.top - BOUNDS.bottom) / (1 << worldTileZoom) * worldTileY;
        float bottom = BOUNDS.top - (BOUNDS.top - BOUNDS.bottom) / (1 << worldTileZoom) * (worldTileY + 1);
        float left = BOUNDS.left + (BOUNDS.right - BOUNDS.left) / (1 << worldTileZoom) * worldTileX;
        float right = BOUNDS.left + (BOUNDS.right - BOUNDS.left) / (1 << worldTileZoom) * ( worldTileX + 1);
        return new Bounds(left, top, right, bottom);
    }
}
