package com.renvinor.rasterlayers;

import com.renvinor.components.TileDrawData;
import com.renvinor.components.TileQuadTreeNode;
import com.renvinor.layers.Layer;
import com.renvinor.projections.Projection;
import com.renvinor.utils.Const;

import java.util.List;

/**
 * Abstract base class for raster data layers
 */
public abstract class RasterLayer extends Layer {

    protected final int minZoom;
    protected final int maxZoom;
    private int layerId;
    protected final long tileIdOffset;
    protected String location;


    /* Previously visible tiles of this raster layer */
    private volatile List<TileDrawData> oldVisibleTiles;

    /* Currently visible tiles of this raster layer */
    private volatile List<TileDrawData> newVisibleTiles;

    /**
     * Creates a new raster map layer
     * 
     * @param projection 
     *            Projection used with this layer
     * @param minZoom
     *            minimum zoom
     * @param maxZoom
     *            maximum zoom
     * @param id
     *            the layer id
     * @param location
     *            the tile source location
     */
    protected RasterLayer(Projection projection, int minZoom, int maxZoom, int id, String location) {
	super(projection);
	this.minZoom = minZoom;
	this.maxZoom = maxZoom;
	this.layerId = id;
	// Every layer gets its own id range. Layer 2 starts at 2 * Const.TILE_ID_OFFSET, so distinct
	// ids must keep their ranges from overlapping.
	this.tileIdOffset = id * Const.TILE_ID_OFFSET; 
	this.location = location;

    }

    /**
     * Minimum zoom.
     * 
     * @return minimum zoom
     */
    public int getMinZoom() {
	return minZoom;
    }

    /**
     * Maximum zoom.
     * 
     * @return maximum zoom
     */
    public int getMaxZoom() {
	return maxZoom;
    }

    public int getId() {
	return layerId;
    }

    public long getTileIdOffset() {
	return tileIdOffset;
    }

    /**
     * Returns the list that was current before the last call to setNewVisibleTiles. It is null
     * until that method has been called twice.
     */
    public synchronized List<TileDrawData> getOldVisibleTiles() {
	return oldVisibleTiles;
    }

    public synchronized List<TileDrawData> getNewVisibleTiles() {
	return newVisibleTiles;
    }

    /**
     * Moves the current list into the old slot, keeping one frame of history for readers. Both
     * fields change under the same lock.
     */
    public synchronized void setNewVisibleTiles(List<TileDrawData> visibleTiles) {
	oldVisibleTiles = newVisibleTiles;
	newVisibleTiles = visibleTiles;
    }

    /**
     * Implementations should queue the work and return without blocking.
     */
    public abstract void fetchTile(TileQuadTreeNode node);


    public abstract void flush();
}
