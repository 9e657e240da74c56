/*
 * Pairs a long-keyed hash map, used for lookup, with a doubly linked list that keeps recency
 * order. put and get move an entry to the head, while peek leaves the order alone. After each put,
 * and on trim, the tail entry is offered to shouldEvict, which subclasses override to drop entries
 * by their own measure; the default keeps everything. The class holds no lock of its own.
 */
package com.renvinor.cache;

import cern.colt.map.OpenLongObjectHashMap;

/**
 * LruMap is a least-recently-used map with long keys, like java.util.LinkedHashMap in access order
 */
public class LruMap<V> {
    private OpenLongObjectHashMap map = new OpenLongObjectHashMap(100);

    /**
     * head is the most recently used entry. Each entry's prev points toward the tail (older) and
     * its next toward the head (newer).
     */
    protected Entry<V> head;
    private Entry<V> tail;
    /**
     * This count lets unlink and pushFront detect the empty and single-entry cases.
     */
    private int size;

    /**
     * An entry already under the key is replaced; the caller takes its value off its own totals.
     */
    @SuppressWarnings("unchecked")
    public final void put(long key, V value) {
        final Entry<V> old = (Entry<V>) map.get(key);
        if (old != null) {
            unlink(old);
        }
        Entry<V> entry = new Entry<V>(key, value);

        pushFront(entry);
        map.put(key, entry);

        // The loop stops when shouldEvict declines or the list empties. A replaced old entry never
        // goes through shouldEvict.
        while (shouldEvict(tail.key, tail.value)) {
            map.removeKey(tail.key);
            unlink(tail);

            if (tail == null) {
                break;
            }
        }
    }

    public final void trim() {
        // On an empty list there is no tail to offer, so trim returns at once.
        if (tail == null)
            return;
        while (shouldEvict(tail.key, tail.value)) {
            map.removeKey(tail.key);
            unlink(tail);

            if (tail == null) {
                break;
            }
        }
    }

    @SuppressWarnings("unchecked")
    public final V get(long key) {
        final Entry<V> entry = (Entry<V>) map.get(key);

        if (entry != null) {
            unlink(entry);
            pushFront(entry);
            return entry.value;
        }

        return null;
    }

    public final V peek(long key) {
        @SuppressWarnings("unchecked")
        final Entry<V> entry = (Entry<V>) map.get(key);
        if (entry != null) {
            return entry.value;
        }

        return null;
    }

    /**
     * Unlinking the last remaining entry sets both ends to null.
     */
    private void unlink(Entry<V> entry) {
        size--;
        if (size == 0) {
            tail = null;
            head = null;
        } else if (entry == head) {
            head = entry.prev;
            entry.prev.next = null;
        } else if (entry == tail) {
            tail = entry.next;
            entry.next.prev = null;
        } else {
            entry.prev.next = entry.next;
            entry.next.prev = entry.prev;
        }
    }

    private void pushFront(Entry<V> entry) {
        if (size == 0) {
            tail = entry;
            head = entry;
        } else {
            entry.prev = head;
            head.next = entry;
            head = entry;
        }
        size++;
    }

    protected boolean shouldEvict(long key, V value) {
        return false;
    }

    /**
     * Drops every entry without calling shouldEvict, so a subclass must reset its own totals.
     */
    protected final void clear() {
        map.clear();
        size = 0;
        head = null;
        tail = null;
    }

    public final class Entry<K> {
        public Entry<K> prev, next;

        public long key;
        public K value;

        public Entry(long key, K value) {
            this.key = key;
            this.value = value;
        }

    }
}
