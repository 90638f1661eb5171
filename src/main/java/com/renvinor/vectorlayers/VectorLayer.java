package com.renvinor.vectorlayers;

import com.renvinor.components.CameraState;
import com.renvinor.components.Components;
import com.renvinor.components.Envelope;
import com.renvinor.components.MapPos;
import com.renvinor.components.MutableEnvelope;
import com.renvinor.geometry.VectorElement;
import com.renvinor.layers.Layer;
import com.renvinor.projections.Projection;
import com.renvinor.renderers.MapRenderer;
import com.renvinor.tasks.Task;
import com.renvinor.utils.Const;
import com.renvinor.utils.Quadtree;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Layer that holds vector objects.
 * 
 * @param <T>
 *            class of vector element to store in this layer.
 */
public abstract class VectorLayer<T extends VectorElement> extends Layer {
	protected final Quadtree<T> quadtree = new Quadtree<T>(50.0);
	/**
	 * Guards the quadtree and any collections subclasses add. Element callbacks such as attach,
	 * detach and setActiveStyle run outside it.
	 */
	protected final ReentrantLock modifyLock = new ReentrantLock();

	/**
	 * This is written by background calculation tasks and read by the rendering thread. It is
	 * replaced as a whole, and it is null before the first calculation and after onStartMapping.
	 */
	private volatile List<T> visibleElementsList;

	/**
	 * Constructor. Not accessible publicly, because we do not want layers to be
	 * used directly. Use {@link MarkerLayer}, {@link TextLayer} or other subclass
	 * instead.
	 * 
	 * @param baseProjection base projection to use to calculate element coordinates.
	 */
	protected VectorLayer(Projection baseProjection) {
		super(baseProjection);
	}

	/**
	 * Remove all vector elements from the layer.
	 */
	public void clear() {
		List<T> elementList;
		modifyLock.lock();
		try {
			// Elements are collected before clearing so that detaching runs after the lock is
			// released.
			elementList = quadtree.getAll();
			quadtree.clear();
		} finally {
			modifyLock.unlock();
		}

		for (VectorElement element : elementList) {
			element.detachFromLayer();
		}
		updateVisibleElements();
	}

	/**
	 * Add a vector element to the layer.
	 * 
	 * @param element
	 *            vector element object to add.
	 */
	public void add(T element) {
		List<T> singleElementList = new ArrayList<T>(1);

		singleElementList.add(element);
		addAll(singleElementList);
	}

	/**
	 * Add a list of vector elements to the layer.
	 * 
	 * @param elements
	 *            list of vector elements to add.
	 */
	public void addAll(Collection<? extends T> elements) {
		// Elements are attached and styled before the lock is taken. Insertion uses the envelope
		// these calls leave in the internal state.
		for (T element : elements) {
			element.attachToLayer(this);
			element.setActiveStyle(getCurrentZoomLevel());
		}

		modifyLock.lock();
		try {
			for (T element : elements) {
				quadtree.insert(element.getInternalState().envelope, element);
			}
		} finally {
			modifyLock.unlock();
		}
		updateVisibleElements();
	}

	/**
	 * Remove a vector element from the layer.
	 * 
	 * @param element
	 *            vector element object to remove.
	 */
	public void remove(T element) {
		List<T> singleElementList = new ArrayList<T>(1);
		singleElementList.add(element);
		removeAll(singleElementList);
	}

	/**
	 * Remove a list of vector elements from the layer.
	 * 
	 * @param elements
	 *            list of vector elements to remove.
	 */
	public void removeAll(Collection<? extends T> elements) {
		modifyLock.lock();
		try {
			for (T element : elements) {
				quadtree.remove(element.getInternalState().envelope, element);
			}
		} finally {
			modifyLock.unlock();
		}

		for (T element : elements) {
			element.detachFromLayer();
		}
		updateVisibleElements();
	}

	public Envelope getDataExtent() {
		MutableEnvelope dataExtent = new MutableEnvelope();

		modifyLock.lock();
		try {
			for (T element : quadtree.getAll()) {
				Envelope elementEnvelope = element.getInternalState().envelope;
				dataExtent.add(projection.fromInternal(elementEnvelope.minX, elementEnvelope.minY));
				dataExtent.add(projection.fromInternal(elementEnvelope.maxX, elementEnvelope.minY));
				dataExtent.add(projection.fromInternal(elementEnvelope.maxX, elementEnvelope.maxY));
				dataExtent.add(projection.fromInternal(elementEnvelope.minX, elementEnvelope.maxY));
			}
		} finally {
			modifyLock.unlock();
		}

		return new Envelope(dataExtent);
	}

	/**
	 * This method is used internally, must be called after vector element style
	 * changes. Do not call it for other purposes or bad things will happen.
	 * 
	 * @param element
	 *            vector element that has style changed.
	 */
	@SuppressWarnings("unchecked")
	public void elementUpdated(VectorElement element) {
		modifyLock.lock();
		try {
			// The order matters here. The element is removed under its old envelope, recalculated,
			// then reinserted under the new one. Recalculating first would leave the old quadtree
			// entry unreachable.
			quadtree.remove(element.getInternalState().envelope, (T) element);
			element.calculateInternalState();
			quadtree.insert(element.getInternalState().envelope, (T) element);
		} finally {
			modifyLock.unlock();
		}

		updateVisibleElements();
	}

	@Override
	public void setProjection(Projection baseProjection) {
		// This compares references, so passing the current projection object does nothing.
		if (baseProjection != this.projection) {
			this.projection = baseProjection;

			List<T> allElements;
			modifyLock.lock();
			try {
				allElements = quadtree.getAll();
			} finally {
				modifyLock.unlock();
			}

			for (VectorElement element : allElements) {
				element.calculateInternalState();
			}
			updateVisibleElements();
		}
	}

	@Override
	public void setVisible(boolean visible) {
		if (this.visible != visible) {
			this.visible = visible;
			updateVisibleElements();
		}
	}

	/**
	 * Get the current visible vector element list. Note that this method is
	 * called from rendering thread and must return immediately.
	 * 
	 * @return list of currently visible elements
	 */
	public List<T> getVisibleElements() {
		return visibleElementsList;
	}

	/**
	 * Notify about visible element list change.
	 * 
	 * @param elementList
	 *            new visible element list.
	 */
	public void setVisibleElementsList(List<T> elementList) {
		this.visibleElementsList = elementList;

		// notify renderer about changed visible elements
		Components components = getComponents();
		if (components != null) {
			components.mapRenderers.getMapRenderer().vectorElementsChanged();
		}
	}

	protected void executeVisibilityCalculationTask(Runnable calcTask) {
		Components components = getComponents();
		if (components != null) {
			// Without components no task is queued, and the visible list stays as it was.
			components.vectorTaskPool.execute(calcTask, this, 0);
		}
	}

	/**
	 * Calculate visible elements based on the CullState.
	 * 
	 * @param cullState
	 *            information about MapRenderer state needed to calculate
	 *            visibility.
	 */
	public void calculateVisibleElements(CullState cullState) {
		// Subclasses may override either overload. TextLayer overrides this one to get camera
		// data.
		calculateVisibleElements(cullState.envelope, cullState.zoom);
	}

	public void calculateVisibleElements(Envelope envelope, int zoom) {
		// calculate visible elements in background thread
		executeVisibilityCalculationTask(new VectorCalcVisibleTask(envelope, zoom));
	}

	protected class VectorCalcVisibleTask implements Task {
		private final Envelope envelope;
		private final int zoom;

		public VectorCalcVisibleTask(Envelope envelope, int zoom) {
			this.envelope = envelope;
			this.zoom = zoom;
		}

		@Override
		public void run() {
			List<T> elementList;
			modifyLock.lock();
			try {
				elementList = quadtree.query(envelope);
			} finally {
				modifyLock.unlock();
			}

			for (VectorElement element : elementList) {
				element.setActiveStyle(zoom);
			}

			setVisibleElementsList(elementList);
		}

		@Override
		public boolean isCancelable() {
			return true;
		}

		@Override
		public void cancel() {
			// no cleanup required
		}
	}

	/**
	 * Notify layer that the entire visible element set should be recalculated
	 * on next redraw. May take a while to complete, because both visibility
	 * filtering and label layout algorithms are executed.
	 */
	public void updateVisibleElements() {
		Components components = getComponents();
		if (components != null) {
			components.mapRenderers.getMapRenderer().layerChanged(this);
		}
	}

	public int getCurrentZoomLevel() {
		int zoom = 0;

		Components components = getComponents();
		if (components != null) {
			MapRenderer mapRenderer = components.mapRenderers.getMapRenderer();
			// Both values are read under one lock so they come from the same camera state.
			mapRenderer.setGeneralLock(true);
			float bestZoom0Distance;
			MapPos cameraPos;
			try {
				bestZoom0Distance = mapRenderer.getBestZoom0Distance();
				cameraPos = mapRenderer.getCameraPos();
			} finally {
				mapRenderer.setGeneralLock(false);
			}

			// The 0.001 lets a value just below an integer truncate upward; for example, 2.9995
			// becomes 3 rather than 2. The cast truncates toward zero. Without components the
			// result is 0.
			zoom = (int) ((float) Math.log(cameraPos.z / bestZoom0Distance) / Const.LOG_E_05 + 0.001f);
		}
		return zoom;
	}

	public void onStartMapping() {
		// Drops the stale list so that a new mapping session starts from no visible elements.
		visibleElementsList = null;
	}

	public void onStopMapping() {
	}

	/**
	 * Contains information about camera state needed for visibility calculation.
	 */
	public static class CullState {
		public final Envelope envelope;
		public final int zoom;
		public final CameraState camera;
		
		public CullState(Envelope envelope, CameraState camera) {
			this.envelope = envelope;
			// Same epsilon as getCurrentZoomLevel. A camera zoom of 4.9995 gives 5.
			this.zoom = (int) (camera.zoom + 0.001f);
			this.camera = camera;
		}
	}
	
}
