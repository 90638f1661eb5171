/*
 * Keeps a line's vertices in layer projection units; calculateInternalState converts them to
 * internal units and produces one EdgeInfo per consecutive pair, plus a bounding envelope. Style
 * changes call refresh, vertex changes call notifyLayer, and both setters store their own copy of
 * the input. calculateInternalClickPos then works on the stored edges, snapping a click to the
 * nearest point on any segment.
 */
package com.renvinor.geometry;

import com.renvinor.components.Envelope;
import com.renvinor.components.MapPos;
import com.renvinor.components.MutableEnvelope;
import com.renvinor.style.LineStyle;
import com.renvinor.style.StyleSet;
import com.renvinor.ui.Label;

import java.util.ArrayList;
import java.util.List;

/**
 * Line string geometry defined by a list of map positions in layer projection coordinates.
 */
public class Line extends Geometry {

	/**
	 * One segment of the line in internal coordinates.
	 */
	public static class EdgeInfo {
		public final double mapPosX1;
		public final double mapPosY1;
		public final double mapPosX2;
		public final double mapPosY2;
		/**
		 * Direction of the segment's left-hand normal in degrees, counter-clockwise from the x
		 * axis: the renderer widens the segment along it.
		 */
		public final float rotationDeg;

		public EdgeInfo(MapPos mapPos1, MapPos mapPos2) {
			this.mapPosX1 = mapPos1.x;
			this.mapPosY1 = mapPos1.y;
			this.mapPosX2 = mapPos2.x;
			this.mapPosY2 = mapPos2.y;
			// atan2 yields -180..180, so the value lies in -90..270; an edge from (0,0) to (1,0)
			// gives 90 and one from (0,0) to (0,1) gives 180.
			this.rotationDeg = (float) Math.toDegrees(Math.atan2(mapPos2.y - mapPos1.y, mapPos2.x - mapPos1.x)) + 90.0f;
		}
	}

	public static class LineInternalState extends InternalState {
		public final ArrayList<EdgeInfo> edges;

		/*package*/ LineInternalState(ArrayList<EdgeInfo> edges, Envelope envelope) {
			super(envelope);
			this.edges = edges;
		}
	}

	private List<MapPos> mapPoses;

	public Line(List<MapPos> mapPoses, Label label, LineStyle style, Object metaData) {
		this(mapPoses, label, new StyleSet<LineStyle>(style), metaData);
	}

	public Line(List<MapPos> mapPoses, Label label, StyleSet<LineStyle> styleSet, Object metaData) {
		super(label, styleSet, metaData);
		// Copies the list, so later changes to the caller's list leave the line untouched.
		this.mapPoses = new ArrayList<MapPos>(mapPoses);
	}

	@Override
	@SuppressWarnings("unchecked")
	public StyleSet<LineStyle> getStyleSet() {
		return (StyleSet<LineStyle>) styleSet;
	}

	public void setStyle(LineStyle style) {
		setStyleSet(new StyleSet<LineStyle>(style));
	}

	public void setStyleSet(StyleSet<LineStyle> styleSet) {
		// An equal style set changes nothing and skips refresh.
		if (!styleSet.equals(this.styleSet)) {
			this.styleSet = styleSet;
			refresh();
		}
	}

	/**
	 * @return the line's positions in layer projection coordinates (a copy)
	 */
	public List<MapPos> getVertexList() {
		return new ArrayList<MapPos>(mapPoses);
	}

	public void setVertexList(List<MapPos> mapPoses) {
		// Only a different vertex list is copied and reported to the layer; a list equal by MapPos
		// equality is ignored.
		if (!mapPoses.equals(this.mapPoses)) {
			this.mapPoses = new ArrayList<MapPos>(mapPoses);
			notifyLayer();
		}
	}

	@Override
	public LineInternalState getInternalState() {
		return (LineInternalState) internalState;
	}

	@Override
	public void calculateInternalState() {
		ArrayList<EdgeInfo> edges = new ArrayList<EdgeInfo>();
		MutableEnvelope envelope = new MutableEnvelope();
		MapPos prev = null;
		for (MapPos mapPos : mapPoses) {
			// Uses the owning layer's projection, so the line must belong to a layer when this
			// runs.
			MapPos internal = layer.getProjection().toInternal(mapPos.x, mapPos.y);
			envelope.add(internal);
			// n positions give n - 1 edges; a single position gives none.
			if (prev != null) {
				edges.add(new EdgeInfo(prev, internal));
			}
			prev = internal;
		}
		// prev is null only for an empty list, whose envelope would still hold infinite bounds, so
		// a point box at the origin is used instead.
		setInternalState(new LineInternalState(edges, prev != null ? new Envelope(envelope) : new Envelope(0, 0)));
	}

	/**
	 * The point of the line nearest to the click position.
	 */
	@Override
	public MapPos calculateInternalClickPos(MapPos clickPos) {
		LineInternalState internalState = getInternalState();
		// With no edges, the envelope's min corner is returned: the lone position, or the origin
		// for an empty line; before any state is computed the answer is null.
		if (internalState == null || internalState.edges.isEmpty()) {
			return internalState != null ? new MapPos(internalState.envelope.minX, internalState.envelope.minY) : null;
		}
		MapPos best = null;
		double bestDist2 = Double.MAX_VALUE;
		for (EdgeInfo edge : internalState.edges) {
			double dx = edge.mapPosX2 - edge.mapPosX1;
			double dy = edge.mapPosY2 - edge.mapPosY1;
			double len2 = dx * dx + dy * dy;
			// t is the click's projection onto the segment as a fraction of its length: for edge
			// (0,0)-(10,0) and click (4,3), t is 0.4, giving (4,0) at squared distance 9. A
			// zero-length edge uses t 0.
			double t = len2 > 0 ? ((clickPos.x - edge.mapPosX1) * dx + (clickPos.y - edge.mapPosY1) * dy) / len2 : 0;
			// Clamping keeps the point on the segment: click (-2,1) on that edge gives t -0.2,
			// clamped to 0, so the point is (0,0).
			t = Math.max(0, Math.min(1, t));
			double px = edge.mapPosX1 + t * dx;
			double py = edge.mapPosY1 + t * dy;
			double dist2 = (px - clickPos.x) * (px - clickPos.x) + (py - clickPos.y) * (py - clickPos.y);
			// The strict comparison keeps the earlier edge when two are equally near.
			if (dist2 < bestDist2) {
				bestDist2 = dist2;
				best = new MapPos(px, py);
			}
		}
		return best;
	}

	@Override
	public String toString() {
		return "Line [mapPoses=" + mapPoses + "]";
	}
}
