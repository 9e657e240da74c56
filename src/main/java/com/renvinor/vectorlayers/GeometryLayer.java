package com.renvinor.vectorlayers;

import com.renvinor.geometry.Geometry;
import com.renvinor.projections.Projection;

/**
 * Implementation of vector layers for flat geometry: points, lines and
 * polygons, drawn on the ground in the layers' draw order.
 * 
 */
public class GeometryLayer extends VectorLayer<Geometry> {
    /**
     * Constructs a geometry layer.
     * @param projection Projection to use for the base map.
     */
    public GeometryLayer(Projection projection) {
        // A line or polygon can be added and removed more than once and keeps its edges each time.
        super(projection);
    }
}
