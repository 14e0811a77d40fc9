package com.talsarex.android.majorforms.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talsarex.android.majorforms.field.AppField;
import com.talsarex.android.majorforms.field.AppFieldGroup;
import com.talsarex.android.majorforms.field.CustomField;
import com.talsarex.android.majorforms.field.RecordStruct;
import com.talsarex.android.majorforms.record.LocalId;
import com.talsarex.android.majorforms.record.Record;
import com.talsarex.android.majorforms.util.ContactInfo;
import com.talsarex.android.majorforms.util.Util;
import com.talsarex.android.majorforms_1026.R;

/**
 * The form of one sample: its groups of fields as their writable views, then the custom field
 * block. Without "sample_local_id" it makes a new sample of "collection_local_id", a sub-sample
 * when "parent_local_id" names a struct field value. The record is saved whenever the form is left.
 */
public class SampleActivity extends Activity {
	/**
	 * Request code of the contact pick; the results of the fields come back under their app field
	 * id.
	 */
	private static final int REQUEST_CONTACT = 0;
	protected Record record;
	private LinearLayout form;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MainActivity.initGlobals(this);
		setContentView(R.layout.activity_form);
		form = (LinearLayout) findViewById(R.id.form);
		// The record is loaded before showForm, which reads its struct. Subclasses pick a
		// different record by overriding loadRecord.
		record = loadRecord();
		showForm();
	}

	protected Record loadRecord() {
		LocalId parentId = Util.getLocalIdExtra(getIntent(), "parent_local_id");
		LocalId sampleId = Util.getLocalIdExtra(getIntent(), "sample_local_id");
		RecordStruct rs = MainActivity.getDb().getSubSampleRecordStruct(parentId);
		if (sampleId != null)
			return rs.loadRecordFromDb(sampleId);
		Record r = rs.newRecord();
		r.collectionId = Util.getLocalIdExtra(getIntent(), "collection_local_id");
		// The parent value's local number is stored as the link; it is null for a top-level
		// sample.
		r.parentFieldValueId = parentId == null ? null : parentId.id;
		r.autoFill();
		return r;
	}

	protected void showForm() {
		// Cleared first, because onRestart and a contact result build the form again.
		form.removeAllViews();
		for (final AppFieldGroup group : record.recordStruct.groups) {
			TextView title = new TextView(this);
			title.setText(group.name);
			title.setTypeface(MainActivity.font, Typeface.BOLD);
			title.setTextAppearance(this, android.R.style.TextAppearance_Large);
			form.addView(title);
			boolean contactFields = false;
			// The fill button appears once per group, and only when some field of the group maps
			// to a contact field.
			for (AppField f : group.fields)
				contactFields |= f.contactFieldId != null;
			if (contactFields) {
				Button fill = new Button(this);
				fill.setText(R.string.fill_from_contact);
				fill.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Kept in a static, as this activity may be gone when the contact comes.
						ContactInfo.lastRequestGroup = group;
						startActivityForResult(new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI), REQUEST_CONTACT);
					}
				});
				form.addView(fill);
			}
			for (AppField f : group.fields) {
				View v = f.createWritableView(this, record);
				// A field type without a form, as NotImplementedField, gives no view.
				if (v != null)
					form.addView(v);
			}
		}
		// The custom field block always comes after all groups.
		form.addView(new CustomField().getCustomFieldView(this, record));
	}

	/**
	 * Struct fields show the count of their sub-samples, which may have changed while another
	 * activity was in front.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		// A null record, as after deleting a collection, has no form to rebuild.
		if (record != null)
			showForm();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// With a null record nothing is saved, so a deleted record is not written back.
		if (record != null)
			record.save();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, R.string.publish_as_article, 0, R.string.publish_as_article);
		return true;
	}

	/**
	 * "Publish as article": the article is made from the saved sample, so a new one is saved here
	 * first to have an id.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() != R.string.publish_as_article)
			return super.onOptionsItemSelected(item);
		record.save();
		Intent intent = new Intent(this, ArticleEditActivity.class);
		Util.putLocalIdExtra(intent, "collection_local_id", record.collectionId);
		// The stored number is wrapped back into a LocalId; null stays null.
		Util.putLocalIdExtra(intent, "parent_local_id", record.parentFieldValueId == null ? null : new LocalId(record.parentFieldValueId));
		Util.putLocalIdExtra(intent, "sample_local_id", record.localId);
		startActivity(intent);
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		handleResult(requestCode, resultCode, data);
	}

	/**
	 * A picked contact fills the group that asked for it; any other result goes to the field whose
	 * app field id is the request code. Cancelled results bring nothing.
	 */
	public void handleResult(int requestCode, int resultCode, Intent data) {
		if (resultCode != RESULT_OK)
			return;
		if (requestCode == REQUEST_CONTACT) {
			new ContactInfo(data.getData(), this).fillRecord(record, ContactInfo.lastRequestGroup);
			// The form is rebuilt so that the values filled from the contact appear.
			showForm();
		} else {
			// Fields ask with their app field id as the request code; a code with no matching
			// field is ignored.
			AppField f = record.recordStruct.getField(requestCode);
			if (f != null)
				f.onActivityResult(this, record, data);
		}
	}
}
