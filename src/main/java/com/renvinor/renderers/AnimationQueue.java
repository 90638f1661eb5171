/*
 * Runs timed camera animations (pan, rotate, zoom and tilt) against a MapRenderer. Each animation
 * reads its start from the renderer's getters when it is built, and it writes eased values back
 * through the renderer's update methods. add queues an animation and replaces any queued one of
 * the same type with a fresh one that starts from the current state. update is meant to run once
 * per frame: it applies each queued animation at its eased progress, drops finished ones and asks
 * for another render while any remain. flush jumps every animation to its end value, and all queue
 * access is synchronized on the instance.
 */
package com.renvinor.renderers;

import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;

import com.renvinor.components.MapPos;
import com.renvinor.components.Vector;
import com.renvinor.log.Log;

import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

/**
 * A convenience class to handle time-based map animations.
 */
public class AnimationQueue {
  public static final int PAN_ANIMATION = 0;
  public static final int ROTATE_ANIMATION = 1;
  public static final int ZOOM_ANIMATION = 2;
  public static final int TILT_ANIMATION = 3;

  public class Animation {
    public final int type;
    public final long startTime;
    public final long endTime;
    public final float startValue;
    public final float endValue;
    public final MapPos startPos;
    public final MapPos endPos;

    public Animation(int type, int duration, float value) {
      float startValue = 0;

      switch (type) {
      case ROTATE_ANIMATION:
        startValue = mapRenderer.getRotation();
        // Takes the shorter way round. From 350 to 10 the gap of 340 exceeds 180 and the target is
        // smaller, so the start becomes -10 and the animation turns 20 degrees instead of 340.
        if (Math.abs(value - startValue) > 180.0f) {
          if (value > startValue) {
            startValue += 360.0f;
          } else {
            startValue -= 360.0f;
          }
        }
        break;
      case ZOOM_ANIMATION:
        startValue = mapRenderer.getZoom();
        break;
      case TILT_ANIMATION:
        startValue = mapRenderer.getTilt();
        break;
      // Unsupported types keep a start of 0, and apply ignores them.
      default:
        Log.debug("AnimationQueue: unsupported animation type " + type);
        break;
      }

      this.type = type;
      startTime = System.currentTimeMillis();
      endTime = startTime + duration;
      this.startValue = startValue;
      endValue = value;
      startPos = null;
      endPos = null;
    }

    public Animation(int type, int duration, MapPos pos) {
      MapPos startPos = null;
      switch (type) {
      case PAN_ANIMATION:
        startPos = mapRenderer.getFocusPoint();
        break;
      default:
        Log.debug("AnimationQueue: unsupported animation type " + type);
        // For unsupported types the start equals the target, so interpolation gives a constant
        // position.
        startPos = pos;
        break;
      }

      this.type = type;
      startTime = System.currentTimeMillis();
      endTime = startTime + duration;
      startValue = 0.0f;
      endValue = 0.0f;
      this.startPos = startPos;
      endPos = pos;
    }

    /**
     * Linear in pos: 0 gives startValue and 1 gives endValue. Easing is applied by the caller
     * before this point.
     */
    public float interpolateValue(float pos) {
      return startValue + (endValue - startValue) * pos;
    }

    /**
     * z is interpolated too, but apply uses only x and y.
     */
    public MapPos interpolatePos(float pos) {
      return new MapPos(startPos.x + (endPos.x - startPos.x) * pos,
          startPos.y + (endPos.y - startPos.y) * pos, startPos.z + (endPos.z - startPos.z) * pos);
    }

    public void apply(float pos) {
      switch (type) {
      case PAN_ANIMATION: {
        MapPos interPos = interpolatePos(pos);
        mapRenderer.updateFocusPoint(interPos.x, interPos.y);
        break;
      }
      case ROTATE_ANIMATION:
        mapRenderer.updateRotation(interpolateValue(pos));
        break;
      case ZOOM_ANIMATION:
        mapRenderer.updateZoom(interpolateValue(pos));
        break;
      case TILT_ANIMATION:
        mapRenderer.updateTilt(interpolateValue(pos));
        break;
      default:
        break;
      }
    }
  }

  private final MapRenderer mapRenderer;
  private final List<Animation> queue = new LinkedList<>();
  private final Interpolator interpolator = new AccelerateDecelerateInterpolator();

  public AnimationQueue(MapRenderer mapRenderer) {
    this.mapRenderer = mapRenderer;
  }

  public synchronized void add(int type, int duration, float value) {
    Animation next = new Animation(type, duration, value);
    ListIterator<Animation> it = queue.listIterator();

    // Replace queued animations of the same type
    while (it.hasNext()) {
      Animation curr = it.next();

      if (type != curr.type) {
        continue;
      }

      // Speed of the new animation
      float speed = (next.endValue - next.startValue) / duration;

      // Time to go in new animation
      // Computed using value difference to new end-position
      int newDuration = valueDiffTime(speed, next.startValue, value, duration);

      // Replace the current animation
      next = new Animation(type, newDuration, value);
      // Removing the old entry leaves only one animation per type, so two animations never write
      // the same property.
      it.remove();
    }

    queue.add(next);
    mapRenderer.requestRenderView();
  }

  public synchronized void add(int type, int duration, MapPos pos) {
    Animation next = new Animation(type, duration, pos);
    ListIterator<Animation> it = queue.listIterator();

    // Replace queued animations of the same type
    while (it.hasNext()) {
      Animation curr = it.next();

      if (type != curr.type) {
        continue;
      }

      // Speed of the new animation
      Vector nextDiff = new Vector(next.endPos.x - next.startPos.x, next.endPos.y
          - next.startPos.y, 0);
      // Plane distance per millisecond. z plays no part.
      float speed = (float) nextDiff.getLength2D() / duration;
      // Time to go in the new animation (compute using position difference to
      // the new end position)
      Vector diff = new Vector(pos.x - next.startPos.x, pos.y - next.startPos.y, 0.0f);
      // The distance from next.startPos to pos equals nextDiff's length, so the new duration stays
      // near the requested one unless the focus is already at pos.
      int newDuration = valueDiffTime(speed, 0, (float) diff.getLength2D(), duration);

      // Replace the current animation
      next = new Animation(type, newDuration, pos);
      it.remove();
    }

    queue.add(next);
    mapRenderer.requestRenderView();
  }

  /**
   * Entries are dropped without applying their end values, so the property stays where the last
   * frame left it.
   */
  public synchronized void remove(int type) {
    ListIterator<Animation> it = queue.listIterator();

    // Remove all animations of the given type
    while (it.hasNext()) {
      Animation curr = it.next();

      if (type != curr.type) {
        continue;
      }

      it.remove();
    }
  }

  public synchronized void update() {
    // Apply current animations
    long time = System.currentTimeMillis();
    ListIterator<Animation> it = queue.listIterator();
    while (it.hasNext()) {
      Animation curr = it.next();

      // Elapsed fraction of the duration, e.g. 100 ms into a 400 ms animation gives 0.25. It is
      // clamped at 1 before easing.
      float pos = (float) (time - curr.startTime) / (curr.endTime - curr.startTime);
      curr.apply(interpolator.getInterpolation(Math.min(1.0f, pos)));

      // The test runs after apply, so the last frame is always drawn at full progress before
      // removal. Because the test is strict, a frame at exactly endTime keeps the entry for one
      // more update.
      if (time > curr.endTime) {
        // Animation has ended, remove it
        it.remove();
      }
    }

    if (!queue.isEmpty()) {
      // Not empty yet, draw again
      mapRenderer.requestRenderView();
    }
  }

  /**
   * Divides distance by speed, truncates, and clamps the result to between 1 and twice the
   * duration. Speed 0.004 with distance 3 gives 750, which fits inside 1 to 1000. Infinite results
   * clamp to the upper bound, and NaN results clamp to 1.
   */
  private static int valueDiffTime(float speed, float startValue, float endValue, int duration) {
    int diffTime = (int) ((endValue - startValue) / speed);
    int minDiffTime = 1;
    int maxDiffTime = duration * 2;

    return Math.max(minDiffTime, Math.min(maxDiffTime, diffTime));
  }

  public synchronized void flush() {
    // Apply all animations until end
    ListIterator<Animation> it = queue.listIterator();
    while (it.hasNext()) {
      Animation curr = it.next();
      // Sets each property to its end value at once. Unlike add, it requests no render.
      curr.apply(1.0f);
      it.remove();
    }
  }
}
