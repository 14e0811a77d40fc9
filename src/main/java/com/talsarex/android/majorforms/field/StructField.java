/*
 * Shows a button with the field's name and its number of sub-samples, and a click opens the
 * sub-sample list for this record. The list is keyed by the record's collection and by the local
 * id of the field's value, which getOrCreateFieldValue makes and, if new, saves first. count asks
 * the database using the same collection and the value's fieldValueId.
 */
package com.talsarex.android.majorforms.field;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.talsarex.android.majorforms.Consts;
import com.talsarex.android.majorforms.activity.MainActivity;
import com.talsarex.android.majorforms.activity.SampleListActivity;
import com.talsarex.android.majorforms.record.FieldValue;
import com.talsarex.android.majorforms.record.LocalId;
import com.talsarex.android.majorforms.record.Record;
import com.talsarex.android.majorforms.util.Util;
import com.talsarex.android.majorforms_1026.R;

/**
 * A table of sub-samples: the field's one value is the parent of the sub-samples, which have the
 * field's sub structure.
 */
public class StructField extends AppField {

	public StructField(AppFieldGroup parent, int appFieldId, Integer enumId, String name, String help,
			int fieldTypeId, int reqlevel, boolean autofill, Integer measurementId, Integer subAppStructId, Integer contactFieldId) {
		super(parent, appFieldId, enumId, name, help, fieldTypeId, reqlevel, autofill, measurementId, subAppStructId, contactFieldId);
	}

	@Override
	public View createWritableView(final Activity activity, final Record record) {
		LinearLayout ll = (LinearLayout) activity.getLayoutInflater().inflate(R.layout.field_multiselect, null);
		setTitle(ll);
		Button button = (Button) ll.findViewById(R.id.button);
		button.setTypeface(MainActivity.font);
		// For example, a field named Trees with three sub-samples reads "Trees (3)". The count is
		// taken only when the view is built.
		button.setText(name + " (" + count(record) + ")");
		button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(activity, SampleListActivity.class);
				Util.putLocalIdExtra(intent, "collection_local_id", collectionId(record));
				// Called on click rather than when the view is built, so a value is made and the
				// record saved only when the list is actually opened.
				Util.putLocalIdExtra(intent, "parent_local_id", getOrCreateFieldValue(record).localId);
				activity.startActivity(intent);
			}
		});
		return ll;
	}

	@Override
	public View createReadonlyView(Activity activity, Record record) {
		return TextField.readonlyView(activity, this, String.valueOf(count(record)));
	}

	/**
	 * The field's value; a new one is saved with the record at once, so that it has the local id
	 * that its sub-samples refer to.
	 */
	public FieldValue getOrCreateFieldValue(Record record) {
		FieldValue v = record.getValue(this, true);
		if (v.localId == null)
			record.save();
		return v;
	}

	private long count(Record record) {
		FieldValue v = record.getValue(this, false);
		// Returns zero, without asking the database, when the field has no value or the value has
		// no fieldValueId yet.
		return v == null || v.fieldValueId == null ? 0 : MainActivity.getDb().getSampleCount(collectionId(record), v.fieldValueId);
	}

	private static LocalId collectionId(Record record) {
		// A record that is itself a collection is its own collection; any other record belongs to
		// record.collectionId.
		return record.recordStruct.fieldKindId == Consts.FIELD_KIND_COLLECTION ? record.localId : record.collectionId;
	}

}
