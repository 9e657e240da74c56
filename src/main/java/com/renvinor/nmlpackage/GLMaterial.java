/*
 * Resolves a material's diffuse source to a texture from the shared id map and/or an RGBA color,
 * and applies it to GL10 state. create must run before bind or unbind, because both read the
 * diffuse source that create builds.
 */
package com.renvinor.nmlpackage;

import java.util.Map;

import javax.microedition.khronos.opengles.GL10;

public class GLMaterial {
    class DiffuseSource {
        public GLTexture texture = null;
        public float color[] = null;

        public DiffuseSource(final NMLPackage.ColorOrTexture diffuse, final Map<String, GLTexture> textures) {
            if (diffuse != null) {
                // Texture
                final String textureId = diffuse.getTextureId();
                if (textureId != null) {
                    // An unknown id yields null, so bind falls back to the color.
                    texture = textures.get(textureId);
                }

                // Color
                final NMLPackage.ColorRGBA color = diffuse.getColor();
                if (color != null) {
                    this.color = new float[] { color.getR(), color.getG(), color.getB(), color.getA() };
                }
            }
        }
    };

    private DiffuseSource diffuse = null;    

    public void create(final GL10 gl, final NMLPackage.Material material, final Map<String, GLTexture> textures) {
        diffuse = new DiffuseSource(material.getDiffuse(), textures);
    }

    public void bind(final GL10 gl) {
        if (diffuse.texture != null && !diffuse.texture.isEmpty()) {
            // With the default texture environment the current color multiplies the texels, so
            // white shows them unchanged.
            gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
            gl.glEnable(GL10.GL_TEXTURE_2D);
            diffuse.texture.bind(gl);
        } else if (diffuse.color != null) {
            gl.glColor4f(diffuse.color[0], diffuse.color[1], diffuse.color[2], diffuse.color[3]);
            gl.glDisable(GL10.GL_TEXTURE_2D);
        }
    }

    public void unbind(final GL10 gl) {
        if(diffuse.texture != null && !diffuse.texture.isEmpty()){
            diffuse.texture.unbind(gl);
        }
    }
}
