/*
 * Fetches a user's uploads feed in the background and maps each item to a Video of title, player
 * link, thumbnail link and id. Any failure ends in a null result with its cause in exception: a
 * status other than 200, unreadable JSON, or an item without one of those fields. The HTTP
 * client's connections are shut down in every case.
 */
package com.talsarex.android.majorforms.field.youtube;

import android.net.Uri;
import android.os.AsyncTask;

import com.talsarex.android.majorforms.util.Util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Loads the uploads of the YouTube user given to execute; on failure the result is null and
 * exception tells why.
 */
public class GetYouTubeUserVideosTask extends AsyncTask<String, Void, List<Video>> {
	/**
	 * Set only on failure, so it stays null after a successful load.
	 */
	public Exception exception;

	@Override
	protected List<Video> doInBackground(String... params) {
		DefaultHttpClient http = new DefaultHttpClient();
		try {
			HttpResponse response = http.execute(new HttpGet("http://gdata.youtube.com/feeds/api/users/"
					+ Uri.encode(params[0]) + "/uploads?v=2&alt=jsonc"));
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK)
				throw new IOException(response.getStatusLine().toString());
			JSONObject data = new JSONObject(Util.inputStreamToString(response.getEntity().getContent(), "UTF-8")).getJSONObject("data");
			JSONArray items = data.optJSONArray("items");
			List<Video> ret = new ArrayList<Video>();
			// A feed without an items array gives an empty list, not a failure.
			for (int i = 0; items != null && i < items.length(); i++) {
				JSONObject item = items.getJSONObject(i);
				ret.add(new Video(item.getString("title"), item.getJSONObject("player").getString("default"),
						item.getJSONObject("thumbnail").getString("sqDefault"), item.getString("id")));
			}
			return ret;
		} catch (Exception e) {
			exception = e;
			return null;
		} finally {
			http.getConnectionManager().shutdown();
		}
	}

}
