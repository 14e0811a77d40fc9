/*
 * Draws a text label in a white, black-outlined box at one geographic location. Each non-shadow
 * draw projects the location, measures the text and centres it horizontally on the point, with the
 * text baseline on the point.
 */
package com.talsarex.android.majorforms.maps;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.location.Location;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.Projection;

public class LabelOverlay extends Overlay
{
    public final Location location;
    public final String text;
    
    public LabelOverlay(Location location, String text) {
        this.location = location;
        this.text = text;
    }
    
        @Override
        public void draw(Canvas canvas, MapView mapView, boolean shadow) 
        {
            if ( !shadow ) 
            {
                Point p = new Point();
                Paint paint = new Paint();
                paint.setAntiAlias(true);
                paint.setColor(0xff000000);
                Paint boxStrokePaint = new Paint();
                boxStrokePaint.setStyle(Paint.Style.STROKE);
                boxStrokePaint.setColor(0xff000000);
                Paint boxFillPaint = new Paint();
                boxFillPaint.setStyle(Paint.Style.FILL);
                boxFillPaint.setColor(0xffffffff);
                Projection projection = mapView.getProjection();
 
                projection.toPixels(new GeoPoint((int)(location.getLatitude()*1E6), (int)(location.getLongitude()*1E6)), p);
                float density = mapView.getResources().getDisplayMetrics().density;
                // Padding of 3 dp, e.g. 4.5 px at density 1.5; the compound additions below
                // truncate it to whole pixels.
                float boxPadding = 3 * density;
                Rect r = new Rect();
                // Text bounds are measured with the baseline at the origin, so top is negative;
                // shifting them by the point frames text drawn at p.
                paint.getTextBounds(text, 0, text.length(), r);
                int w = r.width();
                // Example: point x 100, text width 40, padding 3, bounds left 0 and right 40 give
                // a box from 0+100-20-3=77 to 40+100-20+3=123.
                r.left += p.x - (w/2) - boxPadding;
                r.right += p.x - (w/2) + boxPadding;
                r.top += p.y - boxPadding;
                r.bottom += p.y + boxPadding;
                // Fill first, then outline, so the border stays visible over the fill.
                canvas.drawRect(r, boxFillPaint);
                canvas.drawRect(r, boxStrokePaint);
                // Uses the same x offset as the box, so the text lands inside it.
                canvas.drawText(text, p.x-(w/2), p.y, paint);
            }
            super.draw(canvas, mapView, shadow);
        }    	
}
