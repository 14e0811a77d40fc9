package com.talsarex.android.majorforms.activity;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talsarex.android.majorforms.AppTest;
import com.talsarex.android.majorforms.db.LocalDatabase;
import com.talsarex.android.majorforms.record.LocalId;
import com.talsarex.android.majorforms.record.Record;
import com.talsarex.android.majorforms.util.Util;
import com.talsarex.android.majorforms_1026.R;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.AppServer;

/**
 * Base of the form tests: the demo structure, under a version of its own so that a sync brings the
 * server's anew.
 */
public abstract class FormTest extends AppTest
{
	/**
	 * Subclasses set db and collection before openForm, which reads collection.localId; c and form
	 * stay null until openForm runs.
	 */
	protected LocalDatabase db;
	protected Record collection;
	protected ActivityController<SampleActivity> c;
	protected View form;

	/** Opens the form of a new sample of the collection, under the struct field value parent if given. */
	protected void openForm(LocalId parent)
	{
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SampleActivity.class);
		Util.putLocalIdExtra(intent, "collection_local_id", collection.localId);
		Util.putLocalIdExtra(intent, "parent_local_id", parent);
		// setup() runs create, start and resume, so the form view exists by the time it is looked
		// up.
		c = Robolectric.buildActivity(SampleActivity.class, intent).setup();
		form = c.get().findViewById(R.id.form);
	}

	/** Leaves the form, which saves it, and loads the saved sample. */
	protected Record leave(LocalId parent)
	{
		// Pausing is what saves the form, so without it the database holds no sample. getAt(0)
		// takes the first sample under parent, so the collection should hold only this one there.
		c.pause();
		return db.getSamplesForCollection(collection.localId, parent).getAt(0);
	}

	protected static LocalDatabase dbWithFormStruct() throws Exception
	{
		// The version is set to "forms" so that it differs from the server's; a sync then replaces
		// this structure with the server's.
		LocalDatabase db = dbWithStruct();
		JSONObject struct = AppServer.readJson("struct.json");
		struct.put("struct_version", "forms");
		db.applyStruct(struct);
		return db;
	}

	/** The text view (or button) showing the text, or null. */
	protected static TextView text(View v, String text)
	{
		// Depth first, in child order, so the first match wins; text must not be null.
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString()))
			return (TextView) v;
		// The instanceof test is part of the loop condition, so a view that is not a group is
		// never cast.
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
		// This expects the title's text view to be a direct child of the field view. It throws
		// NullPointerException if no view shows the title.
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
		// Whether the sample has a parent decides which struct it gets: 10 with a parent, null
		// without.
		Record sample = db.getSampleRecordStruct(parent == null ? null : 10).newRecord();
		sample.collectionId = collection.localId;
		sample.parentFieldValueId = parent;
		// The arguments alternate Integer id and String text. An odd count throws
		// ArrayIndexOutOfBoundsException; for example (201, "Oak") sets a single field.
		for (int i = 0; i < idsAndTexts.length; i += 2)
			sample.setString(sample.recordStruct.getField((Integer) idsAndTexts[i]), (String) idsAndTexts[i + 1]);
		sample.save();
		return sample;
	}
}
