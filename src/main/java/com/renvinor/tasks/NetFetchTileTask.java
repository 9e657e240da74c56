package com.renvinor.tasks;

import com.renvinor.components.Components;
import com.renvinor.components.TileQuadTreeNode;
import com.renvinor.log.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Used to fetch a tile over HTTP from its URL.
 * 
 */
public class NetFetchTileTask extends FetchTileTask {
	private final String url;

	public NetFetchTileTask(final TileQuadTreeNode tile,
			final Components components, final long tileIdOffset,
			final String url) {
		super(tile, components, tileIdOffset);
		this.url = url;
	}

	@Override
	public void run() {
		super.run();
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			// readStream hands the bytes to the caches and closes the stream.
			readStream(connection.getInputStream());
			connection.disconnect();
		} catch (IOException e) {
			// An IOException is only logged and not rethrown, so the task still reaches cancel()
			// below.
			Log.error(getClass().getName() + ": Failed to fetch tile " + url + ". " + e.getMessage());
		}
		// This is reached after a successful read and after a caught IOException alike.
		cancel();
	}
}
