/*
 * Holds the anchor and offset settings shared by billboard styles such as the marker and text
 * styles, which extend it through a self-typed generic builder so chained setters return the
 * subclass builder type. The constructor copies the builder values once, multiplying the two 2D
 * offsets by Const.UNIT_SIZE and keeping the Z offset as given.
 */
package com.renvinor.style;

import com.renvinor.utils.Const;

/**
 * Base style for billboard elements, anchored relative to their position.
 */
public abstract class BillBoardStyle extends Style {
    /**
     * Horizontal anchors use a sign convention: positive is left, zero is center and negative is
     * right. Vertically, TOP is negative and BOTTOM is positive.
     */
    public static final int LEFT = 1;
    public static final int CENTER = 0;
    public static final int RIGHT = -1;

    public static final int TOP = -1;
    public static final int BOTTOM = 1;

    public final int anchorX;
    public final int anchorY;
    public final float offset2DX, offset2DY, offset3DZ;

    public BillBoardStyle(final Builder<?> builder) {
        super(builder);
        this.anchorX = builder.anchorX;
        this.anchorY = builder.anchorY;
        // Builder offsets are given in units and are scaled here, while offset3DZ is stored
        // unscaled.
        this.offset2DX = builder.offset2DX * Const.UNIT_SIZE;
        this.offset2DY = builder.offset2DY * Const.UNIT_SIZE;
        this.offset3DZ = builder.offset3DZ;
    }

    public static class Builder<T extends Builder<T>> extends Style.Builder<T> {

        private int anchorX = CENTER;
        /**
         * The defaults center the element horizontally and anchor it at the bottom.
         */
        private int anchorY = BOTTOM;
        private float offset2DX;
        private float offset2DY;
        private float offset3DZ;

        public T setAnchorX(final int anchorX) {
            this.anchorX = anchorX;
            return (T) this;
        }

        public T setAnchorY(final int anchorY) {
            this.anchorY = anchorY;
            return (T) this;
        }

        public T setOffset2DX(final float offset2DX) {
            this.offset2DX = offset2DX;
            return (T) this;
        }

        public T setOffset2DY(final float offset2DY) {
            this.offset2DY = offset2DY;
            return (T) this;
        }

        public T setOffset3DZ(final float offset3DZ) {
            this.offset3DZ = offset3DZ;
            return (T) this;
        }
    }

    public static Builder<?> builder() {
        // The class is abstract and this builder has no build method, so the result only holds
        // settings; concrete subclasses supply their own build.
        return new Builder();
    }

}
