/*
 * Lets the user pick one entry of a list in a spinner and stores the chosen entry's id as the
 * field's long value. The writable view fills an adapter through fillAdapter, which subclasses
 * override to supply other lists. It then selects the stored id and writes each real change back
 * when an entry is selected. The read-only view and toString show the record's enum text instead
 * of the id.
 */
package com.talsarex.android.majorforms.field;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.talsarex.android.majorforms.EnumValue;
import com.talsarex.android.majorforms.activity.MainActivity;
import com.talsarex.android.majorforms.record.FieldValue;
import com.talsarex.android.majorforms.record.Record;
import com.talsarex.android.majorforms.util.Util;
import com.talsarex.android.majorforms_1026.R;

/**
 * One value of the field's enum, chosen in a spinner; the value is the enum value's id.
 */
public class SelectionField extends AppField {

	public SelectionField(AppFieldGroup parent, int appFieldId, Integer enumId, String name, String help,
			int fieldTypeId, int reqlevel, boolean autofill, Integer subAppStructId, Integer contactFieldId) {
		super(parent, appFieldId, enumId, name, help, fieldTypeId, reqlevel, autofill, null, subAppStructId, contactFieldId);
	}

	@Override
	public View createWritableView(final Activity activity, final Record record) {
		LinearLayout ll = (LinearLayout) activity.getLayoutInflater().inflate(R.layout.field_selection, null);
		setTitle(ll);
		final ArrayAdapter<EnumValue> adapter = new ArrayAdapter<EnumValue>(activity, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// The first item, without id, leaves the field unset.
		fillAdapter(activity, adapter);
		Spinner spinner = (Spinner) ll.findViewById(R.id.spinner);
		spinner.setAdapter(adapter);
		FieldValue v = record.getValue(this, false);
		// The lookup uses a probe with the stored id (or null) and no text. When getPosition finds
		// no match it returns -1, and Math.max turns that into position 0, the unset first item.
		spinner.setSelection(Math.max(0, adapter.getPosition(new EnumValue(v == null ? null : v.getLong(), null))));
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				Long chosen = adapter.getItem(position).id;
				// The spinner also reports the choice it was opened with, which changes nothing.
				FieldValue v = record.getValue(SelectionField.this, chosen != null);
				if (v != null && Util.differ(chosen, v.getLong()))
					v.setLong(chosen);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		return ll;
	}

	protected void fillAdapter(Activity activity, ArrayAdapter<EnumValue> adapter) {
		MainActivity.getDb().fillEnumAdapter(activity, adapter, this, activity.getString(R.string.please_select), false);
	}

	@Override
	public View createReadonlyView(Activity activity, Record record) {
		return TextField.readonlyView(activity, this, toString(activity, record));
	}

	@Override
	public String toString(Context context, Record record) {
		return record.getEnumsAsString(this);
	}

}
