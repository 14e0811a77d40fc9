/*
 * Shows fixed text on the form and holds no value: both the writable and the read-only form pass
 * the field and its help to TextField.readonlyView, so a label never writes to the record.
 */
package com.talsarex.android.majorforms.field;

import android.app.Activity;
import android.view.View;

import com.talsarex.android.majorforms.record.Record;

/**
 * A text on the form, with no value: the field's name over its help.
 */
public class LabelField extends AppField {

	public LabelField(AppFieldGroup parent, int appFieldId, Integer enumId, String name, String help,
			int fieldTypeId, int reqlevel, boolean autofill, Integer subAppStructId, Integer contactFieldId) {
		super(parent, appFieldId, enumId, name, help, fieldTypeId, reqlevel, autofill, null, subAppStructId, contactFieldId);
	}

	@Override
	public View createWritableView(final Activity activity, Record record) {
		return createReadonlyView(activity, record);
	}

	@Override
	public View createReadonlyView(Activity activity, Record record) {
		return TextField.readonlyView(activity, this, help);
	}

}
