/*
 * A model node: a 4x4 transform plus the mesh instances it places. draw pushes the modelview
 * matrix, multiplies in the transform, draws each instance and then pops, so one node's transform
 * never carries into the next.
 */
package com.renvinor.nmlpackage;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.microedition.khronos.opengles.GL10;

public class GLNode {
    private float[] transform = new float[16];

    private List<GLMeshInstance> meshInstances = new ArrayList<GLMeshInstance>();

    public void create(final GL10 gl, final NMLPackage.Node node, final Map<String, GLMesh> meshes, final Map<String, GLTexture> textures) {
        // OpenGL uses column-major ordering
        final NMLPackage.Matrix4 transform = node.getTransform();
        // The index is column * 4 + row: M10 goes to index 1, and the translation column M03, M13,
        // M23 goes to indices 12 to 14.
        this.transform[0] = transform.getM00();
        this.transform[1] = transform.getM10();
        this.transform[2] = transform.getM20();
        this.transform[3] = transform.getM30();
        this.transform[4] = transform.getM01();
        this.transform[5] = transform.getM11();
        this.transform[6] = transform.getM21();
        this.transform[7] = transform.getM31();
        this.transform[8] = transform.getM02();
        this.transform[9] = transform.getM12();
        this.transform[10] = transform.getM22();
        this.transform[11] = transform.getM32();
        this.transform[12] = transform.getM03();
        this.transform[13] = transform.getM13();
        this.transform[14] = transform.getM23();
        this.transform[15] = transform.getM33();

        // Cleared so a repeated create replaces the instances instead of adding to them.
        meshInstances.clear();
        for (final NMLPackage.MeshInstance meshInstance : node.getMeshesList()) {
            final GLMeshInstance glMeshInstance = new GLMeshInstance();
            glMeshInstance.create(gl, meshInstance, meshes, textures);
            meshInstances.add(glMeshInstance);
        }
    }

    /**
     * Leaves the matrix mode at modelview when it returns.
     */
    public void draw(final GL10 gl, final boolean bindMaterials) {
        // Update transformation matrix
        gl.glMatrixMode(GL10.GL_MODELVIEW);
        gl.glPushMatrix();
        // Post-multiplies the current matrix, so vertices pass through this transform before
        // whatever was already on the stack.
        gl.glMultMatrixf(transform, 0);

        // Render mesh instances
        for (final GLMeshInstance meshInstance : meshInstances) {
            meshInstance.draw(gl, bindMaterials);
        }

        // Restore matrix
        gl.glPopMatrix();
    }
}
