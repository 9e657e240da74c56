/*
 * Holds byte arrays in memory keyed by long, keeping their total length in size and dropping the
 * least recently used arrays whenever that total passes sizeLimit. A limit of 0 makes put and get
 * do nothing. All access goes through methods synchronized on the cache. Two static helpers also
 * classify planar poly2tri points by cross products.
 */
package com.renvinor.cache;

import org.poly2tri.triangulation.TriangulationPoint;
import org.poly2tri.triangulation.TriangulationUtil.Orientation;

/**
 * ByteArrayCache is designed for storing tile data in memory and removing it when cache size limit is exceeded.
 */
public class ByteArrayCache {
    int size, sizeLimit;

    private LruMap<byte[]> lru = new LruMap<byte[]>() {
        @Override
        protected boolean shouldEvict(long key, byte[] value) {
            // Example: with limit 100, holding A (60) and then putting B (50) gives 110, so tail A
            // goes and size drops to 50. An array larger than the limit on its own is dropped
            // right after its put.
            if (size > sizeLimit) {
                size -= value.length;
                return true;
            }
            return false;
        }
    };

    public final synchronized void setSizeLimit(int bytes) {
        sizeLimit = bytes;
        lru.trim();
    }

    public final synchronized void put(long key, byte[] data) {
        if (sizeLimit == 0) return;
        final byte[] old = lru.peek(key);
        if (old != null) size -= old.length;
        size += data.length;
        lru.put(key, data);
    }

    public final synchronized byte[] get(long key) {
        if (sizeLimit == 0) return null;
        return lru.get(key);
    }

    /**
     * Returns true if, seen from origin, p2 lies strictly counter-clockwise from p1 and p1 lies strictly counter-clockwise from p3.
     */
    public static boolean isInsideWedge(TriangulationPoint p1, TriangulationPoint p2, TriangulationPoint p3, TriangulationPoint origin) {
        double px = origin.getX(), py = origin.getY();
        double ax = p1.getX() - px, ay = p1.getY() - py;
        double bx = p2.getX() - px;

        // This is the cross product of p1 and p2 taken about origin. For origin (0,0), p1 (1,0)
        // and p2 (0,1) it gives 1.
        double cross1 = ax * (p2.getY() - py) - bx * ay;
        if (cross1 <= 0.0) return false;

        double cross2 = (p3.getX() - px) * ay - ax * (p3.getY() - py);

        if (cross2 <= 0) return false;

        return true;
    }

    public static Orientation orientation(TriangulationPoint p1, TriangulationPoint p2, TriangulationPoint p3) {
        double d1 = (p1.getX() - p3.getX()) * (p2.getY() - p3.getY());
        double d2 = (p1.getY() - p3.getY()) * (p2.getX() - p3.getX());

        double dx = d1 - d2;

        // Values within 1e-12 of zero count as collinear, which absorbs rounding.
        if (dx > -1e-12 && dx < 1e-12) {
            return Orientation.Collinear;
        }

        if (dx > 0) {
            return Orientation.CCW;
        } else {
            return Orientation.CW;
        }
    }

}
