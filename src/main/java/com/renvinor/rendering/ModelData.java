/*
 * Reads one model from a length-delimited region: the mesh id it names and its materials, each
 * read from its own varint-prefixed length and appended in stream order; meshId stays null when
 * absent.
 */
package com.renvinor.rendering;

import com.google.protobuf.CodedInputStream;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Lite protobuf message of one model placed by a node: the id of its mesh (field 1) and its
 * materials (2).
 */
public final class ModelData {

  private String meshId;
  private List<ModelMaterial> materials = new ArrayList<ModelMaterial>();

  static ModelData read(CodedInputStream input, int length) throws IOException {
    ModelData msg = new ModelData();
    int limit = input.pushLimit(length);
    int tag;
    while ((tag = input.readTag()) != 0) {
      switch (tag) {
        // A repeated field 1 overwrites the earlier value, so the last id read wins.
        case 10: msg.meshId = input.readString(); break;
        case 18: msg.materials.add(ModelMaterial.read(input, input.readRawVarint32())); break;
        default: NMLModelData.skipField(input, tag);
      }
    }
    input.popLimit(limit);
    return msg;
  }

  public final String getMeshId() {
    return meshId;
  }

  public final List<ModelMaterial> getMaterialsList() {
    return materials;
  }
}
