/*
 * Moves the camera through MapView on a 480 x 800 surface and compares zoom, tilt, rotation, focus
 * and camera position with values read from the renderer. A second test sets zoom, tilt,
 * map-bounds and rotation constraints and checks that each setter clamps to them. setUp gives the
 * view a TMS base layer and a surface but never starts mapping.
 */
package com.renvinor.render;

import static org.junit.Assert.assertEquals;

import com.renvinor.MapView;
import com.renvinor.components.Bounds;
import com.renvinor.components.Components;
import com.renvinor.components.Constraints;
import com.renvinor.components.MapPos;
import com.renvinor.components.Range;
import com.renvinor.projections.EPSG3857;
import com.renvinor.rasterlayers.TMSMapLayer;
import com.renvinor.stubs.GLRecorder;
import com.renvinor.utils.Const;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CameraTest {
	private final EPSG3857 projection = new EPSG3857();
	private MapView mapView;
	private MapRenderer renderer;

	@Before
	public void setUp() {
		mapView = new MapView(RuntimeEnvironment.getApplication());
		mapView.setComponents(new Components());
		mapView.getLayers().setBaseLayer(new TMSMapLayer(projection, 0, 18, 0, "http://127.0.0.1:1/", "/", ".png"));
		renderer = mapView.getComponents().mapRenderers.getRenderer();
		renderer.onSurfaceChanged(new GLRecorder().gl, 480, 800);
	}

	@Test
	public void cameraApiThroughMapView() {
		mapView.setFocusPoint(2755560, 8276000);
		mapView.setZoom(5);
		// At zoom 5 the 800 pixel high view shows 800 / (256 * 2^5) of the world's height
		final MapPos camera = renderer.getCameraPos();
		// camera.z times twice the half-FOV tangent is the visible height in internal units, and
		// dividing by 2 * UNIT_SIZE turns it into a fraction of the world. The expected value is
		// 800 / 8192 ≈ 0.0977.
		assertEquals(800.0 / (256 * 32), camera.z * 2 * Const.HALF_FOV_TAN_Y / (2 * Const.UNIT_SIZE), 1e-6);
		// A new surface size keeps the zoom
		renderer.onSurfaceChanged(new GLRecorder().gl, 480, 400);
		assertEquals(5, mapView.getZoom(), 1e-4);

		mapView.zoomIn();
		mapView.zoomOut();
		mapView.zoom(0.5f);
		mapView.setTilt(60);
		mapView.tilt(-10);
		mapView.setRotation(30);
		mapView.rotate(15);
		// zoomIn and zoomOut cancel out and zoom(0.5) adds half a level, giving 5.5. The tilt is
		// 60 - 10 = 50 and the rotation is 30 + 15 = 45.
		assertEquals(5.5, mapView.getZoom(), 1e-4);
		assertEquals(50, mapView.getTilt(), 1e-3);
		assertEquals(45, mapView.getRotation(), 1e-3);
		final MapPos focus = mapView.getFocusPoint();
		// A 4 unit tolerance allows for rounding in the round trip through internal coordinates.
		assertEquals(2755560, focus.x, 4);
		assertEquals(8276000, focus.y, 4);

		// The camera is behind the focus, opposite the up vector (sin, cos of the rotation)
		final double distance = renderer.getGroundResolution() / Math.pow(2, 5.5);
		// The horizontal part of the distance is cos 50° of it, split equally between x and y
		// because a 45° rotation has sine = cosine = √0.5.
		final double back = distance * Math.cos(Math.toRadians(50)) * Math.sqrt(0.5);
		final MapPos internalFocus = renderer.getFocusPos();
		final MapPos internalCamera = renderer.getCameraPos();
		assertEquals(internalFocus.x - back, internalCamera.x, 1e-2);
		assertEquals(internalFocus.y - back, internalCamera.y, 1e-2);
		assertEquals(distance * Math.sin(Math.toRadians(50)), internalCamera.z, 1e-2);
		final MapPos mapCamera = mapView.getCameraPos();
		final MapPos expected = projection.fromInternal(internalCamera.x, internalCamera.y);
		// A tolerance of 0 requires that MapView's camera is exactly the projection's conversion
		// of the renderer's camera.
		assertEquals(expected.x, mapCamera.x, 0);
		assertEquals(expected.y, mapCamera.y, 0);
	}

	@Test
	public void constraintsClampTheCamera() {
		final Constraints constraints = mapView.getConstraints();
		constraints.setZoomRange(new Range(2, 10));
		constraints.setTiltRange(new Range(40, 80));
		// The focus tests below show the bounds clamping x to 2,000,000..3,000,000 and y to
		// 8,000,000..9,000,000.
		constraints.setMapBounds(new Bounds(2000000, 9000000, 3000000, 8000000));

		mapView.setZoom(12);
		assertEquals(10, mapView.getZoom(), 1e-4);
		// From 10, zoom(-9) would reach 1 and is clamped up to the minimum of 2.
		mapView.zoom(-9);
		assertEquals(2, mapView.getZoom(), 1e-4);
		mapView.setTilt(20);
		assertEquals(40, mapView.getTilt(), 1e-3);
		// From 40, tilt(60) would reach 100 and is clamped to 80.
		mapView.tilt(60);
		assertEquals(80, mapView.getTilt(), 1e-3);

		mapView.setFocusPoint(0, 0);
		MapPos focus = mapView.getFocusPoint();
		assertEquals(2000000, focus.x, 4);
		assertEquals(8000000, focus.y, 4);
		mapView.setFocusPoint(5000000, 10000000);
		focus = mapView.getFocusPoint();
		assertEquals(3000000, focus.x, 4);
		assertEquals(9000000, focus.y, 4);

		constraints.setRotatable(false);
		mapView.setRotation(30);
		mapView.rotate(10);
		// With rotation off, both the absolute and the relative call leave the rotation at 0.
		assertEquals(0, mapView.getRotation(), 0);
	}
}
