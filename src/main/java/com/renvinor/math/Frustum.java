/*
 * Culls axis-aligned boxes against six planes stored as (a, b, c, d), a point counting as inside a
 * plane when a*x + b*y + c*z + d is positive. The constructor copies each plane, and fromMatrix
 * builds the planes from the rows of a matrix.
 */
package com.renvinor.math;

public class Frustum {
  private float[][] planes = new float[6][];
  
  /**
   * The plane is not normalised, so the value is scaled; callers use only its sign.
   */
  private float planeDistance(int i, float[] point) {
    float distance = planes[i][3];
    for (int j = 0; j < 3; j++) {
      distance += planes[i][j] * point[j];
    }
    return distance;
  }
  
  public Frustum(float[][] planes) {
    for (int i = 0; i < 6; i++) {
      this.planes[i] = planes[i].clone();
    }
  }
  
  public boolean intersects(BoundingBox box) {
    float[] point = new float[3];
    float[] boxMin = box.getMin();
    float[] boxMax = box.getMax();

    // A box is rejected only when all eight corners are outside one single plane, so a box outside
    // the frustum but straddling several planes still passes.
    for (int i = 0; i < 6; i++) {
      int j;
      for (j = 0; j < 8; j++) { // loop over 8 vertices in boundingbox
        // Bits 0, 1 and 2 of j pick min or max on x, y and z; j = 5 selects (min x, max y, min z).
        point[0] = ((j & 0x1) == 0 ? boxMax[0] : boxMin[0]);
        point[1] = ((j & 0x2) == 0 ? boxMax[1] : boxMin[1]);
        point[2] = ((j & 0x4) == 0 ? boxMax[2] : boxMin[2]);
        if (planeDistance(i, point) > 0.0f) {
          break;
        }
      }
      if (j == 8) {
        return false;
      }
    }
    return true;
  }
  
  public float[] getPlane(int i) {
    return planes[i];
  }
  
  public static Frustum fromMatrix(Matrix4 matrix) {
    float[][] planes = new float[6][];
    // Each plane is row 3 of the matrix plus or minus row 0, 1 or 2; slots 5 and 4 use row 0,
    // slots 3 and 2 row 1, slots 1 and 0 row 2.
    planes[5] = new float[] { matrix.get(3, 0) + matrix.get(0, 0), matrix.get(3, 1) + matrix.get(0, 1), matrix.get(3, 2) + matrix.get(0, 2), matrix.get(3, 3) + matrix.get(0, 3) };
    planes[4] = new float[] { matrix.get(3, 0) - matrix.get(0, 0), matrix.get(3, 1) - matrix.get(0, 1), matrix.get(3, 2) - matrix.get(0, 2), matrix.get(3, 3) - matrix.get(0, 3) };
    planes[3] = new float[] { matrix.get(3, 0) + matrix.get(1, 0), matrix.get(3, 1) + matrix.get(1, 1), matrix.get(3, 2) + matrix.get(1, 2), matrix.get(3, 3) + matrix.get(1, 3) };
    planes[2] = new float[] { matrix.get(3, 0) - matrix.get(1, 0), matrix.get(3, 1) - matrix.get(1, 1), matrix.get(3, 2) - matrix.get(1, 2), matrix.get(3, 3) - matrix.get(1, 3) };
    planes[1] = new float[] { matrix.get(3, 0) + matrix.get(2, 0), matrix.get(3, 1) + matrix.get(2, 1), matrix.get(3, 2) + matrix.get(2, 2), matrix.get(3, 3) + matrix.get(2, 3) };
    planes[0] = new float[] { matrix.get(3, 0) - matrix.get(2, 0), matrix.get(3, 1) - matrix.get(2, 1), matrix.get(3, 2) - matrix.get(2, 2), matrix.get(3, 3) - matrix.get(2, 3) };
    return new Frustum(planes);
  }
}
