/*
 * Builds a fixed-depth quadtree over the unit texture square. Each node holds the four corner
 * coordinates of its own square, and each inner node has four children that halve it on both axes.
 * The public constructor makes the root, and recursion builds the rest. calculateTBOs must then be
 * called on the root to fill every node's texBuf, which stays null until then. getChild maps an
 * index to the child built with the same orientation number.
 */
package com.renvinor.components;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

public class TexCoordsQuadTreeNode {
    public final TexCoordsQuadTreeNode topLeft;
    public final TexCoordsQuadTreeNode topRight;
    public final TexCoordsQuadTreeNode bottomRight;
    public final TexCoordsQuadTreeNode bottomLeft;
    public final TexCoordsQuadTreeNode parent;
    public final float[] coords;
    public final float minX;
    public final float minY;
    public final float size;
    public FloatBuffer texBuf;

    /**
     * Orientation picks which quarter of the parent this node covers: 0 keeps the parent's minimum
     * corner, 1 moves right by the new size, 2 moves on both axes, and any other value moves in y
     * only. For a parent at (0, 0) of size 1, orientation 2 gives minimum (0.5, 0.5) and size 0.5.
     */
    private TexCoordsQuadTreeNode(final TexCoordsQuadTreeNode parent, final int orientation, final int depth) {
        this.parent = parent;
        this.size = parent.size / 2.0f;
        switch (orientation) {
            case 0: {
                this.minX = parent.minX;
                this.minY = parent.minY;
                break;
            }
            case 1: {
                this.minX = parent.minX + this.size;
                this.minY = parent.minY;
                break;
            }
            case 2: {
                this.minX = parent.minX + this.size;
                this.minY = parent.minY + this.size;
                break;
            }
            default: {
                this.minX = parent.minX;
                this.minY = parent.minY + this.size;
                break;
            }
        }

        // Corners go in the order (minX, maxY), (maxX, maxY), (minX, minY), (maxX, minY), matching
        // the root's layout.
        this.coords = new float[] { this.minX, this.minY + this.size, this.minX + this.size, this.minY + this.size, this.minX, this.minY, this.minX + this.size, this.minY };
        // A depth of 1 or less makes a leaf. A depth of 3 gives the root, 4 children and 16 leaves
        // of size 0.25.
        if (depth > 1) {
            this.topLeft = new TexCoordsQuadTreeNode(this, 0, depth - 1);
            this.topRight = new TexCoordsQuadTreeNode(this, 1, depth - 1);
            this.bottomRight = new TexCoordsQuadTreeNode(this, 2, depth - 1);
            this.bottomLeft = new TexCoordsQuadTreeNode(this, 3, depth - 1);
        } else {
            this.topLeft = null;
            this.topRight = null;
            this.bottomRight = null;
            this.bottomLeft = null;
        }
    }

    public TexCoordsQuadTreeNode(final int depth) {
        this.parent = null;
        this.coords = new float[] { 0.0f, 1.0f, 1.0f, 1.0f, 0.0f, 0.0f, 1.0f, 0.0f };
        // Sets minY and minX to 0 and size to 1 in one chain.
        this.size = (this.minX = (this.minY = 0.0f)) + 1.0f;
        if (depth > 1) {
            this.topLeft = new TexCoordsQuadTreeNode(this, 0, depth - 1);
            this.topRight = new TexCoordsQuadTreeNode(this, 1, depth - 1);
            this.bottomRight = new TexCoordsQuadTreeNode(this, 2, depth - 1);
            this.bottomLeft = new TexCoordsQuadTreeNode(this, 3, depth - 1);
        } else {
            this.topLeft = null;
            this.topRight = null;
            this.bottomRight = null;
            this.bottomLeft = null;
        }
    }

    public void calculateTBOs(final GL10 gl) {
        // Shifting left by 5 and then right by 3 multiplies by 4, the bytes per float, so 8
        // coordinates take 32 bytes.
        final ByteBuffer cbb = ByteBuffer.allocateDirect(this.coords.length << 5 >> 3);
        cbb.order(ByteOrder.nativeOrder());
        (this.texBuf = cbb.asFloatBuffer()).put(this.coords);
        // Rewinds after the put so that reads start at the first coordinate.
        this.texBuf.position(0);
        // Children are either all set or all null, so checking one is enough.
        if (this.topLeft != null) {
            this.topLeft.calculateTBOs(gl);
            this.topRight.calculateTBOs(gl);
            this.bottomRight.calculateTBOs(gl);
            this.bottomLeft.calculateTBOs(gl);
        }
    }

    /**
     * Any index other than 0, 1 or 2 returns bottomLeft, and on a leaf every index returns null.
     */
    public TexCoordsQuadTreeNode getChild(final int i) {
        switch (i) {
            case 0: {
                return this.topLeft;
            }
            case 1: {
                return this.topRight;
            }
            case 2: {
                return this.bottomRight;
            }
            default: {
                return this.bottomLeft;
            }
        }
    }
}
