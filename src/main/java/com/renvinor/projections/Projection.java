package com.renvinor.projections;

import com.jhlabs.map.Point2D;
import com.jhlabs.map.proj.ProjectionFactory;
import com.renvinor.components.Bounds;
import com.renvinor.components.MapPos;

/**
 * An abstract projection class that handles coordinate transformations.
 */
public abstract class Projection {
  private final com.jhlabs.map.proj.Projection proj4Projection;
  private final Bounds bounds;
  private double offsetX;
  private double offsetY;
  private double scaleX;
  private double scaleY;

  public Projection(final String projectionString, final Bounds bounds) {
    this.proj4Projection = ProjectionFactory.getNamedPROJ4CoordinateSystem(projectionString);
    this.bounds = bounds;
    computeInternalFrame(bounds);
  }

  public Projection(final String[] projectionParameters, final Bounds bounds) {
    this.proj4Projection = ProjectionFactory.fromPROJ4Specification(projectionParameters);
    this.bounds = bounds;
    computeInternalFrame(bounds);
  }

  /**
   * For bounds left=-100, right=100, bottom=0, top=50: offsetX=0, offsetY=-25, scaleX=5000,
   * scaleY=20000. Zero-width or zero-height bounds give an infinite scale.
   */
  private void computeInternalFrame(Bounds bounds) {
    double rangeX = bounds.right - bounds.left;
    double rangeY = bounds.top - bounds.bottom;

    // Offset is the negated centre, so adding it to a projected coordinate gives the coordinate
    // relative to the bounds centre.
    offsetX = -bounds.left - rangeX / 2.0;
    offsetY = -bounds.bottom - rangeY / 2.0;

    scaleX = 1E06 / rangeX;
    scaleY = 1E06 / rangeY;
  }

  public abstract String name();

  /**
   * Get the projection bounds.
   *
   * @return the projection bounds.
   */
  public Bounds getBounds() {
    return bounds;
  }

  /**
   * Convert from WGS84 longitude/latitude to projected units.
   *
   * @return the converted projected coordinates.
   */
  public MapPos fromWgs84(double lon, double lat) {
    Point2D.Double lonLat = new Point2D.Double(lon, lat);
    Point2D.Double result = new Point2D.Double();

    proj4Projection.transform(lonLat, result);

    return new MapPos(result.x, result.y);
  }

  /**
   * Convert from projected units to WGS84 longitude/latitude.
   *
   * @return the converted longitude/latitude.
   */
  public MapPos toWgs84(double x, double y) {
    Point2D.Double src = new Point2D.Double(x, y);
    Point2D.Double result = new Point2D.Double();

    proj4Projection.inverseTransform(src, result);

    return new MapPos(result.x, result.y);
  }

  /**
   * Convert from internal units to projected units.
   * 
   * @return the converted projected coordinates.
   */
  public MapPos fromInternal(double x, double y) {
    // Exact inverse of toInternal: divide by the scale first, then subtract the offset.
    return new MapPos(x / scaleX - offsetX, y / scaleY - offsetY);
  }

  /**
   * Convert from projected units to internal units.
   * 
   * @return the converted internal coordinates.
   */
  public MapPos toInternal(double x, double y) {
    // With the frame above, projected x=100 maps to (0+100)*5000 = 500000, the right edge.
    return new MapPos((offsetX + x) * scaleX, (offsetY + y) * scaleY);
  }

  /**
   * Calculate local scale factor for given point on projected surface, as the inverse cosine of the point's latitude.
   *
   * @param x
   *          The x coordinate of the point in projected units.
   * @param y
   *          The y coordinate of the point in projected units.
   * @return the calculated local scale factor.
   */
  public float pointScale(double x, double y) {
    Point2D.Double src = new Point2D.Double(x, y);
    Point2D.Double dst = new Point2D.Double();

    proj4Projection.inverseTransform(src, dst);

    // The inverse transform gives latitude in degrees in y. Near the poles the cosine approaches
    // zero, so the factor grows without limit.
    double latRad = Math.toRadians(dst.y);
    return (float) (1.0 / Math.cos(latRad));
  }

  /**
   * Calculate internal transformation matrix for given point on projected surface. The returned matrix takes into
   * account projection deformation and internal scale transformation.
   *
   * @param x
   *          The x coordinate of the point in projected units.
   * @param y
   *          The y coordinate of the point in projected units.
   * @param elevation
   *          The elevation of the point.
   * @return the internal transformation matrix.
   */
  public double[] internalTransformationMatrix(double x, double y, double elevation) {
    float pointScale = pointScale(x, y);
    // The smaller axis scale is used for elevation so height is never stretched more than either
    // ground axis.
    double elevationScale = Math.min(scaleX, scaleY);
    return new double[] {
        // @formatter:off
        pointScale * scaleX, 0, 0, 0,
        0, pointScale * scaleY, 0, 0,
        0, 0, pointScale * elevationScale, 0,
        (offsetX + x) * scaleX, (offsetY + y) * scaleY, elevationScale * elevation, 1,
        // @formatter:on
    };
  }
}
