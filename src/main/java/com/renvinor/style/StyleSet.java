/*
 * Keeps styles keyed by zoom thresholds in a list sorted by ascending zoom, which starts with an
 * entry at zoom 0. setZoomStyle inserts or replaces entries while keeping that order, and
 * getZoomStyle returns the style of the last threshold not above the requested zoom.
 */
package com.renvinor.style;

import java.util.ArrayList;
import java.util.List;

/**
 * for object styles that can be different per zoom level
 */
public class StyleSet<T extends Style> {
	private List<ZoomStyle> zoomStyles = new ArrayList<ZoomStyle>();

	public class ZoomStyle {
		public final int zoom;
		public T style;

		public ZoomStyle(final int zoom, final T style) {
			super();
			this.zoom = zoom;
			this.style = style;
		}

	}

	public StyleSet() {
		// The zoom 0 entry has a null style, so zooms below the first added threshold yield null.
		this.zoomStyles.add(new ZoomStyle(0, null));
	}
	
	public StyleSet(final T style) {
		this.zoomStyles.add(new ZoomStyle(0, style));
	}

	public void setZoomStyle(final int zoom, final T style) {

		for (int i = 0; i < zoomStyles.size(); i++) {
			final ZoomStyle zs = zoomStyles.get(i);
			// Inserting before the first larger threshold keeps the list sorted; for example, with
			// thresholds 0 and 10, adding 5 inserts it at index 1.
			if (zoom < zs.zoom) {
				zoomStyles.add(i, new ZoomStyle(zoom, style));
				return;
			} else if (zoom == zs.zoom) {
				// An existing threshold only has its style replaced, so each zoom appears once.
				zs.style = style;
				return;
			}
		}
		zoomStyles.add(new ZoomStyle(zoom, style));
	}

	public T getZoomStyle(final int zoom) {
		if (zoomStyles.size() == 1) { // default
			return zoomStyles.get(0).style;
		}

		for (int i = 0; i < zoomStyles.size() - 1; i++) {
			final ZoomStyle zs = zoomStyles.get(i);
			// For example, with thresholds 0, 5 and 10, zoom 7 matches index 1 because 5 <= 7 <
			// 10, so the style set for 5 is returned.
			if (zoom >= zs.zoom && zoom < zoomStyles.get(i + 1).zoom) {
				return zs.style;
			}
		}
		// Zooms at or beyond the last threshold get its style.
		return zoomStyles.get(zoomStyles.size() - 1).style;
	}

	public T getFirstZoomStyle() {
		for (final ZoomStyle zs : zoomStyles) {
			// Returns the style of the lowest zoom that has one, or null when none has a style.
			if (zs != null && zs.style != null) {
				return zs.style;
			}
		}
		return null;
	}

	public int getFirstNonNullZoomStyleZoom() {
		for (final ZoomStyle zs : zoomStyles) {
			if (zs != null && zs.style != null) {
				return zs.zoom;
			}
		}
		// A result of -1 means that no entry has a style.
		return -1;
	}
}
