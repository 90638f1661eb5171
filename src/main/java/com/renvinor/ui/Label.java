package com.renvinor.ui;

import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;

import com.renvinor.components.TextureInfo;
import com.renvinor.utils.Utils;

/**
 * This class is used to render GUI elements in the marker image.
 */
public abstract class Label {
	/**
	 * Creates a power-of-two sized bitmap with texture coordinates covering the requested size.
	 */
	protected TextureInfo getTextureInfo(int width, int height) {
		// Both sides are rounded up to powers of two for the texture. texCoords then cover only
		// the used part. For example, width 100 goes into a 128 bitmap with scale 0.78125.
		int bitmapWidth = Utils.upperPow2(width);
		int bitmapHeight = Utils.upperPow2(height);
		float texScaleX = (float) width / bitmapWidth;
		float texScaleY = (float) height / bitmapHeight;
		Bitmap bitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
		// The coordinates are ordered bottom-left, bottom-right, top-left, top-right, with texture
		// v = 0 at the top row of the bitmap.
		float[] texCoords = new float[] { 0.0f, texScaleY, texScaleX, texScaleY, 0.0f, 0.0f, texScaleX, 0.0f };
		return new TextureInfo(bitmap, texCoords, width, height);
	}

	/**
	 * Implement in order to use bitmap rendering for the marker pop-up.
	 * 
	 * @return bitmap structure
	 */
	public abstract TextureInfo drawMarkerLabel();

	/**
	 * Called when the map is shown with this label.
	 * 
	 * @param glView
	 *            view used for drawing, can be used to call requestRender()
	 * @param x
	 *            screen x of the label
	 * @param y
	 *            screen y of the label
	 */
	public void onShow(GLSurfaceView glView, float x, float y) {
	}

	/**
	 * Called when the map is hidden or if another label (or no label) is shown.
	 * 
	 * @param glView
	 *            view used for drawing, can be used to call requestRender()
	 */
	public void onHide(GLSurfaceView glView) {
	}

	/**
	 * Handles touch events: motion events that happen on the marker.
	 * 
	 * @param event
	 *            motion event
	 * @return true if event was handled
	 */
	public boolean onTouchEvent(MotionEvent event) {
		return false;
	}

	/**
	 * Indicates whether this label requires redrawing.
	 * 
	 * @return true if this label requires redrawing
	 */
	public boolean isDirty() {
		return false;
	}
}
