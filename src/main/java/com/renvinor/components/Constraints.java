/*
 * Keeps the zoom range, tilt range and map bounds a map may use, and clamps each new value into
 * fixed limits. Tilt is stored in degrees and radians together. Bounds are stored both as given
 * and as converted into internal coordinates through the base layer's projection. The internal
 * bounds fall back to the full ±UNIT_SIZE extent whenever no bounds are set.
 */
package com.renvinor.components;

import com.renvinor.projections.Projection;
import com.renvinor.utils.Const;
import com.renvinor.utils.Utils;

public class Constraints {
	public static final Range DEFAULT_ZOOM_RANGE = new Range(0.0f, Const.MAX_SUPPORTED_ZOOM_LEVEL);
	public static final Range DEFAULT_TILT_RANGE = new Range(30.0f, 90.0f);
	/**
	 * Null here means the map has no bounds, and setMapBounds treats null as the full extent.
	 */
	public static final Bounds DEFAULT_BOUNDS = null;
	private static final Bounds maxBounds = new Bounds(-Const.UNIT_SIZE, Const.UNIT_SIZE, Const.UNIT_SIZE, -Const.UNIT_SIZE);
	private Components components;
	private Range zoomRange = DEFAULT_ZOOM_RANGE;
	private Range tiltRange;
	private Range tiltRangeRad;
	private Bounds mapBounds = null;
	private Bounds mapBoundsInternal = maxBounds;
	private boolean rotatable = true;

	public Constraints(Components components) {
		this.components = components;
		setTiltRange(DEFAULT_TILT_RANGE);
	}

	public Range getTiltRange() {
		return tiltRange;
	}

	public Range getTiltRangeRad() {
		return tiltRangeRad;
	}

	/**
	 * Each end is clamped into 30..90 on its own, so (10, 100) becomes (30, 90); min and max are
	 * not reordered.
	 */
	public void setTiltRange(final Range tiltRange) {
		final float min = Utils.toRange(tiltRange.min, Constraints.DEFAULT_TILT_RANGE.min, Constraints.DEFAULT_TILT_RANGE.max);
		final float max = Utils.toRange(tiltRange.max, Constraints.DEFAULT_TILT_RANGE.min, Constraints.DEFAULT_TILT_RANGE.max);
		this.tiltRange = new Range(min, max);
		// The degrees are also stored as radians, with DEG_TO_RAD being pi/180, so 90 gives about
		// 1.5708.
		this.tiltRangeRad = new Range(min * Const.DEG_TO_RAD,
				max * Const.DEG_TO_RAD);
	}

	public Range getZoomRange() {
		return zoomRange;
	}

	/**
	 * Uses the same clamping against the default zoom range, so a requested minimum of -2 becomes
	 * 0.
	 */
	public void setZoomRange(final Range zoomRange) {
		final float min = Utils.toRange(zoomRange.min, Constraints.DEFAULT_ZOOM_RANGE.min, Constraints.DEFAULT_ZOOM_RANGE.max);
		final float max = Utils.toRange(zoomRange.max, Constraints.DEFAULT_ZOOM_RANGE.min, Constraints.DEFAULT_ZOOM_RANGE.max);
		this.zoomRange = new Range(min, max);
	}

	public Bounds getMapBounds() {
		return mapBounds;
	}

	public Bounds getMapBoundsInternal() {
		return mapBoundsInternal;
	}

	/**
	 * The getter returns the bounds exactly as passed, while the internal copy is projected and
	 * clamped. A non-null value needs a base layer in components.layers.
	 */
	public void setMapBounds(final Bounds mapBounds) {
		this.mapBounds = mapBounds;
		if (mapBounds == null) {
			this.mapBoundsInternal = maxBounds;
		} else {
			final Projection baseProjection = this.components.layers.getBaseLayer().getProjection();
			ImmutableMapPos min = baseProjection.toInternal(mapBounds.left, mapBounds.top);
			ImmutableMapPos max = baseProjection.toInternal(mapBounds.right, mapBounds.bottom);
			// Each projected coordinate is clamped into -UNIT_SIZE..UNIT_SIZE, so the internal
			// bounds never extend past the full extent.
			final float minX = Utils.toRange(min.x, -Const.UNIT_SIZE, Const.UNIT_SIZE);
			final float minY = Utils.toRange(min.y, -Const.UNIT_SIZE, Const.UNIT_SIZE);
			final float maxX = Utils.toRange(max.x, -Const.UNIT_SIZE, Const.UNIT_SIZE);
			final float maxY = Utils.toRange(max.y, -Const.UNIT_SIZE, Const.UNIT_SIZE);
			this.mapBoundsInternal = new Bounds(minX, minY, maxX, maxY);
		}
	}

	public boolean isRotatable() {
		return rotatable;
	}

	public void setRotatable(final boolean rotatable) {
		this.rotatable = rotatable;
	}
}
