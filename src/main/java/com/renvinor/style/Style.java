/*
 * Root of the style hierarchy: it stores a color and supplies a self-typed builder whose setters
 * return the subclass builder type for chaining.
 */
package com.renvinor.style;

import com.renvinor.components.Color;

/**
 * Styles for geometry. Style can be shared between different geometry objects.
 */
public class Style {
    public final Color color;

    protected Style(final Builder<?> builder) {
        // The builder's int color is zero unless a subclass or setColor changed it, and it is
        // wrapped in the components Color type once here.
        this.color = new Color(builder.color);
    }

    public static class Builder<T extends Builder<T>> {

        protected int color;

        public Builder() {
        }

        public T setColor(final int color) {
            this.color = color;
            return (T) this;
        }

    }

    public static Builder<?> builder() {
        return new Builder();
    }

}
