/*
 * Derives the midpoint of an edge from a point and an optional second point, along with its angle
 * in degrees minus 90 and its length.
 */
package com.renvinor.components;

public class EdgeInfo {
    public final ImmutableMapPos pointMapPos;
    public final ImmutableMapPos lineMapPos;
    public final float rotation;
    public final float length;

    public EdgeInfo(final ImmutableMapPos pointMapPos, final ImmutableMapPos secondPointMapPos) {
        this.pointMapPos = pointMapPos;
        if (secondPointMapPos != null) {
            final float dx = secondPointMapPos.x - pointMapPos.x;
            final float dy = secondPointMapPos.y - pointMapPos.y;
            this.lineMapPos = new ImmutableMapPos(pointMapPos.x + dx / 2.0f, pointMapPos.y + dy / 2.0f);
            // 57.29578 converts radians to degrees. An edge along +x gives 0 - 90 = -90, and an
            // edge along +y gives 90 - 90 = 0.
            this.rotation = (float) Math.atan2(dy, dx) * 57.29578f - 90.0f;
            this.length = (float) Math.sqrt(dx * dx + dy * dy);
        } else {
            this.lineMapPos = null;
            this.rotation = 0.0f;
            this.length = 0.0f;
        }
    }
}
