package com.renvinor.renderers;

import com.renvinor.geometry.VectorElement;
import com.renvinor.utils.ColorUtils;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

/**
 * Ids handed out during one picking pass: each element drawn for picking gets an id that the
 * renderer encodes as its colour, so the colour read back under a tap names the element. A
 * handler stands for elements that resolve their own sub-elements from the colour.
 */
public class PickingState {
	/**
	 * Draws with per-vertex id colours and resolves such a colour to an element.
	 */
	public interface Handler {
		public void draw(GL10 gl);

		public VectorElement resolve(byte[] color);
	}

	private final List<Object> bound = new ArrayList<Object>();
	private final byte[] colorBytes = new byte[4];

	/**
	 * @return the id to encode as the element's colour (ids start from 1, 0 is the background)
	 */
	public int bindElement(VectorElement element) {
		// Elements and handlers share one sequence. The id is the list size after adding, so the
		// first bound object gets 1 and id - 1 is its index.
		bound.add(element);
		return bound.size();
	}

	/**
	 * Binds a handler to the next id and sets that id as the current GL colour, for geometry
	 * drawn in one constant colour.
	 */
	public void bindHandler(GL10 gl, Handler handler) {
		// The handler is added before encoding, so the colour set is the handler's own id.
		bound.add(handler);
		ColorUtils.encodeIntAsColor(bound.size(), colorBytes);
		// Masking turns the signed bytes into 0..255, so byte -1 gives 1.0f.
		gl.glColor4f((colorBytes[0] & 0xFF) / 255.0f, (colorBytes[1] & 0xFF) / 255.0f, (colorBytes[2] & 0xFF) / 255.0f,
				(colorBytes[3] & 0xFF) / 255.0f);
	}
}
