/*
 * Axis-aligned 3D box stored as min and max corner arrays, with a midpoint query.
 */
package com.renvinor.math;

public class BoundingBox {
  private float[] min;
  private float[] max;
  
  /**
   * Starts inverted, min above max on each axis; its centre is (MAX + -MAX) * 0.5 = 0 on every
   * axis.
   */
  public BoundingBox() {
    this.min = new float[] { Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE };
    this.max = new float[] { -Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE };
  }

  /**
   * Copies the inputs, so later edits to the caller's arrays do not move the box.
   */
  public BoundingBox(float[] min, float[] max) {
    this.min = min.clone();
    this.max = max.clone();
  }
  
  public float[] getMin() {
    return min;
  }
  
  public float[] getMax() {
    return max;
  }

  public float[] getCenter() {
    float[] center = new float[3];
    center[0] = (min[0] + max[0]) * 0.5f;
    center[1] = (min[1] + max[1]) * 0.5f;
    center[2] = (min[2] + max[2]) * 0.5f;
    return center;
  }
}
