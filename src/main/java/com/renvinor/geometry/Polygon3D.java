package com.renvinor.geometry;

import com.renvinor.components.Color;
import com.renvinor.components.ImmutableMapPos;
import com.renvinor.projections.Projection;
import com.renvinor.style.Polygon3DStyle;
import com.renvinor.style.StyleSet;
import com.renvinor.ui.Label;
import com.renvinor.utils.Const;
import com.vividsolutions.jts.geom.Envelope;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.poly2tri.Poly2Tri;
import org.poly2tri.geometry.polygon.PolygonPoint;
import org.poly2tri.triangulation.TriangulationPoint;
import org.poly2tri.triangulation.delaunay.DelaunayTriangle;

/**
 * A polygon element that is extruded to 3D from a 2D base. Polygon3D is always extruded upwards
 * from the 2D base along the Z axis.
 */
public class Polygon3D extends VectorElement {

	private final List<ImmutableMapPos> mapPoses;
	private final List<List<ImmutableMapPos>> mapPosesHoles;
	private ImmutableMapPos labelPos;
	private FloatBuffer vertexBuffer;
	private FloatBuffer colorBuffer;
	private ImmutableMapPos centroid;
	private final Color color;
	private final float height;

	/**
	 * Creates Polygon3D from given parameters.
	 *
	 * @param polygonBasePoses Polygon border
	 * @param polygonBaseHolePoses Polygon holes
	 * @param polygonHeight height of 3D element
	 * @param userData associated user data
	 * @param label text label
	 * @param polygon3DStyle style of polygon face
	 */
	public Polygon3D(final ArrayList<ImmutableMapPos> polygonBasePoses,
			final ArrayList<List<ImmutableMapPos>> polygonBaseHolePoses,
			final float polygonHeight, final Label label,
			final Polygon3DStyle polygon3DStyle, final Object userData) {
		this(polygonBasePoses, polygonBaseHolePoses, polygonHeight, label,
				new StyleSet<Polygon3DStyle>(polygon3DStyle), userData);
	}

	/**
	 * Creates Polygon3D from given parameters.
	 *
	 * @param polygonBasePoses Polygon border
	 * @param polygonBaseHolePoses Polygon holes
	 * @param polygonHeight height of 3D element
	 * @param userData associated user data
	 * @param label text label
	 * @param polygon3DStyleSet styles of polygon face
	 */
	public Polygon3D(final ArrayList<ImmutableMapPos> polygonBasePoses,
			final ArrayList<List<ImmutableMapPos>> polygonBaseHolePoses,
			final float polygonHeight, final Label label,
			final StyleSet<Polygon3DStyle> polygon3DStyleSet, final Object userData) {
		super(label, polygon3DStyleSet, userData);
		if (polygonBasePoses.size() < 3) {
			throw new RuntimeException("Polygon3D requires at least 3 vertices!");
		}
		// Colour comes only from the first zoom style; other styles in the set do not affect the
		// built buffers.
		this.color = polygon3DStyleSet.getFirstZoomStyle().color;
		this.height = polygonHeight;
		this.mapPoses = polygonBasePoses;
		this.mapPosesHoles = polygonBaseHolePoses;

		// label position is the average of the base vertices, raised to the polygon height
		float cx = 0;
		float cy = 0;
		for (final ImmutableMapPos p : polygonBasePoses) {
			cx += p.x;
			cy += p.y;
		}
		centroid = new ImmutableMapPos(cx / polygonBasePoses.size(), cy / polygonBasePoses.size(), polygonHeight);
	}

	@Override
	public void calculateInternalPos(final Projection projection) {
		labelPos = projection.toInternal(centroid.x, centroid.y);

		float minX = Const.UNIT_SIZE;
		float minY = Const.UNIT_SIZE;
		float maxX = -Const.UNIT_SIZE;
		float maxY = -Const.UNIT_SIZE;
		final ImmutableMapPos light = Const.LIGHT_DIR;
		ImmutableMapPos prevInternal = null;
		final List<PolygonPoint> linpoly = new LinkedList<PolygonPoint>();
		// 6 vertices (two triangles) of 3 floats per wall segment, one segment per base vertex
		// including the closing one.
		final float v[] = new float[mapPoses.size() * 3 * 6];
		final float c[] = new float[mapPoses.size() * 4 * 6];
		// Loops one past the end so the last step builds the wall from the last vertex back to the
		// first.
		for (int i = 0; i <= mapPoses.size(); i++) {
			final ImmutableMapPos internal;
			if (i < mapPoses.size()) {
				final ImmutableMapPos p = mapPoses.get(i);
				internal = projection.toInternal(p.x, p.y);
				minX = Math.min(minX, internal.x);
				minY = Math.min(minY, internal.y);
				maxX = Math.max(maxX, internal.x);
				maxY = Math.max(maxY, internal.y);
				linpoly.add(new PolygonPoint(internal.x, internal.y));
			} else {
				internal = new ImmutableMapPos((float) linpoly.get(0).getX(), (float) linpoly.get(0).getY());
			}
			if (prevInternal != null) {
				// 18 floats per wall quad; e.g. the segment ending at i = 2 starts at 18.
				final int offset = (i - 1) * 18;
				v[offset + 0] = prevInternal.x;
				v[offset + 1] = prevInternal.y;
				// z = 1 marks the top of the wall, z = 0 the bottom; height is applied elsewhere.
				v[offset + 2] = 1;
				v[offset + 6] = prevInternal.x;
				v[offset + 7] = prevInternal.y;
				v[offset + 8] = 0;
				v[offset + 3] = internal.x;
				v[offset + 4] = internal.y;
				v[offset + 5] = 0;
				v[offset + 9] = internal.x;
				v[offset + 10] = internal.y;
				v[offset + 11] = 1;
				v[offset + 15] = prevInternal.x;
				v[offset + 16] = prevInternal.y;
				v[offset + 17] = 1;
				v[offset + 12] = internal.x;
				v[offset + 13] = internal.y;
				v[offset + 14] = 0;

				final float nx = internal.x - prevInternal.x;
				final float ny = internal.y - prevInternal.y;
				final float len = (float) Math.sqrt(nx * nx + ny * ny);
				// Unit normal of the wall in the xy plane, perpendicular to the edge; a
				// zero-length edge from duplicate points divides by zero.
				final float nx2 = ny / len;
				final float ny2 = -nx / len;

				// Maps the light dot product into a 0.45 to 1.0 brightness range for the side
				// walls.
				final float nlight = 0.55f * (-(light.x * nx2 + light.y * ny2 - 1) / 2.0f) + 0.45f;
				final float sr = color.r * nlight;
				final float sg = color.g * nlight;
				final float sb = color.b * nlight;
				final float sa = color.a;
				// 24 floats per wall: 6 vertices with 4 colour channels each.
				final int cindex = (i - 1) * 24;
				for (int j = 0; j < 6; j++) {
					c[cindex + j * 4 + 0] = sr;
					c[cindex + j * 4 + 1] = sg;
					c[cindex + j * 4 + 2] = sb;
					c[cindex + j * 4 + 3] = sa;
				}
			}
			prevInternal = internal;
		}

		final org.poly2tri.geometry.polygon.Polygon linRing = new org.poly2tri.geometry.polygon.Polygon(linpoly);
		if (mapPosesHoles != null) {
			for (final List<ImmutableMapPos> hole : mapPosesHoles) {
				final List<PolygonPoint> linpolyHole = new LinkedList<PolygonPoint>();
				for (int j = 0; j <= hole.size(); j++) {
					if (j < hole.size()) {
						final ImmutableMapPos p = hole.get(j);
						final ImmutableMapPos internal2 = projection.toInternal(p.x, p.y);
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
		Poly2Tri.triangulate(linRing);
		final List<DelaunayTriangle> triangles = linRing.getTriangles();
		// Room for roof triangles plus all wall floats, 4 bytes per float.
		final ByteBuffer bb = ByteBuffer.allocateDirect(((triangles.size() * 3 * 3 + v.length) << 5) / 8);
		bb.order(ByteOrder.nativeOrder());
		vertexBuffer = bb.asFloatBuffer();
		final ByteBuffer bb2 = ByteBuffer.allocateDirect(((triangles.size() * 3 * 4 + c.length) << 5) / 8);
		bb2.order(ByteOrder.nativeOrder());
		colorBuffer = bb2.asFloatBuffer();
		// Roof shading uses the same 0.45 to 1.0 mapping, based on the light's z component.
		float l2 = -(light.z - 1.0f) / 2.0f;
		l2 = l2 * 0.55f + 0.45f;
		for (final DelaunayTriangle triangle : triangles) {
			for (final TriangulationPoint p : triangle.points) {
				vertexBuffer.put((float) p.getX());
				vertexBuffer.put((float) p.getY());
				// Roof triangles sit at z = 1, the top of the walls.
				vertexBuffer.put(1);
			}
			for (int i = 0; i < 3; i++) {
				colorBuffer.put(color.r * l2);
				colorBuffer.put(color.g * l2);
				colorBuffer.put(color.b * l2);
				colorBuffer.put(color.a);
			}
		}
		// Walls follow the roof in both buffers, so vertex and colour entries stay aligned by
		// index.
		vertexBuffer.put(v);
		colorBuffer.put(c);
		vertexBuffer.position(0);
		colorBuffer.position(0);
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
	 * Returns the vertex buffer of the polygon.
	 * 
	 * @return The vertex buffer of the polygon.
	 */
	public FloatBuffer getVertBuf() {
		return vertexBuffer;
	}

	/**
	 * Returns the color buffer of the polygon.
	 * 
	 * @return The color buffer of the polygon.
	 */
	public FloatBuffer getColorBuf() {
		return colorBuffer;
	}

	/**
	 * Returns the extrusion height of the 3D polygon.
	 * 
	 * @return The extrusion height of the 3D polygon.
	 */
	public float getHeight() {
		return height;
	}
}
