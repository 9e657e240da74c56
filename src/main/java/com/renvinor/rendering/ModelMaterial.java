package com.renvinor.rendering;

import com.google.protobuf.CodedInputStream;

import java.io.IOException;

/**
 * Lite protobuf message naming a material: the id submeshes refer to (field 1) and the material
 * itself (2, null when absent).
 */
public final class ModelMaterial {

  private String id;
  private MaterialInfo material;

  /**
   * id stays null when field 1 is absent. A second field 2 replaces the first material instead of
   * merging into it.
   */
  static ModelMaterial read(CodedInputStream input, int length) throws IOException {
    ModelMaterial msg = new ModelMaterial();
    int limit = input.pushLimit(length);
    int tag;
    while ((tag = input.readTag()) != 0) {
      switch (tag) {
        case 10: msg.id = input.readString(); break;
        case 18: msg.material = MaterialInfo.read(input, input.readRawVarint32()); break;
        default: NMLModelData.skipField(input, tag);
      }
    }
    input.popLimit(limit);
    return msg;
  }

  public final String getId() {
    return id;
  }

  public final MaterialInfo getMaterial() {
    return material;
  }
}
