/*
 * Loads images by URL into ImageViews through three layers. First a 4 MB in-memory LRU cache, then
 * a file in the cache's images directory named by the URL's MD5, then an HTTP download on one of
 * three daemon threads. Bitmaps are set on the main thread, and the requested map makes a view
 * show only the URL it asked for last. Without mContext the file cache is skipped.
 */
package com.sytaro.msa_shpg_android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.LruCache;
import android.widget.ImageView;

import com.sytaro.msa_shpg_android.tools.MD5;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class ImageLoader {
	// 由BlmService设置,用于图片的文件缓存目录
	public static Context mContext;

	/**
	 * Entries are sized by bitmap bytes; for example, a 512x512 bitmap at 4 bytes per pixel uses 1
	 * MB of the 4 MB limit.
	 */
	private static final LruCache<String, Bitmap> memCache = new LruCache<String, Bitmap>(4 * 1024 * 1024) {
		@Override
		protected int sizeOf(String key, Bitmap value) {
			return value.getByteCount();
		}
	};
	// 后台下载线程,不阻止程序退出
	private static final ExecutorService pool = Executors.newFixedThreadPool(3, new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "ImageLoader");
			t.setDaemon(true);
			return t;
		}
	});
	/**
	 * Weak keys let discarded views drop out without explicit removal. Access is synchronized
	 * because the caller's thread and the main thread both use the map.
	 */
	private static final Map<ImageView, String> requested = new WeakHashMap<ImageView, String>();

	/*
	 * 后台下载图片,下载完成后在主线程设置到imageView;
	 * 已下载的图片从缓存中取.
	 */
	public void loadImage(final String url, final ImageView imageView) {
		if (url == null || imageView == null)
			return;
		// 列表中的ImageView会被重用,只设置最后请求的url的图片
		synchronized (requested) {
			requested.put(imageView, url);
		}
		final Bitmap cached = memCache.get(url);
		if (cached != null) {
			setBitmap(url, imageView, cached);
			return;
		}
		pool.execute(new Runnable() {
			@Override
			public void run() {
				Bitmap bitmap = getBitmap(url);
				if (bitmap == null)
					return;
				memCache.put(url, bitmap);
				setBitmap(url, imageView, bitmap);
			}
		});
	}

	// 可能在其他线程调用,在主线程设置图片
	private void setBitmap(final String url, final ImageView imageView, final Bitmap bitmap) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				synchronized (requested) {
					// If the view was given another URL since this request started, it keeps that
					// newer request and this bitmap is dropped.
					if (!url.equals(requested.get(imageView)))
						return;
				}
				imageView.setImageBitmap(bitmap);
			}
		});
	}

	private Bitmap getBitmap(String url) {
		File file = getCacheFile(url);
		if (file != null && file.exists()) {
			Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
			if (bitmap != null)
				return bitmap;
		}
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(20000);
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
				return null;
			byte[] data;
			InputStream is = conn.getInputStream();
			try {
				// The whole body is read into memory so the same bytes can be decoded and also
				// written to the file cache.
				data = is.readAllBytes();
			} finally {
				is.close();
			}
			Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
			// Only bytes that decode to a bitmap are written to disk, so an undecodable response
			// is fetched again next time instead of being cached.
			if (bitmap != null && file != null) {
				OutputStream os = new FileOutputStream(file);
				try {
					os.write(data);
				} finally {
					os.close();
				}
			}
			return bitmap;
		} catch (IOException e) {
			Log.e("ImageLoader", url + " " + e.toString());
			return null;
		} finally {
			if (conn != null)
				conn.disconnect();
		}
	}

	private File getCacheFile(String url) {
		if (mContext == null)
			return null;
		File dir = new File(mContext.getCacheDir(), "images");
		if (!dir.exists() && !dir.mkdirs())
			return null;
		return new File(dir, MD5.md5s(url));
	}
}
