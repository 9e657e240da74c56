/*
 * Checks that each vector layer kind, once culled, issues the expected GL calls on a GLRecorder,
 * and that an element with no style at the map's zoom is left undrawn. The nested Map builds a
 * started MapView around the given layers; tests then call cull to wait until a layer's visible
 * list reaches a size, and frame to record exactly one frame. Assertions count recorded calls
 * whose arguments match a style's colour, a texture coordinate buffer or an element's own buffers.
 * The picking tests reuse Map, pos, bitmap and PROJ.
 */
package com.renvinor.vectorlayers;

import static com.renvinor.rendering.SceneTest.msg;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.google.protobuf.ByteString;
import com.renvinor.MapView;
import com.renvinor.components.Components;
import com.renvinor.components.EdgeInfo;
import com.renvinor.components.ImmutableMapPos;
import com.renvinor.components.MapPos;
import com.renvinor.geometry.DynamicMarker;
import com.renvinor.geometry.Line;
import com.renvinor.geometry.Marker;
import com.renvinor.geometry.NMLModel;
import com.renvinor.geometry.Point;
import com.renvinor.geometry.Polygon;
import com.renvinor.geometry.Polygon3D;
import com.renvinor.geometry.Text;
import com.renvinor.layers.Layer;
import com.renvinor.projections.EPSG3857;
import com.renvinor.render.MapRenderer;
import com.renvinor.rendering.NMLModelData;
import com.renvinor.stubs.GLRecorder;
import com.renvinor.stubs.GLRecorder.Call;
import com.renvinor.style.BillBoardStyle;
import com.renvinor.style.LineStyle;
import com.renvinor.style.MarkerStyle;
import com.renvinor.style.ModelStyle;
import com.renvinor.style.PointStyle;
import com.renvinor.style.Polygon3DStyle;
import com.renvinor.style.PolygonStyle;
import com.renvinor.style.Style;
import com.renvinor.style.StyleSet;
import com.renvinor.style.TextStyle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

/**
 * Each kind of vector layer, added through MapView's Layers, is drawn after the cull on the GL
 * stand-in; an element without a style at the zoom is not.
 */
@RunWith(RobolectricTestRunner.class)
public class VectorDrawTest {
	/**
	 * One projection shared by every layer here and by the expected-position arithmetic, so both
	 * sides convert coordinates the same way.
	 */
	static final EPSG3857 PROJ = new EPSG3857();

	/** A started 480 x 800 map looking straight down at (0, 0) at zoom 0, drawn on a GLRecorder. */
	static final class Map {
		/**
		 * Every GL call the renderer makes lands here, because the renderer is only ever given
		 * rec.gl.
		 */
		final GLRecorder rec = new GLRecorder();
		final MapView view = new MapView(RuntimeEnvironment.getApplication());
		final MapRenderer r;

		Map(final Layer... layers) {
			// Components go in first because the layers are added to this view and the renderer
			// below is read from view.getComponents().
			view.setComponents(new Components());
			for (Layer layer : layers) {
				view.getLayers().addLayer(layer);
			}
			r = view.getComponents().mapRenderers.getRenderer();
			// Mapping starts before the surface callbacks; the 480 x 800 size makes (240, 400) the
			// screen centre used by the tapping tests.
			view.startMapping();
			r.onSurfaceCreated(rec.gl, null);
			r.onSurfaceChanged(rec.gl, 480, 800);
		}

		/** Draws frames until the layer's cull has made the number of elements visible. */
		void cull(final VectorLayer<?> layer, final int visible) throws InterruptedException {
			// Up to 300 frames 10 ms apart (at least 3 s): the loop runs while the visible list is
			// still null, as it is before the first cull, or has a different size than expected.
			for (int i = 0; i < 300 && (layer.getVisibleElements() == null || layer.getVisibleElements().size() != visible); i++) {
				r.onDrawFrame(rec.gl);
				Thread.sleep(10);
			}
			assertEquals(visible, layer.getVisibleElements().size());
		}

		/** Forgets the recorded calls and draws one frame. */
		void frame() {
			// Clearing first makes every later count cover only this one frame.
			rec.clear();
			r.onDrawFrame(rec.gl);
		}

		/** Number of recorded calls of the function whose argument is the value (buffers and arrays by identity). */
		int count(final String name, final int arg, final Object value) {
			int n = 0;
			for (Call call : rec.calls(name)) {
				// Numbers match by equals, so the boxed type must agree as well: an Integer 3
				// never equals a recorded Float 3f. Buffers and arrays match only when they are
				// the very object passed.
				n += (value instanceof Number ? value.equals(call.args[arg]) : value == call.args[arg]) ? 1 : 0;
			}
			return n;
		}

		/** Whether glColor4f was called with the style's colour. */
		boolean colored(final Style style) {
			for (Call call : rec.calls("glColor4f")) {
				// Exact comparison of the four boxed floats in r, g, b, a order; a colour computed
				// differently by even one bit does not count.
				if (Arrays.equals(call.args, new Object[] { style.color.r, style.color.g, style.color.b, style.color.a })) {
					return true;
				}
			}
			return false;
		}
	}

	static ImmutableMapPos pos(final float x, final float y) {
		return new ImmutableMapPos(x, y);
	}

	static Bitmap bitmap(final int size) {
		return Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
	}

	/** A style set whose only style starts at zoom 10. */
	static <T extends Style> StyleSet<T> fromZoom10(final T style) {
		// At the zoom 0 these maps use, an element styled this way has no style: the tests still
		// count it as visible but expect it undrawn.
		final StyleSet<T> set = new StyleSet<T>();
		set.setZoomStyle(10, style);
		return set;
	}

	/** Centre of the last billboard quad given to glVertexPointer. */
	static float[] lastQuadCentre(final GLRecorder rec) {
		final List<Call> pointers = rec.calls("glVertexPointer");
		final FloatBuffer quad = (FloatBuffer) pointers.get(pointers.size() - 1).args[3];
		// Reading three floats per vertex, indices 0, 1 and 9, 10 are x and y of the first and
		// fourth vertices; their midpoint is the centre when those two are opposite corners.
		// Corners (-1, -1) and (1, 1) give (0, 0).
		return new float[] { (quad.get(0) + quad.get(9)) / 2, (quad.get(1) + quad.get(10)) / 2 };
	}

	@Test
	public void markersAreTexturedBillboardsAndADynamicMarkerIsDrawnWhereItMoved() throws Exception {
		// The centre anchor puts the quad's centre on the marker's position, which lastQuadCentre
		// relies on.
		final MarkerStyle style = MarkerStyle.builder().setBitmap(bitmap(16)).setColor(0xff00ff00).setAnchorY(BillBoardStyle.CENTER).build();
		final MarkerLayer layer = new MarkerLayer(PROJ);
		final DynamicMarker dynamic = new DynamicMarker(pos(1000, 1000), null, style, null);
		layer.add(new Marker(pos(0, 0), null, style, null));
		layer.add(new Marker(pos(0, 0), null, fromZoom10(style), null));
		layer.add(dynamic);
		final Map map = new Map(layer);
		map.cull(layer, 3);
		map.frame();

		// The first marker and the dynamic one share this style's texture buffer; the zoom-10
		// marker adds no third use.
		assertEquals(2, map.count("glTexCoordPointer", 3, style.textureInfo.texBuf));
		assertTrue(map.colored(style));
		// The dynamic marker is the last one drawn, centred on its position
		final ImmutableMapPos at = PROJ.toInternal(1000, 1000);
		assertArrayEquals(new float[] { at.x, at.y }, lastQuadCentre(map.rec), 1e-2f);

		// Only a frame follows, no cull, so the dynamic marker's quad follows its new position
		// within the same visible list.
		dynamic.setMapPos(pos(-2000, 3000));
		map.frame();
		final ImmutableMapPos moved = PROJ.toInternal(-2000, 3000);
		assertArrayEquals(new float[] { moved.x, moved.y }, lastQuadCentre(map.rec), 1e-2f);
	}

	@Test
	public void removedMarkersGoAtTheNextCull() throws Exception {
		final MarkerLayer layer = new MarkerLayer(PROJ);
		final Marker marker = new Marker(pos(0, 0), null, MarkerStyle.builder().setBitmap(bitmap(16)).build(), null);
		layer.add(marker);
		final Map map = new Map(layer);
		map.cull(layer, 1);
		layer.remove(marker);
		// A cull after the first waits 400 ms
		for (int i = 0; i < 80 && !layer.getVisibleElements().isEmpty(); i++) {
			map.frame();
			Thread.sleep(10);
		}
		assertTrue(layer.getVisibleElements().isEmpty());
	}

	@Test
	public void aMarkerHighOnATiltedViewIsCulledIn() throws Exception {
		// Tilt, and the pixel row of the marker below the top edge: at tilt 30 the horizon shows
		for (float[] view : new float[][] { { 60, 40 }, { 30, 200 } }) {
			final MarkerLayer layer = new MarkerLayer(PROJ);
			final Map map = new Map(layer);
			map.view.setZoom(8);
			map.view.setTilt(view[0]);
			// The ground point straight ahead that is shown on that row
			float y = 0;
			// Steps ahead 10 internal units at a time until the ground point shows at or above
			// that row.
			while (map.r.worldToScreen(0, y, 0).y > view[1]) {
				y += 10;
			}
			// A depth below 1 keeps the found point inside the view's depth range.
			assertTrue(map.r.worldToScreen(0, y, 0).z < 1);
			// Marker positions are given in projection coordinates, so the internal y found above
			// is converted back.
			layer.add(new Marker(pos(0, PROJ.fromInternal(0, y).y), null, MarkerStyle.builder().setBitmap(bitmap(16)).build(), null));
			map.cull(layer, 1);
		}
	}

	@Test
	public void textLayerAddedWhileTheMapRunsIsCulled() throws Exception {
		final TextLayer layer = new TextLayer(PROJ);
		layer.add(new Text(pos(0, 0), "Tallinn", TextStyle.builder().build(), null));
		final Map map = new Map();
		// This layer joins after the surface is sized and mapping has started.
		map.view.getLayers().addLayer(layer);
		map.cull(layer, 1);
	}

	@Test
	public void elementsWhoseStyleHasNoBitmapAreNotDrawn() throws Exception {
		final MarkerLayer markers = new MarkerLayer(PROJ);
		markers.add(new Marker(pos(0, 0), null, MarkerStyle.builder().setBitmap(null).build(), null));
		final LineStyle noBitmap = LineStyle.builder().setBitmap(null).build();
		final LineStyle noVertexBitmap = LineStyle.builder().setBitmap(bitmap(2)).setPointStyle(PointStyle.builder().setBitmap(null).build()).build();
		final GeometryLayer geometry = new GeometryLayer(PROJ);
		geometry.add(new Point(pos(0, 0), null, PointStyle.builder().setBitmap(null).build(), null));
		geometry.add(new Line(Arrays.asList(pos(0, 0), pos(1000, 0)), null, noBitmap, null));
		// The only element expected on screen: a textured line whose vertex point style has no
		// bitmap.
		final Line drawn = new Line(Arrays.asList(pos(0, 0), pos(0, 1000)), null, noVertexBitmap, null);
		geometry.add(drawn);
		geometry.add(new Polygon(Arrays.asList(pos(0, 0), pos(2000, 0), pos(0, 2000)), null, PolygonStyle.builder().setLineStyle(noBitmap).build(), null));
		final Map map = new Map(markers, geometry);
		map.cull(markers, 1);
		map.cull(geometry, 4);
		// The tap adds a picking pass to the next frame, so drawn elements go through the pipeline
		// twice.
		map.r.click(240, 400);
		map.frame();
		// Only the textured line's edge is drawn, once for the frame and once for the tap's picking
		assertEquals(2, map.rec.calls("glScalef").size());
		// The edge length is a float, so it matches a recorded Float scale argument by value.
		assertEquals(2, map.count("glScalef", 1, drawn.getEdgeInfo().get(0).length));
	}

	@Test
	public void textsAreBillboardsOfTheirBitmapsWhoseTexturesGoWhenTheyLeave() throws Exception {
		final TextStyle style = TextStyle.builder().build();
		final TextLayer layer = new TextLayer(PROJ);
		final Text text = new Text(pos(0, 0), "Tallinn", style, null);
		layer.add(text);
		layer.add(new Text(pos(0, 0), "Tartu", fromZoom10(style), null));
		final Map map = new Map(layer);
		map.cull(layer, 2);
		map.frame();

		assertEquals(1, map.count("glTexCoordPointer", 3, text.textureInfo.texBuf));
		// Its bitmap's texture, bound for the billboard
		final List<Call> names = map.rec.calls("glBindTexture");
		// The last texture bound in the frame is taken as the text's, and its name is the second
		// argument.
		final int tex = (Integer) names.get(names.size() - 1).args[1];

		// Clearing here means a matching glDeleteTextures can only come from the frames after the
		// removal.
		map.rec.clear();
		layer.remove(text);
		map.cull(layer, 1);
		// One more frame after the cull gives the renderer a frame in which to delete the removed
		// text's texture.
		map.r.onDrawFrame(map.rec.gl);
		boolean deleted = false;
		for (Call call : map.rec.calls("glDeleteTextures")) {
			// The second argument holds the names to delete; only the first is checked.
			deleted |= ((int[]) call.args[1])[0] == tex;
		}
		assertTrue(deleted);
	}

	@Test
	public void pointsLinesAndPolygonsAreDrawnWithTheirStyles() throws Exception {
		final PointStyle pointStyle = PointStyle.builder().setBitmap(bitmap(8)).setColor(0xffff0000).build();
		final PointStyle vertexStyle = PointStyle.builder().setBitmap(bitmap(4)).setColor(0xff0000ff).build();
		final LineStyle lineStyle = LineStyle.builder().setBitmap(bitmap(2)).setWidth(0.05f).setColor(0xff00ff00).setPointStyle(vertexStyle).build();
		final LineStyle outline = LineStyle.builder().setBitmap(bitmap(2)).setColor(0xff00ffff).build();
		final PolygonStyle polygonStyle = PolygonStyle.builder().setColor(0xff808080).setLineStyle(outline).build();
		final GeometryLayer layer = new GeometryLayer(PROJ);
		final Line line = new Line(Arrays.asList(pos(0, 0), pos(1000, 0), pos(1000, 3000)), null, lineStyle, null);
		final Polygon polygon = new Polygon(Arrays.asList(pos(0, 0), pos(2000, 0), pos(0, 2000)), null, polygonStyle, null);
		layer.add(new Point(pos(0, 0), null, pointStyle, null));
		layer.add(new Point(pos(0, 0), null, fromZoom10(pointStyle), null));
		layer.add(line);
		layer.add(polygon);
		final Map map = new Map(layer);
		map.cull(layer, 4);
		map.frame();

		assertEquals(1, map.count("glTexCoordPointer", 3, pointStyle.textureInfo.texBuf));
		assertTrue(map.colored(pointStyle));
		// The line: its texture over both edges, its point style at its three vertices
		assertEquals(1, map.count("glTexCoordPointer", 3, lineStyle.textureInfo.texBuf));
		assertTrue(map.colored(lineStyle));
		// Three vertices make two segments, one edge info each, and each segment is scaled by its
		// own length once.
		for (EdgeInfo edge : line.getEdgeInfo().subList(0, 2)) {
			assertEquals(1, map.count("glScalef", 1, edge.length));
		}
		// One point quad per vertex, all three sharing the vertex style's texture coordinates.
		assertEquals(3, map.count("glTexCoordPointer", 3, vertexStyle.textureInfo.texBuf));
		assertTrue(map.colored(vertexStyle));
		// The polygon: its triangles in its colour, outlined
		assertEquals(1, map.count("glVertexPointer", 3, polygon.getVertBuf()));
		// Three floats per vertex, so a buffer holding one triangle's 9 floats is drawn with a
		// count of 3.
		assertEquals(1, map.count("glDrawArrays", 2, polygon.getVertBuf().capacity() / 3));
		assertTrue(map.colored(polygonStyle));
		assertEquals(1, map.count("glTexCoordPointer", 3, outline.textureInfo.texBuf));
		assertTrue(map.colored(outline));
	}

	@Test
	public void polygon3DsAreDrawnFromTheirBuffersAtTheirHeight() throws Exception {
		final Polygon3DStyle style = Polygon3DStyle.builder().setColor(0xffff8000).build();
		final ArrayList<ImmutableMapPos> base = new ArrayList<ImmutableMapPos>(Arrays.asList(pos(0, 0), pos(1000, 0), pos(0, 1000)));
		// Both solids share one base; only the one styled at zoom 0 should reach glVertexPointer.
		final Polygon3D building = new Polygon3D(base, null, 30, null, style, null);
		final Polygon3D hidden = new Polygon3D(base, null, 30, null, fromZoom10(style), null);
		final Polygon3DLayer layer = new Polygon3DLayer(PROJ);
		layer.add(building);
		layer.add(hidden);
		final Map map = new Map(layer);
		map.cull(layer, 2);
		map.frame();

		assertEquals(1, map.count("glColorPointer", 3, building.getColorBuf()));
		assertEquals(1, map.count("glVertexPointer", 3, building.getVertBuf()));
		assertEquals(0, map.count("glVertexPointer", 3, hidden.getVertBuf()));
		// Its unit-high buffers are scaled to 30 m
		final Call scale = map.rec.calls("glScalef").get(0);
		// The z scale is 30 times element 10 of the internal transformation at the origin, the
		// matrix's z-axis scale in column-major order.
		assertEquals(30 * PROJ.internalTransformationMatrix(0, 0, 0)[10], (Float) scale.args[2], 1e-4f);
	}

	/** A model of one triangle in an untextured material. */
	static NMLModelData triangle() throws Exception {
		// 36 bytes hold nine little-endian floats, three xyz vertices; the ones at byte offsets 12
		// and 28 give the triangle (0,0,0), (1,0,0), (0,1,0).
		final ByteString positions = ByteString.copyFrom(ByteBuffer.allocate(36).order(ByteOrder.LITTLE_ENDIAN).putFloat(12, 1).putFloat(28, 1).array());
		final ByteString mesh = msg(1, "m", 3, msg(1, 3, 2, 3, 3, "plain", 4, positions));
		final ByteString node = msg(1, msg(4, 0f), 2, msg(1, "m", 2, msg(1, "plain", 2, ByteString.EMPTY)));
		return NMLModelData.parse(msg(3, mesh, 4, node).toByteArray());
	}

	@Test
	public void modelsAreDrawnThroughTheirLayerRenderer() throws Exception {
		final ModelStyle style = ModelStyle.builder().build();
		// The list holds the model's two bounding corners, around its position.
		final NMLModel model = new NMLModel(new MapPos(0, 0), Arrays.asList(new MapPos(-10, -10), new MapPos(10, 10)), null,
				new StyleSet<ModelStyle>(style), triangle(), null);
		final NMLModel hidden = new NMLModel(new MapPos(1000, 1000), Arrays.asList(new MapPos(990, 990), new MapPos(1010, 1010)), null,
				fromZoom10(style), triangle(), null);
		final NMLModelLayer layer = new NMLModelLayer(PROJ);
		layer.add(model);
		layer.add(hidden);
		final Map map = new Map(layer);
		map.cull(layer, 2);
		map.frame();

		int placed = 0;
		// Each model placement multiplies in its world transform; the visible model's must appear
		// exactly once and the hidden one's never.
		for (Call call : map.rec.calls("glMultMatrixf")) {
			placed += Arrays.equals((float[]) call.args[0], model.getWorldTransform()) ? 1 : 0;
			assertFalse(Arrays.equals((float[]) call.args[0], hidden.getWorldTransform()));
		}
		assertEquals(1, placed);
		// A single triangle draw shows that only one of the two models was drawn.
		assertEquals(1, map.count("glDrawArrays", 0, GL10.GL_TRIANGLES));
	}
}
