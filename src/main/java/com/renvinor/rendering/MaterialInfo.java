package com.renvinor.rendering;

import com.google.protobuf.CodedInputStream;

import java.io.IOException;

/**
 * Lite protobuf message of a material: texture id (field 1, null when absent) and colour (2).
 * With no colour the material is opaque white.
 */
public final class MaterialInfo {

  private String textureId;
  private RgbaColor color = new RgbaColor();

  /**
   * Reads exactly length bytes: pushLimit makes readTag return 0 at that end. A repeated field
   * replaces the earlier value rather than merging into it.
   */
  static MaterialInfo read(CodedInputStream input, int length) throws IOException {
    MaterialInfo msg = new MaterialInfo();
    int limit = input.pushLimit(length);
    int tag;
    while ((tag = input.readTag()) != 0) {
      switch (tag) {
        case 10: msg.textureId = input.readString(); break;
        case 18: msg.color = RgbaColor.read(input, input.readRawVarint32()); break;
        default: NMLModelData.skipField(input, tag);
      }
    }
    // Restores the enclosing message's limit, so the caller's loop carries on after this message.
    input.popLimit(limit);
    return msg;
  }

  public final String getTextureId() {
    return textureId;
  }

  public final RgbaColor getColor() {
    return color;
  }
}
