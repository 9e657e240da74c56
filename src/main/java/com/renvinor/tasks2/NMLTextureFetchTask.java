/*
 * Picks a mip level for each NML texture from how large the model's bounding box appears on
 * screen, trims chains that hold more levels than that, then loads missing levels from the spatial
 * database while a running footprint estimate stays within the budget. The first loop over the
 * models records PendingTexture entries and sums chain footprints. The second loop runs passes
 * with target sizes 16 to 1024, doubling each time, extends pending chains and hands them to
 * model.updateTextures. The renderer is fetched from components once, in the constructor.
 */
package com.renvinor.tasks2;

import com.renvinor.components.Components;
import com.renvinor.components.ImmutableMapPos;
import com.renvinor.components.MapPos;
import com.renvinor.db.SpatialLite;
import com.renvinor.geometry.NMLModel;
import com.renvinor.geometry.NMLModel.MipChain;
import com.renvinor.log.Log;
import com.renvinor.nmlpackage.NMLPackage;
import com.renvinor.render.MapRenderer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Task for fetching NML textures to cache.
 * 
 * 
 */

public final class NMLTextureFetchTask implements RenderTask {
	private SpatialLite spatialDb;
	private Map<Integer, NMLModel> models;
	private MapRenderer renderer;
	/**
	 * Lowest level index the first-pass search will descend to, even when no level reaches the
	 * wanted size.
	 */
	private int minLevel;
	/**
	 * Upper limit for textureSize; it is checked only while fetching, so trimmed or already loaded
	 * chains may leave the total above it.
	 */
	private int budget;

	/**
	 * Constructor
	 * @param spatialDb
	 * @param components
	 * @param models
	 */
	public NMLTextureFetchTask(SpatialLite spatialDb, Components components, Map<Integer, NMLModel> models, int minLevel, int budget) {
		this.spatialDb = spatialDb;
		this.models = models;
		this.minLevel = minLevel;
		this.budget = budget;
		this.renderer = components.mapRenderers.getMapRenderer();
	}
	
	/**
	 * One texture whose target level lies below its chain's current min level; chain is replaced
	 * as levels are added.
	 */
	private class PendingTexture {
		Integer modelId;
		String textureId;
		int level;
		MipChain chain;
	} 
	
	@Override
	public final void run() {
		// Running sum of estimateChainFootprint over every resolved chain; when a chain is
		// replaced, the difference is applied.
		int textureSize = 0;
		
		Map<NMLModel, List<PendingTexture>> pendingTextures = new HashMap<NMLModel, List<PendingTexture>>();
		// Reused map, cleared for each model so replacements go only to their own model.
		Map<String, MipChain> updateTextures = new HashMap<String, NMLModel.MipChain>();

		for (Integer modelId : models.keySet()) {
			NMLModel model = models.get(modelId);
			
			MapPos center = null;
			MapPos offsetX = null, offsetY = null, offsetZ = null;
			int minTextureSize;
			
			// Calculate minimal texture size
			ImmutableMapPos minBounds = model.getMinBounds();
			ImmutableMapPos maxBounds = model.getMaxBounds();
			if (minBounds != null && maxBounds != null) {
				float centerX = (minBounds.x + maxBounds.x) * 0.5f;
				float centerY = (minBounds.y + maxBounds.y) * 0.5f;
				float centerZ = (minBounds.z + maxBounds.z) * 0.5f;
				float halfSizeX = (maxBounds.x - minBounds.x) * 0.5f;
				float halfSizeY = (maxBounds.y - minBounds.y) * 0.5f;
				float halfSizeZ = (maxBounds.z - minBounds.z) * 0.5f;

				// Project the center and the box extents, then make the extents relative to the center
				center = renderer.worldToScreen(centerX, centerY, centerZ);
				offsetX = renderer.worldToScreen(centerX + halfSizeX, centerY, centerZ);
				offsetY = renderer.worldToScreen(centerX, centerY + halfSizeY, centerZ);
				offsetZ = renderer.worldToScreen(centerX, centerY, centerZ + halfSizeZ);
				offsetX.setCoords(offsetX.x - center.x, offsetX.y - center.y);
				offsetY.setCoords(offsetY.x - center.x, offsetY.y - center.y);
				offsetZ.setCoords(offsetZ.x - center.x, offsetZ.y - center.y);
				
				// Twice the longest projected half-extent, plus one; for lengths 100, 40 and 60
				// this gives 201.
				minTextureSize = (int) (2.0f * Math.max(offsetX.getLength2D(), Math.max(offsetY.getLength2D(), offsetZ.getLength2D()))) + 1;
			}
			else {
				// Models without bounds fall back to 1024.
				minTextureSize = 1024;
			}
			
			// Figure out what textures need to be loaded
			List<PendingTexture> pending = new ArrayList<PendingTexture>();
			List<NMLPackage.Texture> texturesList = null;
			Map<String, Integer> maxLevels = null;
			
			updateTextures.clear();
			texturesList = model.getBaseModel().getTexturesList();
			
			for (NMLPackage.Texture texture : texturesList) {
				MipChain chain = model.getMipChainMap().get(texture.getId());
				if (chain == null) {
					// Resolve the texture
					if (maxLevels == null) {
						// Queried at most once per model, and only if some texture has no chain
						// yet.
						maxLevels = spatialDb.qryModelMaxTextureLevels(model, modelId);
					}
					if (!maxLevels.containsKey(texture.getId())) {
						// Texture was not resolved
						continue;
					}
					
					// The stored level plus one becomes the max level, so the search below starts
					// at the stored level itself.
					int maxLevel = maxLevels.get(texture.getId()) + 1;
					// New chain with no buffers yet, so every wanted level counts as missing.
					chain = model.new MipChain(maxLevel, new ArrayList<>());
				}
				
				int level = chain.getMaxLevel() - 1;
				// Counts down until a level's size reaches minTextureSize, stopping at minLevel.
				for (; level > minLevel; level--) {
					if (chain.getLevelSize(level) >= minTextureSize) {
						break;
					}
				}
				
				if (level < chain.getMinLevel()) {
					PendingTexture pendingTexture = new PendingTexture();
					pendingTexture.modelId = modelId;
					pendingTexture.textureId = texture.getId();
					pendingTexture.level = level;
					pendingTexture.chain = chain;
					pending.add(pendingTexture);
				}
				
				// Remove loaded but too large textures from model
				if (level > chain.getMinLevel() + 1) {
					// With chain min level 2 and target 5, diff is 2; the first two buffers are
					// dropped and the new min level is 4, one below the target.
					int diff = level - chain.getMinLevel() - 1;
					List buffers = chain.getTextures().subList(diff, chain.getTextures().size());
					chain = model.new MipChain(chain.getMinLevel() + diff, buffers);
					updateTextures.put(texture.getId(), chain);
				}
				
				textureSize += chain.estimateChainFootprint(chain.getMinLevel());
			}
			
			if (!updateTextures.isEmpty()) {
				model.updateTextures(updateTextures);
			}
			
			if (!pending.isEmpty()) {
				pendingTextures.put(model, pending);
			}
		}
		
		// Fetch higher resolution textures in background until we reach textures budget. Higher size textures have priority
		for (int minTextureSize = 16; minTextureSize <= 1024; minTextureSize = minTextureSize << 1) {
			// Interruption is seen only between passes; a pass already running finishes.
			if(Thread.currentThread().isInterrupted()){
				Log.debug("DbNMLTextureFetchTask: Interrupted");
				break;
			}
			for (NMLModel model : pendingTextures.keySet()) {
				List<PendingTexture> pending = pendingTextures.get(model);
				updateTextures.clear();
				for (PendingTexture pendingTexture : pending) {
					MipChain chain = pendingTexture.chain;
					// Taken before any fetch, so the total is later adjusted by the change rather
					// than added twice.
					int oldChainFootprint = chain.estimateChainFootprint(chain.getMinLevel());
					
					// Fetch up
					int level = chain.getMinLevel();
					// Stops at the first level meeting this pass's size, or before the level whose
					// footprint would exceed the budget, so textures grow step by step across
					// passes.
					for (; level > pendingTexture.level; level--) {
						if (minTextureSize <= chain.getLevelSize(level)) {
							break;
						}
						if (textureSize + chain.estimateChainFootprint(level - 1) - oldChainFootprint > budget) {
							break;
						}
					}
					if (level < chain.getMinLevel()) {
						// Requests only the missing levels, from level up to one below the current
						// min level.
						Map<String, MipChain> result = spatialDb.qryModelTextures(model, pendingTexture.modelId, pendingTexture.textureId, level, chain.getMinLevel() - 1);
						MipChain upChain = result.get(pendingTexture.textureId);
						if (upChain != null) {
							// The fetched levels come first, ahead of the buffers already held.
							List buffers = new ArrayList<>(upChain.getTextures());
							buffers.addAll(chain.getTextures());
							chain = model.new MipChain(upChain.getMinLevel(), buffers);
							// Stored back so the next pass continues from the new min level.
							pendingTexture.chain = chain;
							updateTextures.put(pendingTexture.textureId, chain);
							textureSize = textureSize + chain.estimateChainFootprint(chain.getMinLevel()) - oldChainFootprint;
						}
					}
				}
				
				if (!updateTextures.isEmpty()) {
					model.updateTextures(updateTextures);
				}
			}
		}
		
		Log.debug("DbNMLTextureFetchTask: Total texture footprint " + textureSize);
	}
}
