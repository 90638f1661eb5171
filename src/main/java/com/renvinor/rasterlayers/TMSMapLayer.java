/*
 * Fetches raster tiles over HTTP on a background task. fetchTile builds the tile's URL and key,
 * the FetchTileTask constructor marks the key as being retrieved, and run downloads the bytes,
 * decodes them to check that they form an image, stores bytes and bitmap in the shared caches,
 * asks for a redraw and finally clears the mark. cancel also clears the mark, so a dropped tile
 * can be requested again.
 */
package com.renvinor.rasterlayers;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.renvinor.components.Components;
import com.renvinor.components.MapTile;
import com.renvinor.log.Log;
import com.renvinor.projections.Projection;
import com.renvinor.tasks.Task;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Raster layer of tiles fetched over HTTP from baseUrl + zoom + delimiter + x + delimiter + y +
 * extension, rows counted from the north (as the usual web map tile servers do).
 */
public class TMSMapLayer extends RasterLayer {
	protected final String delimiter;
	protected final String extension;

	public TMSMapLayer(Projection projection, int minZoom, int maxZoom, int id, String baseUrl, String delimiter,
			String extension) {
		super(projection, minZoom, maxZoom, id, baseUrl);
		this.delimiter = delimiter;
		this.extension = extension;
	}

	@Override
	public void fetchTile(MapTile tile) {
		// Zoom levels outside minZoom..maxZoom are dropped without any request.
		if (tile.zoom < minZoom || tile.zoom > maxZoom) {
			return;
		}
		// The layer's id offset plus the tile id forms the key used for retrievingTiles and for
		// all three caches.
		executeFetchTask(new FetchTileTask(getTileIdOffset() + tile.id, tileUrl(tile)));
	}

	protected String tileUrl(MapTile tile) {
		// With location "tiles/", zoom 3, x 4, y 2, delimiter "/" and extension ".png" this gives
		// "tiles/3/4/2.png".
		return location + tile.zoom + delimiter + tile.x + delimiter + tile.y + extension;
	}

	/**
	 * Nothing is kept by the layer itself; the tiles live in the shared caches.
	 */
	@Override
	public void flush() {
	}

	/**
	 * Downloads one tile and puts it into the caches.
	 */
	protected class FetchTileTask implements Task {
		private final long tileId;
		private final String url;

		public FetchTileTask(long tileId, String url) {
			this.tileId = tileId;
			this.url = url;
			// The key is marked at construction, before executeFetchTask receives the task, so the
			// tile counts as being retrieved while it waits.
			Components components = getComponents();
			if (components != null) {
				components.retrievingTiles.add(tileId);
			}
		}

		@Override
		public void run() {
			Components components = getComponents();
			// A layer detached from its map view fetches nothing.
			if (components == null) {
				return;
			}
			try {
				byte[] data = download(url);
				BitmapFactory.Options options = new BitmapFactory.Options();
				// Decodes at the image's own pixel size, without density scaling.
				options.inScaled = false;
				Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
				// Bytes that do not decode as an image are logged and kept out of every cache.
				if (bitmap == null) {
					Log.error("TMSMapLayer: could not decode tile " + url);
					return;
				}
				// The raw bytes go to the compressed and persistent caches and the decoded bitmap
				// to the texture cache, all before the redraw is requested.
				components.compressedMemoryCache.add(tileId, data);
				components.persistentCache.add(tileId, data);
				components.textureMemoryCache.add(tileId, bitmap);
				components.mapRenderers.getMapRenderer().requestRenderView();
			} catch (IOException e) {
				Log.error("TMSMapLayer: could not fetch tile " + url + ": " + e.getMessage());
			} finally {
				// Runs on success, decode failure and I/O error alike, so the mark is cleared
				// however run ends past this point.
				components.retrievingTiles.remove(tileId);
			}
		}

		@Override
		public boolean isCancelable() {
			return true;
		}

		@Override
		public void cancel() {
			// Clearing the mark lets a later fetchTile request the same tile again.
			Components components = getComponents();
			if (components != null) {
				components.retrievingTiles.remove(tileId);
			}
		}
	}

	private static byte[] download(String url) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			// Connecting and each read wait at most 10 seconds.
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			// Any status other than 200 becomes an IOException, which run logs.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + connection.getResponseCode());
			}
			InputStream in = connection.getInputStream();
			try {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				int n;
				// read returns -1 at the end of the stream; bytes accumulate until then.
				while ((n = in.read(buffer)) > 0) {
					out.write(buffer, 0, n);
				}
				return out.toByteArray();
			} finally {
				// The stream is closed and the connection released even when reading fails.
				in.close();
			}
		} finally {
			connection.disconnect();
		}
	}
}
