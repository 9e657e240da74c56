/*
 * Collects markers inside an envelope from a quadtree, adds every dynamic marker, gives each the
 * same active style and publishes the list to the layer. The lock is held only while reading the
 * quadtree and the dynamic set; styling and publishing happen after release.
 */
package com.renvinor.render;

import com.renvinor.geometry.DynamicMarker;
import com.renvinor.geometry.Marker;
import com.renvinor.vectorlayers.MarkerLayer;
import com.vividsolutions.jts.geom.Envelope;
import com.vividsolutions.jts.index.quadtree.Quadtree;

import java.util.List;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

public final class MarkerQueryTask implements RenderTask {
  private final Envelope envelope;
  private final Quadtree quadtree;
  private final Set<DynamicMarker> dynamicMarkers;
  private final ReentrantLock lock;
  private final MarkerLayer layer;
  private final int style;
  
  public MarkerQueryTask(MarkerLayer layer, Quadtree quadtree, ReentrantLock lock, Set<DynamicMarker> dynamicMarkers, Envelope envelope, int style) {
    this.layer = layer;
    this.quadtree = quadtree;
    this.dynamicMarkers = dynamicMarkers;
    this.lock = lock;
    this.envelope = envelope;
    this.style = style;
  }
  
  public final void run() {
    lock.lock();
    List<Marker> markerList = quadtree.query(envelope);
    // Dynamic markers join without an envelope test or de-duplication against the query result.
    markerList.addAll(dynamicMarkers);
    lock.unlock();
    for (Marker marker : markerList) {
      marker.setActiveStyle(style);
    }
    layer.setVisibleElementsList(markerList);
  }
}
