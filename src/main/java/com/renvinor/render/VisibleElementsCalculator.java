/*
 * Works out the ground area the camera can see and asks every vector layer to recompute its
 * visible elements for that area. run takes a camera snapshot from the renderer, builds a view
 * rectangle at the draw distance, projects its four corners onto the z = 0 plane and takes their
 * bounding box, clamped to ±UNIT_SIZE. It also derives an integer zoom level from the camera
 * height and ground resolution, passes the box and the zoom level to each layer, and then asks the
 * renderer to redraw. The vectors used along the way are instance fields reused on each run, so
 * one instance must not run on two threads at once.
 */
package com.renvinor.render;

import com.renvinor.components.Components;
import com.renvinor.components.MapPos;
import com.renvinor.components.Options;
import com.renvinor.layers.Layers;
import com.renvinor.render.MapRenderer;
import com.renvinor.utils.Const;
import com.renvinor.vectorlayers.VectorLayer;
import com.vividsolutions.jts.geom.Envelope;

import java.util.ArrayList;
import java.util.List;

public final class VisibleElementsCalculator implements Runnable {
    private final Layers layers;
    private final Options options;
    private final MapRenderer renderer;
    private MapPos cameraPos;
    private MapPos targetPos;
    private MapPos upVector;
    private float viewDistance;
    private float aspectRatio;
    private float zoomScale;
    private int zoomLevel;
    private MapPos upVec;
    private MapPos rightVec;
    private MapPos lookAt;
    private MapPos corner;
    private MapPos minCorner;
    private MapPos maxCorner;
    private boolean immediate;

    /**
     * The renderer is fetched once here, so this instance keeps using that renderer even if the
     * holder later returns another.
     */
    public VisibleElementsCalculator(final boolean immediate, final Components components) {
        new MapPos();
        this.upVec = new MapPos();
        this.rightVec = new MapPos();
        this.lookAt = new MapPos();
        this.corner = new MapPos();
        this.minCorner = new MapPos();
        this.maxCorner = new MapPos();
        this.immediate = immediate;
        this.layers = components.layers;
        this.renderer = components.mapRenderers.getRenderer();
        this.options = components.options;
    }

    @Override
    public final void run() {
        // When not immediate, waits 400 ms first; an interrupt ends the wait early and the work
        // continues.
        if (!this.immediate) {
            try {
                Thread.sleep(400L);
            } catch (final InterruptedException ex) {
            }
        }
        // Renderer state is read between setCameraLocked(true) and setCameraLocked(false), so all
        // values come from one consistent camera snapshot.
        this.renderer.setCameraLocked(true);
        this.cameraPos = this.renderer.getCameraPos();
        this.targetPos = this.renderer.getFocusPos();
        this.upVector = this.renderer.getUpVector();
        // Scales with camera height: a height of 2 and a draw distance of 8 give 16.
        this.viewDistance = this.cameraPos.z * this.options.getDrawDistance();
        this.aspectRatio = this.renderer.getAspectRatio();
        this.zoomScale = this.renderer.getGroundResolution();
        this.renderer.setCameraLocked(false);
        // Takes the log of camera height over ground resolution, divides it by Const.LOG_E_05 and
        // truncates toward zero with the int cast.
        this.zoomLevel = (int) ((float) Math.log(this.cameraPos.z / this.zoomScale) / Const.LOG_E_05);
        // Called after the camera lock is released and before any culling work begins.
        this.renderer.onVectorCullStarted();

        // Half sizes of the view rectangle at the view distance; an aspect ratio of 1.5 makes the
        // half width 1.5 times the half height.
        final float halfHeight = Const.HALF_FOV_COS_Y * this.viewDistance;
        final float halfWidth = halfHeight * this.aspectRatio;
        // Starts as an inverted box, with the minimum at +UNIT_SIZE and the maximum at -UNIT_SIZE,
        // so the first projected corner sets both ends.
        this.minCorner.setCoords(Const.UNIT_SIZE, Const.UNIT_SIZE);
        this.maxCorner.setCoords(-Const.UNIT_SIZE, -Const.UNIT_SIZE);
        // View direction from the camera to the focus.
        final MapPos direction = new MapPos(this.targetPos.x - this.cameraPos.x, this.targetPos.y - this.cameraPos.y, this.targetPos.z - this.cameraPos.z);
        direction.normalize3D();
        // The cross product of the up vector and the view direction gives the sideways axis, which
        // is normalized and then scaled to half the width.
        this.rightVec.setCoords(this.upVector.y * direction.z - this.upVector.z * direction.y, this.upVector.z * direction.x - this.upVector.x * direction.z, this.upVector.x * direction.y - this.upVector.y * direction.x);
        this.rightVec.normalize3D();
        this.rightVec.setCoords(this.rightVec.x * halfWidth, this.rightVec.y * halfWidth, this.rightVec.z * halfWidth);
        // Crossing that sideways axis with the direction gives an up axis at right angles to both,
        // even when the given up vector is not, and it is scaled to half the height.
        this.upVec.setCoords(this.rightVec.y * direction.z - this.rightVec.z * direction.y, this.rightVec.z * direction.x - this.rightVec.x * direction.z, this.rightVec.x * direction.y - this.rightVec.y * direction.x);
        this.upVec.normalize3D();
        this.upVec.setCoords(this.upVec.x * halfHeight, this.upVec.y * halfHeight, this.upVec.z * halfHeight);
        // Centre of the view rectangle, the view distance along the direction from the camera.
        this.lookAt.setCoords(this.cameraPos.x + direction.x * this.viewDistance, this.cameraPos.y + direction.y * this.viewDistance, this.cameraPos.z + direction.z * this.viewDistance);
        // Project each of the four frustum corners onto the z = 0 plane and grow the bounding box
        this.corner.setCoords(this.lookAt.x + this.upVec.x - this.rightVec.x, this.lookAt.y + this.upVec.y - this.rightVec.y, this.lookAt.z + this.upVec.z - this.rightVec.z);
        // This ratio moves the corner along the ray from the camera to where z = 0, for example
        // camera z 10 and corner z 5 give ratio 2; a corner at or above the camera looks past the
        // horizon, so its drop is taken as a thousandth of the camera height.
        float ratio = this.cameraPos.z / Math.max(this.cameraPos.z - this.corner.z, this.cameraPos.z / 1000);
        this.corner.setCoords(this.cameraPos.x + (this.corner.x - this.cameraPos.x) * ratio, this.cameraPos.y + (this.corner.y - this.cameraPos.y) * ratio, this.cameraPos.z + (this.corner.z - this.cameraPos.z) * ratio);
        // Grows the box by the projected corner, using only x and y.
        this.minCorner.setCoords(Math.min(this.minCorner.x, this.corner.x), Math.min(this.minCorner.y, this.corner.y));
        this.maxCorner.setCoords(Math.max(this.maxCorner.x, this.corner.x), Math.max(this.maxCorner.y, this.corner.y));
        // The other three corners repeat the same projection and growth, with the up and right
        // signs (+,+), (-,-) and (-,+).
        this.corner.setCoords(this.lookAt.x + this.upVec.x + this.rightVec.x, this.lookAt.y + this.upVec.y + this.rightVec.y, this.lookAt.z + this.upVec.z + this.rightVec.z);
        ratio = this.cameraPos.z / Math.max(this.cameraPos.z - this.corner.z, this.cameraPos.z / 1000);
        this.corner.setCoords(this.cameraPos.x + (this.corner.x - this.cameraPos.x) * ratio, this.cameraPos.y + (this.corner.y - this.cameraPos.y) * ratio, this.cameraPos.z + (this.corner.z - this.cameraPos.z) * ratio);
        this.minCorner.setCoords(Math.min(this.minCorner.x, this.corner.x), Math.min(this.minCorner.y, this.corner.y));
        this.maxCorner.setCoords(Math.max(this.maxCorner.x, this.corner.x), Math.max(this.maxCorner.y, this.corner.y));
        this.corner.setCoords(this.lookAt.x - this.upVec.x - this.rightVec.x, this.lookAt.y - this.upVec.y - this.rightVec.y, this.lookAt.z - this.upVec.z - this.rightVec.z);
        ratio = this.cameraPos.z / Math.max(this.cameraPos.z - this.corner.z, this.cameraPos.z / 1000);
        this.corner.setCoords(this.cameraPos.x + (this.corner.x - this.cameraPos.x) * ratio, this.cameraPos.y + (this.corner.y - this.cameraPos.y) * ratio, this.cameraPos.z + (this.corner.z - this.cameraPos.z) * ratio);
        this.minCorner.setCoords(Math.min(this.minCorner.x, this.corner.x), Math.min(this.minCorner.y, this.corner.y));
        this.maxCorner.setCoords(Math.max(this.maxCorner.x, this.corner.x), Math.max(this.maxCorner.y, this.corner.y));
        this.corner.setCoords(this.lookAt.x - this.upVec.x + this.rightVec.x, this.lookAt.y - this.upVec.y + this.rightVec.y, this.lookAt.z - this.upVec.z + this.rightVec.z);
        ratio = this.cameraPos.z / Math.max(this.cameraPos.z - this.corner.z, this.cameraPos.z / 1000);
        this.corner.setCoords(this.cameraPos.x + (this.corner.x - this.cameraPos.x) * ratio, this.cameraPos.y + (this.corner.y - this.cameraPos.y) * ratio, this.cameraPos.z + (this.corner.z - this.cameraPos.z) * ratio);
        this.minCorner.setCoords(Math.min(this.minCorner.x, this.corner.x), Math.min(this.minCorner.y, this.corner.y));
        this.maxCorner.setCoords(Math.max(this.maxCorner.x, this.corner.x), Math.max(this.maxCorner.y, this.corner.y));
        // Clamps the box into the ±UNIT_SIZE extent, so a corner projected far past the edge is
        // pulled back to it.
        this.minCorner.setCoords(Math.max(this.minCorner.x, -Const.UNIT_SIZE), Math.max(this.minCorner.y, -Const.UNIT_SIZE));
        this.maxCorner.setCoords(Math.min(this.maxCorner.x, Const.UNIT_SIZE), Math.min(this.maxCorner.y, Const.UNIT_SIZE));
        // The layer list is copied under the read lock and iterated afterwards, so the lock is not
        // held while layers work and changes to the list don't affect this loop.
        this.layers.setReadLock(true);
        final List<VectorLayer<?>> vectorLayers = new ArrayList<VectorLayer<?>>(this.layers.getVectorLayers());
        this.layers.setReadLock(false);
        for (final VectorLayer<?> layer : vectorLayers) {
            // A JTS Envelope takes x1, x2, y1, y2, which here are the minimum and maximum x and
            // then the minimum and maximum y of the box.
            layer.calculateVisibleElements(new Envelope(this.minCorner.x, this.maxCorner.x, this.minCorner.y, this.maxCorner.y), this.zoomLevel);
        }
        // Asks for a redraw only after every layer has been given the new area.
        this.renderer.requestRedraw();
    }
}
