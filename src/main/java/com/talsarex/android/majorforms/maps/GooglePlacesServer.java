/*
 * Queries the Google Places search web service for places around the current map centre, limited
 * to the categories chosen in the layer settings, and turns each JSON result into a map overlay
 * item. The base server's loader thread calls loadLocationsAsync, which runs the blocking request
 * through loadLocationsSync and then posts the items to the main-thread handler. There the
 * callback first clears the old items and then adds the new ones. Each item fetches its marker
 * icon from the pin loader when it is drawn, framed by a white rounded box, and tapping an item
 * shows its name in an alert.
 */
package com.talsarex.android.majorforms.maps;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.Log;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.OverlayItem;
import com.talsarex.android.majorforms.util.Util;

import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GooglePlacesServer extends LocationFromNetworkServer<GooglePlacesServer.GooglePlacesLocation>
{
    /**
     * Shared by every item's getMarker to fetch place icons by URL.
     */
    private final MapPinLoader mapPinLoader;
    /**
     * Supplies the place categories, which decide whether a search is made at all and which types
     * are requested.
     */
    private final LayerSettings layerSettings;
    /**
     * Wraps another drawable and paints a white rounded rectangle with a black outline behind it,
     * reaching two pixels past the wrapped drawable's bounds.
     */
    public static class WhiteBackgroundDrawable extends Drawable
    {
        private final Drawable drawable;
        private Paint paint;
        private Paint stroke;
        /**
         * Set by setColorFilter and applied only to the white fill paint at draw time; the outline
         * and the wrapped drawable are drawn without it.
         */
        private ColorFilter cf;
        public WhiteBackgroundDrawable(Drawable drawable) {
            this.drawable = drawable;
            paint = new Paint();
            paint.setColor(Color.WHITE);
            stroke = new Paint();
            stroke.setColor(Color.BLACK);
            stroke.setStyle(Paint.Style.STROKE);
        }

        @Override
        public void draw(Canvas canvas) 
        {
            paint.setColorFilter(cf);
            // Uses the wrapped drawable's bounds, not this wrapper's own, so the box follows the
            // inner icon; an inset of -2 grows it, e.g. 0,0,20,30 becomes -2,-2,22,32.
            RectF r = new RectF(drawable.getBounds());
            r.inset(-2, -2);
            canvas.drawRoundRect(r, 5, 5, paint);
            canvas.drawRoundRect(r, 5, 5, stroke);
            // Drawn last so the icon sits on top of the fill and the outline.
            drawable.draw(canvas);
        }

        @Override
        public int getOpacity() {
            return 0;
        }

        @Override
        public void setAlpha(int alpha) {}

        @Override
        public void setColorFilter(ColorFilter cf) {
            this.cf = cf;
        }
        
    }

    
    /**
     * Non-static inner class so each marker can reach the enclosing server's pin loader.
     */
    public class GooglePlacesLocation extends OverlayItem {
        public String iconUrl;
        public String name;

        /**
         * Title and snippet are null; the place name is kept in its own field and shown on tap.
         */
        public GooglePlacesLocation(GeoPoint point) {
            super(point, null, null);
        }

        @Override
        public Drawable getMarker(int stateBitset) {
            // When the loader gives no icon for this URL at 20 by 30, the marker falls back to the
            // base item's marker.
            Drawable drawable = mapPinLoader.getIcon(iconUrl, 20, 30);
            if (drawable != null)
                return new WhiteBackgroundDrawable(drawable);
            else
                return super.getMarker(stateBitset);
        }
    }

    public GooglePlacesServer(Activity activity, MapPinLoader mapPinLoader, MyMapView mapView, Handler mainThread, LayerSettings layerSettings) {
        super(activity, mapView, mainThread);
        this.mapPinLoader = mapPinLoader;
        this.layerSettings = layerSettings;
    }

    @Override
    public void loadLocationsAsync(final LocationsCallback<GooglePlacesLocation> callback) {
        // Checked here and again before posting, so a newer loadItems call, which interrupts this
        // thread, drops stale results; Thread.interrupted also clears the flag.
        if (!Thread.interrupted())
        {
            final List<GooglePlacesLocation> locs = loadLocationsSync(mapView);
            // Null (no categories) or empty results post nothing, so the overlay keeps the items
            // it already shows.
            if ((locs != null) && (locs.size()!=0))
            {
                if (!Thread.interrupted())
                    mainThread.post(new Runnable() {
                        @Override
                        public void run() {
                            // Reset and add run in the same runnable, so the old set is replaced
                            // in one main-thread step.
                            callback.onResetLocations();
                            callback.onAddLocations(locs);
                        }
                    });
            }
        }
    }

    /**
     * Runs on the loader thread and blocks on the network request. Returns null when no categories
     * are selected; if the request or parsing throws, it returns the items parsed before the
     * error.
     */
    private List<GooglePlacesLocation> loadLocationsSync(MyMapView mapView) {
        List<GooglePlacesLocation> ret = new ArrayList<GooglePlacesLocation>();

        GeoPoint center = mapView.getMapCenter();
        double radius = mapView.getMapViewRadiusMeters();

        // Caps the search radius at 50 km, e.g. a zoomed-out view with a 120 km radius searches
        // only 50 km around the centre.
        if (radius > 50000) {
            radius = 50000;
        }
        
        String[] cats = layerSettings.getGooglePlacesCategories();
        // Categories are joined with pipes, e.g. cafe and bank become "cafe|bank", and then
        // URL-encoded below.
        String param = Util.join("|", cats);
        if ((param == null) || (param.length() == 0))
            ret = null;
        else
        try {
            String urlString = "https://maps.googleapis.com/maps/api/place/search/json";
            // Converts microdegree ints to decimal degrees, e.g. 60170000 becomes 60.17.
            urlString += "?location=" + center.getLatitudeE6() / 1E6 + "," + center.getLongitudeE6() / 1E6;
            urlString += "&radius=" + radius;
            urlString += "&types="+URLEncoder.encode(param, "UTF-8");
            urlString += "&name=&sensor=true&key=YOUR_API_KEY";

            URL url = new URL(urlString);
            String response = Util.inputStreamToString(url.openStream(), "UTF-8") ;
            JSONObject jsonObject = new JSONObject(response);
            JSONArray results = jsonObject.getJSONArray("results");

            for (int i = 0; i < results.length(); i++) {
                JSONObject jsonItem = results.getJSONObject(i);

                double latitude = jsonItem.getJSONObject("geometry").getJSONObject("location").getDouble("lat");
                double longitude = jsonItem.getJSONObject("geometry").getJSONObject("location").getDouble("lng");
                String name = jsonItem.getString("name");

                // Converts back to microdegrees for GeoPoint; the cast truncates toward zero.
                GeoPoint point = new GeoPoint((int) (latitude * 1E6), (int) (longitude * 1E6));

                GooglePlacesLocation loc = new GooglePlacesLocation(point);
                loc.name = name;

                ret.add(loc);

                // Find the category which is one of the searched
                String type = null;
                JSONArray types = jsonItem.getJSONArray("types");
                for (int j = 0; j < types.length(); j++)
                {
                    if (Arrays.asList(cats).contains(types.get(j)))
                    {
                        type = types.getString(j);
                        break;
                    }
                }
                if (type == null)
                    type = types.getString(0);

                // This icon URL is what getMarker later passes to the pin loader.
                loc.iconUrl = jsonItem.getString("icon");
            } // for
        } catch (Exception e) {
            // Logs and falls through, so the results added before the failure are still returned.
            Log.e("", "Error", e);
        }

        return ret;
    }

    // Called when an item is tapped
    @Override
    public void onTap(GooglePlacesLocation loc, Activity activity) {
        Util.showAlert(activity, loc.name);
    }
        
}
