/*
 * Drives MapView with built MotionEvents and checks the camera it ends with. setUp builds the view
 * once, with a base layer that only records requested tiles, and hands a recording GL to the
 * renderer at the view's size before startMapping. Every setUp then installs a listener for the
 * current test, resets constraints and camera, and draws a frame. Tests send events through touch,
 * pause with sleep where handling depends on time, and compare focus, zoom, tilt and rotation with
 * renderer.screenToWorld points. Options that setUp does not reset are turned off again by the
 * test that turned them on.
 */
package com.renvinor.touchhandlers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Looper;
import android.view.MotionEvent;

import com.renvinor.MapView;
import com.renvinor.components.Bounds;
import com.renvinor.components.Components;
import com.renvinor.components.ImmutableMapPos;
import com.renvinor.components.MapPos;
import com.renvinor.components.Range;
import com.renvinor.components.TileQuadTreeNode;
import com.renvinor.geometry.VectorElement;
import com.renvinor.projections.EPSG3857;
import com.renvinor.rasterlayers.TMSMapLayer;
import com.renvinor.render.MapRenderer;
import com.renvinor.stubs.GLRecorder;
import com.renvinor.ui.MapListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

/**
 * Gestures through MapView.onTouchEvent on a 480 x 800 view, read back through MapView. One view
 * (and so one click thread) serves all tests; each starts from focus 0, 0, zoom 3, no tilt or
 * rotation.
 */
@RunWith(RobolectricTestRunner.class)
public class MapTouchHandlerTest {
	/**
	 * The view, renderer and rec are static so the one view outlives each test instance; only the
	 * first setUp assigns them.
	 */
	private static MapView view;
	private static MapRenderer renderer;
	private static GLRecorder rec;
	/** X centres of the tiles the raster cull asked the base layer for. */
	private static final List<Float> fetched = new ArrayList<Float>();
	private static final EPSG3857 proj = new EPSG3857();
	/**
	 * Each test instance has its own list, so a test starts with no clicks; setUp points the new
	 * listener at this list.
	 */
	private final List<float[]> clicks = new ArrayList<float[]>();
	/**
	 * Set by every ACTION_DOWN sent and reused as the gesture start time of the events that
	 * follow, until the next down.
	 */
	private long downTime;

	@Before
	public void setUp() throws Exception {
		// Only the first test builds the view and its renderer; later tests reuse them as they
		// were left.
		if (view == null) {
			view = new MapView(RuntimeEnvironment.getApplication());
			view.setComponents(new Components());
			// The base layer never downloads: the overridden fetchTile only records each tile's X
			// centre, which seamlessDragWrapsAndCullRepeatsWorld reads after its frames.
			view.getLayers().setBaseLayer(new TMSMapLayer(proj, 0, 18, 0, "http://127.0.0.1:1/", "/", ".png") {
				@Override
				public void fetchTile(final TileQuadTreeNode node) {
					synchronized (fetched) {
						fetched.add(node.centerX);
					}
				}
			});
			renderer = view.getComponents().mapRenderers.getRenderer();
			rec = new GLRecorder();
			// The renderer is driven directly with the recording GL, in surface order: created,
			// sized to 480 x 800, and then drawn frame by frame.
			renderer.onSurfaceCreated(rec.gl, null);
			renderer.onSurfaceChanged(rec.gl, 480, 800);
			view.startMapping();
		}
		// Each click is stored as x, y and a flag that is 1 for a long click and 0 for a short
		// one.
		view.getOptions().setMapListener(new MapListener() {
			public void onSurfaceChanged(GL10 gl, int width, int height) {}
			public void onDrawFrameBefore3D(GL10 gl, float deltaSeconds) {}
			public void onDrawFrameAfter3D(GL10 gl, float deltaSeconds) {}
			public void onMapMoved() {}
			public void onMapClicked(float x, float y, boolean longClick) {
				clicks.add(new float[] { x, y, longClick ? 1 : 0 });
			}
			public void onVectorElementClicked(VectorElement vectorElement, boolean longClick) {}
			public void onLabelClicked(VectorElement vectorElement, boolean longClick) {}
		});
		// Undoes what an earlier test may have left: coasting, map bounds, rotatability, zoom
		// range 0 to 24, rotation, tilt, zoom and focus. It then draws one frame with the reset
		// camera.
		renderer.stopKineticPanning();
		view.getConstraints().setMapBounds(null);
		view.getConstraints().setRotatable(true);
		view.getConstraints().setZoomRange(new Range(0, 24));
		view.setRotation(0);
		view.setTilt(90);
		view.setZoom(3);
		view.setFocusPoint(0, 0);
		renderer.onDrawFrame(rec.gl);
	}

	/** Sends an event with the given pointers (x, y pairs); POINTER_DOWN/UP of pointer 1. */
	private void touch(final int action, final float... xy) {
		// xy holds one x, y pair per pointer, so n pairs give pointers with ids 0 to n-1 in that
		// order.
		final int n = xy.length / 2;
		final long now = System.currentTimeMillis();
		if (action == MotionEvent.ACTION_DOWN) {
			downTime = now;
		}
		final MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
		final MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		// Pointer down and up must carry the pointer's index in the action bits. Index 1 is
		// shifted in, so ACTION_POINTER_DOWN (5) is sent as 5 | 1 << 8 = 261.
		final int a = action == MotionEvent.ACTION_POINTER_DOWN || action == MotionEvent.ACTION_POINTER_UP
				? action | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT) : action;
		// X and y precision are 1 and every other field is 0. The event goes straight to
		// onTouchEvent without any view dispatch.
		view.onTouchEvent(MotionEvent.obtain(downTime, now, a, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
	}

	private static void sleep(final long ms) throws InterruptedException {
		Thread.sleep(ms);
	}

	/** Focus in internal coordinates, read through MapView. */
	private static MapPos focus() {
		// getFocusPoint answers in projection units; converting back to internal coordinates puts
		// it in the space the assertions share with renderer.screenToWorld.
		final MapPos f = view.getFocusPoint();
		final ImmutableMapPos p = proj.toInternal(f.x, f.y);
		return new MapPos(p.x, p.y);
	}

	/** Starts a one-finger drag at x, y: the click thread takes a 20 pixel move as a drag. */
	private void startDrag(final float x, final float y) throws InterruptedException {
		// The down is 20 px left of the target, so the move to x, y already counts as a drag. The
		// 50 ms sleep gives the click thread time before the next event.
		touch(MotionEvent.ACTION_DOWN, x - 20, y);
		touch(MotionEvent.ACTION_MOVE, x, y);
		sleep(50);
	}

	@Test
	public void dragKeepsWorldPointUnderFinger() throws Exception {
		startDrag(200, 400);
		final MapPos f0 = focus();
		// Both points are taken before the finger moves on. held minus target is therefore how far
		// the focus must shift for the world point under 200, 400 to end under 330, 520.
		final MapPos held = renderer.screenToWorld(200, 400, 0.45f);
		final MapPos target = renderer.screenToWorld(330, 520, 0.45f);
		touch(MotionEvent.ACTION_MOVE, 260, 450);
		touch(MotionEvent.ACTION_MOVE, 330, 520);
		touch(MotionEvent.ACTION_UP, 330, 520);
		final MapPos f = focus();
		assertEquals(f0.x + held.x - target.x, f.x, 2);
		assertEquals(f0.y + held.y - target.y, f.y, 2);
	}

	@Test
	public void dragStopsAtMapBounds() throws Exception {
		// Bounds are 1,000,000 either side of 0 in projection units. The drag is 90 px left and
		// 600 px down, which pushes the focus right and up. The test expects the focus to stop at
		// both upper limits, so it reads getFocusPoint in those units.
		view.getConstraints().setMapBounds(new Bounds(-1000000, 1000000, 1000000, -1000000));
		startDrag(100, 100);
		touch(MotionEvent.ACTION_MOVE, 10, 700);
		touch(MotionEvent.ACTION_UP, 10, 700);
		final MapPos f = view.getFocusPoint();
		assertEquals(1000000, f.x, 10);
		assertEquals(1000000, f.y, 10);
	}

	@Test
	public void seamlessDragWrapsAndCullRepeatsWorld() throws Exception {
		view.getOptions().setSeamlessHorizontalPan(true);
		final MapPos edge = proj.fromInternal(499000, 0);
		view.setFocusPoint(edge.x, edge.y);
		startDrag(240, 400);
		// The 40 px drag to the left moves the focus right by 40 pixels' worth from 499000. The
		// formula treats the internal world as 1,000,000 wide, so passing its right edge puts the
		// focus that far to the left.
		final float expected = 499000 + 40 * pixelSize() - 1000000;
		touch(MotionEvent.ACTION_MOVE, 200, 400);
		touch(MotionEvent.ACTION_UP, 200, 400);
		assertEquals(expected, focus().x, 50);
		// Cleared after the drag so that only tiles requested by the following eight frames count;
		// the 100 ms pauses leave time for the requests.
		synchronized (fetched) {
			fetched.clear();
		}
		for (int i = 0; i < 8; i++) {
			renderer.onDrawFrame(rec.gl);
			sleep(100);
		}
		view.getOptions().setSeamlessHorizontalPan(false);
		synchronized (fetched) {
			boolean left = false;
			for (final float x : fetched) {
				// A tile centred left of -500000 lies past the left edge the focus has just
				// wrapped to, in a repeated copy of the world.
				left |= x < -500000;
			}
			assertTrue(left);
		}
	}

	/** World size of a pixel at the focus (no tilt). */
	private static float pixelSize() {
		// Measured along the top screen row as the X difference between screen x 1 and x 0.
		return renderer.screenToWorld(1, 0, 0.45f).x - renderer.screenToWorld(0, 0, 0.45f).x;
	}

	@Test
	public void pinchZoomsAndRotatesAboutFirstFinger() throws Exception {
		// Capping the zoom at 4 lets the last move check the clamp.
		view.getConstraints().setZoomRange(new Range(0, 4));
		touch(MotionEvent.ACTION_DOWN, 200, 400);
		sleep(120);
		touch(MotionEvent.ACTION_POINTER_DOWN, 200, 400, 280, 400);
		sleep(50);
		// This first move spreads the fingers to 130 px apart, and held is read after it. Later
		// zoom and rotation are measured from this state.
		touch(MotionEvent.ACTION_MOVE, 200, 400, 330, 400);
		final MapPos held = renderer.screenToWorld(200, 400, 0.45f);
		touch(MotionEvent.ACTION_MOVE, 200, 400, 200, 560);
		// The fingers go from 130 px apart horizontally to 160 px apart vertically. Zoom rises by
		// log2(160 / 130) ≈ 0.30 from 3, and the quarter turn of the finger pair reads as rotation
		// -90.
		assertEquals(3 + Math.log(160.0 / 130) / Math.log(2), view.getZoom(), 1e-3);
		assertEquals(-90, view.getRotation(), 0.1);
		final MapPos under = renderer.screenToWorld(200, 400, 0.45f);
		// The first finger never moves, so the world point under it must stay there through the
		// zoom and the rotation.
		assertEquals(held.x, under.x, 2);
		assertEquals(held.y, under.y, 2);
		// 390 px apart would give 3 + log2(390 / 130) ≈ 4.58, which the 0 to 4 range holds at 4.
		touch(MotionEvent.ACTION_MOVE, 200, 400, 200, 790);
		assertEquals(4, view.getZoom(), 1e-3);
		touch(MotionEvent.ACTION_POINTER_UP, 200, 400, 200, 790);
		touch(MotionEvent.ACTION_UP, 200, 400);
	}

	/** A pinch whose first finger stays still is a pinch, not a two-finger tap. */
	@Test
	public void pinchWithTheFirstFingerStillZooms() throws Exception {
		// Two-finger tap zoom-out is on so that a misread tap would show up: twoFingerTapZoomsOut
		// shows a tap drops the zoom from 3 to 2.
		view.getOptions().setDualClickZoomOut(true);
		touch(MotionEvent.ACTION_DOWN, 240, 200);
		touch(MotionEvent.ACTION_POINTER_DOWN, 240, 200, 240, 280);
		// The second finger moves in 30 px steps about 16 ms apart. From the first move (110 px
		// apart) to the last (560 px), the spread grows about 5.1 times, over two zoom levels
		// above 3.
		for (int y = 310; y <= 760; y += 30) {
			sleep(16);
			touch(MotionEvent.ACTION_MOVE, 240, 200, 240, y);
		}
		touch(MotionEvent.ACTION_POINTER_UP, 240, 200, 240, 760);
		touch(MotionEvent.ACTION_UP, 240, 200);
		sleep(50);
		view.getOptions().setDualClickZoomOut(false);
		assertTrue(view.getZoom() > 4.5);
	}

	@Test
	public void twoFingersUpTilt() throws Exception {
		touch(MotionEvent.ACTION_DOWN, 200, 400);
		sleep(120);
		touch(MotionEvent.ACTION_POINTER_DOWN, 200, 400, 280, 400);
		sleep(50);
		// Both fingers move up together while their distance stays at 80 px. The tilt goes from 90
		// to 80 after these moves while the zoom stays 3.
		touch(MotionEvent.ACTION_MOVE, 200, 360, 280, 360);
		touch(MotionEvent.ACTION_MOVE, 200, 310, 280, 310);
		assertEquals(80, view.getTilt(), 0.1);
		assertEquals(3, view.getZoom(), 1e-3);
		// A further 300 px up ends the tilt at 30 rather than continuing in proportion.
		touch(MotionEvent.ACTION_MOVE, 200, 10, 280, 10);
		assertEquals(30, view.getTilt(), 0.1);
		touch(MotionEvent.ACTION_POINTER_UP, 200, 10, 280, 10);
		touch(MotionEvent.ACTION_UP, 200, 10);
	}

	/** A second finger joining a pan starts gesture recognition from both fingers' positions. */
	@Test
	public void secondFingerDuringPanTilts() throws Exception {
		startDrag(200, 400);
		// Unlike twoFingersUpTilt there is no pause: the second finger lands during a drag, and
		// the same upward moves must still give tilt 80.
		touch(MotionEvent.ACTION_POINTER_DOWN, 200, 400, 280, 400);
		touch(MotionEvent.ACTION_MOVE, 200, 360, 280, 360);
		touch(MotionEvent.ACTION_MOVE, 200, 310, 280, 310);
		touch(MotionEvent.ACTION_POINTER_UP, 200, 310, 280, 310);
		touch(MotionEvent.ACTION_UP, 200, 310);
		assertEquals(80, view.getTilt(), 0.1);
	}

	@Test
	public void doubleTapZoomsIn() throws Exception {
		view.getOptions().setDoubleClickZoomIn(true);
		// Two taps at the same spot 50 ms apart, with the second held 50 ms, must raise the zoom
		// one level from 3.
		touch(MotionEvent.ACTION_DOWN, 240, 400);
		touch(MotionEvent.ACTION_UP, 240, 400);
		sleep(50);
		touch(MotionEvent.ACTION_DOWN, 240, 400);
		sleep(50);
		touch(MotionEvent.ACTION_UP, 240, 400);
		view.getOptions().setDoubleClickZoomIn(false);
		assertEquals(4, view.getZoom(), 1e-3);
	}

	@Test
	public void twoFingerTapZoomsOut() throws Exception {
		view.getOptions().setDualClickZoomOut(true);
		// The second finger goes down and up without moving before the first lifts. The sleep
		// waits for the zoom-out, one level from 3 to 2.
		touch(MotionEvent.ACTION_DOWN, 200, 400);
		touch(MotionEvent.ACTION_POINTER_DOWN, 200, 400, 280, 400);
		touch(MotionEvent.ACTION_POINTER_UP, 200, 400, 280, 400);
		touch(MotionEvent.ACTION_UP, 200, 400);
		sleep(50);
		view.getOptions().setDualClickZoomOut(false);
		assertEquals(2, view.getZoom(), 1e-3);
	}

	/** Runs a frame (picking the queued taps) and delivers the listener's messages. */
	private void frameAndIdle() {
		renderer.onDrawFrame(rec.gl);
		Shadows.shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void tapReachesMapListener() throws Exception {
		touch(MotionEvent.ACTION_DOWN, 240, 400);
		touch(MotionEvent.ACTION_UP, 240, 400);
		// The wait comes before the frame, so the tap is already queued when the frame picks it.
		sleep(450);
		frameAndIdle();
		assertEquals(1, clicks.size());
		// A tap at the centre of the 480 x 800 view reports the focus, 0, 0, with the short-click
		// flag 0.
		assertEquals(0, clicks.get(0)[0], 1);
		assertEquals(0, clicks.get(0)[1], 1);
		assertEquals(0, clicks.get(0)[2], 0);
	}

	@Test
	public void longPressReachesMapListenerThenPans() throws Exception {
		// Both world points are taken with the reset camera, before the finger goes down.
		final MapPos held = renderer.screenToWorld(100, 300, 0.45f);
		final MapPos target = renderer.screenToWorld(160, 300, 0.45f);
		touch(MotionEvent.ACTION_DOWN, 100, 300);
		// Holding 450 ms without moving is a long press: after the frame, the listener gets the
		// pressed world point with flag 1.
		sleep(450);
		frameAndIdle();
		assertEquals(1, clicks.size());
		assertEquals(held.x, clicks.get(0)[0], 1);
		assertEquals(held.y, clicks.get(0)[1], 1);
		assertEquals(1, clicks.get(0)[2], 0);
		// The same finger then pans 60 px right, which must move the focus from 0 by held minus
		// target.
		touch(MotionEvent.ACTION_MOVE, 160, 300);
		touch(MotionEvent.ACTION_UP, 160, 300);
		assertEquals(held.x - target.x, focus().x, 2);
	}

	@Test
	public void kineticPanningCoastsAndStops() throws Exception {
		view.getOptions().setKineticPanning(true);
		fling();
		// The fling was to the right, so two more frames after the release must move the focus
		// further left.
		final float x0 = focus().x;
		renderer.onDrawFrame(rec.gl);
		sleep(20);
		renderer.onDrawFrame(rec.gl);
		assertTrue(focus().x < x0);
		// Slows to a stop: moves less in the second ten frames than in the first ten
		final float[] xs = new float[200];
		int i = 0;
		for (xs[0] = focus().x; i < 199 && renderer.isAnimating(); i++) {
			sleep(20);
			renderer.onDrawFrame(rec.gl);
			xs[i + 1] = focus().x;
		}
		// The coast must last more than 20 frames and end before the cap.
		assertTrue(i > 20 && i < 199);
		assertTrue(xs[10] - xs[20] < xs[0] - xs[10]);
		// Once animation has stopped, another frame must leave the focus exactly where it was.
		renderer.onDrawFrame(rec.gl);
		assertEquals(xs[i], focus().x, 0);
		// A new touch stops it
		fling();
		renderer.onDrawFrame(rec.gl);
		// x is read right after the down. The next frame must not move the focus, which shows the
		// coast has stopped.
		touch(MotionEvent.ACTION_DOWN, 240, 400);
		final float x = focus().x;
		sleep(20);
		renderer.onDrawFrame(rec.gl);
		touch(MotionEvent.ACTION_UP, 240, 400);
		view.getOptions().setKineticPanning(false);
		assertEquals(x, focus().x, 0);
		// The wait and frame consume the tap this down and up make, within this test.
		sleep(450);
		frameAndIdle();
	}

	/** Flings left past the edge: coasting wraps; a wrap while dragging is no speed. */
	@Test
	public void kineticPanningWrapsWithSeamlessPan() throws Exception {
		view.getOptions().setKineticPanning(true);
		view.getOptions().setSeamlessHorizontalPan(true);
		// Each start lies left of centre, and the fling to the right pushes the focus further
		// left. After 30 coasting frames, the focus must have wrapped to between 0 and 490000.
		for (final float start : new float[] { -440000, -470000 }) {
			final MapPos edge = proj.fromInternal(start, 0);
			view.setFocusPoint(edge.x, edge.y);
			fling();
			for (int i = 0; i < 30; i++) {
				sleep(20);
				renderer.onDrawFrame(rec.gl);
			}
			// A tap stops any remaining coast before the focus is read.
			touch(MotionEvent.ACTION_DOWN, 240, 400);
			touch(MotionEvent.ACTION_UP, 240, 400);
			final float x = focus().x;
			assertTrue(x > 0 && x < 490000);
			sleep(450);
			frameAndIdle();
		}
		view.getOptions().setKineticPanning(false);
		view.getOptions().setSeamlessHorizontalPan(false);
	}

	/** A fast drag to the right, released while moving. */
	private void fling() throws InterruptedException {
		// The finger goes down at 80 and moves to 100, then in 20 px steps 15 ms apart to 180. It
		// is released at the last point without stopping.
		startDrag(100, 400);
		for (int x = 120; x <= 180; x += 20) {
			touch(MotionEvent.ACTION_MOVE, x, 400);
			sleep(15);
		}
		touch(MotionEvent.ACTION_UP, 180, 400);
	}
}
