/*
 * Style for text billboards: a font typeface and an integer size on top of the inherited anchor,
 * offsets and color. The builder defaults to black, size 32 and a typeface created from the
 * "Arial" family once at class load, and build passes the builder to the constructor.
 */
package com.renvinor.style;

import android.graphics.Color;
import android.graphics.Typeface;

/**
 * The style of text.
 */
public class TextStyle extends BillBoardStyle {
	public final int size;
	public final Typeface font;

	public TextStyle(final Builder<?> builder) {
		super(builder);
		this.size = builder.size;
		this.font = builder.font;
	}

	public static class Builder<T extends Builder<T>> extends
			BillBoardStyle.Builder<T> {

		private static final Typeface defaultFont = Typeface.create("Arial",
				Typeface.NORMAL);

		protected Typeface font = defaultFont;
		protected int size = 32;

		public Builder() {
			// Text defaults to black, unlike the white defaults of the other styles.
			this.color = Color.BLACK;
		}

		public T setFont(final Typeface font) {
			this.font = font;
			return (T) this;
		}

		public T setSize(final int size) {
			this.size = size;
			return (T) this;
		}

		public TextStyle build() {
			return new TextStyle(this);
		}
	}

	public static Builder<?> builder() {
		return new Builder();
	}

}
