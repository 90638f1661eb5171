package com.renvinor.style;

/**
 * Style of 3D models. Models carry their own textures, so only the colour is set here.
 */
public class ModelStyle extends Style {
	public ModelStyle(Builder<?> builder) {
		super(builder);
	}

	/**
	 * Raw Builder seen as Builder<?>; chained setters still return a builder whose build() gives a
	 * ModelStyle.
	 */
	static public Builder<?> builder() {
		return new Builder();
	}

	static public class Builder<T extends Builder<T>> extends Style.Builder<T> {
		public ModelStyle build() {
			return new ModelStyle(this);
		}
	}
}
