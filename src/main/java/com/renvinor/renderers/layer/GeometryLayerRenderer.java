/*
 * Turns a GeometryLayer's visible points, lines and polygons into triangle lists for OpenGL ES 1.0
 * and draws them, plus a flat-colored copy of the same shapes for picking. update groups the
 * visible geometries into per-Style batches, each holding reusable vertex buffers. draw and
 * drawPicking then rebuild those buffers from the current camera on every call, so update must run
 * first for a frame's contents to change. The private iterators feed each builder the positions,
 * edge lists or polygons of a batch. A polygon style draws its fill, then its line style's edges,
 * then that line style's point markers, all in coordinates made relative to the camera.
 */
package com.renvinor.renderers.layer;

import com.renvinor.cache.TextureInfoCache;
import com.renvinor.components.CameraState;
import com.renvinor.components.Color;
import com.renvinor.components.MapPos;
import com.renvinor.components.MutableMapPos;
import com.renvinor.geometry.Geometry;
import com.renvinor.geometry.Line;
import com.renvinor.geometry.Line.EdgeInfo;
import com.renvinor.geometry.Point;
import com.renvinor.geometry.Point.PointInternalState;
import com.renvinor.geometry.Polygon;
import com.renvinor.geometry.Polygon.PolygonInternalState;
import com.renvinor.geometry.VectorElement;
import com.renvinor.renderers.PickingState;
import com.renvinor.style.LineStyle;
import com.renvinor.style.PointStyle;
import com.renvinor.style.PolygonStyle;
import com.renvinor.style.Style;
import com.renvinor.utils.ByteVertexBuffer;
import com.renvinor.utils.ColorUtils;
import com.renvinor.utils.FloatVertexBuffer;
import com.renvinor.utils.GLUtils;
import com.renvinor.vectorlayers.GeometryLayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import javax.microedition.khronos.opengles.GL10;

/**
 * LayerRenderer implementation used for drawing GeometryLayer elements.
 */
public class GeometryLayerRenderer implements LayerRenderer2 {
	/**
	 * Per-style batch holding the geometries assigned in update, plus the vertex,
	 * texture-coordinate and picking buffers that draw and drawPicking refill on each call; a
	 * batch is kept across updates while its style stays in use, so its buffers are reused.
	 */
	private static class RenderBuffers {
		ArrayList<Geometry> geometries;
		FloatVertexBuffer pointVertices;
		FloatVertexBuffer pointTexCoords;
		FloatVertexBuffer lineVertices;
		FloatVertexBuffer lineTexCoords;
		FloatVertexBuffer polygonVertices;
		FloatVertexBuffer pickVertices;
		ByteVertexBuffer pickColors;
		
		RenderBuffers() {
			geometries = new ArrayList<Geometry>();
			pointVertices = new FloatVertexBuffer();
			pointTexCoords = new FloatVertexBuffer();
			lineVertices = new FloatVertexBuffer();
			lineTexCoords = new FloatVertexBuffer();
			polygonVertices = new FloatVertexBuffer();
			pickVertices = new FloatVertexBuffer();
			pickColors = new ByteVertexBuffer();
		}
	}

	/**
	 * Yields each Point's map position, casting every geometry to Point, so it suits only batches
	 * whose style is a PointStyle. The same MutableMapPos is returned every time and overwritten
	 * by the next call, so callers read it before advancing; remove does nothing.
	 */
	private static class PointIterator implements Iterator<MutableMapPos> {
		private MutableMapPos pos;
		private Iterator<Geometry> geometryIterator;

		public PointIterator(List<Geometry> geometries) {
			pos = new MutableMapPos();
			geometryIterator = geometries.iterator();
		}

		@Override
		public boolean hasNext() {
			return geometryIterator.hasNext();
		}

		@Override
		public MutableMapPos next() {
			Point point = (Point) geometryIterator.next();
			PointInternalState internalState = point.getInternalState();
			pos.setCoords(internalState.mapPosX, internalState.mapPosY);
			return pos;
		}

		@Override
		public void remove() {
		}
	}

	/**
	 * Walks the vertex positions of lines and polygon outlines for point markers, reusing one
	 * MutableMapPos as PointIterator does. next relies on hasNext having advanced to a geometry
	 * with an edge left, so the two must be called in turn.
	 */
	private static class LinePosIterator implements Iterator<MutableMapPos> {
		private MutableMapPos pos;
		private Iterator<Geometry> geometryIterator;
		private ArrayList<EdgeInfo> currentEdges;
		private int edgeIndex;

		public LinePosIterator(List<Geometry> geometries) {
			pos = new MutableMapPos();
			geometryIterator = geometries.iterator();
			currentEdges = null;
			edgeIndex = -1;
		}

		@Override
		public boolean hasNext() {
			while (currentEdges == null || edgeIndex + 1 >= currentEdges.size()) {
				if (!geometryIterator.hasNext()) {
					return false;
				}
				Geometry next = geometryIterator.next();
				if (next instanceof Line) {
					Line line = (Line) next;
					currentEdges = line.getInternalState().edges;
					// For a line, -2 makes the first next() (index -1) emit edge 0's start, then
					// indices 0..n-1 emit each edge's end, so n edges give n+1 positions; for
					// example, 3 edges yield 4 points.
					edgeIndex = currentEdges.size() > 0 ? -2 : -1;
				}
				else if (next instanceof Polygon) {
					Polygon polygon = (Polygon) next;
					PolygonInternalState polygonInternalState = polygon.getInternalState();
					currentEdges = polygonInternalState.edges;
					// Polygon edges give only their end points, n positions for n edges, since no
					// separate start point is emitted.
					edgeIndex = -1;
				}
			}
			return true;
		}

		@Override
		public MutableMapPos next() {
			// Pre-increment: a negative index here can only come from the line case and stands for
			// the first edge's start point.
			if (++edgeIndex < 0) {
				EdgeInfo edgeInfo = currentEdges.get(0);
				pos.setCoords(edgeInfo.mapPosX1, edgeInfo.mapPosY1);
			}
			else {
				EdgeInfo edgeInfo = currentEdges.get(edgeIndex);
				pos.setCoords(edgeInfo.mapPosX2, edgeInfo.mapPosY2);
			}
			return pos;
		}

		@Override
		public void remove() {
		}
	}

	/**
	 * Gives the whole edge list of each Line or Polygon, or null for any other geometry, for
	 * buildLineQuads.
	 */
	private static class EdgeIterator implements Iterator<ArrayList<EdgeInfo>> {
		private Iterator<Geometry> geometryIterator;

		public EdgeIterator(List<Geometry> geometries) {
			geometryIterator = geometries.iterator();
		}

		@Override
		public boolean hasNext() {
			return geometryIterator.hasNext();
		}

		@Override
		public ArrayList<EdgeInfo> next() {
			Geometry next = geometryIterator.next();
			if (next instanceof Line) {
				Line line = (Line) next;
				return line.getInternalState().edges;
			}
			else if (next instanceof Polygon) {
				Polygon polygon = (Polygon) next;
				PolygonInternalState polygonInternalState = polygon.getInternalState();
				return polygonInternalState.edges;
			}
			return null;
		}

		@Override
		public void remove() {
		}
	}

	/**
	 * Casts each geometry to Polygon, so it suits only PolygonStyle batches.
	 */
	private static class PolygonIterator implements Iterator<Polygon> {
		private Iterator<Geometry> geometryIterator;

		public PolygonIterator(List<Geometry> geometries) {
			geometryIterator = geometries.iterator();
		}

		@Override
		public boolean hasNext() {
			return geometryIterator.hasNext();
		}

		@Override
		public Polygon next() {
			return (Polygon) geometryIterator.next();
		}

		@Override
		public void remove() {
		}
	}

	private final GeometryLayer layer;
	private final TextureInfoCache textureCache;
	
	/**
	 * Keyed by Style through its equals and hashCode, so geometries with equal styles share one
	 * batch and one draw pass.
	 */
	private Map<Style, RenderBuffers> batches = new HashMap<Style, RenderBuffers>();

	/**
	 * Scratch arrays reused by every call: colorBytes holds one picking color, and clipStart and
	 * clipEnd hold an edge's endpoints while the frustum clips them.
	 */
	private byte[] colorBytes = new byte[4];
	private double[] clipStart = new double[3];
	private double[] clipEnd = new double[3];

	public GeometryLayerRenderer(GeometryLayer layer, TextureInfoCache textureCache) {
		this.layer = layer;
		this.textureCache = textureCache;
	}

	@Override
	public void update(GL10 gl) {
		// A hidden layer is handled like one with no visible elements.
		List<Geometry> visibleElements = layer.isVisible() ? layer.getVisibleElements() : null;

		if (visibleElements == null) {
			visibleElements = new ArrayList<Geometry>();
		}
		
		// Clear previous batches
		if (visibleElements.isEmpty() && !batches.isEmpty()) {
			// With nothing visible, every batch and its buffers is dropped; otherwise batches are
			// kept and only their geometry lists are emptied, so existing buffers are reused.
			batches.clear();
		}
		for (RenderBuffers buffers : batches.values()) {
			buffers.geometries.clear();
		}
		
		// Use visible elements to update render batches
		for (Geometry geometry : visibleElements) {
			// Geometries without an active style are neither drawn nor picked.
			Style style = geometry.getInternalState().activeStyle;
			if (style == null) {
				continue;
			}

			RenderBuffers buffers = batches.get(style);
			if (buffers == null) {
				buffers = new RenderBuffers();
				batches.put(style, buffers);
			}
			buffers.geometries.add(geometry);
		}
		
		// Remove empty batches
		for (Iterator<Entry<Style, RenderBuffers>> it = batches.entrySet().iterator(); it.hasNext();) {
			// Styles that received no geometry this pass are dropped so draw and
			// drawPicking do no work for them.
			if (it.next().getValue().geometries.isEmpty()) {
				it.remove();
			}
		}
	}
	
	@Override
	public boolean isReady() {
		return true;
	}

	@Override
	public boolean isPickable() {
		return false;
	}
	
	@Override
	public void release(GL10 gl) {
		// Drops all batches and their buffers; the next update rebuilds them.
		batches.clear();
	}
	
	@Override
	public void draw(GL10 gl, CameraState camera) {
		// Largest vertex count sent in one glDrawArrays call; longer buffers are drawn in slices.
		int vertexBatchSize = GLUtils.getMaxVertexBufferSize(gl);
		
		for (Entry<Style, RenderBuffers> entry : batches.entrySet()) {
			Style style = entry.getKey();
			RenderBuffers buffers = entry.getValue();
			
			// First pass fills the batch's buffers for this camera. Each builder clears its own
			// buffers first, so a line style's point markers come only from LinePosIterator.
			if (style instanceof PointStyle) {
				PointStyle pointStyle = (PointStyle) style;
				buildPointQuads(buffers, new PointIterator(buffers.geometries), pointStyle, camera);
			}
			else if (style instanceof LineStyle) {
				LineStyle lineStyle = (LineStyle) style;
				buildLineQuads(buffers, new EdgeIterator(buffers.geometries), lineStyle, camera);
				PointStyle pointStyle = lineStyle.pointStyle;
				if (pointStyle != null) {
					buildPointQuads(buffers, new LinePosIterator(buffers.geometries), pointStyle, camera);
				}
			}
			else if (style instanceof PolygonStyle) {
				PolygonStyle polygonStyle = (PolygonStyle) style;
				buildPolygonVertices(buffers, new PolygonIterator(buffers.geometries), polygonStyle, camera);
				LineStyle lineStyle = polygonStyle.lineStyle;
				if (lineStyle != null) {
					buildLineQuads(buffers, new EdgeIterator(buffers.geometries), lineStyle, camera);
					PointStyle pointStyle = lineStyle.pointStyle;
					if (pointStyle != null) {
						buildPointQuads(buffers, new LinePosIterator(buffers.geometries), pointStyle, camera);
					}
				}
			}

			// Second pass draws fill, then outline, then markers, reassigning style to the nested
			// line and point styles so one batch covers all three; a null nested style ends the
			// chain.
			if (style instanceof PolygonStyle) {
				PolygonStyle polygonStyle = (PolygonStyle) style;
				Color color = polygonStyle.color;
				// Color is premultiplied by alpha; for example, (1, 0, 0, 0.5) becomes (0.5, 0, 0,
				// 0.5).
				gl.glColor4f(color.r * color.a, color.g * color.a, color.b * color.a, color.a);
				
				gl.glDisable(GL10.GL_TEXTURE_2D);
				
				// Slices hold at most vertexBatchSize vertices: with 250 vertices and a limit of
				// 100 the counts are 100, 100 and 50, and build takes 3 floats per vertex starting
				// at 3*first.
				for (int first = 0; first < buffers.polygonVertices.size() / 3; first += vertexBatchSize) {
					int count = Math.min(vertexBatchSize, buffers.polygonVertices.size() / 3 - first);
					gl.glVertexPointer(3, GL10.GL_FLOAT, 0, buffers.polygonVertices.build(3 * first, 3 * count));
					
					gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
					// Polygon fills are untextured, so texture coordinates are turned off in case
					// an earlier batch enabled them.
					gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
					
					gl.glDrawArrays(GL10.GL_TRIANGLES, 0, count);
				}
				
				style = polygonStyle.lineStyle;
			}
			
			if (style instanceof LineStyle) {
				LineStyle lineStyle = (LineStyle) style;
				Color color = lineStyle.color;
				gl.glColor4f(color.r * color.a, color.g * color.a, color.b * color.a, color.a);

				gl.glEnable(GL10.GL_TEXTURE_2D);
				// The texture is fetched from the cache on every draw for this line style's
				// textureInfo.
				gl.glBindTexture(GL10.GL_TEXTURE_2D, textureCache.getTexture(gl, lineStyle.textureInfo));

				for (int first = 0; first < buffers.lineVertices.size() / 3; first += vertexBatchSize) {
					int count = Math.min(vertexBatchSize, buffers.lineVertices.size() / 3 - first);
					gl.glVertexPointer(3, GL10.GL_FLOAT, 0, buffers.lineVertices.build(3 * first, 3 * count));
					
					gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
					// Texture coordinates use 2 floats per vertex, so their slice starts at
					// 2*first.
					gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, buffers.lineTexCoords.build(2 * first, 2 * count));
					gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);

					gl.glDrawArrays(GL10.GL_TRIANGLES, 0, count);
				}
				
				style = lineStyle.pointStyle;
			}
			
			if (style instanceof PointStyle) {
				PointStyle pointStyle = (PointStyle) style;
				Color color = pointStyle.color;
				gl.glColor4f(color.r * color.a, color.g * color.a, color.b * color.a, color.a);

				gl.glEnable(GL10.GL_TEXTURE_2D);
				gl.glBindTexture(GL10.GL_TEXTURE_2D, textureCache.getTexture(gl, pointStyle.textureInfo));

				for (int first = 0; first < buffers.pointVertices.size() / 3; first += vertexBatchSize) {
					int count = Math.min(vertexBatchSize, buffers.pointVertices.size() / 3 - first);
					gl.glVertexPointer(3, GL10.GL_FLOAT, 0, buffers.pointVertices.build(3 * first, 3 * count));
					
					gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
					gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, buffers.pointTexCoords.build(2 * first, 2 * count));
					gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
					
					gl.glDrawArrays(GL10.GL_TRIANGLES, 0, count);
				}
			}
		}

		// Restores a white color and disables texture coordinates, so later renderers start from a
		// known state.
		gl.glColor4f(1, 1, 1, 1);
		gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
	}

	@Override
	public MapPos getLabelPosition(VectorElement element, CameraState camera, MapPos labelPos) {
		// Labels are not positioned here: the passed position is returned unchanged.
		return labelPos;
	}
	
	@Override
	public void drawPicking(GL10 gl, CameraState camera, PickingState pickingState) {
		// Picking draws untextured triangles colored per vertex by element id.
		gl.glDisable(GL10.GL_TEXTURE_2D);
		gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		
		int vertexBatchSize = GLUtils.getMaxVertexBufferSize(gl);
		
		for (Entry<Style, RenderBuffers> entry : batches.entrySet()) {
			Style style = entry.getKey();
			RenderBuffers buffers = entry.getValue();
			
			// Rebuilt on each call from the batch's geometries for this camera and picking state.
			buildPickingGeometry(buffers, buffers.geometries.iterator(), style, camera, pickingState);
			
			for (int first = 0; first < buffers.pickVertices.size() / 3; first += vertexBatchSize) {
				int count = Math.min(vertexBatchSize, buffers.pickVertices.size() / 3 - first);
				gl.glVertexPointer(3, GL10.GL_FLOAT, 0, buffers.pickVertices.build(3 * first, 3 * count));
				gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
				
				// 4 color bytes per vertex, so the color slice lines up with the vertex slice.
				gl.glColorPointer(4, GL10.GL_UNSIGNED_BYTE, 0, buffers.pickColors.build(4 * first, 4 * count));
				gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
				
				gl.glDrawArrays(GL10.GL_TRIANGLES, 0, count);
			}
		}
		
		// Turned off afterwards so later draws take their color from glColor again.
		gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
	}

	/**
	 * Writes one camera-relative quad of two triangles per position into pointVertices, with
	 * matching texture coordinates, replacing earlier contents.
	 */
	private void buildPointQuads(RenderBuffers buffers, Iterator<MutableMapPos> positionIterator, PointStyle style, CameraState camera) {
		MapPos cameraPos = camera.cameraPos;
		// Dividing by zoomPow2 keeps the marker's on-screen size fixed: a 32-pixel-wide texture at
		// zoomPow2 4 gives a half width of 4 map units.
		float w = style.textureInfo.width * 0.5f / camera.zoomPow2;
		float h = style.textureInfo.height * 0.5f / camera.zoomPow2;
		float[] texCoords = style.textureInfo.texCoords;
		// texCoords holds four u,v corners; pairs 0, 1, 2 and 3 go to the (-w,-h), (+w,-h),
		// (-w,+h) and (+w,+h) corners.
		float u0 = texCoords[0], v0 = texCoords[1];
		float u1 = texCoords[2], v1 = texCoords[3];
		float u2 = texCoords[4], v2 = texCoords[5];
		float u3 = texCoords[6], v3 = texCoords[7];
		
		buffers.pointVertices.clear();
		buffers.pointTexCoords.clear();

		while (positionIterator.hasNext()) {
			MutableMapPos pos = positionIterator.next();
			float x = (float) (pos.x - cameraPos.x);
			float y = (float) (pos.y - cameraPos.y);
			// Positions are made relative to the camera so the float values stay small near the
			// view; z is the camera's negated z.
			float z = (float) -cameraPos.z;

			// Triangles are (-w,-h), (+w,-h), (-w,+h), then (+w,-h), (+w,+h), (-w,+h).
			buffers.pointVertices.add(x - w, y - h, z);
			buffers.pointTexCoords.add(u0, v0);
			buffers.pointVertices.add(x + w, y - h, z);
			buffers.pointTexCoords.add(u1, v1);
			buffers.pointVertices.add(x - w, y + h, z);
			buffers.pointTexCoords.add(u2, v2);
			buffers.pointVertices.add(x + w, y - h, z);
			buffers.pointTexCoords.add(u1, v1);
			buffers.pointVertices.add(x + w, y + h, z);
			buffers.pointTexCoords.add(u3, v3);
			buffers.pointVertices.add(x - w, y + h, z);
			buffers.pointTexCoords.add(u2, v2);
		}
	}
	
	/**
	 * Euclidean length narrowed to float, used for distances along a line.
	 */
	private float hypot(double x, double y) {
		return (float) Math.sqrt(x * x + y * y);
	}
	
	/**
	 * For each edge list, writes one quad per edge plus join triangles into lineVertices and
	 * lineTexCoords, replacing earlier contents. Each quad is the edge with both ends offset by ±w
	 * along the unit vector at the edge's rotationDeg.
	 */
	private void buildLineQuads(RenderBuffers buffers, Iterator<ArrayList<EdgeInfo>> edgesIterator, LineStyle style, CameraState camera) {
		MapPos cameraPos = camera.cameraPos;
		float[] texCoords = style.textureInfo.texCoords;
		float w = style.textureInfo.width * 0.5f / camera.zoomPow2;
		// th is the texture's v span, from the first corner to the last.
		float th = (texCoords[7] - texCoords[1]);
		// A texture taller than one pixel holds a pattern along the line, so its edges are
		// frustum-clipped and given distance-based v coordinates; otherwise each edge uses the
		// full v range and is not clipped.
		boolean clipped = style.textureInfo.bitmap.getHeight() > 1;

		buffers.lineVertices.clear();
		buffers.lineTexCoords.clear();

		while (edgesIterator.hasNext()) {
			ArrayList<EdgeInfo> edges = edgesIterator.next();
			// totalLength restarts for each edge list, so every line's pattern begins at its own
			// first vertex.
			float totalLength = 0;
			EdgeInfo prevEdge = null;

			for (int edgeIndex = 0; edgeIndex < edges.size(); edgeIndex++) {
				EdgeInfo edge = edges.get(edgeIndex);
				float x0 = (float) (edge.mapPosX1 - cameraPos.x);
				float y0 = (float) (edge.mapPosY1 - cameraPos.y);
				float z = (float) -cameraPos.z;
				float x1 = (float) (edge.mapPosX2 - cameraPos.x);
				float y1 = (float) (edge.mapPosY2 - cameraPos.y);
				float u0 = texCoords[0], u1 = texCoords[6];
				float v0 = texCoords[1], v1 = texCoords[7];

				if (clipped) {
					clipStart[0] = edge.mapPosX1;
					clipStart[1] = edge.mapPosY1;
					clipEnd[0] = edge.mapPosX2;
					clipEnd[1] = edge.mapPosY2;
					
					// Added before the visibility test, so edges skipped off-screen still advance
					// the pattern of the edges after them.
					totalLength += hypot(edge.mapPosX2 - edge.mapPosX1, edge.mapPosY2 - edge.mapPosY1);
					
					// clipLine may move the two endpoints inward, and it returns false when the
					// edge, widened by w, lies outside the frustum.
					if (!camera.frustum.clipLine(clipStart, clipEnd, w)) {
						continue;
					}

					x0 = (float) (clipStart[0] - cameraPos.x);
					y0 = (float) (clipStart[1] - cameraPos.y);
					x1 = (float) (clipEnd[0] - cameraPos.x);
					y1 = (float) (clipEnd[1] - cameraPos.y);
					// Distance along the line is scaled by th/(2w), so the texture repeats every
					// line-width of length; for example w = 2 and th = 1 gives one repeat per 4
					// map units.
					// totalLength already holds this edge, so each end is measured back from the
					// edge's end.
					float vf0 = (totalLength - hypot(edge.mapPosX2 - clipStart[0], edge.mapPosY2 - clipStart[1])) * th / w / 2;
					// With totalLength 10, the clip end at the edge's end, th = 1 and w = 2, vf1
					// is 10 * 1 / 2 / 2 = 2.5.
					float vf1 = (totalLength - hypot(edge.mapPosX2 - clipEnd[0], edge.mapPosY2 - clipEnd[1])) * th / w / 2;
					// Both ends are shifted by the same whole number so the texture stays continuous along the quad
					v0 = vf0 - (float) Math.floor(vf0);
					// For example, vf0 = 1.25 and vf1 = 2.5 give v0 = 0.25 and v1 = 1.5.
					v1 = vf1 - (float) Math.floor(vf0);
				}

				// Converts rotationDeg from degrees to radians; both ends of the edge are offset
				// along this same direction.
				float rotXA = (float) Math.cos(edge.rotationDeg * 0.017453292f);
				float rotYA = (float) Math.sin(edge.rotationDeg * 0.017453292f);
				float rotXB = rotXA;
				float rotYB = rotYA;
				float wA = w;
				float wB = w;
				
				// Triangles (start-, start+, end-) and (start+, end+, end-) span the edge.
				buffers.lineVertices.add(x0 - wA * rotXA, y0 - wA * rotYA, z);
				buffers.lineTexCoords.add(u0, v0);
				buffers.lineVertices.add(x0 + wA * rotXA, y0 + wA * rotYA, z);
				buffers.lineTexCoords.add(u1, v0);
				buffers.lineVertices.add(x1 - wB * rotXB, y1 - wB * rotYB, z);
				buffers.lineTexCoords.add(u0, v1);
				buffers.lineVertices.add(x0 + wA * rotXA, y0 + wA * rotYA, z);
				buffers.lineTexCoords.add(u1, v0);
				buffers.lineVertices.add(x1 + wB * rotXB, y1 + wB * rotYB, z);
				buffers.lineTexCoords.add(u1, v1);
				buffers.lineVertices.add(x1 - wB * rotXB, y1 - wB * rotYB, z);
				buffers.lineTexCoords.add(u0, v1);
				
				// Join mode 0 draws no joins
				if (style.lineJoinMode == LineStyle.NO_LINEJOIN) {
					continue;
				}
				
				// On the first edge, prevEdge starts as the edge itself.
				if (prevEdge == null) {
					prevEdge = edge;
				}
				EdgeInfo prevEdge2 = null;
				// When this edge's end is not prevEdge's start, prevEdge switches to the following
				// edge so the join is built at (x1, y1) toward it, and a last edge in that case
				// gets no join; prevEdge2 saves the old value to restore after the join.
				if (edge.mapPosX2 != prevEdge.mapPosX1 || edge.mapPosY2 != prevEdge.mapPosY1) {
					if (edgeIndex + 1 >= edges.size()) {
						continue;
					}
					prevEdge2 = prevEdge;
					prevEdge = edges.get(edgeIndex + 1);
				}
				
				float deltaDeg = prevEdge.rotationDeg - edge.rotationDeg;
				// The turn is wrapped into [0, 360) and then into (-180, 180), with direction
				// giving the side: prev 350 and edge 10 give 340, then -20 with direction -1,
				// while prev 10 and edge 350 give 20 with direction 1.
				deltaDeg = (deltaDeg + 360.0f) % 360.0f;
				float direction = 1.0f;
				if (deltaDeg >= 180.0f) {
					direction = -1.0f;
					deltaDeg -= 360.0f;
				}
	
				int numSegments = 0;
				if (style.lineJoinMode == LineStyle.ROUND_LINEJOIN) {
					// Round joins get one triangle per step: a 90-degree turn with a 64-pixel
					// texture gives ceil(90 * 64 * 2e-07) = 1, and no turn gives 0.
					numSegments = (int) Math.ceil(Math.abs(deltaDeg) * style.textureInfo.width * 2e-07f);
				}
				else if (style.lineJoinMode == LineStyle.BEVEL_LINEJOIN) {
					// Bevel joins fill any nonzero turn with one triangle.
					numSegments = deltaDeg != 0 ? 1 : 0;
				}
				for (int joinSegment = 0; joinSegment < numSegments; joinSegment++) {
					// Angles step toward prevEdge.rotationDeg and reach it on the last segment:
					// with prev 30, delta 20 and 2 segments they are 20, then 30.
					float deg = prevEdge.rotationDeg - (numSegments - 1 - joinSegment) * deltaDeg / numSegments;
					float rotXA2 = (float) Math.cos(deg * 0.017453292f);
					float rotYA2 = (float) Math.sin(deg * 0.017453292f);
					
					float lx = x1 + rotXA * wA * direction;
					float ly = y1 + rotYA * wA * direction;
					float lx2 = x1 + rotXA2 * wA * direction;
					float ly2 = y1 + rotYA2 * wA * direction;
					
					// The rim vertices swap when the offset points the other way, which mirrors
					// the triangle, so both sides keep one vertex order.
					if (wA * direction > 0) {
						buffers.lineVertices.add(lx, ly, z);
						buffers.lineTexCoords.add(u1, v1);
						buffers.lineVertices.add(lx2, ly2, z);
						buffers.lineTexCoords.add(u1, v1);
					}
					else {
						buffers.lineVertices.add(lx2, ly2, z);
						buffers.lineTexCoords.add(u1, v1);
						buffers.lineVertices.add(lx, ly, z);
						buffers.lineTexCoords.add(u1, v1);
					}
					// Each fan triangle closes at the edge's end, textured at the middle of the u
					// range.
					buffers.lineVertices.add(x1, y1, z);
					buffers.lineTexCoords.add((u0 + u1) / 2.0f, v1);
					
					// The next fan triangle starts where this one ended.
					rotXA = rotXA2;
					rotYA = rotYA2;
				}
				
				// Restores the saved edge, or null, in which case the next edge starts afresh.
				prevEdge = prevEdge2;
			}
		}
	}

	/**
	 * Copies each polygon's stored vertices, three floats each and sent by draw as GL_TRIANGLES,
	 * shifting them from the polygon's origin to camera-relative coordinates.
	 */
	private void buildPolygonVertices(RenderBuffers buffers, Iterator<Polygon> polygonIterator, PolygonStyle style, CameraState camera) {
		MapPos cameraPos = camera.cameraPos;

		buffers.polygonVertices.clear();

		while (polygonIterator.hasNext()) {
			Polygon polygon = polygonIterator.next();
			PolygonInternalState internalState = polygon.getInternalState();
			
			float originX = (float) (internalState.originPosX - cameraPos.x);
			float originY = (float) (internalState.originPosY - cameraPos.y);
			float originZ = (float) -cameraPos.z;
			
			float polygonVertices[] = internalState.vertices;
			for (int i = 0; i < polygonVertices.length / 3; i++) {
				float x = originX + polygonVertices[i * 3 + 0];
				float y = originY + polygonVertices[i * 3 + 1];
				float z = originZ + polygonVertices[i * 3 + 2];
				buffers.polygonVertices.add(x, y, z);
			}
		}
	}
	
	/**
	 * Builds picking triangles for every geometry in a batch, casting style to the matching style
	 * type, and gives every vertex of one geometry the same 4-byte color taken from the id that
	 * bindElement returns.
	 */
	private void buildPickingGeometry(RenderBuffers buffers, Iterator<Geometry> geometryIterator, Style style, CameraState camera, PickingState pickingState) {
		MapPos cameraPos = camera.cameraPos;
		
		buffers.pickVertices.clear();
		buffers.pickColors.clear();
		while (geometryIterator.hasNext()) {
			Geometry geometry = geometryIterator.next();
			int numVertices = 0;

			if (geometry instanceof Point) {
				Point point = (Point) geometry;
				PointStyle pointStyle = (PointStyle) style;
				PointInternalState internalState = point.getInternalState();

				// Picking quads use pickingSize rather than the texture size, scaled by zoom as in
				// buildPointQuads.
				float w = pointStyle.pickingSize * 0.5f / camera.zoomPow2;
				float h = pointStyle.pickingSize * 0.5f / camera.zoomPow2;
				float x = (float) (internalState.mapPosX - cameraPos.x);
				float y = (float) (internalState.mapPosY - cameraPos.y);
				float z = (float) -cameraPos.z;

				buffers.pickVertices.add(x - w, y - h, z);
				buffers.pickVertices.add(x + w, y - h, z);
				buffers.pickVertices.add(x - w, y + h, z);
				buffers.pickVertices.add(x + w, y - h, z);
				buffers.pickVertices.add(x + w, y + h, z);
				buffers.pickVertices.add(x - w, y + h, z);
				numVertices += 6;
			}
			else if (geometry instanceof Line) {
				Line line = (Line) geometry;
				LineStyle lineStyle = (LineStyle) style;
				
				float w = lineStyle.pickingWidth * 0.5f / camera.zoomPow2;
				
				// Line picking uses the same edge quads as drawing, but with pickingWidth and
				// without clipping or joins.
				for (EdgeInfo edge : line.getInternalState().edges) {
					float x0 = (float) (edge.mapPosX1 - cameraPos.x);
					float y0 = (float) (edge.mapPosY1 - cameraPos.y);
					float z = (float) -cameraPos.z;
					float x1 = (float) (edge.mapPosX2 - cameraPos.x);
					float y1 = (float) (edge.mapPosY2 - cameraPos.y);

					float rotXA = (float) Math.cos(edge.rotationDeg * 0.017453292f);
					float rotYA = (float) Math.sin(edge.rotationDeg * 0.017453292f);
					float rotXB = rotXA;
					float rotYB = rotYA;
					float wA = w;
					float wB = w;
					
					buffers.pickVertices.add(x0 - wA * rotXA, y0 - wA * rotYA, z);
					buffers.pickVertices.add(x0 + wA * rotXA, y0 + wA * rotYA, z);
					buffers.pickVertices.add(x1 - wB * rotXB, y1 - wB * rotYB, z);
					buffers.pickVertices.add(x0 + wA * rotXA, y0 + wA * rotYA, z);
					buffers.pickVertices.add(x1 + wB * rotXB, y1 + wB * rotYB, z);
					buffers.pickVertices.add(x1 - wB * rotXB, y1 - wB * rotYB, z);
				}
				numVertices += 6 * line.getInternalState().edges.size();
			}
			else if (geometry instanceof Polygon) {
				Polygon polygon = (Polygon) geometry;
				PolygonInternalState internalState = polygon.getInternalState();
				
				float originX = (float) (internalState.originPosX - cameraPos.x);
				float originY = (float) (internalState.originPosY - cameraPos.y);
				float originZ = (float) -cameraPos.z;
				
				float polygonVertices[] = internalState.vertices;
				for (int i = 0; i < polygonVertices.length / 3; i++) {
					float x = originX + polygonVertices[i * 3 + 0];
					float y = originY + polygonVertices[i * 3 + 1];
					float z = originZ + polygonVertices[i * 3 + 2];
					buffers.pickVertices.add(x, y, z);
				}
				numVertices += polygonVertices.length / 3;
			}

			// numVertices counts what this geometry added, so pickColors keeps exactly one color
			// per pick vertex.
			ColorUtils.encodeIntAsColor(pickingState.bindElement(geometry), colorBytes);
			for (int i = 0; i < numVertices; i++) {
				buffers.pickColors.add(colorBytes[0], colorBytes[1], colorBytes[2], colorBytes[3]);
			}
		}
	}
}
