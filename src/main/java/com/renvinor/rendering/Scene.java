/*
 * Owns one loaded model scene. load turns its textures, then its meshes, then its nodes into
 * GL-side objects, keeping the first two in maps keyed by id and the nodes in a list; draw renders
 * the nodes in load order. Nodes resolve meshes and textures through those maps, so textures and
 * meshes must be loaded before nodes.
 */
package com.renvinor.rendering;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.microedition.khronos.opengles.GL10;

public final class Scene {

  private Map<String, MeshBatch> meshes = new HashMap<String, MeshBatch>();
  private Map<String, Texture> textures = new HashMap<String, Texture>();
  private List<TransformGroup> nodes = new ArrayList<TransformGroup>();

  public final void load(GL10 gl, NMLModelData scene) {
    
    // Releasing first deletes the previous scene's GL textures and empties all three collections,
    // so a reload never mixes old and new entries.
    this.release(gl);
    
    // The bounds are read but not used further.
    Vector3 min = scene.getBounds().getMin();
    Vector3 max = scene.getBounds().getMax();
    float[] minCoords = { min.getX(), min.getY(), min.getZ() };
    float[] maxCoords = { max.getX(), max.getY(), max.getZ() };
    
    

    for (ModelTextureInfo texture : scene.getTexturesList()) {
      Texture textureRenderer = new Texture();
      textureRenderer.load(gl, texture);
      this.textures.put(texture.getId(), textureRenderer);
    }
    
    

    for (MeshData mesh : scene.getMeshesList()) {
      MeshBatch meshRenderer = new MeshBatch();
      meshRenderer.load(gl, mesh);
      this.meshes.put(mesh.getId(), meshRenderer);
    }
    
    

    for (NodeData node : scene.getNodesList()) {
      TransformGroup nodeRenderer = new TransformGroup();
      nodeRenderer.load(gl, node, this.meshes, this.textures);
      this.nodes.add(nodeRenderer);
    }
  }

  /**
   * Replaces a loaded texture with a mipmapped one; an unknown name is ignored.
   */
  public final void updateTexture(GL10 gl, String name, List<ModelTextureInfo> textureLevels) {
    
    
    Texture tex = this.textures.get(name);
    if (tex != null) {
      tex.loadMipmaps(gl, textureLevels);
    }
  }

  public final void release(GL10 gl) {
    
    for (Texture tex : this.textures.values()) {
      tex.release(gl);
    }
    this.meshes.clear();
    this.textures.clear();
    this.nodes.clear();
  }
  
  

  public final void draw(GL10 gl, boolean bindMaterials) {
    for (TransformGroup node : this.nodes) {
      node.draw(gl, bindMaterials);
    }
  }
}
