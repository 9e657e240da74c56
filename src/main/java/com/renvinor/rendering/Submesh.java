/*
 * Holds one drawable piece of a mesh as GL client arrays. load maps the primitive type to a GL
 * mode, copies the vertex-count list, and converts positions, normals and texture coordinates into
 * native-order direct float buffers. draw feeds whichever arrays are present to glDrawArrays. The
 * name is the material id that ModelNode uses to pick the material.
 */
package com.renvinor.rendering;

import com.google.protobuf.ByteString;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

public final class Submesh {

  private int mode = -1;
  private int[] vertexCounts;

  private String name;

  private FloatBuffer vertices;
  private FloatBuffer normals;
  private FloatBuffer texCoords;

  /**
   * Input bytes are read as little-endian floats and copied into a direct buffer in native order,
   * the form GL client-array pointers take; for example, 24 bytes become six floats, which is two
   * xyz positions.
   */
  private static FloatBuffer toFloatBuffer(ByteString bytes) {
    if (bytes == null) {
      return null;
    }
    ByteBuffer inputBuf = bytes.asReadOnlyByteBuffer();
    inputBuf.order(ByteOrder.LITTLE_ENDIAN);
    ByteBuffer buf = ByteBuffer.allocateDirect(bytes.size());
    buf.order(ByteOrder.nativeOrder());
    FloatBuffer floatBuf = buf.asFloatBuffer();
    floatBuf.put(inputBuf.asFloatBuffer());
    floatBuf.position(0);
    return floatBuf;
  }

  public final void load(SubmeshData submesh) {

    this.mode = -1;
    switch (submesh.getType()) {
      case POINTS:
        this.mode = GL10.GL_POINTS;
        break;
      case LINES:
        this.mode = GL10.GL_LINES;
        break;
      case LINE_STRIPS:
        this.mode = GL10.GL_LINE_STRIP;
        break;
      case TRIANGLES:
        this.mode = GL10.GL_TRIANGLES;
        break;
      case TRIANGLE_STRIPS:
        this.mode = GL10.GL_TRIANGLE_STRIP;
        break;
      case TRIANGLE_FANS:
        this.mode = GL10.GL_TRIANGLE_FAN;
        break;
      // Unknown types throw, so after a successful load the mode is never left at -1.
      default:
        throw new RuntimeException("Unsupported submesh type");
    }
    this.vertexCounts = new int[submesh.getVertexCountsCount()];
    for (int vcIdx = 0; vcIdx < submesh.getVertexCountsCount(); vcIdx++) {
      this.vertexCounts[vcIdx] = submesh.getVertexCounts(vcIdx);
    }

    this.name = submesh.getMaterialId();
    this.vertices = toFloatBuffer(submesh.getPositions());
    this.normals = toFloatBuffer(submesh.getNormals());
    this.texCoords = toFloatBuffer(submesh.getUvs());
  }

  public final void draw(GL10 gl) {
    if (this.vertexCounts == null) {
      return;
    }

    if (this.vertices != null) {
      gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
      gl.glVertexPointer(3, GL10.GL_FLOAT, 0, this.vertices);
    }
    if (this.normals != null) {
      gl.glEnableClientState(GL10.GL_NORMAL_ARRAY);
      gl.glNormalPointer(GL10.GL_FLOAT, 0, this.normals);
    }
    if (this.texCoords != null) {
      gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
      gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, this.texCoords);
    }
    int offset = 0;

    // Each count is one run of consecutive vertices; counts {4, 3} draw vertices 0 to 3 and then
    // vertices 4 to 6.
    for (int count : vertexCounts) {
      gl.glDrawArrays(this.mode, offset, count);
      offset += count;
    }
    // The client states are switched off again so that later draws do not read stale arrays.
    if (this.texCoords != null) {
      gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
    }
    if (this.normals != null) {
      gl.glDisableClientState(GL10.GL_NORMAL_ARRAY);
    }
    if (this.vertices != null) {
      gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
    }
  }

  public final String getName() {
    return this.name;
  }
}
