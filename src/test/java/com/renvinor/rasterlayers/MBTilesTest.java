/*
 * Builds an MBTiles SQLite file of one-colour PNG tiles and opens it as the raster base layer of a
 * map that draws into a recording GL stub. The test then checks which tile quads appear on screen
 * and which bytes were read for each node. Map1 wires the components, view and renderer together.
 * Its settle method redraws until the quads stop changing, and quads reads them back from the
 * recorded calls by matching texture ids in the texture cache. NODES maps "zoom/x/y" to the
 * quadtree nodes of zooms 0 to 2 and is also used by PersistentCacheTest.
 */
package com.renvinor.rasterlayers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.renvinor.MapView;
import com.renvinor.components.Components;
import com.renvinor.components.TileQuadTreeNode;
import com.renvinor.projections.EPSG3857;
import com.renvinor.render.MapRenderer;
import com.renvinor.stubs.GLRecorder;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class MBTilesTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  /** A 256 x 256 PNG of one colour. */
  static byte[] png(int color) throws IOException {
    // The image type has no alpha channel, so only the low 24 bits of the colour reach the pixels.
    BufferedImage image = new BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB);
    for (int y = 0; y < 256; y++) {
      for (int x = 0; x < 256; x++) {
        image.setRGB(x, y, color);
      }
    }
    // The PNG is encoded in memory, so the same bytes can be stored in a database or served over
    // HTTP and then compared.
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    ImageIO.write(image, "png", out);
    return out.toByteArray();
  }

  /** A map of one raster base layer on a 512 x 512 surface, focused on 0, 0. */
  static final class Map1 {
    final GLRecorder rec = new GLRecorder();
    final Components components;
    final MapView view = new MapView(RuntimeEnvironment.getApplication());
    final MapRenderer renderer;
    final RasterLayer layer;
    boolean stopped;

    /**
     * The view gets its components before its layers, and mapping starts before the surface
     * exists. A 512 pixel surface at zoom 1.5 spans 512 of the world's 256 * 2^1.5 ≈ 724 pixels,
     * so parts of all four zoom-1 quarters around 0, 0 are on screen.
     */
    Map1(Components components, RasterLayer layer, float zoom) {
      this.components = components;
      this.layer = layer;
      view.setComponents(components);
      view.getLayers().setBaseLayer(layer);
      view.setFocusPoint(0, 0);
      view.setZoom(zoom);
      view.startMapping();
      // The renderer is taken from the same components the view was given, so the frames it draws
      // reflect the view's camera and layer.
      renderer = components.mapRenderers.getRenderer();
      renderer.onSurfaceCreated(rec.gl, null);
      renderer.onSurfaceChanged(rec.gl, 512, 512);
    }

    /**
     * Draws frames until some tile quads stay the same for 1.5 s (or 10 s pass) and returns those
     * of the last frame, named as in {@link #quads}.
     */
    List<String> settle() throws InterruptedException {
      List<String> drawn = Collections.emptyList();
      long stable = System.currentTimeMillis();
      // The loop keeps going while the 10 s deadline has not passed and either nothing has been
      // drawn yet or the last change was under 1.5 s ago. An empty result therefore never counts
      // as settled, and it is returned only if the deadline runs out.
      for (long end = stable + 10000; System.currentTimeMillis() < end && (drawn.isEmpty() || System.currentTimeMillis() - stable < 1500);) {
        rec.clear();
        renderer.onDrawFrame(rec.gl);
        List<String> now = quads();
        if (!now.equals(drawn)) {
          drawn = now;
          stable = System.currentTimeMillis();
        }
        // The pause gives background fetch tasks time to deliver tiles between frames.
        Thread.sleep(30);
      }
      return drawn;
    }

    /**
     * The tile quads of the last frame, sorted, each named after the node whose texture it shows:
     * "zoom/x/y" (y from the top) when it covers the node's square, with " part" when it covers a
     * part of it.
     */
    private List<String> quads() {
      List<GLRecorder.Call> calls = rec.calls();
      List<String> found = new ArrayList<String>();
      // A tile quad is recognised by the sequence glBindTexture, two other calls, glTranslatef,
      // glScalef, glDrawArrays. The index therefore starts at 3 and stops two calls before the
      // end.
      for (int i = 3; i + 2 < calls.size(); i++) {
        if (!calls.get(i).name.equals("glTranslatef") || !calls.get(i - 3).name.equals("glBindTexture")
            || !calls.get(i + 2).name.equals("glDrawArrays")) {
          continue;
        }
        int tex = (Integer) calls.get(i - 3).args[1];
        TileQuadTreeNode node = null;
        for (TileQuadTreeNode n : NODES.values()) {
          // The bound texture name is matched against the cached texture of each node's id,
          // shifted by the layer's offset. If several nodes match, the last one wins.
          if (components.textureMemoryCache.peekTextureId(layer.getTileIdOffset() + n.id) == tex) {
            node = n;
          }
        }
        float x = (Float) calls.get(i).args[0], y = (Float) calls.get(i).args[1];
        float size = (Float) calls.get(i + 1).args[0];
        // A part quad is smaller than its node and may sit off the node's centre by up to half the
        // difference in size, plus 1 unit of slack. For example, a quad half the node's size may
        // be off by a quarter of the node's size plus 1.
        float room = (node.size - size) / 2 + 1;
        assertTrue(Math.abs(x - node.centerX) <= room && Math.abs(y - node.centerY) <= room);
        found.add(name(node) + (size < node.size ? " part" : ""));
      }
      Collections.sort(found);
      return found;
    }

    void stop() {
      if (!stopped) {
        view.stopMapping();
      }
      stopped = true;
    }
  }

  /** The nodes of zoom 0 to 2 by name. */
  static final Map<String, TileQuadTreeNode> NODES = new TreeMap<String, TileQuadTreeNode>();
  static {
    // Builds the nodes breadth first, adding four nodes from node i for types 0 to 3 while node i
    // is above zoom 2. This gives 1 + 4 + 16 = 21 nodes; the walk ends at index 5, the first
    // zoom-2 node.
    List<TileQuadTreeNode> all = new ArrayList<TileQuadTreeNode>();
    all.add(new TileQuadTreeNode(0));
    for (int i = 0; all.get(i).zoom < 2; i++) {
      for (int type = 0; type < 4; type++) {
        all.add(new TileQuadTreeNode(all.get(i), type));
      }
    }
    for (TileQuadTreeNode n : all) {
      NODES.put(name(n), n);
    }
  }

  /**
   * The key has the same "zoom/x/y" form used for names and for the data map in the test.
   */
  static String name(TileQuadTreeNode n) {
    return n.zoom + "/" + n.x + "/" + n.y;
  }

  @Test
  public void drawsTilesOfTheFileAndSkipsMissingOnes() throws Exception {
    // Zoom 1 and 2, without the bottom-right quarter (TMS rows count from the bottom).
    File file = new File(tmp.getRoot(), "map.mbtiles");
    SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
    db.execSQL("CREATE TABLE metadata (name TEXT, value TEXT)");
    db.execSQL("CREATE TABLE tiles (zoom_level INTEGER, tile_column INTEGER, tile_row INTEGER, tile_data BLOB)");
    db.execSQL("INSERT INTO metadata VALUES ('format', 'png')");
    Map<String, byte[]> data = new TreeMap<String, byte[]>();
    // Skips columns in the right half and TMS rows in the lower half, which is the bottom-right
    // quarter. At z = 1, x = 1 and row = 0 are skipped, which is node 1/1/1.
    for (int z = 1; z <= 2; z++) {
      for (int x = 0; x < 1 << z; x++) {
        for (int row = 0; row < 1 << z; row++) {
          if (x >= 1 << (z - 1) && row < 1 << (z - 1)) {
            continue;
          }
          // The colour packs zoom, column and row into separate bytes, so each tile's PNG differs
          // and the byte comparison below can tell which tile was read.
          byte[] png = png(z << 16 | x << 8 | row);
          db.execSQL("INSERT INTO tiles VALUES (?, ?, ?, ?)", new Object[] { z, x, row, png });
          // The key flips the TMS row into a y counted from the top: at z = 2, row 0 becomes y =
          // 3.
          data.put(z + "/" + x + "/" + ((1 << z) - 1 - row), png);
        }
      }
    }
    db.close();

    Context context = RuntimeEnvironment.getApplication();
    MBTilesMapLayer layer = new MBTilesMapLayer(new EPSG3857(), 0, 18, 1, file.getPath(), context);
    // The quarter the file lacks stays empty.
    Map1 map = new Map1(new Components(), layer, 1.5f);
    // At zoom 1.5 the whole zoom-1 tiles are drawn, and the missing 1/1/1 leaves its quarter
    // empty.
    List<String> drawn = map.settle();
    assertEquals(Arrays.asList("1/0/0", "1/0/1", "1/1/0"), drawn);
    map.view.setZoom(2.5f);
    List<String> deeper = map.settle();
    // At zoom 2.5 the view covers the four central zoom-2 tiles, and 2/2/2 is absent because it
    // lies in the missing quarter.
    assertEquals(Arrays.asList("2/1/1", "2/1/2", "2/2/1"), deeper);
    // settle returns the sorted ArrayList built by quads, so it can be appended to.
    drawn.addAll(deeper);
    for (String name : drawn) {
      // What was read for the node's id is the file's tile of the flipped row.
      assertArrayEquals(data.get(name), map.components.compressedMemoryCache.get(layer.getTileIdOffset() + NODES.get(name).id));
    }
    // The map is stopped before the layer is closed.
    map.stop();
    layer.close();
  }
}
