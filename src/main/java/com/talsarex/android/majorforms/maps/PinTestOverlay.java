/*
 * Fills an itemized overlay with a fixed set of sample markers so the pin and arrow drawables and
 * numbered record markers can be seen side by side near latitude and longitude zero. The private
 * add helper prepares each marker into a list, and populate then makes the overlay read that list
 * through size and createItem.
 */
package com.talsarex.android.majorforms.maps;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.OverlayItem;
import com.talsarex.android.majorforms_1026.R;

import java.util.ArrayList;
import java.util.List;

public class PinTestOverlay extends ItemizedOverlay<OverlayItem> {
	private List<OverlayItem> items = new ArrayList<OverlayItem>();
	
	public PinTestOverlay(Context ctx, Drawable marker) {
		super(marker);
		
		add(new GeoPoint(0,0), ctx.getResources().getDrawable(R.drawable.pin_red));
		add(new GeoPoint(0,500), ctx.getResources().getDrawable(R.drawable.pin_cyan));
		add(new GeoPoint(0,1000), ctx.getResources().getDrawable(R.drawable.pin_blue));
		add(new GeoPoint(0,1500), ctx.getResources().getDrawable(R.drawable.pin_purple));
		add(new GeoPoint(0,2000), ctx.getResources().getDrawable(R.drawable.pin_red_filled));
		
		// Arrows sit on the equator west of the pins, 1000 microdegrees apart, from -4000 to
		// -1000.
		add(new GeoPoint(0,-4000), ctx.getResources().getDrawable(R.drawable.map_arrow_green));
		add(new GeoPoint(0,-3000), ctx.getResources().getDrawable(R.drawable.map_arrow));
		add(new GeoPoint(0,-2000), ctx.getResources().getDrawable(R.drawable.map_arrow_a));
		add(new GeoPoint(0,-1000), ctx.getResources().getDrawable(R.drawable.map_arrow_b));
		
        // Three rows of numbered markers at longitudes -5000 up to 4000; the third row's labels
        // 100–109 have three characters, so RecordMarker prints them in its smaller text size.
        for (int i = 0; i < 10; i++) {
    		add(new GeoPoint(-1000,i*1000-5000), new RecordMarker(""+(i), ctx.getResources().getDrawable(R.drawable.pin_red_filled)));
    		add(new GeoPoint(-2000,i*1000-5000), new RecordMarker(""+(i+10), ctx.getResources().getDrawable(R.drawable.pin_red_filled)));
    		add(new GeoPoint(-3000,i*1000-5000), new RecordMarker(""+(i+100), ctx.getResources().getDrawable(R.drawable.pin_red_filled)));
        }

		// Must follow the last add, since populate reads size and createItem to build the item
		// set.
		populate();
	}
	
	private void add(GeoPoint p, Drawable pin) {
		OverlayItem item = new OverlayItem(p, "", "");
		// Bounds with the bottom centre at the origin put each marker's tip on its point.
		pin.setBounds(-pin.getIntrinsicWidth()/2, -pin.getIntrinsicHeight(), pin.getIntrinsicWidth()/2, 0);
		item.setMarker(pin);
		items.add(item);
	}
	

	@Override
	protected OverlayItem createItem(int i) {
		return items.get(i);
	}

	@Override
	public int size() {
		return items.size();
	}

}
