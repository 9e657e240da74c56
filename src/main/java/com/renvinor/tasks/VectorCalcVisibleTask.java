/*
 * Finds the elements of one vector layer to draw for a view. It queries the quadtree under the
 * shared lock, and sets each element's active style for the zoom after unlocking. It then hands
 * the list to the layer.
 */
package com.renvinor.tasks;

import com.renvinor.geometry.VectorElement;
import com.renvinor.vectorlayers.VectorLayer;
import com.vividsolutions.jts.geom.Envelope;
import com.vividsolutions.jts.index.quadtree.Quadtree;

import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

public class VectorCalcVisibleTask<T extends VectorElement> implements Task {

	private final VectorLayer<T> vectorLayer;
	private final Quadtree quadtree;
	private final ReentrantLock modifyLock;
	private final Envelope envelope;
	private final int zoom;

	public VectorCalcVisibleTask(VectorLayer<T> vectorLayer, Quadtree quadtree,
			ReentrantLock modifyLock, Envelope envelope, int zoom) {
		this.vectorLayer = vectorLayer;
		this.quadtree = quadtree;
		this.modifyLock = modifyLock;
		this.envelope = envelope;
		this.zoom = zoom;
	}

	@Override
	public void run() {

		modifyLock.lock();
		// JTS Quadtree.query returns a raw List; the cast to List<T> holds only if the tree
		// contains nothing but T.
		@SuppressWarnings("unchecked")
		List<T> visibleElements = quadtree.query(envelope);

		// Now unlock the lock.
		modifyLock.unlock();

		// Set active styles for vector elements.
		for (T vectorElement : visibleElements) {
			vectorElement.setActiveStyle(zoom);
		}

		vectorLayer.setVisibleElementsList(visibleElements);
	}

	@Override
	public boolean isCancelable() {
		return true;
	}

}
