package com.renvinor.rendering;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.WireFormat;

import java.io.IOException;

/**
 * Lite protobuf message of a 4x4 matrix: floats m00, m01 ... m33 row by row in fields 1-16.
 * Unset elements are those of the identity.
 */
public final class MatrixData {

  /**
   * Starts as the identity, so a matrix with no fields, or with a diagonal element such as m11
   * (index 5) left out, keeps 1 there.
   */
  private float[] m = { 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1 };

  static MatrixData read(CodedInputStream input, int length) throws IOException {
    MatrixData msg = new MatrixData();
    int limit = input.pushLimit(length);
    int tag;
    while ((tag = input.readTag()) != 0) {
      // Field mRC is number 4 * R + C + 1, so the field number indexes the row-major array.
      int field = WireFormat.getTagFieldNumber(tag);
      // Only 32-bit floats in fields 1-16 are stored; field 7 is m12 and lands at index 6. readTag
      // refuses field 0, so the index is never negative. All other fields are skipped.
      if ((tag & 7) == WireFormat.WIRETYPE_FIXED32 && field <= 16) {
        msg.m[field - 1] = input.readFloat();
      } else {
        NMLModelData.skipField(input, tag);
      }
    }
    input.popLimit(limit);
    return msg;
  }

  public final float getM00() {
    return m[0];
  }

  public final float getM01() {
    return m[1];
  }

  public final float getM02() {
    return m[2];
  }

  public final float getM03() {
    return m[3];
  }

  public final float getM10() {
    return m[4];
  }

  public final float getM11() {
    return m[5];
  }

  public final float getM12() {
    return m[6];
  }

  public final float getM13() {
    return m[7];
  }

  public final float getM20() {
    return m[8];
  }

  public final float getM21() {
    return m[9];
  }

  public final float getM22() {
    return m[10];
  }

  public final float getM23() {
    return m[11];
  }

  public final float getM30() {
    return m[12];
  }

  public final float getM31() {
    return m[13];
  }

  public final float getM32() {
    return m[14];
  }

  public final float getM33() {
    return m[15];
  }
}
