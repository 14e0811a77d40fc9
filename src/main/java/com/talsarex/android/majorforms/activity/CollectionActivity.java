package com.talsarex.android.majorforms.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.Menu;
import android.view.MenuItem;

import com.talsarex.android.majorforms.record.Record;
import com.talsarex.android.majorforms.util.Util;
import com.talsarex.android.majorforms_1026.R;

/**
 * The form of the collection "collection_local_id", built as the sample form is, with "Delete
 * collection" in its menu. Runs as a tab of CollectionTabsActivity or alone.
 */
public class CollectionActivity extends SampleActivity {

	@Override
	protected Record loadRecord() {
		return MainActivity.getDb().getCachedCollection(Util.getLocalIdExtra(getIntent(), "collection_local_id"));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The sample form's menu is not added, so "Publish as article" is not offered for a
		// collection.
		menu.add(0, R.string.delete_collection, 0, R.string.delete_collection);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every other item goes to the sample form's handling; this item's id is its title's
		// string id.
		if (item.getItemId() != R.string.delete_collection)
			return super.onOptionsItemSelected(item);
		new AlertDialog.Builder(this).setMessage(R.string.delete_collection_question)
				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The collection is deleted at once on Yes; No only closes the dialog.
						record.delete();
						// Nothing is left to save. Inside the tabs, a child's finish closes them too.
						record = null;
						finish();
					}
				}).setNegativeButton(R.string.no, null).show();
		return true;
	}
}
