/*
 * Writes building models and their texture levels into a SpatiaLite file and checks
 * NMLModelDbLayer through VectorDrawTest's test map. The buildings in view must come out labelled
 * with their folder name. Texture levels must load, after calculateVisibleElements has returned,
 * only as far as the budget allows, and the renderer must upload them. A second query must reuse
 * the loaded models. Model and texture blobs are protobuf messages built with SceneTest.msg from
 * pairs of field number and value.
 */
package com.renvinor.vectorlayers;

import static com.renvinor.rendering.SceneTest.msg;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.protobuf.ByteString;
import com.renvinor.components.ImmutableMapPos;
import com.renvinor.geometry.NMLModel;
import com.renvinor.stubs.GLRecorder.Call;
import com.renvinor.style.ModelStyle;
import com.renvinor.style.StyleSet;
import com.renvinor.ui.DefaultLabel;
import com.vividsolutions.jts.geom.Envelope;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.sqlite.SQLiteConfig;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Buildings of a SpatiaLite file shown through MapView, with their textures from the textures
 * table (README).
 */
@RunWith(RobolectricTestRunner.class)
public class NMLModelDbLayerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** One level of texture "wall": size x size RGB8. */
    private static byte[] wallLevel(int size) throws Exception {
        // The pixel data is all zero, three bytes per pixel for size x size pixels; only the sizes
        // matter to the test.
        return msg(1, "wall", 2, size, 3, size, 4, 1, 5, ByteString.copyFrom(new byte[size * size * 3])).toByteArray();
    }

    /** Buildings of 40 x 40 x 20 m at x 0 and 60 m ("north", "south") and one far away, each with an 8 x 8 wall texture of 4 levels. */
    private String buildingsDb() throws Exception {
        ByteString v0 = msg(1, -20f, 2, -20f, 3, 0f);
        ByteString v1 = msg(1, 20f, 2, 20f, 3, 20f);
        // VectorDrawTest's triangle, with bounds and the texture
        ByteString positions = ByteString.copyFrom(ByteBuffer.allocate(36).order(ByteOrder.LITTLE_ENDIAN).putFloat(12, 1).putFloat(28, 1).array());
        ByteString mesh = msg(1, "m", 3, msg(1, 3, 2, 3, 3, "plain", 4, positions));
        ByteString node = msg(1, msg(4, 0f), 2, msg(1, "m", 2, msg(1, "plain", 2, ByteString.EMPTY)));
        // The model message holds the bounds from v0 and v1, the texture id wall, the mesh and the
        // node; every building row stores this same blob.
        byte[] model = msg(1, msg(1, v0, 2, v1), 2, msg(1, "wall"), 3, mesh, 4, node).toByteArray();
        String path = tmp.getRoot() + "/buildings.sqlite";
        SQLiteConfig config = new SQLiteConfig();
        config.enableLoadExtension(true);
        try (Connection db = config.createConnection("jdbc:sqlite:" + path); Statement s = db.createStatement()) {
            s.execute("SELECT load_extension('mod_spatialite')");
            s.execute("SELECT InitSpatialMetadata(1)");
            // The folder column becomes each model's label title, as the first test's assertions
            // show. Only the footprint column gets a spatial index.
            s.execute("CREATE TABLE buildings (id INTEGER PRIMARY KEY, folder TEXT, nmlmodel BLOB)");
            s.execute("SELECT AddGeometryColumn('buildings', 'origin', 3857, 'POINT', 'XYZ')");
            s.execute("SELECT AddGeometryColumn('buildings', 'footprint', 3857, 'POLYGON', 'XY')");
            s.execute("SELECT CreateSpatialIndex('buildings', 'footprint')");
            // Levels are keyed by model id, texture id and level, so each building stores its own
            // copy of every level.
            s.execute("CREATE TABLE textures (model_id INTEGER NOT NULL, texture_id TEXT NOT NULL, level INTEGER NOT NULL, nmltexture BLOB NOT NULL, PRIMARY KEY (model_id, texture_id, level))");
            // All three geometry parameters take the row's x: the origin is (x, 0, 0), and the
            // footprint is the 40 x 40 m box from x - 20 to x + 20 and -20 to 20.
            PreparedStatement building = db.prepareStatement("INSERT INTO buildings (id, folder, nmlmodel, origin, footprint)"
                    + " VALUES (?, ?, ?, MakePointZ(?, 0, 0, 3857), BuildMbr(? - 20, -20, ? + 20, 20, 3857))");
            PreparedStatement texture = db.prepareStatement("INSERT INTO textures VALUES (?, 'wall', ?, ?)");
            // The test expects far, at 5000 m, to be left out of the map's view, leaving north and
            // south.
            Object[][] rows = { { 7, "north", 0 }, { 8, "south", 60 }, { 9, "far", 5000 } };
            for (Object[] row : rows) {
                building.setInt(1, (Integer) row[0]);
                building.setString(2, (String) row[1]);
                building.setBytes(3, model);
                for (int i = 4; i <= 6; i++) {
                    building.setInt(i, (Integer) row[2]);
                }
                building.execute();
                // Levels 0 to 3 are 8, 4, 2 and 1 pixels square (8 >> level).
                for (int level = 0; level <= 3; level++) {
                    texture.setInt(1, (Integer) row[0]);
                    texture.setInt(2, level);
                    texture.setBytes(3, wallLevel(8 >> level));
                    texture.execute();
                }
            }
        }
        return path;
    }

    @Test
    public void buildingsInViewAreLabelledModelsTexturedWithinTheBudget() throws Exception {
        // 20 allows levels down to 4 x 4 for both models (footprint 10 each), not 8 x 8 (42)
        NMLModelDbLayer layer = new NMLModelDbLayer(VectorDrawTest.PROJ, buildingsDb(), 10, 0, 20,
                new StyleSet<ModelStyle>(ModelStyle.builder().build()));
        VectorDrawTest.Map map = new VectorDrawTest.Map(layer);
        map.view.setZoom(17);
        map.cull(layer, 2);

        List<String> labels = new ArrayList<String>();
        for (NMLModel model : layer.getVisibleElements()) {
            labels.add(((DefaultLabel) model.getLabel()).getTitle());
        }
        Collections.sort(labels);
        assertEquals(Arrays.asList("north", "south"), labels);

        // the texture task loads levels 3..1 of each chain; level 0 would go over the budget
        List<NMLModel> models = layer.getVisibleElements();
        // Polls for up to about 10 s until both chains reach level 1, then waits 200 ms more so
        // that any load past that level would show in the checks.
        for (int i = 0; i < 1000 && !(minLevel(models.get(0)) == 1 && minLevel(models.get(1)) == 1); i++) {
            Thread.sleep(10);
        }
        Thread.sleep(200);
        for (NMLModel model : models) {
            NMLModel.MipChain chain = model.getMipChainMap().get("wall");
            assertEquals(1, chain.getMinLevel());
            // The loaded textures run finest first, so widths 4, 2 and 1 are levels 1, 2 and 3.
            assertEquals(Arrays.asList(4, 2, 1), Arrays.asList(chain.getTextures().get(0).getWidth(),
                    chain.getTextures().get(1).getWidth(), chain.getTextures().get(2).getWidth()));
        }

        // the renderer uploads the loaded chains, 4 x 4 as level 0 (frames past its time budget skip it)
        for (int i = 0; i < 50 && finestUploads(map) < 2; i++) {
            map.r.onDrawFrame(map.rec.gl);
        }
        assertEquals(2, finestUploads(map));

        // models already loaded are reused
        ImmutableMapPos lo = VectorDrawTest.PROJ.toInternal(-100, -100);
        ImmutableMapPos hi = VectorDrawTest.PROJ.toInternal(100, 100);
        layer.calculateVisibleElements(new Envelope(lo.x, hi.x, lo.y, hi.y), 17);
        assertEquals(2, layer.getVisibleElements().size());
        assertTrue(layer.getVisibleElements().containsAll(models));
    }

    /**
     * Counts uploads of a 4-pixel-wide image as level 0. In glTexImage2D, args[1] is the mip level
     * and args[3] the width, and no upload may be wider than 4.
     */
    private static int finestUploads(VectorDrawTest.Map map) {
        int finest = 0;
        for (Call call : map.rec.calls("glTexImage2D")) {
            assertTrue((Integer) call.args[3] <= 4);
            finest += (Integer) call.args[1] == 0 && (Integer) call.args[3] == 4 ? 1 : 0;
        }
        return finest;
    }

    /**
     * Returns -1 while the wall chain does not exist yet, so the polling loop keeps waiting.
     */
    private static int minLevel(NMLModel model) {
        NMLModel.MipChain chain = model.getMipChainMap().get("wall");
        return chain == null ? -1 : chain.getMinLevel();
    }
}
