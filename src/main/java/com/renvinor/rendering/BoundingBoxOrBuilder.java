/*
 * Read-side interface shared by the bounding box message and its builder; it adds no members.
 */
package com.renvinor.rendering;

import com.google.protobuf.MessageLiteOrBuilder;

public interface BoundingBoxOrBuilder extends
    MessageLiteOrBuilder {
}
