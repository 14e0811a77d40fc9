// Stand-in for the Maps v1 library (com.google.android.maps), which can't be had: a renderer that is not
// rebuilt. Turns points into the MapView's pixels and back.
package com.google.android.maps;

import android.graphics.Point;

public interface Projection {

	public Point toPixels(GeoPoint in, Point out);

	public GeoPoint fromPixels(int x, int y);

}
