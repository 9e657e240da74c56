package com.renvinor.db;

import com.google.protobuf.InvalidProtocolBufferException;
import com.renvinor.geometry.NMLModel;
import com.renvinor.log.Log;
import com.renvinor.rendering.ModelTextureInfo;
import com.vividsolutions.jts.geom.Envelope;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.io.ParseException;
import com.vividsolutions.jts.io.WKBReader;

import org.sqlite.SQLiteConfig;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * SpatiaLite database: an SQLite file opened through sqlite-jdbc with the mod_spatialite
 * extension loaded. Methods are synchronized, as a layer and its texture task share one
 * connection from different threads.
 */
public class SpatialLite {
    private Connection connection;

    /**
     * If the connection fails, connection stays null. If only the extension fails, the connection
     * stays open, but queries using AsBinary, CastToXY or MbrIntersects fail, are logged and
     * return an empty list.
     */
    public SpatialLite(String dbPath) {
        try {
            SQLiteConfig config = new SQLiteConfig();
            // SQLite leaves extension loading off unless it is enabled before load_extension is
            // called.
            config.enableLoadExtension(true);
            connection = config.createConnection("jdbc:sqlite:" + dbPath);
            try (Statement stmt = connection.createStatement()) {
                stmt.execute("SELECT load_extension('mod_spatialite')");
            }
        } catch (SQLException e) {
            Log.error("SpatialLite: Failed to open " + dbPath + "! " + e.getMessage());
        }
    }

    /**
     * Lists the geometry columns of geometry_columns.
     */
    public synchronized Vector<DBLayer> qrySpatialLayerMetadata() {
        Vector<DBLayer> layers = new Vector<DBLayer>();
        // Closing the statement also closes its result set.
        try (Statement stmt = connection.createStatement()) {
            ResultSet rs = stmt.executeQuery("SELECT f_table_name, f_geometry_column, spatial_index_enabled FROM geometry_columns");
            while (rs.next()) {
                // 1 is an R*Tree index; 2 (MBR cache) has no idx_ table
                layers.add(new DBLayer(rs.getString(1), rs.getString(2), rs.getInt(3) == 1));
            }
        } catch (SQLException e) {
            Log.error("SpatialLite: Failed to read geometry_columns! " + e.getMessage());
        }
        return layers;
    }

    /**
     * Returns at most maxObjects geometries of the layer whose bounding boxes meet the envelope
     * (given in the table's coordinates). Each geometry's user data is a Map from each of
     * userColumns, as given, to the row's value of that expression as a string.
     */
    public synchronized List<Geometry> qrySpatiaLiteGeom(Envelope envelope, int maxObjects, DBLayer layer, String[] userColumns) {
        List<Geometry> geometries = new LinkedList<Geometry>();
        String table = "\"" + layer.table + "\"";
        String geomColumn = "\"" + layer.geomColumn + "\"";
        // CastToXY: JTS reads only 2D WKB of the OGC type codes
        StringBuilder sql = new StringBuilder("SELECT AsBinary(CastToXY(" + geomColumn + "))");
        // Each user column is an SQL expression appended as given; its values are read back by
        // position, starting at column 2.
        for (String column : userColumns) {
            sql.append(", ").append(column);
        }
        sql.append(" FROM ").append(table).append(" WHERE ");
        if (layer.spatialIndex) {
            // The R*Tree test is box overlap: on each axis the row's box starts at or before the
            // envelope's max and ends at or after its min.
            sql.append("rowid IN (SELECT pkid FROM \"idx_" + layer.table + "_" + layer.geomColumn + "\" WHERE xmin <= ? AND xmax >= ? AND ymin <= ? AND ymax >= ?)");
        } else {
            sql.append("MbrIntersects(" + geomColumn + ", BuildMbr(?, ?, ?, ?))");
        }
        // SQLite treats a negative LIMIT as no limit.
        sql.append(" LIMIT ?");
        try (PreparedStatement stmt = connection.prepareStatement(sql.toString())) {
            // Each branch binds parameters 1 to 4 in the order its SQL expects them; LIMIT is
            // always parameter 5.
            if (layer.spatialIndex) {
                stmt.setDouble(1, envelope.getMaxX());
                stmt.setDouble(2, envelope.getMinX());
                stmt.setDouble(3, envelope.getMaxY());
                stmt.setDouble(4, envelope.getMinY());
            } else {
                stmt.setDouble(1, envelope.getMinX());
                stmt.setDouble(2, envelope.getMinY());
                stmt.setDouble(3, envelope.getMaxX());
                stmt.setDouble(4, envelope.getMaxY());
            }
            stmt.setInt(5, maxObjects);
            ResultSet rs = stmt.executeQuery();
            WKBReader reader = new WKBReader();
            while (rs.next()) {
                Geometry geometry;
                try {
                    geometry = reader.read(rs.getBytes(1));
                } catch (ParseException e) {
                    Log.error("SpatialLite: Failed to read geometry! " + e.getMessage());
                    // An unreadable geometry is skipped, so fewer than maxObjects may come back
                    // even when more rows match.
                    continue;
                }
                Map<String, String> userData = new HashMap<String, String>();
                for (int i = 0; i < userColumns.length; i++) {
                    userData.put(userColumns[i], rs.getString(i + 2));
                }
                geometry.setUserData(userData);
                geometries.add(geometry);
            }
        } catch (SQLException e) {
            Log.error("SpatialLite: Failed to query " + layer.table + "." + layer.geomColumn + "! " + e.getMessage());
        }
        return geometries;
    }

    /**
     * Reads length bytes from offset (0 based) of a blob in the row with the given rowid, or
     * returns null if the row is missing.
     */
    public synchronized byte[] readBlob(String table, String column, long rowid, int offset, int length) {
        byte[] data = null;
        // SQL substr counts from 1, hence offset + 1, and on a blob it counts bytes. Example:
        // offset 0, length 16 reads the first 16 bytes. A shorter blob gives fewer bytes; a NULL
        // column gives null.
        try (PreparedStatement stmt = connection.prepareStatement("SELECT substr(\"" + column + "\", ?, ?) FROM \"" + table + "\" WHERE rowid = ?")) {
            stmt.setInt(1, offset + 1);
            stmt.setInt(2, length);
            stmt.setLong(3, rowid);
            ResultSet rs = stmt.executeQuery();
            if (rs.next()) {
                data = rs.getBytes(1);
            }
        } catch (SQLException e) {
            Log.error("SpatialLite: Failed to read blob " + table + "." + column + "! " + e.getMessage());
        }
        return data;
    }

    /**
     * Returns the coarsest stored level of each texture of the model, by texture id.
     */
    public synchronized Map<String, Integer> qryModelMaxTextureLevels(NMLModel model, Integer modelId) {
        Map<String, Integer> maxLevels = new HashMap<String, Integer>();
        try (PreparedStatement stmt = connection.prepareStatement("SELECT texture_id, MAX(level) FROM textures WHERE model_id = ? GROUP BY texture_id")) {
            // modelId is unboxed, so it must not be null.
            stmt.setInt(1, modelId);
            ResultSet rs = stmt.executeQuery();
            while (rs.next()) {
                maxLevels.put(rs.getString(1), rs.getInt(2));
            }
        } catch (SQLException e) {
            Log.error("SpatialLite: Failed to query texture levels! " + e.getMessage());
        }
        return maxLevels;
    }

    /**
     * Returns the stored levels minLevel..maxLevel of one texture of the model as a mip chain of
     * the model, finest level first, keyed by the texture id; empty if no level is stored.
     */
    public synchronized Map<String, NMLModel.MipChain> qryModelTextures(NMLModel model, Integer modelId, String textureId, int minLevel, int maxLevel) {
        Map<String, NMLModel.MipChain> chains = new HashMap<String, NMLModel.MipChain>();
        // Ascending levels: the first row is the finest stored level and starts the chain.
        try (PreparedStatement stmt = connection.prepareStatement("SELECT level, nmltexture FROM textures WHERE model_id = ? AND texture_id = ? AND level >= ? AND level <= ? ORDER BY level")) {
            stmt.setInt(1, modelId);
            stmt.setString(2, textureId);
            stmt.setInt(3, minLevel);
            stmt.setInt(4, maxLevel);
            ResultSet rs = stmt.executeQuery();
            int firstLevel = -1;
            List<ModelTextureInfo> textures = new ArrayList<ModelTextureInfo>();
            while (rs.next()) {
                if (textures.isEmpty()) {
                    // firstLevel comes from the first row; gaps between stored levels are not
                    // filled.
                    firstLevel = rs.getInt(1);
                }
                textures.add(ModelTextureInfo.parseFrom(rs.getBytes(2)));
            }
            if (!textures.isEmpty()) {
                chains.put(textureId, model.new MipChain(firstLevel, textures));
            }
        } catch (SQLException e) {
            Log.error("SpatialLite: Failed to query textures! " + e.getMessage());
        } catch (InvalidProtocolBufferException e) {
            // One unparsable texture ends the loop, and no chain is put for that texture.
            Log.error("SpatialLite: Failed to load texture! " + e.getMessage());
        }
        return chains;
    }
}
