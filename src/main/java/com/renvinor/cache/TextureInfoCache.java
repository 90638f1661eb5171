package com.renvinor.cache;

import com.renvinor.components.TextureInfo;
import com.renvinor.utils.GLUtils;

import java.util.HashMap;
import java.util.Map;

import javax.microedition.khronos.opengles.GL10;

/**
 * GL textures of style bitmaps, uploaded on first use. Called on the GL thread only.
 */
public class TextureInfoCache {
	/**
	 * Keyed by TextureInfo, so equal infos share one texture. This class never deletes a texture.
	 */
	private final Map<TextureInfo, Integer> textures = new HashMap<TextureInfo, Integer>();

	/**
	 * @return GL texture id for the texture info, uploading the bitmap with its wrap modes the
	 *         first time
	 */
	public int getTexture(GL10 gl, TextureInfo textureInfo) {
		Integer textureId = textures.get(textureInfo);
		if (textureId == null) {
			textureId = GLUtils.buildMipmaps(gl, textureInfo.bitmap);
			// These wrap settings apply to whatever texture is bound, so they must stay right
			// after buildMipmaps. Any mode other than REPEAT clamps to the edge.
			gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S,
					textureInfo.wrapS == TextureInfo.REPEAT ? GL10.GL_REPEAT : GL10.GL_CLAMP_TO_EDGE);
			gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T,
					textureInfo.wrapT == TextureInfo.REPEAT ? GL10.GL_REPEAT : GL10.GL_CLAMP_TO_EDGE);
			textures.put(textureInfo, textureId);
		}
		return textureId;
	}
}
