package com.renvinor.tasks;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.renvinor.components.Components;
import com.renvinor.components.TileQuadTreeNode;
import com.renvinor.log.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Base class for fetching tiles. Decodes the data of the fetched tiles and puts it to the memory caches.
 * 
 */
public abstract class FetchTileTask implements Task {

	/** Components of the map renderer. */
	protected Components components;

	/** Id of the tile to be fetched. */
	protected long tileId;

	/**
	 * @param node
	 *            Tile to be fetched.
	 * @param components
	 *            Components of the map renderer.
	 * @param tileIdOffset
	 *            Offset to the layer-specific tile id.
	 */
	public FetchTileTask(TileQuadTreeNode node, Components components,
			long tileIdOffset) {
		this.components = components;
		// The node id is relative to its quadtree, so adding the layer offset keeps ids of the
		// same tile in different layers apart in the shared caches and retrieving set.
		tileId = tileIdOffset + node.id;
	}

	/**
	 * Reads data from the input stream. It pipes data to a ByteArrayOutputStream and handles the raw data of the
	 * fetched tile and closing of the stream. The handling of data may be more specific method implemented by
	 * subclasses.
	 * 
	 * @param in
	 *            The input stream.
	 */
	protected void readStream(final InputStream in) {
		byte[] data = new byte[4096];
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			int nRead = 0;
			// read returns -1 only at end of stream; a zero-length read just loops again, so a
			// stream that never ends blocks here.
			while ((nRead = in.read(data)) != -1) {
				out.write(data, 0, nRead); // Pipe data to ByteArrayOutputStream.
			}
			out.flush();
			// An empty stream still reaches handleData with a zero-length array, which then fails
			// to decode and is logged.
			handleData(out.toByteArray());
		} catch (IOException e) {
			Log.error(getClass().getName()
					+ ": Failed to fetch tile. " + e.getMessage());
		} finally {
			try {
				// Try to close the streams.
				out.close();
				// out is closed before in, so a failure closing out skips closing in.
				if (in != null) {
					in.close();
				}
			} catch (IOException e) {
				Log.error(getClass().getName()
						+ ": Failed to close the stream. " + e.getMessage());
			}
		}
	}

	/**
	 * Marks the tile as being retrieved.
	 */
	@Override
	public void run() {
		// Subclasses are expected to call this first so the cull task does not start a second
		// fetch of the same tile.
		components.retrievingTiles.add(tileId);
	}

	/**
	 * Handles the raw data of the fetched tile.
	 * 
	 * @param fetched
	 *            The raw data of the fetched tile.
	 */
	protected void handleData(final byte[] fetched) {
		if (fetched == null) {
			Log.error(getClass().getName() + " : No data.");
			return;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Disables density scaling so the bitmap keeps the tile's pixel size.
		options.inScaled = false;
		Bitmap bitmap = BitmapFactory.decodeByteArray(fetched, 0, fetched.length,
				options);
		// Undecodable data is dropped without caching, so a later cull pass will fetch the tile
		// again.
		if (bitmap == null) {
			Log.error(getClass().getName() + " : Failed to decode the image.");
			return;
		}

		// Put to the cache.
		components.compressedMemoryCache.put(tileId, fetched);
		components.persistentCache.put(tileId, fetched);
		// The compressed bytes are cached alongside the texture so the texture can be rebuilt
		// without refetching if it is evicted.
		components.textureMemoryCache.add(tileId, bitmap);
	}

	/**
	 * Removes the tile from the set of tiles being retrieved.
	 */
	protected final void cancel() {
		// Only clears the retrieving mark; a fetch already in progress is not stopped by this.
		components.retrievingTiles.remove(tileId);
	}

	@Override
	public boolean isCancelable() {
		return true;
	}

}
