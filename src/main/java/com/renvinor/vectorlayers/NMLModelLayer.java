package com.renvinor.vectorlayers;

import com.renvinor.geometry.NMLModel;
import com.renvinor.projections.Projection;

/**
 * Implementation of vector layers for NML 3D models.
 * 
 */
public class NMLModelLayer extends VectorLayer<NMLModel> {
    /**
     * Constructs a model layer.
     * @param projection Projection to use for the base map.
     */
    public NMLModelLayer(Projection projection) {
        super(projection);
    }
}
