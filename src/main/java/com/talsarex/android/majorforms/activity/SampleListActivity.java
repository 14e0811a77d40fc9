package com.talsarex.android.majorforms.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.talsarex.android.majorforms.CollectionCache;
import com.talsarex.android.majorforms.Consts;
import com.talsarex.android.majorforms.db.LocalDatabase;
import com.talsarex.android.majorforms.field.AppField;
import com.talsarex.android.majorforms.field.AppFieldGroup;
import com.talsarex.android.majorforms.field.AppFieldPref;
import com.talsarex.android.majorforms.record.LocalId;
import com.talsarex.android.majorforms.util.SimpleCalendarView.Day;
import com.talsarex.android.majorforms.util.Util;
import com.talsarex.android.majorforms_1026.R;

import java.util.Calendar;
import java.util.Iterator;

/**
 * The samples of the collection "collection_local_id", or with "parent_local_id" the sub-samples
 * of that struct field value, one row each; "New sample" and a tap open the sample form. Runs as a
 * tab of CollectionTabsActivity or alone; with "filter_calendar_day" (from the calendar) only the
 * samples of that day.
 */
public class SampleListActivity extends Activity {
	/**
	 * The request code is never checked: any result leads to refresh.
	 */
	private static final int REQUEST_SAMPLE = 1;
	private LocalId collectionId;
	private LocalId parentId;
	private CollectionCache samples;
	private BaseAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MainActivity.initGlobals(this);
		collectionId = Util.getLocalIdExtra(getIntent(), "collection_local_id");
		parentId = Util.getLocalIdExtra(getIntent(), "parent_local_id");
		setContentView(R.layout.activity_sample_list);
		adapter = new BaseAdapter() {

			@Override
			public int getCount() {
				return samples.recordIds.size();
			}

			@Override
			public Object getItem(int position) {
				return samples.recordIds.get(position);
			}

			@Override
			public long getItemId(int position) {
				return samples.recordIds.get(position).id;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// Every row is a simple_list_item_1 TextView, so a recycled row can be reused as
				// it is.
				TextView row = convertView != null ? (TextView) convertView
						: (TextView) getLayoutInflater().inflate(android.R.layout.simple_list_item_1, parent, false);
				String text = samples.getAt(position).toString(SampleListActivity.this);
				// A sample with no value shown is named by the label and its number.
				if (text.length() == 0)
					text = MainActivity.getDb().getSampleLabel(getString(R.string.default_sample_label)) + " " + getItemId(position);
				row.setText(text);
				return row;
			}
		};
		// Runs after the adapter exists, since refresh notifies it, and before the list reads from
		// it, since getCount needs samples.
		refresh();
		ListView list = (ListView) findViewById(R.id.sampleList);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				openSample(samples.recordIds.get(position));
			}
		});
	}

	private void refresh() {
		// Read again on every refresh; the day filter then runs again on the new list.
		samples = MainActivity.getDb().getSamplesForCollection(collectionId, parentId);
		// From the calendar: only the samples dated on that day, by the date field the calendar counts.
		Day day = (Day) getIntent().getSerializableExtra("filter_calendar_day");
		if (day != null) {
			AppField dateField = MainActivity.getDb().getSampleRecordStruct(null).getFirstField(Consts.FIELD_TYPE_TIMESTAMP, Consts.FIELD_TYPE_DATE);
			// Removed through the iterator while iterating. Samples with no date in that field are
			// dropped as well.
			for (Iterator<LocalId> i = samples.recordIds.iterator(); i.hasNext();) {
				Calendar date = samples.get(i.next()).getCalendar(dateField, null);
				if (date == null || !day.equals(new Day(date)))
					i.remove();
			}
		}
		adapter.notifyDataSetChanged();
	}

	public void onNewSample(View v) {
		openSample(null);
	}

	private void openSample(LocalId sampleId) {
		Intent intent = new Intent(this, SampleActivity.class);
		Util.putLocalIdExtra(intent, "collection_local_id", collectionId);
		Util.putLocalIdExtra(intent, "parent_local_id", parentId);
		Util.putLocalIdExtra(intent, "sample_local_id", sampleId);
		// Started for a result, so the list is read again when the form closes.
		startActivityForResult(intent, REQUEST_SAMPLE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		handleResult(requestCode, resultCode, data);
	}

	/**
	 * The sample form is back (inside the tabs its result comes through the group): the list is
	 * read again.
	 */
	public void handleResult(int requestCode, int resultCode, Intent data) {
		// Neither the result code nor the data is checked, so a cancelled form refreshes the list
		// too.
		refresh();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, R.string.display_settings, 0, R.string.display_settings);
		menu.add(0, R.string.menu_map, 0, R.string.menu_map);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The map of this list's collection.
		if (item.getItemId() == R.string.menu_map) {
			Intent intent = new Intent(this, MapViewActivity.class);
			Util.putLocalIdExtra(intent, "collection_local_id", collectionId);
			startActivity(intent);
			return true;
		}
		if (item.getItemId() != R.string.display_settings)
			return super.onOptionsItemSelected(item);
		showDisplaySettings();
		return true;
	}

	/**
	 * The preference rows of the fields of the listed samples, read from and kept in config under
	 * their keys; the list then shows only the fields left shown.
	 */
	private void showDisplaySettings() {
		final LocalDatabase db = MainActivity.getDb();
		// Layout id 0 is never inflated, because getView returns each pref's own view.
		final ArrayAdapter<AppFieldPref> prefs = new ArrayAdapter<AppFieldPref>(this, 0) {

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				return getItem(position).getView();
			}
		};
		// The same struct as the listed rows: sub-samples of parentId.
		for (AppFieldGroup group : MainActivity.getDb().getSubSampleRecordStruct(parentId).groups)
			for (AppField f : group.fields)
				f.addPreferenceViews(this, prefs);
		// Runs after every field has added its rows; each row starts from the config value stored
		// under its key.
		for (int i = 0; i < prefs.getCount(); i++)
			prefs.getItem(i).fromDBString(db.getConfig(prefs.getItem(i).key));
		ListView list = new ListView(this);
		list.setAdapter(prefs);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// A click is handled by the pref row itself.
				prefs.getItem(position).onClick(view);
			}
		});
		new AlertDialog.Builder(this).setTitle(R.string.display_settings).setView(list)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Only OK writes the rows back. Cancel leaves config as it was, even if
						// rows were clicked.
						for (int i = 0; i < prefs.getCount(); i++)
							db.setConfig(prefs.getItem(i).key, prefs.getItem(i).toDBString());
						refresh();
					}
				}).setNegativeButton(R.string.cancel, null).show();
	}
}
