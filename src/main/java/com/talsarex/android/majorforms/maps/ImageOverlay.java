/*
 * Draws a remote image stretched between two geographic corners as a half-transparent map layer.
 * On each non-shadow draw, both locations are projected to screen pixels. If the image manager
 * already holds the bitmap, it is drawn into the rectangle they span. Otherwise one asynchronous
 * load is started, and the map is invalidated when it succeeds so that the next draw shows the
 * image.
 */
package com.talsarex.android.majorforms.maps;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.location.Location;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.Projection;
import com.talsarex.android.majorforms.activity.MainActivity;
import com.talsarex.android.majorforms.util.ImageManager;

public class ImageOverlay extends Overlay
{
    /**
     * loc1 becomes the rectangle's left and top in pixels and loc2 its right and bottom, so on a
     * north-up map loc1 is the north-west corner.
     */
    public final Location loc1;
    public final Location loc2;
    public final String imageUrl;
    /**
     * Set when the first load is requested so later draws do not request it again; nothing here
     * resets it.
     */
    private boolean loadStarted;
    
    public ImageOverlay(Location loc1, Location loc2, String imageUrl) {
        this.loc1 = loc1;
        this.loc2 = loc2;
        this.imageUrl = imageUrl;
    }
    
        @Override
        public void draw(Canvas canvas, final MapView mapView, boolean shadow) 
        {
            // Only the non-shadow pass paints, so the image is drawn once per frame.
            if ( !shadow ) 
            {
                Point p1 = new Point();
                Point p2 = new Point();
 
                Paint paint = new Paint();
                paint.setAntiAlias(true);
                paint.setStrokeWidth(5.0f);
 
                Projection projection = mapView.getProjection();
 
                // Degrees to microdegrees, truncated, as GeoPoint takes integers.
                projection.toPixels(new GeoPoint((int)(loc1.getLatitude()*1E6), (int)(loc1.getLongitude()*1E6)), p1);
                projection.toPixels(new GeoPoint((int)(loc2.getLatitude()*1E6), (int)(loc2.getLongitude()*1E6)), p2);
                
                Bitmap bmp = MainActivity.imageManager.getImageIfExists(imageUrl, null, null);
                if (bmp != null) {
                    // Half alpha keeps the map beneath the image visible.
                    paint.setAlpha(128);
                    // The whole source bitmap is scaled into the projected rectangle, so it
                    // stretches with every zoom and pan.
                    canvas.drawBitmap(bmp, new Rect(0,0,bmp.getWidth(), bmp.getHeight()), new Rect(p1.x, p1.y, p2.x, p2.y), paint);
                } else
                if (!loadStarted) {
                	// Start loading
                	loadStarted = true;
    				// The callback invalidates the map only on success, which triggers the draw
    				// that finds the cached bitmap.
    				MainActivity.imageManager.loadImage(imageUrl, null, null, true, new ImageManager.ImageCallback() {
						@Override
						public void imageLoaded(Bitmap bitmap, String localPath, Object tag, Throwable ex) {
							// Redraw once the image is available
							if (ex==null)
								mapView.invalidate();
						}
					});
                }
            }
            super.draw(canvas, mapView, shadow);
        }    	
}
