/*
 * Stands for a field type that has no view: both view methods return null, so no widget is built
 * for such a field.
 */
package com.talsarex.android.majorforms.field;

import android.app.Activity;
import android.view.View;

import com.talsarex.android.majorforms.record.Record;

public class NotImplementedField extends AppField {

	public NotImplementedField(AppFieldGroup parent, int id, Integer appEnumId, String name, String help,
			int type_id, int reqlevel, boolean autofill, Integer subAppStructId, Integer contactFieldId) {
		super(parent, id, appEnumId, name, help, type_id, reqlevel, autofill, null, subAppStructId, contactFieldId);
	}

	@Override
	public View createWritableView(Activity activity, Record r) {
		return null;
	}

	@Override
	public View createReadonlyView(Activity activity, Record r) {
		return null;
	}

}
