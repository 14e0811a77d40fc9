/*
 * Map item for a stored record that can show the record's sample postfix on its pin and, when
 * tapped, opens a summary dialog. The dialog's title comes from the record's first date field, its
 * body from the record text, and its content view from a photo or theodolite field; sample records
 * also get a button that opens SampleActivity for the record within its collection.
 */
package com.talsarex.android.majorforms.maps;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.OverlayItem;
import com.talsarex.android.majorforms.Consts;
import com.talsarex.android.majorforms.activity.SampleActivity;
import com.talsarex.android.majorforms.field.AppField;
import com.talsarex.android.majorforms.field.RecordStruct;
import com.talsarex.android.majorforms.record.LocalId;
import com.talsarex.android.majorforms.record.Record;
import com.talsarex.android.majorforms.util.Util;
import com.talsarex.android.majorforms_1026.R;

import java.util.Calendar;

public class RecordOverlayItem extends OverlayItem {
	/**
	 * Passed to SampleActivity together with the record's own id, so the sample opens within its
	 * collection.
	 */
	public final LocalId collectionId;
	public final Record record;
	private boolean useMarkerIcon;
	/**
	 * Built only when a pin is given and the record has a non-empty postfix; otherwise null and
	 * the default marker is used.
	 */
	private RecordMarker recordDrawable;
	private final Drawable pin;

	public RecordOverlayItem(GeoPoint point, String title, String snippet, Record record, LocalId collectionId, Drawable pin) {
		super(point, title, snippet);
		this.record = record;
		this.collectionId = collectionId;
		this.pin = pin;
		if(pin != null && record.getSamplePostfix() != null && record.getSamplePostfix().length() > 0) {
			recordDrawable = new RecordMarker(record.getSamplePostfix(), pin); 
		}
	}
	
	@Override
	public Drawable getMarker(int stateBits) {
		// The labelled marker wins unless setUseMarkerIcon was called or none was built, in which
		// case the item's normal marker is returned.
		return recordDrawable != null && !useMarkerIcon ? recordDrawable : super.getMarker(stateBits);
	}
	
	public void onTap(final Activity activity) {
		if(record != null) {
			AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
			AppField dateField = record.recordStruct.getFirstField(RecordStruct.DATE_FIELD_IDS);
			if(dateField != null) {
				// The title is set only when a date field exists and yields a calendar; otherwise
				// the dialog has no title.
				Calendar cal = record.getCalendar(dateField, null);
				if(cal != null) {
					dialog.setTitle( Util.calendarToLocalString(cal) );
				}
			}
			
			String message = record.toString(activity);
			// Bodies over 60 characters are cut to their first 60, e.g. a 75-character summary
			// loses its last 15.
			if(message != null && message.length() > 60)
				message = message.substring(0, 60);
			
			dialog.setMessage(message);
			
			// sample records can be opened
			if(record.recordStruct.fieldKindId == Consts.FIELD_KIND_SAMPLE)
				dialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						Intent intent = new Intent(activity, SampleActivity.class);
						Util.putLocalIdExtra(intent, "collection_local_id", collectionId);
						Util.putLocalIdExtra(intent, "sample_local_id", record.localId);
						activity.startActivity(intent);
					}
				});
			// Every record gets a dismiss-only cancel button, while only samples also get the OK
			// button.
			dialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});

			AppField photoField = record.recordStruct.getFirstPhotoField();
			if(photoField != null && record.isSet(photoField)) {
				View v = photoField.createReadonlyView(activity, record);
				// The field view's title row is hidden when present.
				View title = v.findViewById(R.id.title);
				if(title != null)
					title.setVisibility(View.GONE);
				// setView keeps only the last view set, so a set theodolite field replaces the photo view.
				dialog.setView(v);
			}
			
			AppField theoField = record.recordStruct.getFirstField(Consts.FIELD_TYPE_THEODOLITE);
			if(theoField != null && record.isSet(theoField)) {
				View v = theoField.createReadonlyView(activity, record);
				View title = v.findViewById(R.id.title);
				if(title != null)
					title.setVisibility(View.GONE);
				dialog.setView(v);
			}
			
			dialog.show();
		}
	}
	
	/** Always use marker icon, not the icon generated from the sample postfix. */
	public void setUseMarkerIcon() {
		// One-way switch: nothing here resets it.
		useMarkerIcon = true;
	}
}
