package com.renvinor.rendering;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.InvalidProtocolBufferException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Lite protobuf message of a whole NML model: bounds (field 1), textures (2), meshes (3) and
 * nodes (4). The messages under it are read the same way, field by field, and unknown fields
 * are skipped.
 */
public final class NMLModelData {

  private BoundingBox bounds = BoundingBox.getDefaultInstance();
  /**
   * Set only when field 1 is read, since bounds alone cannot tell an absent box from the default
   * instance.
   */
  private boolean hasBounds;
  private List<ModelTextureInfo> textures = new ArrayList<ModelTextureInfo>();
  private List<MeshData> meshes = new ArrayList<MeshData>();
  private List<NodeData> nodes = new ArrayList<NodeData>();

  /**
   * Malformed data comes out as InvalidProtocolBufferException. Other IOExceptions are wrapped
   * unchecked, as reading a byte array does no I/O.
   */
  public static NMLModelData parse(byte[] data) throws InvalidProtocolBufferException {
    try {
      return read(CodedInputStream.newInstance(data), data.length);
    } catch (InvalidProtocolBufferException e) {
      throw e;
    } catch (IOException e) {
      throw new RuntimeException("Reading from a byte array threw an IOException", e);
    }
  }

  static NMLModelData read(CodedInputStream input, int length) throws IOException {
    NMLModelData msg = new NMLModelData();
    int limit = input.pushLimit(length);
    int tag;
    while ((tag = input.readTag()) != 0) {
      switch (tag) {
        // A later field 1 replaces the earlier bounds. Textures, meshes and nodes append in input
        // order.
        case 10: msg.bounds = readBounds(input); msg.hasBounds = true; break;
        case 18: msg.textures.add(ModelTextureInfo.read(input, input.readRawVarint32())); break;
        case 26: msg.meshes.add(MeshData.read(input, input.readRawVarint32())); break;
        case 34: msg.nodes.add(NodeData.read(input, input.readRawVarint32())); break;
        default: skipField(input, tag);
      }
    }
    input.popLimit(limit);
    return msg;
  }

  /**
   * readMessage reads the length prefix itself and limits reading to it, unlike the read methods,
   * which take the length from the caller.
   */
  static BoundingBox readBounds(CodedInputStream input) throws IOException {
    BoundingBox.BoundingBoxBuilder builder = BoundingBox.newBuilder();
    input.readMessage(builder, ExtensionRegistryLite.getEmptyRegistry());
    return builder.buildPartialBox();
  }

  /**
   * An end-group tag outside any group means the bytes are not this message, so it is refused.
   */
  static void skipField(CodedInputStream input, int tag) throws IOException {
    // input.skipField returns false on an end-group tag. The last tag is then nonzero, so
    // checkLastTagWas(0) throws.
    if (!input.skipField(tag)) {
      input.checkLastTagWas(0);
    }
  }

  /**
   * The wire value is the constant's ordinal; an unknown value keeps the current one.
   */
  static <E> E enumOf(E[] values, int number, E current) {
    // With Format's four constants, 2 gives RGBA8, while -1 or 4 keeps current.
    return number >= 0 && number < values.length ? values[number] : current;
  }

  public final boolean hasBounds() {
    return hasBounds;
  }

  public final BoundingBox getBounds() {
    return bounds;
  }

  /**
   * The returned lists are this message's own, not copies.
   */
  public final List<ModelTextureInfo> getTexturesList() {
    return textures;
  }

  public final List<MeshData> getMeshesList() {
    return meshes;
  }

  public final List<NodeData> getNodesList() {
    return nodes;
  }
}
