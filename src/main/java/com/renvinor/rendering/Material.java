package com.renvinor.rendering;

import java.util.Map;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

/**
 * Material of submesh: cull mode, texture and color.
 * 
 */
public class Material {
	private class Appearance {
		public String textureName = null;
		public Texture texture = null;
		public float[] color = null;

		/**
		 * A null source leaves texture name, texture and color all null, so the material draws
		 * with whatever GL color and texture state is already current.
		 */
		public Appearance(ModelProtos.AppearanceData src, Map<String, Texture> textures) {
			if (src != null) {
				String textureName = src.getTextureName();
				if (textureName != null) {
					this.textureName = textureName;
					// The texture is looked up once here; a name absent from the map leaves the
					// texture null until replaceTexture supplies one.
					this.texture = textures.get(this.textureName);
				}
				ModelProtos.Color color = src.getColor();
				if (color != null) {
					this.color = new float[] { color.getR(), color.getG(), color.getB(), color.getA() };
				}
			}
		}
	}

	private ModelProtos.MaterialData.CullMode cullMode;
	private Appearance appearance = null;

	/**
	 * Loads material from protobuf object.
	 * 
	 * @param gl
	 *            GL10 context.
	 * @param src
	 *            Protobuf object that represents material.
	 * @param textures
	 *            Textures map that could be used by this mesh.
	 */
	public void load(GL10 gl, ModelProtos.MaterialData src, Map<String, Texture> textures) {
		// A material without a cull mode culls back faces.
		if (src.hasCullMode()) {
			cullMode = src.getCullMode();
		} else {
			cullMode = ModelProtos.MaterialData.CullMode.BACK;
		}
		appearance = new Appearance(src.getAppearance(), textures);
	}

	/**
	 * Replaces material texture with given texture, if texture names are equal.
	 * 
	 * @param name
	 *            Name of texture to replace.
	 * @param texture
	 *            Texture to use as replacement.
	 */
	public void replaceTexture(String name, Texture texture) {
		// Throws when no appearance was loaded or the material has no texture name.
		if (this.appearance.textureName.equals(name)) {
			this.appearance.texture = texture;
		}
	}

	/**
	 * Applies material, should be used before draw submesh.
	 * 
	 * @param gl
	 *            GL10 graphics context.
	 */
	public void draw(GL10 gl) {
		// Apply cullmode
		if (cullMode == ModelProtos.MaterialData.CullMode.NONE) {
			gl.glDisable(GL11.GL_CULL_FACE);
		} else {
			gl.glEnable(GL11.GL_CULL_FACE);
			gl.glCullFace(cullMode == ModelProtos.MaterialData.CullMode.FRONT ? GL11.GL_FRONT : GL11.GL_BACK);
		}

		// Apply texture
		if (appearance.texture != null && appearance.texture.isEmpty() == false) {
			gl.glColor4f(1, 1, 1, 1);
			gl.glEnable(GL11.GL_TEXTURE_2D);
			appearance.texture.bind(gl);
		} else if (appearance.color != null) {
			gl.glColor4f(appearance.color[0], appearance.color[1], appearance.color[2], appearance.color[3]);
			gl.glDisable(GL11.GL_TEXTURE_2D);
		}
	}

	/**
	 * Restores GL state, after draw submesh.
	 * 
	 * @param gl
	 *            GL10 graphics context.
	 */
	public void end(GL10 gl) {
		// Cull state is only turned off here, so the next material's draw must set it again.
		if (cullMode != ModelProtos.MaterialData.CullMode.NONE) {
			gl.glDisable(GL11.GL_CULL_FACE);
		}

		// This is the same condition as in draw, so unbind runs only when bind ran.
		if (appearance.texture != null && appearance.texture.isEmpty() == false) {
			appearance.texture.unbind(gl);
		}
	}
}
