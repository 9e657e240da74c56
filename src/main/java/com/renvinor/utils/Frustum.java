package com.renvinor.utils;

/**
 * View frustum planes, tested against shapes on the z = 0 ground plane.
 */
public class Frustum {
	private final float[][] planes = new float[6][4];
	private final float[] clip = new float[16];

	/**
	 * Extracts the normalized planes of projection * view (column-major matrices).
	 */
	public void update(final float[] projection, final float[] view) {
		android.opengl.Matrix.multiplyMM(clip, 0, projection, 0, view, 0);
		for (int i = 0; i < 6; i++) {
			// Planes come in pairs: i 0 and 1 use row 0 (left, right), 2 and 3 row 1 (bottom,
			// top), 4 and 5 row 2 (near, far).
			final int row = i / 2;
			final float sign = (i % 2 == 0) ? 1 : -1;
			float length = 0;
			for (int j = 0; j < 4; j++) {
				// In a column-major matrix, row r of column j is clip[j * 4 + r]; each plane is
				// row 3 plus or minus that row.
				planes[i][j] = clip[j * 4 + 3] + sign * clip[j * 4 + row];
				if (j < 3) {
					length += planes[i][j] * planes[i][j];
				}
			}
			// Dividing by the normal's length makes distance() return world units, so it can be
			// compared with a radius.
			length = (float) Math.sqrt(length);
			for (int j = 0; j < 4; j++) {
				planes[i][j] /= length;
			}
		}
	}

	private float distance(final float[] plane, final float x, final float y) {
		// plane[2] is left out because the tested shapes lie on z = 0.
		return plane[0] * x + plane[1] * y + plane[3];
	}

	/**
	 * Returns false only if the circle on the ground lies wholly outside one of the planes.
	 */
	public boolean circleIntersects(final float x, final float y, final float radius) {
		for (float[] plane : planes) {
			if (distance(plane, x, y) < -radius) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Returns false only if all four corners of the square on the ground lie outside one of the
	 * planes.
	 */
	public boolean squareIntersects(final float minX, final float minY, final float maxX, final float maxY) {
		for (float[] plane : planes) {
			// This test is conservative: a square outside the frustum but with corners on the
			// inner side of every plane still counts as intersecting.
			if (distance(plane, minX, minY) < 0 && distance(plane, maxX, minY) < 0 && distance(plane, minX, maxY) < 0
					&& distance(plane, maxX, maxY) < 0) {
				return false;
			}
		}
		return true;
	}
}
