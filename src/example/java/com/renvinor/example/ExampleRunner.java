/*
 * Starts ExampleActivity under Robolectric with a tile URL, then plays the GL thread: it drives
 * the activity's renderer with a recording GL for 20 frames and prints the last frame's GL call
 * counts, tile quads and camera state. Without the example.tiles.url property it serves generated
 * tiles itself and stops that server at the end.
 */
package com.renvinor.example;

import android.content.Intent;

import com.renvinor.MapView;
import com.renvinor.components.MapPos;
import com.renvinor.render.MapRenderer;
import com.renvinor.stubs.GLRecorder;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.TreeMap;

import javax.imageio.ImageIO;

/**
 * Runs the example under Robolectric: serves tiles from 127.0.0.1 unless the system property
 * example.tiles.url names a server, starts ExampleActivity, plays the GL thread's part with the GL
 * stand-in for a few frames, and prints what was drawn and where the camera is.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRunner {

	@Test
	public void run() throws Exception {
		String url = System.getProperty("example.tiles.url");
		HttpServer server = null;
		// Port 0 lets the system choose a free port; the URL below is built from the port actually
		// bound.
		if (url == null) {
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			server.createContext("/", exchange -> {
				// Each tile is a 256 x 256 PNG coloured after its path.
				final BufferedImage image = new BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB);
				// OR with 0x404040 keeps every colour channel at least 0x40, so no tile is near
				// black; the RGB image type drops the hash's top byte.
				final int color = exchange.getRequestURI().getPath().hashCode() | 0x404040;
				for (int y = 0; y < 256; y++) {
					for (int x = 0; x < 256; x++) {
						image.setRGB(x, y, color);
					}
				}
				final ByteArrayOutputStream png = new ByteArrayOutputStream();
				ImageIO.write(image, "png", png);
				System.out.println("served " + exchange.getRequestURI());
				exchange.sendResponseHeaders(200, png.size());
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(png.toByteArray());
				}
			});
			server.start();
			url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		}
		final Intent intent = new Intent(RuntimeEnvironment.getApplication(), ExampleActivity.class).putExtra(ExampleActivity.TILES_URL, url);
		// setup() runs create, start and resume, so onStart has called mapView.startMapping before
		// any frame is drawn.
		final ActivityController<ExampleActivity> controller = Robolectric.buildActivity(ExampleActivity.class, intent).setup();
		final MapView mapView = controller.get().mapView;
		final MapRenderer renderer = mapView.getComponents().mapRenderers.getRenderer();

		final GLRecorder recorder = new GLRecorder();
		renderer.onSurfaceCreated(recorder.gl, null);
		// Gives the renderer a 480 x 800 surface, as a GL thread does after creating its surface.
		renderer.onSurfaceChanged(recorder.gl, 480, 800);
		for (int frame = 0; frame < 20; frame++) {
			// Only the last frame is recorded; the earlier frames and their sleeps give tiles time
			// to be fetched and uploaded.
			if (frame == 19) {
				recorder.clear();
			}
			renderer.onDrawFrame(recorder.gl);
			Thread.sleep(150);
		}
		final TreeMap<String, Integer> counts = new TreeMap<String, Integer>();
		for (GLRecorder.Call call : recorder.calls()) {
			counts.merge(call.name, 1, Integer::sum);
		}
		System.out.println("GL calls of the last frame: " + counts);
		// Tile quads are translated to the tile centre and scaled to its size (internal units)
		Object texture = null;
		Object[] at = null;
		for (GLRecorder.Call call : recorder.calls()) {
			// Argument 1 of glBindTexture is the texture id; a glTranslatef followed by a glScalef
			// counts as one quad, and clearing at pairs each translate only once.
			if (call.name.equals("glBindTexture")) {
				texture = call.args[1];
			} else if (call.name.equals("glTranslatef")) {
				at = call.args;
			} else if (call.name.equals("glScalef") && at != null) {
				System.out.println("tile quad: texture " + texture + " at " + at[0] + ", " + at[1] + ", size " + call.args[0]);
				at = null;
			}
		}
		final MapPos focus = mapView.getFocusPoint();
		final MapPos camera = mapView.getCameraPos();
		System.out.println("focus " + focus.x + ", " + focus.y + "; camera " + camera.x + ", " + camera.y + ", height "
				+ renderer.getCameraPos().z + " internal units; zoom " + mapView.getZoom() + ", rotation " + mapView.getRotation()
				+ ", tilt " + mapView.getTilt());
		// stop() runs onStop, which calls mapView.stopMapping.
		controller.pause().stop().destroy();
		if (server != null) {
			server.stop(0);
		}
	}
}
