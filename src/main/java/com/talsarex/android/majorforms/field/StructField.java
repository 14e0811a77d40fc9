package com.talsarex.android.majorforms.field;

import android.app.Activity;
import android.view.View;

import com.talsarex.android.majorforms.record.FieldValue;
import com.talsarex.android.majorforms.record.Record;

public class StructField extends AppField {

	public StructField(AppFieldGroup parent, int appFieldId, Integer enumId, String name, String help,
			int fieldTypeId, int reqlevel, boolean autofill, Integer measurementId, Integer subAppStructId, Integer contactFieldId) {
		super(parent, appFieldId, enumId, name, help, fieldTypeId, reqlevel, autofill, measurementId, subAppStructId, contactFieldId);
	}

	@Override
	public View createWritableView(final Activity activity, Record record) {
		throw new UnsupportedOperationException("missing");
	}

	@Override
	public View createReadonlyView(Activity activity, Record record) {
		throw new UnsupportedOperationException("missing");
	}

	public FieldValue getOrCreateFieldValue(Record record) {
		throw new UnsupportedOperationException("missing");
	}

}
