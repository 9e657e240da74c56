/*
 * Builds and owns the shared parts of one map instance: three caches, a LongSet, three executors,
 * and the layers, constraints, options and renderer holder, each of which receives this object.
 * Field initializers run before the constructor body, so the caches and pools already exist when
 * those four are built, and the Options constructor relies on this to set cache limits.
 */
package com.renvinor.components;

import com.renvinor.cache.ByteArrayCache;
import com.renvinor.cache.LongSet;
import com.renvinor.cache.PersistentCache;
import com.renvinor.cache.TextureCache;
import com.renvinor.layers.Layers;
import com.renvinor.render.RendererHolder;
import com.renvinor.tasks.CancelableThreadPoolExecutor;
import com.renvinor.tasks.TaskPoolThreadFactory;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class Components {
	public final TextureCache textureMemoryCache = new TextureCache();
	public final ByteArrayCache compressedMemoryCache = new ByteArrayCache();
	public final PersistentCache persistentCache = new PersistentCache();
	public final LongSet retrievingTiles = new LongSet();
	/**
	 * One worker and a queue of capacity one, so at most one task runs here and one waits; the
	 * vector pool below is set up the same way.
	 */
	public final CancelableThreadPoolExecutor rasterTaskPool = new CancelableThreadPoolExecutor(
			1, 1, 0L, TimeUnit.MILLISECONDS, new ArrayBlockingQueue<Runnable>(1),
			new TaskPoolThreadFactory("General"));
	public final CancelableThreadPoolExecutor vectorTaskPool = new CancelableThreadPoolExecutor(
			1, 1, 0L, TimeUnit.MILLISECONDS, new ArrayBlockingQueue<Runnable>(1),
			new TaskPoolThreadFactory("General"));
	/**
	 * Two workers and an unbounded queue, so submitted renderer tasks wait in line instead of
	 * being refused.
	 */
	public final ThreadPoolExecutor rendererTaskPool = new ThreadPoolExecutor(
			2, 2, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>(),
			new TaskPoolThreadFactory("Renderer"));

	public final Layers layers;
	public final Constraints constraints;
	public final Options options;
	public final RendererHolder mapRenderers;

	/**
	 * Order matters: Constraints.setMapBounds reads layers, and the Options setters that forward
	 * bitmaps read mapRenderers, which is assigned last, so those setters only work after this
	 * constructor returns.
	 */
	public Components() {
		this.layers = new Layers(this);
		this.constraints = new Constraints(this);
		this.options = new Options(this);
		this.mapRenderers = new RendererHolder(this);
	}
}
