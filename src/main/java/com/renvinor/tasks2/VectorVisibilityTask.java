/*
 * Queries a vector layer's shared quadtree, under the given lock, for elements in a view envelope.
 * It sets each element's style for the zoom and hands the list to the layer as its visible
 * elements.
 */
package com.renvinor.tasks2;

import com.renvinor.geometry.VectorElement;
import com.renvinor.vectorlayers.VectorLayer;
import com.vividsolutions.jts.geom.Envelope;
import com.vividsolutions.jts.index.quadtree.Quadtree;

import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Vector layer element filtering task.
 */
public final class VectorVisibilityTask<T extends VectorElement> implements RenderTask {
    private final VectorLayer<T> layer;
    private final Quadtree index;
    private final ReentrantLock lock;
    private final Envelope bounds;
    private final int zoom;

    public VectorVisibilityTask(VectorLayer<T> layer, Quadtree index, ReentrantLock lock, Envelope bounds, int zoom) {
        this.layer = layer;
        this.index = index;
        this.lock = lock;
        this.bounds = bounds;
        this.zoom = zoom;
    }

    @Override
    public void run() {
        lock.lock();
        // Only the query runs while the lock is held, so styling the results does not block other
        // users of the index.
        List<T> newElements = (List<T>) index.query(bounds);
        lock.unlock();

        for (T element : newElements) {
            element.setActiveStyle(zoom);
        }

        layer.setVisibleElementsList(newElements);
    }
}
