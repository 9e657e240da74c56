package com.renvinor.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Reads the tiles of an MBTiles file: an SQLite database with a table
 * tiles(zoom_level, tile_column, tile_row, tile_data).
 */
public class MbTilesDatabaseHelper {
  private final DatabaseHelper dbHelper;
  private SQLiteDatabase db;

  public MbTilesDatabaseHelper(Context context, String path) {
    dbHelper = new DatabaseHelper(context, path);
  }

  /**
   * Must run before getTileImg; until then db is null.
   */
  public void open() {
    db = dbHelper.getReadableDatabase();
  }

  /**
   * Closes the helper's database; open() must run again before further reads.
   */
  public void close() {
    dbHelper.close();
  }

  /**
   * Returns the image of a tile, or null when the file has no such tile. Rows count from the
   * bottom, as MBTiles stores them.
   */
  public synchronized byte[] getTileImg(int zoom, int column, int row) {
    Cursor c = db.rawQuery("SELECT tile_data FROM tiles WHERE zoom_level = ? AND tile_column = ? AND tile_row = ?",
        new String[] { String.valueOf(zoom), String.valueOf(column), String.valueOf(row) });
    try {
      // Only the first matching row is read.
      return c.moveToFirst() ? c.getBlob(0) : null;
    } finally {
      c.close();
    }
  }

  /**
   * Opens the database at the given path at version 1; create and upgrade do nothing, so any
   * schema must already exist.
   */
  static final class DatabaseHelper extends SQLiteOpenHelper {

    public DatabaseHelper(Context context, String path) {
      // A null cursor factory gives the default cursors.
      super(context, path, null, 1);
    }

    @Override
    public final void onCreate(SQLiteDatabase db) {
    }

    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
  }
}
