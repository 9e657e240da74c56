package com.renvinor.geometry;

import com.renvinor.components.ImmutableMapPos;
import com.renvinor.projections.Projection;
import com.renvinor.style.MarkerStyle;
import com.renvinor.style.StyleSet;
import com.renvinor.ui.Label;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Envelope;

/**
 * Marker element is a point element with fixed, user defined map position.
 */
public class Marker extends VectorElement {

	/**
	 * Position in base projection; internalPos is derived from it.
	 */
	private ImmutableMapPos mapPos;
	/**
	 * Protected so subclasses can re-project the position themselves.
	 */
	protected ImmutableMapPos internalPos;

	/**
	 * Constructs a new marker object with given parameters.
	 * 
	 * @param mapPos
	 *            The map position of the marker in base projection.
	 * @param userData
	 *            User custom data object. Can be null.
	 * @param markerStyle
	 *            Style that defines the marker appearance.
	 * @param label
	 *            Label that defines the marker label text and style. Set null if no label is needed.
	 */
	public Marker(final ImmutableMapPos mapPos, final Label label, final MarkerStyle markerStyle, final Object userData) {
		this(mapPos, label, new StyleSet<MarkerStyle>(markerStyle), userData);
	}

	/**
	 * Constructs a new marker object with given parameters.
	 * 
	 * @param mapPos
	 *            The map position of the marker in base projection.
	 * @param userData
	 *            User custom data object. Can be null.
	 * @param styleSet
	 *            Styles that define the marker appearance depending on zoom level.
	 * @param label
	 *            Label that defines the marker label text and style. Set null if no label is needed.
	 */
	public Marker(final ImmutableMapPos mapPos, final Label label, final StyleSet<MarkerStyle> styleSet,
			final Object userData) {
		super(label, styleSet, userData);
		this.mapPos = mapPos;
	}

	/**
	 * Returns the internal (projected) position, not the one given to the constructor; null before
	 * calculateInternalPos.
	 */
	public ImmutableMapPos getMapPos() {
		return internalPos;
	}

	@Override
	public void calculateInternalPos(final Projection projection) {
		internalPos = projection.toInternal(mapPos.x, mapPos.y);
		// A single-coordinate envelope: the marker has zero area for spatial queries.
		envelope = new Envelope(new Coordinate(internalPos.x, internalPos.y));
	}
}
