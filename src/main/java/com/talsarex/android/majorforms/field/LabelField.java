package com.talsarex.android.majorforms.field;

import android.app.Activity;
import android.view.View;

import com.talsarex.android.majorforms.record.Record;

public class LabelField extends AppField {

	public LabelField(AppFieldGroup parent, int appFieldId, Integer enumId, String name, String help,
			int fieldTypeId, int reqlevel, boolean autofill, Integer subAppStructId, Integer contactFieldId) {
		super(parent, appFieldId, enumId, name, help, fieldTypeId, reqlevel, autofill, null, subAppStructId, contactFieldId);
	}

	@Override
	public View createWritableView(final Activity activity, Record record) {
		throw new UnsupportedOperationException("missing");
	}

	@Override
	public View createReadonlyView(Activity activity, Record record) {
		throw new UnsupportedOperationException("missing");
	}

}
