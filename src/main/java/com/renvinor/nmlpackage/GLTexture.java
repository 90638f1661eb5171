package com.renvinor.nmlpackage;

import javax.microedition.khronos.opengles.GL10;

/**
 * GL side of a model texture. The package's textures carry only their id, so there is no image
 * to upload and load and release have nothing to do.
 */
public class GLTexture {
	private final NMLPackage.Texture texture;

	public GLTexture(NMLPackage.Texture texture) {
		this.texture = texture;
	}

	public void load(GL10 gl) {
	}

	public void release(GL10 gl) {
	}

	/**
	 * @return bytes the texture takes
	 */
	public int getMemorySize() {
		// The serialized size of the package texture serves as its memory cost.
		return texture.getSerializedSize();
	}
}
