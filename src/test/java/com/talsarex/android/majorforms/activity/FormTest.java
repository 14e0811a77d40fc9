package com.talsarex.android.majorforms.activity;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talsarex.android.majorforms.AppTest;
import com.talsarex.android.majorforms.db.LocalDatabase;
import com.talsarex.android.majorforms.record.Record;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Arrays;
import java.util.List;

import standin.AppServer;

/**
 * Base of the form tests: the demo structure without the field types that other screens' work
 * brings (media), so that every form opens.
 */
public abstract class FormTest extends AppTest
{
	private static final List<Integer> OTHER_TYPES = Arrays.asList(40, 41, 42, 43, 44, 45, 46, 47, 58);

	protected static LocalDatabase dbWithFormStruct() throws Exception
	{
		LocalDatabase db = dbWithStruct();
		JSONObject struct = AppServer.readJson("struct.json");
		JSONArray fields = struct.getJSONArray("app_field");
		for (int i = fields.length() - 1; i >= 0; i--)
			if (OTHER_TYPES.contains(fields.getJSONObject(i).getInt("field_type_id")))
				fields.remove(i);
		struct.put("struct_version", "forms");
		db.applyStruct(struct);
		return db;
	}

	/** The text view (or button) showing the text, or null. */
	protected static TextView text(View v, String text)
	{
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString()))
			return (TextView) v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
		{
			TextView found = text(((ViewGroup) v).getChildAt(i), text);
			if (found != null)
				return found;
		}
		return null;
	}

	/** The view of the form field with the given title. */
	protected static View field(View form, String title)
	{
		return (View) text(form, title).getParent();
	}

	protected static Record newCollection(LocalDatabase db)
	{
		Record collection = db.getCollectionRecordStruct().newRecord();
		collection.save();
		return collection;
	}

	/** A saved sample of the collection with the given texts by app field id, in pairs. */
	protected static Record newSample(LocalDatabase db, Record collection, Long parent, Object... idsAndTexts)
	{
		Record sample = db.getSampleRecordStruct(parent == null ? null : 10).newRecord();
		sample.collectionId = collection.localId;
		sample.parentFieldValueId = parent;
		for (int i = 0; i < idsAndTexts.length; i += 2)
			sample.setString(sample.recordStruct.getField((Integer) idsAndTexts[i]), (String) idsAndTexts[i + 1]);
		sample.save();
		return sample;
	}
}
