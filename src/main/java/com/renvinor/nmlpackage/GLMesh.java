package com.renvinor.nmlpackage;

/**
 * GL side of a model mesh.
 */
public class GLMesh {
	/**
	 * What a draw call writes: the textured model, one constant colour (picking a whole model),
	 * or a colour per vertex id (picking a part of a model).
	 */
	public enum DrawMode {
		DRAW_NORMAL, DRAW_CONST, DRAW_VERTEX_IDS
	}

	/**
	 * Kept as given; this class makes no GL calls.
	 */
	private final NMLPackage.Mesh mesh;

	public GLMesh(NMLPackage.Mesh mesh) {
		this.mesh = mesh;
	}
}
