package com.renvinor.vectorlayers;

import com.renvinor.geometry.DynamicMarker;
import com.renvinor.geometry.Marker;
import com.renvinor.projections.Projection;
import com.renvinor.tasks.MarkerCalcVisibleTask;
import com.vividsolutions.jts.geom.Envelope;

import java.util.HashSet;
import java.util.Set;

/**
 * Implementation of vector layers for markers. In addition to the
 * basic VectorLayer, this layer keeps dynamic markers in a separate
 * set instead of the quadtree. Modifications are guarded by a lock.
 * 
 */
public class MarkerLayer extends VectorLayer<Marker> {
    /**
     * Constructs a marker layer. 
     * @param projection Projection to use for the base map.
     */
    public MarkerLayer(Projection projection) {
        super(projection);
    }

    /**
     * Adds a new object to the marker layer.
     * @param element Marker object to add to the layer.
     */
    @Override
    public void add(Marker element) {
        // The internal position is computed before locking, so projection work is not done while
        // holding the lock.
        element.calculateInternalPos(projection);
        modifyLock.lock();
        
        // Dynamic markers go into their own set rather than the quadtree, so remove must pick the
        // same store by the same type test.
        if (element instanceof DynamicMarker) {
            dynamicMarkers.add((DynamicMarker) element);
        } else {
            quadtree.insert(element.getEnvelope(), element);
        }
        
        modifyLock.unlock();
        
        // components is null until the layer is attached to a map; no render is requested then.
        if (components != null) {
            components.mapRenderers.getRenderer().requestRedraw();
        }
    }

    /**
     * Removes an object from the marker layer.
     * @param element Marker object to remove.
     */
    @Override
    public void remove(Marker element) {
        modifyLock.lock();
        
        if (element instanceof DynamicMarker) {
            dynamicMarkers.remove(element);
        } else {
            quadtree.remove(element.getEnvelope(), element);
        }
        
        modifyLock.unlock();
        
        if (components != null) {
            components.mapRenderers.getRenderer().requestRedraw();
        }
    }

    /**
     * Calculates which objects are visible within the camera view 
     * based on the projection and zoom level.
     * @param envelope Camera view box to check against.
     * @param zoom Zoom level.
     */
    @Override
    public void calculateVisibleElements(Envelope envelope, int zoom) {
        // Runs asynchronously on the shared vector pool, with the same lock used by add and
        // remove.
        components.vectorTaskPool.execute(new MarkerCalcVisibleTask(this, quadtree, modifyLock, dynamicMarkers, envelope, zoom));
    }
    
    private Set<DynamicMarker> dynamicMarkers = new HashSet<DynamicMarker>();
}
