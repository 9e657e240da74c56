package com.renvinor.geometry;

import android.opengl.Matrix;

import com.renvinor.components.ImmutableMapPos;
import com.renvinor.components.MapPos;
import com.renvinor.projections.Projection;
import com.renvinor.rendering.BoundingBox;
import com.renvinor.rendering.ModelTextureInfo;
import com.renvinor.rendering.NMLModelData;
import com.renvinor.style.ModelStyle;
import com.renvinor.style.StyleSet;
import com.renvinor.ui.Label;
import com.renvinor.utils.Const;
import com.vividsolutions.jts.geom.Envelope;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Model element is a 3D model element with a fixed position in the map.
 */
public class NMLModel extends VectorElement {

	/**
	 * Texture mip chain storage.
	 */
	public final class MipChain {
		private final int minLevel;
		private final List<ModelTextureInfo> textures;

		public MipChain(final int minLevel, final List<ModelTextureInfo> textures) {
			this.minLevel = minLevel;
			this.textures = Collections.unmodifiableList(textures);
		}

		public final int getMinLevel() {
			return minLevel;
		}

		public final int getMaxLevel() {
			// One texture per level starting at minLevel, e.g. minLevel 2 with 3 textures gives
			// max level 4.
			return minLevel + textures.size() - 1;
		}

		public final int getLevelSize(final int level) {
			// Level sizes halve per level down to 1 at the max level; e.g. max 4, level 2 gives 1
			// << 2 = 4.
			return 1 << (getMaxLevel() - level);
		}

		public final int estimateChainFootprint(final int level) {
			final int size = getLevelSize(level);
			// size squared times 4, times 4/3 for the mip chain sum, halved; e.g. size 4 gives (64
			// / 3) / 2 = 10.
			return (((size * size) << 2) / 3) / 2;
		}

		public final List<ModelTextureInfo> getTextures() {
			return textures;
		}
	}

	private ImmutableMapPos mapPos;
	private List<ImmutableMapPos> boundPoses;
	private ImmutableMapPos minBounds;
	private ImmutableMapPos maxBounds;
	private float[] worldTransform;
	private final NMLModelData baseModel;
	/**
	 * Volatile and replaced as a whole unmodifiable map, so readers always see a complete map
	 * without locking.
	 */
	private volatile Map<String, MipChain> mipChainMap;

	/**
	 * Constructs a new model element object with given parameters.
	 * 
	 * @param mapPos
	 *            The position of model element in base projection coordinates.
	 * @param boundPoses
	 *            A list of points specifying the 2d bounding box of the model in base projection coordinates.
	 * @param label
	 *            Label that defines the model label text and appearance. Set null if no label is needed.
	 * @param styleSet
	 *            Style that defines the appearance of the model.
	 * @param model
	 *            NMLModelData that provides 3D data for the model element.
	 * @param userData
	 *            User custom data object. Can be null.
	 */
	public NMLModel(final MapPos mapPos, final List<MapPos> boundPoses, final Label label,
			final StyleSet<ModelStyle> styleSet, final NMLModelData model, final Object userData) {
		super(label, styleSet, userData);

		this.mapPos = new ImmutableMapPos(mapPos.x, mapPos.y);

		this.boundPoses = new ArrayList<ImmutableMapPos>();
		for (final MapPos pos : boundPoses) {
			this.boundPoses.add(new ImmutableMapPos(pos.x, pos.y));
		}

		if (model.hasBounds()) {
			final BoundingBox bbox = model.getBounds();
			minBounds = new ImmutableMapPos(bbox.getMin().getX(), bbox.getMin().getY(), bbox.getMin().getZ());
			maxBounds = new ImmutableMapPos(bbox.getMax().getX(), bbox.getMax().getY(), bbox.getMax().getZ());
		}
		worldTransform = new float[16];

		baseModel = model;

		mipChainMap = Collections.unmodifiableMap(new HashMap<String, MipChain>());
	}

	/**
	 * Returns the position of the model element.
	 * 
	 * @return The position of the model element.
	 */
	public ImmutableMapPos getMapPos() {
		return mapPos;
	}

	/**
	 * Returns the min bounds of the model element. Can be null if not set.
	 * 
	 * @return The min bounds of the model element.
	 */
	public ImmutableMapPos getMinBounds() {
		return minBounds;
	}

	/**
	 * Returns the max bounds of the model element. Can be null if not set.
	 * 
	 * @return The max bounds of the model element.
	 */
	public ImmutableMapPos getMaxBounds() {
		return maxBounds;
	}

	/**
	 * Returns the world transformation matrix of the model.
	 * 
	 * @return The world transformation matrix.
	 */
	public float[] getWorldTransform() {
		// A copy, so callers cannot alter the stored matrix.
		return worldTransform.clone();
	}

	/**
	 * Returns the seed model of the model element.
	 * 
	 * @return The seed model of the model element.
	 */
	public NMLModelData getBaseModel() {
		return baseModel;
	}

	public Map<String, MipChain> getMipChainMap() {
		return mipChainMap;
	}

	@Override
	public void calculateInternalPos(final Projection projection) {
		// Must come before the bounds are transformed, since they use this matrix.
		worldTransform = projection.internalTransformationMatrix(mapPos.x, mapPos.y, mapPos.z);

		// transform bounds
		if (minBounds != null) {
			final float[] tmp = new float[4];
			Matrix.multiplyMV(tmp, 0, worldTransform, 0, new float[] { minBounds.x, minBounds.y, minBounds.z, 1.0f }, 0);
			// Bounds are overwritten in place, so calling this method twice transforms them twice.
			minBounds = new ImmutableMapPos(tmp[0], tmp[1], tmp[2]);
		}
		if (maxBounds != null) {
			final float[] tmp = new float[4];
			Matrix.multiplyMV(tmp, 0, worldTransform, 0, new float[] { maxBounds.x, maxBounds.y, maxBounds.z, 1.0f }, 0);
			maxBounds = new ImmutableMapPos(tmp[0], tmp[1], tmp[2]);
		}
		// mapPos is replaced by its internal form; a second call would project an already
		// projected position.
		mapPos = projection.toInternal(mapPos.x, mapPos.y);

		float minX = Const.UNIT_SIZE;
		float minY = Const.UNIT_SIZE;
		float maxX = -Const.UNIT_SIZE;
		float maxY = -Const.UNIT_SIZE;
		for (int i = 0; i < boundPoses.size(); i++) {
			final ImmutableMapPos internal = projection.toInternal(boundPoses.get(i).x, boundPoses.get(i).y);
			minX = Math.min(minX, internal.x);
			minY = Math.min(minY, internal.y);
			maxX = Math.max(maxX, internal.x);
			maxY = Math.max(maxY, internal.y);
			// boundPoses are also replaced by internal positions.
			boundPoses.set(i, internal);
		}
		envelope = new Envelope(minX, maxX, minY, maxY);
	}

	public void updateTexture(final String id, final MipChain textures) {
		// Copy, modify, then publish a new map so concurrent readers never see a partial update.
		final Map<String, MipChain> tmp = new HashMap<String, MipChain>(mipChainMap);
		tmp.put(id, textures);
		mipChainMap = Collections.unmodifiableMap(tmp);
	}

	public void updateTextures(final Map<String, MipChain> textures) {
		final Map<String, MipChain> tmp = new HashMap<String, MipChain>(mipChainMap);
		tmp.putAll(textures);
		mipChainMap = Collections.unmodifiableMap(tmp);
	}
}
