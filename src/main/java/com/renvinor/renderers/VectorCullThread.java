package com.renvinor.renderers;

import com.renvinor.components.CameraState;
import com.renvinor.components.Components;
import com.renvinor.components.Envelope;
import com.renvinor.components.MapPos;
import com.renvinor.components.MutableMapPos;
import com.renvinor.components.MutableVector;
import com.renvinor.components.Options;
import com.renvinor.components.Vector;
import com.renvinor.tasks.CancelableThreadPoolExecutor;
import com.renvinor.utils.Const;
import com.renvinor.vectorlayers.VectorLayer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Background thread that computes the visible elements of vector layers for the current camera frustum.
 */
public class VectorCullThread extends Thread {
    /** Pending culling task for a layer with the time it becomes due */
    private static class LayerTask {
        final VectorLayer<?> layer;
        /**
         * At most one task per layer; dueTime can only move earlier.
         */
        long dueTime;

        LayerTask(final VectorLayer<?> layer, final long dueTime) {
            this.layer = layer;
            this.dueTime = dueTime;
        }
    }

    /* Final fields */
    private final MapRenderer mapRenderer;
    private final CancelableThreadPoolExecutor vectorTaskPool;
    private final Options options;

    /* Intermediate variables used to cache the camera state */
    private CameraState camera;
    private MapPos focusPoint;
    private Vector upVector;
    private MapPos cameraPos;
    private double far;
    private float aspect;

    /* Fields used for frustum generation */
    private MutableVector dirVector = new MutableVector();
    private MutableVector newUpVector = new MutableVector();
    private MutableVector rightVector = new MutableVector();
    private MutableMapPos bottomLeft = new MutableMapPos();
    private MutableMapPos topRight = new MutableMapPos();
    private MutableMapPos farCenter = new MutableMapPos();
    private MutableMapPos farCorner = new MutableMapPos();

    /* Linked list of pending layer tasks */
    private List<LayerTask> layerTasks = new LinkedList<LayerTask>();

    /* Internal state */
    private volatile boolean stop;
    private volatile boolean started;

    /** Frustum scaling coefficient for vector culling */
    private static final float VECTOR_FRUSTUM_COEF = 2.0f;

    /**
     * Single constructor for the thread
     * @param mapRenderer hosting map render view
     */
    public VectorCullThread(final MapRenderer mapRenderer, final Components components) {
        this.mapRenderer = mapRenderer;
        this.vectorTaskPool = components.vectorTaskPool;
        this.options = components.options;
        // The thread starts itself at minimum priority from the constructor.
        setPriority(MIN_PRIORITY);
        start();
    }

    /**
     * Start the vector culling tasks when the initial camera position has been set
     */
    public void startTasks() {
        synchronized (this) {
            // Until this runs, addTask drops every request without queuing it.
            started = true;
            this.notify();
        }
    }

    public boolean isEmptyTaskList() {
        synchronized (this) {
            return layerTasks.isEmpty();
        }
    }

    /**
     * Add a new task to be executed.
     *
     * @param layer vector layer
     * @param delay delay in milliseconds to wait before task can be executed
     */
    public void addTask(final VectorLayer<?> layer, final int delay) {
        // The due time is taken before the lock is acquired.
        long dueTime = System.currentTimeMillis() + delay;
        synchronized (this) {
            if (started) {
                for (LayerTask task : layerTasks) {
                    if (task.layer == layer) {
                        // A repeated request for a queued layer never postpones it; the earlier
                        // due time wins and the waiting loop is woken to recompute its timeout.
                        task.dueTime = Math.min(task.dueTime, dueTime);
                        this.notify();
                        return;
                    }
                }
                layerTasks.add(new LayerTask(layer, dueTime));
                this.notify();
            }
        }
    }

    @Override
    public void run() {
        List<VectorLayer<?>> activeTasks = new ArrayList<VectorLayer<?>>();
        while (!stop) {
            long curTime = System.currentTimeMillis();

            // Get the list of active tasks
            activeTasks.clear();
            long waitTime;
            synchronized (this) {
                Iterator<LayerTask> iterTasks = layerTasks.iterator();
                // After the scan waitTime holds the milliseconds until the nearest pending task, or
                // Long.MAX_VALUE when nothing is pending.
                waitTime = Long.MAX_VALUE;
                while (iterTasks.hasNext()) {
                    LayerTask currentTask = iterTasks.next();
                    if (currentTask.dueTime <= curTime) {
                        activeTasks.add(currentTask.layer);
                        iterTasks.remove();
                    } else {
                        waitTime = Math.min(waitTime, currentTask.dueTime - curTime);
                    }
                }
            }

            if (activeTasks.isEmpty()) {
                // Wait until we have tasks to run
                synchronized (this) {
                    if (waitTime == Long.MAX_VALUE) {
                        // wait(0) blocks until notify, used when no task is pending.
                        waitTime = 0;
                    }
                    try {
                        // Any wakeup, including an early or interrupted one, just rescans the
                        // list. A task or stop that came after the scan was not waited for, so
                        // no wait then.
                        if (!stop && (waitTime != 0 || layerTasks.isEmpty())) {
                            this.wait(waitTime);
                        }
                    } catch (InterruptedException e) {
                        // Ignore
                    }
                }
                continue;
            }

            // Update camera state and perform culling
            updateCameraState();
            // Pool tasks tagged with these layers are cancelled before the layers are culled
            // again.
            vectorTaskPool.cancelWithTags(activeTasks);
            cullLayers(activeTasks);
        }
    }

    public void exitThread() {
        synchronized (this) {
            stop = true;
            this.notify();
        }
    }

    private void updateCameraState() {
        // The lock is held so all camera values come from the same renderer state; finally
        // releases it even if a getter throws.
        mapRenderer.setGeneralLock(true);
        try {
            cameraPos = mapRenderer.getCameraPos();
            focusPoint = mapRenderer.getFocusPoint();
            upVector = mapRenderer.getUpVector();
            // Draw distance is a multiple of camera height.
            far = cameraPos.z * options.getDrawDistance();
            aspect = mapRenderer.getAspectRatio();
            camera = mapRenderer.getCameraState();
        } finally {
            mapRenderer.setGeneralLock(false);
        }
    }

    private void cullLayers(List<VectorLayer<?>> layers) {
        // Compute half extents of the far plane of the frustum
        double farHalfHeight = far * Const.HALF_FOV_TAN_Y;
        double farHalfWidth = farHalfHeight * aspect;
        // The box starts inverted so the first corner sets both bounds through min and max.
        bottomLeft.setCoords(500000, 500000);
        topRight.setCoords(-500000, -500000);

        // Compute frustum vectors
        dirVector.setCoords(focusPoint.x - cameraPos.x, focusPoint.y - cameraPos.y, focusPoint.z - cameraPos.z);
        dirVector.normalize3D();
        // right = up x dir; newUp = right x dir rebuilds an up vector orthogonal to the view
        // direction.
        rightVector.setCoords(upVector.y * dirVector.z - upVector.z * dirVector.y, upVector.z * dirVector.x - upVector.x * dirVector.z, upVector.x
            * dirVector.y - upVector.y * dirVector.x);
        rightVector.normalize3D();
        rightVector.setCoords(rightVector.x * farHalfWidth, rightVector.y * farHalfWidth, rightVector.z * farHalfWidth);
        newUpVector.setCoords(rightVector.y * dirVector.z - rightVector.z * dirVector.y, rightVector.z * dirVector.x - rightVector.x * dirVector.z, rightVector.x
            * dirVector.y - rightVector.y * dirVector.x);
        newUpVector.normalize3D();
        newUpVector.setCoords(newUpVector.x * farHalfHeight, newUpVector.y * farHalfHeight, newUpVector.z * farHalfHeight);
        farCenter.setCoords(cameraPos.x + dirVector.x * far, cameraPos.y + dirVector.y * far, cameraPos.z + dirVector.z * far);

        // Compute bounding box of main frustum
        farCorner.setCoords(farCenter.x + newUpVector.x - rightVector.x, farCenter.y + newUpVector.y - rightVector.y, farCenter.z + newUpVector.z - rightVector.z);
        // Ray parameter where camera-to-corner meets z = 0: camera z 10 and corner z -30 give t =
        // 10 / 40 = 0.25.
        double time = cameraPos.z / (cameraPos.z - farCorner.z);
        farCorner.setCoords(cameraPos.x + (farCorner.x - cameraPos.x) * time, cameraPos.y + (farCorner.y - cameraPos.y) * time, cameraPos.z + (farCorner.z - cameraPos.z) * time);
        bottomLeft.setCoords(Math.min(bottomLeft.x, farCorner.x), Math.min(bottomLeft.y, farCorner.y));
        topRight.setCoords(Math.max(topRight.x, farCorner.x), Math.max(topRight.y, farCorner.y));
        farCorner.setCoords(farCenter.x + newUpVector.x + rightVector.x, farCenter.y + newUpVector.y + rightVector.y, farCenter.z + newUpVector.z + rightVector.z);
        time = cameraPos.z / (cameraPos.z - farCorner.z);
        farCorner.setCoords(cameraPos.x + (farCorner.x - cameraPos.x) * time, cameraPos.y + (farCorner.y - cameraPos.y) * time, cameraPos.z + (farCorner.z - cameraPos.z) * time);
        bottomLeft.setCoords(Math.min(bottomLeft.x, farCorner.x), Math.min(bottomLeft.y, farCorner.y));
        topRight.setCoords(Math.max(topRight.x, farCorner.x), Math.max(topRight.y, farCorner.y));
        farCorner.setCoords(farCenter.x - newUpVector.x - rightVector.x, farCenter.y - newUpVector.y - rightVector.y, farCenter.z - newUpVector.z - rightVector.z);
        time = cameraPos.z / (cameraPos.z - farCorner.z);
        farCorner.setCoords(cameraPos.x + (farCorner.x - cameraPos.x) * time, cameraPos.y + (farCorner.y - cameraPos.y) * time, cameraPos.z + (farCorner.z - cameraPos.z) * time);
        bottomLeft.setCoords(Math.min(bottomLeft.x, farCorner.x), Math.min(bottomLeft.y, farCorner.y));
        topRight.setCoords(Math.max(topRight.x, farCorner.x), Math.max(topRight.y, farCorner.y));
        farCorner.setCoords(farCenter.x - newUpVector.x + rightVector.x, farCenter.y - newUpVector.y + rightVector.y, farCenter.z - newUpVector.z + rightVector.z);
        time = cameraPos.z / (cameraPos.z - farCorner.z);
        farCorner.setCoords(cameraPos.x + (farCorner.x - cameraPos.x) * time, cameraPos.y + (farCorner.y - cameraPos.y) * time, cameraPos.z + (farCorner.z - cameraPos.z) * time);
        bottomLeft.setCoords(Math.min(bottomLeft.x, farCorner.x), Math.min(bottomLeft.y, farCorner.y));
        topRight.setCoords(Math.max(topRight.x, farCorner.x), Math.max(topRight.y, farCorner.y));
        // The box is clamped to plus or minus 500000 on each axis.
        bottomLeft.setCoords(Math.max(bottomLeft.x, -500000), Math.max(bottomLeft.y, -500000));
        topRight.setCoords(Math.min(topRight.x, 500000), Math.min(topRight.y, 500000));

        // Make new frustum culler and use it for each vector layer
        Envelope frustumEnvelope = new Envelope(bottomLeft.x, topRight.x, bottomLeft.y, topRight.y);
        VectorLayer.CullState cullState = new VectorLayer.CullState(frustumEnvelope, camera);
        for (VectorLayer<?> layer : layers) {
            // Hidden layers are skipped but their tasks were already removed, so they are not
            // culled until requested again.
            if (layer.isVisible()) {
                layer.calculateVisibleElements(cullState);
            }
        }
    }
}
