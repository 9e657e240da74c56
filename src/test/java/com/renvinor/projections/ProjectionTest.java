/*
 * Checks the projections' conversion between source coordinates and an internal square of side
 * 1000000 centred on 0,0, and their pointScale and internal transformation matrix. EPSG3857 maps
 * the metre square of half-side 20037508 onto that square, or, given tile x, y and zoom, one tile
 * onto it instead; EPSG4326 maps degrees the same way. Round trips are compared against the start
 * within a few metres.
 */
package com.renvinor.projections;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.renvinor.components.ImmutableMapPos;
import com.renvinor.components.MapPos;

import org.junit.Test;

public class ProjectionTest {

	private static void assertPos(final float x, final float y, final ImmutableMapPos p) {
		assertEquals(x, p.x, 0.1f);
		assertEquals(y, p.y, 0.1f);
	}

	/**
	 * Source coordinates near 1e7 metres are compared within 5 units, since float rounding cannot
	 * hold them to 0.1.
	 */
	private static void assertPos(final float x, final float y, final MapPos p) {
		assertEquals(x, p.x, 5f);
		assertEquals(y, p.y, 5f);
	}

	@Test
	public void epsg3857MapsTheWorldSquareBothWays() {
		final Projection proj = new EPSG3857();
		assertPos(0, 0, proj.toInternal(0, 0));
		// The world's edge at 20037508 m is half of the 1000000-unit side.
		assertPos(500000, 500000, proj.toInternal(20037508, 20037508));
		assertPos(-500000, 250000, proj.toInternal(-20037508, 10018754));
		assertPos(10018754, -20037508, proj.fromInternal(250000, -500000));
		final ImmutableMapPos p = proj.toInternal(1234567, -7654321);
		// The round trip must come back within 5 m of the start.
		assertPos(1234567, -7654321, proj.fromInternal(p.x, p.y));
	}

	@Test
	public void epsg4326MapsDegreesBothWays() {
		final Projection proj = new EPSG4326();
		// 90 and 45 degrees are half of the 180 and 90 half-ranges, so both map to 250000.
		assertPos(250000, 250000, proj.toInternal(90, 45));
		assertPos(-500000, -500000, proj.toInternal(-180, -90));
		final MapPos back = proj.fromInternal(100000, 100000);
		assertEquals(36, back.x, 1e-3f);
		assertEquals(18, back.y, 1e-3f);
	}

	@Test
	public void worldTileSpansTheWholeSquare() {
		// zoom 1, x 1, y 0: the north-east quarter of the world, left 0, top 20037508
		final Projection proj = new EPSG3857(1, 0, 1);
		assertPos(-500000, -500000, proj.toInternal(0, 0));
		assertPos(500000, 500000, proj.toInternal(20037508, 20037508));
		// The tile's centre, 10018754, 10018754, lands on internal 0,0.
		assertPos(0, 0, proj.toInternal(10018754, 10018754));
		// Internal -250000,250000 is a quarter in from the tile's north-west corner: 20037508 / 4
		// = 5009377 east and 20037508 - 5009377 = 15028131 north.
		assertPos(5009377, 15028131, proj.fromInternal(-250000, 250000));
		// zoom 2, x 0, y 3: the south-west corner tile
		final Projection corner = new EPSG3857(0, 3, 2);
		assertPos(-500000, -500000, corner.toInternal(-20037508, -20037508));
		// Tile y counts down from the north, so y 3 at zoom 2 spans -20037508 to -10018754 on both
		// axes.
		assertPos(500000, 500000, corner.toInternal(-10018754, -10018754));
	}

	@Test
	public void pointScaleGrowsWithLatitude() {
		final Projection merc = new EPSG3857();
		// Mercator scale grows as 1 / cos(latitude): 1 on the equator and 2 at 60 degrees.
		assertEquals(1, merc.pointScale(0, 0), 1e-3f);
		// y of latitude 60 degrees on the sphere: R * ln(tan(75 degrees))
		final float y60 = (float) (6378137 * Math.log(Math.tan(Math.toRadians(75))));
		assertEquals(2, merc.pointScale(0, y60), 2e-3f);
		// degrees per metre on the equator: 180 / (pi * R)
		assertEquals(180 / (Math.PI * 6378137), new EPSG4326().pointScale(0, 0), 1e-9);
	}

	@Test
	public void transformationMatrixScalesMetresToInternalUnits() {
		// The Mercator world is 40075016 m across and the internal square 1000000 units, so one
		// metre is about 0.02495 units.
		final float unitsPerMetre = 1000000f / 40075016f;
		final float[] m = new EPSG3857().internalTransformationMatrix(20037508 / 2f, 0, 100);
		// Column-major: a uniform scale in elements 0, 5 and 10, and a translation where x
		// 10018754 m becomes 250000 units and z 100 m becomes 100 scaled metres.
		assertArrayEquals(new float[] { unitsPerMetre, 0, 0, 0, 0, unitsPerMetre, 0, 0, 0, 0, unitsPerMetre, 0,
				250000, 0, 100 * unitsPerMetre, 1 }, m, 1e-4f);
	}
}
