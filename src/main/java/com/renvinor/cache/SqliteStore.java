/*
 * Wraps one SQLite database file holding a single table of tile blobs keyed by tileId, plus a
 * millisecond time that insert and a successful read both refresh. The constructor creates missing
 * parent directories and the table, so a fresh path works. Each operation compiles and closes its
 * own statement.
 */
package com.renvinor.cache;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import java.io.File;

public final class SqliteStore {
    private SQLiteDatabase db;

    public SqliteStore(String databaseFile) {
        File dbFile = new File(databaseFile);

        // The directory must exist before openOrCreateDatabase can create the file.
        dbFile.getParentFile().mkdirs();

        db = SQLiteDatabase.openOrCreateDatabase(databaseFile, null);

        SQLiteStatement create = db
                .compileStatement("CREATE TABLE IF NOT EXISTS persistent_cache (tileId INTEGER NOT NULL PRIMARY KEY, compressed BLOB, time INTEGER)");
        create.execute();
        create.close();
    }

    public final void insert(long key, byte[] data) {
        // INSERT OR REPLACE overwrites any row with the same tileId, so putting a key again
        // replaces both its blob and its time.
        SQLiteStatement insert = db.compileStatement("INSERT OR REPLACE INTO persistent_cache VALUES (?, ?, ?)");
        insert.bindLong(1, key);
        insert.bindBlob(2, data);
        insert.bindLong(3, System.currentTimeMillis());
        insert.executeInsert();
        insert.close();
    }

    public final byte[] read(long key) {
        final Cursor cursor = db.rawQuery(String.format("SELECT compressed FROM persistent_cache WHERE tileId = %d", key), null);
        if (cursor.moveToNext()) {
            // A hit refreshes time, so readSizes then lists this row as the most recently used.
            final SQLiteStatement update = db.compileStatement("UPDATE persistent_cache SET time = ? WHERE tileId = ?");
            update.bindLong(1, System.currentTimeMillis());
            update.bindLong(2, key);
            update.execute();
            update.close();

            // The blob is copied out before the cursor closes, because closing the cursor
            // invalidates its data.
            byte[] data = cursor.getBlob(0);
            cursor.close();
            return data;
        } else {
            if (cursor != null) {
                cursor.close();
            }
        }

        return null;
    }

    /**
     * Returns the key and byte size of each row, least recently used first.
     */
    public final Cursor readSizes() {
        // length() of a BLOB is its byte count, and ORDER BY time puts the oldest rows first.
        return db.rawQuery("SELECT tileId, length(compressed) FROM persistent_cache ORDER BY time", null);
    }

    public final void delete(long key) {
        SQLiteStatement delete = db.compileStatement("DELETE FROM persistent_cache WHERE tileId = ?");
        delete.bindLong(1, key);
        delete.execute();
        delete.close();
    }

    public final void close() {
        // Calling close again once the database is closed does nothing.
        if (db != null && db.isOpen()) {
            db.close();
        }
    }
}
