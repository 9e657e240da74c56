/*
 * Finds the markers to draw for one view. It queries the shared quadtree for candidates whose
 * bounds may meet the envelope and appends every dynamic marker, both while holding the shared
 * lock. After unlocking, it sets each marker's active style for the zoom and hands the list to the
 * layer.
 */
package com.renvinor.tasks;

import com.renvinor.geometry.DynamicMarker;
import com.renvinor.geometry.Marker;
import com.renvinor.vectorlayers.MarkerLayer;
import com.vividsolutions.jts.geom.Envelope;
import com.vividsolutions.jts.index.quadtree.Quadtree;

import java.util.List;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

public class MarkerCalcVisibleTask implements Task {

	private final MarkerLayer markerLayer;
	private final Quadtree quadtree;
	private final ReentrantLock modifyLock;
	private final Set<DynamicMarker> dynamicMarkers;
	private final Envelope envelope;
	private final int zoom;

	public MarkerCalcVisibleTask(MarkerLayer markerLayer,
			Quadtree quadtree, ReentrantLock modifyLock,
			Set<DynamicMarker> dynamicMarkers, Envelope envelope,
			int zoom) {
		this.markerLayer = markerLayer;
		this.quadtree = quadtree;
		this.dynamicMarkers = dynamicMarkers;
		this.modifyLock = modifyLock;
		this.envelope = envelope;
		this.zoom = zoom;
	}

	@Override
	public void run() {
		// Both the query and the copy of dynamicMarkers happen under this one lock, so the list is
		// built from a single consistent state.
		modifyLock.lock();
		@SuppressWarnings("unchecked")
		List<Marker> visibleElements = quadtree.query(envelope);

		// Add dynamic markers to list.
		visibleElements.addAll(dynamicMarkers);

		// Now unlock the lock.
		modifyLock.unlock();

		// Set active styles for markers.
		for (Marker vectorElement : visibleElements) {
			// Dynamic markers were appended above, so they are styled too.
			vectorElement.setActiveStyle(zoom);
		}

		markerLayer.setVisibleElementsList(visibleElements);
	}

	@Override
	public boolean isCancelable() {
		return true;
	}

}
