/*
 * Decodes one texture level, either from a whole byte array through parseFrom or from a
 * length-delimited region inside a larger message through read. Scalars keep their last value
 * read; absent fields leave width and height 0, format LUMINANCE8, data empty and sampler null.
 */
package com.renvinor.rendering;

import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.InvalidProtocolBufferException;

import java.io.IOException;

/**
 * Lite protobuf message of one texture level: id (field 1), width (2), height (3), format (4),
 * pixel data (5) and an optional sampler (6).
 */
public final class ModelTextureInfo {

  public enum Format {
    LUMINANCE8, RGB8, RGBA8, ETC1_RGB8
  }

  private String id;
  private int width;
  private int height;
  private Format format = Format.LUMINANCE8;
  private ByteString data = ByteString.EMPTY;
  private TextureSampler sampler;

  public static ModelTextureInfo parseFrom(byte[] data) throws InvalidProtocolBufferException {
    // InvalidProtocolBufferException is itself an IOException, so it is caught first and passed on
    // unchanged; any other IOException is wrapped unchecked, since the stream reads only an
    // in-memory array.
    try {
      return read(CodedInputStream.newInstance(data), data.length);
    } catch (InvalidProtocolBufferException e) {
      throw e;
    } catch (IOException e) {
      throw new RuntimeException("Reading from a byte array threw an IOException", e);
    }
  }

  static ModelTextureInfo read(CodedInputStream input, int length) throws IOException {
    ModelTextureInfo msg = new ModelTextureInfo();
    int limit = input.pushLimit(length);
    int tag;
    while ((tag = input.readTag()) != 0) {
      switch (tag) {
        case 10: msg.id = input.readString(); break;
        case 16: msg.width = input.readInt32(); break;
        case 24: msg.height = input.readInt32(); break;
        // A format number past the enum, such as 4 or -1, leaves the current format, which is
        // LUMINANCE8 unless an earlier field 4 set another.
        case 32: msg.format = NMLModelData.enumOf(Format.values(), input.readEnum(), msg.format); break;
        case 42: msg.data = input.readBytes(); break;
        case 50: msg.sampler = TextureSampler.read(input, input.readRawVarint32()); break;
        default: NMLModelData.skipField(input, tag);
      }
    }
    input.popLimit(limit);
    return msg;
  }

  public final String getId() {
    return id;
  }

  public final int getWidth() {
    return width;
  }

  public final int getHeight() {
    return height;
  }

  public final Format getFormat() {
    return format;
  }

  public final ByteString getData() {
    return data;
  }

  /**
   * Null when the texture has no sampler, so Texture applies its default filtering.
   */
  public final TextureSampler getSampler() {
    return sampler;
  }
}
