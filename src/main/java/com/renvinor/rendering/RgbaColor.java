package com.renvinor.rendering;

import com.google.protobuf.CodedInputStream;

import java.io.IOException;

/**
 * Lite protobuf message of a colour: floats r, g, b, a from 0 to 1 in fields 1-4. Unset
 * components are 1, so an absent alpha is opaque.
 */
public final class RgbaColor {

  private float r = 1;
  private float g = 1;
  private float b = 1;
  private float a = 1;

  /**
   * Tags 13, 21, 29 and 37 are fields 1-4 as 32-bit floats (n<<3|5). Values are stored as read,
   * with no clamping to 0-1.
   */
  static RgbaColor read(CodedInputStream input, int length) throws IOException {
    RgbaColor msg = new RgbaColor();
    int limit = input.pushLimit(length);
    int tag;
    while ((tag = input.readTag()) != 0) {
      switch (tag) {
        case 13: msg.r = input.readFloat(); break;
        case 21: msg.g = input.readFloat(); break;
        case 29: msg.b = input.readFloat(); break;
        case 37: msg.a = input.readFloat(); break;
        default: NMLModelData.skipField(input, tag);
      }
    }
    input.popLimit(limit);
    return msg;
  }

  public final float getR() {
    return r;
  }

  public final float getG() {
    return g;
  }

  public final float getB() {
    return b;
  }

  public final float getA() {
    return a;
  }
}
