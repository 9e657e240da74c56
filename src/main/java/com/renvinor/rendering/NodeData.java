/*
 * Reads one node from a length-delimited region: its transform through MatrixData and each placed
 * model through ModelData, both read from their own varint-prefixed lengths.
 */
package com.renvinor.rendering;

import com.google.protobuf.CodedInputStream;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Lite protobuf message of one node: its transform (field 1, identity when absent) and the
 * models it places (2).
 */
public final class NodeData {

  private MatrixData transform = new MatrixData();
  private List<ModelData> models = new ArrayList<ModelData>();

  static NodeData read(CodedInputStream input, int length) throws IOException {
    NodeData msg = new NodeData();
    int limit = input.pushLimit(length);
    int tag;
    while ((tag = input.readTag()) != 0) {
      switch (tag) {
        // A later field 1 replaces the whole matrix rather than merging into it, so elements
        // absent from that last occurrence fall back to identity.
        case 10: msg.transform = MatrixData.read(input, input.readRawVarint32()); break;
        case 18: msg.models.add(ModelData.read(input, input.readRawVarint32())); break;
        default: NMLModelData.skipField(input, tag);
      }
    }
    input.popLimit(limit);
    return msg;
  }

  public final MatrixData getTransform() {
    return transform;
  }

  public final List<ModelData> getModelsList() {
    return models;
  }
}
