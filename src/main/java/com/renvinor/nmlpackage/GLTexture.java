/*
 * Wraps one OpenGL ES 1.x 2D texture name whose value -1 means no texture. create uploads a single
 * image as level 0, while update uploads a list as successive mip levels 0, 1, 2 and so on. Both
 * first call dispose to delete any earlier texture, then generate and bind a new name. While the
 * texture is bound they apply the sampler filters and wrap modes, then upload pixels, so every
 * upload targets this texture's name.
 */
package com.renvinor.nmlpackage;

import android.opengl.ETC1Util;

import com.google.protobuf.ByteString;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

public class GLTexture {

	/**
	 * Sentinel -1 means no GL texture is held; dispose, bind and isEmpty all test for it.
	 */
	private int textureId = -1;

	/**
	 * Only CLAMP maps to clamp-to-edge; every other wrap mode falls through to repeat.
	 */
	private static int toGlWrap(NMLPackage.Sampler.WrapMode wrapMode) {
		switch (wrapMode) {
		case CLAMP:
			return GL10.GL_CLAMP_TO_EDGE;
		default:
			return GL10.GL_REPEAT;
		}
	}

	/**
	 * Sets parameters on whatever texture is currently bound to GL_TEXTURE_2D, so the caller binds
	 * first. Mipmap minification is used only when hasMipMaps is true, and BILINEAR never uses it.
	 * An unmatched filter leaves both filters at their GL defaults but still sets wrap.
	 */
	private void applySampler(GL10 gl, NMLPackage.Sampler sampler, boolean hasMipMaps) {
		if (sampler != null) {
			switch (sampler.getFilter()) {
			case NEAREST:
				gl.glTexParameterx(GL10.GL_TEXTURE_2D,
						GL10.GL_TEXTURE_MIN_FILTER,
						hasMipMaps ? GL10.GL_NEAREST_MIPMAP_NEAREST : GL10.GL_NEAREST);
				gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER,
						GL10.GL_NEAREST);
				break;
			case BILINEAR:
				gl.glTexParameterx(GL10.GL_TEXTURE_2D,
						GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
				gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER,
						GL10.GL_LINEAR);
				break;
			case TRILINEAR:
				gl.glTexParameterx(GL10.GL_TEXTURE_2D,
						GL10.GL_TEXTURE_MIN_FILTER,
						hasMipMaps ? GL10.GL_LINEAR_MIPMAP_LINEAR : GL10.GL_LINEAR);
				gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER,
						GL10.GL_LINEAR);
				break;
			default:
				break;
			}
			gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S,
					toGlWrap(sampler.getWrapS()));
			gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T,
					toGlWrap(sampler.getWrapT()));
		} else {
			gl.glTexParameterx(GL10.GL_TEXTURE_2D,
					GL10.GL_TEXTURE_MIN_FILTER,
					hasMipMaps ? GL10.GL_LINEAR_MIPMAP_LINEAR : GL10.GL_LINEAR);
			gl.glTexParameterx(GL10.GL_TEXTURE_2D,
					GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
			gl.glTexParameterx(GL10.GL_TEXTURE_2D,
					GL10.GL_TEXTURE_WRAP_S, GL10.GL_REPEAT);
			gl.glTexParameterx(GL10.GL_TEXTURE_2D,
					GL10.GL_TEXTURE_WRAP_T, GL10.GL_REPEAT);
		}
	}

	private static void uploadTexture(GL10 gl, int level, NMLPackage.Texture texture) {
		int format = -1;
		ByteString pixelData = texture.getData();

		switch (texture.getFormat()) {
		case LUMINANCE8:
			format = GL10.GL_LUMINANCE;
			break;
		case RGB8:
			format = GL10.GL_RGB;
			break;
		case RGBA8:
			format = GL10.GL_RGBA;
			break;
		case ETC1_RGB8:
			try {
				// ETC1 data is parsed from the byte stream and uploaded by ETC1Util instead of
				// glTexImage2D, so the gl argument is not used on this path.
				ETC1Util.ETC1Texture etcBuf = ETC1Util.createTexture(pixelData.newInput());
				ETC1Util.loadTexture(GL10.GL_TEXTURE_2D, level, 0,
						GL10.GL_RGB, GL10.GL_UNSIGNED_SHORT_5_6_5, etcBuf);
				// Clearing pixelData skips the raw upload below, which would otherwise upload the
				// compressed bytes a second time.
				pixelData = null;
			} catch (IOException e) {
				throw new RuntimeException("Failed to load ETC1 texture");
			}
			break;
		default:
			break;
		}

		if (pixelData != null) {
			// GL reads pixels from a direct buffer, so the protobuf bytes are copied into native
			// memory.
			ByteBuffer buffer = ByteBuffer.allocateDirect(pixelData.size());
			buffer.order(ByteOrder.nativeOrder());
			buffer.put(pixelData.asReadOnlyByteBuffer());
			// The put advanced the position to the end; rewinding lets GL read from the first
			// byte.
			buffer.position(0);

			gl.glTexImage2D(GL10.GL_TEXTURE_2D, level, format,
					texture.getWidth(), texture.getHeight(), 0,
					format, GL10.GL_UNSIGNED_BYTE, buffer);
		}
	}

	public void create(GL10 gl, NMLPackage.Texture texture) {
		dispose(gl);
		// A zero or negative size leaves the object empty, because dispose has already cleared
		// textureId.
		if (texture.getWidth() <= 0 || texture.getHeight() <= 0)
			return;

		int[] textureIds = new int[1];
		gl.glGenTextures(1, textureIds, 0);
		textureId = textureIds[0];
		gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId);

		applySampler(gl, texture.getSampler(), false);
		uploadTexture(gl, 0, texture);
	}

	/**
	 * List entry i is uploaded as mip level i, and an empty list leaves the object empty.
	 */
	public void update(GL10 gl, List<NMLPackage.Texture> mipTextures) {
		dispose(gl);
		if (mipTextures.size() == 0)
			return;

		int[] textureIds = new int[1];
		gl.glGenTextures(1, textureIds, 0);
		textureId = textureIds[0];
		gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId);

		for (int i = 0; i < mipTextures.size(); i++) {
			NMLPackage.Texture texture = mipTextures.get(i);

			if (i == 0) {
				// mipmapping only when the list holds a full mip chain down to 1x1
				boolean hasMipMaps = (2 * Math.max(texture.getWidth(), texture.getHeight()) == (1 << mipTextures.size()));
				// Filter and wrap come from the level-0 sampler only; samplers on later levels are
				// ignored.
				applySampler(gl, texture.getSampler(), hasMipMaps);
			}

			uploadTexture(gl, i, texture);
		}
	}

	public boolean isEmpty() {
		return (textureId == -1);
	}

	/**
	 * Repeated calls are harmless: once textureId is -1, nothing further is deleted.
	 */
	public void dispose(GL10 gl) {
		if (textureId != -1)
			gl.glDeleteTextures(1, new int[] { textureId }, 0);
		textureId = -1;
	}

	public void bind(GL10 gl) {
		if (textureId != -1)
			gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId);
	}

	public void unbind(GL10 gl) {
	}
}
