package com.renvinor.touchhandlers;

import android.view.MotionEvent;

import com.renvinor.render.MapRenderer;
import com.renvinor.components.Bounds;
import com.renvinor.components.Components;
import com.renvinor.components.Constraints;
import com.renvinor.components.MapPos;
import com.renvinor.components.Options;
import com.renvinor.components.Range;
import com.renvinor.ui.ClickThread;
import com.renvinor.ui.MotionEventWrap;
import com.renvinor.utils.Const;
import com.renvinor.utils.Utils;

/**
 * Turns touch events into pan, tilt, pinch-zoom and rotate gestures, or passes taps to the click
 * thread while in the CLICK state.
 */
public final class MapTouchHandler implements TouchHandler {

	/**
	 * Map control gesture states.
	 * @see MapTouchHandler#gestureState
	 */
	private interface States {

		/**
		 * One pointer is down; moving it pans the map.
		 */
		int NONE 	= 0;

		/**
		 * Two pointers are down; waiting to recognize the gesture.
		 */
		int START 	= 1;

		/**
		 * Two pointers move vertically together; moving them tilts the map.
		 */
		int TILT 	= 2;

		/**
		 * Two pointers pinch or turn; moving them zooms and rotates the map.
		 */
		int PINCH 	= 3;

		/**
		 * Taps are passed to the click thread. Initial state.
		 */
		int CLICK 	= 4;
	}

	private int gestureState = States.CLICK;
	private Constraints constraints;
	private Options options;
	private MapRenderer mapController;

	private MapPos anchorPos = new MapPos();
	private MapPos secondAnchorPos = new MapPos();
	private MapPos pinchVector = new MapPos();
	private MapPos pinchBaseVector = new MapPos();
	private float pinchBaseLength = -1;
	private MapPos deltaPos = new MapPos();
	private MapPos accumulatedDelta = new MapPos();
	private MapPos secondAccumulatedDelta = new MapPos();
	private boolean pressed;

	private ClickThread clickThread;

	public MapTouchHandler(MapRenderer mapController, Components components) {
		this.clickThread = new ClickThread();
		this.mapController = mapController;
		this.constraints = components.constraints;
		this.options = components.options;
	}

	@Override
	public final boolean onTouchEvent(MotionEvent event) {
		// Lowers the priority of the thread delivering touch events.
		Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
		final float x0 = event.getX();
		final float y0 = event.getY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_POINTER_1_DOWN:
			switch (gestureState) {
			case States.NONE:
				accumulatedDelta.setCoords(0, 0, 0);
				secondAccumulatedDelta.setCoords(0, 0, 0);
				anchorPos.setCoords(x0, y0, 0);
				secondAnchorPos.setCoords(0, 0, 0);
				gestureState = States.START;
				break;
			case States.CLICK:
				pressed = true;
				// A new single press stops kinetic panning; it starts again on release
				// only if no second pointer came down meanwhile.
				mapController.stopKineticPanning();
				if (!clickThread.isRunning()) {
					clickThread.init();
				}
				clickThread.pointer1Down(x0, y0);
				break;
			}
			break;

		case MotionEvent.ACTION_MOVE:
			switch (gestureState) {
			case States.NONE:{
				final float x1 = x0;
				final float y1 = y0;

				// Camera and focus are read inside setCameraLocked(true) and setCameraLocked(false)
				// so they form one snapshot.
				mapController.setCameraLocked(true);
				final MapPos mapPos = mapController.getCameraPos();
				final MapPos focusPos = mapController.getFocusPos();
				mapController.setCameraLocked(false);

				// Convert to focus position relative coordinates
				mapPos.setCoords(mapPos.x - focusPos.x, mapPos.y - focusPos.y);

				// Map onto new screen position
				MapPos newWorldPos = mapController.screenToWorld(x1, y1, 0.45f);
				// anchorPos holds the world point under the finger from the previous event, so the
				// focus moves by the world-space drag.
				deltaPos.setCoords(newWorldPos.x - anchorPos.x, newWorldPos.y - anchorPos.y);
				focusPos.setCoords(focusPos.x - deltaPos.x, focusPos.y - deltaPos.y);

				// Clamp new position to the map bounds
				final boolean seamlessPanning = options.isSeamlessHorizontalPan();
				final Bounds mapBounds = constraints.getMapBoundsInternal();
				// Horizontal clamping is skipped only when seamless panning is on and the bounds
				// are exactly the full world width of -500000 to 500000.
				if (!seamlessPanning ||
					// seamless panning only skips clamping when the bounds span the whole world width
					mapBounds.left != -Const.UNIT_SIZE ||
					mapBounds.right != Const.UNIT_SIZE) {
					focusPos.x = Utils.toRange(focusPos.x, mapBounds.left, mapBounds.right);
				}
				focusPos.y = Utils.toRange(focusPos.y, mapBounds.bottom, mapBounds.top);

				int moveDirection = 0;
				if (seamlessPanning) {
					// Handle seamless panning near +/-180 degree boundary
					if (focusPos.x > Const.UNIT_SIZE) {
						moveDirection = 1;
						// Wraps past the edge; focus x 500100 becomes -499900, keeping the
						// overshoot.
						focusPos.x = -Const.UNIT_SIZE + (focusPos.x - Const.UNIT_SIZE);
					} else if (focusPos.x < -Const.UNIT_SIZE) {
						moveDirection = -1;
						focusPos.x = Const.UNIT_SIZE + (focusPos.x + Const.UNIT_SIZE);
					}
				}

				// Map focus point onto new position
				mapPos.setCoords(focusPos.x + mapPos.x, focusPos.y + mapPos.y);

				// Camera offset from the focus is kept, so panning moves both by the same amount.
				mapController.setViewState(mapPos.x, mapPos.y, mapPos.z, focusPos.x, focusPos.y, false, false, false);
				// Handle seamless panning by locking to left or right edge
				if (moveDirection != 0) {
					mapController.onViewWrapped(moveDirection == -1);
				}

				// Save the latest screen anchor
				anchorPos = mapController.screenToWorld(x1, y1, 0.45f);
				break;}

			case States.START:{
				final float x1 = x0;
				final float y1 = y0;
				final float x2 = MotionEventWrap.getX(event, 1);
				final float y2 = MotionEventWrap.getY(event, 1);

				final float dy = Math.abs(y1 - y2);
				// Pointers more than 360 pixels apart vertically are taken as a pinch at once.
				if (dy > 360) {
					gestureState = States.PINCH;
				} else {
					// In START the anchors hold screen pixels, not world positions; z adds up path
					// length.
					deltaPos.setCoords(x1 - anchorPos.x, y1 - anchorPos.y);
					accumulatedDelta.setCoords(accumulatedDelta.x + deltaPos.x, accumulatedDelta.y + deltaPos.y, 
							accumulatedDelta.z + (float) Math.sqrt(deltaPos.x * deltaPos.x + deltaPos.y * deltaPos.y));
					deltaPos.setCoords(x2 - secondAnchorPos.x, y2 - secondAnchorPos.y);
					secondAccumulatedDelta.setCoords(secondAccumulatedDelta.x + deltaPos.x, secondAccumulatedDelta.y + deltaPos.y, 
							secondAccumulatedDelta.z + (float) Math.sqrt(deltaPos.x * deltaPos.x + deltaPos.y * deltaPos.y));

					// Once either finger has moved more than 10 pixels, vertical motion in
					// opposite directions or with one finger still means pinch.
					if ((accumulatedDelta.z > 10 || secondAccumulatedDelta.z > 10)
							&& accumulatedDelta.y * secondAccumulatedDelta.y <= 0) {
						gestureState = States.PINCH;
					}

					// After 30 pixels of travel, a mainly horizontal path for either finger (|cos|
					// over 0.707, about 45 degrees) means pinch; otherwise tilt.
					if (gestureState == States.START 
							&& ((accumulatedDelta.z > 30 || secondAccumulatedDelta.z > 30))) {
						float tmpDot = (float) (accumulatedDelta.x / Math.sqrt(accumulatedDelta.x * accumulatedDelta.x + accumulatedDelta.y * accumulatedDelta.y));
						if (Math.abs(tmpDot) > 0.707f) {
							gestureState = States.PINCH;
						} else {
							tmpDot = (float) (secondAccumulatedDelta.x / Math.sqrt(secondAccumulatedDelta.x * secondAccumulatedDelta.x + secondAccumulatedDelta.y * secondAccumulatedDelta.y));
							if (Math.abs(tmpDot) > 0.707f) {
								gestureState = States.PINCH;
							} else {
								gestureState = States.TILT;
							}
						}
					}
				}

				// Check for pinch entry/reset
				if (gestureState == States.PINCH) {
					// Save the start anchor screen position
					anchorPos = mapController.screenToWorld(x1, y1, 0.45f);
					secondAnchorPos = mapController.screenToWorld(x2, y2, 0.45f);

					pinchBaseVector.setCoords(secondAnchorPos.x - anchorPos.x, secondAnchorPos.y - anchorPos.y);
					pinchBaseLength = (float) Math.sqrt(pinchBaseVector.x * pinchBaseVector.x + pinchBaseVector.y * pinchBaseVector.y);
					break;
				}
				anchorPos.setCoords(x1, y1);
				secondAnchorPos.setCoords(x2, y2);
				break;}

			case States.TILT:{
				final float x1 = x0;
				final float y1 = y0;

				mapController.setCameraLocked(true);
				final MapPos mapPos = mapController.getCameraPos();
				final MapPos focusPos = mapController.getFocusPos();
				MapPos upVector = mapController.getUpVector();
				mapController.setCameraLocked(false);

				// Calculate the angle to center
				deltaPos.setCoords(mapPos.x - focusPos.x, mapPos.y - focusPos.y, mapPos.z);
				float length = (float) Math.sqrt(deltaPos.x * deltaPos.x + deltaPos.y * deltaPos.y + deltaPos.z * deltaPos.z);
				// Current tilt is the elevation angle of the camera above the focus.
				float baseAngle = (float) Math.asin(deltaPos.z / length);

				// Calculate new angle
				float angle = baseAngle + (y1 - anchorPos.y) * 0.0034906585f;
				Range tiltRange = constraints.getTiltRangeRad();
				angle = Math.max(tiltRange.min, Math.min(tiltRange.max, angle));

				// Map back to tilt range
				angle = Utils.toRange(angle, tiltRange.min, tiltRange.max);
				deltaPos.z = (float) Math.sin(angle) * length;
				// Horizontal distance is what remains of the kept camera distance after the new
				// height, so tilting does not zoom.
				length = (float) Math.sqrt(length * length - deltaPos.z * deltaPos.z);

				// Camera is placed behind the focus along the up vector at that horizontal
				// distance.
				mapController.setViewState(focusPos.x - upVector.x * length, focusPos.y - upVector.y * length, deltaPos.z, focusPos.x, focusPos.y, false, true, true);

				// Save the latest screen position
				anchorPos.setCoords(x1, y1);
				break;}

			case States.PINCH:{
				final float x1 = x0;
				final float y1 = y0;
				final float x2 = MotionEventWrap.getX(event, 1);
				final float y2 = MotionEventWrap.getY(event, 1);

				mapController.setCameraLocked(true);
				final MapPos mapPos = mapController.getCameraPos();
				final MapPos focusPos = mapController.getFocusPos();
				MapPos upVector = mapController.getUpVector();
				final float groundResolution = mapController.getGroundResolution();
				mapController.setCameraLocked(false);

				// Map onto new screen position
				MapPos baseWorldPos = mapController.screenToWorld(x1, y1, 0.45f);
				MapPos newWorldPos = mapController.screenToWorld(x2, y2, 0.45f);

				pinchVector.setCoords(newWorldPos.x - baseWorldPos.x, newWorldPos.y - baseWorldPos.y, 0);
				final float newLength = (float) Math.sqrt(pinchVector.x * pinchVector.x + pinchVector.y * pinchVector.y);

				// Calculate screen movement
				deltaPos.setCoords(baseWorldPos.x - anchorPos.x, baseWorldPos.y - anchorPos.y, 0);

				// Make screen movement
				mapPos.setCoords(mapPos.x - deltaPos.x, mapPos.y - deltaPos.y, mapPos.z);
				focusPos.setCoords(focusPos.x - deltaPos.x, focusPos.y - deltaPos.y, focusPos.z);

				// Make screen rotation, via anchor point
				if (constraints.isRotatable()) {
					// Cosine and sine of the turn from the previous pinch vector to the new one,
					// from dot and cross products over both lengths.
					float scale = newLength * pinchBaseLength;
					float cos = (pinchVector.x * pinchBaseVector.x + pinchVector.y * pinchBaseVector.y) / scale;
					float sin = (pinchVector.x * pinchBaseVector.y - pinchVector.y * pinchBaseVector.x) / scale;
					// Camera, focus and up vector are rotated about the first finger's
					// world anchor, so that point stays under the finger.
					deltaPos.setCoords(anchorPos.x - mapPos.x, anchorPos.y - mapPos.y, 0);
					deltaPos.setCoords(cos * deltaPos.x - sin * deltaPos.y, sin * deltaPos.x + cos * deltaPos.y, 0);
					mapPos.setCoords(anchorPos.x - deltaPos.x, anchorPos.y - deltaPos.y, mapPos.z);

					deltaPos.setCoords(anchorPos.x - focusPos.x, anchorPos.y - focusPos.y, 0);
					deltaPos.setCoords(cos * deltaPos.x - sin * deltaPos.y, sin * deltaPos.x + cos * deltaPos.y, 0);
					focusPos.setCoords(anchorPos.x - deltaPos.x, anchorPos.y - deltaPos.y, focusPos.z);

					upVector.setCoords(cos * upVector.x - sin * upVector.y, sin * upVector.x + cos * upVector.y, 0);
				}

				// Map focus point onto new position
				deltaPos.setCoords(mapPos.x - focusPos.x, mapPos.y - focusPos.y, mapPos.z);
				float length = (float) Math.sqrt(deltaPos.x * deltaPos.x + deltaPos.y * deltaPos.y + deltaPos.z * deltaPos.z);

				// Ratio of the old finger spread to the new one; spreading the fingers gives a
				// scale below 1 and moves the camera closer.
				float scale = pinchBaseLength / newLength;
				
				
				// Clamp to zoom range
				Range zoomRange = constraints.getZoomRange();
				// Ground resolution divided by 2 to the zoom limit gives the allowed camera
				// distances; minResolution comes from the minimum zoom, so it is the larger
				// distance.
				float minResolution = groundResolution / (float) Math.pow(2.0, zoomRange.min);
				float maxResolution = groundResolution / (float) Math.pow(2.0, zoomRange.max);
				// The scale is cut so the camera distance stays between the two limits.
				if (length * scale > minResolution) {
					scale = minResolution / length;
				} else if (length * scale < maxResolution) {
					scale = maxResolution / length;
				}

				// Calculate new position
				deltaPos.setCoords(deltaPos.x * scale, deltaPos.y * scale, deltaPos.z * scale);
				// The focus is scaled about the anchor, so zoom centers on the first finger.
				focusPos.setCoords(anchorPos.x + (focusPos.x - anchorPos.x) * scale, anchorPos.y + (focusPos.y - anchorPos.y) * scale, 0);

				// Clamp new position to the map bounds
				final boolean seamlessPanning = options.isSeamlessHorizontalPan();
				final Bounds mapBounds = constraints.getMapBoundsInternal();
				if (!seamlessPanning ||
					// seamless panning only skips clamping when the bounds span the whole world width
					mapBounds.left != -Const.UNIT_SIZE ||
					mapBounds.right != Const.UNIT_SIZE) {
					focusPos.x = Utils.toRange(focusPos.x,
							mapBounds.left, mapBounds.right);
				}
				focusPos.y = Utils.toRange(focusPos.y,
						mapBounds.bottom, mapBounds.top);

				int moveDirection = 0;
				if (seamlessPanning) {
					// Handle seamless panning near +/-180 degree boundary
					if (focusPos.x > Const.UNIT_SIZE) {
						moveDirection = 1;
						focusPos.x = -Const.UNIT_SIZE + (focusPos.x - Const.UNIT_SIZE);
					} else if (focusPos.x < -Const.UNIT_SIZE) {
						moveDirection = -1;
						focusPos.x = Const.UNIT_SIZE + (focusPos.x + Const.UNIT_SIZE);
					}
				}

				// Map focus point onto new position

				mapPos.setCoords(focusPos.x + deltaPos.x, focusPos.y + deltaPos.y, deltaPos.z);
				// The new camera, focus and rotated up vector are applied in one call.
				mapController.setFrustum(mapPos.x, mapPos.y, mapPos.z,
						focusPos.x, focusPos.y, upVector.x, upVector.y, 0, true, true, true);
				// Handle seamless panning by locking to left or right edge
				if (moveDirection != 0) {
					mapController.onViewWrapped(moveDirection == -1);
				}

				// Save the latest screen anchors
				anchorPos = mapController.screenToWorld(x1, y1, 0.45f);
				secondAnchorPos = mapController.screenToWorld(x2, y2, 0.45f);

				// Save pinch base vector for rotation calculation
				
				pinchBaseVector.setCoords(secondAnchorPos.x - anchorPos.x, secondAnchorPos.y - anchorPos.y, 0);
				pinchBaseLength = (float) Math.sqrt(pinchBaseVector.x * pinchBaseVector.x + pinchBaseVector.y * pinchBaseVector.y);
				

				break;}

			case States.CLICK:
				if (clickThread.isRunning()) {
					clickThread.pointer1Moved(x0, y0);
					if (event.getPointerCount() > 1) {
						clickThread.pointer2Moved(MotionEventWrap.getX(event, 1), MotionEventWrap.getY(event, 1));
					}
				}
				break;
			}
			break;

		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_POINTER_1_UP:
			switch (gestureState) {
			case States.NONE:
				// The view state is saved only for a one-finger pan that began from CLICK.
				if (pressed) {
					mapController.startKineticPanning();
				}
				gestureState = States.CLICK;
				break;
			case States.TILT:{
				final float x2 = MotionEventWrap.getX(event, 1);
				final float y2 = MotionEventWrap.getY(event, 1);
				anchorPos = mapController.screenToWorld(x2, y2, 0.45f);
				gestureState = States.NONE;
				break;}
			case States.START:{
				final float x2 = MotionEventWrap.getX(event, 1);
				final float y2 = MotionEventWrap.getY(event, 1);
				anchorPos = mapController.screenToWorld(x2, y2, 0.45f);
				gestureState = States.NONE;
				break;}
			case States.PINCH:
				// When the first finger lifts from a pinch, panning continues from the second
				// finger's world anchor.
				anchorPos.setCoords(secondAnchorPos.x, secondAnchorPos.y, 0);
				gestureState = States.NONE;
				break;
			case States.CLICK:
				if (clickThread.isRunning()) {
					clickThread.pointer1Up();
				}
				break;
			}
			break;

		case MotionEvent.ACTION_POINTER_2_DOWN:
			// A second pointer means this press is no longer a single-finger pan, so kinetic
			// panning does not start on release.
			pressed = false;
			switch (gestureState) {
			case States.NONE:
				accumulatedDelta.setCoords(0, 0, 0);
				secondAccumulatedDelta.setCoords(0, 0, 0);
				anchorPos.setCoords(x0, y0, 0);
				secondAnchorPos.setCoords(MotionEventWrap.getX(event, 1), MotionEventWrap.getY(event, 1), 0);
				gestureState = States.START;
				break;
			case States.CLICK:{
				final float x2 = MotionEventWrap.getX(event, 1);
				final float y2 = MotionEventWrap.getY(event, 1);
				if (clickThread.isRunning()) {
					clickThread.pointer2Down(x2, y2);
				} else {
					// With no click detection running, a second pointer starts gesture recognition
					// directly.
					dualPointer(x0, y0, x2, y2);
				}
				break;}
			}
			break;

		case MotionEvent.ACTION_POINTER_2_UP:
			switch (gestureState) {
			case States.START:
				anchorPos = mapController.screenToWorld(x0, y0, 0.45f);
				gestureState = States.NONE;
				break;
			case States.TILT:
				anchorPos = mapController.screenToWorld(x0, y0, 0.45f);
				gestureState = States.NONE;
				break;
			case States.PINCH:
				gestureState = States.NONE;
				break;
			case States.CLICK:
				if (clickThread.isRunning()) {
					clickThread.pointer2Up();
				}
				break;
			}
			break;
		default:
			break;
		}

		return true;
	}

	/**
	 * Called when a pointer has made a single tap on the screen.
	 * 
	 * @param x
	 *            x-coordinate of the pointer.
	 * @param y
	 *            y-coordinate of the pointer.
	 */
	@Override
	public final void click(final float x, final float y) {
		mapController.click(x, y);
	}

	/**
	 * Called when a pointer has made a long click on the screen.
	 * 
	 * @param x
	 *            x-coordinate of the pointers.
	 * @param y
	 *            y-coordinate of the pointers.
	 */
	@Override
	public final void longClick(final float x, final float y) {
		mapController.longClick(x, y);
		singlePointer(x, y);
	}

	/**
	 * Called when a pointer has been double tapped on the screen.
	 * 
	 * @param x
	 *            The x-coordinate of the center.
	 * @param y
	 *            The y-coordinate of the center.
	 */
	@Override
	public final void doubleClick(final float x, final float y) {
		if (options.isDoubleClickZoomIn()) {
			mapController.zoom(1);
		}
	}

	/**
	 * Called when two pointers/fingers have made a single tap on the screen.
	 */
	@Override
	public final void dualClick() {
		if (options.isDualClickZoomOut()) {
			mapController.zoom(-1);
		}
	}

	/**
	 * Starts single pointer panning from the given screen position.
	 */
	@Override
	public final void singlePointer(final float x, final float y) {
		// Leaves CLICK for panning from the world point under the pointer.
		anchorPos = mapController.screenToWorld(x, y, 0.45f);
		gestureState = States.NONE;
	}

	/**
	 * Starts two pointer gesture recognition from the given screen positions.
	 */
	@Override
	public final void dualPointer(final float x1, final float y1, final float x2,
			final float y2) {
		accumulatedDelta.setCoords(0, 0, 0);
		secondAccumulatedDelta.setCoords(0, 0, 0);
		// Anchors are screen pixels here, matching what START expects.
		anchorPos.setCoords(x1, y1, 0);
		secondAnchorPos.setCoords(x2, y2, 0);
		gestureState = States.START;
	}

	@Override
	public final void onStartMapping() {
		clickThread.setTouchHandler(this);
	}

	@Override
	public final void onStopMapping() {
		clickThread.setTouchHandler(null);
	}
}
