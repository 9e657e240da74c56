/*
 * Works out which map tiles the current camera can see and gives each visible raster layer its new
 * tile list. run snapshots the camera and builds a view frustum, a reshaped preload frustum when
 * preloading is on. cullNode then recursively splits a tile quadtree, keeping leaf nodes in a list
 * ordered by distance. loadTiles draws each node per layer from its own cached texture, or else
 * from a cached ancestor's sub-area or cached children, and meanwhile decodes or fetches the tile
 * itself. cachedIndices is scratch state shared by loadTiles and findCachedAncestor.
 */
package com.renvinor.render;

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
import com.renvinor.layers.Layers;
import com.renvinor.log.Log;
import com.renvinor.rasterlayers.RasterLayer;
import com.renvinor.utils.Const;
import com.renvinor.utils.Frustum;
import com.renvinor.utils.Matrix;
import com.renvinor.tasks.CancelableThreadPoolExecutor;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

public final class FrustumCullTask implements Runnable {
	private LongSet retrievingTiles;
	private PersistentCache persistentCache;
	private boolean startImmediately;
	private CancelableThreadPoolExecutor rasterTaskPool;
	private ByteArrayCache compressedMemoryCache;
	private TextureCache textureMemoryCache;
	private TexCoordsQuadTreeNode texBuf;
	private Options options;
	private Layers layers;
	private MapRenderer mapRenderer;

	private Frustum frustum = new Frustum();

	private float[] viewMatrix;
	private float[] projMatrix;

	private float aspectRatio;
	private float tiltAngle;
	private float resolution;
	private int maxZoom;
	private List<TileQuadTreeNode> visibleNodes;

	/**
	 * Child positions collected while findCachedAncestor climbs past uncached ancestors, nearest
	 * first; loadTiles clears it before every search.
	 */
	private final ArrayList<Integer> cachedIndices = new ArrayList<Integer>();

	public FrustumCullTask(boolean startImmediately,
			Components components, TexCoordsQuadTreeNode texBuf) {
		this.startImmediately = startImmediately;
		this.texBuf = texBuf;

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
	 * Only tmpPos is created here; run assigns the other three from the renderer, and cullNode
	 * reuses tmpPos for its distance math.
	 */
	private MapPos cameraPos, targetPos, upVector, tmpPos = new MapPos();

	public void run() {
		// A delayed start waits 400 ms; an interrupt just ends the wait early.
		if (!startImmediately) {
			try {
				Thread.sleep(400);
			} catch (InterruptedException e) {
			}
		}
        
		// The camera fields are read between setCameraLocked(true) and setCameraLocked(false).
		mapRenderer.setCameraLocked(true);
		viewMatrix = mapRenderer.getViewMatrix();
		projMatrix = mapRenderer.getProjMatrix();
		cameraPos = mapRenderer.getCameraPos();
		targetPos = mapRenderer.getFocusPos();
		upVector = mapRenderer.getUpVector();
		tiltAngle = 90 - mapRenderer.getTilt();
		aspectRatio = mapRenderer.getAspectRatio();
		resolution = mapRenderer.getGroundResolution();
		mapRenderer.isAnimating();
		mapRenderer.setCameraLocked(false);
		
		// Subdivision stops at this level. It grows with camera height over ground resolution, and
		// the cast truncates toward zero.
		maxZoom = (int) ((float) Math.log(cameraPos.z / resolution) / Const.LOG_E_05);

		mapRenderer.onRasterCullStarted();

		if (options.isPreloading()) {
			// The preload frustum reaches draw distance times camera height.
			float preloadFarDistance = options.getDrawDistance() * cameraPos.z;
			// Calculate near plane
			float lowerEdgeAngle = tiltAngle - Const.HALF_FOV_ANGLE_Y;
			// Slant distance from the camera to the ground along the lower view edge. Subtracting
			// the stretch of that ray lying below MAX_HEIGHT leaves the distance to that height,
			// which HALF_FOV_COS_Y projects onto the view axis.
			float near = cameraPos.z
					/ (float) Math.cos(lowerEdgeAngle * Const.DEG_TO_RAD);
			float maxHeightDistance = near
					- Const.MAX_HEIGHT
					/ (float) Math.sin((90 - lowerEdgeAngle) * Const.DEG_TO_RAD);
			near = Const.HALF_FOV_COS_Y * maxHeightDistance;
			if (near < Const.MIN_NEAR) {
				near = Const.MIN_NEAR;
			}
			// calculate correct top plane
			float top = near * options.getHalfPreloadFOVTan();
			float right = top * aspectRatio;

			// The look-at target moves one third of the way from camera to focus in x and y:
			// camera (0,0) and focus (300,600) give (100,200).
			targetPos.setCoords(cameraPos.x + (targetPos.x - cameraPos.x)/3.0f, cameraPos.y + (targetPos.y - cameraPos.y)/3.0f);

			// Set projection and modelview matrixes.
			projMatrix = new float[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -1, 0,
					0, 0, 0 };
			viewMatrix = new float[16];
			Matrix.setLookAtM(viewMatrix, cameraPos.x, cameraPos.y, cameraPos.z, 
					targetPos.x, targetPos.y, 0, 
					upVector.x, upVector.y, upVector.z);

			Matrix.frustumReinitializeM(projMatrix, -right, right, -top, top,
					near, preloadFarDistance);

			frustum.update(projMatrix, viewMatrix);
		} else {
			frustum.update(projMatrix, viewMatrix);
		}

		visibleNodes = new LinkedList<TileQuadTreeNode>();
		final boolean supportsHorizontalWrap = options
				.isSeamlessHorizontalPan();

		cullNode(new TileQuadTreeNode(0));

		// Get all source tiles from the main map, and also repetitive map on
		// left / right direction.
		if (supportsHorizontalWrap) {
			cullNode(new TileQuadTreeNode(-1));
			cullNode(new TileQuadTreeNode(1));
		}
		loadTiles();

		mapRenderer.onRasterCullFinished();
	}

	private static final float ABSOLUTE_MAX_ZOOM = Const.MAX_SUPPORTED_ZOOM_LEVEL;

	private void cullNode(TileQuadTreeNode node) {
		if (node.zoom > ABSOLUTE_MAX_ZOOM)
			return;

		// Skip nodes outside the frustum
		if (!frustum.circleIntersects(node.centerX, node.centerY, node.radius))
			return;

		if (!frustum.squareIntersects(node.minX, node.minY, node.maxX, node.maxY))
			return;

		// Get some measures how we see this node
		tmpPos.setCoords(node.centerX - cameraPos.x, node.centerY - cameraPos.y, 0);
		// Ground distance scaled by 2^zoom, so deeper nodes count as farther: 2000 units at zoom 9
		// gives 1,024,000 and stops, while at zoom 8 it gives 512,000 and splits if maxZoom
		// allows.
		float distance = tmpPos.getLength2D() * (float) Math.pow(2, node.zoom);

		// Divide nodes if they get too near
		boolean doSubdivide = distance < 1000000 && maxZoom > node.zoom;
		// Children are built for every node reached, leaves included, because loadTiles reads them
		// to look for cached child textures.
		node.topLeft = new TileQuadTreeNode(node, 0);
		node.topRight = new TileQuadTreeNode(node, 1);
		node.bottomRight = new TileQuadTreeNode(node, 2);
		node.bottomLeft = new TileQuadTreeNode(node, 3);

		if (doSubdivide) {
			cullNode(node.topLeft);
			cullNode(node.topRight);
			cullNode(node.bottomRight);
			cullNode(node.bottomLeft);
		} else {
			// keep visible nodes sorted by distance
			node.distance = distance;
			// Inserting before the first strictly farther node keeps the list ascending, with ties
			// in arrival order.
			ListIterator<TileQuadTreeNode> iterator = visibleNodes
					.listIterator();
			boolean added = false;
			while (iterator.hasNext() && !added) {
				TileQuadTreeNode next = iterator.next();
				if (next.distance > distance) {
					iterator.previous();
					iterator.add(node);
					added = true;
				}
			}
			if (!added) {
				visibleNodes.add(node);
			}
		}
	}

	private void loadTiles() {
		// Pending tasks in the raster pool are cancelled before this pass starts.
		rasterTaskPool.cancelAll();
		List<RasterLayer> rasterLayers = layers.getRasterLayers();

		// One list per raster layer, aligned by index; lists of hidden layers stay empty and are
		// never handed out.
		List<List<TileDrawData>> newVisibleTiles = new ArrayList<List<TileDrawData>>();
		for (int i = 0; i < rasterLayers.size(); i++) {
			newVisibleTiles.add(new LinkedList<TileDrawData>());
		}

		for (TileQuadTreeNode node : visibleNodes) {
			int layerIdx = 0;
			for (RasterLayer layer : rasterLayers) {
				if (!layer.isVisible()) {
					layerIdx++;
					continue;
				}
				// Try cache first
				List<TileDrawData> visibleTiles = newVisibleTiles.get(layerIdx);

				final long tileId = layer.getTileIdOffset() + node.id;
				final int layerId = layer.getId();

				// A cached own texture is drawn with the full texture coordinates of texBuf, and
				// no fallback is searched.
				if (textureMemoryCache.getTextureId(tileId) != 0) {
					TileDrawData drawData = new TileDrawData( //
							node.centerX, node.centerY, //
							node.size, tileId, texBuf.texBuf);
					visibleTiles.add(drawData);
				} else {
					final long layerOffset = layer.getTileIdOffset();
					// With 5, findCachedAncestor checks at most four ancestors, from parent to
					// great-great-grandparent.
					final int startLevel = 5;

					cachedIndices.clear();
					boolean found = findCachedAncestor(node, node, startLevel,
							layerId, layerOffset, visibleTiles);

					// Each cached child is added as its own quarter-sized tile; uncached children
					// leave gaps.
					if (!found) {
						// no cached ancestor found, try children.

						// maybe child is already in cache
						long childId = layerOffset + node.topLeft.id;

						if (textureMemoryCache.peekTextureId(childId) != 0) {
							TileDrawData drawData = new TileDrawData(
									node.topLeft.centerX, node.topLeft.centerY,
									node.topLeft.size, childId, texBuf.texBuf);
							visibleTiles.add(drawData);
						}

						childId = layerOffset + node.topRight.id;
						if (textureMemoryCache.peekTextureId(childId) != 0) {
							TileDrawData drawData = new TileDrawData(
									node.topRight.centerX, node.topRight.centerY,
									node.topRight.size, childId, texBuf.texBuf);
							visibleTiles.add(drawData);
						}

						childId = layerOffset + node.bottomRight.id;
						if (textureMemoryCache.peekTextureId(childId) != 0) {
							TileDrawData drawData = new TileDrawData(
									node.bottomRight.centerX, node.bottomRight.centerY,
									node.bottomRight.size, childId, texBuf.texBuf);
							visibleTiles.add(drawData);
						}
						childId = layerOffset + node.bottomLeft.id;
						if (textureMemoryCache.peekTextureId(childId) != 0) {
							TileDrawData drawData = new TileDrawData(
									node.bottomLeft.centerX, node.bottomLeft.centerY,
									node.bottomLeft.size, childId, texBuf.texBuf);
							visibleTiles.add(drawData);
						}
					}
					// Look up the compressed tile in the memory cache first,
					// then in the persistent cache
					byte[] compressedTile = compressedMemoryCache.get(tileId);
					if (compressedTile == null) {
						compressedTile = persistentCache.get(tileId);
					}

					// This runs whether or not a fallback was added, so a later pass can use the
					// tile's own texture. A tile already in retrievingTiles is not fetched again.
					if (compressedTile == null) {
						// If tile is not in any cache & is not being fetched,
						// start a tile fetch task
						if (!retrievingTiles.contains(tileId)) {
								layer.fetchTile(node);
						}
					} else {
						BitmapFactory.Options bfo = new BitmapFactory.Options();
						bfo.inScaled = false; // Do not scale the resulting image.
						// Decoding runs on this thread; on failure nothing is cached and the tile
						// stays untextured.
						Bitmap bitmap = BitmapFactory.decodeByteArray(compressedTile, 0, compressedTile.length, bfo);
						if(bitmap == null){ // Check if the bitmap was loaded correctly
							Log.error("FrustumCull3DTask: Failed to decode a compressed image.");
						} else { // Bitmap loaded correctly
							textureMemoryCache.add(tileId, bitmap);
						}
					}
				}
				layerIdx++;
			}
		}

			// Parent links are cut only after every ancestor lookup is done, because
			// findCachedAncestor climbs them.
			for(TileQuadTreeNode node : visibleNodes){
				node.parent = null;
			}
		int layerIdx = 0;
		// layerIdx also advances for hidden layers, keeping it aligned with newVisibleTiles;
		// hidden layers get no new list.
		for (RasterLayer layer : rasterLayers) {
			if (!layer.isVisible()) {
				layerIdx++;
				continue;
			}
			layer.setNewVisibleTiles(newVisibleTiles.get(layerIdx));
			layerIdx++;
		}
	}

	/**
	 * Climbs from node toward the root. On each miss it records the node's position; on a hit it
	 * descends texBuf from the position under the ancestor through the recorded positions, giving
	 * the start node's share of the ancestor texture. Example: the start node is child 2 of P and
	 * P is child 0 of a cached G, so texBuf child 0 then its child 2 is used, one sixteenth of G.
	 * Returns false at the root or once levels reaches 1.
	 */
	private boolean findCachedAncestor(final TileQuadTreeNode startNode,
			final TileQuadTreeNode node, final int levels, final int layerId,
			final long layerOffset, final List<TileDrawData> tiles) {

		if (node.parent == null || levels <= 1)
			return false;

		long parentId = layerOffset + node.parent.id;

		if (textureMemoryCache.peekTextureId(parentId) != 0) {
			// Parent texture is cached, select the texture coordinates of our part of it
			TexCoordsQuadTreeNode t = this.texBuf.getChild(node.nodeType);

			// Move to this index
			for (int i = cachedIndices.size() - 1; i >= 0; i--)
				t = t.getChild(cachedIndices.get(i));

			TileDrawData drawData = new TileDrawData(startNode.centerX,
					startNode.centerY, startNode.size, parentId, t.texBuf);
			tiles.add(drawData);

			return true;
		} else {
			cachedIndices.add(node.nodeType);
		}
		return findCachedAncestor(startNode, node.parent, levels - 1, layerId,
				layerOffset, tiles);

	}
}
