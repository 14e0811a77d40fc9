/*
 * Itemized map overlay whose items come from a network-backed server. Map drags and zoom changes
 * ask the server to load; the server decides whether the view moved enough and loads on its own
 * thread. It then calls onResetLocations and onAddLocations, which change the item list,
 * repopulate and redraw. Taps are passed on to the server together with the activity.
 */
package com.talsarex.android.majorforms.maps;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.Log;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;
import java.util.List;

public class LocationFromNetworkOverlay <Item extends OverlayItem> extends ItemizedOverlay<Item> implements
		MyMapView.MapListener,
		LocationFromNetworkServer.LocationsCallback<Item> 
{
	/**
	 * Backing list for createItem and size; change it only together with populate so the overlay's
	 * own items stay in step.
	 */
	private final ArrayList<Item>         items = new ArrayList<Item>();
	private final LocationFromNetworkServer<Item> server;
	private final Activity activity;
	private final MyMapView mapView;
	private Handler handler;
	
	public LocationFromNetworkOverlay(
			Drawable drawable, 
			LocationFromNetworkServer<Item> server,
			MyMapView mapView,
			Activity activity) 
	{
		super(boundCenterBottom(drawable));
		this.server = server;
		this.mapView = mapView;
		this.activity = activity;
		handler = new Handler();
		// Populated once while still empty so the overlay has a consistent item set before the
		// first draw.
		populate();
	}

	@Override
	protected Item createItem(int pos) {
		return items.get(pos);
	}

	@Override
	public int size() {
		return items.size();
	}

	@Override
	public void onEndDrag() {
		loadFromNetwork();
	}
	
	@Override
	public void onZoom() {
		loadFromNetwork();
	}
	/**
	 * Forgetting the last loaded view stops loadItems from judging the view almost the same, so a
	 * reload happens even without movement.
	 */
	public void clearAndReload() {
		// Clear locations
		onResetLocations();
		// Make sure that it will update locations even if it is at the same place
		server.resetLastLocation();
		// Load network
		loadFromNetwork();
	}
	public void loadFromNetwork() {
		// Load locations
		server.loadItems(this);
	}
	
	@Override
	protected boolean onTap(int pos) {
		Item item = items.get(pos);
		server.onTap(item, activity);
		return true;
	}

	@Override
	public void onResetLocations() {
		items.clear();
        // Cleared before populate so a previously focused index cannot point at an item that is no
        // longer in the list.
        setLastFocusedIndex(-1);
        populate();
        mapView.invalidate();
	}

	@Override
	public void onAddLocations(List<Item> locations) {
		// A null list is ignored and leaves the current items in place.
		if (locations!=null) {
	        items.addAll(locations);
	        setLastFocusedIndex(-1);
	        populate();
	        mapView.invalidate();
		}
	}

	@Override
	public void onException(Exception ex) {
		// Errors are only logged, so the current items stay on the map.
		Log.e("", "Error", ex);
	}
}
