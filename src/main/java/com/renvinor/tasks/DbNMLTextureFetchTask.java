/*
 * Loads textures for NML models from the spatial database in stages, choosing a mipmap level for
 * each texture from the model's projected screen size. A first pass over the models measures that
 * size, creates chains for textures that have none, queues a TextureTask for each texture whose
 * chosen level is not yet held, trims surplus low levels and totals the footprint. A second pass
 * raises a size hint from 16 to 1024, doubling it each round, and loads missing levels while the
 * total stays within maxTotalTextureSize. Each model is updated as soon as its levels arrive, and
 * thread interruption stops the rounds.
 */
package com.renvinor.tasks;

import com.renvinor.render.MapRenderer;
import com.renvinor.rendering.ModelTextureInfo;
import com.renvinor.components.Components;
import com.renvinor.components.ImmutableMapPos;
import com.renvinor.components.MapPos;
import com.renvinor.db.SpatialLite;
import com.renvinor.geometry.NMLModel;
import com.renvinor.log.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Task that fetches textures used by NML models from spatial database
 *
 */
public class DbNMLTextureFetchTask implements Task {
    private SpatialLite spatialLite;
    private MapRenderer renderer;
    private Map<Integer, NMLModel> models;
    /**
     * textureLevel is the lowest level the search may pick; maxTotalTextureSize caps the footprint
     * only during the second pass.
     */
    private int textureLevel;
    private int maxTotalTextureSize;

    public DbNMLTextureFetchTask(final SpatialLite spatialLite, final Components components, final Map<Integer, NMLModel> models, final int textureLevel, final int maxTotalTextureSize) {
        this.spatialLite = spatialLite;
        this.models = models;
        this.textureLevel = textureLevel;
        this.maxTotalTextureSize = maxTotalTextureSize;
        // The renderer is fetched once here, and its worldToScreen projection is what sizes each
        // model in run.
        this.renderer = components.mapRenderers.getRenderer();
    }

    @Override
    public void run() {
        // This running footprint estimate is shared by both passes: the first pass fills it with
        // what is held after trimming, and the second adds the growth from each load.
        int totalTextureSize = 0;

        // Local record of one pending load: the target level, the texture id, the chain to extend
        // and the database model id used for queries.
        class TextureTask {
            int level;
            String textureId;
            NMLModel.MipChain chain;
            Integer modelId;
        }
    
        // Only models with at least one queued load get an entry, so the second pass skips models
        // already at their best fit.
        Map<NMLModel, List<TextureTask>> textureTasks = new HashMap<NMLModel, List<TextureTask>>();
        
        // Load first set of textures
        Map<String, NMLModel.MipChain> mipChainUpdates = new HashMap<String, NMLModel.MipChain>();
        for (Integer modelId : this.models.keySet()) {
            NMLModel model = this.models.get(modelId);

            // Set texture level as function of view size
            ImmutableMapPos minBounds = model.getMinBounds();
            ImmutableMapPos maxBounds = model.getMaxBounds();
            // Without bounds the hint stays at 1024, which is also the largest hint the second
            // pass uses.
            int maxLevelHint = 1024;

            if (minBounds != null && maxBounds != null) {
                float minX = minBounds.x;
                float maxX = maxBounds.x;
                float minY = minBounds.y;
                float maxY = maxBounds.y;
                float minZ = minBounds.z;
                float maxZ = maxBounds.z;
                
                // These are the center and the half extents of the bounding box.
                float centerX = 0.5f * (minX + maxX);
                float centerY = 0.5f * (minY + maxY);
                float centerZ = 0.5f * (minZ + maxZ);
                float sizeX = 0.5f * (maxX - minX);
                float sizeY = 0.5f * (maxY - minY);
                float sizeZ = 0.5f * (maxZ - minZ);
                
                // Projecting the center, and the center shifted along each axis by its half
                // extent, gives three screen vectors once the origin is subtracted below.
                MapPos origin = this.renderer.worldToScreen(centerX, centerY, centerZ);
                MapPos dx = this.renderer.worldToScreen(centerX + sizeX, centerY, centerZ);
                MapPos dy = this.renderer.worldToScreen(centerX, centerY + sizeY, centerZ);
                MapPos dz = this.renderer.worldToScreen(centerX, centerY, centerZ + sizeZ);
                
                dx.setCoords(dx.x - origin.x, dx.y - origin.y);
                dy.setCoords(dy.x - origin.x, dy.y - origin.y);
                dz.setCoords(dz.x - origin.x, dz.y - origin.y);
                
                // The hint is twice the longest projected half-axis plus one; for example, vector
                // lengths 40, 120 and 10 give (int)240 + 1 = 241.
                maxLevelHint = (int)(2.0f * Math.max(dx.getLength2D(), Math.max(dy.getLength2D(), dz.getLength2D()))) + 1;
            }

            // For each texture, adjust mipmap level to fit hint
            List<TextureTask> taskList = new ArrayList<TextureTask>();
            // Max levels are queried lazily, at most once per model, and only if some texture has
            // no chain yet.
            Map<String, Integer> maxLevels = null;
            // The map is reused, so it is cleared per model so that each model receives only its
            // own updates.
            mipChainUpdates.clear();
            for (ModelTextureInfo textureInfo : model.getBaseModel().getTexturesList()) {
                NMLModel.MipChain mipChain = model.getMipChainMap().get(textureInfo.getId());
                if (mipChain == null) {
                    // No chain loaded yet - start an empty chain above the max level stored in the database
                    if (maxLevels == null) {
                        // Request max levels only once
                        maxLevels = this.spatialLite.qryModelMaxTextureLevels(model, modelId);
                    }
                    // Textures absent from the stored max levels are skipped, so they get no task
                    // and add nothing to the footprint.
                    if (!maxLevels.containsKey(textureInfo.getId())) {
                        continue;
                    }

                    // The new chain has an empty texture list and starts one above the stored max
                    // level, so it holds no levels until the second pass fills it.
                    mipChain = model.new MipChain(maxLevels.get(textureInfo.getId()) + 1, new ArrayList<>());
                }

                // Find best-fitting texture level
                int bestFitLevel = mipChain.getMaxLevel() - 1;
                // The search starts one below the chain's max level and steps down while the level
                // stays above textureLevel and its size is under the hint. For example, starting
                // at level 3 with sizes 64, 128 and 256 at levels 3, 2 and 1 and a hint of 241, it
                // stops at level 1.
                while (bestFitLevel > this.textureLevel && mipChain.getLevelSize(bestFitLevel) < maxLevelHint) {
                    bestFitLevel--;
                }

                // If we need to get new texture, queue download task
                if (bestFitLevel < mipChain.getMinLevel()) {
                    TextureTask task = new TextureTask();
                    task.modelId = modelId;
                    task.textureId = textureInfo.getId();
                    task.level = bestFitLevel;
                    task.chain = mipChain;
                    taskList.add(task);
                }

                // If we have too many textures, drop the levels finer than needed for the best fit
                if (bestFitLevel > mipChain.getMinLevel() + 1) {
                    int toTrim = bestFitLevel - mipChain.getMinLevel() - 1;
                    // Index 0 holds the min level, so trimming cuts from the front; subList
                    // returns a view of the original list.
                    List newTextures = mipChain.getTextures().subList(toTrim, mipChain.getTextures().size());
                    mipChain = model.new MipChain(mipChain.getMinLevel() + toTrim, newTextures);
                    mipChainUpdates.put(textureInfo.getId(), mipChain);
                }

                // Update current total size, so we know if we are too low on memory
                totalTextureSize += mipChain.estimateChainFootprint(mipChain.getMinLevel());

            }

            // Quick update
            if (!mipChainUpdates.isEmpty()) {
                // Trimmed chains are pushed to the model in one batch before any loading starts.
                model.updateTextures(mipChainUpdates);
            }

            // Save task
            if (!taskList.isEmpty()) {
                textureTasks.put(model, taskList);
            }
        }

        // Load rest of textures
        for (int maxLevelHint = 16; maxLevelHint <= 1024; maxLevelHint <<= 1) {
            // Detect task cancellation
            if (Thread.currentThread().isInterrupted()) {
                // Interruption is checked only at the start of each round, so a round in progress
                // finishes before the loop breaks.
                Log.debug("DbNMLTextureFetchTask: Interrupted");
                break;
            }

            // Each round visits every queued model, so all models gain detail one hint step at a
            // time instead of one model reaching full detail first.
            for (NMLModel model : textureTasks.keySet()) {
                List<TextureTask> tasks = textureTasks.get(model);

                // Iterate over all tasks for current model, to get textures
                mipChainUpdates.clear();
                for (TextureTask task : tasks) {
                    // Estimate difference to memory after next texture is loaded
                    int oldSize = task.chain.estimateChainFootprint(task.chain.getMinLevel());
                    // The target steps down from the current min level while it stays above the
                    // task's level, the target level's size is below this round's hint, and the
                    // footprint with one more level stays within the cap. For example, with min
                    // level 3 of size 8 and a hint of 16, the target becomes 2, and level 2's size
                    // of 16 stops the loop there.
                    int targetLogLevel = task.chain.getMinLevel();
                    while (targetLogLevel > task.level && maxLevelHint > task.chain.getLevelSize(targetLogLevel) &&
                            totalTextureSize + task.chain.estimateChainFootprint(targetLogLevel - 1) - oldSize <= this.maxTotalTextureSize) {
                        targetLogLevel--;
                    }

                    // Load the missing levels, if any were chosen
                    if (targetLogLevel < task.chain.getMinLevel()) {
                        // Query the missing levels from the database
                        Map<String, NMLModel.MipChain> chainMap = this.spatialLite.qryModelTextures(model, task.modelId, task.textureId, targetLogLevel, task.chain.getMinLevel() - 1);
                        // Levels from the target up to one below the current min are fetched in
                        // one query. A null result leaves the chain and the total unchanged, so
                        // the next round tries again.
                        NMLModel.MipChain texturePartialChain = chainMap.get(task.textureId);
                        if (texturePartialChain != null) {
                            // Combine two texture chains and update model
                            ArrayList newTextures = new ArrayList<>(texturePartialChain.getTextures());
                            newTextures.addAll(task.chain.getTextures());
                            // task.chain is replaced so that the next round starts from the
                            // extended chain and its new footprint.
                            task.chain = model.new MipChain(texturePartialChain.getMinLevel(), newTextures);
                            mipChainUpdates.put(task.textureId, task.chain);

                            // Update estimated memory footprint
                            totalTextureSize += task.chain.estimateChainFootprint(task.chain.getMinLevel()) - oldSize;
                        }
                    }
                }

                // Quick update
                if (!mipChainUpdates.isEmpty()) {
                    model.updateTextures(mipChainUpdates);
                }
            }
        }

        // The logged total also includes the textures that were already held before this run.
        Log.debug("DbNMLTextureFetchTask: Total texture footprint " + totalTextureSize);
    }

    @Override
    public boolean isCancelable() {
        // The task reports itself as cancelable, while run itself reacts only to thread
        // interruption, checked between rounds.
        return true;
    }
}
