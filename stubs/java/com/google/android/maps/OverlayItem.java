// Stand-in for the Maps v1 library (com.google.android.maps), which can't be had: a renderer that is not
// rebuilt. One marker of an ItemizedOverlay; without a marker of its own the overlay's default one is drawn.
package com.google.android.maps;

import android.graphics.drawable.Drawable;

public class OverlayItem {
	private final GeoPoint point;
	private final String title;
	private Drawable marker;

	/**
	 * The snippet is dropped here, whereas the Maps v1 item keeps it for getSnippet().
	 */
	public OverlayItem(GeoPoint point, String title, String snippet) {
		this.point = point;
		this.title = title;
	}

	public GeoPoint getPoint() {
		return point;
	}

	public String getTitle() {
		return title;
	}

	/** The marker set with setMarker, or null for the overlay's default one. */
	public Drawable getMarker(int stateBitset) {
		return marker;
	}

	/** The marker's bounds place it relative to the point. */
	public void setMarker(Drawable marker) {
		this.marker = marker;
	}

}
