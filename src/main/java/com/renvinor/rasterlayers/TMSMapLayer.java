package com.renvinor.rasterlayers;

import com.renvinor.components.TileQuadTreeNode;
import com.renvinor.log.Log;
import com.renvinor.projections.Projection;
import com.renvinor.tasks.NetFetchTileTask;

/**
 * A map layer that loads a TMS (Tile Map Service) tiled map
 */
public class TMSMapLayer extends RasterLayer {
    private String separator;
    private String fileExtension;
    private boolean invertY = false;
    private int worldTileX = 0;
    private int worldTileY = 0;
    private int worldTileZoom = 0;


    /**
     * Creates a new TMS map layer
     * 
     * @param projection 
     *            Projection used with this layer
     * @param minZoom
     *            minimum zoom
     * @param maxZoom
     *            maximum zoom
     * @param id
     *            the layer id
     * @param baseUrl
     *            base URL for loading tiles
     * @param separator
     *            separator used in building URL for tiles (zoom + sep + x + sep + y + fileExtension)
     * @param format
     *            tile file extension
     */

    public TMSMapLayer(Projection projection, int minZoom, int maxZoom, int id, String baseUrl, String separator , String format) {
	super(projection, minZoom, maxZoom,id, baseUrl);
	this.separator   = separator;
	this.fileExtension= format;

    }

    /**
     * Sets custom world tile. If custom tile is set, then tile indices are added to calculated tile indexes and tile zoom is added to current zoom level
     * (even negative number for zooming out is possible). Default is 0,0,0
     * 
     * @param worldTileX
     *            world tile X index
     * @param worldTileY
     *            world tile Y index            
     *  @param worldTileZoom
     *            world tile zoom offset
     */
    public void setWorldTile(int worldTileX, int worldTileY, int worldTileZoom) {
	this.worldTileX = worldTileX;
	this.worldTileY = worldTileY;
	this.worldTileZoom = worldTileZoom;
    }

    /**
      * Configure TMS Y axis start
      * 
      * @param isTmsY true if TMS Y=0 is at bottom, false if Y=0 is on top
      */
    public void setTmsY(boolean isTmsY) {
	this.invertY = isTmsY;
    }
    
    @Override
    public void fetchTile(TileQuadTreeNode node) {
	// Scales the world tile's indices to the node's zoom. For example, world tile x 3 at node zoom
	// 2 gives 3*4 + node.x.
	int tilesPerSide = 1 << node.zoom;
	int worldTileNodeX = worldTileX * tilesPerSide + node.x;
	int worldTileNodeY = worldTileY * tilesPerSide + node.y;
	// The request zoom includes worldTileZoom, and the zoom limits are checked against this value,
	// not node.zoom.
	int zoom = node.zoom + worldTileZoom;
	if(zoom < minZoom || zoom > maxZoom ) {
	    return;
	}
	// Builds location + zoom + sep + x + sep + y + extension with no separator after location, so
	// baseUrl must end with its own separator.
	StringBuffer tileString = new StringBuffer(location);
	tileString.append(zoom);
	tileString.append(separator);
	tileString.append(worldTileNodeX);
	tileString.append(separator);
	if (!invertY) {
	    tileString.append(worldTileNodeY);
	} else {
	    // In TMS, row 0 is at the bottom. For example, zoom 2, y 0 becomes 3.
	    tileString.append((1 << zoom) - 1 - worldTileNodeY);
	}
	tileString.append(fileExtension);
	String path = tileString.toString();
	Log.info("TMSMapLayer: Start loading "+path);
	components.rasterTaskPool.execute(new NetFetchTileTask(node, components, tileIdOffset, path));

    }

    @Override 
    public void flush(){
    }
}
