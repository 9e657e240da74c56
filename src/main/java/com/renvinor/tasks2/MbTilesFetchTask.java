package com.renvinor.tasks2;

import com.renvinor.components.Components;
import com.renvinor.components.TileQuadTreeNode;
import com.renvinor.db.MbTilesDatabaseHelper;

/**
 * Simple tile fetching task.
 * 
 */
public final class MbTilesFetchTask extends AbstractFetchTask {
	private MbTilesDatabaseHelper databaseHelper;
	private int tileZoom;
	private int tileX;
	private int tileY;
	
	/**
	 * Create a new task for fetching a tile contents.
	 * 
	 * @param tile
	 *            Tile to which the fetched content belongs to.
	 * @param components
	 *            Components that maintain the load operation and components to
	 *            recycle after loading is finished.
	 * @param sourceId
	 *            ID of the tiles data source.
	 * @param databaseHelper
	 *            Database helper for retrieving tiles from database.
	 */
	public MbTilesFetchTask(final TileQuadTreeNode tile, final Components components, final long sourceId, final MbTilesDatabaseHelper databaseHelper) {
		super(tile, components, sourceId);
		
		this.databaseHelper = databaseHelper;
		this.tileZoom = tile.zoom;
		this.tileX = tile.x;
		this.tileY = tile.y;
	}

	@Override
	public final void run() {
		super.run();
		
		// The stored row index is flipped from the quad tree's top-origin y: at zoom 2, tile y 0
		// is read as row 3.
		byte[] data = databaseHelper.getTileImg(tileZoom, tileX, (1 << tileZoom) - 1 - tileY);
		decodeAndCache(data);
		
		// Called after decodeAndCache even when no data was found, so the tile is never left
		// marked as retrieving.
		finishFetch();
	}

}
