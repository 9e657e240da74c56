/*
 * Reads one mesh from a length-delimited region of a CodedInputStream: its id, its bounds through
 * the shared BoundingBox reader, and each submesh appended in stream order. Absent fields keep
 * their initial values, so id stays null.
 */
package com.renvinor.rendering;

import com.google.protobuf.CodedInputStream;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Lite protobuf message of one mesh: id (field 1), bounds (2) and submeshes (3).
 */
public final class MeshData {

  private String id;
  private BoundingBox bounds = BoundingBox.getDefaultInstance();
  private List<SubmeshData> submeshes = new ArrayList<SubmeshData>();

  static MeshData read(CodedInputStream input, int length) throws IOException {
    MeshData msg = new MeshData();
    // The pushed limit makes readTag return 0 at the end of this mesh's bytes, and popping it
    // restores the enclosing message's limit.
    int limit = input.pushLimit(length);
    int tag;
    while ((tag = input.readTag()) != 0) {
      switch (tag) {
        case 10: msg.id = input.readString(); break;
        case 18: msg.bounds = NMLModelData.readBounds(input); break;
        case 26: msg.submeshes.add(SubmeshData.read(input, input.readRawVarint32())); break;
        default: NMLModelData.skipField(input, tag);
      }
    }
    input.popLimit(limit);
    return msg;
  }

  public final String getId() {
    return id;
  }

  public final BoundingBox getBounds() {
    return bounds;
  }

  public final List<SubmeshData> getSubmeshesList() {
    return submeshes;
  }
}
