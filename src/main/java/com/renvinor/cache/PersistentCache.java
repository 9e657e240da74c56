package com.renvinor.cache;

public final class PersistentCache {

    int size, sizeLimit;
    SqliteStore store;

    /**
     * Keeps only the byte size per key in memory. Evicting a key also deletes its row from the
     * store.
     */
    private LruMap<Integer> sizeIndex = new LruMap<Integer>() {
        @Override
        protected boolean shouldEvict(long key, Integer size) {
            if (PersistentCache.this.size > sizeLimit) {
                PersistentCache.this.size -= size;
                store.delete(key);
                return true;
            }
            return false;
        }
    };

    public synchronized void open(String databaseFile) {
        store = new SqliteStore(databaseFile);
    }

    public synchronized void setSizeLimit(int bytes) {
        sizeLimit = bytes;
        sizeIndex.trim();
    }

    public synchronized void put(long key, byte[] data) {
        if (store == null) return;
        // With no store open or a zero limit, put and get do nothing.
        if (sizeLimit == 0) return;

        size += data.length;
        sizeIndex.put(key, data.length);
        store.insert(key, data);
    }

    public synchronized byte[] get(long key) {
        if (store == null) return null;
        if (sizeLimit == 0) return null;

        // Reading through the index marks the key as recently used, so it is evicted later.
        sizeIndex.get(key);
        return store.read(key);
    }

    public void close() {
        if (store != null) {
            store.close();
        }
    }
}
