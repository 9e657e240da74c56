/*
 * Runs SpatialLite against a real SpatiaLite database that the helper builds in a temporary folder
 * through the sqlite-jdbc driver with the mod_spatialite extension loaded. The helper's table has
 * a point geometry column with no spatial index. The tests check that an envelope query returns
 * only the rows inside it, capped at the maximum count, with the requested columns carried in each
 * JTS geometry's user data map, and that readBlob reads a byte range of a blob column.
 */
package com.renvinor.db;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.vividsolutions.jts.geom.Envelope;
import com.vividsolutions.jts.geom.Geometry;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.sqlite.SQLiteConfig;

import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SpatialLiteTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Table "spots" without a spatial index: three points near 0 and one far, each with a blob. */
    private SpatialLite spots() throws Exception {
        String path = tmp.getRoot() + "/spots.sqlite";
        SQLiteConfig config = new SQLiteConfig();
        // SQLite keeps extension loading off unless it is enabled, and load_extension fails
        // without it.
        config.enableLoadExtension(true);
        try (Connection db = config.createConnection("jdbc:sqlite:" + path); Statement s = db.createStatement()) {
            s.execute("SELECT load_extension('mod_spatialite')");
            // InitSpatialMetadata creates the metadata tables that AddGeometryColumn then
            // registers the geom column in.
            s.execute("SELECT InitSpatialMetadata(1)");
            s.execute("CREATE TABLE spots (name TEXT, data BLOB)");
            s.execute("SELECT AddGeometryColumn('spots', 'geom', 4326, 'POINT', 'XY')");
            s.execute("INSERT INTO spots VALUES ('a', X'0001020304', MakePoint(1, 1, 4326)), ('b', NULL, MakePoint(2, 2, 4326)),"
                    + " ('c', NULL, MakePoint(3, 3, 4326)), ('far', NULL, MakePoint(50, 50, 4326))");
        }
        // The setup connection is already closed by try-with-resources when SpatialLite opens the
        // file itself.
        return new SpatialLite(path);
    }

    @Test
    public void tableWithoutSpatialIndexGivesAtMostMaxObjectsInsideTheEnvelope() throws Exception {
        SpatialLite db = spots();
        // The metadata query lists the table's one geometry column, whose spatialIndex flag is
        // false because none was created.
        DBLayer layer = db.qrySpatialLayerMetadata().get(0);
        assertFalse(layer.spatialIndex);
        Envelope envelope = new Envelope(0, 10, 0, 10);

        List<String> names = new ArrayList<String>();
        // The point at 50, 50 lies outside the 0..10 envelope, so only a, b and c come back, each
        // with its name in the user data map.
        for (Geometry geometry : db.qrySpatiaLiteGeom(envelope, 10, layer, new String[] { "name" })) {
            names.add((String) ((Map<?, ?>) geometry.getUserData()).get("name"));
        }
        Collections.sort(names);
        assertEquals(Arrays.asList("a", "b", "c"), names);
        // With a maximum of 2, only two of the three matching rows are returned.
        assertEquals(2, db.qrySpatiaLiteGeom(envelope, 2, layer, new String[] { "name" }).size());
    }

    @Test
    public void readBlobReadsFromTheOffset() throws Exception {
        // Row 1 is 'a', whose blob holds bytes 0 to 4; reading 2 bytes from offset 2 gives {2, 3}.
        assertArrayEquals(new byte[] { 2, 3 }, spots().readBlob("spots", "data", 1, 2, 2));
    }
}
