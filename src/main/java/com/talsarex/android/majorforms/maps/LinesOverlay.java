/*
 * Draws a polyline through the locations in lines, in list order and in one colour, and keeps the
 * record it belongs to for callers. Each non-shadow draw projects every location and joins it to
 * the previous one with a 5-pixel anti-aliased line.
 */
package com.talsarex.android.majorforms.maps;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.location.Location;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.Projection;
import com.talsarex.android.majorforms.record.Record;

import java.util.ArrayList;
import java.util.List;

public class LinesOverlay extends Overlay
{
    /**
     * Public list filled by callers after construction; consecutive entries are joined, so fewer
     * than two entries draw nothing.
     */
    public final List<Location> lines;
    private final int color;
    /**
     * Kept for callers; drawing does not read it.
     */
    public final Record record;
    
    public LinesOverlay(Record record, int color) {
    	this.lines = new ArrayList<Location>();
        this.record = record;
        this.color  = color;
    }
    
        @Override
        public void draw(Canvas canvas, MapView mapView, boolean shadow) 
        {
            if ( !shadow ) 
            {
                Point p1 = new Point();
                Point p2 = new Point();
 
                Paint paint = new Paint();
                paint.setAntiAlias(true);
                paint.setColor(color);
                paint.setStrokeWidth(5.0f);
 
                // Example: for locations A, B, C the first pass only stores A, the second draws A
                // to B, and the third draws B to C, giving two segments.
                boolean first = true;

                for (Location loc : lines) {
	                Projection projection = mapView.getProjection();
	                projection.toPixels(new GeoPoint((int)(loc.getLatitude()*1E6), (int)(loc.getLongitude()*1E6)), p1);
	                if (!first)
	                	canvas.drawLine(p1.x, p1.y, p2.x, p2.y, paint);
	                // p2 keeps the previous point as the start of the next segment.
	                p2.x = p1.x;
	                p2.y = p1.y;
	                
	          	    first = false;
                }
            }
            super.draw(canvas, mapView, shadow);
        }    	
}
