package com.renvinor.vectorlayers;

import com.renvinor.components.Components;
import com.renvinor.geometry.Text;
import com.renvinor.projections.Projection;
import com.renvinor.renderers.TextPlacementGenerator;
import com.renvinor.style.TextStyle;
import com.renvinor.tasks.Task;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.PriorityQueue;
import java.util.Set;

/**
 * Layer that holds text objects. Text labels have automatic placement
 * detection.
 */
public class TextLayer extends VectorLayer<Text> {
    private int maxVisibleElements = Integer.MAX_VALUE;
    private boolean zOrdered = true;
    
	
	/**
	 * Create empty text layer.
	 * 
	 * @param baseProjection base projection to use to calculate element coordinates.
	 */
	public TextLayer(Projection baseProjection) {
		super(baseProjection);
	}
	
	/**
	 * Get current maximum number of visible elements.
	 * @see #setMaxVisibleElements
	 * @return current maximum visible element count.
	 */
	public int getMaxVisibleElements() {
		return maxVisibleElements;
	}
	
	/**
	 * Limit number of visible elements.
	 * If more elements have to be placed, then lowest priority or smaller 
	 * elements are dropped.
	 * 
	 * @param maxElements new maximum visible element count, use Integer.MAX_VALUE for no limit.
	 */
	public void setMaxVisibleElements(int maxElements) {
		this.maxVisibleElements = maxElements;
		// Unlike setZOrdered, this triggers a full visibility and layout recalculation.
		updateVisibleElements();
	}
	
	/**
	 * Get z-ordering flag.
	 * @see #setZOrdered
	 * @return true if z-ordered text drawing enabled, false - otherwise.
	 */
	public boolean isZOrdered() {
		return zOrdered;
	}
	
	/**
	 * Enable or disable z-ordering.
	 * If z-ordering is enabled, then text labels with same elevation are drawn in ascending 
	 * order of distance from camera. Calculating and sorting camera distances requires
	 * extra processor cycles, so z-ordering can be disabled, if elevation of Text objects is 0.
	 * @see #isZOrdered
	 * @param zOrdered new z-ordering flag.
	 */
	public void setZOrdered(boolean zOrdered) {
		this.zOrdered = zOrdered;
		
		Components components = getComponents();
		if (components != null) {
			components.mapRenderers.getMapRenderer().requestRenderView();
		}
	}
	
	/**
	 * @param cullState state of camera for which visibility is calculated
	 */
	@Override
	public void calculateVisibleElements(CullState cullState) {
		// calculate visible elements in background thread
		executeVisibilityCalculationTask(new TextCalcVisibleTask(cullState));
	}

	protected class TextCalcVisibleTask implements Task {
		private final CullState cullState;

		public TextCalcVisibleTask(CullState cullState) {
			this.cullState = cullState;
		}
		
		@Override
		public void run() {
			Set<Text> oldSet;
			// The list is null before the first calculation and after onStartMapping. It is then
			// treated as empty, so no label gets preference.
			if (getVisibleElements() == null) {
				oldSet = new HashSet<Text>();
			} else {
				oldSet = new HashSet<Text>(getVisibleElements());
			}
			List<Text> elementList;
			modifyLock.lock();
			try {
				elementList = quadtree.query(cullState.envelope);
			} finally {
				modifyLock.unlock();
			}

			for (Text element : elementList) {
                element.setActiveStyle(cullState.zoom);
            }
			
			rebuildVisibleElementsLayout(cullState, oldSet, elementList, maxVisibleElements);

			// clear style of texts that are no longer visible
			oldSet.removeAll(elementList);
			for (Text element : oldSet) {
				element.clearActiveStyle();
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

	// put elements into priority queue and perform non-intersecting label
	// selection
	protected static void rebuildVisibleElementsLayout(final CullState cullState, final Set<Text> oldSet,
			List<Text> elementList, int maxElements) {
        // final selected, non-intersecting elements
        List<Text> newElementList = new ArrayList<Text>();
        
        // elements which are left to be placed
        PriorityQueue<Text> labelQueue = new PriorityQueue<Text>(1, new Comparator<Object>() {
            @Override
            public int compare(Object lhs, Object rhs) {
                return compareByPriority((Text)lhs, (Text) rhs);
            }
            
            public int compareByPriority(Text leftLabel, Text rightLabel) {
                TextStyle leftStyle = (TextStyle) leftLabel.getInternalState().activeStyle;
                TextStyle rightStyle = (TextStyle) rightLabel.getInternalState().activeStyle;

                // A label without an active style compares equal to everything, so its queue
                // position is unspecified.
                if (leftStyle == null || rightStyle == null) {
                    return 0;
                }

                // The queue polls the smallest element first, so a higher placementPriority comes
                // out first. For example, left 5 and right 2 gives -3, so left is placed before
                // right.
                int priorityDiff = (rightStyle.placementPriority - leftStyle.placementPriority);
                if (priorityDiff != 0) {
                    return priorityDiff;
                }

                // On equal priority, a label that was visible last time comes first.
                return (oldSet.contains(rightLabel) ? 1 : 0) - (oldSet.contains(leftLabel) ? 1 : 0);
            }
        });
        labelQueue.addAll(elementList);
        
        
        TextPlacementGenerator placementGenerator = new TextPlacementGenerator(cullState.camera);
        // Integer.MAX_VALUE means no limit. Zero or less yields an empty list.
        while (newElementList.size() < maxElements) {
            Text label = labelQueue.poll();
            if (label == null) {
                break;
            }

            // no intersection, add label
            if (oldSet.contains(label) && placementGenerator.add(label)) {// trying to reuse existing placement 
                newElementList.add(label);
                continue;
            }

            // A label that fits nowhere is dropped.
            if (placementGenerator.fitAndAdd(label)) {
                newElementList.add(label);
                continue;
            }
        }
        
        // The caller's list is rewritten in place, and TextCalcVisibleTask.run relies on this.
        elementList.clear();
        elementList.addAll(newElementList);
	}
}
