/*
 * Keeps one ModelRenderer per visible model LOD tree of an NMLModelLayer, keyed by the tree.
 * synchronize creates entries for newly visible trees, refreshes every entry's world transform,
 * and stops and releases entries that are no longer visible. draw renders each entry under its own
 * transform. drawPicking encodes each tree as a single picking colour, and it registers a handler
 * that redraws with vertex ids to find the exact model. isSynchronized reports whether every
 * renderer is ready, and dispose releases them all.
 */
package com.renvinor.renderers;

import com.renvinor.math.Rgb565;
import com.renvinor.rendering.ModelDrawer;
import com.renvinor.rendering.ModelRenderer;
import com.renvinor.rendering.NodeTree;
import com.renvinor.geometry.NMLModelLODTree;
import com.renvinor.geometry.VectorElement;
import com.renvinor.vectorlayers.NMLModelLayer;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.microedition.khronos.opengles.GL10;

public class NMLModelLayerRenderer3D {

    private final NMLModelLayer layer;
    private Map<NMLModelLODTree, ModelLodEntry> modelLODTreeMap;

    /**
     * Per-tree render state: the built node tree, its renderer, and the latest world transform.
     */
    private class ModelLodEntry {
        public NodeTree treeBinder;
        public ModelRenderer modelRenderer;
        public float[] worldTransform;
    }

    NMLModelLayerRenderer3D(NMLModelLayer layer) {
        this.layer = layer;
        modelLODTreeMap = new HashMap<NMLModelLODTree, ModelLodEntry>();
    }

    public void synchronize(GL10 gl) {

        // A hidden layer yields null, so no tree is kept and every existing entry is released
        // below.
        List<NMLModelLODTree> visibleLods = layer.isVisible() ? layer.getVisibleLODTrees() : null;

        // Starts as a copy of all current keys; trees that are still visible are removed, and what
        // remains are the stale entries.
        Set<NMLModelLODTree> rendererDiff = new HashSet<NMLModelLODTree>(modelLODTreeMap.keySet());

        if (visibleLods != null) {
            for (NMLModelLODTree entry : visibleLods) {
                rendererDiff.remove(entry);

                ModelLodEntry rendererEntry = modelLODTreeMap.get(entry);
                if (rendererEntry == null) {

                    rendererEntry = new ModelLodEntry();
                    rendererEntry.treeBinder = new NodeTree();
                    // The node tree is built from the base LOD tree only once, when the tree is
                    // first seen.
                    rendererEntry.treeBinder.build(entry.getBaseLODTree());
                    rendererEntry.modelRenderer = new ModelRenderer(rendererEntry.treeBinder, layer.getLoader(), getDefaultRenderOptions());

                    modelLODTreeMap.put(entry, rendererEntry);
                }

                // Refreshed on every sync, even for existing entries, so moved models are drawn in
                // place.
                rendererEntry.worldTransform = entry.getWorldTransform();
            }
        }

        for (NMLModelLODTree diff : rendererDiff) {
            final ModelLodEntry rendererEntry = modelLODTreeMap.get(diff);
            // The loader is stopped before GL resources are released; iterating the copied set
            // allows removal from the map.
            rendererEntry.modelRenderer.stopLoader();
            rendererEntry.modelRenderer.releaseAll(gl);

            modelLODTreeMap.remove(diff);
        }
    }

    public boolean isSynchronized() {
        // An empty map counts as synchronized.
        boolean synced = true;

        for (ModelLodEntry rendererEntry : modelLODTreeMap.values()) {
            if (!rendererEntry.modelRenderer.isReady()) {
                synced = false;
            }
        }

        return synced;
    }

    public void dispose(GL10 gl) {
        for (ModelLodEntry entry : modelLODTreeMap.values()) {
            entry.modelRenderer.stopLoader();
            entry.modelRenderer.releaseAll(gl);
        }

        modelLODTreeMap.clear();
    }

    public void draw(GL10 gl) {
        gl.glMatrixMode(GL10.GL_MODELVIEW);
        gl.glDisable(GL10.GL_CULL_FACE); // models are drawn double-sided

        for (ModelLodEntry entry : modelLODTreeMap.values()) {
            // Push and pop keep each tree's transform from accumulating onto the next.
            gl.glPushMatrix();

            if (entry.worldTransform != null) {
                gl.glMultMatrixf(entry.worldTransform, 0);
            }

            entry.modelRenderer.render(gl, ModelDrawer.DrawMode.DRAW_NORMAL);

            gl.glPopMatrix();
        }

        // Restores the colour, culling, texture and vertex-array state that the following drawing
        // expects.
        gl.glColor4f(1, 1, 1, 1);
        gl.glEnable(GL10.GL_CULL_FACE);
        gl.glDisable(GL10.GL_TEXTURE_2D);
        gl.glBindTexture(GL10.GL_TEXTURE_2D, 0);
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
    }

    /**
     * Has two modes. With a PickingState, each tree takes one picking index and is filled with
     * that constant colour. With null, used from the handler, every tree is drawn with per-vertex
     * ids.
     */
    public void drawPicking(GL10 gl, PickingState pickingState) {
        gl.glMatrixMode(GL10.GL_MODELVIEW);
        gl.glDisable(GL10.GL_CULL_FACE); // models are drawn double-sided
        // Texture coordinates are not needed for colour-only picking; they are re-enabled at the
        // end.
        gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);

        for (final NMLModelLODTree tree : modelLODTreeMap.keySet()) {
            final ModelLodEntry entry = modelLODTreeMap.get(tree);
            gl.glPushMatrix();

            if (entry.worldTransform != null) {
                gl.glMultMatrixf(entry.worldTransform, 0);
            }

            if (pickingState != null) {
                // bindHandler also sets the current colour to this tree's index, which DRAW_CONST
                // then uses.
                pickingState.bindHandler(gl, new PickingState.Handler() {
                    @Override
                    public void draw(GL10 gl) {
                        drawPicking(gl, null);
                    }

                    @Override
                    public VectorElement resolve(byte[] pixel) {
                        // The re-read pixel is packed back into an id that the captured tree maps
                        // to a model.
                        int id = Rgb565.pack(pixel);
                        return tree.getModel(id);
                    }
                });
            }

            entry.modelRenderer.render(gl, pickingState != null ? ModelDrawer.DrawMode.DRAW_CONST
                    : ModelDrawer.DrawMode.DRAW_VERTEX_IDS);

            gl.glPopMatrix();
        }

        gl.glColor4f(1, 1, 1, 1);
        gl.glEnable(GL10.GL_CULL_FACE);
        gl.glDisable(GL10.GL_TEXTURE_2D);
        gl.glBindTexture(GL10.GL_TEXTURE_2D, 0);
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
    }

    /**
     * Overridable hook that supplies the cache configuration for each renderer created in
     * synchronize.
     */
    protected ModelRenderer.CacheConfig getDefaultRenderOptions() {
        return ModelRenderer.CacheConfig.defaults();
    }

}
