/*
 * Double-precision x, y, z vector changed in place; normalize3D divides each coordinate by
 * getLength3D.
 */
package com.renvinor.components;

/**
 * Mutable vector with double coordinates, for camera computations.
 */
public class MutableVector {
	public double x;
	public double y;
	public double z;

	public void setCoords(double x, double y, double z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public double getLength3D() {
		return Math.sqrt(x * x + y * y + z * z);
	}

	public void normalize3D() {
		// A zero vector makes every coordinate NaN.
		final double length = getLength3D();
		x /= length;
		y /= length;
		z /= length;
	}
}
