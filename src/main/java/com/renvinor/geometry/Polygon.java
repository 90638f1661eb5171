/*
 * Converts a polygon's ring into internal units and derives three things from it: outline edges
 * that close the ring, fill triangles from ear clipping, and a bounding envelope. The triangle
 * vertices are stored as floats relative to the first ring position, so large internal coordinates
 * keep their precision after the narrowing cast. triangulate is package-visible and returns ring
 * indices, which the caller maps back to positions.
 */
package com.renvinor.geometry;

import com.renvinor.components.Envelope;
import com.renvinor.components.MapPos;
import com.renvinor.components.MutableEnvelope;
import com.renvinor.geometry.Line.EdgeInfo;
import com.renvinor.style.PolygonStyle;
import com.renvinor.style.StyleSet;
import com.renvinor.ui.Label;

import java.util.ArrayList;
import java.util.List;

/**
 * Filled polygon geometry defined by its outer ring of map positions in layer projection
 * coordinates (not closed: the last position connects back to the first).
 */
public class Polygon extends Geometry {

	public static class PolygonInternalState extends InternalState {
		/** Edges of the closed ring, for the outline. */
		public final ArrayList<EdgeInfo> edges;
		/** Internal position the vertices are relative to. */
		public final double originPosX;
		public final double originPosY;
		/** Fill triangles, x y z per vertex, relative to the origin. */
		public final float[] vertices;

		/*package*/ PolygonInternalState(ArrayList<EdgeInfo> edges, double originPosX, double originPosY, float[] vertices,
				Envelope envelope) {
			super(envelope);
			this.edges = edges;
			this.originPosX = originPosX;
			this.originPosY = originPosY;
			this.vertices = vertices;
		}
	}

	private final List<MapPos> mapPoses;

	public Polygon(List<MapPos> mapPoses, Label label, PolygonStyle style, Object metaData) {
		this(mapPoses, label, new StyleSet<PolygonStyle>(style), metaData);
	}

	public Polygon(List<MapPos> mapPoses, Label label, StyleSet<PolygonStyle> styleSet, Object metaData) {
		super(label, styleSet, metaData);
		this.mapPoses = new ArrayList<MapPos>(mapPoses);
	}

	@Override
	@SuppressWarnings("unchecked")
	public StyleSet<PolygonStyle> getStyleSet() {
		return (StyleSet<PolygonStyle>) styleSet;
	}

	public void setStyle(PolygonStyle style) {
		setStyleSet(new StyleSet<PolygonStyle>(style));
	}

	public void setStyleSet(StyleSet<PolygonStyle> styleSet) {
		if (!styleSet.equals(this.styleSet)) {
			this.styleSet = styleSet;
			refresh();
		}
	}

	@Override
	public PolygonInternalState getInternalState() {
		return (PolygonInternalState) internalState;
	}

	@Override
	public void calculateInternalState() {
		List<MapPos> ring = new ArrayList<MapPos>(mapPoses.size());
		MutableEnvelope envelope = new MutableEnvelope();
		for (MapPos mapPos : mapPoses) {
			MapPos internal = layer.getProjection().toInternal(mapPos.x, mapPos.y);
			ring.add(internal);
			envelope.add(internal);
		}
		ArrayList<EdgeInfo> edges = new ArrayList<EdgeInfo>(ring.size());
		// The modulo joins the last position back to the first; the size check leaves a single
		// position with no edges, while two positions give two opposite edges.
		for (int i = 0; i < ring.size() && ring.size() > 1; i++) {
			edges.add(new EdgeInfo(ring.get(i), ring.get((i + 1) % ring.size())));
		}
		// An empty ring uses origin 0,0, so the empty state still holds defined values.
		double originX = ring.isEmpty() ? 0 : ring.get(0).x;
		double originY = ring.isEmpty() ? 0 : ring.get(0).y;
		int[] triangles = triangulate(ring);
		// Three floats per triangle index: a square gives 6 indices and so 18 floats.
		float[] vertices = new float[triangles.length * 3];
		for (int i = 0; i < triangles.length; i++) {
			MapPos p = ring.get(triangles[i]);
			vertices[i * 3 + 0] = (float) (p.x - originX);
			vertices[i * 3 + 1] = (float) (p.y - originY);
			vertices[i * 3 + 2] = 0;
		}
		setInternalState(new PolygonInternalState(edges, originX, originY, vertices,
				ring.isEmpty() ? new Envelope(0, 0) : new Envelope(envelope)));
	}

	/**
	 * A click inside the polygon resolves to the click position itself.
	 */
	@Override
	public MapPos calculateInternalClickPos(MapPos clickPos) {
		// Returns the click unchanged whenever an internal state exists, and null before one is
		// computed.
		return internalState != null ? clickPos : null;
	}

	/**
	 * Triangulates a simple polygon ring by ear clipping.
	 * 
	 * @return indices into the ring, three per triangle, counter-clockwise
	 */
	static int[] triangulate(List<MapPos> ring) {
		int n = ring.size();
		// Fewer than three positions enclose no area and give no triangles.
		if (n < 3) {
			return new int[0];
		}
		// Shoelace sum: positive for a counter-clockwise ring, negative for a clockwise one.
		double area2 = 0;
		for (int i = 0; i < n; i++) {
			MapPos a = ring.get(i);
			MapPos b = ring.get((i + 1) % n);
			area2 += a.x * b.y - b.x * a.y;
		}
		List<Integer> remaining = new ArrayList<Integer>(n);
		for (int i = 0; i < n; i++) {
			// A clockwise ring is walked in reverse so that remaining runs counter-clockwise; for
			// n = 4 it holds 3, 2, 1, 0.
			remaining.add(area2 >= 0 ? i : n - 1 - i);
		}
		// A ring of n positions yields exactly n - 2 triangles, three indices each.
		int[] result = new int[(n - 2) * 3];
		int count = 0;
		int failures = 0;
		int i = 0;
		while (remaining.size() > 3) {
			int size = remaining.size();
			// ip, ic and in are the previous, candidate and next entries around position i in the
			// shrinking list of ring indices.
			int ip = remaining.get((i + size - 1) % size);
			int ic = remaining.get(i % size);
			int in = remaining.get((i + 1) % size);
			// After a full round without an ear (degenerate ring) the vertex is clipped anyway.
			if (isEar(ring, remaining, ip, ic, in) || failures >= size) {
				result[count++] = ip;
				result[count++] = ic;
				result[count++] = in;
				// Removing the ear's middle leaves i pointing at the following vertex, which is
				// tried next.
				remaining.remove(i % size);
				failures = 0;
			} else {
				i++;
				failures++;
			}
			// Wraps i after a removal has shortened the list or after a step past its end.
			i %= remaining.size();
		}
		// The last three remaining indices form the final triangle.
		result[count++] = remaining.get(0);
		result[count++] = remaining.get(1);
		result[count++] = remaining.get(2);
		return result;
	}

	/**
	 * Twice the signed area of triangle abc: positive when a, b, c turn left, zero when they are
	 * collinear.
	 */
	private static double cross(MapPos a, MapPos b, MapPos c) {
		return (b.x - a.x) * (c.y - a.y) - (b.y - a.y) * (c.x - a.x);
	}

	private static boolean isEar(List<MapPos> ring, List<Integer> remaining, int ip, int ic, int in) {
		MapPos a = ring.get(ip);
		MapPos b = ring.get(ic);
		MapPos c = ring.get(in);
		// A reflex or collinear corner cannot be an ear.
		if (cross(a, b, c) <= 0) {
			return false;
		}
		for (int index : remaining) {
			if (index == ip || index == ic || index == in) {
				continue;
			}
			MapPos p = ring.get(index);
			// Any other remaining position inside the triangle or on its edges blocks the ear.
			if (cross(a, b, p) >= 0 && cross(b, c, p) >= 0 && cross(c, a, p) >= 0) {
				return false;
			}
		}
		return true;
	}

	@Override
	public String toString() {
		return "Polygon [mapPoses=" + mapPoses + "]";
	}
}
