/*
 * Loads shared map items for the area the map currently shows from the sync server and, on tap,
 * shows a dialog about one item. loadLocationsAsync sends the visible centre and span, turns each
 * returned item into a SharedItem with its id, icon URL and optional info, and hands the whole
 * list to the callback on the main thread, replacing what was shown. onTap shows a dialog at once
 * and, when the item carries no info, fills it from a second request. Each SharedItem fetches its
 * icon through the shared MapPinLoader whenever its marker is asked for.
 */
package com.talsarex.android.majorforms.maps;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.OverlayItem;
import com.talsarex.android.majorforms.field.MediaField;
import com.talsarex.android.majorforms.field.MediaFieldData;
import com.talsarex.android.majorforms.sync.Server;
import com.talsarex.android.majorforms.util.Util;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SharedDataServer extends LocationFromNetworkServer<SharedDataServer.SharedItem> {
	/**
	 * Source of per-URL marker icons for every SharedItem of this server.
	 */
	private final MapPinLoader mapPinLoader;

	public SharedDataServer(Activity activity, MapPinLoader mapPinLoader,
			MyMapView mapView, Handler mainThread, LayerSettings layerSettings) {
		super(activity, mapView, mainThread);

		this.mapPinLoader = mapPinLoader;
	}

	@Override
	public void loadLocationsAsync(final LocationsCallback<SharedItem> callback) {
		try {
			JSONObject req = new JSONObject();
			req.put("action", "get_shared_map_items");
			
			// Centre and spans are in microdegrees, so the request covers the map area in view.
			req.put("latitude_e6", mapView.getMapCenter().getLatitudeE6());
			req.put("longitude_e6", mapView.getMapCenter().getLongitudeE6());
			req.put("latitude_span_e6", mapView.getLatitudeSpan());
			req.put("longitude_span_e6", mapView.getLongitudeSpan());
		
			JSONArray layers = new JSONArray();
			// Requests a single fixed layer.
			layers.put("1002");
			req.put("layers", layers);
			
			JSONObject response = Server.sendRequestSlow(req);
			// A missing items array, or an item missing its coordinates, id or icon_url, throws
			// and abandons the whole load; info is optional and becomes null when absent.
			JSONArray items = response.getJSONArray("items");
	
			final List<SharedItem> sharedPins = new ArrayList<SharedItem>();
			for(int i = 0; i < items.length(); i++) {
				JSONObject item = items.getJSONObject(i);
				
				GeoPoint geoPoint = new GeoPoint(
						item.getInt("latitude_e6"),
						item.getInt("longitude_e6"));
				
				// remove possible duplicate.
				String id = item.getString("id");
				// When the response repeats an id, the earlier entry is dropped and the later one
				// kept, so items [a, b, a'] yield [b, a'].
				for(int n=0; n < sharedPins.size(); ++n)
					if( sharedPins.get( n ).id.equals( id ) ) {
						sharedPins.remove(n);
						break;
					}
				
				
				String url = item.getString("icon_url");

				String info = item.optString("info", null);
				
				SharedItem overlayItem = new SharedItem(geoPoint, id, url, info);
				
				sharedPins.add(overlayItem);
			}
			
			
			// Reset and add run in one posted task, so the callback receives a full replacement of
			// the shown items on the main thread.
			mainThread.post(new Runnable() {
				@Override
				public void run() {
					callback.onResetLocations();
					callback.onAddLocations(sharedPins);
				}
			});
		} catch(Exception e) {
			// On any failure only the log is written; the callback is not called, so items already
			// shown stay.
			Log.e("", "", e);
		}
	}

	@Override
	public void onTap(SharedItem item, final Activity activity) {
		
		LinearLayout ll = new LinearLayout( activity );
		ll.setOrientation( LinearLayout.VERTICAL );
		
		final TextView textView = new TextView( activity );
		final Gallery gallery = new Gallery( activity );
		
		ll.addView( textView );
		ll.addView( gallery );
		
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle( "Loading" );
		builder.setView( ll );
		
		
		
		// The dialog appears at once with a "Loading" title, before any data arrives.
		final AlertDialog alert = builder.create();
		
		alert.show();
		
		// Items that came with info only get it as the title; the text and gallery stay empty and
		// no request is made.
		if(item.info != null)
			alert.setTitle(item.info);
		else {
			try {
				JSONObject req = new JSONObject();
				req.put("action", "get_shared_map_info");
				req.put("id", item.id);
		
				Server.sendRequestAsync(req, new Server.AsyncResponseHandler() {
					@Override
					public void onResponse(JSONObject response) {
						try {
							JSONObject result = response.getJSONObject("info");
							// A reply arriving after the dialog was closed is dropped; the info
							// object is read first, so a reply without it is logged even then.
							if( !alert.isShowing() )
								return;
							
							
							Calendar calendar = Util.stringToCalendar( result.getString("timestamp_str") );
							alert.setTitle( Util.calendarToLocalString(calendar) );
							
							if( !result.isNull("name") )
								textView.setText(result.getString("name"));
							else
								textView.setText("");
							
							// Each image string becomes a MediaFieldData; the gallery and its
							// click handler share the uris list, so a clicked position indexes the
							// same entry.
							JSONArray jsonArray = result.getJSONArray("images");
							final ArrayList<MediaFieldData> uris = new ArrayList<MediaFieldData>();
					        for( int i = 0; i < jsonArray.length(); ++i )
					        {
					        	String image = jsonArray.getString(i);
					        	uris.add(new MediaFieldData( image ));
					        }
					        
					        gallery.setAdapter(new MediaField.SampleImagesAdapter(activity, uris, false));
					        gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {

								@Override
								public void onItemClick(AdapterView<?> arg0,
										View arg1, int arg2, long arg3) {
									MediaFieldData clickedData = uris.get(arg2);
									MediaField.onViewMedia(clickedData, activity);
								}
							});
							
						} catch (Throwable e) {
							Log.e("", "", e);
						}	
					}
					
					@Override
					public void onException(Exception e) {
						Log.e("", "", e);
					}
				}, null, mainThread);
			} catch (JSONException e) {
				Log.e("", "", e);
			}	
		}
	}

	/**
	 * Non-static so that getMarker can reach the server's mapPinLoader.
	 */
	public class SharedItem extends OverlayItem {
		public final String id;
		private final String iconUrl;
		public final String info;

		public SharedItem(GeoPoint geoPoint, String id, String iconUrl, String info) {
			super(geoPoint, null, null);

			this.id = id;
			this.iconUrl = iconUrl;
			this.info = info;
		}
		
		@Override
		public Drawable getMarker(int stateBits) {
			// The icon is looked up on every marker request; when the loader has none for the URL,
			// the default marker is used.
			Drawable drawable = mapPinLoader.getIcon(iconUrl);
			if(drawable == null)
				drawable = super.getMarker(stateBits);
			return drawable;
		}
	}
}
