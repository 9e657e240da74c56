package com.renvinor.utils;

/**
 * Column-major 4x4 matrix helpers computed in double precision, for camera matrices with large
 * internal coordinates.
 */
public class Matrix {

	/**
	 * Writes the view matrix of a camera at eye looking at center with the given up vector.
	 */
	public static void setLookAtM(final float[] m, final double eyeX, final double eyeY, final double eyeZ,
			final double centerX, final double centerY, final double centerZ, final double upX, final double upY, final double upZ) {
		double fx = centerX - eyeX;
		double fy = centerY - eyeY;
		double fz = centerZ - eyeZ;
		// eye and center must differ; otherwise this divides by zero and the matrix holds NaN.
		final double rlf = 1.0 / Math.sqrt(fx * fx + fy * fy + fz * fz);
		fx *= rlf;
		fy *= rlf;
		fz *= rlf;
		// s = f x up, normalized
		double sx = fy * upZ - fz * upY;
		double sy = fz * upX - fx * upZ;
		double sz = fx * upY - fy * upX;
		// up must not be parallel to the view direction, or s has zero length and this divides by
		// zero.
		final double rls = 1.0 / Math.sqrt(sx * sx + sy * sy + sz * sz);
		sx *= rls;
		sy *= rls;
		sz *= rls;
		// u = s x f
		final double ux = sy * fz - sz * fy;
		final double uy = sz * fx - sx * fz;
		final double uz = sx * fy - sy * fx;

		m[0] = (float) sx;
		m[1] = (float) ux;
		m[2] = (float) -fx;
		m[3] = 0;
		m[4] = (float) sy;
		m[5] = (float) uy;
		m[6] = (float) -fy;
		m[7] = 0;
		m[8] = (float) sz;
		m[9] = (float) uz;
		m[10] = (float) -fz;
		m[11] = 0;
		// The translation is computed from the double eye coordinates and only then cast, so large
		// coordinates keep their precision.
		m[12] = (float) -(sx * eyeX + sy * eyeY + sz * eyeZ);
		m[13] = (float) -(ux * eyeX + uy * eyeY + uz * eyeZ);
		// This is positive because the third row holds -f.
		m[14] = (float) (fx * eyeX + fy * eyeY + fz * eyeZ);
		m[15] = 1;
	}

	/**
	 * Writes the perspective terms of a frustum into a matrix whose other elements are already
	 * set: zeroes, and -1 at element 11.
	 */
	public static void frustumReinitializeM(final float[] m, final double left, final double right, final double bottom,
			final double top, final double near, final double far) {
		// Only the six perspective terms are written. Example: left -1, right 1, near 1, far 3
		// give m[0] 1, m[10] -2, m[14] -3.
		m[0] = (float) (2.0 * near / (right - left));
		m[5] = (float) (2.0 * near / (top - bottom));
		m[8] = (float) ((right + left) / (right - left));
		m[9] = (float) ((top + bottom) / (top - bottom));
		m[10] = (float) (-(far + near) / (far - near));
		m[14] = (float) (-2.0 * far * near / (far - near));
	}
}
