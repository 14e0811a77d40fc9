/*
 * Fetches map items of the user-selected types for the visible map area from the app server and
 * turns them into overlay items. loadLocationsAsync sends the map centre, the span and the type
 * names, converts each returned entry into a WallabeeItem with an icon URL built from its type,
 * and hands the list to the callback on the main thread. Markers are looked up lazily through the
 * shared MapPinLoader, and a tap shows the item's info text.
 */
package com.talsarex.android.majorforms.maps;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.Log;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.OverlayItem;
import com.talsarex.android.majorforms.sync.Local;
import com.talsarex.android.majorforms.sync.Server;
import com.talsarex.android.majorforms.util.Util;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class WallabeeServer extends LocationFromNetworkServer<WallabeeServer.WallabeeItem> {
    private final MapPinLoader mapPinLoader;
    private final LayerSettings layerSettings;
	
	public WallabeeServer(Activity activity, MapPinLoader mapPinLoader, MyMapView mapView, Handler mainThread, LayerSettings layerSettings) {
		super(activity,mapView,mainThread);
		this.mapPinLoader = mapPinLoader;
		this.layerSettings = layerSettings;
	}
	
    /**
     * Does the network request and the parsing on the calling thread. Only the callback is moved
     * to the main thread.
     */
    @Override
    public void loadLocationsAsync(final LocationsCallback<WallabeeItem> callback)
    {
        final List<WallabeeItem> locs = new ArrayList<WallabeeItem>();
        try
        {
            String[] wallabeeTypeNames = layerSettings.getWallabeeTypeNames();
            // With no types selected, no request is sent and the callback is never called, so the
            // locations already shown stay in place.
            if( wallabeeTypeNames != null && wallabeeTypeNames.length != 0 ) {
                JSONObject req = new JSONObject();
                req.put("action","get_wallabee_items");
                // The centre and spans are sent in microdegrees, which is the unit MapView reports
                // them in.
                req.put("latitude_e6", mapView.getMapCenter().getLatitudeE6());
                req.put("longitude_e6", mapView.getMapCenter().getLongitudeE6());
                req.put("latitude_span_e6",mapView.getLatitudeSpan());
                req.put("longitude_span_e6",mapView.getLongitudeSpan());
                JSONArray arr = new JSONArray();
                for( String type: wallabeeTypeNames ) {
                    arr.put(type);
                }
                req.put("types",arr);
                JSONObject response = Server.sendRequestSlow(req);
                JSONArray jsonArray = response.getJSONArray("items");
                for( int i=0; i<jsonArray.length(); i++ ) {
                    JSONObject item = jsonArray.getJSONObject(i);
                    // getInt and getString throw when a key is missing. That aborts the whole
                    // batch into the catch below, whereas the optString fields fall back to their
                    // defaults.
                    GeoPoint geoPoint = new GeoPoint(item.getInt("latitude_e6"),item.getInt("longitude_e6"));
                    String id = item.getString("id");
                    String info = item.optString("info",null);
                    String type = item.optString("type","");
                    String category = item.optString("category",null);
             
                    // The type becomes a file name: spaces turn into underscores, other non-word
                    // characters are removed, repeated underscores collapse, and the result is
                    // lowercased. For example "Big  Tree!" becomes "big_tree". An item with no
                    // type gets no icon of its own.
                    type = type.replace(" ","_");
                    type = type.replaceAll("[\\W]","");
                    type = type.replaceAll("_+","_").toLowerCase();
                               
                    // For the type "big_tree", the icon URL is the server base URL followed by
                    // images/wallabee/big_tree.png.
                    String iconUrl = Local.getServerBaseUrl()+"images/wallabee/"+type+".png";
                    
                    locs.add(new WallabeeItem(geoPoint,info,iconUrl)); 
                }
                
                // The callback first resets and then adds, so each successful load replaces the
                // previous set instead of accumulating.
                mainThread.post(new Runnable() {
                    public void run() 
                    {
                        callback.onResetLocations();
                        callback.onAddLocations(locs);
                    }
                });
            }
        }
        catch(Exception e)
        {
            // On any failure the error is only logged. The callback is not called and the previous
            // locations remain.
            Log.e("","Error",e);
        }
    }
	
	/**
	 * An inner class, so that each item can reach the outer server's mapPinLoader.
	 */
	public class WallabeeItem extends OverlayItem 
	{
        private final String iconUrl;

        public WallabeeItem(GeoPoint geoPoint, String info, String iconUrl) {
            super(geoPoint,info,null);
            this.iconUrl = iconUrl;
        }
                
        @Override
        public Drawable getMarker(int stateBitset) 
        {
            // If the loader has no icon for this URL, the item falls back to the marker the base
            // class provides.
            Drawable icon = mapPinLoader.getIcon(iconUrl);
            if( icon == null ) 
            {
                // FIXME: what is the final default icon?
                icon = super.getMarker(stateBitset);
            }
            return icon;
        }
    }

	@Override
	public void onTap(WallabeeItem loc, Activity activity) {
		// The title shown here is the info text passed to the item's constructor.
		Util.showAlert(activity,loc.getTitle());
	}
}
