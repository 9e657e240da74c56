/*
 * Owns one GL texture name and uploads image levels into it. load uploads a single level with a
 * non-mipmapped filter, while loadMipmaps uploads a list of levels and turns on mipmapped
 * filtering only when the list reaches down to 1x1; both delete any earlier texture first. Each
 * level is converted according to its format, either as raw bytes through glTexImage2D or as ETC1
 * data through ETC1Util. textureId is -1 whenever no texture is held; isUnloaded reports this, and
 * bind and release respect it.
 */
package com.renvinor.rendering;

import android.opengl.ETC1Util;

import com.google.protobuf.ByteString;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

public final class Texture {

  private int textureId = -1;

  /**
   * CLAMP maps to edge clamping; every other wrap mode falls back to repeat.
   */
  private static int wrapMode(TextureSampler.WrapMode mode) {
    switch(mode) {
      case CLAMP:
        return GL11.GL_CLAMP_TO_EDGE;
      default:
        return GL10.GL_REPEAT;
    }
  }

  private void applyFilter(GL10 gl, TextureSampler sampler, boolean enableMipmap) {
    if (sampler != null) {
      switch (sampler.getFilter()) {
      case NEAREST:
        // As with TRILINEAR, the mipmapped min filter needs every level present.
        gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, enableMipmap ? GL10.GL_NEAREST_MIPMAP_NEAREST : GL10.GL_NEAREST);
        gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_NEAREST);
        break;
      // BILINEAR never uses a mipmapped min filter, even when all levels are present.
      case BILINEAR:
        gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
        gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
        break;
      case TRILINEAR:
        gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, enableMipmap ? GL10.GL_LINEAR_MIPMAP_LINEAR : GL10.GL_LINEAR);
        gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
        break;
      }
      gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, wrapMode(sampler.getWrapS()));
      gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, wrapMode(sampler.getWrapT()));
    } else {
      gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, enableMipmap ? GL10.GL_LINEAR_MIPMAP_LINEAR : GL10.GL_LINEAR);
      gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
      gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_REPEAT);
      gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_REPEAT);
    }
  }

  private static void uploadLevel(GL10 gl, int level, ModelTextureInfo levelInfo) {
    int format = -1;
    ByteString texDataBytes;
    texDataBytes = levelInfo.getData();
    switch (levelInfo.getFormat()) {
      case LUMINANCE8:
        format = GL10.GL_LUMINANCE;
        break;
      case RGB8:
        format = GL10.GL_RGB;
        break;
      case RGBA8:
        format = GL10.GL_RGBA;
        break;
      // ETC1 data is parsed from a stream over the bytes and uploaded by ETC1Util, and a parse
      // failure becomes a RuntimeException. Clearing texDataBytes skips the raw upload below.
      case ETC1_RGB8:
        ETC1Util.ETC1Texture tex;
        try {
          tex = ETC1Util.createTexture(texDataBytes.newInput());
        } catch (IOException e) {
          throw new RuntimeException("Failed to load ETC1 texture");
        }
        ETC1Util.loadTexture(GL10.GL_TEXTURE_2D, level, 0, GL10.GL_RGB, GL10.GL_UNSIGNED_SHORT_5_6_5, tex);
        texDataBytes = null;
        break;
    }
    if (texDataBytes != null) {
      // The bytes are copied into a direct native-order buffer that is rewound to 0, so GL reads
      // from the first byte.
      ByteBuffer texData = ByteBuffer.allocateDirect(texDataBytes.size());
      texData.order(ByteOrder.nativeOrder());
      texData.put(texDataBytes.asReadOnlyByteBuffer());
      texData.position(0);

      gl.glTexImage2D(GL10.GL_TEXTURE_2D, level, format, levelInfo.getWidth(), levelInfo.getHeight(), 0, format, GL10.GL_UNSIGNED_BYTE, texData);
    }
  }

  public final void load(GL10 gl, ModelTextureInfo textureLevel) {
    this.release(gl);

    // A level with no width or height leaves the texture unloaded, so materials fall back to their
    // flat color.
    if (textureLevel.getWidth() <= 0 || textureLevel.getHeight() <= 0) {
      return;
    }

    int[] texIds = { -1 };
    gl.glGenTextures(1, texIds, 0);
    this.textureId = texIds[0];

    gl.glBindTexture(GL10.GL_TEXTURE_2D, this.textureId);
    this.applyFilter(gl, textureLevel.getSampler(), false);
    uploadLevel(gl, 0, textureLevel);
  }

  public final void loadMipmaps(GL10 gl, List<ModelTextureInfo> textureLevels) {
    this.release(gl);

    if (textureLevels.size() == 0) {
      return;
    }

    int[] texIds = { -1 };
    gl.glGenTextures(1, texIds, 0);
    this.textureId = texIds[0];

    gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId);
    for (int i = 0; i < textureLevels.size(); i++) {
      ModelTextureInfo textureLevel = textureLevels.get(i);
      if (i == 0) {
        int maxLen = Math.max(textureLevel.getWidth(), textureLevel.getHeight());
        // All levels are present when their count is log2 of the largest side plus one. A 256x128
        // base needs 9 levels, and 256 * 2 = 512 = 1 << 9. With only 8 levels, 1 << 8 = 256, so
        // mipmapped filtering stays off.
        boolean hasAllLevels = (maxLen * 2 == 1 << textureLevels.size());
        applyFilter(gl, textureLevel.getSampler(), hasAllLevels);
      }
      uploadLevel(gl, i, textureLevel);
    }
  }


  public final boolean isUnloaded() {
    return this.textureId == -1;
  }

  /**
   * Deletes the GL texture only if one is held and then resets the id, so a second call deletes
   * nothing.
   */
  public final void release(GL10 gl) {
    if (this.textureId != -1) {
      int[] texIds = new int[1];
      texIds[0] = this.textureId;
      gl.glDeleteTextures(texIds.length, texIds, 0);
    }
    this.textureId = -1;
  }

  public final void bind(GL10 gl) {
    if (this.textureId != -1) {
      gl.glBindTexture(GL10.GL_TEXTURE_2D, this.textureId);
    }
  }
}
