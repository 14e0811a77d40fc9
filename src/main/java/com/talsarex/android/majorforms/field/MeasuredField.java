/*
 * Edits a number together with a unit of the field's measurement and keeps both on the record's
 * value. The writable view loads the measurement's units from the profile database into a spinner
 * and preselects the stored unit, and an edit text parses each change into the double while
 * copying the spinner's current unit. The spinner listener only updates the unit of a value that
 * already has a number. toString looks up the unit's name again to render text such as "12.5 cm".
 */
package com.talsarex.android.majorforms.field;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.text.Editable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.talsarex.android.majorforms.EnumValue;
import com.talsarex.android.majorforms.activity.MainActivity;
import com.talsarex.android.majorforms.record.FieldValue;
import com.talsarex.android.majorforms.record.Record;
import com.talsarex.android.majorforms_1026.R;

/**
 * A number with a unit of the field's measurement: the double value and the measurement unit id.
 */
public class MeasuredField extends AppField {

	public MeasuredField(AppFieldGroup parent, int appFieldId, Integer enumId, String name, String help,
			int fieldTypeId, int reqlevel, boolean autofill, Integer measurementId, Integer subAppStructId, Integer contactFieldId) {
		super(parent, appFieldId, enumId, name, help, fieldTypeId, reqlevel, autofill, measurementId, subAppStructId, contactFieldId);
	}

	@Override
	public View createWritableView(final Activity activity, final Record record) {
		LinearLayout ll = (LinearLayout) activity.getLayoutInflater().inflate(R.layout.field_measured, null);
		setTitle(ll);
		final ArrayAdapter<EnumValue> units = new ArrayAdapter<EnumValue>(activity, android.R.layout.simple_spinner_item);
		units.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// Units come in their sort order, ties by id, so the spinner matches the order the
		// structure gives.
		Cursor c = MainActivity.getDb().getReadableDatabase().rawQuery("select id, name from measurement_unit where measurement_id=? order by sort, id",
				new String[]{String.valueOf(measurementId)});
		try {
			while (c.moveToNext())
				units.add(new EnumValue(c.getLong(0), c.getString(1)));
		} finally {
			c.close();
		}
		final Spinner spinner = (Spinner) ll.findViewById(R.id.spinner);
		spinner.setAdapter(units);
		FieldValue v = record.getValue(this, false);
		if (v != null && v.getMeasurementUnitId() != null)
			spinner.setSelection(Math.max(0, units.getPosition(new EnumValue((long) v.getMeasurementUnitId(), null))));
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Only a value that has a number takes the unit; the unit alone is no value.
				FieldValue v = record.getValue(MeasuredField.this, false);
				if (v != null && v.getDouble() != null)
					v.setMeasurementUnitId(units.getItem(position).id.intValue());
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		final EditText editText = (EditText) ll.findViewById(R.id.editText);
		editText.setTypeface(MainActivity.font);
		// A value without a double shows an empty box, since format gives "" for null.
		editText.setText(v == null ? "" : format(v.getDouble()));
		editText.addTextChangedListener(new TextField.AfterTextChanged() {

			@Override
			public void afterTextChanged(Editable s) {
				Double d;
				try {
					d = Double.valueOf(s.toString());
				} catch (NumberFormatException e) {
					// An empty text or a lone sign is no number.
					d = null;
				}
				FieldValue v = record.getValue(MeasuredField.this, true);
				v.setDouble(d);
				EnumValue unit = (EnumValue) spinner.getSelectedItem();
				// Clearing the number clears the unit too, so an empty box leaves neither; with no
				// units loaded the unit is null.
				v.setMeasurementUnitId(d == null || unit == null ? null : unit.id.intValue());
			}
		});
		return ll;
	}

	@Override
	public View createReadonlyView(Activity activity, Record record) {
		return TextField.readonlyView(activity, this, toString(activity, record));
	}

	/**
	 * The number and its unit, e.g. "12.5 cm"; whole numbers without decimals.
	 */
	@Override
	public String toString(Context context, Record record) {
		FieldValue v = record.getValue(this, false);
		if (v == null || v.getDouble() == null)
			return "";
		String unit = v.getMeasurementUnitId() == null ? null
				: MainActivity.getDb().getQueryValueString("select name from measurement_unit where id=?", v.getMeasurementUnitId().toString());
		return format(v.getDouble()) + (unit == null ? "" : " " + unit);
	}

	private static String format(Double d) {
		if (d == null)
			return "";
		// Integral values under 1e15 drop the ".0", e.g. 12.0 gives "12" while 12.5 stays "12.5";
		// larger ones keep Double.toString, so 2e15 shows as "2.0E15".
		return d == Math.rint(d) && Math.abs(d) < 1e15 ? String.valueOf(d.longValue()) : d.toString();
	}

}
