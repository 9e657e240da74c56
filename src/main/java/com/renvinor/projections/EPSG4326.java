/*
 * Geographic latitude/longitude on WGS84, bounded to longitude -180..180 and latitude -90..90.
 */
package com.renvinor.projections;

import com.renvinor.components.Bounds;

/**
 * EPSG.4326 Implementation
 */
public class EPSG4326 extends Projection {

    /**
     * The space-separated definition is split into one entry per parameter.
     */
    private static final String[] projParams = "+proj=latlong +ellps=WGS84 +datum=WGS84 +no_defs".split(" ");

    private static final Bounds BOUNDS = new Bounds(-180, 90, 180, -90);

    /**
     * Constructs a new EPSG.4326 projection
     */
    public EPSG4326() {
        super(projParams, BOUNDS);
    }
}
