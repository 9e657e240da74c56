/*
 * Wraps a 4x4 float matrix and delegates arithmetic to android.opengl.Matrix, returning new
 * instances instead of changing this one. It can be read from GL, map points with a perspective
 * divide and carry frustum planes into another space.
 */
package com.renvinor.math;

import javax.microedition.khronos.opengles.GL11;

public class Matrix4 {
  private float[] values = new float[16];
  
  /**
   * Storage is column-major as in android.opengl.Matrix.
   */
  public float get(int row, int column) {
    // Element (3, 0) is at index 3 and (0, 3) at index 12.
    return values[row + column * 4];
  }
  
  public Matrix4 invert() {
    float[] result = new float[16];
    android.opengl.Matrix.invertM(result, 0, values, 0);
    return Matrix4.fromArray(result);
  }
  
  public float[] transformPoint(float[] point) {
    float[] homo = new float[4];
    float[] result = new float[3];
    android.opengl.Matrix.multiplyMV(homo, 0, values, 0, new float[] { point[0], point[1], point[2], 1.0f }, 0);
    result[0] = homo[0] / homo[3];
    result[1] = homo[1] / homo[3];
    // Divides by w; for a matrix whose bottom row is (0, 0, 0, 1), w stays 1.
    result[2] = homo[2] / homo[3];
    return result;
  }
  
  public Frustum transformFrustum(Frustum frustum) {
    float[] invertedMatrix = new float[16];
    android.opengl.Matrix.invertM(invertedMatrix, 0, values, 0);

    float[] transposedMatrix = new float[16];
    // Planes map by the inverse transpose: if points map as p' = M p, then P' = (M^-1)^T P keeps
    // P'·p' equal to P·p.
    android.opengl.Matrix.transposeM(transposedMatrix, 0, invertedMatrix, 0);

    float[][] planes = new float[6][];
    for (int i = 0; i < 6; i++) {
      planes[i] = new float[4];
      android.opengl.Matrix.multiplyMV(planes[i], 0, transposedMatrix, 0, frustum.getPlane(i), 0);
    }

    return new Frustum(planes);
  }

  public Matrix4 multiply(Matrix4 o) {
    float[] result = new float[16];
    // The result is this times o, so o is applied to a point first.
    android.opengl.Matrix.multiplyMM(result, 0, values, 0, o.values, 0);
    return Matrix4.fromArray(result);
  }
  
  public static Matrix4 fromArray(float[] values) {
    Matrix4 result = new Matrix4();
    result.values = values.clone();
    return result;
  }
  
  public static Matrix4 fromGL(GL11 gl, int matrixMode) {
    float[] result = new float[16];
    gl.glGetFloatv(matrixMode, result, 0);
    return Matrix4.fromArray(result);
  }
}
