/*
 * MapView subclass that tells registered MapListeners when the zoom level changes and when a drag
 * has ended and the map has stopped moving. dispatchDraw compares the zoom level with the last one
 * seen. onTouchEvent records touch state, and computeScroll fires onEndDrag once the finger is up
 * and the centre stays the same between two calls.
 */
package com.talsarex.android.majorforms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.location.Location;
import android.view.MotionEvent;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;

import java.util.ArrayList;
import java.util.List;

public class MyMapView extends MapView {
	/**
	 * Starts at -1, so the first draw always fires onZoom.
	 */
	int oldZoomLevel = -1;
	private List<MapListener> mapListeners = new ArrayList<MapListener>();
	/**
	 * Centre seen on the last computeScroll that did not fire, used to tell when scrolling has
	 * stopped.
	 */
	private GeoPoint lastMapCenter = new GeoPoint(0, 0);
	private boolean isTouchEnded = false;
	private boolean isFirstComputeScroll = true;

	public MyMapView(Context context, String apiKey) {
		super(context, apiKey);
	}

	/**
	 * Returns half the diagonal of the visible area in metres, measured between two opposite
	 * corners.
	 */
	public double getMapViewRadiusMeters() {
		double latcen = this.getMapCenter().getLatitudeE6() / 1E6;
		double longcen = this.getMapCenter().getLongitudeE6() / 1E6;
		double latspan = this.getLatitudeSpan() / 1E6;
		double longspan = this.getLongitudeSpan() / 1E6;

		// Create two opposite corners of the visible area
		Location loc1 = new Location("");
		Location loc2 = new Location("");
		loc1.setLatitude(latcen + (latspan / 2.0));
		loc1.setLongitude(longcen + (longspan / 2.0));
		loc2.setLatitude(latcen - (latspan / 2.0));
		loc2.setLongitude(longcen - (longspan / 2.0));

		// Return the distance between those two locations divided by two
		return loc1.distanceTo(loc2) / 2;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// DOWN clears the ended flag and UP sets it. MOVE re-arms the end-of-drag event, so each
		// drag fires it once.
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			isTouchEnded = false;
		} else if (ev.getAction() == MotionEvent.ACTION_UP) {
			isTouchEnded = true;
		} else if (ev.getAction() == MotionEvent.ACTION_MOVE) {
			isFirstComputeScroll = true;
		}
		return super.onTouchEvent(ev);
	}

	@Override
	public void computeScroll() {
		super.computeScroll();
		// Fires only when the finger is up and the centre matches the previous call, meaning any
		// fling has stopped. It then stays silent until the next MOVE.
		if (isTouchEnded && lastMapCenter.equals(getMapCenter()) && isFirstComputeScroll) {
			for (MapListener mapListener : mapListeners) {
				mapListener.onEndDrag();
			}
			isFirstComputeScroll = false;
		}
		else {
			lastMapCenter = getMapCenter();
		}
	}

	@Override
	public void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (getZoomLevel() != oldZoomLevel) {
			for (MapListener mapListener : mapListeners) {
				mapListener.onZoom();
			}
			oldZoomLevel = getZoomLevel();
		}
	}

	public static interface MapListener {
		public void onZoom();

		public void onEndDrag();
	}

	/**
	 * The same listener can be added twice and is then called twice; removeMapListener drops one
	 * entry at a time.
	 */
	public void addMapListener(MapListener mapListener) {
		mapListeners.add(mapListener);
	};

	public void removeMapListener(MapListener mapListener) {
		mapListeners.remove(mapListener);
	};

}
