package com.renvinor.style;

import android.graphics.Color;

/**
 * Style of the faces of an extruded 3D polygon.
 */
public class Polygon3DStyle extends Style {

    public Polygon3DStyle(final Builder<?> builder) {
        super(builder);
    }

    /**
     * The self type lets inherited setters such as setColor return this builder, so build() still
     * gives a Polygon3DStyle.
     */
    public static class Builder<T extends Builder<T>> extends Style.Builder<T> {

        public Builder() {
            // Faces default to white, like flat polygons.
            this.color = Color.WHITE;
        }

        public Polygon3DStyle build() {
            return new Polygon3DStyle(this);
        }
    }

    public static Builder<?> builder() {
        return new Builder();
    }

}
