/*
 * Builds the GL side of a mesh: copies its bounds and creates one GLSubmesh per source submesh in
 * order. Earlier submeshes are cleared, so a repeated create replaces them.
 */
package com.renvinor.nmlpackage;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

public class GLMesh {
    private float minBounds[] = new float[3];
    private float maxBounds[] = new float[3];

    private List<GLSubmesh> submeshes = new ArrayList<GLSubmesh>();

    public void create(final GL10 gl, final NMLPackage.Mesh mesh) {
        final NMLPackage.Vector3 min = mesh.getBounds().getMin();
        final NMLPackage.Vector3 max = mesh.getBounds().getMax();
        minBounds = new float[] { min.getX(), min.getY(), min.getZ() };
        maxBounds = new float[] { max.getX(), max.getY(), max.getZ() };

        submeshes.clear();

        for (final NMLPackage.Submesh submesh : mesh.getSubmeshesList()) {
            final GLSubmesh glSubmesh = new GLSubmesh();
            glSubmesh.create(gl, submesh);
            submeshes.add(glSubmesh);
        }
    }

    /**
     * Returns a copy so callers cannot change the stored bounds; the submesh list below is
     * returned live.
     */
    public float[] getMinBounds() {
        return minBounds.clone();
    }

    public float[] getMaxBounds() {
        return maxBounds.clone();
    }

    public List<GLSubmesh> getSubmeshList() {
        return submeshes;
    }
}
