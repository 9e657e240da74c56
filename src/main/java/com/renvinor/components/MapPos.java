/*
 * Mutable float x, y, z holder used as a position or vector; setCoords overwrites in place, and
 * the two-argument forms leave z as it was.
 */
package com.renvinor.components;

/**
 * Mutable map position or vector with float coordinates.
 */
public class MapPos {
	public float x;
	public float y;
	public float z;

	public MapPos() {
	}

	public MapPos(float x, float y) {
		this.x = x;
		this.y = y;
	}

	public MapPos(float x, float y, float z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public void setCoords(float x, float y) {
		this.x = x;
		this.y = y;
	}

	public void setCoords(float x, float y, float z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	/**
	 * Length in the x-y plane only; z is ignored.
	 */
	public float getLength2D() {
		return (float) Math.sqrt(x * x + y * y);
	}

	public void normalize3D() {
		// A zero-length vector gives 0/0, so every coordinate becomes NaN.
		final float length = (float) Math.sqrt(x * x + y * y + z * z);
		x /= length;
		y /= length;
		z /= length;
	}

	@Override
	public String toString() {
		return "MapPos [x=" + x + ", y=" + y + ", z=" + z + "]";
	}
}
