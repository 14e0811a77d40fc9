/*
 * Shows nearby Wikipedia articles as pins and refetches them whenever the map is dragged or
 * zoomed, provided the Wikipedia layer is enabled. loadFromNetwork queues a request built from the
 * map centre and a capped radius. The results come back through locationDisplayer, which clears or
 * appends to the item list, repopulates the overlay and redraws the map. Tapping a pin opens a
 * dialog with the article's layout.
 */
package com.talsarex.android.majorforms.maps;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.drawable.Drawable;
import android.os.Handler;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.OverlayItem;
import com.talsarex.android.majorforms_1026.R;

import java.util.ArrayList;
import java.util.List;

public class WikiLocationOverlay extends ItemizedOverlay<WikiLocationOverlay.WikiLocationOverlayItem>
                                 implements MyMapView.MapListener {
	public static class Layer
	{
		public int checked;
		public String id;
		public String name;
	}

	ArrayList<WikiLocationOverlayItem> items = new ArrayList<WikiLocationOverlayItem>();
	private final MyMapView mapView;
	private final Activity activity;
	private final LayerSettings layerSettings;
    private Handler handler;
	/**
	 * Receives the results of queued requests. It is the only path by which server data reaches
	 * the items list.
	 */
	private WikiLocationServer.AsyncLocationsResponseHandler locationDisplayer;

	public WikiLocationOverlay(MyMapView mapView, Activity activity, LayerSettings layerSettings) {
		super(boundCenterBottom(activity.getResources().getDrawable(R.drawable.pin_wikipedia)));
		this.mapView = mapView;
		this.activity = activity;
		this.layerSettings = layerSettings;
		// The Handler is bound to the thread that builds the overlay. It is passed along with
		// requests and article layouts.
		this.handler = new Handler();
		
		this.locationDisplayer = new WikiLocationServer.AsyncLocationsResponseHandler() {
			@Override
			public void onAddLocations(List<WikiLocationServer.WikiLocationItem> locations) {
	      	  	for( int i=0; i<locations.size(); i++ )
	      	  	{
	      	  		final WikiLocationServer.WikiLocationItem li = locations.get(i);
	      	  		items.add(new WikiLocationOverlayItem(li.getGeoPoint(),li));
	      	  	}
	      	  	// Clearing the focus index stops it from pointing at an item in the old list
	      	  	// before populate rereads the items.
	      	  	setLastFocusedIndex(-1);
	      	  	populate();
	      	  	mapView.invalidate();
			}
			
			@Override
			public void onException(Exception exception) {
				exception.printStackTrace();
			}
			
			@Override
			public void onResetLocations() {
		        items.clear();
		        setLastFocusedIndex(-1);
		        populate();
		        mapView.invalidate();
			}
		};
		
		// WARNING: call this too, but don't load anything from the network.
		populate();
	}
	
	/**
	 * Removes the old pins and redraws the map immediately, instead of waiting for the network
	 * reply.
	 */
	public void clearAndReload() {
        items.clear();
        setLastFocusedIndex(-1);
        populate();
        mapView.invalidate();
        loadFromNetwork();
	}
	
	public void loadFromNetwork() {		
		if( this.layerSettings.isWikipediaChecked() ) {
			GeoPoint gp = mapView.getMapCenter();
			double radiusMeters = mapView.getMapViewRadiusMeters();
			// The search radius is capped at 10 km. For example, a view radius of 25000 m is sent
			// as 10000.
			if( radiusMeters > 10000 ) {
				radiusMeters = 10000;
			}

			WikiLocationServer.WikiLocationRequest wlr = new WikiLocationServer.WikiLocationRequest();
			wlr.method = "articles";
			wlr.locale = "en";
			wlr.latitude = gp.getLatitudeE6()/1E6;
			wlr.longitude = gp.getLongitudeE6()/1E6;
			wlr.radiusMeters = (int)Math.round(radiusMeters);
			// Asks for at most 500 English-language articles.
			wlr.limit = 500;
		    
			WikiLocationServer.queueGetLocationsRequest(wlr, locationDisplayer, activity, handler);
		}
	}
	
	public class WikiLocationOverlayItem extends OverlayItem
	{
        public final WikiLocationServer.WikiLocationItem info;

		public WikiLocationOverlayItem(GeoPoint geoPoint, WikiLocationServer.WikiLocationItem info) {
			super(geoPoint,info.title,null);
			this.info = info;
		}
		
		@Override
		public Drawable getMarker(int stateBitset) 
		{
			info.getIcon();
			return super.getMarker(stateBitset);
		}
	}	
	
	@Override
	protected WikiLocationOverlayItem createItem(int pos) { 
		return items.get(pos); 
	}

	@Override
	public int size() { 
		return items.size();
	}

	@Override
	protected boolean onTap(int pos) { 
		WikiLocationOverlayItem item = getItem(pos);
		// The dialog takes its title from the article and its body from the layout the article
		// item builds.
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(item.info.title);
		builder.setView(item.info.getLayout(activity,handler));
		AlertDialog alert = builder.create();
		alert.show();
		
		return true; 
	}

	/**
	 * Both map movements trigger a reload. Each reply calls onResetLocations and onAddLocations,
	 * which replace the current pins.
	 */
	@Override
	public void onEndDrag() {
		loadFromNetwork();
	}

	@Override
	public void onZoom() {
		loadFromNetwork();
	}
}
