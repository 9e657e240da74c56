/*
 * Finds the texts of a layer that fall in a view envelope and tells the layer which are newly
 * shown and which dropped out. run queries the shared quadtree under the given lock and compares
 * the results with a snapshot of the previous list. It prepares each result for the zoom, then
 * passes both collections to the layer.
 */
package com.renvinor.tasks2;

import com.renvinor.geometry.Text;
import com.renvinor.vectorlayers.TextLayer;
import com.vividsolutions.jts.geom.Envelope;
import com.vividsolutions.jts.index.quadtree.Quadtree;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Text layer element filtering task.
 */
public final class TextVisibilityTask implements RenderTask {
    private final TextLayer layer;
    private final Quadtree index;
    private final ReentrantLock lock;
    private final List<Text> texts;
    private final Envelope bounds;
    private final int zoom;

    public TextVisibilityTask(TextLayer layer, Quadtree index, ReentrantLock lock, List<Text> texts, Envelope bounds, int zoom) {
        this.layer = layer;
        this.index = index;
        this.lock = lock;
        this.texts = texts;
        this.bounds = bounds;
        this.zoom = zoom;
    }

    @Override
    public void run() {
        // Create new and old sets of elements
        Set<Text> oldTexts = new HashSet<Text>(texts);

        lock.lock();
        List<Text> newTexts = (List<Text>) index.query(bounds);
        lock.unlock();

        for (Text text : newTexts) {
            if (!oldTexts.contains(text)) {
                // Signal that text is now visible
                text.isNowVisible();
            } else {
                // Removing matches leaves oldTexts holding only texts that were shown before but
                // not returned now. For example, old {A, B} and query [B, C] marks C as newly
                // visible and leaves {A}.
                oldTexts.remove(text);
            }
            text.setActiveStyle(zoom);
            text.createBitmap();
        }

        layer.setVisibleElementsLists(newTexts, oldTexts);
    }
}
