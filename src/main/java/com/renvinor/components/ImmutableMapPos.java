/*
 * Holds a fixed x, y, z position; the two-argument constructor sets z to 0, and toString prints
 * all three.
 */
package com.renvinor.components;

/**
 * Map position whose coordinates cannot change.
 */
public class ImmutableMapPos {
	public final float x;
	public final float y;
	public final float z;

	public ImmutableMapPos(float x, float y) {
		this(x, y, 0);
	}

	public ImmutableMapPos(float x, float y, float z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	@Override
	public String toString() {
		return "ImmutableMapPos [x=" + x + ", y=" + y + ", z=" + z + "]";
	}
}
