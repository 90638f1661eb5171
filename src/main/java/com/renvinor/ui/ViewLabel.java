/*
 * Shows an Android View inside a map marker pop-up by copying the view's drawing into a bitmap and
 * compositing it, with an optional title, into the bordered, triangle-pointed box. onShow starts a
 * task on the given Handler that reposts itself. That task redraws the view bitmap when the view
 * is dirty, resized or scrolled, then sets the dirty flag and asks the GL view to render.
 * drawMarkerLabel copies the bitmap and clears the flag, and onHide stops the task. Bitmap
 * replacement and drawing happen under bitmapLock, and with touch handling on, touches on the view
 * are mapped into view coordinates and replayed on the Handler.
 */
package com.renvinor.ui;

import java.lang.reflect.Method;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

import com.renvinor.components.TextureInfo;
import com.renvinor.style.LabelStyle;

public class ViewLabel extends Label {
	private final static LabelStyle DEFAULT_STYLE = LabelStyle.builder().build();

	/**
	 * Last scroll offsets drawn; starting at -1 makes the first pass redraw whenever the view's
	 * scroll is not -1.
	 */
	private int scrollX = -1;
	private int scrollY = -1;
	/**
	 * This 1x1 placeholder is replaced on the first redraw when its size differs from the view.
	 * Access to it is guarded by bitmapLock, which is never replaced.
	 */
	private Bitmap bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
	private final Object bitmapLock = new Object();

	private final String title;
	private final int titleWidth;
	private final int titleHeight;
	private int viewWidth;
	private int viewHeight;
	/**
	 * Replaced whole by onShow and cleared by onHide, so the touch path reads one complete matrix
	 * or null.
	 */
	private volatile Matrix matrix;
	private final View view;
	private final Handler handler;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final LabelStyle style;
	/**
	 * Set by the redraw task when a new view image is ready and cleared by drawMarkerLabel;
	 * volatile because the two run on different threads.
	 */
	private volatile boolean dirty = false;
	private boolean touchHandlingMode = false;
	private Runnable redrawTask;

	public ViewLabel(View view, Handler handler) {
		this(null, view, handler);
	}

	public ViewLabel(String title, View view, Handler handler) {
		this(title, view, handler, DEFAULT_STYLE);
	}

	public ViewLabel(String title, View view, Handler handler, LabelStyle style) {
		this.style = style;
		this.title = title;
		this.view = view;
		this.handler = handler;

		if (title != null) {
			this.paint.setTextAlign(style.titleAlign);
			this.paint.setStyle(Paint.Style.FILL);
			this.paint.setTypeface(style.titleFont);
			this.paint.setTextSize(style.titleSize);

			Rect bounds = new Rect();
			paint.getTextBounds(title, 0, title.length(), bounds);
			titleWidth = bounds.width();
			titleHeight = bounds.height();
		} else {
			titleWidth = 0;
			titleHeight = 0;
		}
		// Initial size from the view; the redraw task updates both fields whenever the view size
		// changes.
		viewWidth = view.getWidth();
		viewHeight = view.getHeight();
	}

	/**
	 * Returns the annotation title.
	 * 
	 * @return title label
	 */
	public String getTitle() {
		return title;
	}

	/**
	 * Returns the underlying view.
	 * 
	 * @return the label view
	 */
	public View getView() {
		return view;
	}

	public boolean isTouchHandlingMode() {
		return touchHandlingMode;
	}

	/**
	 * Used to enable simple touch event handling on the view bitmap image.
	 * 
	 * @param handleTouch
	 *            - true if the label handles touch events and gives them to
	 *            the view
	 */
	public void setTouchHandlingMode(boolean handleTouch) {
		this.touchHandlingMode = handleTouch;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.renvinor.ui.Label#drawMarkerLabel()
	 */
	@Override
	public TextureInfo drawMarkerLabel() {
		// Only the view is padded, not the title width. Example: viewWidth 100, edgePadding 5 and
		// titleWidth 80 give width 110; with titleHeight 12, viewHeight 50 and linePadding 2 the
		// box height is 12+50+10+2 = 74.
		int width = Math.max(titleWidth, viewWidth + style.edgePadding * 2);
		int height = titleHeight + viewHeight + (style.edgePadding * 2) + style.linePadding;

		TextureInfo textInfo = getTextureInfo(width, height + Math.max(0, style.triangleSize - style.borderSize));
		Canvas canvas = new Canvas(textInfo.bitmap);

		// background and border
		paint.setColor(style.borderColor);
		canvas.drawRoundRect(new RectF(0, 0, width, height), style.roundedOutside, style.roundedOutside, paint);
		paint.setColor(style.backgroundColor);
		canvas.drawRoundRect(new RectF(style.borderSize, style.borderSize, width - style.borderSize, height - style.borderSize),
				style.roundedInside, style.roundedInside, paint);

		// triangle
		Path triangle = new Path();
		triangle.moveTo(0, 0);
		triangle.lineTo(style.triangleSize, 0);
		triangle.lineTo(style.triangleSize / 2, style.triangleSize);
		triangle.lineTo(0, 0);

		float borderThickness = (int) (style.borderSize * 1.4);
		Path innerTriangle = new Path();
		innerTriangle.moveTo(borderThickness, 0);
		innerTriangle.lineTo(style.triangleSize - borderThickness, 0);
		innerTriangle.lineTo(style.triangleSize / 2, style.triangleSize - 1.5f * borderThickness);
		innerTriangle.lineTo(borderThickness, 0);

		canvas.translate(width / 2 - style.triangleSize / 2, height - style.borderSize);
		paint.setColor(style.borderColor);
		canvas.drawPath(triangle, paint);
		paint.setColor(style.backgroundColor);
		canvas.drawPath(innerTriangle, paint);
		canvas.setMatrix(null);

		if (title != null) {
			paint.setColor(style.titleColor);
			paint.setTypeface(style.titleFont);
			paint.setTextSize(style.titleSize);
			canvas.drawText(title, width / 2, style.edgePadding + titleHeight, paint);
		}
		synchronized (bitmapLock) {
			dirty = false;
			// Centres the view image horizontally below the title. Before the first redraw this is
			// the 1x1 placeholder.
			canvas.drawBitmap(bitmap, (width - viewWidth) / 2, style.edgePadding + titleHeight, null);
		}

		return textInfo;
	}

	@Override
	public void onShow(final GLSurfaceView glView, float x, float y) {
		// Only one redraw loop runs per show; onHide clears redrawTask so the next onShow starts a
		// new one.
		if (redrawTask == null) {
			redrawTask = new Runnable() {
				@Override
				public void run() {
					boolean forceRedraw = true;
					try {
						// ask the view whether it needs redrawing, if it supports isDirty()
						Method method = view.getClass().getMethod("isDirty", new Class[] {});
						forceRedraw = ((Boolean) method.invoke(view, new Object[] {})).booleanValue();
					} catch (Exception e) {
					}
					synchronized (bitmapLock) {
						// A size change replaces the bitmap and updates the stored view size.
						if (bitmap.getWidth() != view.getWidth() || bitmap.getHeight() != view.getHeight()) {
							bitmap.recycle();
							bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
							viewWidth = view.getWidth();
							viewHeight = view.getHeight();
							forceRedraw = true;
						}
					}
					if (scrollX != view.getScrollX() || scrollY != view.getScrollY()) {
						scrollX = view.getScrollX();
						scrollY = view.getScrollY();
						forceRedraw = true;
					}
					if (forceRedraw) {
						synchronized (bitmapLock) {
							Canvas canvas = new Canvas(bitmap);
							// Shifts by the scroll offset so the visible part of the view, not its
							// origin, lands in the bitmap.
							canvas.translate(-view.getScrollX(), -view.getScrollY());
							view.draw(canvas);
							dirty = true;
						}
						glView.requestRender();
					}
					// Reposting makes the task run again and again on the Handler until onHide
					// removes it.
					handler.post(redrawTask);
				}
			};
			handler.post(redrawTask);
		}

		// store matrix for touch event handling
		matrix = new Matrix();
		// Maps screen coordinates into view coordinates. Example: x 200 and viewWidth 100 make
		// screen x 160 map to 10; glView height 800, edgePadding 5, viewHeight 50 and y 300 put
		// the view top at 800-355 = 445, so screen y 460 maps to 15.
		matrix.setTranslate(-(x - viewWidth / 2), -(glView.getHeight() - (style.edgePadding + viewHeight + y)));
	}

	@Override
	public void onHide(GLSurfaceView glView) {
		if (redrawTask != null) {
			handler.removeCallbacks(redrawTask);
			redrawTask = null;
		}
		matrix = null;
	}

	@Override
	public boolean isDirty() {
		return dirty;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Copied to a local so the null check and the mapping use the same matrix even if the
		// field is replaced meanwhile.
		Matrix matrix = this.matrix;
		if (touchHandlingMode && matrix != null) {
			final float[] coords = { event.getX(), event.getY() };
			matrix.mapPoints(coords);
			// Points outside the view rectangle are not handled, so the caller can treat them
			// otherwise.
			if (coords[0] < 0 || coords[1] < 0 || coords[0] >= viewWidth || coords[1] >= viewHeight) {
				return false;
			}
			// The posted task works on its own copy of the event after this method returns, and
			// recycles the copy once the view has dispatched it.
			final MotionEvent copy = MotionEvent.obtain(event);
			copy.setLocation(coords[0], coords[1]);
			handler.post(new Runnable() {
				@Override
				public void run() {
					view.dispatchTouchEvent(copy);
					copy.recycle();
				}
			});
			return true;
		}
		return false;
	}
}
