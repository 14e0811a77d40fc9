/*
 * Shows and edits a field whose stored string is html. The writable view loads that html into an
 * EditText through Html.fromHtml and writes every edit back through Html.toHtml, so the styles
 * survive the round trip. The read-only view and toString render the same html without saving
 * anything. The title layout and the read-only layout come from AppField and TextField.
 */
package com.talsarex.android.majorforms.field;

import android.app.Activity;
import android.content.Context;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.talsarex.android.majorforms.activity.MainActivity;
import com.talsarex.android.majorforms.record.Record;
import com.talsarex.android.majorforms_1026.R;

/**
 * A text kept as html: shown with its styles, and an edit is written back as html.
 */
public class RichTextField extends AppField {

	public RichTextField(AppFieldGroup parent, int appFieldId, Integer enumId, String name, String help,
			int fieldTypeId, int reqlevel, boolean autofill, Integer subAppStructId, Integer contactFieldId) {
		super(parent, appFieldId, enumId, name, help, fieldTypeId, reqlevel, autofill, null, subAppStructId, contactFieldId);
	}

	@Override
	public View createWritableView(final Activity activity, final Record record) {
		LinearLayout ll = (LinearLayout) activity.getLayoutInflater().inflate(R.layout.field_text, null);
		setTitle(ll);
		EditText editText = (EditText) ll.findViewById(R.id.editText);
		editText.setTypeface(MainActivity.font);
		editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
		// The text is set before the watcher is added, so loading the stored html does not write
		// it straight back to the record.
		editText.setText(Html.fromHtml(record.getString(this, "")));
		editText.addTextChangedListener(new TextField.AfterTextChanged() {

			@Override
			public void afterTextChanged(Editable s) {
				// An emptied editor stores null rather than the html of an empty text, which
				// leaves the field unset.
				record.setString(RichTextField.this, s.length() == 0 ? null : Html.toHtml(s));
			}
		});
		return ll;
	}

	@Override
	public View createReadonlyView(Activity activity, Record record) {
		return TextField.readonlyView(activity, this, Html.fromHtml(record.getString(this, "")));
	}

	/**
	 * The text without its html.
	 */
	@Override
	public String toString(Context context, Record record) {
		// Trimmed so that whitespace and line breaks left at either end by the html conversion do
		// not show.
		return Html.fromHtml(record.getString(this, "")).toString().trim();
	}

}
