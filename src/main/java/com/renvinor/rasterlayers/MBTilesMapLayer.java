package com.renvinor.rasterlayers;

import android.content.Context;

import com.renvinor.components.TileQuadTreeNode;
import com.renvinor.db.MbTilesDatabaseHelper;
import com.renvinor.log.Log;
import com.renvinor.projections.Projection;
import com.renvinor.tasks.DbFetchTileTask;

/**
 * Tile layer based on mbtiles (sqlite database storage)
 */
public class MBTilesMapLayer extends RasterLayer {
    /* Helper for the opened mbtiles database */
    private MbTilesDatabaseHelper dbHelper;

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
     * @param dbPath
     *            the local path to database file 
     */
    public MBTilesMapLayer(Projection projection, int minZoom, int maxZoom, int id, String dbPath, Context context) {
	// The database path doubles as the layer location.
	super(projection, minZoom, maxZoom, id, dbPath);
	// The database is opened here and stays open until close() is called.
	dbHelper = new MbTilesDatabaseHelper(context, dbPath);
	dbHelper.open();
    }


    @Override 
    public void fetchTile(TileQuadTreeNode node) {
        Log.debug("DbMapLayer: Start loading "+" zoom=" + node.zoom+" x="+ node.x+" y="+ node.y);
        // Tile reads run on the shared raster pool; the task gets the layer's tile id offset so
        // its tiles stay apart from other layers.
        components.rasterTaskPool.execute(new DbFetchTileTask(node, components, tileIdOffset, dbHelper));    	
    }
    @Override 
    public void flush(){
    }

    /**
     * Tasks that are still queued use the same helper, so call this only after fetching has
     * stopped.
     */
    public void close(){
        dbHelper.close();
    }

}
