/*
 * Serves tiles from a local HTTP server to a TMS layer with a persistent disk cache. The tests
 * check that cached tiles still show once the server is stopped, and that a small cache keeps only
 * the tiles fetched last. Maps are built with MBTilesTest.Map1 and kept in maps so the @After
 * method stops them along with the server. served records the order of requests, which the
 * eviction test uses to work out which tile ids should remain.
 */
package com.renvinor.rasterlayers;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.renvinor.components.Components;
import com.renvinor.projections.EPSG3857;
import com.renvinor.utils.Const;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PersistentCacheTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  private HttpServer server;
  private String url;
  /** "zoom/x/y" of each tile served, in order. */
  private final List<String> served = Collections.synchronizedList(new ArrayList<String>());
  private final List<MBTilesTest.Map1> maps = new ArrayList<MBTilesTest.Map1>();

  /** Serves each tile zoom/x/y.png as a PNG coloured after its path. */
  @Before
  public void serve() throws Exception {
    // Port 0 lets the system pick a free port; the URL below reads back the chosen one.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      String path = exchange.getRequestURI().getPath();
      // The colour comes from the path's hash with 0x40 set in each byte, so different paths
      // usually give different tiles.
      byte[] png = MBTilesTest.png(path.hashCode() | 0x404040);
      // Strips the leading "/" and the 4-character ".png", so "/1/0/1.png" is recorded as "1/0/1".
      served.add(path.substring(1, path.length() - 4));
      exchange.sendResponseHeaders(200, png.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(png);
      }
    });
    server.start();
    url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
  }

  @After
  public void stop() {
    server.stop(0);
    for (MBTilesTest.Map1 map : maps) {
      map.stop();
    }
  }

  /** A started map of a TMS layer with id 2, caching tiles in cache.db. */
  private MBTilesTest.Map1 map(int cacheSize, float zoom) {
    Components components = new Components();
    // Every map gets fresh Components but the same cache path, so a later map reads the database a
    // previous map wrote.
    components.options.setPersistentCachePath(tmp.getRoot() + "/cache/cache.db");
    components.options.setPersistentCacheSize(cacheSize);
    // The layer's id is 2; the eviction test uses 2 * Const.TILE_ID_OFFSET as the base of its tile
    // ids.
    TMSMapLayer layer = new TMSMapLayer(new EPSG3857(), 0, 18, 2, url, "/", ".png");
    MBTilesTest.Map1 map = new MBTilesTest.Map1(components, layer, zoom);
    maps.add(map);
    return map;
  }

  private static final List<String> ALL = Arrays.asList("1/0/0", "1/0/1", "1/1/0", "1/1/1");

  @Test
  public void newMapShowsCachedTilesWithoutServer() throws Exception {
    MBTilesTest.Map1 first = map(1 << 20, 1.5f);
    assertEquals(ALL, first.settle());
    first.stop();
    // The server is stopped before the second map starts, so its four tiles can only come from the
    // disk cache.
    server.stop(0);

    MBTilesTest.Map1 again = map(1 << 20, 1.5f);
    assertEquals(ALL, again.settle());
  }

  @Test
  public void mapStartedAgainReadsCacheWithoutServer() throws Exception {
    MBTilesTest.Map1 map = map(1 << 20, 1.5f);
    // Tiles come from disk only when the compressed memory cache does not keep them.
    map.components.options.setCompressedMemoryCacheSize(1);
    assertEquals(ALL, map.settle());
    // The same view is stopped and started again rather than building a new map.
    map.view.stopMapping();
    server.stop(0);
    map.view.startMapping();
    assertEquals(ALL, map.settle());
  }

  @Test
  public void smallCacheDropsLeastRecentlyUsedTiles() throws Exception {
    // Room for two tiles; a second run at a deeper zoom fetches four more tiles.
    int room = MBTilesTest.png(0x404040).length * 5 / 2;
    MBTilesTest.Map1 map = map(room, 1.5f);
    assertEquals(4, map.settle().size());
    map.stop();
    map = map(room, 2.5f);
    assertEquals(4, map.settle().size());
    map.stop();

    // Only the two tiles fetched last stay on disk.
    SQLiteDatabase db = SQLiteDatabase.openDatabase(tmp.getRoot() + "/cache/cache.db", null, SQLiteDatabase.OPEN_READONLY);
    Cursor cursor = db.rawQuery("SELECT tileId FROM persistent_cache ORDER BY tileId", null);
    List<Long> kept = new ArrayList<Long>();
    while (cursor.moveToNext()) {
      kept.add(cursor.getLong(0));
    }
    cursor.close();
    db.close();
    List<Long> last = new ArrayList<Long>();
    // The last two requests to the server are the tiles expected to survive. Their ids are the
    // layer base plus the node id.
    for (String name : served.subList(served.size() - 2, served.size())) {
      last.add(2 * Const.TILE_ID_OFFSET + MBTilesTest.NODES.get(name).id);
    }
    // Sorted to match the query's ORDER BY tileId.
    Collections.sort(last);
    assertEquals(last, kept);
  }
}
