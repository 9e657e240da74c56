package com.renvinor.tasks2;

import com.renvinor.components.Components;
import com.renvinor.components.MapPos;
import com.renvinor.components.Options;
import com.renvinor.render.MapRenderer;
import com.renvinor.layers.Layers;
import com.renvinor.utils.Const;
import com.renvinor.vectorlayers.VectorLayer;
import com.vividsolutions.jts.geom.Envelope;

import java.util.ArrayList;
import java.util.List;

/**
 * Vector element culling task, performed when moving the map.
 *
 */
public final class VectorCullTask implements Runnable {
    /**
     * Whether should immediate cull (true) or wait
     */
    private boolean immediate;

    /**
     * Scene layers.
     */
    private final Layers layers;
    /**
     * Configuration options.
     */
    private final Options options;
    /**
     * Map renderer.
     */
    private final MapRenderer mapRenderer;

    /**
     * Base camera position.
     */
    private MapPos cameraPos;
    /**
     * Camera focus position.
     */
    private MapPos targetPos;
    /**
     * Up vector.
     */
    private MapPos upVector;
    /**
     * View radius.
     */
    private float viewRadius;
    /**
     * Aspect ratio.
     */
    private float aspectRatio;
    /**
     * Target zoom level for drawing.
     */
    private int targetZoom;
    /**
     * Current ground resolution.
     */
    private float groundResolution;
    /**
     * Up axis.
     */
    private MapPos upAxis;
    /**
     * Right axis.
     */
    private MapPos rightAxis;

    /**
     * Temporary position.
     */
    private MapPos frustumCenter;
    private MapPos cornerPos;
    private MapPos boundsMin;
    private MapPos boundsMax;


    /**
     * Main constructor.
     *
     * @param immediate immediate culling flag
     * @param components system components.
     */
    public VectorCullTask(boolean immediate, Components components) {
        // This MapPos is created and then thrown away.
        new MapPos();
        upAxis = new MapPos();
        rightAxis = new MapPos();
        frustumCenter = new MapPos();
        cornerPos = new MapPos();
        boundsMin = new MapPos();
        boundsMax = new MapPos();

        this.immediate = immediate;
        this.layers = components.layers;
        this.mapRenderer = components.mapRenderers.getRenderer();
        this.options = components.options;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void run() {
        if (!immediate) {
            try {
                Thread.sleep(400L);
            } catch (InterruptedException e) {
            }
        }

        // Lock the renderer state
        mapRenderer.setCameraLocked(true);

        cameraPos = mapRenderer.getCameraPos();
        targetPos = mapRenderer.getFocusPos();
        upVector = mapRenderer.getUpVector();
        // The view radius grows with camera height times the draw distance.
        viewRadius = cameraPos.z * options.getDrawDistance();
        aspectRatio = mapRenderer.getAspectRatio();
        groundResolution = mapRenderer.getGroundResolution();

        // Unlock the renderer
        mapRenderer.setCameraLocked(false);

        // Calculate target zoom level of the current ground resolution
        targetZoom = (int) ((float) Math.log(cameraPos.z / groundResolution) / Const.LOG_E_05);

        mapRenderer.onVectorCullStarted();

        float viewPlaneTop = Const.HALF_FOV_COS_Y * viewRadius;
        float viewPlaneRight = viewPlaneTop * aspectRatio;

        // The bounds start inverted at ±500000 so that the first corner sets both of them; the
        // same limit clamps the result afterwards.
        boundsMin.setCoords(Const.UNIT_SIZE, Const.UNIT_SIZE);
        boundsMax.setCoords(-Const.UNIT_SIZE, -Const.UNIT_SIZE);

        // View direction from the camera to the focus.
        MapPos axisY = new MapPos(targetPos.x - cameraPos.x, targetPos.y - cameraPos.y, targetPos.z - cameraPos.z);
        axisY.normalize3D();

        // The right axis is up × forward, scaled to the half-width of the view plane. The up axis
        // is right × forward, scaled to the half-height.
        rightAxis.setCoords(upVector.y * axisY.z - upVector.z * axisY.y, upVector.z * axisY.x - upVector.x * axisY.z, upVector.x * axisY.y - upVector.y * axisY.x);
        rightAxis.normalize3D();
        rightAxis.setCoords(rightAxis.x * viewPlaneRight, rightAxis.y * viewPlaneRight, rightAxis.z * viewPlaneRight);

        upAxis.setCoords(rightAxis.y * axisY.z - rightAxis.z * axisY.y, rightAxis.z * axisY.x - rightAxis.x * axisY.z, rightAxis.x * axisY.y - rightAxis.y * axisY.x);
        upAxis.normalize3D();
        upAxis.setCoords(upAxis.x * viewPlaneTop, upAxis.y * viewPlaneTop, upAxis.z * viewPlaneTop);

        frustumCenter.setCoords(cameraPos.x + axisY.x * viewRadius, cameraPos.y + axisY.y * viewRadius, cameraPos.z + axisY.z * viewRadius);

        cornerPos.setCoords(frustumCenter.x + upAxis.x - rightAxis.x, frustumCenter.y + upAxis.y - rightAxis.y, frustumCenter.z + upAxis.z - rightAxis.z);
        // Each corner of the view plane is projected from the camera onto the plane z = 0. The
        // factor is z over the drop in height: with camera z = 100 and corner z = 60, coeff is
        // 2.5. A corner at or above camera height looks past the horizon, so its drop is taken as
        // a thousandth of the camera height, and the clamp below limits the result.
        float coeff = cameraPos.z / Math.max(cameraPos.z - cornerPos.z, cameraPos.z / 1000);
        cornerPos.setCoords(cameraPos.x + (cornerPos.x - cameraPos.x) * coeff, cameraPos.y + (cornerPos.y - cameraPos.y) * coeff, cameraPos.z + (cornerPos.z - cameraPos.z) * coeff);
        boundsMin.setCoords(Math.min(boundsMin.x, cornerPos.x), Math.min(boundsMin.y, cornerPos.y));
        boundsMax.setCoords(Math.max(boundsMax.x, cornerPos.x), Math.max(boundsMax.y, cornerPos.y));

        cornerPos.setCoords(frustumCenter.x + upAxis.x + rightAxis.x, frustumCenter.y + upAxis.y + rightAxis.y, frustumCenter.z + upAxis.z + rightAxis.z);
        coeff = cameraPos.z / Math.max(cameraPos.z - cornerPos.z, cameraPos.z / 1000);
        cornerPos.setCoords(cameraPos.x + (cornerPos.x - cameraPos.x) * coeff, cameraPos.y + (cornerPos.y - cameraPos.y) * coeff, cameraPos.z + (cornerPos.z - cameraPos.z) * coeff);
        boundsMin.setCoords(Math.min(boundsMin.x, cornerPos.x), Math.min(boundsMin.y, cornerPos.y));
        boundsMax.setCoords(Math.max(boundsMax.x, cornerPos.x), Math.max(boundsMax.y, cornerPos.y));

        cornerPos.setCoords(frustumCenter.x - upAxis.x - rightAxis.x, frustumCenter.y - upAxis.y - rightAxis.y, frustumCenter.z - upAxis.z - rightAxis.z);
        coeff = cameraPos.z / Math.max(cameraPos.z - cornerPos.z, cameraPos.z / 1000);
        cornerPos.setCoords(cameraPos.x + (cornerPos.x - cameraPos.x) * coeff, cameraPos.y + (cornerPos.y - cameraPos.y) * coeff, cameraPos.z + (cornerPos.z - cameraPos.z) * coeff);
        boundsMin.setCoords(Math.min(boundsMin.x, cornerPos.x), Math.min(boundsMin.y, cornerPos.y));
        boundsMax.setCoords(Math.max(boundsMax.x, cornerPos.x), Math.max(boundsMax.y, cornerPos.y));

        cornerPos.setCoords(frustumCenter.x - upAxis.x + rightAxis.x, frustumCenter.y - upAxis.y + rightAxis.y, frustumCenter.z - upAxis.z + rightAxis.z);
        coeff = cameraPos.z / Math.max(cameraPos.z - cornerPos.z, cameraPos.z / 1000);
        cornerPos.setCoords(cameraPos.x + (cornerPos.x - cameraPos.x) * coeff, cameraPos.y + (cornerPos.y - cameraPos.y) * coeff, cameraPos.z + (cornerPos.z - cameraPos.z) * coeff);
        boundsMin.setCoords(Math.min(boundsMin.x, cornerPos.x), Math.min(boundsMin.y, cornerPos.y));
        boundsMax.setCoords(Math.max(boundsMax.x, cornerPos.x), Math.max(boundsMax.y, cornerPos.y));

        // The bounds are clamped to ±500000 so that corners near the horizon cannot produce huge
        // envelopes.
        boundsMin.setCoords(Math.max(boundsMin.x, -Const.UNIT_SIZE), Math.max(boundsMin.y, -Const.UNIT_SIZE));
        boundsMax.setCoords(Math.min(boundsMax.x, Const.UNIT_SIZE), Math.min(boundsMax.y, Const.UNIT_SIZE));

        layers.setReadLock(true);
        // The layer list is copied under the read lock, so culling can go through it after the
        // lock is released.
        List<VectorLayer> vectorLayers = new ArrayList<VectorLayer>(layers.getVectorLayers());
        layers.setReadLock(false);

        for (VectorLayer vectorLayer : vectorLayers) {
            vectorLayer.calculateVisibleElements(new Envelope(boundsMin.x, boundsMax.x, boundsMin.y, boundsMax.y), targetZoom);
        }

        // Ensure that map redraws itself
        mapRenderer.requestRedraw();
    }
}
