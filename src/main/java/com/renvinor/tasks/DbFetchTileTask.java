/*
 * Fetches one tile's PNG bytes from an MBTiles database when run, passes them to the inherited
 * handleData and then cancels itself.
 */
package com.renvinor.tasks;

import com.renvinor.components.Components;
import com.renvinor.components.TileQuadTreeNode;
import com.renvinor.db.MbTilesDatabaseHelper;

/**
 * Used to fetch a tile directly from tile database
 * 
 */
public class DbFetchTileTask extends FetchTileTask {
	private MbTilesDatabaseHelper db;
	private int zoom, x, y;

	public DbFetchTileTask(final TileQuadTreeNode tile,
			final Components components, final long tileIdOffset,
			final MbTilesDatabaseHelper db) {
		super(tile, components, tileIdOffset);
		this.db = db;
		this.zoom = tile.zoom;
		this.x = tile.x;
		this.y = tile.y;
	}

	@Override
	public void run() {
		super.run();
		// MBTiles counts rows from the bottom, so the row is flipped as (2^zoom - 1) - y; for
		// example, at zoom 2, y 0 becomes row 3.
		final byte[] pngImage = db
				.getTileImg(zoom, x, ((1 << zoom) - 1) - y);
		handleData(pngImage);
		cancel();

	}
}
