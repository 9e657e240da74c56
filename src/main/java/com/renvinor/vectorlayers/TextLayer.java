package com.renvinor.vectorlayers;

import com.renvinor.geometry.Text;
import com.renvinor.projections.Projection;
import com.renvinor.tasks.TextCalcVisibleTask;
import com.vividsolutions.jts.geom.Envelope;

import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Implementation of vector layers for text fields. In addition to the
 * basic VectorLayer, this layer also keeps the texts that were visible
 * before the last update, guarded by a lock.
 * 
 */
public class TextLayer extends VectorLayer<Text> {
    /**
     * Constructs a text layer. 
     * @param projection Projection to use for the base map.
     */
    public TextLayer(Projection projection) {
        super(projection);
    }

    /**
     * Gets the texts that were visible before the last update and clears them. 
     * @return list of texts, or null.
     */
    public List<Text> getOldVisibleElements() {
        // readLock guards only oldVisibleElementsList; the swap to null lets each old list be
        // handed out at most once.
        readLock.lock();
        List<Text> oldVisibleElementsList = this.oldVisibleElementsList;
        this.oldVisibleElementsList = null;
        readLock.unlock();
        return oldVisibleElementsList;
    }

    /**
     * Sets the sets of old and new visible elements. 
     * @param visibleElements set of new visible texts.
     * @param oldVisibleElements set of old visible texts.
     */
    public void setVisibleElementsLists(List<Text> visibleElements, Set<Text> oldVisibleElements) {
        // The visible list is assigned outside the lock.
        this.visibleElementsList = visibleElements;
        readLock.lock();
        // Copies the set into a new list, so later changes to the caller's set are not seen here.
        this.oldVisibleElementsList = new LinkedList<Text>(oldVisibleElements);
        readLock.unlock();
    }

    /**
     * Calculates which objects are visible within the camera view 
     * based on the projection and zoom level.
     * @param envelope Camera view box to check against.
     * @param zoom Zoom level.
     */
    @Override
    public void calculateVisibleElements(Envelope envelope, int zoom) {
        // The current visible list is passed in, so the task can work out which texts dropped out.
        components.vectorTaskPool.execute(new TextCalcVisibleTask(this, quadtree, modifyLock, visibleElementsList, envelope, zoom)); 
    }
    
    /**
     * Sets up the text layer for displaying on map. 
     */
    @Override
    public void onStartMapping() {
        super.onStartMapping();
        
        // Starts with an empty list, not null, so the first getOldVisibleElements returns an empty
        // list.
        this.oldVisibleElementsList = new LinkedList<Text>();
    }

    private List<Text> oldVisibleElementsList;
    private final ReentrantLock readLock = new ReentrantLock();
}
