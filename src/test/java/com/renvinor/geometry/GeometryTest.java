/*
 * Checks how each geometry converts its map positions to internal coordinates with EPSG4326, and
 * what it derives from them: envelopes, label positions, per-edge info for lines and polygon
 * outlines, and triangle and colour buffers for flat and extruded polygons. Each test builds a
 * geometry, calls calculateInternalPos (or adds it to a layer), and compares the results within
 * EPS, with helpers reading raw floats out of the vertex and colour buffers. Coordinates are
 * multiples of 36 and 18 degrees, so every expected value is a round number of internal units.
 */
package com.renvinor.geometry;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.renvinor.components.EdgeInfo;
import com.renvinor.components.ImmutableMapPos;
import com.renvinor.projections.EPSG4326;
import com.renvinor.projections.Projection;
import com.renvinor.style.LineStyle;
import com.renvinor.style.MarkerStyle;
import com.renvinor.style.PointStyle;
import com.renvinor.style.Polygon3DStyle;
import com.renvinor.style.PolygonStyle;
import com.renvinor.style.StyleSet;
import com.renvinor.style.TextStyle;
import com.renvinor.vectorlayers.GeometryLayer;
import com.vividsolutions.jts.geom.Envelope;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * In EPSG4326 every 36 degrees of longitude and 18 of latitude are 100000 internal units.
 */
@RunWith(RobolectricTestRunner.class)
public class GeometryTest {
	/**
	 * Tolerance in internal units for positions, envelopes and lengths.
	 */
	private static final float EPS = 0.1f;
	private final Projection proj = new EPSG4326();

	private static ImmutableMapPos pos(final float lon, final float lat) {
		return new ImmutableMapPos(lon, lat);
	}

	private static void assertPos(final float x, final float y, final ImmutableMapPos p) {
		assertEquals(x, p.x, EPS);
		assertEquals(y, p.y, EPS);
	}

	/**
	 * The arguments run minX, maxX, minY, maxY, the same order as JTS Envelope's constructor.
	 */
	private static void assertEnvelope(final double minX, final double maxX, final double minY, final double maxY, final Envelope e) {
		assertEquals(minX, e.getMinX(), EPS);
		assertEquals(maxX, e.getMaxX(), EPS);
		assertEquals(minY, e.getMinY(), EPS);
		assertEquals(maxY, e.getMaxY(), EPS);
	}

	/**
	 * Absolute reads, so the buffer's position is left unchanged.
	 */
	private static float[] floats(final FloatBuffer buf, final int from, final int count) {
		final float[] out = new float[count];
		for (int i = 0; i < count; i++) {
			out[i] = buf.get(from + i);
		}
		return out;
	}

	/** Sum of the triangle areas of the first triangleCount xyz triangles in buf. */
	private static double area(final FloatBuffer buf, final int triangleCount) {
		double sum = 0;
		for (int t = 0; t < triangleCount; t++) {
			final float[] v = floats(buf, t * 9, 9);
			// Half the absolute cross product of the two edge vectors from the first vertex,
			// computed in double to keep precision at coordinates near 1e5; z at 2, 5 and 8 is
			// ignored.
			sum += Math.abs((v[3] - v[0]) * (double) (v[7] - v[1]) - (v[6] - v[0]) * (double) (v[4] - v[1])) / 2;
		}
		return sum;
	}

	@Test
	public void pointMarkerAndTextProjectToZeroAreaEnvelopes() {
		final Point point = new Point(pos(36, 18), null, PointStyle.builder().build(), null);
		final Marker marker = new Marker(pos(-72, 36), null, MarkerStyle.builder().build(), null);
		final Text text = new Text(pos(0, -54), "a", new StyleSet<TextStyle>(), null);
		point.calculateInternalPos(proj);
		marker.calculateInternalPos(proj);
		text.calculateInternalPos(proj);
		// At 36, 18 degrees the point is one step each way, 100000, 100000, and a point gets a
		// zero-size envelope at its own position.
		assertPos(100000, 100000, point.getMapPos());
		assertEnvelope(100000, 100000, 100000, 100000, point.getEnvelope());
		assertPos(-200000, 200000, marker.getMapPos());
		assertEnvelope(-200000, -200000, 200000, 200000, marker.getEnvelope());
		assertPos(0, -300000, text.getMapPos());
		assertEnvelope(0, 0, -300000, -300000, text.getEnvelope());
	}

	@Test
	public void dynamicMarkerProjectsNewPositionOnceItKnowsTheProjection() {
		final DynamicMarker marker = new DynamicMarker(pos(0, 0), null, MarkerStyle.builder().build(), null);
		marker.setMapPos(pos(36, 18));
		// getMapPos stays null until calculateInternalPos supplies a projection; after that, each
		// setMapPos is projected at once, as the second move shows.
		assertNull(marker.getMapPos());
		marker.calculateInternalPos(proj);
		assertPos(100000, 100000, marker.getMapPos());
		assertEnvelope(100000, 100000, 100000, 100000, marker.getEnvelope());
		marker.setMapPos(pos(-36, -18));
		assertPos(-100000, -100000, marker.getMapPos());
		assertEnvelope(-100000, -100000, -100000, -100000, marker.getEnvelope());
	}

	@Test
	public void lineAndPolygonAddedToALayerAgainKeepTheirEdges() {
		final Line line = new Line(Arrays.asList(pos(0, 0), pos(36, 0), pos(36, 36)), null, LineStyle.builder().build(), null);
		final Polygon polygon = new Polygon(Arrays.asList(pos(0, 0), pos(36, 0), pos(36, 36)), null, null, PolygonStyle.builder().build(), null);
		final GeometryLayer layer = new GeometryLayer(proj);
		// Adding and removing the same objects twice must not append a second set of edges; three
		// vertices keep three entries.
		for (int i = 0; i < 2; i++) {
			layer.add(line);
			layer.add(polygon);
			layer.remove(line);
			layer.remove(polygon);
		}
		assertEquals(3, line.getEdgeInfo().size());
		assertEquals(3, polygon.getEdgeInfo().size());
	}

	@Test
	public void lineEdgesEnvelopeAndLabel() {
		final Line line = new Line(Arrays.asList(pos(0, 0), pos(36, 0), pos(36, 36)), null, LineStyle.builder().build(), null);
		line.calculateInternalPos(proj);
		// odd count: the label sits on the middle vertex
		assertPos(100000, 0, line.getLabelMapPos());
		// The third vertex at 36, 36 is two 18-degree steps north, so the envelope reaches 200000
		// in y.
		assertEnvelope(0, 100000, 0, 200000, line.getEnvelope());
		final List<EdgeInfo> edges = line.getEdgeInfo();
		assertEquals(3, edges.size());
		assertPos(0, 0, edges.get(0).pointMapPos);
		// Each entry holds its start vertex, the edge midpoint, a rotation in degrees and the
		// length; the first edge runs east from 0,0 to 100000,0, giving midpoint 50000,0, rotation
		// -90 and length 100000.
		assertPos(50000, 0, edges.get(0).lineMapPos);
		assertEquals(-90, edges.get(0).rotation, 1e-3f);
		assertEquals(100000, edges.get(0).length, EPS);
		assertPos(100000, 100000, edges.get(1).lineMapPos);
		// The second edge runs north from 100000,0 to 100000,200000, giving rotation 0 and length
		// 200000.
		assertEquals(0, edges.get(1).rotation, 1e-3f);
		assertEquals(200000, edges.get(1).length, EPS);
		assertPos(100000, 200000, edges.get(2).pointMapPos);
		// The last vertex of an open line gets an entry with no midpoint.
		assertNull(edges.get(2).lineMapPos);

		// even count: the label sits halfway between the two middle vertices
		final Line even = new Line(Arrays.asList(pos(0, 0), pos(72, 36), pos(72, 0), pos(0, 36)), null, new StyleSet<LineStyle>(), null);
		even.calculateInternalPos(proj);
		// The middle vertices 72,36 and 72,0 project to 200000,200000 and 200000,0, so halfway is
		// 200000,100000.
		assertPos(200000, 100000, even.getLabelMapPos());
	}

	@Test(expected = RuntimeException.class)
	public void lineNeedsTwoVertices() {
		// A single vertex is rejected in the constructor with a RuntimeException.
		new Line(Arrays.asList(pos(0, 0)), null, new StyleSet<LineStyle>(), null);
	}

	@Test
	public void polygonWithHoleTriangulatesAroundTheHole() {
		final List<ImmutableMapPos> outer = Arrays.asList(pos(-72, -36), pos(72, -36), pos(72, 36), pos(-72, 36));
		final List<ImmutableMapPos> hole = Arrays.asList(pos(-36, -18), pos(36, -18), pos(36, 18), pos(-36, 18));
		final List<List<ImmutableMapPos>> holes = new ArrayList<List<ImmutableMapPos>>();
		holes.add(hole);
		final Polygon polygon = new Polygon(outer, holes, null, PolygonStyle.builder().build(), null);
		polygon.calculateInternalPos(proj);

		// The label is at 0,0, the centre of the outer ring, even though the hole covers that
		// point.
		assertPos(0, 0, polygon.getLabelMapPos());
		assertEnvelope(-200000, 200000, -200000, 200000, polygon.getEnvelope());
		// 8 vertices and one hole give 8 triangles of 3 xyz vertices
		final FloatBuffer buf = polygon.getVertBuf();
		// The vertex buffer is returned rewound to position 0.
		assertEquals(0, buf.position());
		assertEquals(72, buf.capacity());
		// the outer square minus the hole
		assertEquals(400000.0 * 400000 - 200000.0 * 200000, area(buf, 8), 1e3);
		for (int t = 0; t < 8; t++) {
			final float[] v = floats(buf, t * 9, 9);
			// A flat polygon lies on the ground; the check needs the three z values to sum to
			// exactly 0.
			assertEquals(0, v[2] + v[5] + v[8], 0);
			final float cx = (v[0] + v[3] + v[6]) / 3;
			final float cy = (v[1] + v[4] + v[7]) / 3;
			// A centroid strictly inside the hole's ±100000 square would mean a triangle covers
			// the hole.
			assertFalse("triangle inside the hole", Math.abs(cx) < 100000 && Math.abs(cy) < 100000);
		}
		// the outer ring's edges, closed back to the first vertex; the hole adds none
		final List<EdgeInfo> edges = polygon.getEdgeInfo();
		assertEquals(4, edges.size());
		// The closing edge 3 runs south from -200000,200000 back to -200000,-200000, so its
		// midpoint is -200000,0, its rotation -180 and its length 400000.
		assertEquals(-90, edges.get(0).rotation, 1e-3f);
		assertPos(-200000, 200000, edges.get(3).pointMapPos);
		assertPos(-200000, 0, edges.get(3).lineMapPos);
		assertEquals(-180, edges.get(3).rotation, 1e-3f);
		assertEquals(400000, edges.get(3).length, EPS);
	}

	@Test
	public void polygon3DBuildsRoofAndShadedWalls() {
		final ArrayList<ImmutableMapPos> base = new ArrayList<ImmutableMapPos>(Arrays.asList(pos(0, 0), pos(36, 0), pos(36, 18), pos(0, 18)));
		// Height 10 yields a roof at internal z 1, as the buffer checks show; colour 0x80ff0000 is
		// alpha 0x80 with full red.
		final Polygon3D polygon = new Polygon3D(base, null, 10, null, Polygon3DStyle.builder().setColor(0x80ff0000).build(), null);
		polygon.calculateInternalPos(proj);

		// The base, 0..36 by 0..18 degrees, is 100000 by 100000 units, so the label is at its
		// centre.
		assertPos(50000, 50000, polygon.getLabelMapPos());
		assertEnvelope(0, 100000, 0, 100000, polygon.getEnvelope());
		// roof: 2 triangles at z 1; walls: 4 quads of 6 vertices
		final FloatBuffer v = polygon.getVertBuf();
		// Two roof triangles of 9 floats plus four walls of two triangles, 18 floats each, make 90
		// floats.
		assertEquals(2 * 9 + 4 * 18, v.capacity());
		assertEquals(100000.0 * 100000, area(v, 2), 1e3);
		// The first six vertices belong to the roof; each z sits at index 3i + 2.
		for (int i = 0; i < 6; i++) {
			assertEquals(1, v.get(i * 3 + 2), 0);
		}
		// south wall (0,0)-(100000,0) and the closing west wall (0,100000)-(0,0), top z 1, bottom z 0
		assertArrayEquals(new float[] { 0, 0, 1, 100000, 0, 0, 0, 0, 0, 100000, 0, 1, 100000, 0, 0, 0, 0, 1 },
				floats(v, 18, 18), EPS);
		// Wall 3 starts at float 18 + 3 * 18 = 72 and is the edge that closes the ring back to the
		// first vertex.
		assertArrayEquals(new float[] { 0, 100000, 1, 0, 0, 0, 0, 100000, 0, 0, 0, 1, 0, 0, 0, 0, 100000, 1 },
				floats(v, 18 + 3 * 18, 18), EPS);

		// colour 0x80ff0000: roof lit by light z -0.87 gives 0.96425; walls facing away from the
		// light direction (0.35, 0.35) are brighter (0.82125) than those facing along it (0.62875)
		final FloatBuffer c = polygon.getColorBuf();
		// The colour buffer holds RGBA per vertex: 6 roof and 24 wall vertices of 4 floats make
		// 120.
		assertEquals(2 * 12 + 4 * 24, c.capacity());
		// Alpha 0x80 = 128 passes through unshaded as 128 / 255.
		final float a = 128 / 255f;
		assertArrayEquals(new float[] { 0.96425f, 0, 0, a }, floats(c, 0, 4), 1e-4f);
		// Walls start at float 24, 24 floats apart; offset 20 reads a wall's sixth vertex, so
		// walls are sampled at both ends: south and west face away from the light and east and
		// north along it.
		assertArrayEquals(new float[] { 0.82125f, 0, 0, a }, floats(c, 24, 4), 1e-4f);
		assertArrayEquals(new float[] { 0.62875f, 0, 0, a }, floats(c, 24 + 24 + 20, 4), 1e-4f);
		assertArrayEquals(new float[] { 0.62875f, 0, 0, a }, floats(c, 24 + 48, 4), 1e-4f);
		assertArrayEquals(new float[] { 0.82125f, 0, 0, a }, floats(c, 24 + 72 + 20, 4), 1e-4f);
	}
}
