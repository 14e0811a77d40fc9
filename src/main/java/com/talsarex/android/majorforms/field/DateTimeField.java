/*
 * Edits a date, a time or both through the platform picker dialogs and stores the result in the
 * record as the text of Util.calendarToString. The writable view is a titled button; a tap starts
 * from the record's calendar, shows a date picker unless the type is time, and chains a time
 * picker for timestamps. set stores the value and refreshes the button. toString formats the
 * stored calendar by fieldTypeId, for both the button and the read-only view.
 */
package com.talsarex.android.majorforms.field;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TimePicker;

import com.talsarex.android.majorforms.Consts;
import com.talsarex.android.majorforms.activity.MainActivity;
import com.talsarex.android.majorforms.record.Record;
import com.talsarex.android.majorforms.util.Util;
import com.talsarex.android.majorforms_1026.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * A date and time (type 22), picked with a date and then a time picker. DateField (20) and
 * TimeField (21) pick one part only; the value is always the text of Util's calendar format.
 */
public class DateTimeField extends AppField {

	public DateTimeField(AppFieldGroup parent, int appFieldId, Integer enumId, String name, String help,
			int fieldTypeId, int reqlevel, boolean autofill, Integer subAppStructId, Integer contactFieldId) {
		super(parent, appFieldId, enumId, name, help, fieldTypeId, reqlevel, autofill, null, subAppStructId, contactFieldId);
	}

	@Override
	public View createWritableView(final Activity activity, final Record record) {
		LinearLayout ll = (LinearLayout) activity.getLayoutInflater().inflate(R.layout.field_multiselect, null);
		setTitle(ll);
		final Button button = (Button) ll.findViewById(R.id.button);
		button.setTypeface(MainActivity.font);
		if (record.isSet(this))
			button.setText(toString(activity, record));
		button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The one calendar is shared by the chained listeners, so the date set in the
				// first dialog carries into the time dialog; Calendar.getInstance() is passed as
				// the fallback for a record without a value.
				final Calendar c = record.getCalendar(DateTimeField.this, Calendar.getInstance());
				if (fieldTypeId == Consts.FIELD_TYPE_TIME)
					pickTime(activity, record, button, c);
				else
					new DatePickerDialog(activity, new DatePickerDialog.OnDateSetListener() {

						@Override
						public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
							c.set(year, month, dayOfMonth);
							// Only the timestamp type goes on to the time picker; any other type
							// stores the date with the hour and minute the calendar already had.
							if (fieldTypeId == Consts.FIELD_TYPE_TIMESTAMP)
								pickTime(activity, record, button, c);
							else
								set(activity, record, button, c);
						}
					}, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)).show();
			}
		});
		return ll;
	}

	private void pickTime(final Activity activity, final Record record, final Button button, final Calendar c) {
		new TimePickerDialog(activity, new TimePickerDialog.OnTimeSetListener() {

			@Override
			public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
				c.set(Calendar.HOUR_OF_DAY, hourOfDay);
				c.set(Calendar.MINUTE, minute);
				// Seconds are zeroed so that a picked time is stored to the minute.
				c.set(Calendar.SECOND, 0);
				set(activity, record, button, c);
			}
		}, c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), DateFormat.is24HourFormat(activity)).show();
	}

	private void set(Activity activity, Record record, Button button, Calendar c) {
		record.setString(this, Util.calendarToString(c));
		button.setText(toString(activity, record));
	}

	@Override
	public View createReadonlyView(Activity activity, Record record) {
		return TextField.readonlyView(activity, this, toString(activity, record));
	}

	/**
	 * The part of the value that the field picks, e.g. "2012-03-04 05:06" for a date and time.
	 */
	@Override
	public String toString(Context context, Record record) {
		Calendar c = record.getCalendar(this, null);
		if (c == null)
			return "";
		// FIELD_TYPE_DATE gives e.g. "2012-03-04", FIELD_TYPE_TIME "05:06", and any other type
		// "2012-03-04 05:06"; Locale.US keeps ASCII digits whatever the device language.
		String format = fieldTypeId == Consts.FIELD_TYPE_DATE ? "yyyy-MM-dd" : fieldTypeId == Consts.FIELD_TYPE_TIME ? "HH:mm" : "yyyy-MM-dd HH:mm";
		return new SimpleDateFormat(format, Locale.US).format(c.getTime());
	}

}
