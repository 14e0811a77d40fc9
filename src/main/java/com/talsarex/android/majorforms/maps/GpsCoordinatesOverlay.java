package com.talsarex.android.majorforms.maps;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.talsarex.android.majorforms.Consts;
import com.talsarex.android.majorforms.CollectionCache;
import com.talsarex.android.majorforms.field.AppField;
import com.talsarex.android.majorforms.field.GpsField;
import com.talsarex.android.majorforms.field.StrikeAndDipField;
import com.talsarex.android.majorforms.record.LocalId;
import com.talsarex.android.majorforms.record.Record;
import com.talsarex.android.majorforms.util.ImageManager;
import com.talsarex.android.majorforms_1026.R;

import java.util.ArrayList;

/**
 * Shows one pin for each record in the collection that has GPS data and no theodolite reading.
 */
public class GpsCoordinatesOverlay extends ItemizedOverlay<RecordOverlayItem> {
	// The field used when collecting GPS readings (not theodolite)
	private final AppField gpsField;
	// The field used when collecting theodolite readings (not GPS)
	private final AppField theodoliteField;
	private Drawable pinRed;
	private final Activity activity;
	private final CollectionCache collectionCache;
	public ArrayList<RecordOverlayItem> records = new ArrayList<RecordOverlayItem>();

	// True if this category contains strike&dip planes
	private boolean hasStrikeAndDip;
	
	public GpsCoordinatesOverlay(Activity activity, CollectionCache collectionCache, AppField gpsField, AppField theodoliteField) {
		super(boundCenterBottom(activity.getResources().getDrawable(R.drawable.pin_red)));
		this.activity = activity;
		this.collectionCache = collectionCache;
		this.gpsField = gpsField;
		this.theodoliteField = theodoliteField;
		pinRed = activity.getResources().getDrawable(R.drawable.pin_red_filled);
	}
	
	/** Workaround needed for populating overlay after records are added */
	public void populate2() {
		super.populate();
	}
	
	/**
	 * Collect records for this category for displaying in current category layers.
	 * @param newRecord if it is not null then return the added record with this id
	 * @return The last added record for this category, or the one matching to newRecord
	 */
	public Record addRecords(LocalId newRecord) {
		Record ret = null;
		for (LocalId localId : collectionCache.recordIds) {
			Record record = collectionCache.get(localId);
			if ( addRecord(record, gpsField, theodoliteField) ) {
				if (newRecord==null) {
					ret = record;
				} else if (localId!=null && localId.id.equals(newRecord.id)) {
					ret = record;
				}
			} // IF new coordinate was added.
		} // FOR each record in this collection
		return ret;
	}
	
	/**
	 * Add a single record to be displayed in the overlay.
	 * @return True if the record has been added.
	 */
	public boolean addRecord(Record record, AppField gpsField, AppField theodoliteField) {
		boolean added = false;
		// Records that have theodolite data are left out of this overlay, even if they also have a
		// GPS value.
		if (theodoliteField!=null) {
			String theodoliteData = record.getString(theodoliteField, null);
			if (theodoliteData != null) 
				return added;
		}
		if (gpsField!=null) {
			String gpsData = record.getString(gpsField, null);
			if (gpsData != null && !gpsData.equals("")) {
				// Label and dbString contains location, but only get the location
				String dbString = record.getString(gpsField, null);
				Location location = GpsField.dbStringToLocation(dbString);
				// The int cast truncates the microdegree value.
				GeoPoint point = new GeoPoint((int)(location.getLatitude()*1E6), (int)(location.getLongitude()*1E6)); 
				RecordOverlayItem overlayitem = new RecordOverlayItem(point, record.toString(activity), "", record, collectionCache.id, pinRed);
				setStrikeAndDipIcon(record, overlayitem);
				records.add(overlayitem);
				added = true;
			} // IF gpsField exists in this record
		} // IF gpsField specified
		return added;
	}
	
	/** Hide or show strike and dip icons. */
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		// When any strike and dip pin exists, the shadow pass is skipped, because the rotated
		// icons have no matching shadow.
		if (!shadow)
			super.draw(canvas, mapView, shadow);
		else
		if (!hasStrikeAndDip)
			super.draw(canvas, mapView, shadow);
	}
	
	@Override
	protected RecordOverlayItem createItem(int i) {
		return records.get(i);
	}
	public void setStrikeAndDipIcon(Record record, RecordOverlayItem overlayitem) {
		// Scales sizes relative to a density of 1.5, so a density of 3.0 gives a factor of 2.
		float scale = (activity.getResources().getDisplayMetrics().density) / 1.5f;
		AppField strikeAndDip = record.recordStruct.getFirstField(Consts.FIELD_TYPE_STIKE_AND_DIP);
		if (strikeAndDip!=null) {
			String str = record.getString(strikeAndDip, null);
			if (str!=null) {
				StrikeAndDipField.Value value = StrikeAndDipField.Value.fromDbString(str);
				int drawableId = value.getDrawableId();
				if (drawableId!=0) {
					Bitmap immutable = BitmapFactory.decodeResource(activity.getResources(), value.getDrawableId());
					// Decoded resource bitmaps are immutable, so the dip angle is drawn onto a
					// mutable copy of the same size and config.
					Bitmap bmp = Bitmap.createBitmap(immutable.getWidth(), immutable.getHeight(), immutable.getConfig());
					// Draw the dip angle and rotate
					if (value.isHorizontal() || !value.planeType.showDipAngle) {
						// Dont draw dip angle
						// Create normal pin
						bmp = immutable;
					} else {
						// Draw dip angle, then rotate.
						Canvas canvas = new Canvas(bmp);
						canvas.drawBitmap(immutable, 0, 0, null);

						// Write dip angle
						Rect bounds = new Rect();
						String dipAngleText = String.format("%.0f°", value.dipAngle);
						Paint paint = new Paint();
						paint.setTextSize(40 * scale);
						paint.setColor(0xff2d5cc8);
						paint.getTextBounds(dipAngleText, 0, dipAngleText.length(), bounds);
						// The vertical position uses the width, which puts the text just below the
						// centre of a square icon.
						canvas.drawText(dipAngleText, immutable.getWidth()/2-bounds.width()/2, immutable.getWidth()/2 + 60*scale, paint);
						
						// Rotate the pin
						Bitmap rotated = ImageManager.rotate(bmp, ((int)(value.strikeAzimuth))-90);
						// Both source bitmaps are recycled only on this branch; on the other
						// branch bmp is the decoded bitmap itself and is still in use.
						immutable.recycle();
						bmp.recycle();
						bmp = rotated;
					}
					
					
					BitmapDrawable marker = new BitmapDrawable(bmp);
					// Centring the bounds on the point makes rotated icons turn around the
					// location rather than around the pin tip.
					marker.setBounds(-marker.getIntrinsicWidth()/2, -marker.getIntrinsicHeight()/2, marker.getIntrinsicWidth()/2, marker.getIntrinsicHeight()/2);
					overlayitem.setMarker(marker);
					overlayitem.setUseMarkerIcon();
					
					// Set the flag
					hasStrikeAndDip = true;
				} // IF drawable is found
			} // IF field value exists
		} // IF field exists
	} // setStrikeAndDipIcon()
	
	@Override
	public int size() {
		return records.size();
	}

	@Override
	protected boolean onTap(int position) {
		RecordOverlayItem recordOverlayItem = getItem(position);
		recordOverlayItem.onTap(activity);
		return true;
	}

}
