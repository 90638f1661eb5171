package com.renvinor.vectorlayers;

import com.renvinor.components.Components;
import com.renvinor.components.Envelope;
import com.renvinor.components.MutableEnvelope;
import com.renvinor.geometry.DynamicMarker;
import com.renvinor.geometry.Marker;
import com.renvinor.geometry.VectorElement;
import com.renvinor.projections.Projection;
import com.renvinor.tasks.Task;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Layer that holds marker objects.
 * Marker differs from other vector elements by its ability to rotate itself always towards screen and scale according to zoom level.
 */
public class MarkerLayer extends VectorLayer<Marker> {
	private boolean zOrdered = true;

	/**
	 * Dynamic markers are kept outside the quadtree. Their updates need no quadtree removal or
	 * reinsertion, and every visibility pass includes all of them whatever the envelope.
	 */
	protected Set<DynamicMarker> dynamicMarkers = new HashSet<DynamicMarker>();

	/**
	 * Create empty marker layer.
	 * 
	 * @param baseProjection
	 *            base projection to use to calculate element coordinates.
	 */
	public MarkerLayer(Projection baseProjection) {
		super(baseProjection);
	}
	
	/**
	 * Get z-ordering flag.
	 * @see #setZOrdered
	 * @return true if z-ordered marker drawing enabled, false - otherwise.
	 */
	public boolean isZOrdered() {
		return zOrdered;
	}
	
	/**
	 * Enable or disable z-ordering.
	 * If z-ordering is enabled, then markers with same elevation are drawn in ascending 
	 * order of distance from camera. Calculating and sorting camera distances requires
	 * extra processor cycles, so z-ordering can be disabled, if elevation of Marker objects is 0.
	 * @see #isZOrdered
	 * @param zOrdered new z-ordering flag.
	 */
	public void setZOrdered(boolean zOrdered) {
		this.zOrdered = zOrdered;
		
		// This only triggers a redraw, not a visibility recalculation, because z-ordering affects
		// drawing order only.
		Components components = getComponents();
		if (components != null) {
			components.mapRenderers.getMapRenderer().requestRenderView();
		}
	}
	
	@Override
	public void clear() {
		List<Marker> elementList;
		modifyLock.lock();
		try {
			// Collect everything before clearing so that detaching can happen after the lock is
			// released.
			elementList = quadtree.getAll();
			elementList.addAll(dynamicMarkers);
			quadtree.clear();
			dynamicMarkers.clear();
		} finally {
			modifyLock.unlock();
		}
		
		for (Marker element : elementList) {
			element.detachFromLayer();
		}
		updateVisibleElements();
	}
	
	@Override
	public void addAll(Collection<? extends Marker> elements) {
		for (Marker element : elements) {
			// Attaching and styling run before the lock is taken. The envelope read at insertion
			// is the internal state left by these calls.
			element.attachToLayer(this);
			element.setActiveStyle(getCurrentZoomLevel());
		}
		
		modifyLock.lock();
		try {
			for (Marker element : elements) {
			    if (element instanceof DynamicMarker) {
			        dynamicMarkers.add((DynamicMarker) element);
			    } else {
	                quadtree.insert(element.getInternalState().envelope, element);
			    }
			}
		} finally {
			modifyLock.unlock();
		}
		updateVisibleElements();
	}
	
	@Override
	public void removeAll(Collection<? extends Marker> elements) {
		modifyLock.lock();
		try {
			for (Marker element : elements) {
                if (element instanceof DynamicMarker) {
                    dynamicMarkers.remove(element);
                } else {
                    // Removal looks the element up by its current envelope. That envelope must
                    // match the one it was inserted under, so envelope changes must go through
                    // elementUpdated.
                    quadtree.remove(element.getInternalState().envelope, element);
                }
            }
		} finally {
			modifyLock.unlock();
		}
	
		for (Marker element : elements) {
			element.detachFromLayer();
		}
		updateVisibleElements();
	}

	@Override
	public Envelope getDataExtent() {
		MutableEnvelope dataExtent = new MutableEnvelope(super.getDataExtent());
		
        modifyLock.lock();
        try {
            for (DynamicMarker dynamicMarker : dynamicMarkers) {
                Envelope markerEnvelope = dynamicMarker.getInternalState().envelope;
                // All four corners are converted because a box in internal coordinates need not
                // keep its min/max corners after conversion.
                dataExtent.add(projection.fromInternal(markerEnvelope.minX, markerEnvelope.minY));
                dataExtent.add(projection.fromInternal(markerEnvelope.maxX, markerEnvelope.minY));
                dataExtent.add(projection.fromInternal(markerEnvelope.maxX, markerEnvelope.maxY));
                dataExtent.add(projection.fromInternal(markerEnvelope.minX, markerEnvelope.maxY));
            }
        } finally {
            modifyLock.unlock();
        }
        return new Envelope(dataExtent);
	}
	
    @Override
    public void elementUpdated(VectorElement element) {
        if (element instanceof DynamicMarker) {
            // A dynamic marker has no quadtree entry, so its state is recalculated in place with
            // no remove and reinsert.
            element.calculateInternalState();
            updateVisibleElements();
        } else {
            super.elementUpdated(element);
        }
    }
    
	@Override
	public void calculateVisibleElements(Envelope envelope, int zoom) {
		// calculate visible elements in background thread
        executeVisibilityCalculationTask(new MarkerCalcVisibleTask(envelope, zoom));
	}

    protected class MarkerCalcVisibleTask implements Task {
        private final Envelope envelope;
        private final int zoom;

        public MarkerCalcVisibleTask(Envelope envelope, int zoom) {
            this.envelope = envelope;
            this.zoom = zoom;
        }
        
        @Override
        public void run() {
            List<Marker> elementList;
            modifyLock.lock();
            try {
                elementList = quadtree.query(envelope);
                // Dynamic markers are appended without any envelope test, so they are always in
                // the visible list.
                elementList.addAll(dynamicMarkers);
            } finally {
                modifyLock.unlock();
            }
    
            for (Marker element : elementList) {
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
    
}
