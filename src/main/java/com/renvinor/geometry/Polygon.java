package com.renvinor.geometry;

import com.renvinor.components.EdgeInfo;
import com.renvinor.components.ImmutableMapPos;
import com.renvinor.projections.Projection;
import com.renvinor.style.PolygonStyle;
import com.renvinor.style.StyleSet;
import com.renvinor.ui.Label;
import com.renvinor.utils.Const;
import com.vividsolutions.jts.geom.Envelope;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.LinkedList;
import java.util.List;

import org.poly2tri.Poly2Tri;
import org.poly2tri.geometry.polygon.PolygonPoint;
import org.poly2tri.triangulation.TriangulationPoint;
import org.poly2tri.triangulation.delaunay.DelaunayTriangle;

/**
 * A closed polygon element. Polygons contain an exterior ring and 0 or more interior rings.
 */
public class Polygon extends Geometry {

	private final List<ImmutableMapPos> mapPoses;
	private final List<List<ImmutableMapPos>> mapPosesHoles;
	private ImmutableMapPos labelPos;
	private FloatBuffer vertexBuffer;
	private ImmutableMapPos centroid;
	private final List<EdgeInfo> edgeInfos = new LinkedList<EdgeInfo>();

	/**
	 * Constructs a new polygon object with given parameters.
	 * 
	 * @param mapPoses
	 *            A list of points on the polygon boundary in base projection.
	 * @param label
	 *            Label that defines the polygon label text and appearance. Set null if no label is needed.
	 * @param polygonStyle
	 *            Style that defines the appearance of the polygon.
	 * @param userData
	 *            User custom data object. Can be null.
	 */
	public Polygon(final List<ImmutableMapPos> mapPoses, final Label label, final PolygonStyle polygonStyle,
			final Object userData) {
		// No holes; calculateInternalPos skips hole processing when mapPosesHoles is null.
		this(mapPoses, null, label, new StyleSet<PolygonStyle>(polygonStyle), userData);
	}

	/**
	 * Constructs a new polygon object with given parameters.
	 * 
	 * @param mapPoses
	 *            A list of points on the polygon boundary in base projection.
	 * @param label
	 *            Label that defines the polygon label text and appearance. Set null if no label is needed.
	 * @param styleSet
	 *            Style that defines the appearance of the polygon.
	 * @param userData
	 *            User custom data object. Can be null.
	 */
	public Polygon(final List<ImmutableMapPos> mapPoses, final Label label, final StyleSet<PolygonStyle> styleSet,
			final Object userData) {
		this(mapPoses, null, label, styleSet, userData);
	}

	/**
	 * Constructs a new polygon object with given parameters.
	 * 
	 * @param mapPoses
	 *            A list of points on the polygon outer boundary in base projection.
	 * @param mapPosesHoles
	 *            A list of hole boundaries in polygon. Each hole is represented as a list of points.
	 * @param label
	 *            Label that defines the polygon label text and appearance. Set null if no label is needed.
	 * @param polygonStyle
	 *            Style that defines the appearance of the polygon.
	 * @param userData
	 *            User custom data object. Can be null.
	 */
	public Polygon(final List<ImmutableMapPos> mapPoses, final List<List<ImmutableMapPos>> mapPosesHoles,
			final Label label, final PolygonStyle polygonStyle, final Object userData) {
		this(mapPoses, mapPosesHoles, label, new StyleSet<PolygonStyle>(polygonStyle), userData);
	}

	/**
	 * Constructs a new polygon object with given parameters.
	 * 
	 * @param mapPoses
	 *            A list of points on the polygon outer boundary in base projection.
	 * @param mapPosesHoles
	 *            A list of hole boundaries in polygon. Each hole is represented as a list of points.
	 * @param label
	 *            Label that defines the polygon label text and appearance. Set null if no label is needed.
	 * @param styleSet
	 *            Style that defines the appearance of the polygon at different zoom levels.
	 * @param userData
	 *            User custom data object. Can be null.
	 */
	public Polygon(final List<ImmutableMapPos> mapPoses, final List<List<ImmutableMapPos>> mapPosesHoles,
			final Label label, final StyleSet<PolygonStyle> styleSet, final Object userData) {
		super(label, styleSet, userData);
		if (mapPoses.size() < 3) {
			throw new RuntimeException("Polygon requires at least 3 vertices!");
		}
		this.mapPoses = mapPoses;
		this.mapPosesHoles = mapPosesHoles;

		// label position is the average of the outer boundary vertices
		float cx = 0;
		float cy = 0;
		for (final ImmutableMapPos p : mapPoses) {
			cx += p.x;
			cy += p.y;
		}
		// Division is safe as the constructor requires at least 3 vertices.
		centroid = new ImmutableMapPos(cx / mapPoses.size(), cy / mapPoses.size(), 0);
	}

	@Override
	public void calculateInternalPos(final Projection projection) {
		// The centroid is taken in base projection and then projected, not averaged after
		// projection.
		labelPos = projection.toInternal(centroid.x, centroid.y);
		edgeInfos.clear();

		float minX = Const.UNIT_SIZE;
		float minY = Const.UNIT_SIZE;
		float maxX = -Const.UNIT_SIZE;
		float maxY = -Const.UNIT_SIZE;
		final List<PolygonPoint> linpoly = new LinkedList<PolygonPoint>();
		ImmutableMapPos prevInternal = null;

		for (final ImmutableMapPos p : mapPoses) {
			final ImmutableMapPos internal = projection.toInternal(p.x, p.y);
			minX = Math.min(minX, internal.x);
			minY = Math.min(minY, internal.y);
			maxX = Math.max(maxX, internal.x);
			maxY = Math.max(maxY, internal.y);
			linpoly.add(new PolygonPoint(internal.x, internal.y));
			if (prevInternal != null) {
				edgeInfos.add(new EdgeInfo(prevInternal, internal));
			}
			prevInternal = internal;
		}
		// Closing edge from the last vertex back to the first, so the ring is closed without
		// repeating the first point in the input.
		final ImmutableMapPos internal = new ImmutableMapPos((float) linpoly.get(0).getX(), (float) linpoly.get(0).getY());
		edgeInfos.add(new EdgeInfo(prevInternal, internal));
		final org.poly2tri.geometry.polygon.Polygon linRing = new org.poly2tri.geometry.polygon.Polygon(linpoly);
		if (mapPosesHoles != null) {
			for (final List<ImmutableMapPos> hole : mapPosesHoles) {
				final List<PolygonPoint> linpolyHole = new LinkedList<PolygonPoint>();
				// Loops one past the end, but the extra step creates an unused value; each hole
				// only contributes its own points.
				for (int j = 0; j <= hole.size(); j++) {
					if (j < hole.size()) {
						final ImmutableMapPos p = hole.get(j);
						final ImmutableMapPos internal2 = projection.toInternal(p.x, p.y);
						// Hole points also widen the envelope.
						minX = Math.min(minX, internal2.x);
						minY = Math.min(minY, internal2.y);
						maxX = Math.max(maxX, internal2.x);
						maxY = Math.max(maxY, internal2.y);
						linpolyHole.add(new PolygonPoint(internal2.x, internal2.y));
					} else {
						final ImmutableMapPos internal2 = new ImmutableMapPos((float) linpoly.get(0).getX(),
								(float) linpoly.get(0).getY());
					}
				}
				final org.poly2tri.geometry.polygon.Polygon linRingHole = new org.poly2tri.geometry.polygon.Polygon(linpolyHole);
				linRing.addHole(linRingHole);
			}
		}
		// Triangulates the outer ring minus all holes into the fill mesh.
		Poly2Tri.triangulate(linRing);
		final List<DelaunayTriangle> triangles = linRing.getTriangles();
		// 3 vertices of 3 floats per triangle, 32 bits each, divided by 8 for bytes; e.g. 2
		// triangles give 72 bytes.
		final ByteBuffer bb = ByteBuffer.allocateDirect(((triangles.size() * 3 * 3) << 5) / 8);
		// Native order, since the buffer is read directly by the renderer.
		bb.order(ByteOrder.nativeOrder());
		vertexBuffer = bb.asFloatBuffer();
		for (final DelaunayTriangle triangle : triangles) {
			for (final TriangulationPoint p : triangle.points) {
				vertexBuffer.put((float) p.getX());
				vertexBuffer.put((float) p.getY());
				// Fill vertices all lie at z = 0.
				vertexBuffer.put(0);
			}
		}
		// Rewinds so readers start from the first vertex.
		vertexBuffer.position(0);
		envelope = new Envelope(minX, maxX, minY, maxY);
	}

	/**
	 * Returns the internal map position of the polygon label.
	 * 
	 * @return The internal map position of the polygon label.
	 */
	public ImmutableMapPos getLabelMapPos() {
		return labelPos;
	}

	/**
	 * Returns the polygon vertex buffer. Used internally for rendering.
	 * 
	 * @return The polygon vertex buffer.
	 */
	public FloatBuffer getVertBuf() {
		return vertexBuffer;
	}

	/**
	 * Returns the edge info list of the polygon.
	 * 
	 * @return the edge info list of the polygon.
	 */
	public List<EdgeInfo> getEdgeInfo() {
		return edgeInfos;
	}
}
