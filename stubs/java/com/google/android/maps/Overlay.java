// Stand-in for the Maps v1 library (com.google.android.maps), which can't be had: a renderer that is not
// rebuilt. A layer of a MapView: drawn in a shadow and a normal pass, handed touches and taps.
package com.google.android.maps;

import android.graphics.Canvas;
import android.view.MotionEvent;

public abstract class Overlay {

	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
	}

	/** True when the overlay handled the tap, so the overlays below it do not get it. */
	public boolean onTap(GeoPoint p, MapView mapView) {
		return false;
	}

	/** True when the overlay used the event, so the map neither pans nor taps with it. */
	public boolean onTouchEvent(MotionEvent e, MapView mapView) {
		return false;
	}

}
