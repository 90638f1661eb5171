/*
 * Streams 3D models from a read-only SQLite database into the map, for any zoom at or above the
 * style set's first styled zoom. Each visibility pass runs loadModels in three steps. First it
 * finds the map tiles that meet the view envelope and gets their LOD trees from a small cache, the
 * current set or the database. Next it picks LOD nodes by projected screen size within a memory
 * budget. Last it builds or reuses a model for each picked node and attaches meshes and textures,
 * reusing those the previous pass held. Elements come only from the database, so every mutating
 * method throws.
 */
package com.renvinor.vectorlayers;

import android.annotation.SuppressLint;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.protobuf.InvalidProtocolBufferException;
import com.renvinor.components.Envelope;
import com.renvinor.components.MapPos;
import com.renvinor.components.MutableEnvelope;
import com.renvinor.geometry.NMLModel;
import com.renvinor.geometry.VectorElement;
import com.renvinor.log.Log;
import com.renvinor.nmlpackage.NMLPackage;
import com.renvinor.projections.EPSG3857;
import com.renvinor.projections.Projection;
import com.renvinor.style.ModelStyle;
import com.renvinor.style.StyleSet;
import com.renvinor.tasks.Task;
import com.renvinor.ui.DefaultLabel;
import com.renvinor.ui.Label;
import com.renvinor.utils.Frustum;
import com.renvinor.utils.IntHashMap;
import com.renvinor.utils.LinkedLongHashMap;
import com.renvinor.utils.LongArrayList;
import com.renvinor.utils.LongHashMap;
import com.renvinor.utils.Matrix;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;

public class NMLModelDbLayer extends NMLModelLayer {

    /**
     * Lower bound for the clip-space w of a projected corner in computeScreenSize, so corners on
     * or behind the camera plane are not divided by zero or a negative w.
     */
    private static final float NEAR_PLANE_DISTANCE = 0.25f;
    /**
     * Upper size of modelLODTreeCache; its removeEldestEntry override asks for eviction once the
     * cache holds more than this many trees.
     */
    private static final int MODELLODTREE_CACHE_SIZE = 16;

    /**
     * Orders LOD nodes by descending screenSize, so PriorityQueue.poll returns the node that
     * covers most of the screen first; for example, a node of 0.8 comes out before one of 0.3.
     */
    private static class ScreenSizeComparator implements Comparator<ModelLODTreeNode> {
        public int compareScreenSize(ModelLODTreeNode node1, ModelLODTreeNode node2) {
            // Larger screen size first
            return -Float.compare(node1.screenSize, node2.screenSize);
        }

        @Override
        public int compare(ModelLODTreeNode node1, ModelLODTreeNode node2) {
            return compareScreenSize(node1, node2);
        }
    }

    /**
     * The comparator keeps no state, so this one instance serves every queue built in
     * createDrawLists.
     */
    private static ScreenSizeComparator screenSizeComparator = new ScreenSizeComparator();

    /**
     * Read-only handle that every fetch method queries; the path constructor opens it with
     * OPEN_READONLY.
     */
    private final SQLiteDatabase db;
    /**
     * Below this zoom, calculateVisibleElements drops all loaded models instead of computing
     * visibility.
     */
    private int minZoom;
    /**
     * Budget compared with the summed footprint of the chosen LOD nodes; the default is 20 * 1024
     * * 1024 = 20971520.
     */
    private int maxMemorySize = 20 * 1024 * 1024;
    /**
     * Multiplier on a node's screen size before the refinement test against 2.0, so larger values
     * refine deeper.
     */
    private float lodResolutionFactor = 1.0f;
    /**
     * Envelope of the most recent visibility request; loadModels publishes its result only if its
     * own envelope still equals this one.
     */
    private Envelope calculateVisibleElementsEnvelope;

    /**
     * Envelope for which mapTileList was last fetched; tiles are queried again only when a pass
     * asks for a different envelope.
     */
    protected Envelope mapTileEnvelope = new Envelope(0, 0, 0, 0);
    protected List<MapTile> mapTileList = new ArrayList<MapTile>();
    /**
     * LOD trees for the tiles of the current pass, keyed by tree id; loadModelLODTrees replaces it
     * as a whole each pass.
     */
    protected LongHashMap<ModelLODTree> modelLODTreeMap = new LongHashMap<ModelLODTree>();
    /**
     * Meshes held by the last loadData pass, keyed by mesh id; each pass swaps in a new map
     * holding only the meshes it used, so unused ones drop out.
     */
    protected LongHashMap<NMLModel.Mesh> meshMap = new LongHashMap<NMLModel.Mesh>();
    /**
     * Textures held by the last loadData pass, keyed by texture id, and rebuilt each pass like
     * meshMap.
     */
    protected LongHashMap<NMLModel.Texture> textureMap = new LongHashMap<NMLModel.Texture>();
    /**
     * Trees loaded recently are kept here even after their tiles leave the view, so panning back
     * does not parse them from the database again.
     */
    protected LinkedLongHashMap<ModelLODTree> modelLODTreeCache = new LinkedLongHashMap<ModelLODTree>() {
        @Override
        protected boolean removeEldestEntry(long eldest, ModelLODTree value) {
            return (size > MODELLODTREE_CACHE_SIZE);
        }
    };
    protected StyleSet<ModelStyle> styleSet;
    
    /**
     * Constructor for persistent layer.
     * 
     * @param proj
     *            base data projection. Must be EPSG3857.
     * @param dbPath path to database file
     * @param styleSet
     *            style set to use
     * @throws IOException when database could not be opened
     */
    public NMLModelDbLayer(Projection proj, String dbPath, StyleSet<ModelStyle> styleSet) throws IOException {
        super(proj);
        if (!(proj instanceof EPSG3857)) {
            throw new UnsupportedOperationException("Projection must be EPSG3857");
        }
        this.styleSet = styleSet;
        // Fixes the lowest zoom that has a style; calculateVisibleElements compares the cull zoom
        // with it.
        this.minZoom = styleSet.getFirstNonNullZoomStyleZoom();
        try {
            this.db = SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS
                    | SQLiteDatabase.OPEN_READONLY);
        } catch (Exception e) {
            throw new IOException("Can not open " + dbPath + ", " + e.getMessage());
        }
    }

    /**
     * Constructor for general layer - can be used by derived class.
     * 
     * @param proj
     *            base data projection. Must be EPSG3857.
     * @param db
     *            database object to use
     * @param styleSet
     *            style set to use
     */
    protected NMLModelDbLayer(Projection proj, SQLiteDatabase db, StyleSet<ModelStyle> styleSet) {
        super(proj);
        if (!(proj instanceof EPSG3857)) {
            throw new UnsupportedOperationException("Projection must be EPSG3857");
        }
        this.styleSet = styleSet;
        this.minZoom = styleSet.getFirstNonNullZoomStyleZoom();
        this.db = db;
    }

    /**
     * Set memory limit.
     * Each loaded model counts against the limit.
     * 
     * @param maxMemorySize Maximum memory size in bytes in which the models can be stored.
     */
    public void setMemoryLimit(int maxMemorySize) {
        this.maxMemorySize = maxMemorySize;
    }

    /**
     * Set LOD resolution factor.
     * Higher values provide higher quality models at the cost of more memory. Non-positive values disable LOD.
     * 
     * @param lodResolutionFactor Resolution factor to use.
     */
    public void setLODResolutionFactor(float lodResolutionFactor) {
        this.lodResolutionFactor = Math.max(0, lodResolutionFactor);
    }

    /**
     * These mutators always throw, because the layer's contents are defined only by the database.
     */
    @Override
    public void clear() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void add(NMLModel element) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void addAll(Collection<? extends NMLModel> elements) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void remove(NMLModel element) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void removeAll(Collection<? extends NMLModel> elements) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Envelope getDataExtent() {
        return fetchDataExtent();
    }

    @Override
    public void elementUpdated(VectorElement element) {
        Log.warning("NMLModelDbLayer: elementUpdated called, but elements are immutable!");
    }

    @Override
    public void calculateVisibleElements(CullState cullState) {
        if (cullState.zoom < minZoom) {
            clearModels();
        } else {
            calculateVisibleElementsEnvelope = cullState.envelope;
            executeVisibilityCalculationTask(new NMLModelCalcVisibleTask(cullState));
        }
    }

    /**
     * Method for creating label object of model element. Default behaviour - label with the folder as title,
     * no label if folder is null. Can be overridden by derived class, for example to reuse shared label object.
     * 
     * @param folder label text
     * @return associated label
     */
    protected Label createLabel(String folder) {
        return folder != null ? new DefaultLabel(folder, "") : null;
    }

    /**
     * Task queued by calculateVisibleElements; running it performs the whole synchronized
     * loadModels pass for its cull state.
     */
    protected class NMLModelCalcVisibleTask implements Task {
        final CullState cullState;

        NMLModelCalcVisibleTask(CullState cullState) {
            this.cullState = cullState;
        }

        @Override
        public void run() {
            loadModels(cullState);
        }

        @Override
        public boolean isCancelable() {
            return true;
        }

        @Override
        public void cancel() {
        }
    }

    /**
     * One MapTiles row: the tile id, the anchor position with the ground height as z, and the id
     * of the LOD tree placed there.
     */
    protected static class MapTile {
        public final long id;
        public final MapPos mapPos;
        public final long modelLODTreeId;

        public MapTile(long id, MapPos mapPos, long modelLODTreeId) {
            this.id = id;
            this.mapPos = mapPos;
            this.modelLODTreeId = modelLODTreeId;
        }
    }

    /**
     * A parsed LOD tree anchored at mapPos. Its whole node hierarchy is built once in the
     * constructor, with node 0 of the package as the root, and modelTransform maps model-local
     * coordinates into internal map coordinates. modelMap and drawList change on every pass.
     */
    protected static class ModelLODTree {
        public final long id;
        public final MapPos mapPos;
        public final ModelLODTreeNode rootNode;
        public final double[] modelTransform;
        public final Map<Integer, NMLModel.Proxy> proxyMap;

        /**
         * Models built for the nodes drawn in the last pass; loadData looks nodes up here to reuse
         * their models and then replaces the map.
         */
        public Map<ModelLODTreeNode, NMLModel> modelMap = new HashMap<ModelLODTreeNode, NMLModel>();
        /**
         * Filled by createDrawLists with the nodes to draw, then read and cleared by loadData.
         */
        public List<ModelLODTreeNode> drawList = new ArrayList<ModelLODTreeNode>();

        public ModelLODTree(long id, MapPos mapPos, Projection projection, NMLPackage.ModelLODTree nmlModelLODTree,
                IntHashMap<List<MeshBinding>> nodeMeshBindingMap,
                IntHashMap<List<TextureBinding>> nodeTextureBindingMap, Map<Integer, NMLModel.Proxy> proxyMap) {
            this.id = id;
            this.mapPos = mapPos;
            this.modelTransform = projection.internalTransformationMatrix(mapPos.x, mapPos.y, mapPos.z);
            // A tree without nodes gets a null root, and createDrawLists skips it.
            if (nmlModelLODTree.getNodesCount() > 0) {
                this.rootNode = new ModelLODTreeNode(this, null, nmlModelLODTree, nmlModelLODTree.getNodes(0),
                        nodeMeshBindingMap, nodeTextureBindingMap);
            } else {
                this.rootNode = null;
            }
            this.proxyMap = proxyMap;
        }
    }

    /**
     * One node of a LOD tree. The constructor recurses through the child ids, so building the root
     * builds the whole subtree. Its bounds are turned into internal coordinates once and used on
     * every pass.
     */
    protected static class ModelLODTreeNode {
        public final int id;
        public final ModelLODTree modelLODTree;
        public final ModelLODTreeNode parentNode;
        public final ModelLODTreeNode[] childNodes;
        public final int modelFootprint;
        public final NMLPackage.Model nmlModel;
        public final List<MeshBinding> meshBindings;
        public final List<TextureBinding> textureBindings;
        public final double[] modelBounds;
        /**
         * Eight corners of the node's own bounds, three coordinates each, used to compute
         * screenSize.
         */
        public final double[] nodeCorners;

        /**
         * Projected size from the latest pass, set before the node enters a priority queue so the
         * queue ordering stays valid.
         */
        public float screenSize;

        public ModelLODTreeNode(ModelLODTree modelLODTree, ModelLODTreeNode parentNode,
                NMLPackage.ModelLODTree nmlModelLODTree, NMLPackage.ModelLODTreeNode nmlModelLODTreeNode,
                IntHashMap<List<MeshBinding>> nodeMeshBindingMap,
                IntHashMap<List<TextureBinding>> nodeTextureBindingMap) {
            this.id = nmlModelLODTreeNode.getId();
            this.modelLODTree = modelLODTree;
            this.parentNode = parentNode;
            this.childNodes = new ModelLODTreeNode[nmlModelLODTreeNode.getChildrenIdsCount()];
            // Each child id is used as an index into the package's node list, so node ids must
            // match their positions there.
            for (int i = 0; i < nmlModelLODTreeNode.getChildrenIdsCount(); i++) {
                int childId = nmlModelLODTreeNode.getChildrenIds(i);
                this.childNodes[i] = new ModelLODTreeNode(modelLODTree, this, nmlModelLODTree, nmlModelLODTree
                        .getNodes(childId), nodeMeshBindingMap, nodeTextureBindingMap);
            }
            this.nmlModel = nmlModelLODTreeNode.getModel();
            // Nodes with no binding rows get empty lists, so later code can iterate without null
            // checks.
            List<MeshBinding> meshBindings = nodeMeshBindingMap.get(nmlModelLODTreeNode.getId());
            this.meshBindings = meshBindings != null ? meshBindings : new ArrayList<MeshBinding>();
            List<TextureBinding> textureBindings = nodeTextureBindingMap.get(nmlModelLODTreeNode.getId());
            this.textureBindings = textureBindings != null ? textureBindings : new ArrayList<TextureBinding>();
            // Mesh plus texture footprint; this sum is what createDrawLists counts against
            // maxMemorySize.
            this.modelFootprint = nmlModelLODTreeNode.getModel().getMeshFootprint()
                    + nmlModelLODTreeNode.getModel().getTextureFootprint();
            // Axis-aligned box of the node's model as [minX, minY, minZ, maxX, maxY, maxZ], used
            // in frustum tests.
            this.modelBounds = transformBounds(nmlModelLODTreeNode.getModel().getBounds(), modelLODTree.modelTransform);
            this.nodeCorners = transformCorners(nmlModelLODTreeNode.getBounds(), modelLODTree.modelTransform);
        }
    }

    /**
     * Links a database mesh id to the local id under which the node's model takes that mesh.
     */
    protected static class MeshBinding {
        public final long meshId;
        public final String localId;

        public MeshBinding(long meshId, String localId) {
            this.meshId = meshId;
            this.localId = localId;
        }
    }

    /**
     * Links a database texture id to the local id under which the node's model takes that texture,
     * along with the level read from the row.
     */
    protected static class TextureBinding {
        public final long textureId;
        public final int level;
        public final String localId;

        public TextureBinding(long textureId, int level, String localId) {
            this.textureId = textureId;
            this.level = level;
            this.localId = localId;
        }
    }

    /**
     * Synchronized, so it cannot run in the middle of loadModels. It keeps modelLODTreeCache and
     * mapTileList, so zooming back in can reuse trees already parsed.
     */
    protected synchronized void clearModels() {
        this.modelLODTreeMap.clear();
        this.meshMap.clear();
        this.textureMap.clear();
        setVisibleElementsList(null);
    }

    /**
     * Synchronized, so passes run one at a time and the shared maps are not swapped while another
     * pass reads them. The steps depend on each other in order: draw lists need the trees of this
     * pass, and loadData consumes and clears the draw lists.
     */
    protected synchronized void loadModels(CullState cullState) {
        // calculateVisibleElements writes this field without taking the lock, so a newer request
        // arriving during this pass overwrites it and makes the check at the end fail.
        calculateVisibleElementsEnvelope = cullState.envelope;
        // Fetch and process LOD trees
        long t0 = System.currentTimeMillis();
        loadModelLODTrees(cullState.envelope);
        long t1 = System.currentTimeMillis();
        Log.debug("NMLModelDbLayer: time for loading LOD trees " + (t1 - t0) + "ms");
        // Calculate LOD list for each tree
        createDrawLists(cullState);
        refineDrawLists();
        long t2 = System.currentTimeMillis();
        Log.debug("NMLModelDbLayer: time for calculating LOD nodes " + (t2 - t1) + "ms");
        // Load relevant meshes and textures
        loadData(cullState);
        long t3 = System.currentTimeMillis();
        Log.debug("NMLModelDbLayer: time for loading new data " + (t3 - t2) + "ms");

        // Update model set
        List<NMLModel> newElementList = new ArrayList<NMLModel>(this.modelLODTreeMap.size() + 1);
        for (ModelLODTree modelLODTree : this.modelLODTreeMap.values()) {
            newElementList.addAll(modelLODTree.modelMap.values());
        }
        // A newer request replaced the envelope while this pass ran, so a stale result is dropped
        // instead of published.
        if (cullState.envelope.equals(calculateVisibleElementsEnvelope)) {
            setVisibleElementsList(newElementList);
        }
    }

    /**
     * Chooses the LOD nodes to draw in two phases, both ordered by descending screen size. First,
     * roots inside the frustum are admitted while the footprints fit the budget. Then each
     * admitted node is replaced by its in-frustum children when it is large enough and the swap
     * keeps the total within budget. Example with a budget of 100: a root of 30 whose visible
     * children weigh 40 and 50 gives 30 - 30 + 90 = 90, so the children replace it; children of 40
     * and 80 would give 120, so the root is drawn instead.
     */
    protected void createDrawLists(CullState cullState) {
        double[] modelViewMatrix = cullState.camera.modelviewMatrix;
        double[] projectionMatrix = new double[16];
        // The camera's projection matrix is float; it is widened so it can be multiplied with the
        // double modelview matrix.
        Matrix.floatToDoubleM(projectionMatrix, 0, cullState.camera.projectionMatrix, 0);
        double[] mvpMatrix = new double[16];
        // Maps internal coordinates straight to clip space, so computeScreenSize needs only one
        // multiplication per corner.
        Matrix.multiplyMM(mvpMatrix, 0, projectionMatrix, 0, modelViewMatrix, 0);
        Frustum frustum = new Frustum(cullState.camera.projectionMatrix, cullState.camera.modelviewMatrix);

        // Put all root nodes with valid models in queue
        PriorityQueue<ModelLODTreeNode> nodeQueue = new PriorityQueue<ModelLODTreeNode>(
                this.modelLODTreeMap.size() + 1, screenSizeComparator);
        for (ModelLODTree modelLODTree : this.modelLODTreeMap.values()) {
            // Clears entries left from an earlier pass before this pass fills the list.
            modelLODTree.drawList.clear();
            ModelLODTreeNode rootNode = modelLODTree.rootNode;
            if (rootNode != null) {
                rootNode.screenSize = computeScreenSize(rootNode.nodeCorners, mvpMatrix);
                nodeQueue.add(rootNode);
            }
        }

        // Process all nodes in queue until implicit memory limit is hit
        PriorityQueue<ModelLODTreeNode> drawNodeQueue = new PriorityQueue<ModelLODTreeNode>(nodeQueue.size() * 8 + 1,
                screenSizeComparator);
        List<ModelLODTreeNode> childNodeList = new ArrayList<ModelLODTreeNode>(8);
        int currentMemorySize = 0;
        while (!nodeQueue.isEmpty()) {
            ModelLODTreeNode modelLODTreeNode = nodeQueue.poll();

            // Skip if outside frustum or memory limit reached
            double[] modelBounds = modelLODTreeNode.modelBounds;
            // A result of 0 from cuboidIntersects means the box is fully outside the view. A root
            // that would exceed the budget is dropped, yet a later, smaller root may still fit.
            if (frustum.cuboidIntersects(modelBounds[0], modelBounds[1], modelBounds[2], modelBounds[3], modelBounds[4],
                    modelBounds[5]) == 0
                    || currentMemorySize + modelLODTreeNode.modelFootprint > this.maxMemorySize) {
                continue;
            }

            // Put node in queue for processing children
            drawNodeQueue.add(modelLODTreeNode);
            currentMemorySize += modelLODTreeNode.modelFootprint;
        }

        // Refine nodes while the children fit into the memory limit
        while (!drawNodeQueue.isEmpty()) {
            ModelLODTreeNode modelLODTreeNode = drawNodeQueue.poll();

            // Create list of child nodes
            if (modelLODTreeNode.screenSize * lodResolutionFactor > 2.0f && modelLODTreeNode.childNodes.length > 0) {
                childNodeList.clear();
                // The children replace their parent, so the parent's footprint leaves the running
                // total before theirs is added.
                int childTotalMemorySize = currentMemorySize - modelLODTreeNode.modelFootprint;
                for (ModelLODTreeNode childNode : modelLODTreeNode.childNodes) {
                    // Add child nodes inside frustum and sum their memory
                    double[] childModelBounds = childNode.modelBounds;
                    // Children outside the frustum are neither queued nor counted.
                    if (frustum.cuboidIntersects(childModelBounds[0], childModelBounds[1], childModelBounds[2], childModelBounds[3],
                            childModelBounds[4], childModelBounds[5]) != 0) {
                        childNodeList.add(childNode);
                        childTotalMemorySize += childNode.modelFootprint;
                    }
                }

                // If the visible children fit, they are queued with fresh screen sizes and the
                // parent is not drawn. When no child is inside the frustum, nothing is queued and
                // the parent is dropped as well.
                if (childTotalMemorySize <= this.maxMemorySize) {
                    for (int i = 0; i < childNodeList.size(); i++) {
                        ModelLODTreeNode childNode = childNodeList.get(i);
                        childNode.screenSize = computeScreenSize(childNode.nodeCorners, mvpMatrix);
                        drawNodeQueue.add(childNode);
                    }
                    currentMemorySize = childTotalMemorySize;
                    continue;
                }
            }

            // Put node in draw list
            modelLODTreeNode.modelLODTree.drawList.add(modelLODTreeNode);
        }
    }

    /**
     * Hook for subclasses, called between createDrawLists and loadData while draw lists are
     * filled; by default it does nothing.
     */
    protected void refineDrawLists() {
        // Currently nothing
    }

    /**
     * For each drawn node, reuses the model from the last pass or builds one, then attaches meshes
     * and textures. The old mesh and texture maps serve only as a reuse source. New maps collect
     * what this pass used, and each tree's modelMap is replaced, so models, meshes and textures
     * not used this pass are released.
     */
    protected void loadData(CullState cullState) {
        LongHashMap<NMLModel.Mesh> newMeshMap = new LongHashMap<NMLModel.Mesh>();
        LongHashMap<NMLModel.Texture> newTextureMap = new LongHashMap<NMLModel.Texture>();
        for (ModelLODTree modelLODTree : this.modelLODTreeMap.values()) {
            Map<ModelLODTreeNode, NMLModel> newMap = new HashMap<ModelLODTreeNode, NMLModel>();
            for (ModelLODTreeNode modelLODTreeNode : modelLODTree.drawList) {
                NMLModel model = modelLODTree.modelMap.get(modelLODTreeNode);
                if (model == null) {
                    // Ids of all ancestors, nearest parent first up to the root, each encoded like
                    // the node's own id.
                    LongArrayList modelIds = new LongArrayList();
                    ModelLODTreeNode parentNode = modelLODTreeNode.parentNode;
                    while (parentNode != null) {
                        modelIds.add(encodeModelIdIndex(modelLODTree.id, parentNode.id));
                        parentNode = parentNode.parentNode;
                    }
                    model = new NMLModel(modelLODTree.mapPos, null, styleSet, modelLODTreeNode.nmlModel,
                            modelLODTree.proxyMap, encodeModelIdIndex(modelLODTree.id, modelLODTreeNode.id),
                            modelIds.toArray(), null);
                    // Only newly built models are attached here; models reused from the last pass
                    // were attached when they were built.
                    model.attachToLayer(this);
                }

                if (modelLODTreeNode.meshBindings != null) {
                    loadMeshes(model, this.meshMap, newMeshMap, modelLODTreeNode.meshBindings);
                }
                if (modelLODTreeNode.textureBindings != null) {
                    loadTextures(model, this.textureMap, newTextureMap, modelLODTreeNode.textureBindings);
                }
                // Applied on every pass, reused models included, since the zoom may have changed.
                model.setActiveStyle(cullState.zoom);

                newMap.put(modelLODTreeNode, model);
            }
            // The draw list has been consumed; clearing it stops these nodes from carrying into
            // the next pass.
            modelLODTree.drawList.clear();
            modelLODTree.modelMap = newMap;
        }
        this.meshMap = newMeshMap;
        this.textureMap = newTextureMap;
    }

    /**
     * Bounding box of all tiles, taken from one aggregate row; the columns are in the same
     * projected coordinates fetchMapTiles compares against.
     */
    protected Envelope fetchDataExtent() {
        MutableEnvelope dataEnvelope = new MutableEnvelope();
        Cursor c = db.rawQuery("SELECT MIN(mapbounds_x0), MIN(mapbounds_y0), MAX(mapbounds_x1), MAX(mapbounds_y1) FROM MapTiles", null);
        if (c.moveToFirst()) {
            dataEnvelope.minX = c.getDouble(0);
            dataEnvelope.minY = c.getDouble(1);
            dataEnvelope.maxX = c.getDouble(2);
            dataEnvelope.maxY = c.getDouble(3);
        }
        c.close();
        return new Envelope(dataEnvelope);
    }

    /**
     * Returns the tiles whose bounds overlap the given rectangle, which is in projected
     * coordinates. The x test is also run with the rectangle shifted one world width east and one
     * west. That way a view that crosses the antimeridian, say from -W/2 - d to -W/2 + d, also
     * finds tiles lying just inside +W/2.
     */
    protected List<MapTile> fetchMapTiles(MapPos envelopeMin, MapPos envelopeMax) {
        String leftX = Double.toString(envelopeMin.x);
        String bottomY = Double.toString(envelopeMin.y);
        String rightX = Double.toString(envelopeMax.x);
        String topY = Double.toString(envelopeMax.y);
        // The world width goes into the SQL text as a number, while the envelope values are passed
        // as bound parameters.
        String worldWidth = Double.toString(projection.getBounds().getWidth());
        List<MapTile> mapTileList = new ArrayList<MapTile>();
        Cursor c = db
                .rawQuery(
                        "SELECT id, modellodtree_id, mappos_x, mappos_y, groundheight FROM MapTiles "
                                + "WHERE ((mapbounds_x1>=? AND mapbounds_x0<=?) "
                                + "OR (mapbounds_x1>=?+"
                                + worldWidth
                                + " AND mapbounds_x0<=?+"
                                + worldWidth
                                + ") "
                                + "OR (mapbounds_x1>=?-"
                                + worldWidth
                                + " AND mapbounds_x0<=?-"
                                + worldWidth
                                + ")) "
                                + "AND (mapbounds_y1>=? AND mapbounds_y0<=?)",
                        new String[] { leftX, rightX, leftX, rightX, leftX, rightX, bottomY, topY });
        if (c.moveToFirst()) {
            do {
                long id = c.getLong(0);
                long modelLODTreeId = c.getLong(1);
                double mapPosX = c.getDouble(2);
                double mapPosY = c.getDouble(3);
                // The ground height becomes the z of the tile's anchor position.
                double mapPosZ = c.getDouble(4);
                MapPos mapPos = new MapPos(mapPosX, mapPosY, mapPosZ);
                mapTileList.add(new MapTile(id, mapPos, modelLODTreeId));
            } while (c.moveToNext());
        }
        c.close();
        return mapTileList;
    }

    @SuppressLint("UseSparseArrays")
    protected ModelLODTree fetchModelLODTree(MapTile mapTile) {
        ModelLODTree modelLODTree = null;

        // Fetch LODTree data from the database
        NMLPackage.ModelLODTree nmlModelLODTree = null;
        Cursor c = db.rawQuery("SELECT id, nmlmodellodtree FROM ModelLODTrees WHERE id=?", new String[] { Long.toString(mapTile.modelLODTreeId) });
        if (c.moveToFirst()) {
            try {
                nmlModelLODTree = NMLPackage.ModelLODTree.parseFrom(c.getBlob(1));
            } catch (InvalidProtocolBufferException e) {
                Log.error("NMLModelDbLayer: Failed to load model LOD tree! " + e.getMessage());
            }
        }
        c.close();

        // Create model LODTree
        if (nmlModelLODTree != null) {
            Map<Integer, NMLModel.Proxy> proxyMap = new HashMap<Integer, NMLModel.Proxy>();
            // Proxy positions are read as doubles, so projected coordinates keep their precision.
            c = db.rawQuery("SELECT model_id, folder, mappos_x, mappos_y, groundheight FROM ModelInfo WHERE modellodtree_id=?", new String[] { Long.toString(mapTile.modelLODTreeId) });
            if (c.moveToFirst()) {
                do {
                    int modelId = c.getInt(0);
                    String folder = c.getString(1);
                    double mapPosX = c.getDouble(2);
                    double mapPosY = c.getDouble(3);
                    double mapPosZ = c.getDouble(4);
                    MapPos mapPos = new MapPos(mapPosX, mapPosY, mapPosZ);
                    Label label = createLabel(folder);
                    // Each proxy is attached to this layer and shared by every NMLModel built from
                    // this tree.
                    final NMLModel.Proxy proxy = new NMLModel.Proxy(mapPos, label, styleSet, null);
                    proxy.attachToLayer(this);
                    proxyMap.put(modelId, proxy);
                } while (c.moveToNext());
            }
            c.close();
            
            IntHashMap<List<MeshBinding>> nodeMeshBindingMap = new IntHashMap<List<MeshBinding>>();
            c = db.rawQuery(
                    "SELECT node_id, local_id, mesh_id FROM ModelLODTreeNodeMeshes WHERE modellodtree_id=?", new String[] { Long.toString(mapTile.modelLODTreeId) });
            if (c.moveToFirst()) {
                do {
                    int nodeId = c.getInt(0);
                    String localId = c.getString(1);
                    long meshId = c.getLong(2);
                    MeshBinding meshBinding = new MeshBinding(meshId, localId);
                    // Creates the list on the first binding seen for a node, so bindings from
                    // several rows collect under one node id.
                    if (nodeMeshBindingMap.get(nodeId) == null) {
                        nodeMeshBindingMap.put(nodeId, new ArrayList<MeshBinding>());
                    }
                    nodeMeshBindingMap.get(nodeId).add(meshBinding);
                } while (c.moveToNext());
            }
            c.close();

            IntHashMap<List<TextureBinding>> nodeTextureBindingMap = new IntHashMap<List<TextureBinding>>();
            c = db.rawQuery(
                    "SELECT node_id, local_id, texture_id, level FROM ModelLODTreeNodeTextures WHERE modellodtree_id=?", new String[] { Long.toString(mapTile.modelLODTreeId) });
            if (c.moveToFirst()) {
                do {
                    int nodeId = c.getInt(0);
                    String localId = c.getString(1);
                    long textureId = c.getLong(2);
                    int level = c.getInt(3);
                    TextureBinding textureBinding = new TextureBinding(textureId, level, localId);
                    if (nodeTextureBindingMap.get(nodeId) == null) {
                        nodeTextureBindingMap.put(nodeId, new ArrayList<TextureBinding>());
                    }
                    nodeTextureBindingMap.get(nodeId).add(textureBinding);
                } while (c.moveToNext());
            }
            c.close();

            // Create the model LOD tree object
            modelLODTree = new ModelLODTree(mapTile.modelLODTreeId, mapTile.mapPos, projection, nmlModelLODTree,
                    nodeMeshBindingMap, nodeTextureBindingMap, proxyMap);
        }
        
        return modelLODTree;
    }
    
    /**
     * Finds trees in the cache first, then in the last pass's map, and only then in the database.
     * Trees found outside the cache are put into it. Tiles that share a tree id end up as one
     * entry, and trees whose tiles left the view drop out of modelLODTreeMap.
     */
    protected void loadModelLODTrees(Envelope envelope) {
        if (!mapTileEnvelope.equals(envelope)) {
            // The envelope is in internal coordinates, while MapTiles bounds are stored in
            // projected ones, so its corners are converted first.
            mapTileList = fetchMapTiles(projection.fromInternal(envelope.getMinX(), envelope.getMinY()),
                    projection.fromInternal(envelope.getMaxX(), envelope.getMaxY()));
            mapTileEnvelope = envelope;
        }

        LongHashMap<ModelLODTree> newModelLODTreeMap = new LongHashMap<ModelLODTree>();
        for (MapTile mapTile : this.mapTileList) {
            ModelLODTree modelLODTree = this.modelLODTreeCache.get(mapTile.modelLODTreeId);
            if (modelLODTree == null) {
                modelLODTree = this.modelLODTreeMap.get(mapTile.modelLODTreeId);
                if (modelLODTree == null) {
                    modelLODTree = fetchModelLODTree(mapTile);
                }
                if (modelLODTree != null) {
                    this.modelLODTreeCache.put(mapTile.modelLODTreeId, modelLODTree);
                }
            }
            if (modelLODTree != null) {
                newModelLODTreeMap.put(mapTile.modelLODTreeId, modelLODTree);
            }
        }
        this.modelLODTreeMap = newModelLODTreeMap;
    }

    /**
     * One query per id. Ids with no row or with a blob that fails to parse are left out of the
     * result, so callers must expect fewer entries than ids.
     */
    protected LongHashMap<NMLModel.Mesh> fetchMeshes(LongArrayList meshIds) {
        LongHashMap<NMLModel.Mesh> newMeshMap = new LongHashMap<NMLModel.Mesh>();
        for (int i = 0; i < meshIds.size(); i++) {
            long meshId = meshIds.get(i);
            Cursor c = db.rawQuery("SELECT id, nmlmesh FROM Meshes WHERE id=?", new String[] { Long.toString(meshId) });
            if (c.moveToFirst()) {
                try {
                    NMLPackage.Mesh nmlMesh = NMLPackage.Mesh.parseFrom(c.getBlob(1));
                    NMLModel.Mesh mesh = new NMLModel.Mesh(meshId, nmlMesh);
                    newMeshMap.put(meshId, mesh);
                } catch (InvalidProtocolBufferException e) {
                    Log.error("NMLModelDbLayer: Failed to load mesh! " + e.getMessage());
                }
            }
            c.close();
        }
        return newMeshMap;
    }

    /**
     * Meshes found in the previous pass's map are attached directly. The rest are fetched in one
     * batch and attached under their binding's local id. Every attached mesh is recorded in
     * newMeshMap so it survives into the next pass.
     */
    protected void loadMeshes(NMLModel model, LongHashMap<NMLModel.Mesh> meshMap, LongHashMap<NMLModel.Mesh> newMeshMap, List<MeshBinding> meshBindings) {
        LongHashMap<MeshBinding> retrieveMeshBindingMap = new LongHashMap<MeshBinding>();
        for (int i = 0; i < meshBindings.size(); i++) {
            MeshBinding meshBinding = meshBindings.get(i);
            long meshId = meshBinding.meshId;
            NMLModel.Mesh mesh = meshMap.get(meshId);
            if (mesh == null) {
                retrieveMeshBindingMap.put(meshId, meshBinding);
            } else {
                model.setMesh(meshBinding.localId, mesh);
                newMeshMap.put(meshId, mesh);
            }
        }
        if (retrieveMeshBindingMap.size() > 0) {
            LongHashMap<NMLModel.Mesh> fetchedMeshMap = fetchMeshes(retrieveMeshBindingMap.keys());
            for (Iterator<LongHashMap.Entry<NMLModel.Mesh>> it = fetchedMeshMap.entrySetIterator(); it.hasNext();) {
                LongHashMap.Entry<NMLModel.Mesh> entry = it.next();
                long meshId = entry.getKey();
                NMLModel.Mesh mesh = entry.getValue();
                MeshBinding meshBinding = retrieveMeshBindingMap.get(meshId);
                if (meshBinding != null) {
                    model.setMesh(meshBinding.localId, mesh);
                    newMeshMap.put(meshId, mesh);
                }
            }
        }
    }

    /**
     * Queries only the level 0 row of each texture id; ids with no such row or an unparsable blob
     * are left out.
     */
    protected LongHashMap<NMLModel.Texture> fetchTextures(LongArrayList textureIds) {
        LongHashMap<NMLModel.Texture> newTextureMap = new LongHashMap<NMLModel.Texture>();
        for (int i = 0; i < textureIds.size(); i++) {
            long textureId = textureIds.get(i);
            Cursor c = db.rawQuery("SELECT id, nmltexture FROM Textures WHERE id=? AND level=?", new String[] { Long.toString(textureId), Integer.toString(0) });
            if (c.moveToFirst()) {
                try {
                    NMLPackage.Texture nmlTexture = NMLPackage.Texture.parseFrom(c.getBlob(1));
                    NMLModel.Texture texture = new NMLModel.Texture(textureId, nmlTexture);
                    newTextureMap.put(textureId, texture);
                } catch (InvalidProtocolBufferException e) {
                    Log.error("NMLModelDbLayer: Failed to load texture! " + e.getMessage());
                }
            }
            c.close();
        }
        return newTextureMap;
    }

    /**
     * Works like loadMeshes for textures: entries from the previous pass are reused, missing ones
     * are fetched in one batch, and every attached texture is recorded in newTextureMap.
     */
    protected void loadTextures(NMLModel model, LongHashMap<NMLModel.Texture> textureMap,
        LongHashMap<NMLModel.Texture> newTextureMap, List<TextureBinding> textureBindings) {
        LongHashMap<TextureBinding> retrieveTextureBindingMap = new LongHashMap<TextureBinding>();
        for (int i = 0; i < textureBindings.size(); i++) {
            TextureBinding textureBinding = textureBindings.get(i);
            long textureId = textureBinding.textureId;
            NMLModel.Texture texture = textureMap.get(textureId);
            if (texture == null) {
                retrieveTextureBindingMap.put(textureId, textureBinding);
            } else {
                model.setTexture(textureBinding.localId, texture);
                newTextureMap.put(textureId, texture);
            }
        }
        if (retrieveTextureBindingMap.size() > 0) {
            LongHashMap<NMLModel.Texture> fetchedTextureMap = fetchTextures(retrieveTextureBindingMap.keys());
            for (Iterator<LongHashMap.Entry<NMLModel.Texture>> it = fetchedTextureMap.entrySetIterator(); it.hasNext();) {
                LongHashMap.Entry<NMLModel.Texture> entry = it.next();
                long textureId = entry.getKey();
                NMLModel.Texture texture = entry.getValue();
                TextureBinding textureBinding = retrieveTextureBindingMap.get(textureId);
                if (textureBinding != null) {
                    model.setTexture(textureBinding.localId, texture);
                    newTextureMap.put(textureId, texture);
                }
            }
        }
    }

    /**
     * Transforms only the min and max corners of the box and sorts each axis, so the result is
     * [minX, minY, minZ, maxX, maxY, maxZ] even when the transform flips an axis.
     */
    private static double[] transformBounds(NMLPackage.Bounds3 bounds, double[] m) {
        double[] v = { bounds.getMin().getX(), bounds.getMin().getY(), bounds.getMin().getZ(), 1, bounds.getMax().getX(), bounds.getMax().getY(), bounds.getMax().getZ(), 1 };
        double[] corners = new double[8];
        Matrix.multiplyMV(corners, 0, m, 0, v, 0);
        Matrix.multiplyMV(corners, 4, m, 0, v, 4);
        double[] result = new double[6];
        for (int i = 0; i < 3; i++) {
            result[0 + i] = Math.min(corners[0 + i], corners[4 + i]);
            result[3 + i] = Math.max(corners[0 + i], corners[4 + i]);
        }
        return result;
    }

    /**
     * Bit 0, 1 and 2 of j choose min or max on x, y and z, so the eight values of j cover every
     * corner; for example, j = 5 (binary 101) gives (maxX, minY, maxZ). The output holds 24
     * doubles, xyz for each corner.
     */
    private static double[] transformCorners(NMLPackage.Bounds3 bounds, double[] m) {
        double[] vr = { 0, 0, 0, 1 };
        double[] v = new double[4];
        double[] corners = new double[8 * 3];
        for (int j = 0; j < 8; j++) {
            vr[0] = ((j >> 0) & 1) == 0 ? bounds.getMin().getX() : bounds.getMax().getX();
            vr[1] = ((j >> 1) & 1) == 0 ? bounds.getMin().getY() : bounds.getMax().getY();
            vr[2] = ((j >> 2) & 1) == 0 ? bounds.getMin().getZ() : bounds.getMax().getZ();
            Matrix.multiplyMV(v, 0, m, 0, vr, 0);
            corners[ j * 3 + 0] = v[0];
            corners[ j * 3 + 1] = v[1];
            corners[ j * 3 + 2] = v[2];
        }
        return corners;
    }

    /**
     * Projects the eight corners to normalized device coordinates and returns the larger side of
     * their 2D bounding rectangle. For example, corners spanning x -0.5..0.5 and y -0.2..0.3 give
     * max(1.0, 0.5) = 1.0, half the viewport width. Clamping w for corners near or behind the
     * camera keeps the sign and makes such nodes project large.
     */
    private static float computeScreenSize(double[] corners, double[] mvpMatrix) {
        double[] vr = { 0, 0, 0, 1 };
        double[] v = new double[4];
        float xMin = Float.MAX_VALUE;
        float xMax = -Float.MAX_VALUE;
        float yMin = Float.MAX_VALUE;
        float yMax = -Float.MAX_VALUE;
        for (int j = 0; j < 8; j++) {
            vr[0] = corners[ j * 3 + 0];
            vr[1] = corners[ j * 3 + 1];
            vr[2] = corners[ j * 3 + 2];
            Matrix.multiplyMV(v, 0, mvpMatrix, 0, vr, 0);
            if (v[3] < NEAR_PLANE_DISTANCE) {
                v[3] = NEAR_PLANE_DISTANCE;
            }
            float xSS = (float) (v[0] / v[3]);
            float ySS = (float) (v[1] / v[3]);
            xMin = Math.min(xMin, xSS);
            xMax = Math.max(xMax, xSS);
            yMin = Math.min(yMin, ySS);
            yMax = Math.max(yMax, ySS);
        }
        return Math.max(xMax - xMin, yMax - yMin);
    }

    /**
     * Puts the tree id in the upper 32 bits and adds the node index; for example, modelId 3 and
     * index 5 give 3 * 4294967296 + 5 = 12884901893.
     */
    protected static long encodeModelIdIndex(long modelId, int index) {
        return ((modelId << 32) + index);
    }
}
