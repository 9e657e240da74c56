/*
 * Protobuf lite message that holds a box as two Vector3 corners, min and max, with a builder that
 * assembles it from code or from the wire. Bit 0x1 marks min as present and bit 0x2 marks max,
 * kept in bitField0 on the builder and in bits on the message. buildPartialBox copies those bits
 * and both corner references into a new message. Parsing merges field 1 into min and field 2 into
 * max, and merging a second box merges a corner field by field when that corner is already set.
 * The message counts as initialized only when both corners are present and themselves initialized,
 * and it caches that answer and its serialized size.
 */
package com.renvinor.rendering;

import com.google.protobuf.AbstractMessageLite;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.MessageLite;

import java.io.IOException;
import java.io.ObjectStreamException;

public final class BoundingBox extends GeneratedMessageLite implements BoundingBoxOrBuilder {

  /**
   * Mutable builder: each way of producing a message goes through buildPartialBox, and build adds
   * the initialization check on top of it.
   */
  public static final class BoundingBoxBuilder extends
      GeneratedMessageLite.Builder<BoundingBox, BoundingBoxBuilder> implements
      BoundingBoxOrBuilder {

    /**
     * While a bit is clear, its corner field holds the default Vector3 instance.
     */
    private int bitField0;

    private BoundingBoxBuilder() {
    }

    /**
     * Restores both corners to the default Vector3 and clears their bits, so a cleared builder
     * reports neither corner as present.
     */
    private BoundingBoxBuilder resetBuilder() {
      super.clear();
      min = Vector3.getDefaultInstance();
      bitField0 = (bitField0 & ~0x00000001);
      max = Vector3.getDefaultInstance();
      bitField0 = (bitField0 & ~0x00000002);
      return this;
    }

    /**
     * Builds without checking initialization. The corner references go to the new message as they
     * are, and only the bits set on the builder are carried over, so hasMin and hasMax on the
     * message mirror the builder.
     */
    public final BoundingBox buildPartialBox() {
      BoundingBox result = new BoundingBox(this);
      int from_bitField0 = bitField0;
      int to_bitField0 = 0;
      if (((from_bitField0 & 0x00000001) == 0x00000001)) {
        to_bitField0 |= 0x00000001;
      }
      result.min = min;
      if (((from_bitField0 & 0x00000002) == 0x00000002)) {
        to_bitField0 |= 0x00000002;
      }
      result.max = max;
      result.bits = to_bitField0;
      return result;
    }

    public final BoundingBoxBuilder mergeFromBox(BoundingBox other) {
      if (other == BoundingBox.getDefaultInstance()) {
        return this;
      }
      if (other.hasMin()) {
        Vector3 otherMin = other.getMin();
        // When this builder already holds a real min, the incoming corner is merged into it field
        // by field; otherwise the incoming reference replaces it. Either way, min is then marked
        // present.
        if (((bitField0 & 0x00000001) == 0x00000001)
            && min != Vector3.getDefaultInstance()) {
          min = com.renvinor.rendering.Vector3
              .newBuilderFrom(min).mergeFromVector(otherMin).buildPartialVector();
        } else {
          min = otherMin;
        }
        bitField0 |= 0x00000001;
      }
      if (other.hasMax()) {
        Vector3 otherMax = other.getMax();
        if (((bitField0 & 0x00000002) == 0x00000002)
            && max != Vector3.getDefaultInstance()) {
          max = com.renvinor.rendering.Vector3
              .newBuilderFrom(max).mergeFromVector(otherMax).buildPartialVector();
        } else {
          max = otherMax;
        }
        bitField0 |= 0x00000002;
      }
      return this;
    }

    /**
     * Needs both presence bits and both corners initialized; the checks run in that order and stop
     * at the first failure.
     */
    public final boolean isInitialized() {
      if (!((bitField0 & 0x00000001) == 0x00000001)) {

        return false;
      }
      if (!((bitField0 & 0x00000002) == 0x00000002)) {

        return false;
      }
      if (!min.isInitialized()) {

        return false;
      }
      if (!max.isInitialized()) {

        return false;
      }
      return true;
    }

    /**
     * Reads tags until the end of input (tag 0) or until parseUnknownField declines a tag. A tag
     * is the field number shifted left by three, ORed with the wire type, so field 1 as a
     * length-delimited message is (1 << 3) | 2 = 10 and field 2 is (2 << 3) | 2 = 18.
     */
    private BoundingBoxBuilder parseFromStream(CodedInputStream input,
        ExtensionRegistryLite extensionRegistry) throws IOException {

      while (true) {
        int tag = input.readTag();
        switch (tag) {
          case 0:
            return this;
          case 10: {
            Vector3.Vector3Builder subBuilder = Vector3.newBuilder();
            // A min field that appears again on the wire is merged into the value already read
            // rather than replacing it.
            if (((bitField0 & 0x00000001) == 0x00000001)) {
              subBuilder.mergeFromVector(min);
            }
            input.readMessage(subBuilder, extensionRegistry);
            Vector3 unbuiltResult = subBuilder.buildPartialVector();
            if (unbuiltResult == null) {
              throw new NullPointerException();
            }
            min = unbuiltResult;

            bitField0 |= 0x00000001;
            break;
          }
          case 18: {
            Vector3.Vector3Builder subBuilder = Vector3.newBuilder();
            if (((bitField0 & 0x00000002) == 0x00000002)) {
              subBuilder.mergeFromVector(max);
            }
            input.readMessage(subBuilder, extensionRegistry);
            Vector3 unbuiltResult = subBuilder.buildPartialVector();
            if (unbuiltResult == null) {
              throw new NullPointerException();
            }
            max = unbuiltResult;

            bitField0 |= 0x00000002;
            break;
          }
          // Unrecognized fields go to the base class; a false result ends parsing.
          default: {
            if (!parseUnknownField(input, extensionRegistry,
                tag)) {
              return this;
            }
            break;
          }
        }
      }
    }

    private Vector3 min = Vector3.getDefaultInstance();

    private Vector3 max = Vector3.getDefaultInstance();

    @Override
    public final BoundingBox getDefaultInstanceForType() {
      return BoundingBox.getDefaultInstance();
    }

    public final BoundingBoxBuilder mergeFrom(BoundingBox message) {
      return mergeFromBox(message);
    }

    @Override
    public final BoundingBoxBuilder clone() {
      return new BoundingBoxBuilder().mergeFromBox(buildPartialBox());
    }

    @Override
    public final BoundingBoxBuilder clear() {
      return resetBuilder();
    }

    @Override
    public final BoundingBoxBuilder mergeFrom(CodedInputStream input,
        ExtensionRegistryLite extensionRegistry) throws IOException {
      return parseFromStream(input, extensionRegistry);
    }

    @Override
    public final MessageLite buildPartial() {
      return buildPartialBox();
    }

    /**
     * Unlike buildPartial, this throws when either corner is missing or is not itself initialized.
     */
    @Override
    public final MessageLite build() {
      BoundingBox result = buildPartialBox();
      if (!result.isInitialized()) {
        throw newUninitializedMessageException(result);
      }
      return result;
    }
  }

  private static final long serialVersionUID = 0L;

  private int bits;

  /**
   * Shared empty box with both corners at the Vector3 default and no presence bits; mergeFromBox
   * compares against it by identity.
   */
  private static final BoundingBox DEFAULT_INSTANCE = new BoundingBox();

  private BoundingBox(BoundingBoxBuilder builder) {
    super(builder);
  }

  private BoundingBox() {
    min = Vector3.getDefaultInstance();
    max = Vector3.getDefaultInstance();
  }

  @Override
  public final MessageLite getDefaultInstanceForType() {
    return DEFAULT_INSTANCE;
  }

  public static BoundingBox getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  private Vector3 min;

  public final boolean hasMin() {
    return ((bits & 0x00000001) == 0x00000001);
  }

  public final Vector3 getMin() {
    return min;
  }

  private Vector3 max;

  public final boolean hasMax() {
    return ((bits & 0x00000002) == 0x00000002);
  }

  public final Vector3 getMax() {
    return max;
  }

  /**
   * Cache for isInitialized: -1 means not yet computed, 0 means false and 1 means true.
   */
  private byte memoizedIsInitialized = -1;

  @Override
  public final boolean isInitialized() {
    byte isInitialized = memoizedIsInitialized;
    if (isInitialized != -1) return isInitialized == 1;

    if (!((bits & 0x00000001) == 0x00000001)) {
      memoizedIsInitialized = 0;
      return false;
    }
    if (!((bits & 0x00000002) == 0x00000002)) {
      memoizedIsInitialized = 0;
      return false;
    }
    if (!min.isInitialized()) {
      memoizedIsInitialized = 0;
      return false;
    }
    if (!max.isInitialized()) {
      memoizedIsInitialized = 0;
      return false;
    }
    memoizedIsInitialized = 1;
    return true;
  }

  @Override
  public final void writeTo(CodedOutputStream output) throws IOException {
    // Computing the size first caches the sizes of this box and its corners before their
    // length-prefixed bytes are written.
    getSerializedSize();

    if (((bits & 0x00000001) == 0x00000001)) {
      output.writeMessage(1, this.min);
    }
    if (((bits & 0x00000002) == 0x00000002)) {
      output.writeMessage(2, this.max);
    }
  }

  private int memoizedSize = -1;

  /**
   * Adds the tag, length prefix and body of each present corner and caches the total; a box with
   * no corners has size 0.
   */
  @Override
  public final int getSerializedSize() {
    int size = memoizedSize;
    if (size != -1) return size;

    size = 0;
    if (((bits & 0x00000001) == 0x00000001)) {
      size += CodedOutputStream.computeMessageSize(1, this.min);
    }
    if (((bits & 0x00000002) == 0x00000002)) {
      size += CodedOutputStream.computeMessageSize(2, this.max);
    }
    memoizedSize = size;
    return size;
  }

  @Override
  protected final Object writeReplace() throws ObjectStreamException {
    return super.writeReplace();
  }

  public static BoundingBoxBuilder newBuilder() {
    return new BoundingBoxBuilder();
  }

  public static BoundingBoxBuilder newBuilderFrom(BoundingBox prototype) {
    return new BoundingBoxBuilder().mergeFromBox(prototype);
  }

  @Override
  public final MessageLite.Builder toBuilder() {
    return new BoundingBoxBuilder().mergeFromBox(this);
  }

  @Override
  public final MessageLite.Builder newBuilderForType() {
    return new BoundingBoxBuilder();
  }
}
