/*
 * Shows theodolite survey results from records as map markers, connecting lines and distance
 * labels. Records are added one at a time; each theodolite reading becomes pins, rotated arrows,
 * coloured lines from each measuring station to the calculated point, and midpoint labels. These
 * go into three lists that the overlay owns. populate2 must run after records are added so the
 * base overlay rereads the item list through size and createItem. The draw method paints lines
 * first, then labels, then the markers drawn by the base class.
 */
package com.talsarex.android.majorforms.maps;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.util.Pair;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.Projection;
import com.talsarex.android.majorforms.Consts;
import com.talsarex.android.majorforms.field.AppField;
import com.talsarex.android.majorforms.record.LocalId;
import com.talsarex.android.majorforms.record.Record;
import com.talsarex.android.majorforms.sensor.GPSManager;
import com.talsarex.android.majorforms.sensor.TheodoliteData;
import com.talsarex.android.majorforms.util.ImageManager;
import com.talsarex.android.majorforms.util.Triplet;
import com.talsarex.android.majorforms_1026.R;

import java.util.ArrayList;
import java.util.List;

public class TheodoliteOverlay extends ItemizedOverlay<RecordOverlayItem> {
	/**
	 * Markers in the order they were added; the base overlay reads them by index through
	 * createItem and size.
	 */
	private List<RecordOverlayItem> items = new ArrayList<RecordOverlayItem>();
	/**
	 * Each entry is a line from a measuring station to a calculated point, plus the ARGB colour it
	 * is drawn in.
	 */
	private List<Triplet<Location,Location,Integer>> lines = new ArrayList<Triplet<Location,Location,Integer>>();
	/**
	 * Distance labels, each anchored at the midpoint of a line.
	 */
	private List<Pair<Location,String>> labels = new ArrayList<Pair<Location,String>>();
	private final Activity activity;
	private final AppField theodoliteField;
	/**
	 * Hue in degrees for the next line colour, starting at 0 and advanced by nextColor.
	 */
	private int hue;
	
    private Drawable pinBlue;
    private Bitmap arrowPointA;
    private Bitmap arrowPointB;
    private Bitmap arrowGreen;
    private Drawable pinCyan;
    private Bitmap arrow;
    
	/**
	 * The blue pin, anchored at the bottom centre, is the default marker for items that get no
	 * marker of their own. The arrow bitmaps are decoded once here, so addLocation only has to
	 * rotate them.
	 */
	public TheodoliteOverlay(Activity activity, AppField theodoliteField) {
		super(boundCenterBottom(activity.getResources().getDrawable(R.drawable.pin_blue)));
		this.activity = activity;
		this.theodoliteField = theodoliteField;
		
	    pinBlue = activity.getResources().getDrawable(R.drawable.pin_blue);
	    arrowPointA = BitmapFactory.decodeResource(activity.getResources(), R.drawable.map_arrow_a);
	    arrowPointB = BitmapFactory.decodeResource(activity.getResources(), R.drawable.map_arrow_b);
	    arrowGreen = BitmapFactory.decodeResource(activity.getResources(), R.drawable.map_arrow_green);
	    pinCyan = activity.getResources().getDrawable(R.drawable.pin_cyan);
	    arrow = BitmapFactory.decodeResource(activity.getResources(), R.drawable.map_arrow);
	}
	
	/**
	 * Exposes the base overlay's populate so callers can refresh the cached items once they have
	 * finished adding records.
	 */
	public void populate2() {
		super.populate();
	}
	
	/**
	 * Each theodolite reading the record holds for the configured field is added separately, so
	 * one record can produce several sets of pins and lines.
	 */
	public void addRecord(Record record, LocalId id) {
		List<TheodoliteData> theodolites = record.getTheodolites(theodoliteField);
		for( TheodoliteData theodoliteData: theodolites ) {
			addTheodolite(record, id, theodoliteData);
		}
	}

	/**
	 * The midpoint is a plain average of the two latitudes and of the two longitudes. If either
	 * end is null, nothing is added.
	 */
	private void addMidPoint(Location loca, Location locb) {
		if( loca != null && locb != null ) {
			// Add midpoint label
			Location mid = new Location("midpoint");
			mid.setLatitude((loca.getLatitude() + locb.getLatitude())/2);
			mid.setLongitude((loca.getLongitude() + locb.getLongitude())/2);
			
			// Get text
			double distanceImMeters = GPSManager.distanceInMeters(loca, locb);
			// The distance is shown in metres, followed by feet in parentheses.
			TheodoliteData.Length lengthMeters = new TheodoliteData.Length(distanceImMeters,Consts.UNIT_THEODOLITE_METER).toMeters();
			TheodoliteData.Length lengthFeet = lengthMeters.toFeet();
			String text = lengthMeters.toString(activity);
			text += " ("+lengthFeet.toString(activity)+")";
			
			Pair<Location,String> p = new Pair<Location,String>(mid,text);
			labels.add(p);
		}
	}
	
	/**
	 * There are three cases. With no point A, a single arrow is placed at data.location. With
	 * CALCULATE_THIRD_POINT, both stations get their own arrow and the computed point gets a cyan
	 * pin. Otherwise only station B and the computed point are shown. A null data adds nothing.
	 */
	public void addTheodolite(Record record, LocalId id, TheodoliteData data) {
		if( data != null ) {
			
			if( data.locationPointA == null ) {
				addLocation(record,id,data.location,data.orientation,pinBlue,arrow);
			}
			else 
			if( TheodoliteData.CalculationType.CALCULATE_THIRD_POINT.equals(data.type) ) {
				// Normal calculation
				addLocation(record,id,data.locationPointA,data.orientationPointA,pinBlue,arrowPointA);
				addLocation(record,id,data.locationPointB,data.orientationPointB,pinBlue,arrowPointB);
				addLocation(record,id,data.calcLocation,null,pinCyan,null);
				
				// Both lines of one reading share a colour. The hue advances only when a
				// calculated point exists, so readings without one do not use up colours.
				int color = 0;
				if( data.calcLocation != null ) {
					color = nextColor();
				}

				if( TheodoliteData.CalculationType.CALCULATE_THIRD_POINT.equals(data.type) ) {
					if( data.locationPointA != null && data.calcLocation != null ) {
						lines.add(new Triplet<Location,Location,Integer>(data.locationPointA,data.calcLocation,color));
					}
				}
				if( data.locationPointB != null && data.calcLocation != null ) {
					lines.add(new Triplet<Location,Location,Integer>(data.locationPointB,data.calcLocation,color));
				}
				
				// Add midpoint
				addMidPoint(data.locationPointA, data.calcLocation);
				addMidPoint(data.locationPointB, data.calcLocation);
			}
			else {
				// In this case only station B is drawn as a green arrow. The line, the cyan pin
				// and the label need both B and the calculated point.
				addLocation(record,id,data.locationPointB,data.orientationPointB,pinBlue,arrowGreen);
                if( data.locationPointB != null && data.calcLocation != null ) {
                    lines.add(new Triplet<Location,Location,Integer>(data.locationPointB,data.calcLocation,nextColor()));
                	addLocation(record,id,data.calcLocation,null,pinCyan,null);

                	// Add midpoint
                	addMidPoint(data.locationPointB, data.calcLocation);
                }
			}
		}
	}
	
	/**
	 * The colour uses saturation 0.8 and full value. Hues run 0, 47, 94 and so on, so the eighth
	 * call uses 329 and the ninth wraps to 16.
	 */
	private int nextColor() {
    	int color = Color.HSVToColor(new float[]{hue,0.8f,1.0f});
    	// Keep the hue inside the valid [0, 360) range
    	hue = (hue+47)%360;
    	return color;
	}
	
	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		Projection projection = mapView.getProjection();

		// Lines and labels are skipped on the shadow pass, so they are drawn once per frame.
		if( !shadow )
        {
	        Point a = new Point();
	        Point b = new Point();
	        Paint p = new Paint();
	        p.setAntiAlias(true);
	        p.setColor(Color.BLUE);
	        p.setStrokeWidth(3);
	        p.setAlpha(120);
	        
	        Paint boxStrokePaint = new Paint();
	        boxStrokePaint.setStyle(Paint.Style.STROKE);
	        boxStrokePaint.setColor(Color.BLACK);
	        Paint boxFillPaint = new Paint();
	        boxFillPaint.setStyle(Paint.Style.FILL);
	        boxFillPaint.setColor(Color.WHITE);
	        // The label box is padded by 3 density-independent pixels. At density 2 that is 6 px.
	        float boxPadding = activity.getResources().getDisplayMetrics().density*3;
	        
	        // Lines are painted before the labels so the label boxes sit on top of them.
	        for( Triplet<Location,Location,Integer> line: lines ) {
	        	p.setColor(line.third);
				projection.toPixels(new GeoPoint((int) (line.first.getLatitude() * 1E6),
						                         (int) (line.first.getLongitude() * 1E6)), a);
				projection.toPixels(new GeoPoint((int) (line.second.getLatitude() * 1E6),
			                                     (int) (line.second.getLongitude() * 1E6)), b);
	        	canvas.drawLine(a.x, a.y, b.x, b.y, p);
	        }

	        p.setColor(Color.BLACK);
	        p.setTextAlign(Paint.Align.CENTER);
	        
	        for( Pair<Location,String> pair: labels ) {
				projection.toPixels(new GeoPoint((int) (pair.first.getLatitude() * 1E6),
		                                         (int) (pair.first.getLongitude() * 1E6)), a);
				Rect r = new Rect();
				p.getTextBounds(pair.second, 0, pair.second.length(), r);
				int w = r.width();
				// Add padding
				r.left += a.x-w/2-boxPadding;
				r.right += a.x-w/2+boxPadding;
				r.top += a.y-boxPadding;
				r.bottom += a.y+boxPadding;
				// Draw box
				canvas.drawRect(r, boxFillPaint);
				canvas.drawRect(r, boxStrokePaint);
				// Draw string
				canvas.drawText(pair.second, a.x, a.y, p);
	        }
        }
		
		// Let the normal draw blob be called at the end too
		super.draw(canvas, mapView, shadow);
	}
	
	/**
	 * A null location adds nothing. An item with an orientation gets a rotated arrow, an item
	 * without one gets overrideMarker, and if both are null the overlay's default pin is used.
	 */
	private void addLocation(Record record, LocalId id, Location location, TheodoliteData.TheodoliteOrientation orientation, Drawable overrideMarker, Bitmap arrowBitmap) {
		if( location != null ) {
			// Degrees are scaled to microdegrees and truncated, so 51.5074 becomes 51507400.
			GeoPoint point = new GeoPoint((int) (location.getLatitude() * 1E6),
	                                      (int) (location.getLongitude() * 1E6));

			RecordOverlayItem item = new RecordOverlayItem(point,"","",record,id,null);
						
            if( orientation != null ) {
                // The arrow is turned by the true azimuth that GPSManager derives from the
                // magnetic reading at this location. The angle is truncated to whole degrees.
                Bitmap bitmap = ImageManager.rotate(arrowBitmap,(int) GPSManager.getTrueAzimuth(location,orientation.magneticAzimuth));
                BitmapDrawable marker = new BitmapDrawable(bitmap);
                // The bounds are centred on the point, so the arrow turns around the station
                // itself rather than around its tip.
                marker.setBounds(-marker.getIntrinsicWidth() / 2, -marker.getIntrinsicHeight() / 2, marker.getIntrinsicWidth() / 2, marker.getIntrinsicHeight() / 2);
        		item.setMarker(marker);
            }
            else if( overrideMarker != null ) {
            	// Default marker
    			overrideMarker.setBounds(-overrideMarker.getIntrinsicWidth() / 2, -overrideMarker.getIntrinsicHeight(),
    					                 overrideMarker.getIntrinsicWidth() / 2, 0);
        		// The same Drawable instance is shared by many items and is given identical bounds
        		// each time, so the pin tip sits on the point.
        		item.setMarker(overrideMarker);
            }
            
			items.add(item);
		}
	}

	@Override
	protected RecordOverlayItem createItem(int i) {
		return items.get(i);
	}

	@Override
	public int size() {
		return items.size();
	}

	@Override
	protected boolean onTap(int index) {
		// The tap is handed to the item, and returning true marks it as handled.
		getItem(index).onTap(activity);
		return true;
	}
}
