/*
 * Turns a model material into GL state. load looks up the material's texture by id in the shared
 * texture map and copies its RGBA color. draw then either binds the texture under white color or,
 * when no texture is loaded, sets the flat color and disables texturing. load must come before
 * draw, because draw reads the state that load builds.
 */
package com.renvinor.rendering;

import java.util.Map;

import javax.microedition.khronos.opengles.GL10;

public class MaterialRenderer {

  private MaterialState state = null;

  final class MaterialState {

    public Texture texture = null;
    public float[] color = null;

    /**
     * A null material leaves both texture and color null, so draw changes no GL state; an id that
     * is missing from the map also gives a null texture.
     */
    public MaterialState(MaterialInfo material, Map<String, Texture> textures) {
      if (material != null) {
        String textureName;
        if ((textureName = material.getTextureId()) != null) {
          texture = textures.get(textureName);
        }
        RgbaColor styleColor;
        if ((styleColor = material.getColor()) != null) {
          color = new float[] { styleColor.getR(), styleColor.getG(), styleColor.getB(), styleColor.getA() };
        }
      }
    }
  }

  public final void load(ModelMaterial material, Map<String, Texture> textures) {
    state = new MaterialState(material.getMaterial(), textures);
  }

  public final void draw(GL10 gl) {
    if (state.texture == null || state.texture.isUnloaded()) {
      if (state.color != null) {
        gl.glColor4f(state.color[0], state.color[1], state.color[2], state.color[3]);
        gl.glDisable(GL10.GL_TEXTURE_2D);
      }
    } else {
      gl.glColor4f(1, 1, 1, 1);
      gl.glEnable(GL10.GL_TEXTURE_2D);
      state.texture.bind(gl);
    }
  }
  
  public final void end(GL10 gl) {
    if (state.texture == null || state.texture.isUnloaded()) {
      return;
    }
    // No-op: the bound texture is left as it is.
    Texture texture = state.texture;
  }
}
