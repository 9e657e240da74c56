package com.renvinor.tasks2;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.renvinor.components.Components;
import com.renvinor.components.TileQuadTreeNode;
import com.renvinor.log.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Base class for map tile fetching tasks.
 * 
 */
public abstract class AbstractFetchTask implements RenderTask {
	protected Components components;
	protected long tileId;

	/**
	 * Constructor for creating a new task for fetching tiles.
	 * 
	 * @param tile
	 *            Tile to which the fetched content belongs to.
	 * @param components
	 *            Components that maintain the load operation and components to
	 *            recycle after loading is finished.
	 * @param sourceId
	 *            ID that is added to tile ID to get a unique identifier for
	 *            tile and source.
	 */
	public AbstractFetchTask(final TileQuadTreeNode tile, final Components components, final long sourceId) {
		this.components = components;
		// Adding the source id to the tile id keeps keys unique across sources in the shared
		// caches and the retrieving set.
		tileId = sourceId + tile.id;
	}

	/**
	 * Load a tile by reading data from an arbitrary input stream.
	 * 
	 * @param inputStream
	 *            Stream to read the tile from
	 */
	protected void loadStream(final InputStream inputStream) {
		// read input stream
		byte[] buffer = new byte[4096];
		int bytesRead = 0;
		ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
		
		// read input stream to bytearray
		try {
			// read returns -1 only at end of stream; the buffer is copied in chunks of up to 4096
			// bytes.
			while ((bytesRead = inputStream.read(buffer)) != -1) {
				byteBuffer.write(buffer, 0, bytesRead);
			}
			byteBuffer.flush();
			
			decodeAndCache(byteBuffer.toByteArray());
		} catch (IOException e) {
			// A read failure is logged without any data being cached, and the streams are still
			// closed in the finally block.
			Log.error(getClass().getName() + ": Failed to fetch tile. " + e.getMessage());
		} finally {
			try {
				// close streams
				byteBuffer.close();
				if (inputStream != null) {
					inputStream.close();
				}
			} catch (IOException e) {
				Log.error(getClass().getName() + ": Failed to close the stream. " + e.getMessage());
			}
		}
	}
	
	@Override
	public void run() {
		// mark tile as being retrieved. this way no other task will try to load
		// the same tile.
		components.retrievingTiles.add(tileId);
	}

	protected void decodeAndCache(byte[] data) {
		if(data == null){
			Log.error(getClass().getName() + " : No data.");
			return;
		}
		
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// inScaled false keeps the bitmap at its pixel size instead of scaling it to the screen
		// density.
		opts.inScaled = false;
        Bitmap uncompressedBitmap = BitmapFactory.decodeByteArray(data, 0, data.length, opts);
        
        // Data that does not decode is not added to either cache.
        if(uncompressedBitmap == null) {
			Log.error(getClass().getName() + " : Failed to decode the image.");
			return;
		}
		
		// add data to compressed memory cache
		components.compressedMemoryCache.put(tileId, data);
		// decode data also to a bitmap and add it to texture memory cache
		components.textureMemoryCache.add(tileId, uncompressedBitmap);
	}
	
	/**
	 * Mark tile loading done to maintain thread synchronization and being able
	 * to quickly get updated tiles.
	 */
	protected final void finishFetch() {
		// mark tile as not being retrieved any more.
		components.retrievingTiles.remove(tileId);
	}
}
