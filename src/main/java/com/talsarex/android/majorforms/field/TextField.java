package com.talsarex.android.majorforms.field;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talsarex.android.majorforms.record.Record;

public class TextField extends AppField {
	protected LinearLayout ll;
	protected EditText editText;

	public TextField(AppFieldGroup parent, int appFieldId, Integer enumId, String name, String help,
			int fieldTypeId, int reqlevel, boolean autofill, Integer subAppStructId, Integer contactFieldId) {
		super(parent, appFieldId, enumId, name, help, fieldTypeId, reqlevel, autofill, null, subAppStructId, contactFieldId);
	}

	@Override
	public View createWritableView(final Activity activity, final Record record) {
		throw new UnsupportedOperationException("missing");
	}

	@Override
	public View createReadonlyView(Activity activity, Record record) {
		throw new UnsupportedOperationException("missing");
	}

	protected void setTextViewFromRecord(TextView textView, Record record) {
		throw new UnsupportedOperationException("missing");
	}

	protected void setTextWatcherThatSavesToRecord(Record record) {
		throw new UnsupportedOperationException("missing");
	}

}
