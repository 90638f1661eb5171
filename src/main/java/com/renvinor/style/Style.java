package com.renvinor.style;

import com.renvinor.components.Color;

/**
 * Base of all element styles: the colour. Styles are built with their Builder and are immutable.
 */
public abstract class Style {
	public final Color color;

	public Style(Builder<?> builder) {
		// The ARGB int is read at build time, so later setColor calls on the same builder do not
		// change this style.
		this.color = new Color(builder.color);
	}

	static public class Builder<T extends Builder<T>> {
		/** Opaque white by default. */
		protected int color = 0xFFFFFFFF;

		/**
		 * Sets the colour as ARGB int.
		 */
		public T setColor(int color) {
			this.color = color;
			return self();
		}

		@SuppressWarnings("unchecked")
		protected T self() {
			// Unchecked, but it holds as long as every subclass passes itself as T.
			return (T) this;
		}
	}
}
