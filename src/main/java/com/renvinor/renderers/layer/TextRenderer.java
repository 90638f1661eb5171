package com.renvinor.renderers.layer;

import com.renvinor.components.CameraState;
import com.renvinor.components.MapPos;
import com.renvinor.components.TextureInfo;
import com.renvinor.geometry.Text;
import com.renvinor.geometry.VectorElement;
import com.renvinor.renderers.PickingState;
import com.renvinor.style.TextStyle;
import com.renvinor.utils.GLUtils;
import com.renvinor.vectorlayers.TextLayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.microedition.khronos.opengles.GL10;

/**
 * Draws text labels as textured quads placed relative to the camera and turned according to each
 * style's orientation. update keeps two texture maps and swaps them every frame: textures whose
 * TextureInfo key is still visible carry over, new keys are uploaded with mipmaps and edge
 * clamping, and keys no longer used have their textures deleted. draw skips any text whose texture
 * is not in the current map, and release deletes every texture still held.
 */
public class TextRenderer implements LayerRenderer2 {
	private final TextLayer textLayer;
	private List<Text> texts;
	private Map<TextureInfo, Integer> textureIds;
	/**
	 * After update this map is always empty; it holds the last frame's textures only while update
	 * runs.
	 */
	private Map<TextureInfo, Integer> previousTextureIds;

	public TextRenderer(TextLayer textLayer) {
		this.textLayer = textLayer;
		this.texts = new ArrayList<Text>();
		this.textureIds = new HashMap<TextureInfo, Integer>();
		this.previousTextureIds = new HashMap<TextureInfo, Integer>();
	}

	@Override
	public void update(GL10 gl) {
		List<Text> texts = null;
		if (textLayer.isVisible()) {
			texts = textLayer.getVisibleElements();
		}
		if (texts == null) {
			texts = new ArrayList<Text>();
		}
		
		// Update textures: reuse existing ones, create new ones, delete unused ones
		{
			// After the swap, textureIds is the empty map and previousTextureIds holds the last
			// frame's textures.
			Map<TextureInfo, Integer> tmpTextureIds = previousTextureIds;

			previousTextureIds = textureIds;
			textureIds = tmpTextureIds;

			for (Text text : texts) {
				if (text.getInternalState().activeStyle != null) {
					TextureInfo textureInfo = text.getInternalState().getTextureInfo();
					// A key already taken this frame by another text reuses that texture.
					Integer textureId = textureIds.containsKey(textureInfo) ? textureIds.get(textureInfo) : previousTextureIds.get(textureInfo);
					if (textureId == null) {
						// If it is new text, generate texture
						synchronized (textureInfo) {
							textureId = GLUtils.buildMipmaps(gl, textureInfo.bitmap);
						}
						// glTexParameterx acts on the texture bound to GL_TEXTURE_2D, so these
						// calls depend on the new texture still being bound after buildMipmaps.
						gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
						gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
					}
					textureIds.put(textureInfo, textureId);
				}
			}

			// Textures whose keys were not claimed this frame are deleted. A key that was claimed
			// is never deleted, because it now sits in textureIds.
			for (Map.Entry<TextureInfo, Integer> entry : previousTextureIds.entrySet()) {
				TextureInfo textureInfo = entry.getKey();
				int textureId = entry.getValue();
				if (!textureIds.containsKey(textureInfo)) {
					GLUtils.deleteTexture(gl, textureId);
				}
			}

			// Clearing leaves this map empty, ready to be reused at the next swap.
			previousTextureIds.clear();
		}

		// Texts with no active style stay in the list but are skipped in draw.
		this.texts = texts;
	}

	@Override
	public boolean isReady() {
		return true;
	}

	@Override
	public boolean isZOrdered() {
		return textLayer.isZOrdered();
	}

	@Override
	public void release(GL10 gl) {
		for (int textureId : textureIds.values()) {
			GLUtils.deleteTexture(gl, textureId);
		}

		textureIds.clear();
		this.texts = new ArrayList<Text>();
	}

	@Override
	public void draw(GL10 gl, CameraState camera) {
		// Initialize state
		gl.glColor4f(1, 1, 1, 1);
		gl.glEnable(GL10.GL_TEXTURE_2D);
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);

		MapPos cameraPos = camera.cameraPos;
		for (Text text : this.texts) {
			// Check text style
			TextStyle textStyle = (TextStyle)text.getInternalState().activeStyle;
			if (textStyle == null) {
				continue;
			}
			
			// Find texture
			TextureInfo textureInfo = text.getInternalState().getTextureInfo();
			if (textureInfo == null) {
				continue;
			}
			Integer textureId = textureIds.get(textureInfo);
			if (textureId == null) {
				continue;
			}

			// Apply transforms
			MapPos mapPos = text.getInternalState().mapPos;
			// For example, camera rotation 200 and text rotation 10 give (200 - 10 + 360) % 360 =
			// 190, which falls in the flip range for ground orientation.
			float rotation = (camera.rotationDeg - text.getInternalState().rotationDeg + 360f) % 360f;
			boolean flip = false;
			gl.glPushMatrix();
			gl.glTranslatef((float)(mapPos.x - cameraPos.x), (float)(mapPos.y - cameraPos.y), (float)(textStyle.offset3DZ - cameraPos.z));
			switch (textStyle.orientation) {
			case TextStyle.CAMERA_BILLBOARD_ORIENTATION: // rotated with the camera and tilted towards it
				gl.glRotatef(text.getInternalState().rotationDeg + camera.rotationDeg, 0, 0, 1);
				gl.glRotatef(camera.tiltDeg, 1, 0, 0);
				break;
			case TextStyle.GROUND_BILLBOARD_ORIENTATION: // rotated with the camera only
				gl.glRotatef(text.getInternalState().rotationDeg + camera.rotationDeg, 0, 0, 1);
				break;
			case TextStyle.GROUND_ORIENTATION: // fixed rotation, flipped when it would be upside down
				// Ground orientation rotates 180 more degrees when the text would read upside down, and
				// the vertical anchor offset is negated below to match.
				flip = (rotation > 90 && rotation < 270);
				gl.glRotatef(flip ? text.getInternalState().rotationDeg + 180 : text.getInternalState().rotationDeg, 0, 0, 1);
				break;
			default:
				break;
			}
			// The offsets are in pixels, and dividing by zoomPow2 keeps them a constant size on
			// screen. With width 64, anchorX 1, no offset and zoomPow2 4, the shift is 8 map
			// units, which is half the scaled width.
			gl.glTranslatef((textureInfo.width * 0.5f * textStyle.anchorX + textStyle.offset2DX) / camera.zoomPow2,
							((flip ?  -textureInfo.height * 0.5f * textStyle.anchorY : textureInfo.height * 0.5f * textStyle.anchorY) + textStyle.offset2DY) / camera.zoomPow2, 0f);
			// Scales the quad drawn by GLUtils.drawQuad to the texture's pixel size at the current
			// zoom.
			gl.glScalef(textureInfo.width / camera.zoomPow2, textureInfo.height / camera.zoomPow2, 1);

			// Draw quad
			gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId);
			gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, textureInfo.texCoordBuf);
			GLUtils.drawQuad(gl);
			gl.glPopMatrix();
		}

		// Restore state
		gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
	}

	@Override
	public MapPos getLabelPosition(VectorElement element, CameraState camera, MapPos labelPos) {
		// Text elements report their own map position, and any other element keeps the caller's
		// labelPos.
		return element instanceof Text ? ((Text)element).getInternalState().mapPos : labelPos;
	}

	/**
	 * Texts draw nothing in the picking pass, so this renderer gives them no pick color.
	 */
	@Override
	public void drawPicking(GL10 gl, CameraState camera, PickingState pickingState) {
	}
}
