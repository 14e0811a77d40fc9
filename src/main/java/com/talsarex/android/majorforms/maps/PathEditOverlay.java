/*
 * Lets the user build a path on a map by tapping points, drawn as blue lines joining them with a
 * purple pin on the last one, and adds three stacked buttons to the given layout to save, undo the
 * last point, or cancel. The public points list is the shared state: taps append to it, the undo
 * button pops its tail, dragging the pin rewrites its last entry, and draw reads it on each
 * redraw. Touch handling consumes events only while the last pin is being dragged, so other
 * gestures still reach the map and its tap handling.
 */
package com.talsarex.android.majorforms.maps;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.Projection;
import com.talsarex.android.majorforms_1026.R;

import java.util.ArrayList;
import java.util.List;

public class PathEditOverlay extends Overlay {

	/**
	 * Geographic points of the path in tap order; the last entry is the one shown with a pin and
	 * the only one that can be dragged.
	 */
	public final List<GeoPoint> points = new ArrayList<GeoPoint>();
	private final MapView map;
	/**
	 * Pin bitmap, used both for drawing and for the drag hit area, so its size sets how close a
	 * touch must be.
	 */
	private Bitmap icon;
	/**
	 * Set by an ACTION_DOWN on the last pin and cleared by the next ACTION_UP; while set, moves
	 * reposition the last point.
	 */
	private boolean dragging;
	
	public PathEditOverlay(final MapView map, final RelativeLayout rootLayout) {
		super();
		this.map = map;

		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		final Button button = new Button(map.getContext());
		button.setText("Save path");
		// The next buttons' ABOVE rules refer to these ids, stacking Save at the bottom, Remove
		// above it and Cancel above that.
		button.setId(1);
		rootLayout.addView(button, lp);

		RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp2.addRule(RelativeLayout.ABOVE, 1);
		lp2.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		final Button button2 = new Button(map.getContext());
		button2.setText("Remove last point");
		button2.setId(2);
		button2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Undo on an empty path changes nothing but still redraws.
				if(points.size() > 0)
					points.remove(points.size() - 1);
				map.invalidate();
			}
		});
		rootLayout.addView(button2, lp2);

		RelativeLayout.LayoutParams lp3 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp3.addRule(RelativeLayout.ABOVE, 2);
		lp3.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		final Button button3 = new Button(map.getContext());
		button3.setText("Cancel path");
		button3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Removing the overlay and all three buttons ends editing; the points go with the
				// overlay and are not kept anywhere else.
				map.getOverlays().remove(PathEditOverlay.this);
				rootLayout.removeView(button);
				rootLayout.removeView(button2);
				rootLayout.removeView(button3);
			}
		});
		rootLayout.addView(button3, lp3);

		icon = BitmapFactory.decodeResource(map.getResources(), R.drawable.pin_purple);

	}
	
    @Override
    public boolean onTouchEvent(MotionEvent me, MapView mapView)
    {
        Projection projection = mapView.getProjection();
        
        // Only a press can start a drag, and only when there is a last point to grab.
        if(me.getAction() == MotionEvent.ACTION_DOWN && points.size() > 0)
        {
        	Point point = new Point();
            projection.toPixels(points.get(points.size() - 1), point);
            
            // Start drag if the touched point is (nearly) last marker!
        	RectF r = new RectF(me.getX()-icon.getWidth() / 2, me.getY(), me.getX()+icon.getWidth() / 2, me.getY()+icon.getHeight());
    		if(r.contains(point.x, point.y))
    		{
    			dragging = true;
    			// Consuming the press keeps the map from panning during the drag.
    			return true;
    		}
        }

        if(dragging && me.getAction() == MotionEvent.ACTION_MOVE)
        {
        	// The new point is taken one icon height above the finger, so the pin is drawn above
        	// the touch rather than under it.
        	points.set(points.size()-1, projection.fromPixels(
        			(int)me.getX(), 
        			(int)me.getY() - icon.getHeight()));
        	return true;
        }
        else if(dragging && me.getAction() == MotionEvent.ACTION_UP)
        {
        	dragging = false;
        	return true;
        }
    	
        // Any other event, or a press away from the pin, goes to the default handling so map
        // gestures and onTap still work.
        return super.onTouchEvent(me, mapView);
    }
	
    @Override
    public boolean onTap(GeoPoint point, MapView map) {
    	points.add(point);
    	map.postInvalidate();
    	return true;
    }
    
	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		Projection projection = mapView.getProjection();
		
		if(!shadow) {
			Point point = new Point();
			Point oldpoint = new Point();
	        Paint paint = new Paint();
	        
	        
	        paint.setAntiAlias(true);
	        paint.setColor(Color.BLUE);
	        paint.setStrokeWidth(5F);
	        
	        // The first point has no predecessor and draws no line; each later point is joined to
	        // the one before, so n points give n−1 segments.
	        boolean skip = true;
			for(GeoPoint g : points) {
				projection.toPixels(g, point);
				if(!skip)
					canvas.drawLine(point.x, point.y, oldpoint.x, oldpoint.y, paint);
		        oldpoint.x = point.x;
		        oldpoint.y = point.y;
	            skip = false;
			}
		}
		// This block sits outside the shadow check, so the pin is drawn on both the shadow and the
		// normal pass; the offsets put the bitmap's bottom centre on the last point.
		if(points.size() > 0) {
			Point point = new Point();
			projection.toPixels(points.get(points.size() - 1), point);
			Paint paint = new Paint();
			canvas.drawBitmap(icon, point.x - icon.getWidth() / 2, point.y - icon.getHeight(), paint);
		}
		
		super.draw(canvas, mapView, shadow);
	}
}
