/*
 * Builds an EditText for a field whose value is text, choosing the keyboard from fieldTypeId,
 * loading the record's string and writing each edit back as a string or as null. The layout and
 * editor of the last writable view built are kept in ll and editText.
 * setTextWatcherThatSavesToRecord reads editText, so it must run after editText is assigned.
 * readonlyView and AfterTextChanged are shared with the other field classes.
 */
package com.talsarex.android.majorforms.field;

import android.app.Activity;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talsarex.android.majorforms.Consts;
import com.talsarex.android.majorforms.activity.MainActivity;
import com.talsarex.android.majorforms.record.Record;
import com.talsarex.android.majorforms_1026.R;

/**
 * Plain text field of types 1 (whole number), 5 (decimal number), 10 (line) and 11 (text); the
 * value is the text in every case.
 */
public class TextField extends AppField {
	protected LinearLayout ll;
	protected EditText editText;

	public TextField(AppFieldGroup parent, int appFieldId, Integer enumId, String name, String help,
			int fieldTypeId, int reqlevel, boolean autofill, Integer subAppStructId, Integer contactFieldId) {
		super(parent, appFieldId, enumId, name, help, fieldTypeId, reqlevel, autofill, null, subAppStructId, contactFieldId);
	}

	@Override
	public View createWritableView(final Activity activity, final Record record) {
		ll = (LinearLayout) activity.getLayoutInflater().inflate(R.layout.field_text, null);
		setTitle(ll);

		editText = (EditText) ll.findViewById(R.id.editText);
		editText.setTypeface(MainActivity.font);
		// The plain line type matches none of these branches and keeps the layout's own input
		// type. The number types change only the keyboard; the value is still stored as text.
		if (fieldTypeId == Consts.FIELD_TYPE_LONG)
			editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
		else if (fieldTypeId == Consts.FIELD_TYPE_DOUBLE)
			editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL);
		else if (fieldTypeId == Consts.FIELD_TYPE_LARGE_TEXT)
			editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
		// Optional fields show the optional text in brackets as a hint while they are empty.
		if (reqlevel == Consts.REQLEVEL_OPTIONAL)
			editText.setHint("(" + activity.getString(R.string.optional) + ")");

		// The text is loaded before the watcher is added, so filling the editor does not write
		// back to the record.
		setTextViewFromRecord(editText, record);
		setTextWatcherThatSavesToRecord(record);
		return ll;
	}

	@Override
	public View createReadonlyView(Activity activity, Record record) {
		return readonlyView(activity, this, record.getString(this, ""));
	}

	/**
	 * The read-only form that most fields share: the field's name over a text.
	 */
	static View readonlyView(Activity activity, AppField field, CharSequence text) {
		LinearLayout ll = (LinearLayout) activity.getLayoutInflater().inflate(R.layout.field_read_only_text, null);
		field.setTitle(ll);
		TextView tv = (TextView) ll.findViewById(R.id.text);
		tv.setTypeface(MainActivity.font);
		tv.setText(text);
		return ll;
	}

	protected void setTextViewFromRecord(TextView textView, Record record) {
		// An unset field shows an empty text.
		textView.setText(record.getString(this, ""));
	}

	/**
	 * Every edit of editText is written to the record; an emptied text leaves the field unset.
	 */
	protected void setTextWatcherThatSavesToRecord(final Record record) {
		editText.addTextChangedListener(new AfterTextChanged() {

			@Override
			public void afterTextChanged(Editable s) {
				record.setString(TextField.this, s.length() == 0 ? null : s.toString());
			}
		});
	}

	/**
	 * A TextWatcher that only acts after a change.
	 */
	abstract static class AfterTextChanged implements TextWatcher {

		/**
		 * The before-change and on-change callbacks do nothing, so subclasses supply only
		 * afterTextChanged.
		 */
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}
	}

}
