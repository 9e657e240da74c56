/*
 * Reads one submesh from a length-delimited region into its primitive type, run vertex counts,
 * material id and raw vertex byte arrays, which stay undecoded here. Enum numbers index Type by
 * ordinal, and an unknown number keeps the current type, TRIANGLES by default.
 */
package com.renvinor.rendering;

import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Lite protobuf message of one submesh: primitive type (field 1), vertex counts of its runs
 * (2, repeated), material id (3), and positions (4), normals (5) and uvs (6) as little-endian
 * float bytes. Absent vertex arrays stay null.
 */
public final class SubmeshData {

  public enum Type {
    POINTS, LINES, LINE_STRIPS, TRIANGLES, TRIANGLE_STRIPS, TRIANGLE_FANS
  }

  private Type type = Type.TRIANGLES;
  private List<Integer> vertexCounts = new ArrayList<Integer>();
  private String materialId;
  private ByteString positions;
  private ByteString normals;
  private ByteString uvs;

  static SubmeshData read(CodedInputStream input, int length) throws IOException {
    SubmeshData msg = new SubmeshData();
    int limit = input.pushLimit(length);
    int tag;
    while ((tag = input.readTag()) != 0) {
      switch (tag) {
        case 8: msg.type = NMLModelData.enumOf(Type.values(), input.readEnum(), msg.type); break;
        // Tag 16 is field 2 as a single varint, and each one appends a count, so a submesh whose
        // runs hold 3 and 4 vertices yields counts [3, 4] in read order.
        case 16: msg.vertexCounts.add(input.readInt32()); break;
        case 26: msg.materialId = input.readString(); break;
        case 34: msg.positions = input.readBytes(); break;
        case 42: msg.normals = input.readBytes(); break;
        case 50: msg.uvs = input.readBytes(); break;
        default: NMLModelData.skipField(input, tag);
      }
    }
    input.popLimit(limit);
    return msg;
  }

  public final Type getType() {
    return type;
  }

  public final int getVertexCountsCount() {
    return vertexCounts.size();
  }

  /**
   * Unboxes the stored count; an index outside 0 to getVertexCountsCount() - 1 throws from the
   * list.
   */
  public final int getVertexCounts(int index) {
    return vertexCounts.get(index);
  }

  public final String getMaterialId() {
    return materialId;
  }

  public final ByteString getPositions() {
    return positions;
  }

  public final ByteString getNormals() {
    return normals;
  }

  public final ByteString getUvs() {
    return uvs;
  }
}
