// Stand-in for the Maps v1 library (com.google.android.maps), which can't be had: a placeholder until the map issue.
package com.google.android.maps;

public class GeoPoint {

	public GeoPoint(int latitudeE6, int longitudeE6) {
		throw new UnsupportedOperationException("missing");
	}

	public int getLatitudeE6() {
		throw new UnsupportedOperationException("missing");
	}

	public int getLongitudeE6() {
		throw new UnsupportedOperationException("missing");
	}

}
