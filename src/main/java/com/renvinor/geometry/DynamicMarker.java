package com.renvinor.geometry;

import com.renvinor.components.ImmutableMapPos;
import com.renvinor.projections.Projection;
import com.renvinor.style.MarkerStyle;
import com.renvinor.style.StyleSet;
import com.renvinor.ui.Label;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Envelope;

/**
 * marker that has dynamic position, that can be updated directly through API calls.
 */
public class DynamicMarker extends Marker {

	/**
	 * Remembered from the last calculateInternalPos call so setMapPos can re-project right away;
	 * null until then.
	 */
	private Projection projection;
	/**
	 * Position in base projection; the inherited mapPos is never changed after construction, so
	 * this field holds the current position.
	 */
	private ImmutableMapPos currentMapPos;

	/**
	 * Constructs a new dynamically updated marker object with given parameters.
	 * 
	 * @param mapPos
	 *            The initial map position of the marker in base projection.
	 * @param userData
	 *            User custom data object. Can be null.
	 * @param markerStyle
	 *            Style that defines the marker appearance.
	 * @param label
	 *            Label that defines the marker label text and style. Set null if no label is needed.
	 */
	public DynamicMarker(final ImmutableMapPos mapPos, final Label label, final MarkerStyle markerStyle,
			final Object userData) {
		this(mapPos, label, new StyleSet<MarkerStyle>(markerStyle), userData);
	}

	/**
	 * Constructs a new dynamically updated marker object with given parameters.
	 * 
	 * @param mapPos
	 *            The initial map position of the marker in base projection.
	 * @param userData
	 *            User custom data object. Can be null.
	 * @param styleSet
	 *            Styles that define the marker appearance depending on zoom level.
	 * @param label
	 *            Label that defines the marker label text and style. Set null if no label is needed.
	 */
	public DynamicMarker(final ImmutableMapPos mapPos, final Label label, final StyleSet<MarkerStyle> styleSet,
			final Object userData) {
		super(mapPos, label, styleSet, userData);
		currentMapPos = mapPos;
	}

	/**
	 * Sets the position of the vector element.
	 * 
	 * @param mapPos
	 *            The new position of the vector element.
	 */
	public void setMapPos(final ImmutableMapPos mapPos) {
		// Before the first calculateInternalPos the projection is unknown; the new position is
		// only stored and projected later.
		currentMapPos = mapPos;
		if (projection != null) {
			internalPos = projection.toInternal(currentMapPos.x, currentMapPos.y);
			envelope = new Envelope(new Coordinate(internalPos.x, internalPos.y));
		}
	}

	@Override
	public void calculateInternalPos(final Projection projection) {
		this.projection = projection;
		internalPos = projection.toInternal(currentMapPos.x, currentMapPos.y);
		envelope = new Envelope(new Coordinate(internalPos.x, internalPos.y));
	}
}
