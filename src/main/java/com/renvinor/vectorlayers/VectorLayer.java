package com.renvinor.vectorlayers;

import com.renvinor.geometry.VectorElement;
import com.renvinor.layers.Layer;
import com.renvinor.projections.Projection;
import com.renvinor.tasks.VectorCalcVisibleTask;
import com.vividsolutions.jts.geom.Envelope;
import com.vividsolutions.jts.index.quadtree.Quadtree;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Base class for all vector layers. Elements are kept in a quadtree
 * that is guarded by a lock.
 * 
 * @param <T> Type of vector element which the layer uses
 */
public abstract class VectorLayer<T extends VectorElement> extends Layer {
    /**
     * Constructs a vector layer.
     * @param projection Projection to use for the base map.
     */
    protected VectorLayer(Projection projection) {
        super(projection);
    }
    
    /**
     * Adds a new object to the vector layer.
     * @param element VectorElement object to add to the layer.
     */
    public void add(T element) {
        // The envelope depends on the internal position, so it must be computed before insertion.
        element.calculateInternalPos(projection);
        modifyLock.lock();
        quadtree.insert(element.getEnvelope(), element);
        modifyLock.unlock();
        if (components != null) {
            components.mapRenderers.getRenderer().requestRedraw();
        }
    }

    /**
     * Removes an object from the vector layer.
     * @param element Vector element object to remove.
     */
    public void remove(T element) {
        modifyLock.lock();
        // Removal uses the element's current envelope; it must match the envelope used at
        // insertion for the quadtree to find it.
        quadtree.remove(element.getEnvelope(), element);
        modifyLock.unlock();
        if (components != null) {
            components.mapRenderers.getRenderer().requestRedraw();
        }
    }

    /**
     * Gets the currently visible elements in the layer.
     * @return List of visible vector elment objects. 
     */
    public List<T> getVisibleElements() {
        return visibleElementsList;
    }

    /**
     * Sets the currently visible elements in the layer.
     * @param visibleElements List of visible vector element objects. 
     */
    public void setVisibleElementsList(List<T> visibleElements) {
        this.visibleElementsList = visibleElements;
    }

    /**
     * Calculates which objects are visible within the camera view 
     * based on the projection and zoom level.
     * @param envelope Camera view box to check against.
     * @param zoom Zoom level.
     */
    public void calculateVisibleElements(Envelope envelope, int zoom) {
        // components must be set, otherwise this throws; the task sets the result later through
        // setVisibleElementsList.
        components.vectorTaskPool.execute(new VectorCalcVisibleTask<T>(this, quadtree, modifyLock, envelope, zoom));
    }

    /**
     * Called when map rendering starts; resets the visible elements. 
     */    
    public void onStartMapping() {
        this.visibleElementsList = new LinkedList<T>();
    }

    protected final Quadtree quadtree = new Quadtree();
    protected final ReentrantLock modifyLock = new ReentrantLock();
    /**
     * The list is replaced as a whole, never changed in place, so readers get a consistent
     * snapshot. It may be null.
     */
    protected volatile List<T> visibleElementsList;
}
