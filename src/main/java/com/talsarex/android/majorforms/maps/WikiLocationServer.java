/*
 * Builds a query URL from a WikiLocationRequest, reads the JSON articles on one shared background
 * thread, turns each into a WikiLocationItem and posts the result to the caller's handler.
 * Requests run one at a time in the order queued, since the executor has a single thread. On
 * success the handler gets onResetLocations and then onAddLocations with the full list. Any
 * exception from the URL, the stream or the JSON goes to onException instead, so no partial list
 * is delivered.
 */
package com.talsarex.android.majorforms.maps;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.util.Linkify;
import android.view.View;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.talsarex.android.majorforms.sync.Local;
import com.talsarex.android.majorforms.util.Util;

import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Asks the WikiLocation service for the Wikipedia articles around a point, one request after
 * another on a single background thread; the answer goes to the handler's thread.
 */
public class WikiLocationServer {
	/**
	 * Static, so requests from every caller share the one thread and its queue.
	 */
	private static final ExecutorService executor = Executors.newSingleThreadExecutor();

	public static void queueGetLocationsRequest(final WikiLocationRequest request, final AsyncLocationsResponseHandler responseHandler,
			Activity activity, final Handler handler) {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					// The numbers are appended as Java prints them and method follows the base URL
					// directly. Only locale is URL-encoded.
					String url = Local.getWikiLocationUrl() + request.method + "?lat=" + request.latitude + "&lng=" + request.longitude
							+ "&radius=" + request.radiusMeters + "&limit=" + request.limit + "&locale=" + URLEncoder.encode(request.locale, "UTF-8");
					InputStream in = new URL(url).openStream();
					JSONArray articles;
					try {
						articles = new JSONObject(Util.inputStreamToString(in, "UTF-8")).getJSONArray("articles");
					} finally {
						// The stream is closed in finally, even when reading or parsing fails.
						in.close();
					}
					final List<WikiLocationItem> items = new ArrayList<WikiLocationItem>();
					for (int i = 0; i < articles.length(); i++) {
						JSONObject article = articles.getJSONObject(i);
						WikiLocationItem item = new WikiLocationItem();
						item.title = article.getString("title");
						item.latitude = article.getDouble("lat");
						item.longitude = article.getDouble("lng");
						// url is optional and stays null when the article has none.
						item.url = article.optString("url", null);
						items.add(item);
					}
					handler.post(new Runnable() {
						@Override
						public void run() {
							// Reset and add run in one runnable, back to back on the handler's
							// thread.
							responseHandler.onResetLocations();
							responseHandler.onAddLocations(items);
						}
					});
				} catch (final Exception e) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							responseHandler.onException(e);
						}
					});
				}
			}
		});
	}

	public static class WikiLocationRequest {
		public String method;
		public String locale;
		public double latitude;
		public double longitude;
		public int radiusMeters;
		public int limit;
	}

	public static class WikiLocationItem {
		public String title;
		public double latitude;
		public double longitude;
		public String url;

		public GeoPoint getGeoPoint() {
			// GeoPoint takes microdegrees: latitude 47.5 becomes 47500000, and the cast truncates
			// toward zero.
			return new GeoPoint((int) (latitude * 1E6), (int) (longitude * 1E6));
		}

		/** Articles have no icon of their own: the overlay's Wikipedia pin stands for them. */
		public Drawable getIcon() {
			return null;
		}

		/** The article's link, to open in the browser. */
		public View getLayout(Activity activity, Handler handler) {
			TextView link = new TextView(activity);
			link.setText(url);
			Linkify.addLinks(link, Linkify.WEB_URLS);
			return link;
		}
	}

	public static interface AsyncLocationsResponseHandler {
		public void onResetLocations();

		public void onAddLocations(List<WikiLocationItem> locations);

		public void onException(Exception exception);
	}

}
