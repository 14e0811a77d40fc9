/*
 * Tests the tabbed collection screen. open builds it for a collection's local id and returns the
 * controller so a test can drive its lifecycle later, and tabTitles joins every tab indicator's
 * title with " | ". The first test checks the sample counts in the titles, that a form result
 * handed to the tabs refreshes the list tab, and that a sync rebuilds the tabs. The second test
 * edits the collection in its tab, opens the plots list, sees a new plot counted after a restart,
 * and deletes only that collection.
 */
package com.talsarex.android.majorforms.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabWidget;
import android.widget.TextView;

import com.talsarex.android.majorforms.db.LocalDatabase;
import com.talsarex.android.majorforms.field.StructField;
import com.talsarex.android.majorforms.record.FieldValue;
import com.talsarex.android.majorforms.record.Record;
import com.talsarex.android.majorforms.sync.SyncService;
import com.talsarex.android.majorforms.util.Util;
import com.talsarex.android.majorforms_1026.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

import standin.Host;

public class CollectionTabsActivityTest extends FormTest
{
	private static ActivityController<CollectionTabsActivity> open(Record collection)
	{
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CollectionTabsActivity.class);
		Util.putLocalIdExtra(intent, "collection_local_id", collection.localId);
		// setup creates, starts and resumes the screen, so its tabs can be read right away.
		return Robolectric.buildActivity(CollectionTabsActivity.class, intent).setup();
	}

	private static String tabTitles(CollectionTabsActivity tabs)
	{
		TabWidget widget = (TabWidget) tabs.findViewById(android.R.id.tabs);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < widget.getChildCount(); i++)
			sb.append(i > 0 ? " | " : "").append(((TextView) widget.getChildAt(i).findViewById(R.id.title)).getText());
		return sb.toString();
	}

	@Test
	public void tabsCountSamplesPassResultsOnAndFollowSyncs() throws Exception
	{
		LocalDatabase db = dbWithFormStruct();
		Record collection = newCollection(db);
		newSample(db, collection, null, 201, "Oak");
		// A plot is a sample whose parent is the value of struct field 104, created if missing; it
		// counts under "Plots" while the top-level sample counts under "Finds".
		newSample(db, collection, ((StructField) collection.recordStruct.getField(104)).getOrCreateFieldValue(collection).fieldValueId, 301, "North");
		CollectionTabsActivity tabs = open(collection).get();
		assertEquals("Finds (1) | Site | Plots (1)", tabTitles(tabs));

		// The current tab is the sample list, whose new-sample button starts the form.
		Activity list = tabs.getLocalActivityManager().getCurrentActivity();
		list.findViewById(R.id.newSampleButton).performClick();
		Intent form = shadowOf(list).getNextStartedActivity();
		// A sample saved while the form is away; handing RESULT_OK for the form's intent to the
		// tabs makes the list reload, giving 2 rows.
		newSample(db, collection, null, 201, "Elm");
		shadowOf(tabs).receiveResult(form, Activity.RESULT_OK, null);
		assertEquals(2, ((ListView) list.findViewById(R.id.sampleList)).getAdapter().getCount());

		// The served structure is newer than the test's: the sync brings it, and the tabs are rebuilt.
		RuntimeEnvironment.getApplication().startService(new Intent(RuntimeEnvironment.getApplication(), SyncService.class));
		// Runs the SyncService started above; the titles change asynchronously, hence the wait.
		Host.runStartedServices();
		Host.waitFor(() -> tabTitles(tabs).startsWith("Finds (2)"), 10000);
	}

	@Test
	public void collectionTabSavesOpensPlotsAndDeletesOnlyItsCollection() throws Exception
	{
		LocalDatabase db = dbWithFormStruct();
		// A second collection exists so that the delete can be shown to leave it in place.
		Record other = newCollection(db);
		Record collection = newCollection(db);
		ActivityController<CollectionTabsActivity> c = open(collection);
		CollectionTabsActivity tabs = c.get();
		TabWidget widget = (TabWidget) tabs.findViewById(android.R.id.tabs);
		// Tab 1 is the collection's edit form; switching back to tab 0 saves the typed site name,
		// which the cached collection then shows.
		widget.getChildAt(1).performClick();
		Activity edit = tabs.getLocalActivityManager().getCurrentActivity();
		((EditText) field(edit.findViewById(R.id.form), "Site name").findViewById(R.id.editText)).setText("Hill");
		widget.getChildAt(0).performClick();
		assertEquals("Hill", db.getCachedCollection(collection.localId).toString(tabs));

		widget.getChildAt(1).performClick();
		edit = tabs.getLocalActivityManager().getCurrentActivity();
		// The plots button, still counting none, opens the sample list with the plots field value
		// as parent.
		text(edit.findViewById(R.id.form), "Plots (0)").performClick();
		Intent plots = shadowOf(edit).getNextStartedActivity();
		assertEquals(SampleListActivity.class.getName(), plots.getComponent().getClassName());
		FieldValue plotsValue = db.getCachedCollection(collection.localId).getValue(collection.recordStruct.getField(104), false);
		assertEquals(plotsValue.localId, Util.getLocalIdExtra(plots, "parent_local_id"));
		// a plot added in the list that the button opened is counted when the tabs come back
		newSample(db, collection, plotsValue.fieldValueId, 301, "North");
		// A full stop and restart of the tabs keeps the same edit tab current and refreshes its
		// plot count.
		c.pause().stop().restart().start().resume();
		assertEquals(edit, tabs.getLocalActivityManager().getCurrentActivity());
		assertTrue(text(edit.findViewById(R.id.form), "Plots (1)") != null);

		shadowOf(edit).clickMenuItem(R.string.delete_collection);
		// Confirming in the dialog and idling the looper runs the deletion and the tab's finish.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// On a device a tab's finish closes the tabs (Activity.finishFromChild); Robolectric's
		// finish stops at the tab.
		assertTrue(edit.isFinishing());
		assertEquals(Arrays.asList(other.localId), db.getCollectionIds());
	}
}
