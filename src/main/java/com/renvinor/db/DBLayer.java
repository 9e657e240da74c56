package com.renvinor.db;

/**
 * A geometry column of a SpatiaLite table, as listed in geometry_columns.
 */
public class DBLayer {
    public final String table;
    public final String geomColumn;
    /**
     * True when the column has an R*Tree spatial index (idx_table_column).
     */
    public final boolean spatialIndex;

    /**
     * SpatialLite puts both names into SQL inside double quotes.
     */
    public DBLayer(String table, String geomColumn, boolean spatialIndex) {
        this.table = table;
        this.geomColumn = geomColumn;
        this.spatialIndex = spatialIndex;
    }
}
