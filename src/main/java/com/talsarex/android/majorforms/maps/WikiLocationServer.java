package com.talsarex.android.majorforms.maps;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.View;

import com.google.android.maps.GeoPoint;

import java.util.List;

public class WikiLocationServer {

	public static void queueGetLocationsRequest(WikiLocationRequest request, AsyncLocationsResponseHandler responseHandler,
			Activity activity, Handler handler) {
		throw new UnsupportedOperationException("missing");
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

		public GeoPoint getGeoPoint() {
			throw new UnsupportedOperationException("missing");
		}

		public Drawable getIcon() {
			throw new UnsupportedOperationException("missing");
		}

		public View getLayout(Activity activity, Handler handler) {
			throw new UnsupportedOperationException("missing");
		}
	}

	public static interface AsyncLocationsResponseHandler {
		public void onResetLocations();

		public void onAddLocations(List<WikiLocationItem> locations);

		public void onException(Exception exception);
	}

}
