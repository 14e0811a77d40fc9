package com.talsarex.android.majorforms.field;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.view.View;

import com.talsarex.android.majorforms.record.Record;

public class GpsField extends AppField {

	public GpsField(AppFieldGroup parent, int appFieldId, Integer enumId, String name, String help,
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

	public static String locationToDbStringJSON(Location location) {
		throw new UnsupportedOperationException("missing");
	}

	public static Location dbStringToLocation(String dbString) {
		throw new UnsupportedOperationException("missing");
	}

	public static String locationToShortUserString(Context context, Location location) {
		throw new UnsupportedOperationException("missing");
	}

}
