package com.renvinor.style;

/**
 * Style of NML models; the models draw with their own materials.
 */
public class ModelStyle extends Style {

    public ModelStyle(final Builder<?> builder) {
        super(builder);
    }

    /**
     * The self type T lets setters inherited from Style.Builder return this builder, so build()
     * can follow them.
     */
    public static class Builder<T extends Builder<T>> extends Style.Builder<T> {

        public ModelStyle build() {
            return new ModelStyle(this);
        }
    }

    public static Builder<?> builder() {
        return new Builder();
    }

}
