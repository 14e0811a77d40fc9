/*
 * A checkbox that stores 1 or 0 in the record's long value. The writable view is a bold checkbox
 * labelled with the field name; the read-only view and toString both take their text from
 * isChecked.
 */
package com.talsarex.android.majorforms.field;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.talsarex.android.majorforms.activity.MainActivity;
import com.talsarex.android.majorforms.record.FieldValue;
import com.talsarex.android.majorforms.record.Record;
import com.talsarex.android.majorforms_1026.R;

/**
 * A yes/no field: a checkbox whose long value is 1 when checked and 0 when not.
 */
public class LogicalField extends AppField {

	public LogicalField(AppFieldGroup parent, int appFieldId, Integer enumId, String name, String help,
			int fieldTypeId, int reqlevel, boolean autofill, Integer subAppStructId, Integer contactFieldId) {
		super(parent, appFieldId, enumId, name, help, fieldTypeId, reqlevel, autofill, null, subAppStructId, contactFieldId);
	}

	@Override
	public View createWritableView(final Activity activity, final Record record) {
		CheckBox cb = new CheckBox(activity);
		cb.setText(name);
		cb.setTypeface(MainActivity.font, Typeface.BOLD);
		cb.setTextColor(activity.getResources().getColor(R.color.app_font_color));
		cb.setChecked(isChecked(record));
		cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Each toggle writes a number, so unchecking stores 0 rather than leaving the
				// value unset.
				record.getValue(LogicalField.this, true).setLong(isChecked ? 1L : 0L);
			}
		});
		return cb;
	}

	@Override
	public View createReadonlyView(Activity activity, Record record) {
		return TextField.readonlyView(activity, this, activity.getString(isChecked(record) ? R.string.yes : R.string.no));
	}

	/**
	 * The field's name when checked, so that a list names what was checked.
	 */
	@Override
	public String toString(Context context, Record record) {
		return isChecked(record) ? name : "";
	}

	private boolean isChecked(Record record) {
		FieldValue v = record.getValue(this, false);
		// Only exactly 1 counts as checked; a missing value, a null long or any other number, such
		// as 2, reads as unchecked.
		return v != null && v.getLong() != null && v.getLong() == 1;
	}

}
