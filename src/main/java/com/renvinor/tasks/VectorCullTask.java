/*
 * Finds the rectangle of ground at z = 0 that the camera can see, tells each vector layer to work
 * out its visible elements inside it, then asks for one redraw. run reads a camera snapshot from
 * the renderer and builds a far view plane at the draw distance. It projects that plane's four
 * corners down to the ground and takes their bounding box, clamped to ±UNIT_SIZE. The box is
 * passed to each layer with a zoom level taken from camera height and ground resolution. Unless
 * this is the first calculation, run first waits 400 ms.
 */
package com.renvinor.tasks;

import com.renvinor.render.MapRenderer;
import com.renvinor.components.Components;
import com.renvinor.components.MapPos;
import com.renvinor.components.Options;
import com.renvinor.layers.Layers;
import com.renvinor.utils.Const;
import com.renvinor.vectorlayers.VectorLayer;
import com.vividsolutions.jts.geom.Envelope;

import java.util.ArrayList;
import java.util.List;

public class VectorCullTask implements Runnable {

	/**
	 * Distance along the view direction to the far plane: camera height times the draw-distance
	 * option, so height 1000 with draw distance 2 gives 2000.
	 */
	private float cullDistance;
	private MapPos cameraPos;
	private final Layers layers;
	private final Options options;
	private final MapRenderer renderer;
	/**
	 * When false, run sleeps 400 ms before reading the camera; an interrupt ends the wait early
	 * and the cull still runs.
	 */
	private boolean firstCalculation;
	private MapPos targetPos = new MapPos();
	private MapPos upVector;
	private float aspectRatio;
	private float resolution;
	/**
	 * frustumTop and frustumRight hold half-extent vectors of the far plane, and frustumCenter
	 * holds that plane's centre; the corners are built from these three.
	 */
	private MapPos frustumTop = new MapPos();
	private MapPos frustumRight = new MapPos();
	private MapPos frustumCenter = new MapPos();
	private MapPos projectedCorner = new MapPos();
	private MapPos minCorner = new MapPos();
	private MapPos maxCorner = new MapPos();
	private int zoomLevel;
	

	public VectorCullTask(boolean firstCalculation, Components components) {
		super();
		this.firstCalculation = firstCalculation;
		this.layers = components.layers;
		this.renderer = components.mapRenderers.getRenderer();
		options = components.options;
	}

	@Override
	public void run() {
		if (!firstCalculation) {
			try {
				Thread.sleep(400);
			} catch (InterruptedException e) {
				// do nothing
			}
		}

		// The renderer state is read between setCameraLocked(true) and setCameraLocked(false) so all
		// values come from one consistent snapshot.
		renderer.setCameraLocked(true);
		cameraPos = renderer.getCameraPos();
		targetPos = renderer.getFocusPos();
		upVector = renderer.getUpVector();
		cullDistance = cameraPos.z * options.getDrawDistance();
		aspectRatio = renderer.getAspectRatio();
		resolution = renderer.getGroundResolution();
		renderer.setCameraLocked(false);
		// Natural log of camera height over ground resolution, divided by Const.LOG_E_05; the int
		// cast truncates toward zero.
		zoomLevel = (int) ((float) Math.log(cameraPos.z / resolution) / Const.LOG_E_05);
		renderer.onVectorCullStarted();

		// Half height of the far plane; the half width below is this times the aspect ratio, so
		// 100 at aspect 1.5 gives 150.
		float viewPlaneTop = cullDistance * Const.HALF_FOV_COS_Y;
		float viewPlaneRight = viewPlaneTop * aspectRatio;
		// Starting min at +UNIT_SIZE and max at -UNIT_SIZE lets the first projected corner set
		// both bounds.
		float minX = Const.UNIT_SIZE, maxX = -Const.UNIT_SIZE;
		float minY = Const.UNIT_SIZE, maxY = -Const.UNIT_SIZE;

		// View direction from the camera to the focus.
		MapPos tmpVec = new MapPos(targetPos.x - cameraPos.x, targetPos.y - cameraPos.y, targetPos.z - cameraPos.z);
		tmpVec.normalize3D();

		// Cross product of the up vector and the view direction gives the plane's right axis; it
		// is normalized, then scaled to the half width.
		frustumRight.setCoords(upVector.y * tmpVec.z - upVector.z * tmpVec.y, upVector.z * tmpVec.x - upVector.x * tmpVec.z, upVector.x * tmpVec.y - upVector.y
				* tmpVec.x);
		frustumRight.normalize3D();
		frustumRight.setCoords(frustumRight.x * viewPlaneRight, frustumRight.y * viewPlaneRight, frustumRight.z * viewPlaneRight);
		// Right crossed with view direction gives a top axis perpendicular to both, then scaled to
		// the half height.
		frustumTop.setCoords(frustumRight.y * tmpVec.z - frustumRight.z * tmpVec.y, frustumRight.z * tmpVec.x - frustumRight.x * tmpVec.z, frustumRight.x * tmpVec.y - frustumRight.y
				* tmpVec.x);
		frustumTop.normalize3D();
		frustumTop.setCoords(frustumTop.x * viewPlaneTop, frustumTop.y * viewPlaneTop, frustumTop.z * viewPlaneTop);
		frustumCenter.setCoords(cameraPos.x + tmpVec.x * cullDistance, cameraPos.y + tmpVec.y * cullDistance, cameraPos.z + tmpVec.z
				* cullDistance);

		// projectedCorner - plane is z = 0
		projectedCorner.setCoords(frustumCenter.x + frustumTop.x - frustumRight.x, frustumCenter.y + frustumTop.y - frustumRight.y, frustumCenter.z + frustumTop.z - frustumRight.z);
		// Ray from the camera through the corner is stretched to reach z = 0; a corner at or above
		// the camera height looks past the horizon, so its drop is taken as a thousandth of the
		// camera height.
		float scale = cameraPos.z / Math.max(cameraPos.z - projectedCorner.z, cameraPos.z / 1000);
		projectedCorner.setCoords(cameraPos.x + (projectedCorner.x - cameraPos.x) * scale, cameraPos.y + (projectedCorner.y - cameraPos.y) * scale, cameraPos.z + (projectedCorner.z - cameraPos.z)
				* scale);

		minX = Math.min(minX, projectedCorner.x);
		minY = Math.min(minY, projectedCorner.y);
		maxX = Math.max(maxX, projectedCorner.x);
		maxY = Math.max(maxY, projectedCorner.y);

		// The other three corners follow the same steps: top-right, bottom-left, then
		// bottom-right.
		projectedCorner.setCoords(frustumCenter.x + frustumTop.x + frustumRight.x, frustumCenter.y + frustumTop.y + frustumRight.y, frustumCenter.z + frustumTop.z + frustumRight.z);
		scale = cameraPos.z / Math.max(cameraPos.z - projectedCorner.z, cameraPos.z / 1000);
		projectedCorner.setCoords(cameraPos.x + (projectedCorner.x - cameraPos.x) * scale, cameraPos.y + (projectedCorner.y - cameraPos.y) * scale, cameraPos.z + (projectedCorner.z - cameraPos.z)
				* scale);

		minX = Math.min(minX, projectedCorner.x);
		minY = Math.min(minY, projectedCorner.y);
		maxX = Math.max(maxX, projectedCorner.x);
		maxY = Math.max(maxY, projectedCorner.y);

		projectedCorner.setCoords(frustumCenter.x - frustumTop.x - frustumRight.x, frustumCenter.y - frustumTop.y - frustumRight.y, frustumCenter.z - frustumTop.z - frustumRight.z);
		scale = cameraPos.z / Math.max(cameraPos.z - projectedCorner.z, cameraPos.z / 1000);
		projectedCorner.setCoords(cameraPos.x + (projectedCorner.x - cameraPos.x) * scale, cameraPos.y + (projectedCorner.y - cameraPos.y) * scale, cameraPos.z + (projectedCorner.z - cameraPos.z)
				* scale);

		minX = Math.min(minX, projectedCorner.x);
		minY = Math.min(minY, projectedCorner.y);
		maxX = Math.max(maxX, projectedCorner.x);
		maxY = Math.max(maxY, projectedCorner.y);

		projectedCorner.setCoords(frustumCenter.x - frustumTop.x + frustumRight.x, frustumCenter.y - frustumTop.y + frustumRight.y, frustumCenter.z - frustumTop.z + frustumRight.z);
		scale = cameraPos.z / Math.max(cameraPos.z - projectedCorner.z, cameraPos.z / 1000);
		projectedCorner.setCoords(cameraPos.x + (projectedCorner.x - cameraPos.x) * scale, cameraPos.y + (projectedCorner.y - cameraPos.y) * scale, cameraPos.z + (projectedCorner.z - cameraPos.z)
				* scale);

		minX = Math.min(minX, projectedCorner.x);
		minY = Math.min(minY, projectedCorner.y);
		maxX = Math.max(maxX, projectedCorner.x);
		maxY = Math.max(maxY, projectedCorner.y);

		// The box is kept inside the world extent, so a horizon corner thrown far away stops at
		// ±UNIT_SIZE.
		minCorner.setCoords(Math.max(minX, -Const.UNIT_SIZE), Math.max(minY, -Const.UNIT_SIZE));
		maxCorner.setCoords(Math.min(maxX, Const.UNIT_SIZE), Math.min(maxY, Const.UNIT_SIZE));

		layers.setReadLock(true);
		// The copy lets the lock be released before the slow per-layer work, and the loop iterates
		// over the copy.
		List<VectorLayer> vectorLayers = new ArrayList<VectorLayer>(layers.getVectorLayers());
		layers.setReadLock(false);

		for (VectorLayer vectorLayer : vectorLayers) {
			vectorLayer.calculateVisibleElements(new Envelope(minCorner.x, maxCorner.x, minCorner.y, maxCorner.y), zoomLevel);
		}
		// One redraw is requested after every layer has been updated.
		renderer.requestRedraw();
	}
	
	

}
