/*
 * Reuses SelectionField's spinner, but lists the user's chat groups read from the database instead
 * of enum values, and stores the group's id as the long value. toString reads the groups again and
 * looks up the name that belongs to the stored id.
 */
package com.talsarex.android.majorforms.field;

import android.app.Activity;
import android.content.Context;
import android.widget.ArrayAdapter;

import com.talsarex.android.majorforms.EnumValue;
import com.talsarex.android.majorforms.activity.MainActivity;
import com.talsarex.android.majorforms.chat.ChatGroup;
import com.talsarex.android.majorforms.record.FieldValue;
import com.talsarex.android.majorforms.record.Record;
import com.talsarex.android.majorforms_1026.R;

/**
 * One of the user's share groups; the value is the group's id.
 */
public class ShareGroupField extends SelectionField {

	public ShareGroupField(AppFieldGroup parent, int appFieldId, Integer enumId, String name, String help,
			int fieldTypeId, int reqlevel, boolean autofill, Integer subAppStructId, Integer contactFieldId) {
		super(parent, appFieldId, enumId, name, help, fieldTypeId, reqlevel, autofill, subAppStructId, contactFieldId);
	}

	@Override
	protected void fillAdapter(Activity activity, ArrayAdapter<EnumValue> adapter) {
		// The entry has a null id, so choosing it leaves the field unset, as in SelectionField.
		adapter.add(new EnumValue(null, activity.getString(R.string.please_select)));
		for (ChatGroup g : ChatGroup.getMyGroupsFromDb(MainActivity.getDb()))
			adapter.add(new EnumValue((long) g.id, g.name));
	}

	@Override
	public String toString(Context context, Record record) {
		FieldValue v = record.getValue(this, false);
		if (v != null && v.getLong() != null)
			for (ChatGroup g : ChatGroup.getMyGroupsFromDb(MainActivity.getDb()))
				if (g.id == v.getLong())
					return g.name;
		// Empty when the field is unset or when the stored id matches none of the groups now read
		// from the database.
		return "";
	}

}
