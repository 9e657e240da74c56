/*
 * Writes a SpatiaLite file through the SQLite JDBC driver and checks what GeometryDbLayer lists
 * for a view envelope and a zoom. It covers which rows and parts become Point, Line and Polygon
 * elements and their user data. It also checks how a polygon with a hole is filled, and that a
 * table missing from the geometry metadata only logs. Each test calls placesDb, which writes into
 * that test's temporary folder, so each layer reads a fresh file.
 */
package com.renvinor.vectorlayers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.renvinor.components.ImmutableMapPos;
import com.renvinor.geometry.Geometry;
import com.renvinor.geometry.Polygon;
import com.renvinor.projections.EPSG3857;
import com.renvinor.projections.Projection;
import com.renvinor.style.LineStyle;
import com.renvinor.style.PointStyle;
import com.renvinor.style.PolygonStyle;
import com.renvinor.style.StyleSet;
import com.vividsolutions.jts.geom.Envelope;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.sqlite.SQLiteConfig;

import java.nio.FloatBuffer;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class GeometryDbLayerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Projection projection = new EPSG3857();

    /** A SpatiaLite file made through the driver the layers use, with one table "places". */
    private String placesDb() throws SQLException {
        String path = tmp.getRoot() + "/places.sqlite";
        SQLiteConfig config = new SQLiteConfig();
        // Extension loading must be enabled on the connection before load_extension can load
        // mod_spatialite.
        config.enableLoadExtension(true);
        try (Connection db = config.createConnection("jdbc:sqlite:" + path); Statement s = db.createStatement()) {
            s.execute("SELECT load_extension('mod_spatialite')");
            // InitSpatialMetadata creates the metadata tables that AddGeometryColumn and
            // CreateSpatialIndex then write to.
            s.execute("SELECT InitSpatialMetadata(1)");
            s.execute("CREATE TABLE places (id INTEGER PRIMARY KEY, name TEXT)");
            // The geom column of places is registered with SRID 3857 for any geometry type in XY.
            // The roads test relies on there being no such entry for a table named roads.
            s.execute("SELECT AddGeometryColumn('places', 'geom', 3857, 'GEOMETRY', 'XY')");
            s.execute("SELECT CreateSpatialIndex('places', 'geom')");
            // Coordinates are in 3857 metres. Kiosk, road and parks lie within 0 to 2000, far is
            // at 900 km, and yard is a 4 km square at 100 km with a 2 km hole in its middle.
            s.execute("INSERT INTO places (name, geom) VALUES"
                    + " ('kiosk', GeomFromText('POINT(1000 1000)', 3857)),"
                    + " ('road', GeomFromText('LINESTRING(0 0, 2000 0, 2000 2000)', 3857)),"
                    + " ('parks', GeomFromText('MULTIPOLYGON(((0 0, 500 0, 500 500, 0 0)), ((1000 1000, 1500 1000, 1500 1500, 1000 1000)))', 3857)),"
                    + " ('far', GeomFromText('POINT(900000 900000)', 3857)),"
                    + " ('yard', GeomFromText('POLYGON((100000 100000, 104000 100000, 104000 104000, 100000 104000, 100000 100000),"
                    + " (101000 101000, 103000 101000, 103000 103000, 101000 103000, 101000 101000))', 3857))");
        }
        return path;
    }

    /**
     * Builds a square from min to max on both axes in projection units, converted to the internal
     * coordinates the layer's envelope is in.
     */
    private Envelope view(float min, float max) {
        ImmutableMapPos lo = projection.toInternal(min, min);
        ImmutableMapPos hi = projection.toInternal(max, max);
        return new Envelope(lo.x, hi.x, lo.y, hi.y);
    }

    @Test
    public void showsElementsOfTheTableInsideTheViewFromTheStylesZoom() throws Exception {
        // Styles start at zoom 12 for points, 10 for lines and 14 for polygons, with none below.
        // The column list includes the expression id * 10, whose value is read back under its own
        // text.
        StyleSet<PointStyle> points = new StyleSet<PointStyle>();
        points.setZoomStyle(12, PointStyle.builder().build());
        StyleSet<LineStyle> lines = new StyleSet<LineStyle>();
        lines.setZoomStyle(10, LineStyle.builder().build());
        StyleSet<PolygonStyle> polygons = new StyleSet<PolygonStyle>();
        polygons.setZoomStyle(14, PolygonStyle.builder().build());
        GeometryDbLayer layer = new GeometryDbLayer(projection, placesDb(), "places", "geom",
                new String[] { "name", "id * 10" }, 100, points, lines, polygons);

        // At zoom 9 no geometry type has a style yet, so the layer lists nothing: null, not an
        // empty list.
        layer.calculateVisibleElements(view(-5000, 5000), 9);
        assertNull(layer.getVisibleElements());

        // At 15 all three types are styled. Far and yard lie outside the 5000 m view, leaving
        // kiosk, road and parks.
        layer.calculateVisibleElements(view(-5000, 5000), 15);
        List<String> shown = new ArrayList<String>();
        for (Geometry element : layer.getVisibleElements()) {
            Map<?, ?> userData = (Map<?, ?>) element.userData;
            shown.add(element.getClass().getSimpleName() + " " + userData.get("name") + " " + userData.get("id * 10"));
        }
        // Sorting keeps the check independent of the order rows come back in.
        Collections.sort(shown);
        // the line's two segments and the multipolygon's two parts are elements of their own
        assertEquals(Arrays.asList("Line road 20", "Line road 20", "Point kiosk 10", "Polygon parks 30", "Polygon parks 30"), shown);
    }

    @Test
    public void polygonWithAHoleIsOutlinedByItsOuterRingAndFilledAroundTheHole() throws Exception {
        // Only polygons are styled, with a constructor style for every zoom; the 90000 to 110000
        // view holds only yard.
        GeometryDbLayer layer = new GeometryDbLayer(projection, placesDb(), "places", "geom",
                new String[] { "name" }, 100, null, null, new StyleSet<PolygonStyle>(PolygonStyle.builder().build()));
        layer.calculateVisibleElements(view(90000, 110000), 15);
        Polygon yard = (Polygon) layer.getVisibleElements().get(0);
        // Four edges come from the outer ring, with none for the hole.
        assertEquals(4, yard.getEdgeInfo().size());
        FloatBuffer fill = yard.getVertBuf();
        double area = 0;
        // Triangles are read as three vertices of x, y, z, nine floats each. Each triangle's area
        // is half the absolute cross product of its two edges from the first vertex.
        for (int i = 0; i < fill.capacity(); i += 9) {
            area += Math.abs((fill.get(i + 3) - fill.get(i)) * (fill.get(i + 7) - fill.get(i + 1))
                    - (fill.get(i + 6) - fill.get(i)) * (fill.get(i + 4) - fill.get(i + 1))) / 2;
        }
        // The expected area is in internal units: the 16 km² square less the 4 km² hole leaves
        // three quarters.
        ImmutableMapPos lo = projection.toInternal(100000, 100000);
        ImmutableMapPos hi = projection.toInternal(104000, 104000);
        // the 4 km square less its 2 km hole
        assertEquals(0.75 * (hi.x - lo.x) * (hi.y - lo.y), area, 1e-3 * area);
    }

    @Test
    public void tableNotInGeometryColumnsIsLoggedAndShowsNothing() throws Exception {
        // The table roads has no geometry column entry, so the layer finds no match. It must log
        // that and still list nothing rather than fail.
        GeometryDbLayer layer = new GeometryDbLayer(projection, placesDb(), "roads", "geom",
                new String[] { "name" }, 100, new StyleSet<PointStyle>(PointStyle.builder().build()), null, null);
        layer.calculateVisibleElements(view(-5000, 5000), 15);
        assertNull(layer.getVisibleElements());
        boolean logged = false;
        // Under Robolectric, ShadowLog collects android.util.Log output, so the message can be
        // searched.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            logged |= item.msg.contains("Could not find a matching layer roads.geom");
        }
        assertTrue(logged);
    }
}
