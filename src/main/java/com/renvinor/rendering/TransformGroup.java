/*
 * Draws a group of models under one transform. load copies the node's 4x4 matrix and builds a
 * ModelNode for each model. draw multiplies that matrix onto the modelview stack and then draws
 * the children.
 */
package com.renvinor.rendering;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.microedition.khronos.opengles.GL10;

public final class TransformGroup {

  private float[] matrix = new float[16];
  private List<ModelNode> children = new ArrayList<ModelNode>();

  public final void load(GL10 gl, NodeData node, Map<String, MeshBatch> meshes, Map<String, Texture> textures) {
    MatrixData m = node.getTransform();
    // The matrix is stored column-major, as GL expects, with element [col * 4 + row] = m(row,
    // col); the translation m03, m13, m23 therefore lands in slots 12 to 14.
    this.matrix[0] = m.getM00();
    this.matrix[1] = m.getM10();
    this.matrix[2] = m.getM20();
    this.matrix[3] = m.getM30();
    this.matrix[4] = m.getM01();
    this.matrix[5] = m.getM11();
    this.matrix[6] = m.getM21();
    this.matrix[7] = m.getM31();
    this.matrix[8] = m.getM02();
    this.matrix[9] = m.getM12();
    this.matrix[10] = m.getM22();
    this.matrix[11] = m.getM32();
    this.matrix[12] = m.getM03();
    this.matrix[13] = m.getM13();
    this.matrix[14] = m.getM23();
    this.matrix[15] = m.getM33();
    this.children.clear();
    for (ModelData model : node.getModelsList()) {
      ModelNode modelRenderer = new ModelNode();
      modelRenderer.load(gl, model, meshes, textures);
      this.children.add(modelRenderer);
    }
  }

  public final void draw(GL10 gl, boolean bindMaterials) {
    gl.glMatrixMode(GL10.GL_MODELVIEW);
    // Pushing here and popping after the children keeps this transform from leaking into sibling
    // groups.
    gl.glPushMatrix();
    gl.glMultMatrixf(this.matrix, 0);
    for (ModelNode child : this.children) {
      child.draw(gl, bindMaterials);
    }
    gl.glPopMatrix();
  }
}
