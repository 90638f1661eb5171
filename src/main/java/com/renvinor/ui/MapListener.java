package com.renvinor.ui;

import android.os.Handler;
import android.os.Message;

import com.renvinor.components.MutableMapPos;
import com.renvinor.geometry.VectorElement;

import javax.microedition.khronos.opengles.GL10;

/**
 * This abstract class contains methods which can be implemented in order to listen map events: screen updates, markers clicks,
 * background tasks, etc. Map, click and background task events are delivered through a Handler.
 * 
 */
public abstract class MapListener {

	public abstract void onMapMoved();

	public abstract void onMapClicked(double x, double y, boolean longClick);

	public abstract void onVectorElementClicked(VectorElement element, double x, double y, boolean longClick);

	public abstract void onLabelClicked(VectorElement element, boolean longClick);

	/**
	 * This can be used to control, if label is shown on click.
	 * 
	 * @param element
	 *            vector element which was clicked
	 * @param longClick
	 *            true if this was long-click
	 * @return true if label should be shown
	 */
	public boolean showLabelOnVectorElementClick(VectorElement element, boolean longClick) {
		// By default a label shows on a short click and not on a long click.
		return !longClick;
	};

	/**
	 * Called when the first background task is started.
	 */
	public void onBackgroundTasksStarted() {
	}

	/**
	 * Called when all background tasks have finished.
	 */
	public void onBackgroundTasksFinished() {
	}

	private int backgroundTaskCount = 0;
	/**
	 * Every callback is sent through this Handler, so listener methods run on the looper of the
	 * thread that created the listener, not on the caller's thread.
	 */
	private final Handler handler = new Handler() {
		@Override
		public final void handleMessage(Message msg) {
			switch (msg.what) {
			// The message codes 0 to 5 must match the what values set by the *Internal methods
			// below.
			case 0:
				onMapMoved();
				break;
			case 1: {
				MutableMapPos pos = (MutableMapPos) msg.obj;
				// A nonzero arg1 means a long click, because the senders encode the boolean as 1
				// or 0.
				onMapClicked(pos.x, pos.y, msg.arg1 != 0);
				break;
			}
			case 2: {
				VectorElementClick click = (VectorElementClick) msg.obj;
				onVectorElementClicked(click.element, click.x, click.y, msg.arg1 != 0);
				break;
			}
			case 3:
				onLabelClicked((VectorElement) msg.obj, msg.arg1 != 0);
				break;
			case 4:
				onBackgroundTasksStarted();
				break;
			case 5:
				onBackgroundTasksFinished();
				break;
			}
		}
	};

	public abstract void onSurfaceChanged(GL10 gl, int width, int height);
	public abstract void onDrawFrameBefore3D(GL10 gl, float deltaSeconds);
	public abstract void onDrawFrameAfter3D(GL10 gl, float deltaSeconds);
	public void onDrawFrame(GL10 gl) {}

	public final void onMapMovedInternal() {
		Message msg = new Message();
		msg.what = 0;
		handler.sendMessage(msg);
	}

	public final void onMapClickedInternal(double x, double y, boolean longClick) {
		Message msg = new Message();
		msg.what = 1;
		msg.obj = new MutableMapPos(x, y);
		msg.arg1 = longClick ? 1 : 0;
		handler.sendMessage(msg);
	}

	public final void onVectorElementClickedInternal(VectorElement element, double x, double y, boolean longClick) {
		Message msg = new Message();
		msg.what = 2;
		msg.obj = new VectorElementClick(element, x, y);
		msg.arg1 = longClick ? 1 : 0;
		handler.sendMessage(msg);
	}

	public final void onLabelClickedInternal(VectorElement element, boolean longClick) {
		Message msg = new Message();
		msg.what = 3;
		msg.obj = element;
		msg.arg1 = longClick ? 1 : 0;
		handler.sendMessage(msg);
	}

	/**
	 * The counter is read and changed only under the instance lock, so start and finish calls from
	 * several threads stay consistent.
	 */
	public final synchronized int getBackgroundTaskCounter() {
		return backgroundTaskCount;
	}

	public final synchronized void onBackgroundTaskStartedInternal() {
		// Post-increment means only the change from 0 to 1 reports that tasks started, and nested
		// starts send nothing.
		if (backgroundTaskCount++ == 0) {
			Message msg = new Message();
			msg.what = 4;
			handler.sendMessage(msg);
		}
	}

	public final synchronized void onBackgroundTaskFinishedInternal() {
		// Pre-decrement means only the return to 0 reports that tasks finished. Finish calls that
		// are not paired with starts would push the count below zero and stop the message.
		if (--backgroundTaskCount == 0) {
			Message msg = new Message();
			msg.what = 5;
			handler.sendMessage(msg);
		}
	}

	/**
	 * This holds the element and the click position together, because a Message carries only one
	 * object.
	 */
	private static class VectorElementClick {
		final VectorElement element;
		final double x;
		final double y;

		VectorElementClick(VectorElement element, double x, double y) {
			this.element = element;
			this.x = x;
			this.y = y;
		}
	}
}
