/*
 * Finds texts inside an envelope, styles them and builds their bitmaps, then tells the layer which
 * are visible and which have left view. Only the quadtree query is done under the lock.
 */
package com.renvinor.render;

import com.renvinor.geometry.Text;
import com.renvinor.vectorlayers.TextLayer;
import com.vividsolutions.jts.geom.Envelope;
import com.vividsolutions.jts.index.quadtree.Quadtree;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

public final class TextQueryTask implements RenderTask {
	private final Envelope envelope;
	private final Quadtree quadtree;
	private final List<Text> texts;
	private final ReentrantLock lock;
	private final TextLayer layer;
	private final int style;

	public TextQueryTask(TextLayer layer, Quadtree quadtree, ReentrantLock lock, List<Text> texts, Envelope envelope, int style) {
		this.layer = layer;
		this.quadtree = quadtree;
		this.lock = lock;
		this.texts = texts;
		this.envelope = envelope;
		this.style = style;
	}
	
	public final void run() {
		// query quadtree
		Set<Text> oldTextSet = new HashSet<Text>(texts);
		lock.lock();
		List<Text> textList = quadtree.query(envelope);
		lock.unlock();

		// prepare bitmaps for the visible texts
		for (Text text : textList) {
			if (oldTextSet.contains(text)) {
				oldTextSet.remove(text);
			} else {
				text.isNowVisible();
			}
			text.setActiveStyle(style);
			text.createBitmap();
		}

		// send lists to interested parties
		layer.setVisibleElementsLists(textList, oldTextSet);
	}
}
