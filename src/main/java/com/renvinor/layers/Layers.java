/*
 * Keeps an ordered list of overlay layers plus one separate base layer, gives each layer the
 * shared Components while it is held in either place, and tells the map renderer about changes.
 * One ReentrantLock guards the list, the base layer and three cached views (all, raster, vector).
 * Each mutating method drops the caches, and the getters rebuild them lazily under the lock,
 * always with the base layer first. setReadLock lets outside code hold the same lock across
 * several calls.
 */
package com.renvinor.layers;

import com.renvinor.components.Components;
import com.renvinor.geometry.VectorElement;
import com.renvinor.projections.EPSG3857;
import com.renvinor.projections.Projection;
import com.renvinor.rasterlayers.RasterLayer;
import com.renvinor.vectorlayers.VectorLayer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Manages layers for MapView.<br>
 * This is thread-safe class.
 */
public class Layers {
	public Layers(Components components) {
		this.components = components;
	}
	
	public List<Layer> getLayers() {
		readLock.lock();
		try {
			// The copy is taken under the lock, so later mutations never show through the returned
			// list.
			return Collections.unmodifiableList(new ArrayList<Layer>(layers));
		} finally {
			readLock.unlock();
		}
	}
	
	public void setLayers(List<Layer> layerList) {
		// Assign the components first
		for (Layer layer : layerList) {
			// Components are assigned before the lock is taken, so a layer is ready before it
			// becomes visible in the list.
			layer.setComponents(components);
		}
		
		// Update the layers
		readLock.lock();
		List<Layer> prevLayers;
		try {
			prevLayers = new ArrayList<Layer>(layers);
			layers.clear();
			layers.addAll(layerList);
			resetCache();
		} finally {
			readLock.unlock();
		}
		
		// Runs after the lock is released. A dropped layer keeps its components if it is still the
		// base layer or is in the new list.
		for (Layer prevLayer : prevLayers) {
			if (baseLayer != prevLayer && !layerList.contains(prevLayer)) {
				// Only clear the components if the layer is also not present in a new layer list
				prevLayer.setComponents(null);
			}
		}
		for (Layer layer : layerList) {
			// Every layer in the new list is reported as changed, including ones that were already
			// present.
			components.mapRenderers.getMapRenderer().layerChanged(layer);
		}
	}
	
	public void addLayer(Layer layer) {
		readLock.lock();
		try {
			layer.setComponents(components);
			layers.add(layer);
			resetCache();
		} finally {
			readLock.unlock();
		}
		components.mapRenderers.getMapRenderer().layerChanged(layer);
	}
	
	public void removeLayer(Layer layer) {
		readLock.lock();
		try {
			// List.remove drops only the first occurrence. A layer added twice therefore stays in
			// the list and keeps its components.
			layers.remove(layer);
			resetCache();
			
			if (baseLayer != layer && !layers.contains(layer)) {
				// Only clear the components if there are no connections left
				layer.setComponents(null);
			}
		} finally {
			readLock.unlock();
		}
		components.mapRenderers.getMapRenderer().requestRenderView();
	}
	
	public Layer getBaseLayer() {
		return baseLayer;
	}
	
	public void setBaseLayer(Layer baseLayer) {
		// Passing null clears the base layer, and getBaseProjection then falls back to the default
		// projection.
		if (baseLayer != null) {
			baseLayer.setComponents(components);
		}
		readLock.lock();
		Layer prevBaseLayer;
		try {
			prevBaseLayer = this.baseLayer;
			this.baseLayer = baseLayer;
			resetCache();
		} finally {
			readLock.unlock();
		}
		
		if (prevBaseLayer != null && this.baseLayer != prevBaseLayer) {
			// Only clear this if there is not a new one
			if (!layers.contains(prevBaseLayer)) {
				// Only clear the components if there are no connections left
				prevBaseLayer.setComponents(null);
			}
		}
		components.mapRenderers.getMapRenderer().layerChanged(baseLayer);
	}
	
	private void resetCache() {
		allLayers = null;
		rasterLayers = null;
		vectorLayers = null;
	}
	
	private void rebuildCache() { // PATTERN not threadsafe itself - all calls should be done with lock set in outer method
		// The extra slot holds the base layer. For example, 3 overlays plus a base layer give 4
		// entries in allLayersBuild.
		List<Layer> allLayersBuild = new ArrayList<Layer>(layers.size() + 1);
		List<RasterLayer> rasterLayersBuild = new ArrayList<RasterLayer>(layers.size() + 1);
		List<VectorLayer<VectorElement>> vectorLayersBuild = new ArrayList<VectorLayer<VectorElement>>(layers.size() + 1);
		
		if (baseLayer != null) {
			allLayersBuild.add(baseLayer);
			if (baseLayer instanceof RasterLayer) {
				rasterLayersBuild.add((RasterLayer) baseLayer);
			}
			if (baseLayer instanceof VectorLayer) {
				// A layer that is neither raster nor vector appears only in allLayers.
				vectorLayersBuild.add((VectorLayer<VectorElement>) baseLayer);
			}
		}
		
		for (Layer layer : layers) {
			allLayersBuild.add(layer);
			if (layer instanceof RasterLayer) {
				rasterLayersBuild.add((RasterLayer) layer);
			}
			if (layer instanceof VectorLayer) {
				vectorLayersBuild.add((VectorLayer<VectorElement>) layer);
			}
		}
		
		allLayers = Collections.unmodifiableList(allLayersBuild);
		rasterLayers = Collections.unmodifiableList(rasterLayersBuild);
		vectorLayers = Collections.unmodifiableList(vectorLayersBuild);
	}
	
	/**
	 * Blocks / unblocks all read (and so also write) operations of this object.<br>
	 * Be careful with this, only needed to carefully crafted internal use.
	 *
	 * @param lock
	 *            True to acquire the lock, false to release it.
	 */
	public void setReadLock(boolean lock) {
		// Calls must be paired on the same thread, because ReentrantLock.unlock throws
		// IllegalMonitorStateException if the calling thread does not hold the lock. The lock is
		// reentrant, so the holding thread can still call the other methods here.
		if (lock) {
			readLock.lock();
		} else {
			readLock.unlock();
		}
	}
	
	public Projection getBaseProjection() {
		Projection res = DEFAULT_BASE_PROJECTION;
		readLock.lock();
		try {
			if (baseLayer != null) {
				res = baseLayer.getProjection();
			}
		} finally {
			readLock.unlock();
		}
		
		return res;
	}
	
	public List<Layer> getAllLayers() {
		readLock.lock();
		try {
			// rebuildCache fills all three views at once, so the other getters then find their
			// cache already built.
			if (allLayers == null) {
				rebuildCache();
			}
			return allLayers;
		} finally {
			readLock.unlock();
		}
	}
	
	public List<RasterLayer> getRasterLayers() {
		readLock.lock();
		try {
			if (rasterLayers == null) {
				rebuildCache();
			}
			return rasterLayers;
		} finally {
			readLock.unlock();
		}
	}
	
	public List<VectorLayer<VectorElement>> getVectorLayers() {
		readLock.lock();
		try {
			if (vectorLayers == null) {
				rebuildCache();
			}
			return vectorLayers;
		} finally {
			readLock.unlock();
		}
	}
	
	public void onStartMapping() {
		readLock.lock();
		try {
			// The cache is rebuilt unconditionally, and the lock is held during the loop, so the
			// vector layer list cannot be swapped mid-iteration.
			rebuildCache();
			for (VectorLayer<VectorElement> vectorLayer : vectorLayers) {
				vectorLayer.onStartMapping();
			}
		} finally {
			readLock.unlock();
		}
	}
	
	public void onStopMapping() {
		readLock.lock();
		try {
			rebuildCache();
			for (VectorLayer<VectorElement> vectorLayer : vectorLayers) {
				vectorLayer.onStopMapping();
			}
		} finally {
			readLock.unlock();
		}
	}
	
	private final Components components;
	private volatile List<Layer> allLayers;
	private volatile List<RasterLayer> rasterLayers;
	private volatile List<VectorLayer<VectorElement>> vectorLayers;
	
	private final ReentrantLock readLock = new ReentrantLock();
	/**
	 * LinkedList keeps insertion order, which rebuildCache copies into the cached views after the
	 * base layer.
	 */
	private final List<Layer> layers = new LinkedList<Layer>();
	private Layer baseLayer;
	
	private static final Projection DEFAULT_BASE_PROJECTION = new EPSG3857();
}
