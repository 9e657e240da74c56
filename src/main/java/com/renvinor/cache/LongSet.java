/*
 * Holds long ids, boxed, in a HashSet, with each add, remove and contains synchronized on this
 * set.
 */
package com.renvinor.cache;

import java.util.HashSet;

/**
 * Lightweight synchronized set of longs
 */
public final class LongSet {
    private HashSet<Long> ids = new HashSet<Long>();

    public synchronized void add(long id) {
        ids.add(id);
    }

    public synchronized void remove(long id) {
        ids.remove(id);
    }

    public synchronized boolean contains(long id) {
        return ids.contains(id);
    }
}
