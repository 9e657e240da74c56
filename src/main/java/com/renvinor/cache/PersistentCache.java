/*
 * Keeps tile bytes in a SQLite table through SqliteStore, while an in-memory LruMap from key to
 * byte length tracks recency and the running total. Evicting a key from that index also deletes
 * its row. put and get do nothing until open has set a file. close releases the database, and
 * store() reopens it on the next use.
 */
package com.renvinor.cache;

import android.database.Cursor;

public final class PersistentCache {

    int size, sizeLimit;
    SqliteStore store;
    String databaseFile;

    private LruMap<Integer> sizeIndex = new LruMap<Integer>() {
        @Override
        protected boolean shouldEvict(long key, Integer size) {
            // Example: with limit 1000, a size of 1200 and an oldest row of 300 bytes, that row is
            // deleted, size becomes 900, and eviction stops.
            if (PersistentCache.this.size > sizeLimit) {
                PersistentCache.this.size -= size;
                store().delete(key);
                return true;
            }
            return false;
        }
    };

    public synchronized void open(String databaseFile) {
        this.databaseFile = databaseFile;
        store = new SqliteStore(databaseFile);
        // Rows of an earlier run count toward the limit, least recently used first. A zero limit
        // turns the cache off and leaves them as they are.
        if (sizeLimit == 0) return;
        Cursor cursor = store.readSizes();
        while (cursor.moveToNext()) {
            size += cursor.getInt(1);
            sizeIndex.put(cursor.getLong(0), cursor.getInt(1));
        }
        cursor.close();
    }

    public synchronized void setSizeLimit(int bytes) {
        sizeLimit = bytes;
        sizeIndex.trim();
    }

    public synchronized void put(long key, byte[] data) {
        if (databaseFile == null) return;
        if (sizeLimit == 0) return;

        // The old length is removed first so that a replaced row is not counted twice.
        final Integer old = sizeIndex.peek(key);
        if (old != null) size -= old;
        size += data.length;
        sizeIndex.put(key, data.length);
        store().insert(key, data);
    }

    public synchronized byte[] get(long key) {
        if (databaseFile == null) return null;
        if (sizeLimit == 0) return null;

        // This call only marks the key as recently used. The read still goes to the table even
        // when the key is not indexed.
        sizeIndex.get(key);
        return store().read(key);
    }

    public synchronized void close() {
        if (store != null) {
            store.close();
            store = null;
        }
    }

    /**
     * The store, opened again when the map was stopped since.
     */
    private SqliteStore store() {
        if (store == null) {
            store = new SqliteStore(databaseFile);
        }
        return store;
    }
}
