package com.renvinor.rasterlayers;

import com.renvinor.components.Bounds;
import com.renvinor.components.Color;
import com.renvinor.components.Components;
import com.renvinor.components.MapTile;
import com.renvinor.layers.Layer;
import com.renvinor.projections.Projection;
import com.renvinor.utils.Const;

import java.nio.FloatBuffer;
import java.util.List;

/**
 * An abstract layer class for tiled raster data.
 */
public abstract class RasterLayer extends Layer {
  protected final int minZoom;
  protected final int maxZoom;
  protected Color tileColor;
  protected boolean tileFading;
  protected int fetchPriority;
  protected final int id;
  protected final long tileIdOffset;
  protected String location;
  protected Bounds bounds;
  /**
   * Volatile and synchronized accessors let the renderer thread read the list the fetching side
   * replaces; the list is swapped whole, not edited in place.
   */
  protected volatile List<TileDrawData> visibleTiles;

  protected RasterLayer(Projection projection, int minZoom, int maxZoom, int id, String location) {
    super(projection);
    this.minZoom = minZoom;
    this.maxZoom = maxZoom;
    this.tileColor = new Color(0xFFFFFFFF);
    this.tileFading = true;
    this.fetchPriority = 0;
    this.id = id;
    // Const.TILE_ID_OFFSET is a long, so the product is taken in long and each layer id gets its
    // own range of tile ids.
    this.tileIdOffset = id * Const.TILE_ID_OFFSET;
    this.location = location;
  }

  /**
   * Return the minimum available zoom level for this layer as an integer.
   *
   * @return The minimum zoom level.
   */
  public int getMinZoom() {
    return minZoom;
  }

  /**
   * Return the maximum available zoom level for this layer as an integer.
   *
   * @return The maximum zoom level.
   */
  public int getMaxZoom() {
    return maxZoom;
  }

  /**
   * Return tile color filter.
   * 
   * @return tile color filter, white by default
   */
  public Color getTileColor() {
    return tileColor;
  }

  /**
   * Set tile color filter.
   * 
   * @param color
   *          tile color filter to set
   */
  public void setTileColor(Color color) {
    // Redraw is requested only once the layer is attached to components; before that the color is
    // just stored for later.
    this.tileColor = color;
    Components components = getComponents();
    if (components != null) {
      components.mapRenderers.getMapRenderer().requestRenderView();
    }
  }

  /**
   * Is fading effect on tiles enabled?
   * 
   * @return true if fading if enabled
   */
  public boolean isTileFading() {
    return tileFading;
  }

  /**
   * Enable/disable tile fading effect.
   * 
   * @param tileFading
   *          If true, then enables tile fading
   */
  public void setTileFading(boolean tileFading) {
    // No redraw is requested here, so the change shows on the next frame drawn for another reason.
    this.tileFading = tileFading;
  }

  /**
   * Return tile fetch priority.
   * 
   * @return tile fetch priority
   */
  public int getFetchPriority() {
    return fetchPriority;
  }

  /**
   * Set tile fetch priority.
   * 
   * @param fetchPriority
   *          tile fetch priority
   */
  public void setFetchPriority(int fetchPriority) {
    // Affects only tasks submitted after this call; already queued tasks keep their priority.
    this.fetchPriority = fetchPriority;
  }

  /**
   * Return layer id.
   * 
   * @return id layer id
   */
  public int getId() {
    return id;
  }

  /**
   * Return tile id offset for tiles of this layer (layer id multiplied by the common tile id offset).
   * 
   * @return tileidoffset offset for tile ids
   */
  public long getTileIdOffset() {
    return tileIdOffset;
  }

  public synchronized List<TileDrawData> getVisibleTiles() {
    return visibleTiles;
  }

  /**
   * Replacing the visible list triggers a redraw so the new tiles appear without waiting for
   * another event.
   */
  public synchronized void setVisibleTiles(List<TileDrawData> visibleTiles) {
    this.visibleTiles = visibleTiles;
    Components components = getComponents();
    if (components != null) {
      components.mapRenderers.getMapRenderer().requestRenderView();
    }
  }

  /**
   * Submit the raster data request task for execution, tasks priority depends on layer fetch priority.
   *
   * @param task
   *          a task to execute
   */
  protected void executeFetchTask(Runnable task) {
    // Without components the task is dropped silently and the tile is not fetched.
    Components components = getComponents();
    if (components != null) {
      components.rasterTaskPool.execute(task, fetchPriority);
    }
  }

  /**
   * Asynchronously load the raster data for a tile.
   * 
   * @param tile
   *          The tile to load.
   */
  public abstract void fetchTile(MapTile tile);

  /** @exclude */
  @Override
  public abstract void flush();

  /**
   * Immutable snapshot of one tile's quad in internal coordinates plus its texture coordinates,
   * shared with the render thread.
   */
  public static class TileDrawData {
    /**
     * X starting point in internal coordinates for the tile.
     */
    public final float minX;

    /**
     * Y starting point in internal coordinates for the tile.
     */
    public final float minY;

    /**
     * X end point in internal coordinates for the tile.
     */
    public final float maxX;

    /**
     * Y end point in internal coordinates for the tile.
     */
    public final float maxY;

    /**
     * Tile id together with the layer's tile id offset.
     */
    public final long fullTileId;

    /**
     * Texture buffer with UV coordinates for the tile.
     */
    public final FloatBuffer texBuf;

    public TileDrawData(float minX, float minY, float maxX, float maxY, long fullTileId,
        FloatBuffer texBuf) {
      this.minX = minX;
      this.minY = minY;
      this.maxX = maxX;
      this.maxY = maxY;
      this.fullTileId = fullTileId;
      this.texBuf = texBuf;
    }
  }
}
