package com.renvinor.tasks2;

import android.content.res.Resources;

import com.renvinor.components.Components;
import com.renvinor.components.TileQuadTreeNode;
import com.renvinor.log.Log;

import java.io.DataInputStream;
import java.io.InputStream;

/**
 * Simple tile fetching task.
 * 
 */
public final class ResourceFetchTask extends AbstractFetchTask {
	private String resourceName;
	private Resources resources;
	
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
	 * @param resourceName
	 *            Name of the resource containing the tile. Typically this is name of a file in res/raw folder without a suffix or an empty string.
	 * @param resources
	 *            Resources object for getting the resource.
	 */
	public ResourceFetchTask(final TileQuadTreeNode tile, final Components components, final long sourceId, final String resourceName, final Resources resources) {
		super(tile, components, sourceId);
		this.resourceName = resourceName;
		this.resources = resources;
	}

	@Override
	public final void run() {
		super.run();
		
		// With null type and package, resourceName must be fully qualified, or the lookup returns
		// 0.
		int resourceId = resources.getIdentifier(resourceName, null, null);
		// Zero means not found; finishFetch still runs so the tile is not left marked as
		// retrieving.
		if(resourceId == 0) {
			Log.error(getClass().getName() + ": Resource not found: " + resourceName);
			finishFetch();
			return;
		}
		
		InputStream inputStream = new DataInputStream(resources.openRawResource(resourceId));
		loadStream(inputStream);
		
		finishFetch();
	}

}
