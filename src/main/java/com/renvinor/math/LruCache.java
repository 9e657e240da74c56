/*
 * Least-recently-used map that tracks a caller-supplied size for each entry. A hash map finds
 * entries, and a doubly linked list orders keys from head (least recent) to tail (most recent);
 * get and put move a key to the tail. put never evicts; trimWhere and removeWhere walk from the
 * head removing entries the filter accepts.
 */
package com.renvinor.math;

import java.util.HashMap;

public class LruCache<K, V> {
  public interface EvictionFilter<K, V> {
    boolean shouldEvict(K key, V value);
  }
  
  private class Node {
    public K key;
    public Node prev;
    public Node next;
  }
  
  private class Entry {
    public V value;
    public int size;
    public Node node;
  }
  
  private final int maxSize;
  /**
   * Sum of the sizes passed to put for the entries currently held.
   */
  private int size;
  private Node head = null;
  private Node tail = null;
  private HashMap<K, Entry> map = new HashMap<K, Entry>();

  /**
   * Called only for nodes already in the list, so once node is known not to be the tail, tail is
   * non-null.
   */
  private void moveToTail(Node node) {
    if (node == tail) {
      return;
    }
    if (node.prev != null) {
      node.prev.next = node.next;
    }
    if (node.next != null) {
      node.next.prev = node.prev;
    }
    if (head == node) {
      head = node.next;
    }
    node.next = null;
    node.prev = tail;
    tail.next = node;
    tail = node;
  }

  private void evictWhere(boolean force, EvictionFilter<K, V> filter) {
    Node node = head;
    // Without force, the walk stops once the total is at or below maxSize; with maxSize 10 and
    // size 14, accepted head entries of 3 and 2 both go, leaving 9.
    while (node != null && (force || size > maxSize)) {
      Entry entry = map.get(node.key);
      if (filter.shouldEvict(node.key, entry.value)) {
        if (node.prev != null) {
          node.prev.next = node.next;
        }
        if (node.next != null) {
          node.next.prev = node.prev;
        }
        if (head == node) {
          head = node.next;
        }
        if (tail == node) {
          tail = node.prev;
        }
        map.remove(node.key);
        size -= entry.size;
      }
      // The removed node still holds its next link, so the walk continues from it.
      node = node.next;
    }
  }

  public LruCache(int maxSize) {
    this.maxSize = maxSize;
    size = 0;
  }

  public V get(K key) {
    Entry entry = map.get(key);
    if (entry == null) {
      return null;
    }
    moveToTail(entry.node);
    return entry.value;
  }

  public void put(K key, V value, int size) {
    Entry entry = map.get(key);
    if (entry == null) {
      Node node = new Node();
      node.key = key;
      node.next = null;
      node.prev = tail;
      if (tail != null) {
        tail.next = node;
      }
      if (head == null) {
        head = node;
      }
      tail = node;
      entry = new Entry();
      entry.value = value;
      entry.size = size;
      entry.node = tail;
      map.put(key, entry);
      this.size += size;
    } else {
      moveToTail(entry.node);
      // Swaps the old entry's size out of the total instead of adding the new one on top.
      this.size -= entry.size;
      entry.value = value;
      entry.size = size;
      this.size += size;
    }
  }
  
  public void trimWhere(EvictionFilter<K, V> filter) {
    evictWhere(false, filter);
  }
  
  public void removeWhere(EvictionFilter<K, V> filter) {
    evictWhere(true, filter);
  }
}
