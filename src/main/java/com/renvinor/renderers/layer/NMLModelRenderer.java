/*
 * Keeps per-model and per-texture state for an NMLModelLayer and draws only the models whose
 * textures are all loaded. Each update clears the marks on every state, then registers the visible
 * models and the textures they share. It uploads textures up to a memory budget and sets the ready
 * flags. Where a visible model is not ready, it substitutes a ready parent or ready children, and
 * finally drops unmarked states and releases unused textures. draw, drawPicking and isReady only
 * read the flags left by the latest update.
 */
package com.renvinor.renderers.layer;

import com.renvinor.components.CameraState;
import com.renvinor.components.MapPos;
import com.renvinor.geometry.NMLModel;
import com.renvinor.geometry.VectorElement;
import com.renvinor.nmlpackage.GLMesh;
import com.renvinor.nmlpackage.GLModel;
import com.renvinor.nmlpackage.GLTexture;
import com.renvinor.renderers.PickingState;
import com.renvinor.utils.ColorUtils;
import com.renvinor.utils.LongHashMap;
import com.renvinor.utils.LongHashMap.Entry;
import com.renvinor.vectorlayers.NMLModelLayer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

public class NMLModelRenderer implements LayerRenderer2 {
	private final NMLModelLayer layer;
	/**
	 * Keyed by model id; a state survives an update only while its model is visible or used as a
	 * substitute.
	 */
	private final LongHashMap<ModelState> modelStates;
	/**
	 * Keyed by texture id, so models that share a texture share one GLTexture, which is loaded
	 * once.
	 */
	private final LongHashMap<TextureState> textureStates;
	/**
	 * Alpha test function and reference saved by draw and restored at its end.
	 */
	private int[] savedAlphaFunc = new int[1];
	private float[] savedAlphaRef = new float[1];

	public NMLModelRenderer(NMLModelLayer layer) {
		this.layer = layer;
		this.modelStates = new LongHashMap<ModelState>();
		this.textureStates = new LongHashMap<TextureState>();
	}
	
	@Override
	public void update(GL10 gl) {
		// Mark all models and textures as not used
		for (Iterator<Entry<ModelState>> it = modelStates.entrySetIterator(); it.hasNext();) {
			Entry<ModelState> modelEntry = it.next();
			ModelState modelState = modelEntry.getValue();
			modelState.visible = false;
		}
		for (Iterator<Entry<TextureState>> it = textureStates.entrySetIterator(); it.hasNext();) {
			Entry<TextureState> textureEntry = it.next();
			TextureState textureState = textureEntry.getValue();
			textureState.used = false;
		}
		
		// Prepare models/textures for all currently visible nodes
		List<NMLModel> visibleModels = layer.isVisible() ? layer.getVisibleElements() : null;
		if (visibleModels == null) {
			visibleModels = new ArrayList<NMLModel>();
		}
		for (NMLModel model : visibleModels) {
			// Retrieve corresponding model state
			ModelState modelState = modelStates.get(model.getId());
			// New states start not ready, while existing states keep the ready flag from earlier
			// updates.
			if (modelState == null) {
				modelState = new ModelState(model);
				modelStates.put(model.getId(), modelState);
			}
			
			// Obtain references to each used texture
			NMLModel.NMLModelInternalState modelInternalState = modelState.model.getInternalState();
			GLModel glModel = modelInternalState.glModel;
			// Keys are the model's own texture names; setTexture binds each name to the shared
			// GLTexture, which may not be loaded yet.
			for (Map.Entry<String, NMLModel.Texture> textureEntry : modelState.model.getInternalState().textureMap.entrySet()) {
				String id = textureEntry.getKey();
				NMLModel.Texture texture = textureEntry.getValue();
				
				TextureState textureState = textureStates.get(texture.id);
				if (textureState == null) {
					GLTexture glTexture = new GLTexture(texture.nmlTexture);
					textureState = new TextureState(glTexture);
					textureStates.put(texture.id, textureState);
				}
				glModel.setTexture(id, textureState.texture);
				textureState.used = true;
				
				// Model is not ready until all its textures are loaded
				if (!textureState.loaded) {
					modelState.ready = false;
				}
			}
			
			// Mark model as visible
			modelState.visible = true;
		}
		
		// Load texture for all currently visible models, but up to certain memory limit
		int maxSize = 1024 * 512;
		for (Iterator<Entry<TextureState>> it = textureStates.entrySetIterator(); it.hasNext();) {
			Entry<TextureState> textureEntry = it.next();
			TextureState textureState = textureEntry.getValue();
			if (textureState.used && !textureState.loaded) {
				// Load the texture
				GLTexture texture = textureState.texture;
				texture.load(gl);
				textureState.loaded = true;
				
				// Subtract allocated memory
				int textureSize = 128 * 1024 + texture.getMemorySize();
				maxSize -= textureSize;
				
				// If limit exceeded, stop loading textures
				if (maxSize < 0) {
					break;
				}
			}
		}

		// Check which models have all textures loaded
		for (Iterator<Entry<ModelState>> it = modelStates.entrySetIterator(); it.hasNext();) {
			Entry<ModelState> modelEntry = it.next();
			ModelState modelState = modelEntry.getValue();
			// Only visible models that are not ready are rechecked. A model with no textures
			// becomes ready at once.
			if (modelState.visible && !modelState.ready) {
				boolean texturesLoaded = true;
				for (Map.Entry<String, NMLModel.Texture> textureEntry : modelState.model.getInternalState().textureMap.entrySet()) {
					NMLModel.Texture texture = textureEntry.getValue();
					TextureState textureState = textureStates.get(texture.id);
					if (textureState == null) {
						texturesLoaded = false;
						break;
					}
					if (!textureState.loaded) {
						texturesLoaded = false;
						break;
					}
				}
				modelState.ready = texturesLoaded;
			}
		}
		
		// Check if any visible model has a parent model with all textures loaded but is not ready itself (in this case we perform parent substitution)
		for (Iterator<Entry<ModelState>> it = modelStates.entrySetIterator(); it.hasNext();) {
			Entry<ModelState> modelEntry = it.next();
			ModelState modelState = modelEntry.getValue();
			if (modelState.visible && !modelState.ready) {
				for (long parentId : modelState.model.getParentIds()) {
					ModelState parentState = modelStates.get(parentId);
					if (parentState != null && parentState.ready) {
						markInUse(parentState);
						break;
					}
				}
			}
		}
		
		// Check if any hidden model that is ready itself has a visible parent model that is not ready (in this case we perform child substitution)
		for (Iterator<Entry<ModelState>> it = modelStates.entrySetIterator(); it.hasNext();) {
			Entry<ModelState> modelEntry = it.next();
			ModelState modelState = modelEntry.getValue();
			if (!modelState.visible && modelState.ready) {
				for (long parentId : modelState.model.getParentIds()) {
					ModelState parentState = modelStates.get(parentId);
					if (parentState != null) {
						if (parentState.ready) {
							break;
						} else if (parentState.visible) {
							markInUse(modelState);
							break;
						}
					}
				}
			}
		}
		
		// Release invisible models
		for (Iterator<Entry<ModelState>> it = modelStates.entrySetIterator(); it.hasNext();) {
			Entry<ModelState> modelEntry = it.next();
			ModelState modelState = modelEntry.getValue();
			if (!modelState.visible) {
				it.remove();
			}
		}

		// Release unused textures
		for (Iterator<Entry<TextureState>> it = textureStates.entrySetIterator(); it.hasNext();) {
			Entry<TextureState> textureEntry = it.next();
			TextureState textureState = textureEntry.getValue();
			if (!textureState.used) {
				textureState.texture.release(gl);
				it.remove();
			}
		}
	}
	
	/**
	 * Marks the model visible and its existing textures used; a texture without a state is
	 * ignored.
	 */
	private void markInUse(ModelState modelState) {
		for (NMLModel.Texture texture : modelState.model.getInternalState().textureMap.values()) {
			TextureState textureState = textureStates.get(texture.id);
			if (textureState != null) {
				textureState.used = true;
			}
		}
		modelState.visible = true;
	}
	
	@Override
	public boolean isReady() {
		for (Iterator<Entry<ModelState>> it = modelStates.entrySetIterator(); it.hasNext();) {
			Entry<ModelState> modelEntry = it.next();
			ModelState modelState = modelEntry.getValue();
			if (modelState.visible && !modelState.ready) {
				return false;
			}
		}
		return true;
	}
	
	@Override
	public boolean isZOrdered() {
		return true;
	}

	@Override
	public void release(GL10 gl) {
		for (TextureState textureState : textureStates.values()) {
			textureState.texture.release(gl);
		}
		modelStates.clear();
		textureStates.clear();
	}
	
	@Override
	public void draw(GL10 gl, CameraState state) {
		// Set various OpenGL ES parameters
		gl.glDisable(GL10.GL_CULL_FACE);
		gl.glDisable(GL10.GL_TEXTURE_2D);
		gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		// Querying the alpha state needs GL11; on plain GL10 the alpha function is neither changed
		// nor restored. glAlphaFunc sets the function only and does not enable the test.
		if (gl instanceof GL11) {
			GL11 gl11 = (GL11) gl;
			gl11.glGetIntegerv(GL11.GL_ALPHA_TEST_FUNC, savedAlphaFunc, 0);
			gl11.glGetFloatv(GL11.GL_ALPHA_TEST_REF, savedAlphaRef, 0);
			gl.glAlphaFunc(GL10.GL_GREATER, 0.25f);
		}

		// Draw all visible nodes
		MapPos cameraPos = state.cameraPos;
		for (Iterator<Entry<ModelState>> it = modelStates.entrySetIterator(); it.hasNext();) {
			Entry<ModelState> modelEntry = it.next();
			ModelState modelState = modelEntry.getValue();
			// Draws every ready state, including substitutes kept by update.
			if (modelState.ready) {
				NMLModel.NMLModelInternalState modelInternalState = modelState.model.getInternalState();
			    gl.glPushMatrix();
			    // The translation makes the model camera-relative, and localTransform then applies
			    // in the model's own space.
			    gl.glTranslatef((float)(modelInternalState.mapPos.x - cameraPos.x), (float)(modelInternalState.mapPos.y - cameraPos.y), (float)(modelInternalState.mapPos.z - cameraPos.z));
			    if (modelInternalState.localTransform != null) {
			    	gl.glMultMatrixf(modelInternalState.localTransform, 0);
			    }
				modelInternalState.glModel.draw(gl, GLMesh.DrawMode.DRAW_NORMAL);
				gl.glPopMatrix();
			}
		}

		// Restore original OpenGL ES parameters
		gl.glColor4f(1, 1, 1, 1);
		gl.glEnable(GL10.GL_CULL_FACE);
		if (gl instanceof GL11) {
			gl.glAlphaFunc(savedAlphaFunc[0], savedAlphaRef[0]);
		}
		gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
	}

	/**
	 * Returns the model's own position object, not a copy, and returns labelPos unchanged for other
	 * element types.
	 */
	@Override
	public MapPos getLabelPosition(VectorElement element, CameraState state, MapPos labelPos) {
		// Proxy is tested before NMLModel, so an element that is both takes the proxy branch.
		if (element instanceof NMLModel.Proxy) {
			labelPos = ((NMLModel.Proxy) element).getInternalState().mapPos;
		} else if (element instanceof NMLModel) {
			labelPos = ((NMLModel) element).getInternalState().mapPos;
		}
		return labelPos;
	}

	@Override
	public void drawPicking(GL10 gl, final CameraState state, final PickingState pickingState) {
		// Set various OpenGL ES parameters
		gl.glDisable(GL10.GL_CULL_FACE);
		gl.glDisable(GL10.GL_TEXTURE_2D);
		gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);

		// Draw all visible nodes
		MapPos cameraPos = state.cameraPos;
		for (Iterator<Entry<ModelState>> it = modelStates.entrySetIterator(); it.hasNext();) {
			Entry<ModelState> modelEntry = it.next();
			ModelState modelState = modelEntry.getValue();
			if (modelState.ready) {
				NMLModel.NMLModelInternalState modelInternalState = modelState.model.getInternalState();
			    gl.glPushMatrix();
			    gl.glTranslatef((float)(modelInternalState.mapPos.x - cameraPos.x), (float)(modelInternalState.mapPos.y - cameraPos.y), (float)(modelInternalState.mapPos.z - cameraPos.z));
			    if (modelInternalState.localTransform != null) {
			    	gl.glMultMatrixf(modelInternalState.localTransform, 0);
			    }

				final NMLModel model = modelState.model;
				if (pickingState != null) {
					pickingState.bindHandler(gl, new PickingState.Handler() {
						@Override
						public void draw(GL10 gl) {
							NMLModelRenderer.this.drawPicking(gl, state, null);
						}
						@Override
						public VectorElement resolve(byte[] color) {
							VectorElement element;
							// Without a proxy map the whole model is picked whatever the color;
							// otherwise the decoded index selects the proxy.
							if (model.getProxyMap() == null) {
								element = model;
							} else {
								int vertexIndex = ColorUtils.decodeIntFromColor(color);
								element = model.getProxyMap().get(vertexIndex);
							}
							return element;
						}
					});
				}
				modelInternalState.glModel.draw(gl, pickingState != null ? GLMesh.DrawMode.DRAW_CONST : GLMesh.DrawMode.DRAW_VERTEX_IDS);
				gl.glPopMatrix();
			}
		}

		// Restore original OpenGL ES parameters
		gl.glColor4f(1, 1, 1, 1);
		gl.glEnable(GL10.GL_CULL_FACE);
		gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
	}

	/**
	 * visible means the model is needed in this update, directly or as a substitute; ready means
	 * all its textures are loaded.
	 */
	private static class ModelState {
		final NMLModel model;
		boolean visible;
		boolean ready;
		
		ModelState(NMLModel model) {
			this.model = model;
			this.visible = false;
			this.ready = false;
		}
	}
	
	/**
	 * used means a needed model references the texture in this update; loaded means update has
	 * uploaded it.
	 */
	private static class TextureState {
		final GLTexture texture;
		boolean used;
		boolean loaded;
		
		TextureState(GLTexture modelTexture) {
			this.texture = modelTexture;
			this.used = false;
			this.loaded = false;
		}
	}
}
