/*
 * Finds the elements of one vector layer whose index entries match a query envelope, applies one
 * style to each, and hands the list to the layer as its visible elements. The lock guards only the
 * quadtree query; styling and the handoff run after it is released.
 */
package com.renvinor.render;

import com.renvinor.geometry.VectorElement;
import com.renvinor.vectorlayers.VectorLayer;
import com.vividsolutions.jts.geom.Envelope;
import com.vividsolutions.jts.index.quadtree.Quadtree;

import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

public final class ElementVisibilityTask<T extends VectorElement> implements RenderTask {
	private final VectorLayer<T> layer;
	private final Quadtree index;
	private final ReentrantLock lock;
	private final Envelope queryEnvelope;
	private final int style;

	public ElementVisibilityTask(final VectorLayer<T> layer, final Quadtree index, final ReentrantLock lock, final Envelope queryEnvelope, final int style) {
		this.layer = layer;
		this.index = index;
		this.lock = lock;
		this.queryEnvelope = queryEnvelope;
		this.style = style;
	}

	@SuppressWarnings("unchecked")
	@Override
	public final void run() {
		lock.lock();
		// A JTS quadtree query returns candidates whose envelopes may overlap the search area, so
		// elements lying just outside it can be included.
		List<T> visibleElements = (List<T>) index.query(queryEnvelope);
		lock.unlock();

		for (T element : visibleElements)
			element.setActiveStyle(style);
		layer.setVisibleElementsList(visibleElements);
	}
}
