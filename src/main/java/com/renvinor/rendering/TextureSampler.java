package com.renvinor.rendering;

import com.google.protobuf.CodedInputStream;

import java.io.IOException;

/**
 * Lite protobuf message of texture sampling: filter (field 1), wrap S (2) and wrap T (3). Unset
 * fields are trilinear and repeating, as for a texture with no sampler.
 */
public final class TextureSampler {

  public enum Filter {
    NEAREST, BILINEAR, TRILINEAR
  }

  public enum WrapMode {
    REPEAT, CLAMP
  }

  /**
   * These defaults match the filtering used with no sampler, so a sampler with no fields behaves
   * like none.
   */
  private Filter filter = Filter.TRILINEAR;
  private WrapMode wrapS = WrapMode.REPEAT;
  private WrapMode wrapT = WrapMode.REPEAT;

  static TextureSampler read(CodedInputStream input, int length) throws IOException {
    TextureSampler msg = new TextureSampler();
    int limit = input.pushLimit(length);
    int tag;
    while ((tag = input.readTag()) != 0) {
      switch (tag) {
        // Tags 8, 16 and 24 are varint fields 1-3. An unknown number keeps the current value:
        // WrapMode has two constants, so 1 gives CLAMP and 2 keeps REPEAT.
        case 8: msg.filter = NMLModelData.enumOf(Filter.values(), input.readEnum(), msg.filter); break;
        case 16: msg.wrapS = NMLModelData.enumOf(WrapMode.values(), input.readEnum(), msg.wrapS); break;
        case 24: msg.wrapT = NMLModelData.enumOf(WrapMode.values(), input.readEnum(), msg.wrapT); break;
        default: NMLModelData.skipField(input, tag);
      }
    }
    input.popLimit(limit);
    return msg;
  }

  public final Filter getFilter() {
    return filter;
  }

  public final WrapMode getWrapS() {
    return wrapS;
  }

  public final WrapMode getWrapT() {
    return wrapT;
  }
}
