/*
 * Holds a three-float vector as a lite protobuf message with per-field presence. A Vector3Builder
 * collects values from a stream or from another vector, recording each set field in its bit mask,
 * and buildPartialVector copies values and mask into a new Vector3. The message then serializes
 * only the fields whose bits are set, and counts as initialized only when all three are.
 */
package com.renvinor.rendering;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageLite;

import java.io.IOException;

/**
 * Lite protobuf message with three required floats x, y, z (fields 1-3); bits 0x1, 0x2 and 0x4
 * mark them as set.
 */
public final class Vector3 extends GeneratedMessageLite {

  public static final class Vector3Builder extends
      GeneratedMessageLite.Builder<Vector3, Vector3Builder> {

    /**
     * Presence mask for x, y and z; a coordinate is copied by merges and written out only when its
     * bit is set.
     */
    private int bitField0;
    private float x;
    private float y;
    private float z;

    private Vector3Builder() {
    }

    /**
     * Copies values and mask without checking presence, so an unset coordinate carries whatever
     * the builder holds, 0 for a fresh builder.
     */
    public final Vector3 buildPartialVector() {
      Vector3 result = new Vector3(this);
      result.x = x;
      result.y = y;
      result.z = z;
      result.bits = bitField0;
      return result;
    }

    /**
     * Fields set in other replace the ones here, as protobuf merges scalar fields.
     */
    public final Vector3Builder mergeFromVector(Vector3 other) {
      if ((other.bits & 0x00000001) != 0) {
        x = other.x;
      }
      if ((other.bits & 0x00000002) != 0) {
        y = other.y;
      }
      if ((other.bits & 0x00000004) != 0) {
        z = other.z;
      }
      // OR-ing keeps the bits already set here, so merging a vector with only z set into a builder
      // with only x set yields mask 0x5.
      bitField0 |= other.bits;
      return this;
    }

    @Override
    public final Vector3Builder mergeFrom(CodedInputStream input,
        ExtensionRegistryLite extensionRegistry) throws IOException {
      while (true) {
        // Tags 13, 21 and 29 are fields 1-3 as 32-bit floats (n<<3|5); tag 0 ends the input.
        int tag = input.readTag();
        switch (tag) {
          case 0:
            return this;
          case 13:
            x = input.readFloat();
            bitField0 |= 0x00000001;
            break;
          case 21:
            y = input.readFloat();
            bitField0 |= 0x00000002;
            break;
          case 29:
            z = input.readFloat();
            bitField0 |= 0x00000004;
            break;
          default:
            // Any other tag goes to parseUnknownField; when that returns false, reading stops and
            // the builder is returned with what it has so far.
            if (!parseUnknownField(input, extensionRegistry, tag)) {
              return this;
            }
            break;
        }
      }
    }

    @Override
    public final Vector3Builder mergeFrom(Vector3 message) {
      return mergeFromVector(message);
    }

    @Override
    public final Vector3 getDefaultInstanceForType() {
      return DEFAULT_INSTANCE;
    }

    public final boolean isInitialized() {
      return bitField0 == 0x00000007;
    }

    public final Vector3 buildPartial() {
      return buildPartialVector();
    }

    /**
     * Throws when any of the three bits is missing, for example mask 0x3 with z unset, where
     * buildPartial would return the vector instead.
     */
    public final Vector3 build() {
      Vector3 result = buildPartialVector();
      if (!result.isInitialized()) {
        throw newUninitializedMessageException(result);
      }
      return result;
    }
  }

  private static final long serialVersionUID = 0L;

  /**
   * The shared default instance: all coordinates 0 and no presence bits set.
   */
  private static final Vector3 DEFAULT_INSTANCE = new Vector3();

  private int bits;
  private float x;
  private float y;
  private float z;

  private Vector3(Vector3Builder builder) {
    super(builder);
  }

  private Vector3() {
  }

  public static Vector3 getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  @Override
  public final Vector3 getDefaultInstanceForType() {
    return DEFAULT_INSTANCE;
  }

  public final float getX() {
    return x;
  }

  public final float getY() {
    return y;
  }

  public final float getZ() {
    return z;
  }

  @Override
  public final boolean isInitialized() {
    return bits == 0x00000007;
  }

  @Override
  public final void writeTo(CodedOutputStream output) throws IOException {
    // Writes only the set fields, in field order, so an unset coordinate is omitted rather than
    // written as 0.
    if ((bits & 0x00000001) != 0) {
      output.writeFloat(1, x);
    }
    if ((bits & 0x00000002) != 0) {
      output.writeFloat(2, y);
    }
    if ((bits & 0x00000004) != 0) {
      output.writeFloat(3, z);
    }
  }

  /**
   * With x and z set, bits is 0x5, bitCount gives 2 and the size is 10 bytes, matching what
   * writeTo emits.
   */
  @Override
  public final int getSerializedSize() {
    // Each set float takes a one-byte tag and four bytes.
    return Integer.bitCount(bits) * 5;
  }

  public static Vector3Builder newBuilder() {
    return new Vector3Builder();
  }

  /**
   * Starts from a fresh builder and merges the prototype, so only its set fields and their bits
   * are copied.
   */
  public static Vector3Builder newBuilderFrom(Vector3 prototype) {
    return new Vector3Builder().mergeFromVector(prototype);
  }

  @Override
  public final Vector3Builder toBuilder() {
    return newBuilderFrom(this);
  }

  @Override
  public final Vector3Builder newBuilderForType() {
    return new Vector3Builder();
  }
}
