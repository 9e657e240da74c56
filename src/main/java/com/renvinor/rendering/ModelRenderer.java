package com.renvinor.rendering;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

import com.renvinor.math.BoundingBox;
import com.renvinor.math.Frustum;
import com.renvinor.math.LruCache;
import com.renvinor.math.Matrix4;

/**
 * Quadtree based renderer of models
 */
public class ModelRenderer {
	public static class CacheConfig {
		public int levelLimit;
		public int modelCacheBytes;
		public int tileCacheBytes;

		public static CacheConfig defaults() {
			CacheConfig config = new CacheConfig();
			config.levelLimit = 1;
			config.modelCacheBytes = 2 * 1024 * 1024;
			config.tileCacheBytes = 4 * 1024 * 1024;
			return config;
		}
	}

	/**
	 * The low 4 bits of a cache key hold the level or texture index, so values 0..15 round-trip;
	 * larger ones spill into the id.
	 */
	private static final int MODEL_KEY_BITS = 4; 

	private final int maxItems = 50;
	private final int refreshIntervalMs = 1000;
	
	private final float[] lightPosition = new float[] { 0.25f, 0.5f, 1.0f };

	private Map<Long, ModelInstance> loadedModels = new HashMap<Long, ModelInstance>();
	private Map<Long, Texture> loadedTiles = new HashMap<Long, Texture>();

	private LruCache<Long, ModelInstance> modelCache;
	private LruCache<Long, Texture> tileCache;

	private long lastRefreshTime;
	private long currentTime;

	private int loadsThisFrame;

	private float scale = 1.0f;
	
	private final int levelLimit;
	private final NodeTree tree;
	private final ModelLoader loader;
	private final Thread loaderThread;
	

	private static long packKey(long id, int level) {
		// Example: id 5 and level 2 give (5<<4)+2 = 82; unpackId(82)=5 and unpackLevel(82)=2.
		return (id << MODEL_KEY_BITS) + level;
	}
	
	private static long unpackId(long key) {
		return key >> MODEL_KEY_BITS;
	}
	
	private static int unpackLevel(long key) {
		return (int) (key & ((1 << MODEL_KEY_BITS) - 1));
	}

	/**
	 * Returns Z component, when transforming centroid of bounding box by
	 * transformation matrix.
	 * 
	 * @param boundingBox
	 *            Bounding box.
	 * @param transformationMatrix
	 *            Transformation matrix.
	 * @return Z component after transforming the centroid.
	 */
	private static float getDepthOf(BoundingBox boundingBox, Matrix4 transformationMatrix) {
		return transformationMatrix.transformPoint(boundingBox.getCenter())[2];
	}

	/**
	 * Returns extent of bounding box of the 8 corner points of given bounding
	 * box after transforming them by transformation matrix.
	 * 
	 * @param boundingBox
	 *            Bounding box.
	 * @param transformationMatrix
	 *            Transformation matrix.
	 * @return Extent of transformed points bounding box.
	 */
	private static float[] getTransformedExtent(BoundingBox boundingBox,
			Matrix4 transformationMatrix) {

		float[] min = new float[] { Float.MAX_VALUE, Float.MAX_VALUE,
				Float.MAX_VALUE };
		float[] max = new float[] { -Float.MAX_VALUE, -Float.MAX_VALUE,
				-Float.MAX_VALUE };

		float[][] box = new float[][] { boundingBox.getMin(),
				boundingBox.getMax() };

		// Bit c of i picks min or max for axis c, so i runs through all 8 corners of the box.
		for (int i = 0; i < 8; i++) {
			float[] pt = new float[] { 0, 0, 0, 1.0f };
			for (int c = 0; c < 3; c++) {
				pt[c] = box[(i >> c) & 1][c];
			}

			pt = transformationMatrix.transformPoint(pt);

			for (int c = 0; c < 3; c++) {
				min[c] = Math.min(min[c], pt[c]);
				max[c] = Math.max(max[c], pt[c]);
			}
		}

		return new float[] { max[0] - min[0], max[1] - min[1], max[2] - min[2] };
	}

	/**
	 * Enables GL lighting.
	 * 
	 * @param gl
	 *            GL10 graphics context.
	 * @param lightPosition
	 *            Position of light from camera.
	 */
	private void setupLighting(GL10 gl, float[] lightPosition) {
		float[] ambientLight = new float[] { 0.7f, 0.7f, 0.7f, 1 };
		float[] lightColor = new float[] { 0.3f, 0.3f, 0.3f, 1 };
		float[] specularLight = new float[] { 0, 0, 0, 1 };

		float[] globalAmbientLight = new float[] { 1, 1, 1, 1 };

		float[] parallelLightSource = new float[] { lightPosition[0],
				lightPosition[1], lightPosition[2], 0 };

		gl.glEnable(GL10.GL_LIGHTING);
		gl.glEnable(GL10.GL_LIGHT0);
		gl.glShadeModel(GL10.GL_SMOOTH);

		// w=0 makes this a directional light from lightPosition.
		gl.glLightfv(GL10.GL_LIGHT0, GL10.GL_POSITION, parallelLightSource, 0);

		gl.glLightModelfv(GL10.GL_LIGHT_MODEL_AMBIENT, globalAmbientLight, 0);
		gl.glLightModelx(GL10.GL_LIGHT_MODEL_TWO_SIDE, 1);

		gl.glMaterialfv(GL10.GL_FRONT_AND_BACK, GL10.GL_AMBIENT, ambientLight,
				0);
		gl.glMaterialfv(GL10.GL_FRONT_AND_BACK, GL10.GL_DIFFUSE, lightColor, 0);
		gl.glMaterialfv(GL10.GL_FRONT_AND_BACK, GL10.GL_SPECULAR, specularLight,
				0);
	}

	/**
	 * Disables GL lighting.
	 * 
	 * @param gl
	 *            GL10 graphics context.
	 */
	private void disableLighting(GL10 gl) {
		gl.glDisable(GL10.GL_LIGHTING);
	}

	/**
	 * Returns if limit of data uploading per frame is exceeded. If not exceeded
	 * increase counter by one.
	 * 
	 * @return True if upload budget is exceeded.
	 */
	private boolean isBudgetExceeded() {
		// At most two uploads happen per frame; the check runs before the increment.
		if (this.loadsThisFrame > 1) {
			return true;
		}
		this.loadsThisFrame++;
		return false;
	}

	/**
	 * Draw primitive protobuf object.
	 * 
	 * @param gl
	 *            GL10 graphics context.
	 * @param primitive
	 *            Primitive protobuf object.
	 * @param drawMode
	 *            Draw mode to use.
	 */
	private void drawPrimitive(GL10 gl, ModelProtos.Primitive primitive,
			ModelNode.DrawMode drawMode) {

		ModelInstance instance = loadedModels.get(primitive.getModelId());
		if (instance == null) {
			return;
		}

		instance.draw(gl, drawMode);
	}

	/**
	 * Draw tree node, and tries load if data is not loaded. Sorts child nodes
	 * by Z component and draw in that order.
	 * 
	 * @param gl
	 *            GL10 graphics context.
	 * @param node
	 *            Node object.
	 * @param frustum
	 *            Camera frustum.
	 * @param transformationMatrix
	 *            Camera transformation.
	 * @param drawMode
	 *            Draw mode to use.
	 */
	private void drawTree(GL10 gl, TreeNode node, Frustum frustum,
			Matrix4 transformationMatrix, ModelNode.DrawMode drawMode) {

		// Frustum culling
		if (node == null) {
			return;
		}
		// Culling uses the extent box, not the bounding box.
		if (!frustum.intersects(node.getExtentBox())) {
			return;
		}

		// Try load node
		loadNodeModels(gl, node);

		// Check projected node size
		float extentSize = Math.max(
				getTransformedExtent(node.getBoundingBox(),
						transformationMatrix)[0],
				getTransformedExtent(node.getBoundingBox(),
						transformationMatrix)[1])
				* scale;

		boolean canDrawMe = true;

		// Draw childs nodes if size is large enough
		if (extentSize > 2.0f && !node.isLeaf()) {
			TreeNode[] childNodes = new TreeNode[node.getChildCount()];
			for (int i = 0; i < node.getChildCount(); i++) {
				childNodes[i] = tree.getNode(node.getChild(i));
			}

			// Children are sorted by ascending transformed center depth before drawing.
			Arrays.sort(childNodes, new Comparator<TreeNode>() {
				public int compareByDepth(TreeNode o1, TreeNode o2) {
					float d1 = getDepthOf(o1.getBoundingBox(),
							transformationMatrix);
					float d2 = getDepthOf(o2.getBoundingBox(),
							transformationMatrix);
					return Float.compare(d1, d2);
				}

				@Override
				public int compare(TreeNode o1, TreeNode o2) {
					return compareByDepth(o1, o2);
				}
			});

			// Check if child nodes loaded and have framerate budget to render it
			boolean canDrawChilds = true;
			for (TreeNode childNode : childNodes) {
				// (only visible subset of childs are loaded)
				if ((childNode.getLevel() > this.levelLimit && !frustum
						.intersects(childNode.getExtentBox()))
						|| loadNodeModels(gl, childNode)) {
					continue;
				}
				canDrawChilds = false;
			}

			if (canDrawChilds) {
				canDrawMe = false;
				for (TreeNode childNode : childNodes) {
					drawTree(gl, childNode, frustum, transformationMatrix, drawMode);
				}
			}
		}

		if (canDrawMe) {
			for (ModelProtos.Primitive primitive : node.getPrimitives()) {
				drawPrimitive(gl, primitive, drawMode);
			}
		}
	}

	/**
	 * Loads if needed models and textures for node.
	 * 
	 * @param gl
	 *            GL10 graphics context.
	 * @param node
	 *            Tree node.
	 * @return boolean True if data is loaded.
	 */
	private boolean loadNodeModels(GL10 gl, TreeNode node) {
		if (node == null) {
			return false;
		}

		boolean allDataLoaded = true;

		// Load models and textures
		for (ModelProtos.Primitive primitive : node.getPrimitives()) {
			// The loop continues after a failure so all missing data is requested in the same
			// frame.
			if (!loadModel(gl, node, primitive.getModelId())) {
				allDataLoaded = false;
			}
			for (int i = 0; i < primitive.getTextureBindingsCount(); i++) {
				ModelProtos.TextureBinding textureBinding = primitive
						.getTextureBindings(i);
				if (!loadTile(gl, node, textureBinding.getTileId(),
						textureBinding.getTextureIndex())) {
					allDataLoaded = false;
				}
			}
		}

		return allDataLoaded;
	}

	/**
	 * Load if needed model.
	 * 
	 * @param gl
	 *            GL10 graphics context.
	 * @param node
	 *            Tree node.
	 * @param id
	 *            Model id to load if needed
	 * @return boolean True if data is loaded.
	 */
	private boolean loadModel(GL10 gl, TreeNode node, long id) {
		ModelInstance instance = modelCache.get(id);
		if (instance != null) {
			// Marking the model used this frame keeps it from eviction in render's trim.
			loadedModels.put(id, instance);
			return true;
		}

		ModelProtos.ModelData protoData = loader.getModel(id);
		if (protoData != null) {

			// The budget is checked only once data is ready; returning false leaves the data with
			// the loader for a later frame.
			if (isBudgetExceeded()) {
				return false;
			}

			instance = new ModelInstance();
			instance.load(gl, protoData);

			modelCache.put(id, instance, instance.getByteSize());
			loadedModels.put(id, instance);

			// The protobuf is dropped from the loader once uploaded; the cache now owns the
			// instance.
			loader.removeModel(id);

			// Set texture id's if tiles already loaded
			for (ModelProtos.Primitive primitive : node.getPrimitives()) {
				for (ModelProtos.TextureBinding textureBinding : primitive
						.getTextureBindingsList()) {
					// Tiles that already loaded are applied now, because loadTile applies textures
					// only to models that were in the cache.
					long textureKey = packKey(textureBinding.getTileId(), textureBinding.getTextureIndex());
					Texture texture = this.tileCache.get(textureKey);
					if (texture != null) {
						instance.replaceTexture(gl, textureBinding.getTextureName(), texture);
					}
				}
			}

			return true;
		}

		// Requests it on a cache miss with no loader data; it is loaded on a later frame.
		loader.requestModel(id);
		return false;
	}

	/**
	 * Releases model if it is not used in current frame.
	 * 
	 * @param gl
	 *            GL10 graphics context.
	 * @param id
	 *            Model identifier.
	 * @param releaseModel
	 *            Model to release and remove from cache.
	 * @return True if model was released.
	 */
	private boolean releaseModelIfUnused(GL10 gl, long id, ModelInstance releaseModel) {
		// Only models untouched in this frame's traversal are released and evicted.
		if (loadedModels.get(id) != null) {
			return false;
		}
		releaseModel.release(gl);
		return true;
	}

	/**
	 * Load if needed texture.
	 * 
	 * @param gl
	 *            GL10 graphics context.
	 * @param node
	 *            Tree node.
	 * @param id
	 *            Tile id to load if needed.
	 * @param textureIndex
	 *            Index of texture in tile to load if needed.
	 * @return boolean True if data is loaded.
	 */
	private boolean loadTile(GL10 gl, TreeNode node, long id, int textureIndex) {
		// Keys combine tile id and texture index in the same way as model keys.
		long key = packKey(id, textureIndex);
		Texture glTexture = tileCache.get(key);
		if (glTexture != null) {
			loadedTiles.put(key, glTexture);
			return true;
		}

		List bitmaps = loader.getTile(id, textureIndex);
		if (bitmaps != null) {
			if (isBudgetExceeded()) {
				return false;
			}

			glTexture = new Texture();
			glTexture.load(gl, bitmaps);

			tileCache.put(key, glTexture, glTexture.getByteSize());
			loadedTiles.put(key, glTexture);

			loader.removeTile(id, textureIndex);

			// Set new texture id on loaded models.
			for (ModelProtos.Primitive primitive : node.getPrimitives()) {
				ModelInstance instance = this.modelCache.get(primitive.getModelId());
				if (instance != null) {
					for (ModelProtos.TextureBinding textureBinding : primitive
							.getTextureBindingsList()) {
						if (textureBinding.getTileId() == id
								&& textureBinding.getTextureIndex() == textureIndex) {
							instance.replaceTexture(gl, textureBinding.getTextureName(), glTexture);
						}
					}
				}
			}

			return true;
		}

		loader.requestTile(id, textureIndex, true);
		return false;
	}

	/**
	 * Releases texture if it is not used in current frame.
	 * 
	 * @param gl
	 *            GL10 graphics context.
	 * @param id
	 *            Tile identifier.
	 * @param textureIndex
	 *            Index of texture in tile to remove from memory.
	 * @param releaseTile
	 *            Texture to release and remove from cache.
	 * @return True if texture was released.
	 */
	private boolean releaseTileIfUnused(GL10 gl, long id, int textureIndex, Texture releaseTile) {
		if (loadedTiles.get(packKey(id, textureIndex)) != null) {
			return false;
		}
		releaseTile.release(gl);
		return true;
	}

	/**
	 * Initializes renderer.
	 * 
	 * @param tree
	 *            Node tree.
	 * @param loader
	 *            Model loader.
	 * @param cacheConfig
	 *            Draw level limit and cache sizes.
	 */
	public ModelRenderer(NodeTree tree, ModelLoader loader, CacheConfig cacheConfig) {
		this.levelLimit = cacheConfig.levelLimit;
		this.tree = tree;

		modelCache = new LruCache<Long, ModelInstance>(cacheConfig.modelCacheBytes);
		tileCache = new LruCache<Long, Texture>(cacheConfig.tileCacheBytes);

		this.loader = loader;
		loaderThread = new Thread(this.loader);
		loaderThread.start();
	}

	/**
	 * Render model objects.
	 * 
	 * @param gl
	 *            GL10 graphics context.
	 * @param drawMode
	 *            Draw mode to use.
	 */
	public void render(GL10 gl, ModelNode.DrawMode drawMode) {
		// Per-frame counters reset here; the upload budget applies to each render call.
		currentTime = System.currentTimeMillis();
		this.loadsThisFrame = 0;

		// Setup matrices and frustum
		Matrix4 projection = Matrix4.fromGL((GL11) gl, GL11.GL_PROJECTION_MATRIX);
		Matrix4 modelView = Matrix4.fromGL((GL11) gl, GL11.GL_MODELVIEW_MATRIX);
		Matrix4 modelInverse = modelView.invert();
		Frustum frustum = Frustum.fromMatrix(projection);
		// The frustum is moved into model space so it can be tested against tree boxes without
		// transforming them.
		frustum = modelInverse.transformFrustum(frustum);

		// Setup lighting
		if (drawMode == ModelNode.DrawMode.DRAW_NORMAL) {
			setupLighting(gl, lightPosition);
		}

		// Draw tree, will try load if possible
		loadedModels.clear();
		loadedTiles.clear();
		TreeNode rootNode = this.tree.getNode(0);
		// The combined projection-modelview matrix is used for the size and depth estimates.
		drawTree(gl, rootNode, frustum, projection.multiply(modelView), drawMode);

		// Collect resources
		modelCache.trimWhere(new LruCache.EvictionFilter<Long, ModelInstance>() {
			@Override
			public boolean shouldEvict(Long key, ModelInstance value) {
				return releaseModelIfUnused(gl, key, value);
			}
		});

		tileCache.trimWhere(new LruCache.EvictionFilter<Long, Texture>() {
			@Override
			public boolean shouldEvict(Long key, Texture value) {
				return releaseTileIfUnused(gl, unpackId(key), unpackLevel(key), value);
			}
		});

		// Pending loader requests are dropped about once a second, so only nodes still visible
		// request again.
		if (lastRefreshTime + refreshIntervalMs < currentTime) {
			loader.clearRequests();
			lastRefreshTime = currentTime;
		}

		// Disable lighing
		if (drawMode == ModelNode.DrawMode.DRAW_NORMAL) {
			disableLighting(gl);
		}
	}

	/**
	 * Returns if loader has new data.
	 * 
	 * @return True if loader has new data.
	 */
	public boolean isReady() {
		return loader.hasNewData();
	}

	/**
	 * Stops background loader.
	 */
	public void stopLoader() {
		loader.clearRequests();
		loader.stop();
	}

	/**
	 * Release all memory.
	 * @param gl 
	 * 	 GL10 graphics context.
	 */
	public synchronized void releaseAll(GL10 gl) {
		// Clearing the used sets first makes every entry count as unused, so all are released.
		loadedModels.clear();
		modelCache.removeWhere(new LruCache.EvictionFilter<Long, ModelInstance>() {
			@Override
			public boolean shouldEvict(Long key, ModelInstance value) {
				return releaseModelIfUnused(gl, key, value);
			}
		});

		loadedTiles.clear();
		tileCache.removeWhere(new LruCache.EvictionFilter<Long, Texture>() {
			@Override
			public boolean shouldEvict(Long key, Texture value) {
				return releaseTileIfUnused(gl, unpackId(key), unpackLevel(key), value);
			}
		});
	}
}
