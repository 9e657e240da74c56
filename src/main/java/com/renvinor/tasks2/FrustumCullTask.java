package com.renvinor.tasks2;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.renvinor.cache.ByteArrayCache;
import com.renvinor.cache.LongSet;
import com.renvinor.cache.PersistentCache;
import com.renvinor.cache.TextureCache;
import com.renvinor.components.Components;
import com.renvinor.components.MapPos;
import com.renvinor.components.Options;
import com.renvinor.components.TexCoordsQuadTreeNode;
import com.renvinor.components.TileDrawData;
import com.renvinor.components.TileQuadTreeNode;
import com.renvinor.log.Log;
import com.renvinor.rasterlayers.RasterLayer;
import com.renvinor.render.MapRenderer;
import com.renvinor.layers.Layers;
import com.renvinor.tasks.CancelableThreadPoolExecutor;
import com.renvinor.utils.Const;
import com.renvinor.utils.Frustum;
import com.renvinor.utils.Matrix;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

/**
 * Frustum culling task, performed when moving the map.
 *
 */
public final class FrustumCullTask implements Runnable {
    /**
     * Whether should immediate cull (true) or wait
     */
    private boolean immediate;
    /**
     * Root texture coordinates node.
     */
    private final TexCoordsQuadTreeNode texCoordsRoot;

    /**
     * Texture memory cache.
     */
    private final TextureCache textureMemoryCache;
    /**
     * Compressed image data memory cache.
     */
    private final ByteArrayCache compressedMemoryCache;
    /**
     * Persistent cache.
     */
    private final PersistentCache persistentCache;
    /**
     * Raster retrieval task executor.
     */
    private final CancelableThreadPoolExecutor rasterTaskPool;
    /**
     * Set of currently retrieved tiles.
     */
    private final LongSet retrievingTiles;

    /**
     * Scene layers.
     */
    private final Layers layers;
    /**
     * Configuration options.
     */
    private final Options options;
    /**
     * Map renderer.
     */
    private final MapRenderer mapRenderer;

    /**
     * View matrix.
     */
    private float[] viewMatrix;
    /**
     * Projection matrix.
     */
    private float[] projMatrix;

    /**
     * Frustum.
     */
    private Frustum frustum = new Frustum();
    /**
     * Base camera position.
     */
    private MapPos cameraPos;
    /**
     * Camera focus position.
     */
    private MapPos targetPos;
    /**
     * Up vector.
     */
    private MapPos upVector;
    /**
     * Camera tilt angle.
     */
    private float cameraTilt;
    /**
     * Aspect ratio.
     */
    private float aspectRatio;
    /**
     * Target zoom level for drawing.
     */
    private int targetZoom;
    /**
     * Current ground resolution.
     */
    private float groundResolution;

    /**
     * List of the currently visible tiles.
     */
    private List<TileQuadTreeNode> visibleNodes;

    /**
     * Main constructor.
     *
     * @param immediate immediate culling flag.
     * @param components system components.
     * @param texCoordsRoot root texture coordinates node.
     */
    public FrustumCullTask(boolean immediate, Components components, TexCoordsQuadTreeNode texCoordsRoot) {
        this.immediate = immediate;
        this.texCoordsRoot = texCoordsRoot;
        this.textureMemoryCache = components.textureMemoryCache;
        this.compressedMemoryCache = components.compressedMemoryCache;
        this.persistentCache = components.persistentCache;
        this.rasterTaskPool = components.rasterTaskPool;
        this.retrievingTiles = components.retrievingTiles;

        this.layers = components.layers;
        this.options = components.options;
        this.mapRenderer = components.mapRenderers.getRenderer();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void run() {
        // A value of false makes the task sleep 400 ms before reading renderer state, so a run
        // queued during fast movement culls against where the camera settles. An interrupt only
        // ends the wait early; culling still runs.
        if (!immediate) {
            try {
                // Wait before culling
                Thread.sleep(400L);
            } catch (InterruptedException e) {
            }
        }

        // Lock renderer state
        mapRenderer.setCameraLocked(true);

        // Save current renderer state
        viewMatrix = mapRenderer.getViewMatrix();
        // These fields are read between setCameraLocked(true) and setCameraLocked(false), so all of
        // them come from one renderer state. Reading them after the unlock could mix values from
        // different frames.
        projMatrix = mapRenderer.getProjMatrix();
        cameraPos = mapRenderer.getCameraPos();
        targetPos = mapRenderer.getFocusPos();
        upVector = mapRenderer.getUpVector();
        // The tilt is taken as 90 minus the value returned here. In preload mode viewAngle is
        // derived from it, and that angle sets both the depth and the shape of the frustum.
        cameraTilt = 90.0f - mapRenderer.getTilt();
        aspectRatio = mapRenderer.getAspectRatio();
        mapRenderer.isAnimating();
        groundResolution = mapRenderer.getGroundResolution();

        // Unlock renderer
        mapRenderer.setCameraLocked(false);

        // Calculate target zoom level of the curreng ground resolution
        targetZoom = (int) ((float) Math.log(cameraPos.z / groundResolution) / Const.LOG_E_05);

        // onRasterCullStarted here is paired with onRasterCullFinished at the end of run. An exception thrown
        // in between skips onRasterCullFinished, because there is no finally block.
        mapRenderer.onRasterCullStarted();

        // Create view frustum; when preloading, build a custom frustum
        if (!options.isPreloading()) {
            frustum.update(projMatrix, viewMatrix);
        } else {
            // The far plane grows with camera height: with z = 100 and a draw distance of 3, zFar
            // is 300.
            float zFar = cameraPos.z * options.getDrawDistance();
            float viewAngle = cameraTilt - Const.HALF_FOV_ANGLE_Y;
            // Degrees to radians
            float slantDistance = cameraPos.z / (float) Math.cos(viewAngle * Const.DEG_TO_RAD);

            // Find minimum depth of the frustum
            float zNear = Const.HALF_FOV_COS_Y * (slantDistance - Const.MAX_HEIGHT / (float) Math.sin((90.0f - viewAngle) * Const.DEG_TO_RAD));
            // Clamping zNear to at least 0.5 keeps the near plane in front of the camera. The
            // formula above can go negative when the view is steep, and a zero or negative near
            // plane breaks the projection.
            if (zNear < Const.MIN_NEAR) {
                zNear = Const.MIN_NEAR;
            }

            float viewPlaneTop = zNear * options.getHalfPreloadFOVTan();
            float viewPlaneRight = aspectRatio * viewPlaneTop;

            // For preloading, limit tile range 
            targetPos.setCoords(cameraPos.x + (targetPos.x - cameraPos.x) / 3.0f, cameraPos.y + (targetPos.y - cameraPos.y) / 3.0f);

            // Element 11 is -1, which is the perspective w term of a column-major projection
            // matrix. frustumReinitializeM is called next to fill in the other entries.
            projMatrix = new float[]{
                    0.0f, 0.0f, 0.0f, 0.0f,
                    0.0f, 0.0f, 0.0f, 0.0f,
                    0.0f, 0.0f, 0.0f, -1.0f,
                    0.0f, 0.0f, 0.0f, 0.0f};

            viewMatrix = new float[16];

            // The camera looks at targetPos pulled to z = 0, which is one third of the way from
            // the camera to the focus point as set above. This narrows the preload area to ground
            // near the camera.
            Matrix.setLookAtM(viewMatrix, cameraPos.x, cameraPos.y, cameraPos.z, targetPos.x, targetPos.y, 0.0f, upVector.x, upVector.y, upVector.z);
            Matrix.frustumReinitializeM(projMatrix, -viewPlaneRight, viewPlaneRight, -viewPlaneTop, viewPlaneTop, zNear, zFar);
            frustum.update(projMatrix, viewMatrix);
        }

        // Nodes are collected fresh on every run; addNode keeps this list sorted by ascending
        // distance.
        visibleNodes = new LinkedList<TileQuadTreeNode>();

        boolean hasWrap = options.isSeamlessHorizontalPan();
        // Find visible tiles in current view frustum
        addNode(new TileQuadTreeNode(0));

        // If horizontal pan wrap is enabled, also include 1st and last tiles
        if (hasWrap) {
            // With seamless pan, the root neighbours -1 and 1 are tested too, so tiles that wrap
            // across the horizontal edge are found.
            addNode(new TileQuadTreeNode(-1));
            addNode(new TileQuadTreeNode(1));
        }

        // Load tiles for the visible nodes
        loadTiles();

        mapRenderer.onRasterCullFinished();
    }

    private MapPos scratchPos = new MapPos();

    /**
     * Add quad tree node to list of visible nodes.
     *
     * @param node quad tree node.
     */
    private void addNode(TileQuadTreeNode node) {
        // The recursion always stops at zoom 24, whatever targetZoom says.
        if (node.zoom > Const.MAX_SUPPORTED_ZOOM_LEVEL) {
            // Limit zoom
            return;
        }

        // The cheap bounding-circle test runs first and rejects most nodes; the exact square test
        // then runs only on the survivors.
        if (!frustum.circleIntersects(node.centerX, node.centerY, node.radius)) {
            // If outside frustum, don't add the tile
            return;
        }
        if (!frustum.squareIntersects(node.minX, node.minY, node.maxX, node.maxY)) {
            // If outside frustum, don't add the tile
            return;
        }

        // If the node is near, should inspect child nodes
        scratchPos.setCoords(node.centerX - cameraPos.x, node.centerY - cameraPos.y, 0.0f);
        // The distance is scaled by 2^zoom. The same ground distance therefore counts as farther
        // at deeper zoom levels, so refinement stops sooner away from the camera.
        float dist = scratchPos.getLength2D() * (float) Math.pow(2.0, node.zoom);
        // A node is split only while it is near enough (scaled distance under 1e6) and coarser
        // than targetZoom. Otherwise it becomes a leaf in the visible list.
        boolean addChildren = dist < 1E06f && (targetZoom > node.zoom);

        // Children are created even for leaf nodes, because loadTiles reads their ids to find
        // child tiles as a temporary fallback.
        node.topLeft = new TileQuadTreeNode(node, 0);
        node.topRight = new TileQuadTreeNode(node, 1);
        node.bottomRight = new TileQuadTreeNode(node, 2);
        node.bottomLeft = new TileQuadTreeNode(node, 3);

        if (addChildren) {
            //  Add node's children
            addNode(node.topLeft);
            addNode(node.topRight);
            addNode(node.bottomRight);
            addNode(node.bottomLeft);
        } else {
            // Add node to visibility list, sorted by distance
            node.distance = dist;
            // This is an insertion sort on a LinkedList. The node goes in front of the first entry
            // that is strictly farther, so entries with equal distance keep the order they were
            // added in.
            ListIterator<TileQuadTreeNode> itr = visibleNodes.listIterator();
            boolean added = false;
            while (itr.hasNext() && !added) {
                TileQuadTreeNode itrNode = itr.next();
                if (itrNode.distance > dist) {
                    itr.previous();
                    itr.add(node);
                    added = true;
                }
            }

            if (!added) {
                visibleNodes.add(node);
            }
        }
    }

    /**
     * Fetch visible tiles from raster layers and put them to the list of draw tiles.
     */
    private void loadTiles() {
        // Clear pending raster tasks
        rasterTaskPool.cancelAll();

        // Each slot in newVisibleTiles lines up with rasterLayers by index. Hidden layers still
        // advance the index so that the two lists stay aligned.
        List<RasterLayer> rasterLayers = layers.getRasterLayers();

        // Create visible tiles array for every layer
        List<List<TileDrawData>> newVisibleTiles = new ArrayList<List<TileDrawData>>();
        for (int i = 0; i < rasterLayers.size(); i++) {
            newVisibleTiles.add(new LinkedList<TileDrawData>());
        }

        // Iterate over all visible tiles
        for (TileQuadTreeNode visibleTile : visibleNodes) {
            int index = 0;
            for (RasterLayer rasterLayer : rasterLayers) {
                if (!rasterLayer.isVisible()) {
                    index++;
                    continue;
                }

                List<TileDrawData> newVisibleTilesLayer = newVisibleTiles.get(index);

                // Adding the layer offset to the node id gives a cache key that differs for each
                // layer.
                long tileId = rasterLayer.getTileIdOffset() + visibleTile.id;
                int layerId = rasterLayer.getId();

                // Check if exact tile and ID is in cache
                if (textureMemoryCache.getTextureId(tileId) != 0) {
                    // An exact texture hit is drawn as it is, and no fetch is needed, so the loop
                    // moves on to the next layer.
                    newVisibleTilesLayer.add(new TileDrawData(visibleTile.centerX, visibleTile.centerY, visibleTile.size, tileId, texCoordsRoot.texBuf));
                    index++;
                    continue;
                }

                long tileIdOffset = rasterLayer.getTileIdOffset();

                // If not, try to find at least some ancestor tile to render temporary
                childPath.clear();
                // childPath must be empty before each search, because useAncestorTile appends to
                // it while climbing toward the root.
                if (!useAncestorTile(visibleTile, visibleTile, Const.NR_OF_TEX_COORD_LEVELS, layerId, tileIdOffset, newVisibleTilesLayer)) {
                    // If none found, then try to get at least children to render temporary
                    if (textureMemoryCache.peekTextureId(tileIdOffset + visibleTile.topLeft.id) != 0) {
                        newVisibleTilesLayer.add(new TileDrawData(visibleTile.topLeft.centerX, visibleTile.topLeft.centerY, visibleTile.topLeft.size, tileIdOffset + visibleTile.topLeft.id, texCoordsRoot.texBuf));
                    }
                    if (textureMemoryCache.peekTextureId(tileIdOffset + visibleTile.topRight.id) != 0) {
                        newVisibleTilesLayer.add(new TileDrawData(visibleTile.topRight.centerX, visibleTile.topRight.centerY, visibleTile.topRight.size, tileIdOffset + visibleTile.topRight.id, texCoordsRoot.texBuf));
                    }
                    if (textureMemoryCache.peekTextureId(tileIdOffset + visibleTile.bottomRight.id) != 0) {
                        newVisibleTilesLayer.add(new TileDrawData(visibleTile.bottomRight.centerX, visibleTile.bottomRight.centerY, visibleTile.bottomRight.size, tileIdOffset + visibleTile.bottomRight.id, texCoordsRoot.texBuf));
                    }
                    if (textureMemoryCache.peekTextureId(tileIdOffset + visibleTile.bottomLeft.id) != 0) {
                        newVisibleTilesLayer.add(new TileDrawData(visibleTile.bottomLeft.centerX, visibleTile.bottomLeft.centerY, visibleTile.bottomLeft.size, tileIdOffset + visibleTile.bottomLeft.id, texCoordsRoot.texBuf));
                    }
                }

                // Proceed with fetching tile

                // Request tile, check memory cache first
                byte[] compressedTileBytes = compressedMemoryCache.get(tileId);

                // If not in memory cache, look at persistent cache
                if (compressedTileBytes == null) {
                    // Lookups go from fastest to slowest: texture first, then compressed bytes in
                    // memory, then the persistent cache, then download.
                    compressedTileBytes = persistentCache.get(tileId);
                }

                if (compressedTileBytes == null) {
                    // If not in persistent cache either, submit download task.
                    if (!retrievingTiles.contains(tileId)) {
                        // If the tile id is already in retrievingTiles, no second fetch is queued
                        // for it.
                        rasterLayer.fetchTile(visibleTile);
                    }
                } else {
                    // If in one of the cache, decode bitmap and add to texture cache
                    BitmapFactory.Options decodeOpts = new BitmapFactory.Options();
                    // inScaled=false keeps the decoded bitmap at its stored pixel size, with no
                    // density scaling.
                    decodeOpts.inScaled = false;
                    Bitmap bitmap = BitmapFactory.decodeByteArray(compressedTileBytes, 0, compressedTileBytes.length, decodeOpts);
                    // A tile that cannot be decoded is logged and skipped. It is not fetched again
                    // in this pass.
                    if (bitmap == null) {
                        Log.error("FrustumCull3DTask: Failed to decode a compressed image.");
                    } else {
                        textureMemoryCache.add(tileId, bitmap);
                    }
                }

                index++;
            }
        }

        // Clear node parent pointers
        for (TileQuadTreeNode node : visibleNodes) {
            // Parent links are cleared once the ancestor searches are done. This lets the upper
            // levels of the tree be freed while the leaf nodes stay referenced by the draw data.
            node.parent = null;
        }

        // Set new layer contents
        int i = 0;
        for (RasterLayer rasterLayer : rasterLayers) {
            if (rasterLayer.isVisible()) {
                // Hidden layers keep their previous tile lists, because only visible layers are
                // updated here.
                rasterLayer.setNewVisibleTiles(newVisibleTiles.get(i));
            }
            ++i;
        }
    }

    /**
     * Add draw tile data of an ancestor tile for given tile.
     *
     * @param visibleTile tile for which the ancestor is used.
     * @param node current node.
     * @param level number of cycles left.
     * @param layerId layer ID.
     * @param tileIdOffset tile ID offset of the layer.
     * @param visibleTiles tile list to which the tile data is added.
     * @return true if ancestor tile was found, false otherwise.
     */
    private boolean useAncestorTile(TileQuadTreeNode visibleTile, TileQuadTreeNode node, int level, int layerId, long tileIdOffset, List<TileDrawData> visibleTiles) {
        TileQuadTreeNode parentNode = node.parent;
        while (parentNode != null) {
            // The search walks up at most level-1 ancestors; with level 5 that is four levels.
            if (level <= 1) {
                return false;
            }

            long tileId = tileIdOffset + parentNode.id;
            if (textureMemoryCache.peekTextureId(tileId) != 0) {
                // The texture coordinates are found by going down the coord tree from the root
                // along the recorded path, starting with the type of the child directly under the
                // ancestor. This selects the sub-rectangle of the ancestor texture that covers
                // visibleTile. childPath holds entries from nearest to farthest, so it is read in
                // reverse.
                TexCoordsQuadTreeNode texCoordNode = texCoordsRoot.getChild(node.nodeType);
                for (int j = childPath.size() - 1; j >= 0; j--) {
                    texCoordNode = texCoordNode.getChild(childPath.get(j));
                }
                visibleTiles.add(new TileDrawData(visibleTile.centerX, visibleTile.centerY, visibleTile.size, tileId, texCoordNode.texBuf));
                return true;
            }

            childPath.add(node.nodeType);
            node = parentNode;
            parentNode = parentNode.parent;
            level--;
        }

        return false;
    }

    /**
     * Helper holding child path from the node for which ancestor is used to the ancestor selected.
     */
    private final ArrayList<Integer> childPath = new ArrayList<Integer>();
}
