package com.renvinor.geometry;

import com.renvinor.components.ImmutableMapPos;
import com.renvinor.projections.Projection;
import com.renvinor.style.PointStyle;
import com.renvinor.style.StyleSet;
import com.renvinor.ui.Label;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Envelope;

/**
 * A point element. Points are represented by a single coordinate pair.
 */
public class Point extends Geometry {

	private ImmutableMapPos mapPos;
	private ImmutableMapPos internalPos;

	/**
	 * Constructs a new point element object with given parameters.
	 * 
	 * @param mapPos
	 *            The map position of the point.
	 * @param style
	 *            Style that defines the point appearance.
	 * @param userData
	 *            User custom data object. Can be null.
	 * @param label
	 *            Label that defines the point label text and appearance. Set null if no label is needed.
	 */
	public Point(final ImmutableMapPos mapPos, final Label label, final PointStyle style, final Object userData) {
		this(mapPos, label, new StyleSet<PointStyle>(style), userData);
	}

	/**
	 * Constructs a new point element object with given parameters.
	 * 
	 * @param mapPos
	 *            The map position of the point.
	 * @param styleSet
	 *            Styles that define the point appearance depending on zoom level.
	 * @param userData
	 *            User custom data object. Can be null.
	 * @param label
	 *            Label that defines the point label text and appearance. Set null if no label is needed.
	 */
	public Point(final ImmutableMapPos mapPos, final Label label, final StyleSet<PointStyle> styleSet,
			final Object userData) {
		super(label, styleSet, userData);
		this.mapPos = mapPos;
	}

	/**
	 * Returns the internal map position of the point.
	 * 
	 * @return The internal map position of the point.
	 */
	public ImmutableMapPos getMapPos() {
		// Returns the projected position, null before calculateInternalPos.
		return internalPos;
	}

	@Override
	public void calculateInternalPos(final Projection projection) {
		internalPos = projection.toInternal(mapPos.x, mapPos.y);
		// Zero-area envelope around the single projected point.
		envelope = new Envelope(new Coordinate(internalPos.x, internalPos.y));
	}
}
