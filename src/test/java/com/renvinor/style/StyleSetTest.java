/*
 * Checks how StyleSet picks a style for a zoom. A style set at one zoom applies from that zoom up
 * to the next threshold, and the constructor's style covers zooms below the lowest threshold.
 * Without a constructor style, those zooms get null, and -1 is reported as the first non-null
 * zoom.
 */
package com.renvinor.style;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class StyleSetTest {

	/**
	 * The tests tell styles apart only by identity through assertSame, so they rely on each call
	 * returning a distinct object.
	 */
	private static PolygonStyle style() {
		return PolygonStyle.builder().build();
	}

	@Test
	public void eachZoomUsesTheStyleOfTheHighestThresholdNotAboveIt() {
		final PolygonStyle a = style(), b = style(), c = style(), d = style();
		final StyleSet<PolygonStyle> set = new StyleSet<PolygonStyle>(a);
		set.setZoomStyle(10, b);
		set.setZoomStyle(5, c);
		// Thresholds 10 and 5 are set out of order. Zoom 4 lies below both, so it gets the
		// constructor's style a, and zoom 9 gets c from threshold 5.
		assertSame(a, set.getZoomStyle(0));
		assertSame(a, set.getZoomStyle(4));
		assertSame(c, set.getZoomStyle(5));
		assertSame(c, set.getZoomStyle(9));
		assertSame(b, set.getZoomStyle(10));
		assertSame(b, set.getZoomStyle(18));
		// an existing threshold is replaced, not duplicated
		set.setZoomStyle(5, d);
		assertSame(d, set.getZoomStyle(7));
		assertSame(b, set.getZoomStyle(10));
	}

	@Test
	public void emptySetHasNoStyleBelowItsFirstThreshold() {
		final PolygonStyle a = style();
		final StyleSet<PolygonStyle> set = new StyleSet<PolygonStyle>();
		assertNull(set.getZoomStyle(12));
		assertEquals(-1, set.getFirstNonNullZoomStyleZoom());
		set.setZoomStyle(8, a);
		assertNull(set.getZoomStyle(7));
		assertSame(a, set.getZoomStyle(8));
		assertSame(a, set.getFirstZoomStyle());
		assertEquals(8, set.getFirstNonNullZoomStyleZoom());
	}
}
