package com.renvinor.tasks;

import com.renvinor.geometry.Text;
import com.renvinor.vectorlayers.TextLayer;
import com.vividsolutions.jts.geom.Envelope;
import com.vividsolutions.jts.index.quadtree.Quadtree;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

public class TextCalcVisibleTask implements Task {

	private final TextLayer textLayer;
	private final Quadtree quadtree;
	private final ReentrantLock modifyLock;
	private final List<Text> visibleElements;
	private final Envelope envelope;
	private final int zoom;

	public TextCalcVisibleTask(TextLayer textLayer,
			Quadtree quadtree, ReentrantLock modifyLock,
			List<Text> visibleElements, Envelope envelope, int zoom) {
		this.textLayer = textLayer;
		this.quadtree = quadtree;
		this.modifyLock = modifyLock;
		this.visibleElements = visibleElements;
		this.envelope = envelope;
		this.zoom = zoom;
	}

	@Override
	public void run() {
		// Get the texts to remove; a layer added while the map runs has no visible list yet.
		Set<Text> toRemove = visibleElements == null ? new HashSet<Text>() : new HashSet<Text>(visibleElements);

		// Get the lock.
		modifyLock.lock();

		@SuppressWarnings("unchecked")
		List<Text> toAdd = quadtree.query(envelope);

		// Now unlock the lock.
		modifyLock.unlock();

		// Set active styles for text elements.
		for (Text textElement : toAdd) {

			// If text was not in the previous set, call isNowVisible().
			if (!toRemove.contains(textElement)) {
				// Called only for texts that were not visible in the previous pass.
				textElement.isNowVisible();
			} else {
				// Remove text elements that should still be visible.
				toRemove.remove(textElement);
			}

			// Set active style to draw styles.
			textElement.setActiveStyle(zoom);

			// Bitmaps are created outside the lock, so the lock is held only for the query.
			textElement.createBitmap();

		}
		
		// The layer gets the full new visible list and the set of texts that dropped out.
		textLayer.setVisibleElementsLists(toAdd, toRemove);
	}

	@Override
	public boolean isCancelable() {
		return true;
	}

}
