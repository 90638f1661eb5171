/*
 * Holds a 3D model placed on the map, and turns its position, scale and rotation into the
 * render-ready NMLModelInternalState. The constructors build a GLModel from the NMLPackage.Model
 * and wrap each of its textures with a fresh id. Setters record changes and call notifyLayer or
 * refresh, but only when the value really differs. calculateInternalState then needs an attached
 * layer: it combines projection, rotation and scale into one matrix and derives a 2D envelope from
 * the transformed model bounds. Proxy elements in proxyMap get the same zoom in setActiveStyle.
 */
package com.renvinor.geometry;

import com.renvinor.components.Envelope;
import com.renvinor.components.MapPos;
import com.renvinor.components.MutableVector;
import com.renvinor.components.Vector;
import com.renvinor.nmlpackage.NMLPackage;
import com.renvinor.nmlpackage.GLMesh;
import com.renvinor.nmlpackage.GLModel;
import com.renvinor.style.ModelStyle;
import com.renvinor.style.StyleSet;
import com.renvinor.ui.Label;
import com.renvinor.utils.Matrix;

import java.util.HashMap;
import java.util.Map;

/**
 * Basic class for all Model objects. A model is similar to marker, but instead of same
 * bitmap for all markers, each model can have different model for representation.
 * <p>
 * Models are represented as OpenGL models.
 */
public class NMLModel extends VectorElement {
    /**
     * Shared by models and textures; allocateId hands out -1, -2, -3 and so on, so generated ids
     * are always negative.
     */
    private static long idCounter = -1;

    /**
     * Snapshot used for drawing: the glModel and textureMap are the model's own objects, and
     * mapPos is already in internal coordinates.
     */
    public static class NMLModelInternalState extends InternalState {
        public final GLModel glModel;
        public final Map<String, Texture> textureMap;
        public final MapPos mapPos;
        public final float[] localTransform;

        /*package*/ NMLModelInternalState(
            final GLModel glModel,
            final Map<String, Texture> textureMap,
            final MapPos mapPos,
            final float[] localTransform,
            final Envelope envelope
        ) {
            super(envelope);

            this.glModel = glModel;
            this.textureMap = textureMap;
            this.mapPos = mapPos;
            this.localTransform = localTransform;
        }
    }

    /**
     * Pairs a caller-chosen id with a GLMesh built from the package mesh; setMesh installs only
     * the glMesh part.
     */
    public static class Mesh {
        public final long id;
        public final GLMesh glMesh;

        public Mesh(long id, final NMLPackage.Mesh mesh) {
            this.id = id;
            this.glMesh = new GLMesh(mesh);
        }
    }

    /**
     * Pairs an id with the raw package texture; the NMLModel constructors give each texture an id
     * from allocateId.
     */
    public static class Texture {
        public final long id;
        public final NMLPackage.Texture nmlTexture;

        public Texture(long id, final NMLPackage.Texture nmlTexture) {
            this.id = id;
            this.nmlTexture = nmlTexture;
        }
    }

    /**
     * Element with only a position, whose internal state and envelope collapse to that single
     * projected point.
     */
    public static class Proxy extends VectorElement {
        private MapPos mapPos;

        public Proxy(final MapPos mapPos, final Label label, final StyleSet<ModelStyle> styleSet, final Object metaData) {
            super(label, styleSet, metaData);

            this.mapPos = mapPos;
        }

        public MapPos getMapPos() {
            return mapPos;
        }

        public static class ProxyInternalState extends InternalState {
            public final MapPos mapPos;

            /*package*/ ProxyInternalState(final MapPos mapPos, final Envelope envelope) {
                super(envelope);

                this.mapPos = mapPos;
                
            }
        }

        @Override
        public ProxyInternalState getInternalState() {
            return (ProxyInternalState) internalState;
        }

        /**
         * Needs layer to be set; the envelope built from one point has zero size.
         */
        @Override
        public void calculateInternalState() {
            MapPos transMapPos = layer.getProjection().toInternal(mapPos.x, mapPos.y);
            Envelope envelope = new Envelope(transMapPos.x, transMapPos.y);
            setInternalState(new ProxyInternalState(transMapPos, envelope));
           
        }

        /**
         * Any click on a proxy resolves to its projected position, or to null while no internal
         * state has been computed.
         */
        @Override
        public MapPos calculateInternalClickPos(final MapPos clickPos) {
            ProxyInternalState internalState = getInternalState();
            if (internalState != null) {
                return internalState.mapPos;
            }
            return null;
        }
    }

    /**
     * Set once in the constructor, either from allocateId or from the caller; parentIds is the
     * empty array for generated models.
     */
    private final long id;
    private final long[] parentIds;
    private MapPos mapPos;
    private Vector scale;
    private Vector rotationAxis;
    private float rotationAngle;
    /**
     * Stays null for models built with the first constructor, so callers of getProxyMap must
     * handle null.
     */
    private final Map<Integer, Proxy> proxyMap;
    private final GLModel glModel;
    private final Map<String, Texture> textures;

    /**
     * Synchronized on the class, so concurrent constructors never receive the same value from the
     * decrement.
     */
    private synchronized static long allocateId() {
        return idCounter--;
    }

    /**
     * Create a model with a newly allocated id and no proxies.
     * 
     * @param mapPos The location of the model.
     * @param label associated text for the model.
     * @param styleSet style set for the model
     * @param nmlModel NML model object
     * @param metaData associated metainformation about the model.
     */
    public NMLModel(final MapPos mapPos, final Label label, final StyleSet<ModelStyle> styleSet,
                    final NMLPackage.Model nmlModel, final Object metaData) {
        super(label, styleSet, metaData);

        this.id = allocateId();
        this.parentIds = new long[0];
        // Keeps its own MapPos built from the argument; setMapPos, by contrast, stores the
        // argument it is given.
        this.mapPos = new MapPos(mapPos);
        this.scale = new Vector(1, 1, 1);
        this.rotationAxis = new Vector(0, 0, 1);
        this.rotationAngle = 0;
        this.proxyMap = null;
        this.textures = new HashMap<String, Texture>();
        this.glModel = new GLModel(nmlModel);
        // Textures are keyed by their package id string; if two share an id, the later one
        // replaces the earlier in the map.
        for (int i = 0; i < nmlModel.getTexturesCount(); i++) {
            NMLPackage.Texture nmlTexture = nmlModel.getTextures(i);
            Texture texture = new Texture(allocateId(), nmlTexture);
            this.textures.put(nmlTexture.getId(), texture);
        }
    }

    /**
     * Takes the id, parent ids and proxies from the caller, but texture ids still come from
     * allocateId.
     */
    public NMLModel(final MapPos mapPos, final Label label, final StyleSet<ModelStyle> styleSet,
                    final NMLPackage.Model nmlModel,
                    final Map<Integer, Proxy> proxyMap, final long id, final long[] parentIds,
                    final Object userData) {
        super(label, styleSet, userData);

        this.id = id;
        this.parentIds = parentIds;
        this.mapPos = new MapPos(mapPos);
        this.scale = new Vector(1, 1, 1);
        this.rotationAxis = new Vector(0, 0, 1);
        this.rotationAngle = 0;
        this.proxyMap = proxyMap;
        this.textures = new HashMap<String, Texture>();
        this.glModel = new GLModel(nmlModel);
        for (int i = 0; i < nmlModel.getTexturesCount(); i++) {
            NMLPackage.Texture nmlTexture = nmlModel.getTextures(i);
            Texture texture = new Texture(allocateId(), nmlTexture);
            this.textures.put(nmlTexture.getId(), texture);
        }
    }

    public long getId() {
    	return id;
    }

    public long[] getParentIds() {
    	return parentIds;
    }

    /**
     * get StyleSet object defining the model.
     * 
     * @return The style defining this model.
     */
    @Override
    public StyleSet<ModelStyle> getStyleSet() {
        return (StyleSet<ModelStyle>) styleSet;
    }

    /**
     * Set new style to this model.
     * 
     * @param style new style for the model
     */
    public void setStyle(final ModelStyle style) {
        setStyleSet(new StyleSet<ModelStyle>(style));
    }

    /**
     * A style set equal to the current one triggers no refresh; a null argument throws
     * NullPointerException at equals.
     */
    public void setStyleSet(StyleSet<ModelStyle> styleSet) {
        if (!styleSet.equals(this.styleSet)) {
            this.styleSet = styleSet;
            refresh();
        }
    }

    public MapPos getMapPos() {
        return mapPos;
    }

    /**
     * equals is called on the argument, so null throws NullPointerException; an equal position
     * changes nothing and skips notifyLayer.
     */
    public void setMapPos(final MapPos mapPos) {
        if (!mapPos.equals(this.mapPos)) {
            this.mapPos = mapPos;
            notifyLayer();
        }
    }

    public Vector getScale() {
        return scale;
    }

    public void setScale(final Vector scale) {
        if (!scale.equals(this.scale)) {
            this.scale = scale;
            notifyLayer();
        }
    }

    public Vector getRotationAxis() {
        return rotationAxis;
    }

    public float getRotationAngle() {
        return rotationAngle;
    }

    /**
     * The axis is normalized before the comparison, so setting axis (0, 0, 2) with an unchanged
     * angle counts as equal to the stored (0, 0, 1) and notifies nothing.
     */
    public void setRotation(final Vector rotationAxis, final float rotationAngle) {
        if (rotationAxis.getLength3D() == 0) {
            throw new IllegalArgumentException("Axis is null vector");
        }

        MutableVector tempRotAxis = new MutableVector(rotationAxis);
        tempRotAxis.normalize3D();
        Vector normalRotAxis = new Vector(tempRotAxis);

        if (!normalRotAxis.equals(this.rotationAxis) || rotationAngle != this.rotationAngle) {
            this.rotationAxis = normalRotAxis;
            this.rotationAngle = rotationAngle;
            notifyLayer();
        }
    }

    public Map<Integer, Proxy> getProxyMap() {
        return proxyMap;
    }

    /**
     * Replaces the mesh inside the GLModel that every internal state references; unlike the
     * setters above, it calls neither notifyLayer nor refresh.
     */
    public void setMesh(final String id, Mesh mesh) {
        this.glModel.setMesh(id, mesh.glMesh);
    }

    /**
     * Writes into the same map that internal states hold as textureMap, so an already built state
     * sees the new texture at once.
     */
    public void setTexture(final String id, final Texture texture) {
        this.textures.put(id, texture);
    }

    /**
     * Pushes the zoom on to every proxy, so proxies pick their styles at the same zoom as the
     * model.
     */
    @Override
    public void setActiveStyle(final int zoom) {
        super.setActiveStyle(zoom);
        if (proxyMap != null) {
            for (Proxy proxy : proxyMap.values()) {
                proxy.setActiveStyle(zoom);
            }
        }
    }

    @Override
    public NMLModelInternalState getInternalState() {
        return (NMLModelInternalState) internalState;
    }

    /**
     * layer must be non-null here; position, scale and rotation are read as they stand when this
     * runs.
     */
    @Override
    public void calculateInternalState() {
        MapPos transMapPos = layer.getProjection().toInternal(mapPos.x, mapPos.y);

        double[] scaleTransMatrix = new double[16];
        Matrix.setScaleM(scaleTransMatrix, scale.x, scale.y, scale.z);
        
        double[] modelMatrix;
        // An angle of exactly zero skips the rotation matrix, and then the scale matrix alone is
        // the model matrix.
        if (rotationAngle != 0) {
            double[] rotationMatrix = new double[16];
            Matrix.setRotationM(rotationMatrix, rotationAxis.x, rotationAxis.y, rotationAxis.z, rotationAngle);
            modelMatrix = new double[16];
            Matrix.multiplyMM(modelMatrix, 0, rotationMatrix, 0, scaleTransMatrix, 0);
        } else {
            modelMatrix = scaleTransMatrix;
        }
        
        double[] projMatrix = layer.getProjection().internalTransformationMatrix(mapPos.x, mapPos.y, mapPos.z);
        
        double[] transformMatrix = new double[16];
        // The product is projection times rotation times scale, so a vertex is scaled first, then
        // rotated, then placed by the projection matrix.
        Matrix.multiplyMM(transformMatrix, 0, projMatrix, 0, modelMatrix, 0);
        
        // Local transform keeps rotation and scale only; the translation part is cleared
        float[] localTransform = new float[16];
        Matrix.doubleToFloatM(localTransform, 0, transformMatrix, 0);
        localTransform[12] = localTransform[13] = localTransform[14] = 0;
        
        // Calculate bounding box
        float bmin[] = this.glModel.getBoundsMin();
        float bmax[] = this.glModel.getBoundsMax();
        double[] bboxIn = new double[] { bmin[0], bmin[1], bmin[2], 1, bmax[0], bmax[1], bmax[2], 1 };
        double[] bboxOut = new double[8];
        // All eight corners of the model bounds are transformed, because a rotation can carry the
        // extremes to any of them; their extent gives the bounding box in internal coordinates.
        double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE, maxX = -Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
        // For example, i = 5 (binary 101) reads indices 4, 1 and 6, which gives the corner (max X,
        // min Y, max Z).
        for (int i = 0; i < 8; i++) {
            // Bits 0, 1 and 2 of i pick the max instead of the min for X, Y and Z.
            double[] corner = new double[] { bboxIn[(i & 1) * 4], bboxIn[(i & 2) * 2 + 1], bboxIn[(i & 4) + 2], 1 };
            Matrix.multiplyMV(bboxOut, 0, transformMatrix, 0, corner, 0);
            minX = Math.min(minX, bboxOut[0]);
            minY = Math.min(minY, bboxOut[1]);
            maxX = Math.max(maxX, bboxOut[0]);
            maxY = Math.max(maxY, bboxOut[1]);
        }

        // Only the X and Y extents enter the envelope; the transformed Z in bboxOut[2] is not
        // used.
        Envelope envelope = new Envelope(minX, maxX, minY, maxY);
        // The state gets the model's own glModel and textures objects, so later setMesh or
        // setTexture calls change what it holds.
        setInternalState(new NMLModelInternalState(glModel, textures, transMapPos, localTransform, envelope));
    }
    
    /**
     * The whole model clicks as one point, its projected position, and gives null before the first
     * calculateInternalState.
     */
    @Override
    public MapPos calculateInternalClickPos(final MapPos clickPos) {
        NMLModelInternalState internalState = getInternalState();
        if (internalState != null) {
            return internalState.mapPos;
        }
        return null;
    }
}
