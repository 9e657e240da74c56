package com.renvinor.tasks2;

import com.renvinor.geometry.DynamicMarker;
import com.renvinor.geometry.Marker;
import com.renvinor.vectorlayers.MarkerLayer;
import com.vividsolutions.jts.geom.Envelope;
import com.vividsolutions.jts.index.quadtree.Quadtree;

import java.util.List;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Background task that queries markers from overlay layer and checks which
 * markers are active.
 * 
 */
public final class MarkerQueryTask implements RenderTask {
	private final MarkerLayer layer;
	private final Quadtree index;
	private final ReentrantLock lock;
	private final Set<DynamicMarker> dynamicMarkers;
	private final Envelope bounds;
	private final int zoom;

	/**
	 * Create a new instance of the task.
	 * 
	 * @param layer
	 *            Marker layer from which marker information is queried.
	 * @param index
	 * 			  Index of non-dynamic markers
	 * @param lock
	 * 			  Lock used for editing non-dynamic markers
	 * @param dynamicMarkers
	 *            List of dynamic markers in the layer.
	 * @param bounds
	 *            Bounds from which markers are queried.
	 * @param zoom
	 *            Zoom level whose style the markers returned from this task use.
	 */
	public MarkerQueryTask(final MarkerLayer layer, final Quadtree index, final ReentrantLock lock, final Set<DynamicMarker> dynamicMarkers, final Envelope bounds, final int zoom) {
		this.layer = layer;
		this.index = index;
		this.dynamicMarkers = dynamicMarkers;
		this.lock = lock;
		this.bounds = bounds;
		this.zoom = zoom;
	}

	@Override
	public final void run() {
		
		// Only the index query and the copying are done under the lock; styling and publishing
		// happen after it is released.
		lock.lock();
		List<Marker> markers = index.query(bounds);
		// The query result is changed in place, so it must be a list not shared with the index.
		// Dynamic markers are added whatever the bounds, so they are always shown.
		markers.addAll(dynamicMarkers);
		// The unlock is not in a finally block, so an exception in the query leaves the lock held.
		lock.unlock();
		
		for (Marker marker : markers) {
			marker.setActiveStyle(zoom);
		}
		
		// All returned markers get the active style before the list is passed to the layer.
		layer.setVisibleElementsList(markers);
	}

}
