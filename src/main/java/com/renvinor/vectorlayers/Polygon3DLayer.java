package com.renvinor.vectorlayers;

import com.renvinor.geometry.Polygon3D;
import com.renvinor.projections.Projection;

/**
 * Implementation of vector layers for 3D polygons extruded from the ground.
 * 
 */
public class Polygon3DLayer extends VectorLayer<Polygon3D> {
    /**
     * Constructs a 3D polygon layer.
     * @param projection Projection to use for the base map.
     */
    public Polygon3DLayer(Projection projection) {
        super(projection);
    }
}
