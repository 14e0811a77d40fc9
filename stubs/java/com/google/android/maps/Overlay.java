// Stand-in for the Maps v1 library (com.google.android.maps), which can't be had: a placeholder until the map issue.
package com.google.android.maps;

import android.graphics.Canvas;
import android.view.MotionEvent;

public abstract class Overlay {

	public Overlay() {
		throw new UnsupportedOperationException("missing");
	}

	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		throw new UnsupportedOperationException("missing");
	}

	public boolean onTap(GeoPoint p, MapView mapView) {
		throw new UnsupportedOperationException("missing");
	}

	public boolean onTouchEvent(MotionEvent e, MapView mapView) {
		throw new UnsupportedOperationException("missing");
	}

}
