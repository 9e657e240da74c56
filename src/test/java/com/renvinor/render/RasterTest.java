/*
 * Runs a TMS layer against a local HTTP server and reads the drawn tile quads from recorded GL
 * calls. The first test sees the world tile at zoom 0, then the world tile split into four quarter
 * quads while zoom-1 requests fail, then real zoom-1 tiles once they are fetched again, and then
 * no requests after stopMapping. frame parses one frame into quads and quadCoords, and frameUntil
 * redraws until they match. A second test runs a network fetch against a closed port and checks
 * that it is logged and cleared.
 */
package com.renvinor.render;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import com.renvinor.MapView;
import com.renvinor.components.Components;
import com.renvinor.components.TileQuadTreeNode;
import com.renvinor.projections.EPSG3857;
import com.renvinor.rasterlayers.TMSMapLayer;
import com.renvinor.stubs.GLRecorder;
import com.renvinor.tasks.NetFetchTileTask;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Supplier;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class RasterTest {
	private final GLRecorder rec = new GLRecorder();
	/**
	 * Synchronised because the server handler records paths from its own threads.
	 */
	private final Set<String> served = Collections.synchronizedSet(new HashSet<String>());
	/**
	 * Volatile because the test thread sets it while server threads read it.
	 */
	private volatile boolean refuseZoom1;

	/** Tile quads of the last frame: "texture centreX centreY size" and their texture coordinates. */
	private final List<String> quads = new ArrayList<String>();
	private final List<Object> quadCoords = new ArrayList<Object>();

	private void frame(final MapRenderer renderer) {
		rec.clear();
		renderer.onDrawFrame(rec.gl);
		quads.clear();
		quadCoords.clear();
		Object tex = null, coords = null;
		Object[] at = null;
		// Remembers the last bound texture and the last texture-coordinate buffer. A quad is
		// recorded at a glScalef that follows a glTranslatef, and at is cleared so a scale without
		// a new translate is ignored.
		for (GLRecorder.Call call : rec.calls()) {
			if (call.name.equals("glBindTexture")) {
				tex = call.args[1];
			} else if (call.name.equals("glTexCoordPointer")) {
				// Argument 3 of glTexCoordPointer is the coordinate buffer.
				coords = call.args[3];
			} else if (call.name.equals("glTranslatef")) {
				at = call.args;
			} else if (call.name.equals("glScalef") && at != null) {
				quads.add(tex + " " + at[0] + " " + at[1] + " " + call.args[0]);
				quadCoords.add(coords);
				at = null;
			}
		}
	}

	private static String quad(final int tex, final TileQuadTreeNode node) {
		return tex + " " + node.centerX + " " + node.centerY + " " + node.size;
	}

	/** Draws frames until the tile quads are the expected ones (in any order). */
	private void frameUntil(final MapRenderer renderer, final Supplier<List<String>> expected) throws InterruptedException {
		// Up to 80 tries 100 ms apart, about 8 s in all. expected is re-evaluated each pass
		// because texture ids change as tiles load.
		for (int i = 0; i < 80 && !new TreeSet<String>(quads).equals(new TreeSet<String>(expected.get())); i++) {
			Thread.sleep(100);
			frame(renderer);
		}
		assertEquals(new TreeSet<String>(expected.get()), new TreeSet<String>(quads));
		// The size check catches duplicate quads, which the set comparison above would hide.
		assertEquals(expected.get().size(), quads.size());
	}

	@Test
	public void tmsTilesAreFetchedAndDrawnWithParentsStandingIn() throws Exception {
		final ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", png);
		final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			final String path = exchange.getRequestURI().getPath();
			served.add(path);
			final boolean refuse = refuseZoom1 && path.startsWith("/1/");
			// A 404 sent with length -1 has no body.
			exchange.sendResponseHeaders(refuse ? 404 : 200, refuse ? -1 : png.size());
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(refuse ? new byte[0] : png.toByteArray());
			}
		});
		server.start();

		final MapView mapView = new MapView(RuntimeEnvironment.getApplication());
		final Components components = new Components();
		mapView.setComponents(components);
		final TMSMapLayer layer = new TMSMapLayer(new EPSG3857(), 0, 18, 2, "http://127.0.0.1:" + server.getAddress().getPort() + "/", "/", ".png");
		mapView.getLayers().setBaseLayer(layer);
		mapView.setZoom(0);
		final DefaultMapRenderer renderer = (DefaultMapRenderer) components.mapRenderers.getRenderer();
		renderer.onSurfaceCreated(rec.gl, null);
		// At zoom 0 a 256 pixel surface holds exactly the 256 pixel world tile.
		renderer.onSurfaceChanged(rec.gl, 256, 256);
		mapView.startMapping();

		// Zoom 0 on 256 pixels: the world tile
		final long offset = layer.getTileIdOffset();
		final TileQuadTreeNode root = new TileQuadTreeNode(0);
		frameUntil(renderer, () -> Arrays.asList(quad(components.textureMemoryCache.getTextureId(offset), root)));
		// Only the root tile was requested.
		assertEquals(new HashSet<String>(Arrays.asList("/0/0/0.png")), served);
		final int world = components.textureMemoryCache.getTextureId(offset);

		// Zoom 1.5 while its tiles fail: the world tile stands in, a quarter of its texture on each
		final List<String> standIns = new ArrayList<String>();
		final List<TileQuadTreeNode> nodes = new ArrayList<TileQuadTreeNode>();
		for (int type = 0; type < 4; type++) {
			nodes.add(new TileQuadTreeNode(root, type));
			standIns.add(quad(world, nodes.get(type)));
		}
		refuseZoom1 = true;
		mapView.setZoom(1.5f);
		frameUntil(renderer, () -> standIns);
		for (int i = 0; i < 4; i++) {
			assertEquals(renderer.texBufs.getChild(standIns.indexOf(quads.get(i))).texBuf, quadCoords.get(i));
		}

		// The failed tiles are fetched again by the cull after the next camera move
		refuseZoom1 = false;
		mapView.setZoom(1.5f);
		frameUntil(renderer, () -> {
			final List<String> zoom1 = new ArrayList<String>();
			for (TileQuadTreeNode node : nodes) {
				zoom1.add(quad(components.textureMemoryCache.peekTextureId(offset + node.id), node));
			}
			return zoom1;
		});
		for (Object coords : quadCoords) {
			// Real zoom-1 tiles use the full-texture coordinates of the root buffer.
			assertEquals(renderer.texBufs.texBuf, coords);
		}
		assertTrue(served.containsAll(Arrays.asList("/1/0/0.png", "/1/1/0.png", "/1/1/1.png", "/1/0/1.png")));

		// After stopMapping a camera change starts no cull and fetches nothing
		while (renderer.calculatingRasterCull) {
			Thread.sleep(50);
		}
		mapView.stopMapping();
		served.clear();
		mapView.setZoom(4);
		// Eight frames 100 ms apart give a fetch time to reach the server if one were started.
		for (int i = 0; i < 8; i++) {
			Thread.sleep(100);
			frame(renderer);
		}
		assertTrue(served.isEmpty());
		server.stop(0);
	}

	@Test
	public void unreachableServerIsLoggedAndTheTileStaysRetrievable() throws Exception {
		final int port;
		// The socket is bound to a free port and closed at once, so nothing listens there when the
		// task connects.
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			port = socket.getLocalPort();
		}
		final Components components = new Components();
		final String url = "http://127.0.0.1:" + port + "/0/0/0.png";
		// run executes the task directly on the test thread, so its effects can be checked
		// straight away.
		new NetFetchTileTask(new TileQuadTreeNode(0), components, 7, url).run();

		// Tile id 7 is no longer marked as being retrieved after the failure, so a later cull can
		// request it again.
		assertFalse(components.retrievingTiles.contains(7));
		assertNull(components.compressedMemoryCache.get(7));
		boolean logged = false;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("renvinor")) {
			logged |= item.type == Log.ERROR && item.msg.contains(url);
		}
		assertTrue(logged);
	}
}
