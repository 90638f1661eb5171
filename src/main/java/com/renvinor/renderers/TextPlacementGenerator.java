package com.renvinor.renderers;

import com.renvinor.components.CameraState;
import com.renvinor.components.Envelope;
import com.renvinor.components.MapPos;
import com.renvinor.components.MutableEnvelope;
import com.renvinor.geometry.Line.EdgeInfo;
import com.renvinor.geometry.Text;
import com.renvinor.geometry.Text.BaseElement;
import com.renvinor.geometry.Text.BaseLine;
import com.renvinor.geometry.Text.BasePoint;
import com.renvinor.style.TextStyle;
import com.renvinor.utils.GeomUtils;
import com.renvinor.utils.Matrix;
import com.renvinor.utils.Quadtree;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Places text labels on screen so that they do not overlap each other.
 */
public class TextPlacementGenerator {
    /** Cached map element for the placement generator */
    private static class TextEntry {
        /** The label object */
        Text text;

        /** Active style */
        TextStyle style;

        /** Outline coordinates */
        float[][] corners;

        /** Internal label placement information */
        TextEntry(final Text text) {
            this.text = text;
            // activeStyle may be null; add and fitAndAdd then reject the label without touching
            // the quadtree.
            this.style = (TextStyle) text.getInternalState().activeStyle;
        }
    }

    /** Internal 2D position & rotation */
    private static class Placement {
        /** Position */
        public final MapPos pos;

        /** Rotation in degrees */
        public final float rotation;

        /** Constructor */
        public Placement(final MapPos pos, final float rotation) {
            this.pos = pos;
            this.rotation = rotation;
        }
    }

    /** Maximum number of placement candidates to try for a label */
    private static final int MAX_ITERATIONS = 16;

    /** Line string vertex rotation delta above which a new sub-line is started */
    private static final float MAX_LINESTRIP_ANGLE = 5.0f;

    /** Quadtree for quick placement lookups */
    private final Quadtree<TextEntry> quadtree;

    /** Current camera matrices */
    private final CameraState camera;

    /** Constructor for the generator */
    public TextPlacementGenerator(final CameraState camera) {
        this.quadtree = new Quadtree<TextEntry>(1.0);
        this.camera = camera;
    }

    /**
     * Remove all placed labels.
     */
    public void clear() {
        quadtree.clear();
    }

    /**
     * Add label at its current position if it does not overlap already placed labels.
     * @param text label to add
     * @return true if the label was added
     */
    public boolean add(final Text text) {
        TextEntry entry = new TextEntry(text);
        if (entry.style != null) {
            entry.corners = computeCorners(new Placement(text.getInternalState().mapPos, text.getInternalState().rotationDeg), entry);
            Envelope envelope = computeEnvelope(entry.corners);
            // The envelope query only narrows the candidates by bounding box; the exact test is
            // the polygon intersection of the two corner sets.
            for (TextEntry other : quadtree.query(envelope)) {
                // Overlap is tolerated only when both labels allow it, so one label that forbids
                // overlap blocks the other whatever the other's setting.
                if ((!entry.style.allowOverlap || !other.style.allowOverlap)
                    && GeomUtils.polygonsIntersect(entry.corners, other.corners)) {
                    return false;
                }
            }
            // Placement is first come, first served: labels added earlier block later ones, so the
            // order of add calls sets priority.
            quadtree.insert(envelope, entry);
            return true;
        }
        return false;
    }

    /** Try to fit the given label and add it to the placements quadtree */
    public boolean fitAndAdd(final Text text) {
        TextEntry entry = new TextEntry(text);
        if (entry.style != null) {
            // Up to MAX_ITERATIONS candidates are tried in order; the loop ends early when
            // findPlacement has no candidate for the index.
            for (int i = 0; i < MAX_ITERATIONS; i++) {
                Placement placement = findPlacement(entry, i);
                if (placement == null) {
                    break;
                }

                // corners are overwritten on every attempt, so the stored corners always match the
                // placement that was accepted.
                entry.corners = computeCorners(placement, entry);
                Envelope envelope = computeEnvelope(entry.corners);
                boolean fits = true;
                for (TextEntry other : quadtree.query(envelope)) {
                    if ((!entry.style.allowOverlap || !other.style.allowOverlap)
                        && GeomUtils.polygonsIntersect(entry.corners, other.corners)) {
                        fits = false;
                        break;
                    }
                }
                if (fits) {
                    // The label's own position and rotation change only when a candidate fits; on
                    // failure they are left as they were.
                    text.updateInternalPlacement(placement.pos, placement.rotation);
                    quadtree.insert(envelope, entry);
                    return true;
                }
            }
        }
        return false;
    }

    /** Try to find placement for the given label */
    private Placement findPlacement(final TextEntry entry, final int index) {
        BaseElement baseElement = entry.text.getBaseElement();

        Placement point;
        if (baseElement == null) {
            // Labels without a base element, or with a point base, have exactly one candidate, at
            // index 0.
            point = index > 0 ? null : new Placement(entry.text.getInternalState().mapPos, entry.text.getInternalState().rotationDeg);
        } else if (baseElement instanceof BasePoint) {
            BasePoint basePoint = (BasePoint) baseElement;
            point = index > 0 ? null : new Placement(basePoint.mapPosInternal, entry.text.getInternalState().rotationDeg);
        } else if (baseElement instanceof BaseLine) {
            BaseLine baseLine = (BaseLine) baseElement;

            // Split line strip to multiple valid line strips
            List<List<EdgeInfo>> lines = clipPolyline(baseLine.mapPosesInternal);

            // Place label along the lines and keep only the requested point
            List<Placement> points = placeAlongLines(lines, entry);
            point = index >= points.size() ? null : points.get(index);
        } else {
            point = null;
        }

        return point;
    }

    /** Compute view's 2D corner coordinates */
    private float[][] computeCorners(Placement placement, TextEntry entry) {
        TextStyle style = entry.style;
        Text.TextInternalState state = entry.text.getInternalState();

        double[] finalRotation = new double[16];
        switch (style.orientation) {
        case TextStyle.CAMERA_BILLBOARD_ORIENTATION:
            // Undo camera rotation and tilt
            double[] rotationMatrix = new double[16];
            // Turns about Z by the label rotation plus the camera rotation and about X by the
            // camera tilt, so the label keeps facing the viewer.
            Matrix.setRotationM(rotationMatrix, 0, 0, 1, -(placement.rotation + camera.rotationDeg));
            double[] tiltMatrix = new double[16];
            Matrix.setRotationM(tiltMatrix, 1, 0, 0, -camera.tiltDeg);
            Matrix.concatenateM(finalRotation, 0, rotationMatrix, tiltMatrix);
            break;
        case TextStyle.GROUND_BILLBOARD_ORIENTATION:
            // Undo camera rotation only
            Matrix.setRotationM(finalRotation, 0, 0, 1, -(placement.rotation + camera.rotationDeg));
            break;
        case TextStyle.GROUND_ORIENTATION:
            // Use only the label's own rotation
            Matrix.setRotationM(finalRotation, 0, 0, 1, -placement.rotation);
            break;
        default:
            break;
        }

        // Compute model matrix; ensure translation is at highest precision
        MapPos mapPos = placement.pos;
        // The map position is a separate double matrix and is combined with the modelview before
        // the float conversion, so large map coordinates keep their precision.
        double[] ensureTranslate = new double[16];
        Matrix.setTranslateM(ensureTranslate, mapPos.x, mapPos.y, style.offset3DZ);
        double[] translateMatrix = new double[16];
        // Anchors shift by half the text size per unit; with anchorX = 1 and textWidth = 100 the
        // shift is 50 before dividing by zoomPow2.
        Matrix.setTranslateM(translateMatrix,
                (style.anchorX * state.textWidth * 0.5f + style.offset2DX) / camera.zoomPow2,
                (style.anchorY * state.textHeight * 0.5f + style.offset2DY) / camera.zoomPow2, 0);
        double[] scaleMatrix = new double[16];
        Matrix.setScaleM(scaleMatrix, state.textWidth / camera.zoomPow2, state.textHeight / camera.zoomPow2, 1);
        double[] modelMatrix = new double[16];
        Matrix.concatenateM(modelMatrix, 0, camera.modelviewMatrix, ensureTranslate, finalRotation, translateMatrix, scaleMatrix);

        // Compute final label model-view-projection matrix
        float[] modelMatrixF = new float[16];
        Matrix.doubleToFloatM(modelMatrixF, 0, modelMatrix, 0);
        float[] mvpMatrix = new float[16];
        Matrix.multiplyMM(mvpMatrix, 0, camera.projectionMatrix, 0, modelMatrixF, 0);

        // Transform the view's corners to screen coordinates
        float[][] result = new float[4][];
        // Unit-square corners in order (-0.5,-0.5), (0.5,-0.5), (0.5,0.5), (-0.5,0.5), giving a
        // closed polygon for polygonsIntersect.
        for (int i = 0; i < 4; i++) {
            float[] screenPos = new float[] {
                    (i == 1 || i == 2 ? 0.5f : -0.5f), (i >= 2 ? 0.5f : -0.5f), 0, 1 };
            float[] projectedPos = new float[4];
            Matrix.multiplyMV(projectedPos, 0, mvpMatrix, 0, screenPos, 0);
            // Clamping w also keeps the divide below away from zero and negative w for corners
            // behind the camera.
            if (projectedPos[3] < 0.25f) {
                projectedPos[3] = 0.25f; // do not allow label to get crazy big, limit the zoom to 4x of original
            }
            // Corners are in normalized device coordinates, so the quadtree and all overlap tests
            // work in that space.
            result[i] = new float[] {
                    projectedPos[0] / projectedPos[3], projectedPos[1] / projectedPos[3] };
        }
        return result;
    }

    private Envelope computeEnvelope(float[][] corners) {
        MutableEnvelope envelope = new MutableEnvelope();
        for (float[] corner : corners) {
            envelope.add(corner[0], corner[1]);
        }
        return new Envelope(envelope);
    }

    /** Clip the polyline for frustum */
    private List<List<EdgeInfo>> clipPolyline(List<MapPos> polyline) {
        List<List<EdgeInfo>> lines = new ArrayList<List<EdgeInfo>>();
        List<EdgeInfo> currentLine = null;
        // A polyline with fewer than two points yields no lines.
        for (int i = 1; i < polyline.size(); i++) {
            double[] clipped1 = new double[] {
                    polyline.get(i - 1).x, polyline.get(i - 1).y, 0 };
            double[] clipped2 = new double[] {
                    polyline.get(i).x, polyline.get(i).y, 0 };

            // clipLine moves the endpoints in place to the clipped positions and returns false
            // when the segment is fully outside.
            if (camera.frustum.clipLine(clipped1, clipped2, 0)) {
                EdgeInfo segment = new EdgeInfo(new MapPos(clipped1[0], clipped1[1]), new MapPos(clipped2[0], clipped2[1]));
                if (currentLine != null) {
                    EdgeInfo prevSegment = currentLine.get(currentLine.size() - 1);
                    // Segments join only when the end equals the next start exactly; a clipped
                    // endpoint or a skipped outside segment breaks the chain.
                    if (prevSegment.mapPosX2 != segment.mapPosX1 || prevSegment.mapPosY2 != segment.mapPosY1) {
                        // Current line has been clipped, start new line
                        lines.add(currentLine);
                        currentLine = null;
                    }
                }
                if (currentLine == null) {
                    currentLine = new ArrayList<EdgeInfo>();
                }
                currentLine.add(segment);
            }
        }
        if (currentLine != null) {
            lines.add(currentLine);
        }
        return lines;
    }

    /**
     * Places a text label along the line strips and splits line strip when angle is too large.
     *
     * @param positions clipped line strips in internal coordinates
     * @param entry label to place
     * @return List of map positions to place the label. List can be empty if line strip is too short or
     * list of alternative position otherwise.
     */
    private List<Placement> placeAlongLines(List<List<EdgeInfo>> positions, TextEntry entry) {
        // This is the full text width divided by zoomPow2; a sub-line must reach this length
        // before it yields candidates.
        float textWidth = entry.text.getInternalState().textWidth / camera.zoomPow2;
        List<Placement> result = new ArrayList<Placement>();
        double segmentLength, totalLength;
        float segmentRotation, currentRotation, rotationDiff;
        for (List<EdgeInfo> currentLine : positions) {
            // A strip with no visible edge gives no candidates.
            if (currentLine.size() < 1) {
                continue;  // Skip too short segments
            }

            // Extract segment information
            currentRotation = currentLine.get(0).rotationDeg;
            double currentX = currentLine.get(0).mapPosX1;
            double currentY = currentLine.get(0).mapPosY1;
            // Starting at Double.MIN_NORMAL instead of 0 keeps the average below from dividing by
            // zero when the first edge has zero length.
            totalLength = Double.MIN_NORMAL;

            for (EdgeInfo edge : currentLine) {
                // Start new subline if rotation difference is too much
                rotationDiff = (currentRotation - edge.rotationDeg + 360.0f) % 360.0f;
                if (rotationDiff > MAX_LINESTRIP_ANGLE && rotationDiff < 360.0f - MAX_LINESTRIP_ANGLE) {
                    currentRotation = edge.rotationDeg;
                    currentX = edge.mapPosX1;
                    currentY = edge.mapPosY1;
                    totalLength = Double.MIN_NORMAL;
                }

                // Process the next edge
                double dx = edge.mapPosX2 - edge.mapPosX1;
                double dy = edge.mapPosY2 - edge.mapPosY1;
                segmentLength = Math.sqrt(dx * dx + dy * dy);
                totalLength += segmentLength;

                // Update running average rotation for the sub-line
                segmentRotation = edge.rotationDeg;
                // Length-weighted average: 10 units at 0 then 10 units at 4 gives (10*4 + 0*10) /
                // 20 = 2 degrees.
                currentRotation = (float) ((segmentLength * segmentRotation + currentRotation * (totalLength - segmentLength)) / totalLength);

                // Output a point once the sub-line is long enough for the label
                if (totalLength >= textWidth) {
                    // Midpoint between the sub-line start and the end of the current edge.
                    MapPos placementPoint = new MapPos((edge.mapPosX2 - currentX) * 0.5 + currentX, (edge.mapPosY2 - currentY) * 0.5 + currentY);
                    // Uses the current edge's rotation, not the running average, offset by 90
                    // degrees.
                    Placement labelPoint = new Placement(placementPoint, segmentRotation + 90.0f);
                    result.add(labelPoint);
                }
            }
        }
        return result;
    }
}
