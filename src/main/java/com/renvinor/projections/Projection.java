package com.renvinor.projections;

import com.renvinor.components.Bounds;
import com.renvinor.components.ImmutableMapPos;
import com.renvinor.components.MapPos;
import com.renvinor.utils.Const;

import org.locationtech.proj4j.CRSFactory;
import org.locationtech.proj4j.CoordinateReferenceSystem;
import org.locationtech.proj4j.CoordinateTransform;
import org.locationtech.proj4j.CoordinateTransformFactory;
import org.locationtech.proj4j.ProjCoordinate;

/**
 * Map projection: maps its bounds onto the internal square of +-Const.UNIT_SIZE, and gives the
 * scale of metres at a point from the projection's parameters.
 */
public abstract class Projection {
	/**
	 * Distance in metres of the step used to measure the scale at a point.
	 */
	private static final double SCALE_STEP = 10.0;
	private static final double EARTH_RADIUS = 6378137.0;

	private final Bounds bounds;
	private final CoordinateTransform toGeographic;
	private final CoordinateTransform fromGeographic;

	protected Projection(final String[] projParams, final Bounds bounds) {
		this.bounds = bounds;
		// The CRS is named after the subclass; createGeographic gives latitude and longitude on
		// the same datum. Both transforms are built once and reused.
		final CoordinateReferenceSystem crs = new CRSFactory().createFromParameters(getClass().getSimpleName(), projParams);
		final CoordinateReferenceSystem geographic = crs.createGeographic();
		final CoordinateTransformFactory factory = new CoordinateTransformFactory();
		toGeographic = factory.createTransform(crs, geographic);
		fromGeographic = factory.createTransform(geographic, crs);
	}

	/**
	 * Converts a position in this projection to internal coordinates.
	 */
	public ImmutableMapPos toInternal(final float x, final float y) {
		// Linear map: left and bottom go to -UNIT_SIZE, right and top to +UNIT_SIZE, the midpoint
		// to 0.
		return new ImmutableMapPos((x - bounds.left) / (bounds.right - bounds.left) * 2 * Const.UNIT_SIZE - Const.UNIT_SIZE,
				(y - bounds.bottom) / (bounds.top - bounds.bottom) * 2 * Const.UNIT_SIZE - Const.UNIT_SIZE);
	}

	/**
	 * Converts internal coordinates to a position in this projection.
	 */
	public MapPos fromInternal(final float x, final float y) {
		// Inverse of toInternal.
		return new MapPos(bounds.left + (x + Const.UNIT_SIZE) / (2 * Const.UNIT_SIZE) * (bounds.right - bounds.left),
				bounds.bottom + (y + Const.UNIT_SIZE) / (2 * Const.UNIT_SIZE) * (bounds.top - bounds.bottom));
	}

	/**
	 * Returns how many projection units one metre eastward (index 0) and northward (index 1)
	 * spans at the given position.
	 */
	private double[] unitsPerMetre(final float x, final float y) {
		// Geographic x is longitude and y is latitude, in degrees.
		final ProjCoordinate geo = toGeographic.transform(new ProjCoordinate(x, y), new ProjCoordinate());
		// 10 m is 10 / 6378137 radians, about 0.0000898 degrees of arc.
		final double stepDeg = Math.toDegrees(SCALE_STEP / EARTH_RADIUS);
		// Dividing by cos(latitude) keeps the eastward step 10 m long; at 60 degrees it spans
		// twice as many degrees. At a pole the cosine is 0 and the step is infinite.
		final ProjCoordinate east = fromGeographic.transform(new ProjCoordinate(geo.x + stepDeg / Math.cos(Math.toRadians(geo.y)), geo.y), new ProjCoordinate());
		final ProjCoordinate north = fromGeographic.transform(new ProjCoordinate(geo.x, geo.y + stepDeg), new ProjCoordinate());
		return new double[] { Math.hypot(east.x - x, east.y - y) / SCALE_STEP, Math.hypot(north.x - x, north.y - y) / SCALE_STEP };
	}

	/**
	 * Returns the number of projection units per metre at the given position.
	 */
	public float pointScale(final float x, final float y) {
		final double[] scale = unitsPerMetre(x, y);
		// The two agree in a conformal projection; otherwise this is their mean.
		return (float) ((scale[0] + scale[1]) / 2);
	}

	/**
	 * Returns the column-major matrix that places a model given in metres (x east, y north, z
	 * up) at the given position, in internal coordinates.
	 */
	public float[] internalTransformationMatrix(final float x, final float y, final float z) {
		final double[] scale = unitsPerMetre(x, y);
		final float scaleX = (float) (scale[0] * 2 * Const.UNIT_SIZE / (bounds.right - bounds.left));
		final float scaleY = (float) (scale[1] * 2 * Const.UNIT_SIZE / (bounds.top - bounds.bottom));
		// Height has no projection scale of its own, so it takes the mean of the horizontal ones.
		final float scaleZ = (scaleX + scaleY) / 2;
		final ImmutableMapPos internal = toInternal(x, y);
		// Translation is in elements 12 to 14; z is scaled from metres like the model.
		return new float[] { scaleX, 0, 0, 0, 0, scaleY, 0, 0, 0, 0, scaleZ, 0, internal.x, internal.y, z * scaleZ, 1 };
	}
}
