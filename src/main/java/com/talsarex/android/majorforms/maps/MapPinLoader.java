/*
 * Downloads map pin images by URL in the background and caches them, so callers get null until an
 * image is ready. getIcon checks a one-minute block after a failed download, then the cache, then
 * queues a Loader on a single-thread executor unless one is already pending for that URL. Loader
 * downloads and decodes on the executor thread, then posts to the handler to build the scaled
 * drawable, cache it and invalidate the map. The three maps are used from the caller, executor and
 * handler threads, so each use is guarded by this object's monitor.
 */
package com.talsarex.android.majorforms.maps;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;

import com.talsarex.android.majorforms.util.ImageManager;
import com.talsarex.android.majorforms.util.Util;

import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MapPinLoader {
	private final Map<String, Drawable> icons = new HashMap<String, Drawable>();
	/**
	 * Time of each URL's last failed download.
	 */
	private final Map<String, Long> iconsUnableToLoad = new HashMap<String, Long>();
	private final Map<String, Loader> loaders = new HashMap<String, Loader>();
	private final MyMapView myMapView;
	private final Handler handler;
	private final Activity activity;

	private ExecutorService executor;

	public MapPinLoader(MyMapView myMapView, Handler handler, Activity activity) {
		super();
		this.myMapView = myMapView;
		this.handler = handler;
		this.activity = activity;
		this.executor = Executors.newSingleThreadExecutor();
	}

	public synchronized Drawable getIcon(String url) {
		// Default size box of 40 by 50 pixels.
		return getIcon(url, 40, 50);
	}

	public synchronized Drawable getIcon(String url, int w, int h) {
		Long lastTime = iconsUnableToLoad.get(url);
		// A download that failed at time t makes every call before t + 60000 ms return null; after
		// that the URL is tried again.
		if (lastTime != null
				&& System.currentTimeMillis() < lastTime + 60 * 1000) {
			return null;
		}
		Drawable drawable = icons.get(url);
		if (drawable == null) {
			Loader loader = loaders.get(url);
			if (loader == null) {
				// The cache is keyed by URL alone, so the size from the first request for a URL
				// applies to every later one.
				loader = new Loader(url, w, h);
				loaders.put(url, loader);
				executor.execute(loader);
			}
			return null;
		} else {
			return drawable;
		}
	}

	private class Loader implements Runnable {
		private final String iconUrl;
		private final int w;
		private final int h;

		public Loader(String iconUrl, int w, int h) {
			this.iconUrl = iconUrl;
			this.w = w;
			this.h = h;
		}

		@Override
		public void run() {
			try {
				InputStream in = new URL(iconUrl).openStream();
				byte[] bytes;
				try {
					bytes = Util.inputStreamToByteArray(in);
				} finally {
					in.close();
				}
				final Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0,
						bytes.length);
				// An undecodable image is not recorded as a failure, so the next getIcon call
				// starts a new download.
				if (bitmap == null) {
					return;
				}
				handler.post(new Runnable() {
					@Override
					public void run() {
						BitmapDrawable drawable = new BitmapDrawable(activity
								.getResources(), bitmap);
						PointF b = ImageManager.scale(drawable
								.getIntrinsicWidth(), drawable
								.getIntrinsicHeight(), w, h);
						// Bounds put the bottom centre at the origin, so the pin's tip sits on the
						// location: a 40x50 result gives (-20, -50, 20, 0).
						drawable.setBounds((int) (-b.x / 2), (int) -b.y,
								(int) (b.x / 2), 0);
						synchronized (MapPinLoader.this) {
							icons.put(iconUrl, drawable);
						}
						myMapView.invalidate();
					}
				});
			} catch (Exception e) {
				synchronized (MapPinLoader.this) {
					iconsUnableToLoad.put(iconUrl, System.currentTimeMillis());
				}
			} finally {
				synchronized (MapPinLoader.this) {
					// The loader entry is removed whether the download worked or failed.
					loaders.remove(iconUrl);
				}
			}
		}

	}
}
