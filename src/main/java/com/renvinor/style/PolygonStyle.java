/*
 * Style for polygons: a fill color, which is white unless set, and an optional LineStyle that is
 * kept by reference exactly as passed to the builder.
 */
package com.renvinor.style;

import android.graphics.Color;

public class PolygonStyle extends Style {
    public final LineStyle lineStyle;

    public PolygonStyle(final Builder<?> builder) {
        super(builder);
        // This is null unless setLineStyle was called, and one LineStyle instance can be shared by
        // several polygon styles.
        this.lineStyle = builder.lineStyle;
    }

    public static class Builder<T extends Builder<T>> extends Style.Builder<T> {

        protected LineStyle lineStyle;

        public Builder() {
            this.color = Color.WHITE;
        }

        public T setLineStyle(final LineStyle lineStyle) {
            this.lineStyle = lineStyle;
            return (T) this;
        }

        public PolygonStyle build() {
            return new PolygonStyle(this);
        }
    }

    public static Builder<?> builder() {
        return new Builder();
    }

}
