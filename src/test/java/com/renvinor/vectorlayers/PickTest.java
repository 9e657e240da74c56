package com.renvinor.vectorlayers;

import static com.renvinor.vectorlayers.VectorDrawTest.PROJ;
import static com.renvinor.vectorlayers.VectorDrawTest.bitmap;
import static com.renvinor.vectorlayers.VectorDrawTest.pos;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.renvinor.components.MapPos;
import com.renvinor.geometry.Marker;
import com.renvinor.geometry.Point;
import com.renvinor.geometry.VectorElement;
import com.renvinor.style.MarkerStyle;
import com.renvinor.style.PointStyle;
import com.renvinor.ui.DefaultLabel;
import com.renvinor.ui.MapListener;
import com.renvinor.vectorlayers.VectorDrawTest.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

/**
 * Taps and long presses read the picking colour under the finger and report the element, the
 * open label or the map; selecting opens an element's label and deselecting closes it.
 */
@RunWith(RobolectricTestRunner.class)
public class PickTest {
	/** What the listener was told, in order. */
	private final List<List<Object>> events = new ArrayList<List<Object>>();
	private final MapListener listener = new MapListener() {
		@Override
		public void onSurfaceChanged(final GL10 gl, final int width, final int height) {
		}

		@Override
		public void onDrawFrameBefore3D(final GL10 gl, final float deltaSeconds) {
		}

		@Override
		public void onDrawFrameAfter3D(final GL10 gl, final float deltaSeconds) {
		}

		@Override
		public void onMapMoved() {
		}

		@Override
		public void onMapClicked(final float x, final float y, final boolean longClick) {
			events.add(Arrays.<Object>asList("map", x, y, longClick));
		}

		@Override
		public void onVectorElementClicked(final VectorElement element, final boolean longClick) {
			events.add(Arrays.<Object>asList("element", element, longClick));
		}

		@Override
		public void onLabelClicked(final VectorElement element, final boolean longClick) {
			events.add(Arrays.<Object>asList("label", element, longClick));
		}
	};

	private final MarkerLayer markers = new MarkerLayer(PROJ);
	private final GeometryLayer points = new GeometryLayer(PROJ);
	private final Marker marker = new Marker(pos(0, 0), new DefaultLabel("Tallinn"), MarkerStyle.builder().setBitmap(bitmap(16)).build(), null);
	private Map map;

	/** Map centred on a point and, drawn after it for picking, a labelled marker standing on it. */
	@Before
	public void setUp() throws Exception {
		points.add(new Point(pos(0, 0), null, PointStyle.builder().setBitmap(bitmap(8)).build(), null));
		markers.add(marker);
		map = new Map(points, markers);
		map.view.getOptions().setMapListener(listener);
		// Waits until both layers' culls have run, so taps meet the drawn point and marker.
		map.cull(points, 1);
		map.cull(markers, 1);
	}

	/** One tap (or long press) picked in a frame; returns the listener's events. */
	private List<List<Object>> tap(final float x, final float y, final boolean longClick, final int... rgba) {
		// Set before the frame so the picking pass reads back this colour under the finger.
		map.rec.pixel = new byte[] { (byte) rgba[0], (byte) rgba[1], (byte) rgba[2], (byte) rgba[3] };
		if (longClick) {
			map.r.longClick(x, y);
		} else {
			map.r.click(x, y);
		}
		// The tap is only picked while this frame is drawn.
		map.frame();
		// Runs what the frame posted to the main looper, so listener events sent there are
		// recorded before the copy.
		ShadowLooper.idleMainLooper();
		// Copied, then cleared, so each call returns only its own tap's events.
		final List<List<Object>> seen = new ArrayList<List<Object>>(events);
		events.clear();
		return seen;
	}

	/** Whether the next frame draws a label in screen pixels. */
	private boolean labelShown() {
		map.frame();
		// A drawn label sets one orthographic projection; with no label open there is no glOrthof
		// call.
		return map.rec.calls("glOrthof").size() == 1;
	}

	@Test
	public void tapsReportTheElementTheOpenLabelOrTheMap() {
		// Picking colour of the second element drawn (index 1: blue 1 of 31): the marker
		assertEquals(Arrays.asList(Arrays.<Object>asList("element", marker, true)), tap(240, 400, true, 0, 0, 8, 255));
		// One pixel is read, its row counted from the bottom as GL does: 800 - 400 - 1 = 399.
		assertArrayEquals(new Object[] { 240, 399, 1, 1, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE }, Arrays.copyOf(map.rec.calls("glReadPixels").get(0).args, 6));
		// A long press reports the marker without opening its label.
		assertEquals(false, labelShown());
		assertEquals(Arrays.asList(Arrays.<Object>asList("element", marker, false)), tap(240, 400, false, 0, 0, 8, 255));
		assertEquals(true, labelShown());

		// The label stands above the 83 pixel high marker
		assertEquals(Arrays.asList(Arrays.<Object>asList("label", marker, false)), tap(240, 300, false, 255, 255, 255, 255));
		// A tap on the open label is answered without reading a pixel.
		assertEquals(0, map.rec.calls("glReadPixels").size());

		// White matches no element, so a tap below the marker goes to the map.
		final List<List<Object>> clicked = tap(240, 600, false, 255, 255, 255, 255);
		// The map click carries the ground point, at height 0, under the tap.
		final MapPos ground = map.r.screenToWorld(240, 600, 0);
		assertEquals(Arrays.<Object>asList("map", ground.x, ground.y, false), clicked.get(0));
		// Tapping the map closes the open label.
		assertEquals(false, labelShown());
	}

	@Test
	public void elementsPastTheSixteenthArePickedByTheirOwnColour() throws Exception {
		for (int i = 0; i < 24; i++) {
			markers.add(new Marker(pos(0, 0), null, MarkerStyle.builder().setBitmap(bitmap(16)).build(), null));
		}
		// The labelled marker plus the 24 added.
		map.cull(markers, 25);
		tap(240, 400, false, 255, 255, 255, 255);
		// The pixel a device reads back where the last element (index 25) was drawn; the picking
		// pass set the point's colour, white after the geometry, then the markers' colours
		final Object[] colour = map.rec.calls("glColor4f").get(26).args;
		final int[] rgba = new int[4];
		for (int i = 0; i < 4; i++) {
			// Converted as a device stores a colour byte: clamped to 0..1, then scaled and
			// rounded, so 0.5 gives 128.
			rgba[i] = Math.round(Math.max(0, Math.min(1, (Float) colour[i])) * 255);
		}
		// Index 24 of the markers is the last of the 25.
		assertEquals(Arrays.asList(Arrays.<Object>asList("element", markers.getVisibleElements().get(24), false)), tap(240, 400, false, rgba));
	}

	@Test
	public void selectOpensTheLabelAndDeselectClosesIt() {
		map.view.selectVectorElement(marker);
		assertEquals(true, labelShown());
		map.view.deselectVectorElement();
		assertEquals(false, labelShown());
		// Closing the label frees its texture once.
		assertEquals(1, map.rec.calls("glDeleteTextures").size());
	}
}
