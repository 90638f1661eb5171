package com.renvinor.renderers;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.renvinor.cache.CompressedMemoryCache;
import com.renvinor.cache.TextureMemoryCache;
import com.renvinor.components.Components;
import com.renvinor.components.MapPos;
import com.renvinor.components.Options;
import com.renvinor.components.Vector;
import com.renvinor.layers.Layers;
import com.renvinor.log.Log;
import com.renvinor.rasterlayers.RasterLayer;
import com.renvinor.rasterlayers.RasterLayer.TileDrawData;
import com.renvinor.tasks.CacheFetchTileTask;
import com.renvinor.tasks.CancelableThreadPoolExecutor;
import com.renvinor.utils.Const;
import com.renvinor.utils.Frustum;
import com.renvinor.utils.Matrix;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

/**
 * Background worker that recomputes which raster tiles are visible after a delay, fills each
 * layer's draw list (with ancestor/child fallbacks while loading) and queues fetch tasks. Runs at
 * minimum priority and starts itself from the constructor.
 */
public class RasterCullThread extends Thread {
  
  /**
   * Preload mode pulls the look-at point toward the camera by this factor, e.g. a focus 300 units
   * away becomes 100, widening the cull area.
   */
  private static final float PRELOAD_FRUSTUM_COEF = 3;
  
  /**
   * Fetch tasks go in at the highest priority so they run ahead of other pool work.
   */
  private static final int CACHE_FETCH_TASK_PRIORITY = Integer.MAX_VALUE;
  
  /**
   * A tile is split while its zoom-scaled distance (or clip w) stays under this; visible tiles
   * compare against sqrt(2) times it.
   */
  private static final float SUBDIVISION_THRESHOLD = 1000 * 1000;
  

  private final MapRenderer mapRenderer;
  
  private volatile boolean stop;
  private volatile boolean started;
  private final TexCoordsQuadTreeNode texBufs;
  private final TextureMemoryCache textureMemoryCache;
  private final CompressedMemoryCache compressedMemoryCache;
  private final CancelableThreadPoolExecutor rasterTaskPool;
  private final Components.RetrievingTileSet retrievingTiles;
  private final Layers layers;
  private final Options options;
  
  /**
   * Child types collected while climbing ancestors, deepest first; read in reverse to reach the
   * matching sub-rectangle of the parent texture.
   */
  private final ArrayList<Integer> texCoordNodeTypeBuffer = new ArrayList<Integer>();
  
  /**
   * Earliest time a cull is due; Long.MAX_VALUE means nothing is pending.
   */
  private volatile long cullTime = Long.MAX_VALUE;
  
  /* View state copy */
  private double[] modelviewMatrix;
  private float[] projectionMatrix;
  private double[] modelviewProjectionMatrix;
  private MapPos cameraPos;
  private Vector upVector;
  private MapPos focusPoint;
  private float tilt;
  private float aspect;
  private float bestZoom0Distance;
  private int zoomLevel;
  private Frustum frustumView;
  private Frustum frustumCull;
  private List<MapTileQuadTreeNode> visibleTiles;
  
  public RasterCullThread(MapRenderer mapRenderer, Components components, TexCoordsQuadTreeNode texCoordLevels) {
    this.mapRenderer = mapRenderer;
    texBufs = texCoordLevels;
    textureMemoryCache = components.textureMemoryCache;
    compressedMemoryCache = components.compressedMemoryCache;
    rasterTaskPool = components.rasterTaskPool;
    retrievingTiles = components.retrievingTiles;
    layers = components.layers;
    options = components.options;
    setPriority(MIN_PRIORITY);
    start();
  }
  
  public void startTasks() {
    synchronized (this) {
      started = true;
      notify();
    }
  }

  /**
   * True only when no cull is scheduled.
   */
  public boolean isEmptyTaskList() {
    synchronized (this) {
      return cullTime == Long.MAX_VALUE;
    }
  }

  /**
   * Add raster tile update task into the task list of this thread
   * @param layer raster layer requested to update
   * @param delay time to wait before actually updating tiles
   */
  public void addTask(RasterLayer layer, int delay) {
    // Tasks before startTasks are dropped. Several requests merge into the earliest deadline, so a
    // burst causes one cull.
    synchronized (this) {
      if (started) {
        cullTime = Math.min(cullTime, System.currentTimeMillis() + delay);
        notify();
      }
    }
  }
  
  @Override
  public void run() {
    while (!stop) {
      long now = System.currentTimeMillis();
      long nextEvent = 0;
      /* Check if there is task to be processed */
      synchronized (this) {
        // A due task is consumed here before the work, so requests arriving during the cull
        // schedule another pass instead of being lost.
        if (cullTime <= now) {
          cullTime = Long.MAX_VALUE;
        }
        else {
          nextEvent = cullTime;
        }
      }
      
      if (nextEvent != 0) {
        /* No task due yet, wait until the next one (or indefinitely if none) */
        synchronized (this) {
          // wait(0) waits without a timeout, until addTask, startTasks or exitThread notifies. A
          // request or stop that came after the check above was not waited for, so no wait then.
          long sleepTime = nextEvent == Long.MAX_VALUE ? 0 : nextEvent - now;          
          try {
            if (cullTime == nextEvent && !stop) {
              wait(sleepTime);
            }
          } catch (InterruptedException e) {
          }
        }
        // Loop back so the deadline is checked again; it may have moved earlier, or stop may be
        // set.
        continue;
      }

      updateViewState();
      updateFrustums();
      collectVisibleTiles();
      updateRasterTiles();
      mapRenderer.requestRenderView();
    }
  }
  
  public void exitThread() {
    synchronized (this) {
      stop = true;
      notify();
    }
  }
  
  public static MapTileQuadTreeNode findRendererTile(MapRenderer mapRenderer, Options options, MapPos pos, int zoomLevel) {
    // The lock is held only while copying state; the tile search runs outside it.
    mapRenderer.setGeneralLock(true);
    double[] mvp;
    MapPos cameraPos;
    float bestZoom0Distance;
    
    try {
      /* Get camera pos and other ordinary info */
      cameraPos = mapRenderer.getCameraPos();
      bestZoom0Distance = mapRenderer.getBestZoom0Distance();
      mvp = mapRenderer.getModelviewProjectionMatrix();
    } finally {
      mapRenderer.setGeneralLock(false);
    }
    
    /* Calculate maximum allowed zoom level */
    int maxZoom = (int) ((float) Math.log(cameraPos.z / bestZoom0Distance) / Const.LOG_E_05 + options.getTileZoomLevelBias() + 0.001f);
    
    // Descends from the root toward pos until the split test stops it or zoom reaches 24. A
    // negative zoomLevel uses the same rule as cullNode; otherwise it stops at that zoom.
    MapTileQuadTreeNode tile = new MapTileQuadTreeNode(0);
    while (tile.zoom < 24) {
      if (zoomLevel < 0) {
        if (!(Math.pow(2, tile.zoom - options.getTileZoomLevelBias()) * (tile.centerX * mvp[3] + tile.centerY * mvp[7] + mvp[15]) < Math.sqrt(2) * SUBDIVISION_THRESHOLD) || maxZoom <= tile.zoom) {
          break;
        }
      }
      else {
        if (zoomLevel <= tile.zoom) {
          break;
        }
      }
      tile = new MapTileQuadTreeNode(tile, tile.getChildFromPoint(pos));
    }
    return tile;
  }
  
  /**
   * Snapshots renderer state under its lock so a cull works on one consistent view.
   */
  private void updateViewState() {
    mapRenderer.setGeneralLock(true);
    try {
      /* Get view matrices, from those we can derive may things */
      modelviewMatrix = mapRenderer.getModelviewMatrix();
      projectionMatrix = mapRenderer.getProjectionMatrix();
      modelviewProjectionMatrix = mapRenderer.getModelviewProjectionMatrix();
      cameraPos = mapRenderer.getCameraPos();
      focusPoint = mapRenderer.getFocusPoint();
      upVector = mapRenderer.getUpVector();
      // Kept as the angle from vertical.
      tilt = 90.0f - mapRenderer.getTilt();
      aspect = mapRenderer.getAspectRatio();
      bestZoom0Distance = mapRenderer.getBestZoom0Distance();
    } finally {
      mapRenderer.setGeneralLock(false);
    }
    
    /* Get maximum allowed zoom level */
    zoomLevel = (int) ((float) Math.log(cameraPos.z / bestZoom0Distance) / Const.LOG_E_05 + options.getTileZoomLevelBias() + 0.001f);
  }

  /**
   * frustumView decides how tiles are split; frustumCull decides which are kept. With preloading
   * they differ, so nearby off-screen tiles also load.
   */
  private void updateFrustums() {
    /* For correct view set normal frustum */
    frustumView = new Frustum(projectionMatrix, modelviewMatrix);
    
    /* Calculate preloading frustum if necessary */
    if (!options.isPreloading()) {
      frustumCull = new Frustum(projectionMatrix, modelviewMatrix);
    }
    else {
      /* Get frustum dimensions */
      double nearPlane = mapRenderer.getNearPlane(cameraPos.z);
      double farPlane = mapRenderer.getFarPlane(cameraPos.z);
      double fTop = nearPlane * options.getHalfPreloadFOVTan();
      double fRight = fTop * aspect;
      
      /* Adjust the target location, moving it towards the camera */
      focusPoint = new MapPos(cameraPos.x + (focusPoint.x - cameraPos.x) / PRELOAD_FRUSTUM_COEF,
          cameraPos.y + (focusPoint.y - cameraPos.y) / PRELOAD_FRUSTUM_COEF,
          focusPoint.z);
      
      // Element 11 is -1 for the perspective divide; the rest is filled by frustumReinitializeM.
      projectionMatrix = new float[] {
          0.0f, 0.0f, 0.0f, 0.0f,
          0.0f, 0.0f, 0.0f, 0.0f,
          0.0f, 0.0f, 0.0f, -1.0f,
          0.0f, 0.0f, 0.0f, 0.0f
      };
      
      /* Set preloading matrices */
      modelviewMatrix = new double[16];
      // The target is taken at z = 0, on the map plane.
      Matrix.setLookAtM(modelviewMatrix, cameraPos.x, cameraPos.y, cameraPos.z, focusPoint.x, focusPoint.y, 0, upVector.x, upVector.y, upVector.z);
      Matrix.frustumReinitializeM(projectionMatrix, -fRight, fRight, -fTop, fTop, nearPlane, farPlane);    
    
      /* Create preloading frustum */
      frustumCull = new Frustum(projectionMatrix, modelviewMatrix);
    }
  }
  
  private void collectVisibleTiles() {
    /* Clear tile list to collect new visible tiles */
    visibleTiles = new LinkedList<MapTileQuadTreeNode>();
    
    /* Iterate over all tiles */
    boolean horizontalOffsets = options.isSeamlessHorizontalPan();
    // With seamless panning, the world copies on the left and right are culled as well.
    cullNode(new MapTileQuadTreeNode(0));
    if (horizontalOffsets) {
      cullNode(new MapTileQuadTreeNode(-1));
      cullNode(new MapTileQuadTreeNode(1));
    }
  }
  
  /**
   * Leaves with their children created get added to visibleTiles, sorted by distance. Nodes
   * outside the cull frustum or deeper than 24 are skipped.
   */
  private void cullNode(MapTileQuadTreeNode node) {
    if (node.zoom > 24) {
      return;
    }
    
    /* Check if the tile is inside culling the frustum */
    if (!frustumCull.circleIntersects(node.centerX, node.centerY, node.radius) || !frustumCull.squareIntersects(node.minX, node.minY, node.maxX, node.maxY)) {
      return;
    }
    
    /* Decide whether to split the node and check whether the zoom level is reached */
    boolean zoomReached;
    double zoomScale = Math.pow(2, node.zoom - options.getTileZoomLevelBias());
    // Off-screen preloaded tiles have no useful clip w, so ground distance to the camera is used.
    if (!frustumView.squareIntersects(node.minX, node.minY, node.maxX, node.maxY)) {
      /* Use distance from camera position */
      double dx = node.centerX - cameraPos.x;
      double dy = node.centerY - cameraPos.y;
      zoomReached = zoomScale * Math.sqrt(dx * dx + dy * dy) < SUBDIVISION_THRESHOLD;
    }
    else {
      /* For actually visible tiles use w-component of transformed coords */
      zoomReached = zoomScale * (node.centerX * modelviewProjectionMatrix[3] + node.centerY * modelviewProjectionMatrix[7] + modelviewProjectionMatrix[15]) < Math.sqrt(2) * SUBDIVISION_THRESHOLD;
    }
    // Children are created even for leaves: addChildTiles reads them for fallback textures.
    node.topLeft = new MapTileQuadTreeNode(node, 0);
    node.topRight = new MapTileQuadTreeNode(node, 1);
    node.bottomRight = new MapTileQuadTreeNode(node, 2);
    node.bottomLeft = new MapTileQuadTreeNode(node, 3);
    // Stops when the tile is fine enough for its distance, or the zoom cap is reached.
    if (!zoomReached || zoomLevel <= node.zoom) {
      /* Zoom level reached, add to visible tiles list */
      double dx = node.centerX - cameraPos.x;
      double dy = node.centerY - cameraPos.y;
      float distance = (float) Math.sqrt(dx * dx + dy * dy);
      insertVisibleTile(node, distance);
    }
    else { 
      /* Not yet there, traverse children */
      cullNode(node.topLeft);
      cullNode(node.topRight);
      cullNode(node.bottomRight);
      cullNode(node.bottomLeft);
    }
  }

  /**
   * Keeps visibleTiles sorted by ground distance, nearest first, so nearer tiles are queued first.
   * Equal distances keep their insert order.
   */
  private void insertVisibleTile(MapTileQuadTreeNode tile, float distance) {
    tile.distance = distance;
    int i = 0;
    ListIterator<MapTileQuadTreeNode> it = visibleTiles.listIterator();
    // Inserts before the first farther tile; i flags that the insert happened.
    while (it.hasNext() && i == 0) {
      if (it.next().distance > distance) {
        it.previous();
        it.add(tile);
        i = 1;
      }
    }
    if (i == 0) {
      visibleTiles.add(tile);
    }
  }

  private void updateRasterTiles() {
    /* Mark all queued raster tasks as cancelled */
    rasterTaskPool.cancelAll();

    /* Get list of visible tiles on all layers */
    List<RasterLayer> layerList = layers.getRasterLayers();
    List<List<TileDrawData>> layerRenderList = new ArrayList<List<TileDrawData>>();
    
    for (int i = 0; i < layerList.size(); i++) {
      layerRenderList.add(new LinkedList<TileDrawData>());
    }
    
    /* Iterate over all visible tiles and add them into texture update queue */
    for (MapTileQuadTreeNode tile : visibleTiles) {
      // layerIndex counts every layer so each layer matches its slot in layerRenderList, including
      // hidden layers.
      int layerIndex = 0;
      for (RasterLayer layer : layerList) {
        /* We do not fetch tiles from invisible layers */
        if (!layer.isVisible()) {
          layerIndex++;
          continue;
        }

        /* Check if texture is located in memory cache and add it to raster layer */
        List<TileDrawData> renderList = layerRenderList.get(layerIndex);
        // Offsetting the per-layer ID keeps tiles of different layers distinct in the shared
        // caches.
        long tileId = layer.getTileIdOffset() + tile.id;
          int layerId = layer.getId();
          boolean tileFound = textureMemoryCache.get(tileId) != 0;
          if (tileFound) {
            renderList.add(new TileDrawData(tile.minX, tile.minY, tile.maxX, tile.maxY, tileId, texBufs.texBuf));
          }
          else {
            /* Search for parent tiles to enable 'incremental' reveal */
            /* If something was found stop here */
            long offset = layer.getTileIdOffset();
            texCoordNodeTypeBuffer.clear();
            // While a tile loads, a loaded ancestor up to four levels up is drawn; failing that,
            // any loaded children; failing that, the tile's own (absent) id.
            if (!addAncestorTiles(tile, tile, 5, layerId, offset, renderList)) {
              if (!addChildTiles(tile, layerId, offset, renderList)) {
                renderList.add(new TileDrawData(tile.minX, tile.minY, tile.maxX, tile.maxY, tileId, texBufs.texBuf));
              }
            }
            
            /* Check if tile is located in compressed memory cache to avoid unnecessary task execution */
            byte[] compressedData = compressedMemoryCache.get(tileId);
            // A compressed hit is decoded at once, so no fetch task is needed.
            if (compressedData != null) {
              /* Loaded from compressed memory cache - decode and store in OpenGL texture cache */
              Bitmap bitmap;
              {
	              BitmapFactory.Options o = new BitmapFactory.Options();
	              // Decodes at stored pixel size, without density scaling.
	              o.inScaled = false;
	              bitmap = BitmapFactory.decodeByteArray(compressedData, 0, compressedData.length, o);
              }
              if (bitmap == null) {
                Log.error("RasterCullTask: Failed to decode a compressed image.");
                // Undecodable data is dropped so a later pass can fetch the tile again.
                compressedMemoryCache.remove(tileId);
              }
              else {
                textureMemoryCache.add(tileId, bitmap);
              }
            }
            else if (!retrievingTiles.contains(tileId)) {
              /* Check if we already have task for such tile and do not add it again */
              /* Create and execute new texture load task */
              synchronized (layer) {
                if (layer.getComponents() != null) {
                  layer.getComponents().rasterTaskPool.execute(new CacheFetchTileTask(tile, layer), CACHE_FETCH_TASK_PRIORITY);
                }
              }
            }
          }
        layerIndex++;
      }
    }
    
    /* Clear parent references of visible tiles */
    for (MapTileQuadTreeNode tile : visibleTiles) {
      // Parent links are cut once fallbacks are resolved, releasing the previous tree levels.
      tile.parent = null;
    }
    
    /* Set the list of visible tiles for each raster provider */
    int i = 0;
    for (RasterLayer layer : layerList) {
      if (layer.isVisible()) {
        layer.setVisibleTiles(layerRenderList.get(i));
      }
      i++;
    }
  }
  
  /**
   * Climbs up to depth-1 levels and adds the first loaded ancestor's texture. It uses texture
   * coordinates for the part that covers origTile, built from tile.nodeType plus the buffered
   * lower types.
   */
  private boolean addAncestorTiles(MapTileQuadTreeNode origTile, MapTileQuadTreeNode tile, int depth, int layerId, long offset, List<TileDrawData> renderList) {
    boolean foundAncestor = false;

    MapTileQuadTreeNode parent = tile.parent;
    if (parent != null && depth > 1) {     
      long parentTileId = offset + parent.id;
      boolean parentLoaded = textureMemoryCache.getWithoutMod(parentTileId) != 0;
      if (parentLoaded) {
        TexCoordsQuadTreeNode texNode = texBufs.getChild(tile.nodeType);
        for (int i = texCoordNodeTypeBuffer.size() - 1; i >= 0; i--) {
          texNode = texNode.getChild(texCoordNodeTypeBuffer.get(i));
        }
        renderList.add(new TileDrawData(origTile.minX, origTile.minY, origTile.maxX, origTile.maxY, parentTileId, texNode.texBuf));
        return true;
      }
      
      texCoordNodeTypeBuffer.add(tile.nodeType);
      foundAncestor = addAncestorTiles(origTile, parent, depth - 1, layerId, offset, renderList);
    }
   
    return foundAncestor;
  }

  /**
   * Adds every loaded child with full texture coordinates; true if at least one was found.
   */
  private boolean addChildTiles(MapTileQuadTreeNode tile, int layerId, long offset, List<TileDrawData> renderList) {
    int oldSize = renderList.size();
    
    long tileId = offset + tile.topLeft.id;
    boolean tileFound = textureMemoryCache.getWithoutMod(tileId) != 0;
    if (tileFound) {
      renderList.add(new TileDrawData(tile.topLeft.minX, tile.topLeft.minY, tile.topLeft.maxX, tile.topLeft.maxY, tileId, texBufs.texBuf));
    }
    tileId = offset + tile.topRight.id;
    tileFound = textureMemoryCache.getWithoutMod(tileId) != 0;
    if (tileFound) {
      renderList.add(new TileDrawData(tile.topRight.minX, tile.topRight.minY, tile.topRight.maxX, tile.topRight.maxY, tileId, texBufs.texBuf));
    }
    tileId = offset + tile.bottomRight.id;
    tileFound = textureMemoryCache.getWithoutMod(tileId) != 0;
    if (tileFound) {
      renderList.add(new TileDrawData(tile.bottomRight.minX, tile.bottomRight.minY, tile.bottomRight.maxX, tile.bottomRight.maxY, tileId, texBufs.texBuf));
    }
    tileId = offset + tile.bottomLeft.id;
    tileFound = textureMemoryCache.getWithoutMod(tileId) != 0;
    if (tileFound) {
      renderList.add(new TileDrawData(tile.bottomLeft.minX, tile.bottomLeft.minY, tile.bottomLeft.maxX, tile.bottomLeft.maxY, tileId, texBufs.texBuf));
    }
    
    return renderList.size() > oldSize;
  }
}
