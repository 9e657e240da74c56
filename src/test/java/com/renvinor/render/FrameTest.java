/*
 * Draws frames into a GLRecorder and inspects the recorded calls. The tests check the background
 * plane colour option, the order of MapListener callbacks across frames, and the tile fade-in
 * option. setUp creates the view and the GL surface, and each test sets the surface size before
 * drawing. Helpers search the recorded calls for the colour that was current at a draw or at a
 * texture bind.
 */
package com.renvinor.render;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.os.Looper;

import com.renvinor.MapView;
import com.renvinor.components.Components;
import com.renvinor.components.Options;
import com.renvinor.components.TileDrawData;
import com.renvinor.projections.EPSG3857;
import com.renvinor.rasterlayers.TMSMapLayer;
import com.renvinor.geometry.VectorElement;
import com.renvinor.stubs.GLRecorder;
import com.renvinor.ui.MapListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

@RunWith(RobolectricTestRunner.class)
public class FrameTest {
	private final GLRecorder rec = new GLRecorder();
	private MapView mapView;
	private MapRenderer renderer;

	@Before
	public void setUp() {
		mapView = new MapView(RuntimeEnvironment.getApplication());
		mapView.setComponents(new Components());
		renderer = mapView.getComponents().mapRenderers.getRenderer();
		renderer.onSurfaceCreated(rec.gl, null);
	}

	/** Vertices of the first strip the last frame drew in the colour, or null. */
	private FloatBuffer drawnInColor(final float r, final float g, final float b) {
		// The last glColor4f decides whether the colour is current. The last glVertexPointer
		// supplies the vertices returned at the first glDrawArrays made while that colour is
		// current.
		boolean colorSet = false;
		Object vertices = null;
		for (GLRecorder.Call call : rec.calls()) {
			if (call.name.equals("glColor4f")) {
				colorSet = Arrays.equals(call.args, new Object[] { r, g, b, 1f });
			} else if (call.name.equals("glVertexPointer")) {
				// Argument 3 of glVertexPointer is the vertex buffer.
				vertices = call.args[3];
			} else if (call.name.equals("glDrawArrays") && colorSet) {
				return (FloatBuffer) vertices;
			}
		}
		return null;
	}

	@Test
	public void frameDrawsTheBackgroundPlaneColourWhenOptionsAsk() {
		renderer.onSurfaceChanged(rec.gl, 300, 200);
		final Options options = mapView.getOptions();
		// In 0xff336699 the alpha byte ff gives 1, and the bytes 33, 66 and 99 give 0.2, 0.4 and
		// 0.6.
		options.setBackgroundPlaneColor(0xff336699);
		renderer.onDrawFrame(rec.gl);
		// Setting a colour alone draws no plane; the draw mode below switches it on.
		assertNull(drawnInColor(0x33 / 255f, 0x66 / 255f, 0x99 / 255f));

		options.setBackgroundPlaneDrawMode(Options.DRAW_COLOR);
		rec.clear();
		renderer.onDrawFrame(rec.gl);
		// A ground square around the camera
		final FloatBuffer plane = drawnInColor(0x33 / 255f, 0x66 / 255f, 0x99 / 255f);
		final float[] v = new float[12];
		// get copies four xyz vertices and advances the buffer, so the position is reset to 0
		// afterwards.
		plane.get(v).position(0);
		// Every z (indices 2, 5, 8, 11) is 0, so the plane lies on the ground.
		assertArrayEquals(new float[] { 0, 0, 0, 0 }, new float[] { v[2], v[5], v[8], v[11] }, 0);
		// The x values of the first two vertices and the y values of the first and third have
		// opposite signs, so the square straddles the origin.
		assertTrue(v[0] < 0 && v[3] > 0 && v[1] < 0 && v[7] > 0);
	}

	@Test
	public void listenerHearsSurfaceFramesAndCameraMoves() {
		final List<String> heard = new ArrayList<String>();
		mapView.getOptions().setMapListener(new MapListener() {
			public void onSurfaceChanged(GL10 gl, int width, int height) { heard.add("surface " + width + "x" + height); }
			public void onDrawFrameBefore3D(GL10 gl, float deltaSeconds) { heard.add("before"); }
			public void onDrawFrameAfter3D(GL10 gl, float deltaSeconds) { heard.add("after"); }
			public void onMapMoved() { heard.add("moved"); }
			public void onMapClicked(float x, float y, boolean longClick) { }
			public void onVectorElementClicked(VectorElement e, boolean longClick) { }
			public void onLabelClicked(VectorElement e, boolean longClick) { }
		});
		renderer.onSurfaceChanged(rec.gl, 300, 200);
		for (int i = 0; i < 3; i++) {
			// The second frame has no camera change, before the third the map zooms in
			if (i == 2) {
				mapView.zoomIn();
			}
			renderer.onDrawFrame(rec.gl);
			// Runs what has been posted to the main thread, so callbacks delivered there are
			// counted for the frame just drawn.
			Shadows.shadowOf(Looper.getMainLooper()).idle();
			// The first frame reports the surface, then before, after and a move. The unchanged
			// second frame reports no move. The third reports one after zoomIn.
			assertEquals(i == 0 ? Arrays.asList("surface 300x200", "before", "after", "moved")
					: i == 1 ? Arrays.asList("before", "after") : Arrays.asList("before", "after", "moved"), heard);
			heard.clear();
		}
	}

	/** Alpha of the colour the last frame drew the tile texture with. */
	private float tileAlpha(final int tex) {
		// Returns -1 if the texture is never bound after a colour was set. If it is bound several
		// times, the last bind decides.
		float alpha = -1;
		Object[] color = null;
		for (GLRecorder.Call call : rec.calls()) {
			if (call.name.equals("glColor4f")) {
				color = call.args;
			} else if (call.name.equals("glBindTexture") && call.args[1].equals(tex) && color != null) {
				alpha = (Float) color[3];
			}
		}
		return alpha;
	}

	@Test
	public void newTilesFadeInWhenOptionsAsk() throws Exception {
		final TMSMapLayer layer = new TMSMapLayer(new EPSG3857(), 0, 18, 0, "http://127.0.0.1:1/", "/", ".png");
		mapView.getLayers().setBaseLayer(layer);
		final Components components = mapView.getComponents();
		// A bitmap cached under tile id 5 stands for a loaded tile, and the draw data below refers
		// to that same id 5.
		components.textureMemoryCache.add(5, Bitmap.createBitmap(8, 8, Bitmap.Config.RGB_565));
		layer.setNewVisibleTiles(Arrays.asList(new TileDrawData(0, 0, 1000000, 5, null)));
		renderer.onSurfaceChanged(rec.gl, 300, 200);
		mapView.getOptions().setTileFading(true);
		final float[] alphas = new float[3];
		for (int i = 0; i < 3; i++) {
			rec.clear();
			renderer.onDrawFrame(rec.gl);
			alphas[i] = tileAlpha(components.textureMemoryCache.getTextureId(5));
			// Frames 250 ms apart show the fade: the first frame is fully transparent, the second
			// partly opaque, and the third (about 500 ms in) fully opaque.
			Thread.sleep(250);
		}
		assertEquals(0, alphas[0], 0);
		assertTrue(alphas[1] > 0);
		assertEquals(1, alphas[2], 0);

		// Without fading a new tile is drawn opaque at once
		mapView.getOptions().setTileFading(false);
		// A second tile, id 6, checks that drawing with fading switched off starts at full
		// opacity.
		components.textureMemoryCache.add(6, Bitmap.createBitmap(8, 8, Bitmap.Config.RGB_565));
		layer.setNewVisibleTiles(Arrays.asList(new TileDrawData(0, 0, 1000000, 6, null)));
		rec.clear();
		renderer.onDrawFrame(rec.gl);
		assertEquals(1, tileAlpha(components.textureMemoryCache.getTextureId(6)), 0);
	}
}
