package com.renvinor.geometry;

import com.renvinor.components.EdgeInfo;
import com.renvinor.components.ImmutableMapPos;
import com.renvinor.projections.Projection;
import com.renvinor.style.LineStyle;
import com.renvinor.style.StyleSet;
import com.renvinor.ui.Label;
import com.renvinor.utils.Const;
import com.vividsolutions.jts.geom.Envelope;

import java.util.LinkedList;
import java.util.List;

/**
 * A line element. Lines are represented by a set of control points.
 */
public class Line extends Geometry {

	private final List<ImmutableMapPos> mapPoses;
	private ImmutableMapPos labelPos;
	private ImmutableMapPos midPos;
	private final List<EdgeInfo> edgeInfos = new LinkedList<EdgeInfo>();

	/**
	 * Constructs a new line element object with given parameters.
	 * 
	 * @param mapPoses
	 *            A list of points on the line in base projection.
	 * @param userData
	 *            User custom data object. Can be null.
	 * @param lineStyle
	 *            Style that defines the appearance of the line.
	 * @param label
	 *            Label that defines the line label text and appearance. Set null if no label is needed.
	 */
	public Line(final List<ImmutableMapPos> mapPoses, final Label label,
			final LineStyle lineStyle, final Object userData) {
		this(mapPoses, label, new StyleSet<LineStyle>(lineStyle), userData);
	}

	/**
	 * Constructs a new line element object with given parameters.
	 * 
	 * @param mapPoses
	 *            A list of points on the line in base projection.
	 * @param userData
	 *            User custom data object. Can be null.
	 * @param styleSet
	 *            Styles that define the line appearance depending on zoom level.
	 * @param label
	 *            Label that defines the line label text and appearance. Set null if no label is needed.
	 */
	public Line(final List<ImmutableMapPos> mapPoses, final Label label, final StyleSet<LineStyle> styleSet,
			final Object userData) {
		super(label, styleSet, userData);
		if (mapPoses.size() < 2) {
			throw new RuntimeException("LineString requires at least 2 vertices!");
		}
		this.mapPoses = mapPoses;
		// Even count: midpoint of the two middle vertices, e.g. 4 points use indices 1 and 2 and
		// average them.
		if (mapPoses.size() % 2 == 0) {
			final int i = (mapPoses.size() / 2) - 1;
			final ImmutableMapPos p1 = mapPoses.get(i);
			final ImmutableMapPos p2 = mapPoses.get(i + 1);
			midPos = new ImmutableMapPos(p1.x + ((p2.x - p1.x) / 2.0f), p1.y + ((p2.y - p1.y) / 2.0f));
		} else {
			// Odd count: the middle vertex itself, e.g. index 2 of 5 points.
			final ImmutableMapPos mid = mapPoses.get(mapPoses.size() / 2);
			midPos = new ImmutableMapPos(mid.x, mid.y);
		}
	}

	@Override
	public void calculateInternalPos(final Projection projection) {
		labelPos = projection.toInternal(midPos.x, midPos.y);
		edgeInfos.clear();
		// Starting bounds of plus or minus 500000 assume internal coordinates lie inside that
		// range; points outside it leave the envelope clamped.
		float minX = Const.UNIT_SIZE;
		float minY = Const.UNIT_SIZE;
		float maxX = -Const.UNIT_SIZE;
		float maxY = -Const.UNIT_SIZE;
		ImmutableMapPos prevInternal = null;
		for (final ImmutableMapPos p : mapPoses) {
			final ImmutableMapPos internal = projection.toInternal(p.x, p.y);
			minX = Math.min(minX, internal.x);
			minY = Math.min(minY, internal.y);
			maxX = Math.max(maxX, internal.x);
			maxY = Math.max(maxY, internal.y);
			if (prevInternal != null) {
				// One edge per pair of consecutive vertices, in list order.
				edgeInfos.add(new EdgeInfo(prevInternal, internal));
			}
			prevInternal = internal;
		}
		// A trailing entry with a null end marks the last vertex; consumers of getEdgeInfo must
		// accept a null end point.
		edgeInfos.add(new EdgeInfo(prevInternal, null));
		// Envelope takes x1, x2, y1, y2, so the order here is minX, maxX, minY, maxY.
		envelope = new Envelope(minX, maxX, minY, maxY);
	}

	/**
	 * Returns the internal map position of the line label.
	 * 
	 * @return The internal map position of the line label.
	 */
	public ImmutableMapPos getLabelMapPos() {
		return labelPos;
	}

	/**
	 * Returns the edge info list of the line.
	 * 
	 * @return The edge info list of the line.
	 */
	public List<EdgeInfo> getEdgeInfo() {
		return edgeInfos;
	}
}
