package com.renvinor.style;

/**
 * Style of polygons: fill colour and an optional outline style.
 */
public class PolygonStyle extends Style {
	/**
	 * Line style of the outline, or null for no outline.
	 */
	public final LineStyle lineStyle;

	public PolygonStyle(Builder<?> builder) {
		super(builder);
		// The reference is kept as given; null means the polygon has no outline.
		this.lineStyle = builder.lineStyle;
	}

	static public Builder<?> builder() {
		return new Builder();
	}

	static public class Builder<T extends Builder<T>> extends Style.Builder<T> {
		/**
		 * Stays null unless setLineStyle is called, so the default polygon has no outline.
		 */
		protected LineStyle lineStyle;

		/**
		 * Null is accepted and means no outline.
		 */
		public T setLineStyle(LineStyle lineStyle) {
			this.lineStyle = lineStyle;
			return self();
		}

		public PolygonStyle build() {
			return new PolygonStyle(this);
		}
	}
}
