/*
 * Shows a month calendar and supplies its per-day event counts and click handling through
 * CalendarCallback. findNumberOfEventsPerMonth picks a mode. If the sample structure has a
 * timestamp or date field, it counts samples per day across all collections. Otherwise it shows
 * each dated collection's sample count on that collection's date. Both modes fill
 * collectionLacalIds, mapping a day to a collection. onClick uses that map and the chosen type, so
 * counting must run before any click is handled.
 */
package com.talsarex.android.majorforms.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.LinearLayout;

import com.talsarex.android.majorforms.CollectionCache;
import com.talsarex.android.majorforms.Consts;
import com.talsarex.android.majorforms.field.AppField;
import com.talsarex.android.majorforms.field.RecordStruct;
import com.talsarex.android.majorforms.record.LocalId;
import com.talsarex.android.majorforms.record.Record;
import com.talsarex.android.majorforms.util.SimpleCalendarView;
import com.talsarex.android.majorforms.util.SimpleCalendarView.CalendarCallback;
import com.talsarex.android.majorforms.util.SimpleCalendarView.Day;
import com.talsarex.android.majorforms.util.Util;
import com.talsarex.android.majorforms_1026.R;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CalendarActivity extends Activity implements CalendarCallback {
	public final static int SAMPLE=1;
	public final static int COLLECTION=2;
	
	/**
	 * Starts as SAMPLE and is overwritten each time the counts are computed.
	 */
	private int type = SAMPLE;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_calendar);
		LinearLayout ll = (LinearLayout) this.findViewById(R.id.linearLayout);
		SimpleCalendarView calendar = new SimpleCalendarView(this, this);
		ll.addView(calendar);
	}

	/**
	 * One collection per day; when several collections share a day, the last one stored wins.
	 */
	private Map<Day, LocalId> collectionLacalIds = new HashMap<Day, LocalId>();

	@Override
	public HashMap<Day, Integer> findNumberOfEventsPerMonth() {
		HashMap<Day, Integer> ret = new HashMap<Day, Integer>();
		final RecordStruct crs = MainActivity.getDb().getCollectionRecordStruct();
		final AppField collectionDateField = crs.getFirstField(Consts.FIELD_TYPE_DATE);
		final RecordStruct srs = MainActivity.getDb().getSampleRecordStruct(null);
		// Either a timestamp or a date field on samples selects the per-sample mode; only when
		// neither exists are collection dates used.
		final AppField sampleDateField = srs.getFirstField(Consts.FIELD_TYPE_TIMESTAMP,Consts.FIELD_TYPE_DATE);
		if (sampleDateField != null) {
			this.type = SAMPLE;
			sumEventsForDay(ret, sampleDateField);
		} else {
			this.type = COLLECTION;
			oneCollectionPerDay(ret, collectionDateField);
		}
		return ret;
	}

	/**
	 * Loads every sample of every collection and adds one to its day. For example, two samples
	 * dated the same day, in collections A and then B, give a count of 2 and map that day to B.
	 */
	private void sumEventsForDay(HashMap<Day, Integer> ret,
			AppField sampleDateField) {
		final List<LocalId> collectionIds = MainActivity.getDb().getCollectionIds();
		for (LocalId collectionLocalId:collectionIds) {
			final CollectionCache collection = MainActivity.getDb().getSamplesForCollection(collectionLocalId,null);
			for (LocalId localId:collection.recordIds) {
				final Record sample = collection.get(localId);
				Calendar calendar=sample.getCalendar(sampleDateField,null);
				if (calendar != null) {
					Day day=new Day(calendar);
					Integer eventCount=ret.get(day);
					if (eventCount == null) eventCount=0;
					eventCount++;
					ret.put(day, eventCount);
					collectionLacalIds.put(day,collectionLocalId);
				}
			}
		}
	}

	/**
	 * Uses put rather than adding, so if two collections share a date, the later collection's
	 * sample count replaces the earlier one for that day.
	 */
	private void oneCollectionPerDay(HashMap<Day, Integer> ret,
			AppField collectionDateField) {
		collectionLacalIds.clear();
		final List<LocalId> collectionIds = MainActivity.getDb().getCollectionIds();
		for (LocalId localId:collectionIds) {
			final Record collection=MainActivity.getDb().getCachedCollection(localId);			
			Calendar calendar=collection.getCalendar(collectionDateField,null);
			if (calendar != null) {
				Day day=new Day(calendar);
				// getSampleCount returns a long that is cast to int for the calendar map.
				int eventCount=(int)MainActivity.getDb().getSampleCount(localId, null);
				ret.put(day, eventCount);
				collectionLacalIds.put(day,localId);
			}
		}
	}

	@Override
	public void onClick(Day day) {
		if (this.type == SAMPLE)
			onClickSampleEvents(day);
		else
			onClickCollectionEvents(day);
	}

	private void onClickCollectionEvents(Day day) {
		final LocalId localId = collectionLacalIds.get(day);
		if (localId != null) {
			Intent intent=new Intent(this, SampleListActivity.class);
			Util.putLocalIdExtra(intent, "collection_local_id", collectionLacalIds.get(day));
			startActivity(intent);
		} else {
			Util.showAlert(this, getString(R.string.there_are_no_events_on_this_day));
		}
	}
	
	/**
	 * Opens the day's collection with that day as a filter, so the list shows only the samples
	 * from the clicked date.
	 */
	private void onClickSampleEvents(Day day) {
		final LocalId localId = collectionLacalIds.get(day);
		if (localId != null) {
			Intent intent=new Intent(this, SampleListActivity.class);
			Util.putLocalIdExtra(intent, "collection_local_id", collectionLacalIds.get(day));
			intent.putExtra("filter_calendar_day", day);
			startActivity(intent);
		} else {
			Util.showAlert(this, getString(R.string.there_are_no_events_on_this_day));
		}
	}
}
