package com.talsarex.android.majorforms.field;

import android.app.Activity;
import android.view.View;

import com.talsarex.android.majorforms.record.Record;

public class StrikeAndDipField extends AppField {

	public StrikeAndDipField(AppFieldGroup parent, int appFieldId, Integer enumId, String name, String help,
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

	public static class Value {
		public PlaneType planeType;
		public double strikeAzimuth;
		public double dipAngle;

		public static Value fromDbString(String dbString) {
			throw new UnsupportedOperationException("missing");
		}

		public int getDrawableId() {
			throw new UnsupportedOperationException("missing");
		}

		public boolean isHorizontal() {
			throw new UnsupportedOperationException("missing");
		}
	}

	public static class PlaneType {
		public boolean showDipAngle;
	}

}
