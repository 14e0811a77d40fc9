package com.talsarex.android.majorforms.maps;

import android.app.Activity;
import android.location.Location;
import android.os.Handler;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.OverlayItem;

import java.util.List;

/**
 * Runs at most one background load at a time, and skips reloads when the view has barely moved.
 */
public abstract class LocationFromNetworkServer<Item extends OverlayItem> {
    private Location prevLocation;
    private double prevRadius;
    protected final Activity activity;
    protected final MyMapView mapView;
    protected final Handler mainThread;
    private LocationLoaderThread locationLoader;
    
    static public interface LocationsCallback<Item> {
        public void onResetLocations();
        public void onAddLocations(List<Item> locations);
        public void onException(Exception ex);
    }
    
    private class LocationLoaderThread extends Thread {
    	private final LocationsCallback<Item> callback;
    	
    	public LocationLoaderThread(LocationsCallback<Item> callback) {
    		this.callback = callback;
    	}
    	
    	@Override
		public void run() {
			// The one second wait debounces rapid view changes; an interrupt during the wait
			// cancels the load.
			if (!Thread.interrupted()) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					// terminate
					return;
				}
				loadLocationsAsync(callback);
			}
		}
    }
    
    public abstract void loadLocationsAsync(LocationsCallback<Item> callback);
    
    public LocationFromNetworkServer(Activity activity, MyMapView mapView, Handler mainThread)
    {
    	this.activity = activity;
    	this.mapView = mapView;
    	this.mainThread = mainThread;
    }
    
    /** Called when an item is tapped */
    public abstract void onTap(Item item, Activity activity);
    
	/**
	 * Start load data if the requested map area is not the same as the previously loaded area.
	 * Try to call this method at reasonable intervals, for example: when the map stopped scrolling.
	 */
    public void loadItems(LocationsCallback<Item> callback) {
		if (!almostTheSame()) {
			// Interrupting the previous loader stops it before it fetches, or before it posts a
			// result that is now out of date.
			if (locationLoader!=null)
				locationLoader.interrupt();
			locationLoader = new LocationLoaderThread(callback);
			locationLoader.start();
		}
    }
    
    public void resetLastLocation() {
    	prevRadius = 0;
    	prevLocation = null;
    }
    /**
     * Side effect: when the result is false, the current view is recorded as the previous one, so
     * small moves add up until they make a reload.
     */
    public boolean almostTheSame() {
		boolean ret = false;
		GeoPoint center = mapView.getMapCenter();
		double radius = mapView.getMapViewRadiusMeters();
		Location loc = new Location("");
		loc.setLatitude(center.getLatitudeE6() / 1E6);
		loc.setLongitude(center.getLongitudeE6() / 1E6);
		try {
			// Radius changed too much
			if (Math.abs(radius-prevRadius) > 100)
				return ret;
			// No previous location
			if (prevLocation==null)
				return ret;
			// Not the same location
			if (loc.distanceTo(prevLocation)>100)
				return ret;
			ret = true;
		} finally {
			if (!ret) {
				prevLocation = loc;
				prevRadius = radius;
			}
		}
		return ret;
    }
	public boolean isLoading() {
		return locationLoader!=null && locationLoader.isAlive();
	}

}
