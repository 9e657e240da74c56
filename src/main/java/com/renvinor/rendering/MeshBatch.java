/*
 * Holds the drawable submeshes of one mesh: load rebuilds the list by converting each submesh
 * record into a Submesh, in order, and ModelNode later walks that list.
 */
package com.renvinor.rendering;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

public final class MeshBatch {

  private List<Submesh> submeshes = new ArrayList<Submesh>();

  public final void load(GL10 gl, MeshData mesh) {

    // The bounds are read but not used further.
    Vector3 min = mesh.getBounds().getMin();
    Vector3 max = mesh.getBounds().getMax();
    float[] minCoords = { min.getX(), min.getY(), min.getZ() };
    float[] maxCoords = { max.getX(), max.getY(), max.getZ() };

    // Clearing first makes a reload replace the list rather than append to it.
    this.submeshes.clear();
    for (SubmeshData submesh : mesh.getSubmeshesList()) {
      Submesh nsubmesh = new Submesh();
      nsubmesh.load(submesh);
      this.submeshes.add(nsubmesh);
    }
  }

  /**
   * Returns the list held by the batch itself, not a copy.
   */
  public final List<Submesh> getSubmeshes() {
    return this.submeshes;
  }
}
