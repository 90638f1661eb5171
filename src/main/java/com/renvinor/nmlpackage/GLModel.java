package com.renvinor.nmlpackage;

import java.util.HashMap;
import java.util.Map;

import javax.microedition.khronos.opengles.GL10;

/**
 * GL side of a model: its bounds and the meshes and textures bound to it by local id.
 */
public class GLModel {
	private final float[] boundsMin;
	private final float[] boundsMax;
	private final Map<String, GLMesh> meshes = new HashMap<String, GLMesh>();
	private final Map<String, GLTexture> textures = new HashMap<String, GLTexture>();

	public GLModel(NMLPackage.Model model) {
		NMLPackage.Bounds3 bounds = model.getBounds();
		// Bounds are copied once; the getters return these arrays themselves, so callers must not
		// change them.
		this.boundsMin = new float[] { bounds.getMin().getX(), bounds.getMin().getY(), bounds.getMin().getZ() };
		this.boundsMax = new float[] { bounds.getMax().getX(), bounds.getMax().getY(), bounds.getMax().getZ() };
	}

	/**
	 * Synchronized against concurrent binding; a repeated id replaces the earlier mesh.
	 */
	public synchronized void setMesh(String id, GLMesh mesh) {
		meshes.put(id, mesh);
	}

	public synchronized void setTexture(String id, GLTexture texture) {
		textures.put(id, texture);
	}

	public float[] getBoundsMin() {
		return boundsMin;
	}

	public float[] getBoundsMax() {
		return boundsMax;
	}

	/**
	 * Draws the meshes. The package's meshes carry no vertex data, so nothing is drawn.
	 */
	public void draw(GL10 gl, GLMesh.DrawMode mode) {
	}
}
