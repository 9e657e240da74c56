/*
 * Exercises the three caches against their size limits under Robolectric: ByteArrayCache and
 * PersistentCache store byte arrays by key, and TextureCache queues bitmaps that uploadPending
 * turns into GL textures, with the GL calls captured by GLRecorder's rec.gl and read back through
 * rec.calls. Each test checks that the least recently used entry is dropped once a put or upload
 * takes the total over the limit, that reads refresh recency, and that putting a key again
 * replaces its value without counting it twice. The persistent cases write a SQLite file in a
 * temporary folder, so rows can be read again by a new cache object.
 */
package com.renvinor.cache;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.renvinor.stubs.GLRecorder;

import java.io.File;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CacheTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void byteArrayCacheEvictsLeastRecentlyUsedOverTheLimit() {
		final ByteArrayCache cache = new ByteArrayCache();
		cache.put(1, new byte[4]);
		// A new ByteArrayCache starts with a zero limit, so the put is dropped; a limit must be
		// set before anything is kept.
		assertNull("a zero limit stores nothing", cache.get(1));
		cache.setSizeLimit(10);
		cache.put(1, new byte[4]);
		cache.put(2, new byte[4]);
		// Reading 1 makes it more recent than 2, so the put of 3 (4 + 4 + 4 = 12 bytes over a
		// 10-byte limit) evicts 2 rather than 1.
		cache.get(1);
		cache.put(3, new byte[4]);
		assertNull(cache.get(2));
		assertEquals(4, cache.get(1).length);
		assertEquals(4, cache.get(3).length);
		// 3 is now the most recent; lowering the limit drops 1
		cache.setSizeLimit(4);
		assertNull(cache.get(1));
		assertEquals(4, cache.get(3).length);
	}

	@Test
	public void persistentCacheKeepsDataInSqliteAndDeletesEvictedRows() {
		final String file = new File(tmp.getRoot(), "sub/cache.db").getPath();
		final PersistentCache cache = new PersistentCache();
		cache.setSizeLimit(10);
		cache.put(1, new byte[1]);
		// Before open there is no database file, so the put is ignored even though a limit is set.
		assertNull("nothing is kept before open", cache.get(1));
		cache.open(file);
		cache.setSizeLimit(10);
		cache.put(1, new byte[] { 1, 2, 3, 4, 5, 6 });
		cache.put(2, new byte[] { 7, 8, 9, 10, 11, 12 });
		// Two 6-byte rows exceed the 10-byte limit, so row 1 is evicted, and the reopened cache
		// shows it was deleted from the file, not just hidden.
		assertNull(cache.get(1));
		assertArrayEquals(new byte[] { 7, 8, 9, 10, 11, 12 }, cache.get(2));
		cache.close();

		final PersistentCache reopened = new PersistentCache();
		reopened.open(file);
		reopened.setSizeLimit(10);
		// A new PersistentCache on the same file finds row 2 again, so rows outlive close.
		assertArrayEquals(new byte[] { 7, 8, 9, 10, 11, 12 }, reopened.get(2));
		assertNull(reopened.get(1));
		reopened.close();
	}

	@Test
	public void aKeyPutAgainKeepsItsNewValueCountedOnce() {
		final ByteArrayCache bytes = new ByteArrayCache();
		bytes.setSizeLimit(10);
		bytes.put(1, new byte[4]);
		// The second put replaces key 1's bytes; if it were counted again, 4 + 4 + 4 = 12 would
		// exceed 10 and the put of 2 would evict key 1.
		bytes.put(1, new byte[] { 1, 2, 3, 4 });
		bytes.put(2, new byte[4]);
		assertArrayEquals(new byte[] { 1, 2, 3, 4 }, bytes.get(1));

		final PersistentCache persistent = new PersistentCache();
		persistent.open(new File(tmp.getRoot(), "cache.db").getPath());
		persistent.setSizeLimit(10);
		persistent.put(1, new byte[4]);
		persistent.put(1, new byte[] { 1, 2, 3, 4 });
		persistent.put(2, new byte[4]);
		assertArrayEquals(new byte[] { 1, 2, 3, 4 }, persistent.get(1));
		persistent.close();

		// the texture uploaded first under the key is deleted
		final GLRecorder rec = new GLRecorder();
		final TextureCache textures = new TextureCache();
		textures.setSizeLimit(3000);
		textures.add(1, Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888));
		textures.add(1, Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888));
		// One bitmap is uploaded per call, so two calls upload both adds of key 1; the second
		// upload gets name 2.
		textures.uploadPending(rec.gl);
		textures.uploadPending(rec.gl);
		// args[1] of glDeleteTextures is the int[] of texture names, as in
		// GL10.glDeleteTextures(n, textures, offset).
		assertArrayEquals(new int[] { 1 }, (int[]) rec.calls("glDeleteTextures").get(0).args[1]);
		assertEquals(2, textures.peekTextureId(1));
	}

	@Test
	public void textureCacheUploadsOnePerCallAndDeletesEvictedTextures() {
		final GLRecorder rec = new GLRecorder();
		final TextureCache cache = new TextureCache();
		// a 16x16 ARGB bitmap counts 1.33 * 1024 = 1361 bytes: room for two
		cache.setSizeLimit(3000);
		final Bitmap first = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
		cache.add(1, first);
		cache.add(2, Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888));
		cache.add(3, Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888));

		// The return value counts the bitmaps uploaded by this call; only key 1 has a name after
		// the first call.
		assertEquals(1, cache.uploadPending(rec.gl));
		final int name1 = cache.getTextureId(1);
		assertEquals(1, name1);
		// A 0 from getTextureId means the key has no uploaded texture yet.
		assertEquals(0, cache.getTextureId(2));
		assertEquals(GL10.GL_TEXTURE_2D, rec.calls("glBindTexture").get(0).args[0]);
		assertEquals(name1, rec.calls("glBindTexture").get(0).args[1]);
		// The source bitmap is recycled once uploaded, so it cannot be reused after add.
		assertTrue(first.isRecycled());

		// Two textures of 1361 bytes make 2722, within 3000, so nothing is deleted yet.
		cache.uploadPending(rec.gl);
		assertTrue(rec.calls("glDeleteTextures").isEmpty());
		// the third texture pushes out the least recently used, texture 1
		cache.uploadPending(rec.gl);
		// peekTextureId reads a name without refreshing recency, unlike getTextureId; the eviction
		// of 3 below depends on this difference.
		assertEquals(0, cache.peekTextureId(1));
		List<GLRecorder.Call> deletes = rec.calls("glDeleteTextures");
		assertEquals(1, deletes.size());
		assertArrayEquals(new int[] { name1 }, (int[]) deletes.get(0).args[1]);

		// reading 2 makes 3 the oldest
		final int name2 = cache.getTextureId(2);
		final int name3 = cache.peekTextureId(3);
		// Uploading 4 brings the total back to 3 x 1361 = 4083, so the oldest texture, 3, is
		// deleted.
		cache.add(4, Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888));
		assertEquals(1, cache.uploadPending(rec.gl));
		// Nothing is pending any more, so the call uploads nothing and returns 0.
		assertEquals(0, cache.uploadPending(rec.gl));
		deletes = rec.calls("glDeleteTextures");
		assertEquals(2, deletes.size());
		assertArrayEquals(new int[] { name3 }, (int[]) deletes.get(1).args[1]);
		assertEquals(name2, cache.peekTextureId(2));
		// One glGenTextures per upload, for keys 1 to 4; evicted textures are not generated again.
		assertEquals(4, rec.calls("glGenTextures").size());
	}
}
