// Stand-in for the Maps v1 library (com.google.android.maps), which can't be had: a placeholder until the map issue.
package com.google.android.maps;

import android.graphics.drawable.Drawable;

public class OverlayItem {

	public OverlayItem(GeoPoint point, String title, String snippet) {
		throw new UnsupportedOperationException("missing");
	}

	public GeoPoint getPoint() {
		throw new UnsupportedOperationException("missing");
	}

	public String getTitle() {
		throw new UnsupportedOperationException("missing");
	}

	public Drawable getMarker(int stateBitset) {
		throw new UnsupportedOperationException("missing");
	}

	public void setMarker(Drawable marker) {
		throw new UnsupportedOperationException("missing");
	}

}
