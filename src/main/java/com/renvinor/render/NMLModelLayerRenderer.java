/*
 * Keeps GL scenes in step with a model layer's visible models and draws them. syncModels needs a
 * current GL context. It loads scenes for newly visible models, refreshes transforms, releases
 * scenes of models no longer visible and uploads changed textures, stopping new loads and uploads
 * after about 50 ms. drawModels and drawWithPicking render whatever entries exist, and clearModels
 * releases them all.
 */
package com.renvinor.render;

import com.renvinor.geometry.NMLModel;
import com.renvinor.log.Log;
import com.renvinor.rendering.Scene;
import com.renvinor.vectorlayers.NMLModelLayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.microedition.khronos.opengles.GL10;

public final class NMLModelLayerRenderer {
  private Map<NMLModel, ModelEntry> models;
  private NMLModelLayer layer;
  
  /**
   * Per-model GL data; mipChains is the map last uploaded, compared by identity with the model's
   * current one.
   */
  final class ModelEntry {
    public Scene model;
    public float[] worldTransform;
    public Map<String, NMLModel.MipChain> mipChains;
  }
  
  NMLModelLayerRenderer(NMLModelLayer layer) {
    this.layer = layer;
    this.models = new HashMap<NMLModel, ModelEntry>();
  }
  
  public final void syncModels(GL10 gl) {
    long startTime = System.currentTimeMillis();
    
    List<NMLModel> visibleElements = null;
    if (layer.isVisible()) {
      visibleElements = layer.getVisibleElements();
    }
    // A hidden layer or a null list counts as empty, so every existing scene is released below.
    if (visibleElements == null) {
      visibleElements = new ArrayList<NMLModel>();
    }
    Set<NMLModel> oldModelSet = new HashSet<NMLModel>(models.keySet());
    long currentTime = System.currentTimeMillis();
    for (NMLModel element : visibleElements) {
      // Models without an active style stay in oldModelSet, so their existing scenes are released.
      if (element.getActiveStyle() == null) {
        continue;
      }
      oldModelSet.remove(element);
      // Once the budget is spent, new models are no longer loaded but are kept out of release.
      // Only load time advances currentTime.
      if (currentTime - startTime <= 50) {
        ModelEntry entry = models.get(element);
        // A new entry starts with an empty mipChains map, never the model's own, so the texture
        // pass uploads all its chains once the budget allows.
        if (entry == null) {
          entry = new ModelEntry();
          entry.model = new Scene();
          entry.model.load(gl, element.getBaseModel());
          entry.mipChains = new HashMap<String, NMLModel.MipChain>();
          models.put(element, entry);
          currentTime = System.currentTimeMillis();
        }
        entry.worldTransform = element.getWorldTransform();
      }
    }
    // Release runs even when the budget is spent.
    for (NMLModel element : oldModelSet) {
      ModelEntry entry = models.get(element);
      entry.model.release(gl);
      models.remove(element);
    }
    currentTime = System.currentTimeMillis();
    
    // Upload changed textures until the time budget is used up
    for (NMLModel element : models.keySet()) {
      // Checked per entry; skipped entries keep their old mipChains and are retried on the next
      // call.
      if (currentTime - startTime > 50) {
        break;
      }
      ModelEntry entry = models.get(element);
      Map<String, NMLModel.MipChain> mipChains = element.getMipChainMap();
      // Only a new map object triggers work, and within it only chains whose object changed are
      // uploaded: if only b's chain was replaced among a and b, only b is updated.
      if (entry.mipChains != mipChains) {
        for (String texName : mipChains.keySet()) {
          NMLModel.MipChain mipChain = mipChains.get(texName);
          if (entry.mipChains.get(texName) != mipChain) {
            entry.model.updateTexture(gl, texName, mipChain.getTextures());
          }
        }
        entry.mipChains = mipChains;
        currentTime = System.currentTimeMillis();
      }
    }
    currentTime = System.currentTimeMillis();
    
    if (currentTime - startTime > 50) {
      Log.debug("NMLModelLayerRenderer: Synchronization timeout, " + (currentTime - startTime) + "ms");
    }
  }
  
  public final void clearModels(GL10 gl) {
    for (ModelEntry entry : models.values()) {
      entry.model.release(gl);
    }
    models.clear();
  }
  
  public final void drawModels(GL10 gl) {
    gl.glMatrixMode(GL10.GL_MODELVIEW);
    // After drawing, color is white again, face culling on, texturing off, no texture bound and
    // the vertex array enabled.
    gl.glDisable(GL10.GL_CULL_FACE);
    for (ModelEntry entry : models.values()) {
      gl.glPushMatrix();
      if (entry.worldTransform != null) {
        gl.glMultMatrixf(entry.worldTransform, 0);
      }
      entry.model.draw(gl, true);
      gl.glPopMatrix();
    }
    gl.glColor4f(1, 1, 1, 1);
    gl.glEnable(GL10.GL_CULL_FACE);
    gl.glDisable(GL10.GL_TEXTURE_2D);
    gl.glBindTexture(GL10.GL_TEXTURE_2D, 0);
    gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
  }
  
  public final void drawWithPicking(GL10 gl, ElementPicker picker) {
    gl.glMatrixMode(GL10.GL_MODELVIEW);
    gl.glDisable(GL10.GL_CULL_FACE);
    for (NMLModel element : models.keySet()) {
      ModelEntry entry = models.get(element);
      gl.glPushMatrix();
      if (entry.worldTransform != null) {
        gl.glMultMatrixf(entry.worldTransform, 0);
      }
      // The picking color is set before the model draws, so its geometry carries it. Each model
      // takes the next picker index in key order, which getElementAt maps back to this element, so
      // the picker must be cleared first.
      picker.drawElement(gl, element);    
      entry.model.draw(gl, false);
      gl.glPopMatrix();
    }
    gl.glColor4f(1, 1, 1, 1);
    gl.glEnable(GL10.GL_CULL_FACE);
    gl.glDisable(GL10.GL_TEXTURE_2D);
    gl.glBindTexture(GL10.GL_TEXTURE_2D, 0);
    gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
  }
}
