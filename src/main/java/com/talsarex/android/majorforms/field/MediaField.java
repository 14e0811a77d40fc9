package com.talsarex.android.majorforms.field;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.talsarex.android.majorforms.record.Record;

import java.util.List;

public class MediaField extends AppField {

	public MediaField(AppFieldGroup parent, int appFieldId, Integer enumId, String name, String help,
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

	public static void onViewMedia(MediaFieldData mediaFieldData, Activity activity) {
		throw new UnsupportedOperationException("missing");
	}

	public static class SampleImagesAdapter extends BaseAdapter {

		public SampleImagesAdapter(Context context, List<MediaFieldData> mediaFields, boolean writable) {
			throw new UnsupportedOperationException("missing");
		}

		@Override
		public int getCount() {
			throw new UnsupportedOperationException("missing");
		}

		@Override
		public Object getItem(int position) {
			throw new UnsupportedOperationException("missing");
		}

		@Override
		public long getItemId(int position) {
			throw new UnsupportedOperationException("missing");
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			throw new UnsupportedOperationException("missing");
		}
	}

}
