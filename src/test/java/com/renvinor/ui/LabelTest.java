/*
 * Checks the bitmaps behind marker labels and map text. DefaultLabel's bubble size is compared
 * with Android text bounds of its title and description. A Text element must rebuild its texture
 * when the active zoom style changes. assertTexture holds both to one rule: the bitmap is the
 * smallest power of two covering the used size on each axis, and the texture coordinates crop to
 * that used part.
 */
package com.renvinor.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;

import com.renvinor.components.ImmutableMapPos;
import com.renvinor.components.TextureInfo;
import com.renvinor.geometry.Text;
import com.renvinor.style.StyleSet;
import com.renvinor.style.TextStyle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LabelTest {

	/**
	 * The expected sizes assume the label draws its lines in this family, style and size, so the
	 * bounds are measured with them.
	 */
	private static Rect bounds(final String s, final int style, final int size) {
		final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setTypeface(Typeface.create("Arial", style));
		paint.setTextSize(size);
		final Rect rect = new Rect();
		paint.getTextBounds(s, 0, s.length(), rect);
		return rect;
	}

	/**
	 * Smallest power of two not below the value's integer part: 37.6 becomes 37 and gives 64,
	 * while 32 stays 32 and anything up to 1 gives 1.
	 */
	private static int pow2(final float value) {
		int p = 1;
		while (p < (int) value) {
			p <<= 1;
		}
		return p;
	}

	/** Checks the bitmap is the power-of-two cover of the quad and the texture coordinates crop it. */
	private static void assertTexture(final TextureInfo info, final float usedWidth, final float usedHeight) {
		final int w = pow2(usedWidth), h = pow2(usedHeight);
		assertEquals(w, info.bitmap.getWidth());
		assertEquals(h, info.bitmap.getHeight());
		// s and t are the fractions of the bitmap the quad uses, so the expected coordinates never
		// reach the padding past them.
		final float s = usedWidth / w, t = usedHeight / h;
		final float[] coords = new float[8];
		info.texBuf.get(coords);
		// The get advanced the buffer, so it is rewound for later readers of texBuf.
		info.texBuf.position(0);
		assertArrayEquals(new float[] { 0, t, s, t, 0, 0, s, 0 }, coords, 1e-6f);
	}

	@Test
	public void defaultLabelIsABubbleWithPaddingAndTail() {
		final Rect title = bounds("Tallinn", Typeface.BOLD, 19);
		TextureInfo info = new DefaultLabel("Tallinn").drawMarkerLabel();
		// 12 px padding per side, plus the 15 px tail less its 2 px border
		assertEquals(title.width() + 24, info.width, 0);
		assertEquals(title.height() + 24 + 13, info.height, 0);
		assertTexture(info, info.width, info.height);

		final Rect description = bounds("capital of Estonia, a longer line", Typeface.NORMAL, 16);
		info = new DefaultLabel("Tallinn", "capital of Estonia, a longer line").drawMarkerLabel();
		assertEquals(Math.max(title.width(), description.width()) + 24, info.width, 0);
		// With a description the height adds both lines plus 30 rather than 24, 6 px more than the
		// single-line padding.
		assertEquals(title.height() + description.height() + 30 + 13, info.height, 0);
		assertTexture(info, info.width, info.height);
	}

	@Test
	public void textBitmapIsRebuiltWhenFontSizeOrColourChanges() {
		final TextStyle black = TextStyle.builder().build();
		final StyleSet<TextStyle> set = new StyleSet<TextStyle>();
		set.setZoomStyle(3, black);
		set.setZoomStyle(5, TextStyle.builder().setColor(0xffff0000).build());
		set.setZoomStyle(10, TextStyle.builder().setSize(20).build());
		// Thresholds are 3, 5 and 10 with no default style, so zoom 0 has no style and no bitmap.
		final Text text = new Text(new ImmutableMapPos(0, 0), "Tartu", set, null);

		text.setActiveStyle(0);
		text.createBitmap();
		assertNull("no style at zoom 0", text.textureInfo);

		text.setActiveStyle(3);
		text.createBitmap();
		final TextureInfo first = text.textureInfo;
		final Paint paint = new Paint();
		paint.setTypeface(black.font);
		// The expected bitmap is measured at size 32 with the default style's font, the size the
		// default TextStyle is expected to draw at.
		paint.setTextSize(32);
		final Paint.FontMetrics metrics = paint.getFontMetrics();
		// 2 px margin per side for the outline
		final float width = paint.measureText("Tartu") + 4;
		final float height = -metrics.ascent + metrics.descent + 4;
		assertTexture(first, width, height);
		assertEquals(width * 3000, first.width, 1e-2f);
		assertEquals(height * 3000, first.height, 1e-2f);

		text.setActiveStyle(5);
		text.createBitmap();
		final TextureInfo red = text.textureInfo;
		assertNotSame("a colour change rebuilds the bitmap", first, red);
		text.setActiveStyle(10);
		text.createBitmap();
		final TextureInfo smaller = text.textureInfo;
		assertNotSame(red, smaller);
		// Building again with the same style keeps the same TextureInfo. After isNowVisible, the
		// next createBitmap must produce a new one.
		text.createBitmap();
		assertSame(smaller, text.textureInfo);
		text.isNowVisible();
		text.createBitmap();
		assertNotSame(smaller, text.textureInfo);
	}
}
