/*
 * Offers three faces as radio buttons and stores the chosen face's text as the field's string. The
 * read-only view shows the stored text as it is.
 */
package com.talsarex.android.majorforms.field;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.talsarex.android.majorforms.record.Record;
import com.talsarex.android.majorforms_1026.R;

/**
 * One of a few faces; the value is the face's text.
 */
public class SmileyField extends AppField {
	private static final String[] FACES = {":-(", ":-|", ":-)"};

	public SmileyField(AppFieldGroup parent, int appFieldId, Integer enumId, String name, String help,
			int fieldTypeId, int reqlevel, boolean autofill, Integer subAppStructId, Integer contactFieldId) {
		super(parent, appFieldId, enumId, name, help, fieldTypeId, reqlevel, autofill, null, subAppStructId, contactFieldId);
	}

	@Override
	public View createWritableView(final Activity activity, final Record record) {
		LinearLayout ll = (LinearLayout) activity.getLayoutInflater().inflate(R.layout.field_smiley, null);
		setTitle(ll);
		RadioGroup faces = (RadioGroup) ll.findViewById(R.id.faces);
		for (String face : FACES) {
			RadioButton rb = new RadioButton(activity);
			rb.setText(face);
			faces.addView(rb);
			// A button is checked only when the stored text equals its face, so a null or unknown
			// value leaves every button unchecked. The listener is added after the loop, so this
			// initial checking does not write to the record.
			rb.setChecked(face.equals(record.getString(this, null)));
		}
		faces.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				RadioButton rb = (RadioButton) group.findViewById(checkedId);
				// When the group is cleared, the reported id finds no button, and only a checked
				// button is written, so the field is never cleared from here.
				if (rb != null && rb.isChecked())
					record.setString(SmileyField.this, rb.getText().toString());
			}
		});
		return ll;
	}

	@Override
	public View createReadonlyView(Activity activity, Record record) {
		return TextField.readonlyView(activity, this, record.getString(this, ""));
	}

}
