// Stand-in for the Maps v1 library (com.google.android.maps), which can't be had: a placeholder until the map issue.
package com.google.android.maps;

import android.content.Context;
import android.view.ViewGroup;

import java.util.List;

public class MapView extends ViewGroup {

	public MapView(Context context, String apiKey) {
		super(context);
		throw new UnsupportedOperationException("missing");
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		throw new UnsupportedOperationException("missing");
	}

	public Projection getProjection() {
		throw new UnsupportedOperationException("missing");
	}

	public GeoPoint getMapCenter() {
		throw new UnsupportedOperationException("missing");
	}

	public int getLatitudeSpan() {
		throw new UnsupportedOperationException("missing");
	}

	public int getLongitudeSpan() {
		throw new UnsupportedOperationException("missing");
	}

	public int getZoomLevel() {
		throw new UnsupportedOperationException("missing");
	}

	public List<Overlay> getOverlays() {
		throw new UnsupportedOperationException("missing");
	}

}
