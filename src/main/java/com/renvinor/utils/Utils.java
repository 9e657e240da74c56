package com.renvinor.utils;

import android.graphics.Bitmap;
import android.opengl.GLUtils;

import com.renvinor.components.TextureInfo;

import javax.microedition.khronos.opengles.GL10;

/**
 * Small helpers shared by the library.
 */
public class Utils {

	public static float toRange(final float value, final float min, final float max) {
		// If min is greater than max, this returns min.
		return Math.max(min, Math.min(max, value));
	}

	/**
	 * Returns the smallest power of two that is not less than the value.
	 */
	public static int upperPow2(final int value) {
		// Values of 1 or less give 1. Example: 5 gives 8, and 8 stays 8.
		int pow2 = 1;
		while (pow2 < value) {
			pow2 <<= 1;
		}
		return pow2;
	}

	/**
	 * Makes the texture of a billboard style: the bitmap padded to power-of-two sides, and a
	 * quad of the given width (in units of Const.UNIT_SIZE, as Text sizes its quads) whose height
	 * keeps the bitmap's aspect.
	 */
	public static TextureInfo createTextureInfo(final Bitmap bitmap, final float size) {
		if (bitmap == null) {
			return null;
		}
		final int width = bitmap.getWidth();
		final int height = bitmap.getHeight();
		final int pow2Width = upperPow2(width);
		final int pow2Height = upperPow2(height);
		Bitmap texture = bitmap;
		// A bitmap whose sides are already powers of two is used as it is. Otherwise it is drawn
		// at the top-left of a transparent, larger bitmap.
		if (pow2Width != width || pow2Height != height) {
			texture = Bitmap.createBitmap(pow2Width, pow2Height, Bitmap.Config.ARGB_8888);
			new android.graphics.Canvas(texture).drawBitmap(bitmap, 0, 0, null);
		}
		// These are the bitmap's share of the padded texture. Example: 100x50 pads to 128x64, so u
		// = v = 0.78125.
		final float u = (float) width / pow2Width;
		final float v = (float) height / pow2Height;
		// The quad height keeps the bitmap's aspect: for 100x50 it is half the width.
		return new TextureInfo(texture, new float[] { 0, v, u, v, 0, 0, u, 0 }, size * Const.UNIT_SIZE, size * Const.UNIT_SIZE * height / width);
	}

	/**
	 * Uploads the bitmap and its halved mip levels into a new texture and returns its name.
	 */
	public static int buildMipmaps(final GL10 gl, final Bitmap bitmap) {
		final int[] textureIds = new int[1];
		gl.glGenTextures(1, textureIds, 0);
		gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIds[0]);
		// A mipmapping min filter needs every level down to 1x1, or GL treats the texture as
		// incomplete.
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR_MIPMAP_LINEAR);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
		Bitmap level = bitmap;
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		for (int i = 0;; i++) {
			GLUtils.texImage2D(GL10.GL_TEXTURE_2D, i, level, 0);
			// The break comes after the 1x1 upload, so the smallest level is always sent.
			if (width == 1 && height == 1) {
				break;
			}
			// Each side is clamped at 1, so non-square bitmaps also end at 1x1. Example: 8x2 gives
			// levels 8x2, 4x1, 2x1 and 1x1.
			width = Math.max(1, width / 2);
			height = Math.max(1, height / 2);
			final Bitmap next = Bitmap.createScaledBitmap(level, width, height, true);
			// Each level is scaled from the previous one and recycled once the next exists. The
			// caller's bitmap is never recycled.
			if (level != bitmap) {
				level.recycle();
			}
			level = next;
		}
		if (level != bitmap) {
			level.recycle();
		}
		return textureIds[0];
	}

	/**
	 * Decodes a hexadecimal string, two digits a byte.
	 */
	public static byte[] hexStringToByteArray(final String hex) {
		// An odd trailing digit is ignored; a non-hex pair throws NumberFormatException.
		final byte[] data = new byte[hex.length() / 2];
		for (int i = 0; i < data.length; i++) {
			// The cast wraps values above 127, so "ff" becomes -1.
			data[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return data;
	}
}
