// Stand-in for the Maps v1 library (com.google.android.maps), which can't be had: a renderer that is not
// rebuilt. Moves its MapView's centre.
package com.google.android.maps;

public class MapController {
	private final MapView mapView;

	MapController(MapView mapView) {
		this.mapView = mapView;
	}

	public void setCenter(GeoPoint point) {
		mapView.center = point;
		mapView.invalidate();
	}

}
