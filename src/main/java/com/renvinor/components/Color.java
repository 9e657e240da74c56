package com.renvinor.components;

/**
 * Colour from an ARGB int, with its components in 0..1.
 */
public class Color {
	public final float r;
	public final float g;
	public final float b;
	public final float a;
	public final int colorInt;

	public Color(int colorInt) {
		this.colorInt = colorInt;
		// Unsigned shift, as alpha holds the sign bit. Example: 0xffff0000 gives a 1, r 1, g 0, b
		// 0.
		a = ((colorInt >>> 24) & 0xFF) / 255.0f;
		r = ((colorInt >> 16) & 0xFF) / 255.0f;
		g = ((colorInt >> 8) & 0xFF) / 255.0f;
		b = (colorInt & 0xFF) / 255.0f;
	}
}
