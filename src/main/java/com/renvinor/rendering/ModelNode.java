/*
 * Draws one placed model. load picks the shared MeshBatch by the model's mesh id and builds a
 * MaterialRenderer for each material, keyed by material id. draw walks the batch's submeshes and
 * pairs each one with the material whose id equals the submesh name.
 */
package com.renvinor.rendering;

import com.renvinor.geometry.NMLModel;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.microedition.khronos.opengles.GL10;

public final class ModelNode {

  private MeshBatch data = null;
  private Map<String, MaterialRenderer> materials = new HashMap<String, MaterialRenderer>();

  public final void load(GL10 gl, ModelData model, Map<String, MeshBatch> meshes, Map<String, Texture> textures) {
    this.data = meshes.get(model.getMeshId());
    this.materials.clear();
    for (ModelMaterial material : model.getMaterialsList()) {
      MaterialRenderer materialRenderer = new MaterialRenderer();
      materialRenderer.load(material, textures);
      this.materials.put(material.getId(), materialRenderer);
    }
  }

  public final void draw(GL10 gl, boolean bindMaterials) {
    // A mesh id that was missing from the map leaves data null, so this model draws nothing.
    if (this.data == null) {
      return;
    }
    List<Submesh> submeshes = this.data.getSubmeshes();
    for (Submesh submesh : submeshes) {

      // A submesh with no matching material is not drawn at all. With bindMaterials false, a
      // matching material is still required, but its GL state is not applied.
      MaterialRenderer material = this.materials.get(submesh.getName());
      if (material != null) {
        if (bindMaterials) {
          material.draw(gl);
        }
        submesh.draw(gl);
        if (bindMaterials) {
          material.end(gl);
        }
      }
    }
  }

  final class ModelAssets {

    public Scene model;
    public Map<String, NMLModel.MipChain> mipChains;
    public float[] matrix;

    private ModelAssets() {
    }
  }
}
