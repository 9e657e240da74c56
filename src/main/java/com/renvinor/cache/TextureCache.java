/*
 * Turns decoded bitmaps into OpenGL textures and keeps them under a byte limit, evicting the least
 * recently used first. add only queues a bitmap. uploadPending needs the GL handle: it builds one
 * texture per call and deletes the textures that eviction or replacement queued. Lookups return
 * the texture id, or 0 when the key is absent; getTextureId marks the entry as used, while
 * peekTextureId does not. The size total is estimated per entry, not measured from GL.
 */
package com.renvinor.cache;

import android.graphics.Bitmap;

import com.renvinor.utils.Utils;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

public final class TextureCache {
    int size, sizeLimit;

    private LruMap<TextureEntry> lru = new LruMap<TextureEntry>() {
        @Override
        protected boolean shouldEvict(long key, TextureEntry entry) {
            // Eviction only queues the texture id. The GL delete happens in uploadPending, which
            // has the GL handle.
            if (size > sizeLimit) {
                size -= entry.byteSize;
                deleteQueue.add(entry.textureId);
                return true;
            }
            return false;
        }

        // Lists keys from most to least recently used by walking prev from head.
        @Override
        public String toString() {
            String s = "";

            LruMap<TextureEntry>.Entry<TextureEntry> entry = head;

            while (entry != null) {
                s += entry.value.key + "; ";
                entry = entry.prev;
            }

            return s;
        }
    };

    /**
     * Bitmaps waiting for upload, oldest first.
     */
    private List<TextureEntry> pending = new LinkedList<TextureEntry>();
    List<Integer> deleteQueue = new LinkedList<Integer>();

    public synchronized void setSizeLimit(int bytes) {
        sizeLimit = bytes;
        lru.trim();
    }

    public final void add(long key, Bitmap bitmap) {
        TextureEntry entry = new TextureEntry(key, bitmap);

        // Only the queue insert is locked; the entry's size is computed from the bitmap before the
        // lock is taken.
        synchronized (this) {
            pending.add(entry);
        }
    }

    /**
     * 0 means absent, since OpenGL never generates 0 as a texture name.
     */
    public final synchronized int getTextureId(long key) {
        final TextureEntry entry = lru.get(key);
        if (entry == null) {
            return 0;
        }
        return entry.textureId;
    }

    public final synchronized int peekTextureId(long key) {
        final TextureEntry entry = lru.peek(key);
        if (entry == null) {
            return 0;
        }
        return entry.textureId;
    }

    /**
     * Uploads at most one pending bitmap as a texture and deletes evicted textures. Returns the number of uploaded textures.
     */
    public final synchronized int uploadPending(GL10 gl) {
        int i = 0;
        int uploaded = 0;

        if ((i = pending.size()) > 0) {
            Iterator<TextureEntry> it = pending.iterator();
            if (it.hasNext()) {
                TextureEntry entry = it.next();
                it.remove();
                entry.textureId = Utils.buildMipmaps(gl, entry.bitmap);

                // Clamping keeps sampling at a tile border from wrapping to texels on the opposite
                // edge.
                gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
                gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);

                // After upload the bitmap is recycled and its reference cleared. byteSize was
                // fixed at construction, so the accounting does not need the bitmap.
                entry.bitmap.recycle();
                entry.bitmap = null;

                // A texture already under the key is replaced, so its bytes go and it is deleted.
                final TextureEntry old = lru.peek(entry.key);
                if (old != null) {
                    size -= old.byteSize;
                    deleteQueue.add(old.textureId);
                }
                size += entry.byteSize;
                // put may evict older textures. Their ids join deleteQueue and are deleted further
                // down in this same call.
                lru.put(entry.key, entry);

                uploaded++;
            }
        }

        if ((i = deleteQueue.size()) > 0) {
            // glDeleteTextures takes an int array, so the queued ids are copied into one before
            // the queue is emptied.
            int[] textureIds = new int[i];
            int k = 0;
            Iterator<Integer> it = deleteQueue.iterator();
            while (it.hasNext()) {
                textureIds[k] = it.next();
                k++;
            }
            gl.glDeleteTextures(textureIds.length, textureIds, 0);
            deleteQueue.clear();
        }

        return uploaded;
    }

    /**
     * Resets to empty and makes no GL call. Queued deletions and pending bitmaps are discarded
     * along with the entries.
     */
    public final synchronized void clear() {
        lru.clear();
        pending.clear();
        deleteQueue.clear();
        size = 0;
    }

    final class TextureEntry {
        public int textureId;
        public Bitmap bitmap;

        public final long key;
        public final int byteSize;

        /**
         * byteSize is row bytes times height times 1.33. Example: a 256x256 bitmap with 1024 row
         * bytes holds 262144 bytes and counts as 348651.
         */
        public TextureEntry(long key, Bitmap bitmap) {
            this.key = key;
            this.bitmap = bitmap;
            // bitmap size plus about one third for the mipmap levels
            this.byteSize = (int) (1.33f * (bitmap.getRowBytes() * bitmap.getHeight()));
        }
    }
}
