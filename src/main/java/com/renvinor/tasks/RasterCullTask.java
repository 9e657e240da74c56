package com.renvinor.tasks;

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
import com.renvinor.render.MapRenderer;
import com.renvinor.utils.Const;
import com.renvinor.utils.Frustum;
import com.renvinor.utils.Matrix;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

/**
 * Task for calculating the visibility on the bottom surface of our frustum and all the map raster tiles that need to
 * be drawn under it.
 * 
 */
public class RasterCullTask implements Runnable {

	/**
	 * Only the first calculation runs without the delay in run.
	 */
	private boolean firstFrustumCalculation;

	/**
	 * The threshold for the distance-based level of detail calculation, as value=distance*2^zoom level.
	 */
	public static final float SUBDIVISION_THRESHOLD = 1000000;

	private final Options options;

	private final Layers layers;

	private final TexCoordsQuadTreeNode texCoordLevels;

	private final TextureCache textureMemoryCache;
	private final ByteArrayCache compressedMemoryCache;
	private final PersistentCache persistentCache;

	private final CancelableThreadPoolExecutor rasterTaskPool;
	private final LongSet retrievingTiles;

	private final MapRenderer mapRenderer;

	/** Temp array for traversing parents. */
	private final ArrayList<Integer> childPath = new ArrayList<Integer>();

	/** The visibility frustum. */
	private Frustum frustum = new Frustum();

	/**
	 * The view matrix used in our model view projection matrix.
	 */
	private float[] viewMatrix;

	/**
	 * The projection matrix used in our model view projection matrix.
	 */
	private float[] projectionMatrix;

	/**
	 * Position of the camera.
	 */
	private MapPos cameraPos;

	/** The target, where the camera points to. */
	private MapPos targetPos;

	/** Vector pointing up. */
	private MapPos upVector;

	/** Tilt angle in degrees. */
	private float tiltAngle;

	/**
	 * Aspect ratio of the view.
	 */
	private float aspectRatio;

	/** Current integer zoom level. */
	private int zoomLevel;

	/** Scale used for calculating the zoom level from the camera height. */
	private float groundResolution;

	/** List of the currently visible tiles. */
	private List<TileQuadTreeNode> visibleNodes;

	public RasterCullTask(boolean firstFrustumCalculation,
			Components components, TexCoordsQuadTreeNode texCoordLevels) {
		this.firstFrustumCalculation = firstFrustumCalculation;
		this.texCoordLevels = texCoordLevels;
		textureMemoryCache = components.textureMemoryCache;
		compressedMemoryCache = components.compressedMemoryCache;
		persistentCache = components.persistentCache;
		rasterTaskPool = components.rasterTaskPool;
		retrievingTiles = components.retrievingTiles;
		layers = components.layers;
		options = components.options;
		// Camera state is read from the renderer on each run, so a task reflects the view at the
		// time it runs, not when it was created.
		mapRenderer = components.mapRenderers.getRenderer();
	}

	@Override
	public void run() {

		// If the frustum calculation is not the first, wait.
		if (!firstFrustumCalculation) {
			try {
				// The delay lets rapid camera changes settle before culling; an interrupt just
				// ends the wait early.
				Thread.sleep(400);
			} catch (InterruptedException e) {
				// Do nothing.
			}
		}

		// Interactive mode is on only while the camera values are copied, so they are read
		// together.
		mapRenderer.setCameraLocked(true);
		viewMatrix = mapRenderer.getViewMatrix();
		projectionMatrix = mapRenderer.getProjMatrix();
		cameraPos = mapRenderer.getCameraPos();
		targetPos = mapRenderer.getFocusPos();
		upVector = mapRenderer.getUpVector();
		tiltAngle = 90.0f - mapRenderer.getTilt();
		aspectRatio = mapRenderer.getAspectRatio();
		mapRenderer.isAnimating();
		groundResolution = mapRenderer.getGroundResolution();
		mapRenderer.setCameraLocked(false);

		// Zoom level comes from the ratio of camera height to ground resolution, divided by the
		// LOG_E_05 constant; the cast truncates toward zero.
		zoomLevel = (int) ((float) Math.log(cameraPos.z / groundResolution) / Const.LOG_E_05);

		mapRenderer.onRasterCullStarted();

		if (!options.isPreloading()) {
			frustum.update(projectionMatrix, viewMatrix);
		} 
		else {

			// Preloading builds a wider, custom frustum that reaches further, so tiles just
			// outside the view are loaded ahead.
			float zFar = cameraPos.z * options.getDrawDistance();
			float targetAngle = tiltAngle - Const.HALF_FOV_ANGLE_Y;
			float slantDistance = cameraPos.z / (float) Math.cos(targetAngle * Const.DEG_TO_RAD);
			float zNear = Const.HALF_FOV_COS_Y
					* (slantDistance - Const.MAX_HEIGHT / (float) Math.sin((90.0f - targetAngle) * Const.DEG_TO_RAD));

			// Clamps the near plane to at least 0.5 so the custom projection stays valid when the
			// camera is low or steeply tilted.
			if (zNear < Const.MIN_NEAR) {
				zNear = Const.MIN_NEAR;
			}

			float topPlaneX = zNear * options.getHalfPreloadFOVTan();
			float rightPlaneX = topPlaneX * aspectRatio;
			// The target is moved a third of the way from the camera, which changes the look
			// direction of the preloading view matrix.
			targetPos.setCoords(cameraPos.x + (targetPos.x - cameraPos.x) / 3, cameraPos.y + (targetPos.y - cameraPos.y)
					/ 3);
			// Only element 11 is set here; frustumReinitializeM fills in the remaining projection
			// terms.
			projectionMatrix = new float[16];
			projectionMatrix[0] = 0.0f;
			projectionMatrix[1] = 0.0f;
			projectionMatrix[2] = 0.0f;
			projectionMatrix[3] = 0.0f;
			projectionMatrix[4] = 0.0f;
			projectionMatrix[5] = 0.0f;
			projectionMatrix[6] = 0.0f;
			projectionMatrix[7] = 0.0f;
			projectionMatrix[8] = 0.0f;
			projectionMatrix[9] = 0.0f;
			projectionMatrix[10] = 0.0f;
			projectionMatrix[11] = -1.0f;
			projectionMatrix[12] = 0.0f;
			projectionMatrix[13] = 0.0f;
			projectionMatrix[14] = 0.0f;
			projectionMatrix[15] = 0.0f;
			viewMatrix = new float[16];
			Matrix.setLookAtM(viewMatrix, cameraPos.x, cameraPos.y, cameraPos.z, targetPos.x, targetPos.y, 0,
					upVector.x, upVector.y, upVector.z);
			Matrix.frustumReinitializeM(projectionMatrix, -rightPlaneX, rightPlaneX, -topPlaneX, topPlaneX,
					zNear, zFar);
			frustum.update(projectionMatrix, viewMatrix);

		}

		// Create a new list.
		visibleNodes = new LinkedList<TileQuadTreeNode>();

		boolean repeatWorld = options.isSeamlessHorizontalPan();

		// Start from the root tile and subdivide it.
		addNode(new TileQuadTreeNode(0));
		// With seamless horizontal panning the roots at -1 and 1 add copies of the world on each
		// side.
		if (repeatWorld) {
			addNode(new TileQuadTreeNode(-1));
			addNode(new TileQuadTreeNode(1));
		}

		buildDrawLists();

		mapRenderer.onRasterCullFinished();
	}

	private MapPos offset = new MapPos();

	/**
	 * Adds the given a node to the visible set if it's visible in the frustum.
	 * 
	 * @param node
	 *            The node to add.
	 */
	private void addNode(TileQuadTreeNode node) {

		// Check for max zoom.
		// Nodes deeper than zoom 24 are never visited, which also bounds the recursion depth.
		if (node.zoom > Const.MAX_SUPPORTED_ZOOM_LEVEL) {
			return;
		}

		// Check for global distance.
		float radius = node.radius;
		// The cheap circle test runs first so the square test is skipped for most distant nodes.
		if (!frustum.circleIntersects(node.centerX, node.centerY, radius)) {
			return;
		}

		// Check for frustum culling.
		if (!frustum.squareIntersects(node.minX, node.minY, node.maxX, node.maxY)) {
			return;
		}

		boolean subdivide = false;

		offset.setCoords(node.centerX - cameraPos.x, node.centerY - cameraPos.y, 0);
		// Compute the distance dependent level of detail here (stop subdividing or not).
		float distance = offset.getLength2D() * (float) Math.pow(2.0, node.zoom);
		if (distance < SUBDIVISION_THRESHOLD) {
			subdivide = (zoomLevel > node.zoom);
		}

		// Create new child nodes even if split is false.
		node.topLeft = new TileQuadTreeNode(node, 0);
		node.topRight = new TileQuadTreeNode(node, 1);
		node.bottomRight = new TileQuadTreeNode(node, 2);
		node.bottomLeft = new TileQuadTreeNode(node, 3);

		if (subdivide) {
			// Add subdivided children.
			addNode(node.topLeft);
			addNode(node.topRight);
			addNode(node.bottomRight);
			addNode(node.bottomLeft);
		} else {
			node.distance = distance;

			// Find the correct place to insert tile in our visibleNodes list.
			ListIterator<TileQuadTreeNode> listIterator = visibleNodes.listIterator();
			boolean inserted = false;
			while (listIterator.hasNext() && !inserted) {
				TileQuadTreeNode listNode = listIterator.next();
				if (listNode.distance > node.distance) {
					listIterator.previous();
					listIterator.add(node);
					inserted = true;
				}
			}

			// If the new node is furthest away and there was no place for it in our list, add it to the end.
			if (!inserted) {
				visibleNodes.add(node);
			}
		}
	}

	/**
	 * Builds a list of Tile objects to be drawn for each raster layer using the current visible tile list.
	 */
	private void buildDrawLists() {

		// Cancel all raster tasks.
		rasterTaskPool.cancelAll();

		// Build a draw list for each layer.
		List<RasterLayer> rasterLayers = layers.getRasterLayers();

		// Draw lists for each layer.
		List<List<TileDrawData>> drawLists = new ArrayList<List<TileDrawData>>();
		for (int i = 0; i < rasterLayers.size(); i++) {
			drawLists.add(new LinkedList<TileDrawData>());
		}

		for (TileQuadTreeNode node : visibleNodes) {

			// i must advance for every layer, including invisible ones, so it stays aligned with
			// drawLists.
			int i = 0;
			for (RasterLayer layer : rasterLayers) {
				if (!layer.isVisible()) {
					i++;
					continue;
				}
				List<TileDrawData> drawList = drawLists.get(i);

				long tileId = layer.getTileIdOffset() + node.id;
				int layerId = layer.getId();

				// Check if the tile is already in memory.
				if (textureMemoryCache.getTextureId(tileId) != 0) {
					// If the tile is found simply create the draw data with full texture coordinates added to draw list.
					drawList.add(new TileDrawData(node.centerX, node.centerY, node.size, tileId, texCoordLevels.texBuf));
				} else {
					// If we do not have the data of this node, check the ancestors.
					long tileIdOffset = layer.getTileIdOffset();
					// childPath is shared scratch state and must be empty before each ancestor
					// search.
					childPath.clear();
					// A limit of 5 checks at most four ancestor levels above the node.
					if (!findAncestorTile(node, node, Const.NR_OF_TEX_COORD_LEVELS, layerId, tileIdOffset, drawList)) {
						// No ancestor found, use the children that are in memory.
						TileDrawData drawData = null;
						long topLeftId = tileIdOffset + node.topLeft.id;
						if (textureMemoryCache.peekTextureId(topLeftId) != 0) {
							drawList.add(new TileDrawData(node.topLeft.centerX, node.topLeft.centerY,
									node.topLeft.size, topLeftId, texCoordLevels.texBuf));
						}
						long topRightId = tileIdOffset + node.topRight.id;
						if (textureMemoryCache.peekTextureId(topRightId) != 0) {
							drawList.add(new TileDrawData(node.topRight.centerX, node.topRight.centerY,
									node.topRight.size, topRightId, texCoordLevels.texBuf));
						}
						long bottomRightId = tileIdOffset + node.bottomRight.id;
						if (textureMemoryCache.peekTextureId(bottomRightId) != 0) {
							drawList.add(new TileDrawData(node.bottomRight.centerX, node.bottomRight.centerY,
									node.bottomRight.size, bottomRightId, texCoordLevels.texBuf));
						}
						long bottomLeftId = tileIdOffset + node.bottomLeft.id;
						if (textureMemoryCache.peekTextureId(bottomLeftId) != 0) {
							drawList.add(new TileDrawData(node.bottomLeft.centerX, node.bottomLeft.centerY,
									node.bottomLeft.size, bottomLeftId, texCoordLevels.texBuf));
						}

					}
					// If the tile is not in texture memory, look in the compressed caches.
					byte[] compressed = compressedMemoryCache.get(tileId);
					if (compressed == null) {
						compressed = persistentCache.get(tileId);
					}

					if (compressed == null) {
						// Fetch only if not in retrievingTiles list.
						if (!retrievingTiles.contains(tileId)) {
							layer.fetchTile(node);
						}
					} else {
						// Decompress.
						BitmapFactory.Options options = new BitmapFactory.Options();
						options.inScaled = false;
						Bitmap bitmap = BitmapFactory.decodeByteArray(compressed, 0, compressed.length, options);
						if (bitmap == null) {
							Log.error("FrustumCull3DTask: Failed to decode a compressed image.");
						} else {
							// A tile decoded here becomes drawable only from the next cull pass,
							// since this pass has already decided its draw data.
							textureMemoryCache.add(tileId, bitmap);
						}
					}

				}

				i++;
			}
		}

		// Clear the parent references, as those are no longer needed.
		for (TileQuadTreeNode node : visibleNodes) {
			// Clearing parent links lets the rest of the tree be garbage collected while the
			// visible nodes are kept.
			node.parent = null;
		}

		int i = 0;
		for (RasterLayer layer : rasterLayers) {
			if (layer.isVisible()) {
				// Invisible layers keep their previous tile list.
				layer.setNewVisibleTiles(drawLists.get(i));
			}
			i++;
		}

	}

	/**
	 * Gets an ancestor tile for the requested tile from the memory cache.
	 * 
	 * @param originalNode
	 *            The node for which a proxy is requested.
	 * @param node
	 *            The node whose ancestors are checked.
	 * @param levelLimit
	 *            Number of levels to traverse before giving up.
	 * @param layerId
	 *            The id of the layer in question.
	 * @param tileIdOffset
	 *            Tile id offset of the layer.
	 * @param drawList
	 *            The list of draw data to store the result.
	 * @return True if a proxy was found, false if it was not.
	 */
	private boolean findAncestorTile(TileQuadTreeNode originalNode, TileQuadTreeNode node, int levelLimit, int layerId,
			long tileIdOffset, List<TileDrawData> drawList) {

		TileQuadTreeNode parent;
		// The loop stops at the root or when the level limit reaches 1.
		while ((parent = node.parent) != null && levelLimit > 1) {

			levelLimit--;

			long tileId = tileIdOffset + parent.id;
			int textureId = textureMemoryCache.peekTextureId(tileId);
			if (textureId != 0) {

				// Grab the correct coordinates from the tree.
				TexCoordsQuadTreeNode texCoordsNode = texCoordLevels.getChild(node.nodeType);
				// childPath holds child types from the deepest level upward, so it is walked in
				// reverse to descend from the ancestor to the matching sub-rectangle of its
				// texture.
				for (int i = childPath.size() - 1; i >= 0; i--) {
					texCoordsNode = texCoordsNode.getChild(childPath.get(i));
				}

				// If ancestor tile is found add the texture to drawList
				drawList.add(new TileDrawData(originalNode.centerX, originalNode.centerY, originalNode.size, tileId,
						texCoordsNode.texBuf));
				return true;
			} else {
				// Records which child this step came from, for building texture coordinates if a
				// higher ancestor is found.
				childPath.add(node.nodeType);
			}
			node = parent;
		}
		return false;
	}

}
