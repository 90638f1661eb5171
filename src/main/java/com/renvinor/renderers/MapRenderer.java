/*
 * Declares the map's GLSurfaceView.Renderer. It covers camera control, conversion between screen,
 * world and tile coordinates, vector element selection and screen capture. Camera properties come
 * as set methods that take a duration, update methods without one, and getters. AnimationQueue
 * reads the getters to start an animation and then calls the update methods on each frame.
 */
package com.renvinor.renderers;

import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;

import com.renvinor.components.CameraState;
import com.renvinor.components.MapPos;
import com.renvinor.components.MapTile;
import com.renvinor.components.MutableMapPos;
import com.renvinor.components.Vector;
import com.renvinor.geometry.VectorElement;
import com.renvinor.layers.Layer;

// Interface for the center of all rendering inside the map.
public interface MapRenderer extends GLSurfaceView.Renderer {
  public void setView(GLSurfaceView view);

  public GLSurfaceView getView();

  public boolean onTouchEvent(MotionEvent event);

  public void vectorElementsChanged();

  public void setLookAtParams(double x, double y, double zoom, double rotate, double tilt,
      boolean hResetTime, boolean hForceTilt, boolean hForceZoom);

  public void setLookAtParams(double x, double y, double zoom, double rotate, double tilt,
      double vX, double vY, double vZ, boolean hReset, boolean hZoomFirst, boolean hForceTilt);

  public void setSkyBitmap(Bitmap skybitmap);

  public Bitmap getScreenCapture();

  public void setViewDistance(float viewDistance);

  public void setZoom(float zoom, int duration);

  /**
   * AnimationQueue passes the eased zoom here on each frame of a zoom animation, and getZoom
   * supplies that animation's start.
   */
  public void updateZoom(float zoom);

  public void setFocusPoint(double x, double y, int duration);

  /**
   * Pan animations pass only x and y here, so the interpolated z is dropped.
   */
  public void updateFocusPoint(double x, double y);

  public void setRotation(float rotation, int duration);

  /**
   * AnimationQueue may shift its start by a full turn to go the short way, so the value passed can
   * differ by 360 from what getRotation returned.
   */
  public void updateRotation(float rotation);

  public void setTilt(float tilt, int duration);

  public void updateTilt(float tilt);

  public void setGeneralLock(boolean generalLock);

  public void zoom(float rate, int duration);

  public void rotate(float rate, int duration);

  public void tilt(float rate, int duration);

  public void onStartMapping();

  public void onStopMapping();

  public void setBackgroundPlaneBitmap(Bitmap backgroundPlaneBitmap);

  public void startKineticPanning();

  public void stopKineticPanning();

  public void startKineticRotation();

  public void stopKineticRotation();

  public void setBackgroundImageBitmap(Bitmap backgroundImageBitmap);

  public void frustumChanged();

  public MapPos worldToScreen(double x, double y, double z);

  public void requestScreenCapture();

  public MapPos screenToWorld(double x, double y);

  public MapPos screenToWorld(double x, double y, float zCoord);

  public void horizontalTeleport(boolean leftSide);

  public MapPos getCameraPos();

  public float getNearPlane(double groundDist);

  public float getFarPlane(double groundDist);

  public void click(float screenX, float screenY);

  public void longClick(float screenX, float screenY);

  /**
   * AnimationQueue calls this after queuing an animation and while animations remain. RasterLayer
   * calls it when its tile color or visible tiles change.
   */
  public void requestRenderView();

  public void selectVectorElement(VectorElement vectorElement);

  public VectorElement getSelectedVectorElement();

  public void deselectVectorElement();

  public float getRotation();

  public float getTilt();

  public float getZoom();

  public CameraState getCameraState();

  /**
   * Supplies the start position of pan animations.
   */
  public MapPos getFocusPoint();

  public MapPos mapTileToWorld(MapTile mapTile, MapPos mapPos);

  public MapTile worldToMapTile(double x, double y, int zoom, MutableMapPos internalCoord);

  public double[] getModelviewProjectionMatrix();

  public double[] getModelviewMatrix();

  public float[] getProjectionMatrix();

  public float getAspectRatio();

  public Vector getUpVector();

  public float getBestZoom0Distance();

  public void layerChanged(Layer layer);
}
