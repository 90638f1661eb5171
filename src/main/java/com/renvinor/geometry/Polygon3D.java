package com.renvinor.geometry;

import com.renvinor.components.Envelope;
import com.renvinor.components.MapPos;
import com.renvinor.components.MutableEnvelope;
import com.renvinor.style.PolygonStyle;
import com.renvinor.style.StyleSet;
import com.renvinor.ui.Label;

import java.util.ArrayList;
import java.util.List;

/**
 * Extruded polygon (a block, e.g. a building): a footprint ring in layer projection coordinates
 * raised to a height in projection units (metres for EPSG3857).
 */
public class Polygon3D extends VectorElement {

	public static class Polygon3DInternalState extends InternalState {
		/** Internal position the vertices are relative to. */
		public final MapPos originMapPos;
		/** Triangles of roof and walls, x y z per vertex, relative to the origin. */
		public final float[] vertices;
		/** Shading factor per vertex: 1 on the roof, less on walls facing away from the light. */
		public final float[] colors;
		/** Internal position for the label: centre of the roof. */
		public final MapPos labelMapPos;

		/*package*/ Polygon3DInternalState(MapPos originMapPos, float[] vertices, float[] colors, MapPos labelMapPos,
				Envelope envelope) {
			super(envelope);
			this.originMapPos = originMapPos;
			this.vertices = vertices;
			this.colors = colors;
			this.labelMapPos = labelMapPos;
		}
	}

	private final List<MapPos> mapPoses;
	private final float height;

	public Polygon3D(List<MapPos> mapPoses, float height, Label label, PolygonStyle style, Object metaData) {
		this(mapPoses, height, label, new StyleSet<PolygonStyle>(style), metaData);
	}

	public Polygon3D(List<MapPos> mapPoses, float height, Label label, StyleSet<PolygonStyle> styleSet, Object metaData) {
		super(label, styleSet, metaData);
		this.mapPoses = new ArrayList<MapPos>(mapPoses);
		this.height = height;
	}

	@Override
	public Polygon3DInternalState getInternalState() {
		return (Polygon3DInternalState) internalState;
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
		// An empty footprint gets an empty state with a point box at 0, 0 rather than the inverted
		// envelope.
		if (ring.isEmpty()) {
			setInternalState(new Polygon3DInternalState(new MapPos(0, 0), new float[0], new float[0], new MapPos(0, 0),
					new Envelope(0, 0)));
			return;
		}
		MapPos first = mapPoses.get(0);
		// Height in internal units: the elevation entry of the projection's internal transform.
		float top = (float) layer.getProjection().internalTransformationMatrix(first.x, first.y, height)[14];
		// The origin sits at ground level; vertices are stored relative to it to keep float
		// precision.
		MapPos origin = new MapPos(ring.get(0).x, ring.get(0).y, 0);

		int[] roof = Polygon.triangulate(ring);
		int n = ring.size();
		// Roof indices plus six vertices (two triangles) per wall; e.g. a square gives 6 + 24 = 30
		// vertices, 90 floats and 30 shades.
		float[] vertices = new float[(roof.length + n * 6) * 3];
		float[] colors = new float[roof.length + n * 6];
		int v = 0;
		for (int index : roof) {
			MapPos p = ring.get(index);
			colors[v] = 1.0f;
			v = putVertex(vertices, v, p.x - origin.x, p.y - origin.y, top);
		}
		// Winding decides which side of each edge is outward.
		boolean ccw = isCounterClockwise(ring);
		for (int i = 0; i < n; i++) {
			MapPos a = ring.get(i);
			MapPos b = ring.get((i + 1) % n);
			// Outward normal of the wall; walls facing the light from the north-east are brightest.
			double nx = ccw ? b.y - a.y : a.y - b.y;
			double ny = ccw ? a.x - b.x : b.x - a.x;
			double len = Math.sqrt(nx * nx + ny * ny);
			// 0.75 plus 0.2 times the cosine between the normal and north-east, so 0.55..0.95:
			// facing east gives about 0.89, facing south-west 0.55; a zero-length wall gets 0.75.
			float shade = len > 0 ? (float) (0.75 + 0.2 * (nx + ny) / len / Math.sqrt(2)) : 0.75f;
			double ax = a.x - origin.x, ay = a.y - origin.y, bx = b.x - origin.x, by = b.y - origin.y;
			for (int k = 0; k < 6; k++) {
				colors[v + k] = shade;
			}
			// Two triangles per wall: bottom a, bottom b, top b, then bottom a, top b, top a.
			v = putVertex(vertices, v, ax, ay, 0);
			v = putVertex(vertices, v, bx, by, 0);
			v = putVertex(vertices, v, bx, by, top);
			v = putVertex(vertices, v, ax, ay, 0);
			v = putVertex(vertices, v, bx, by, top);
			v = putVertex(vertices, v, ax, ay, top);
		}
		Envelope env = new Envelope(envelope);
		// Label at the centre of the footprint's bounding box, raised to roof height.
		MapPos labelMapPos = new MapPos((env.minX + env.maxX) / 2, (env.minY + env.maxY) / 2, top);
		setInternalState(new Polygon3DInternalState(origin, vertices, colors, labelMapPos, env));
	}

	private static int putVertex(float[] vertices, int v, double x, double y, double z) {
		vertices[v * 3 + 0] = (float) x;
		vertices[v * 3 + 1] = (float) y;
		vertices[v * 3 + 2] = (float) z;
		return v + 1;
	}

	private static boolean isCounterClockwise(List<MapPos> ring) {
		double area2 = 0;
		for (int i = 0; i < ring.size(); i++) {
			MapPos a = ring.get(i);
			MapPos b = ring.get((i + 1) % ring.size());
			area2 += a.x * b.y - b.x * a.y;
		}
		// Same shoelace sign test as Polygon.triangulate, so roof and wall normals agree on
		// winding.
		return area2 >= 0;
	}

	/**
	 * A click on the block resolves to the click position itself.
	 */
	@Override
	public MapPos calculateInternalClickPos(MapPos clickPos) {
		return internalState != null ? clickPos : null;
	}
}
