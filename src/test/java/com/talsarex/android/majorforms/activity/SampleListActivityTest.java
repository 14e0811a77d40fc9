/*
 * Tests the sample list screen of one collection with Robolectric. It builds a database holding
 * two samples, launches SampleListActivity with the collection's local id as an extra, and reads
 * row texts straight from the list adapter. It then clicks a row, the new-sample button and two
 * menu items, and checks each started intent's target and extras. It also checks that the
 * display-settings dialog writes a config flag that changes what the rows show, using the FormTest
 * helpers to build the data.
 */
package com.talsarex.android.majorforms.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.talsarex.android.majorforms.db.LocalDatabase;
import com.talsarex.android.majorforms.record.Record;
import com.talsarex.android.majorforms.util.Util;
import com.talsarex.android.majorforms_1026.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class SampleListActivityTest extends FormTest
{
	/**
	 * Renders the row afresh through the adapter with no recycled view, so the text reflects the
	 * adapter's current data; this assumes each row view is a TextView.
	 */
	private static String row(ListView list, int position)
	{
		return ((TextView) list.getAdapter().getView(position, null, list)).getText().toString();
	}

	@Test
	public void listNamesSamplesOpensThemAndHidesFieldsByDisplaySettings() throws Exception
	{
		LocalDatabase db = dbWithFormStruct();
		Record collection = newCollection(db);
		// Field 201 is set to "Oak" and field 202 to "7", so the first row joins them as "Oak, 7".
		Record oak = newSample(db, collection, null, 201, "Oak", 202, "7");
		Record empty = newSample(db, collection, null);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SampleListActivity.class);
		Util.putLocalIdExtra(intent, "collection_local_id", collection.localId);
		SampleListActivity activity = Robolectric.buildActivity(SampleListActivity.class, intent).setup().get();
		ListView list = (ListView) activity.findViewById(R.id.sampleList);
		assertEquals("Oak, 7", row(list, 0));
		// A sample with no value is named by the label and its number.
		assertEquals("Finds " + empty.id, row(list, 1));

		// Clicking a row opens that sample by its local id, while the new-sample button passes
		// only the collection id and no sample id.
		shadowOf(list).performItemClick(0);
		Intent opened = shadowOf(activity).getNextStartedActivity();
		assertEquals(oak.localId, Util.getLocalIdExtra(opened, "sample_local_id"));
		activity.findViewById(R.id.newSampleButton).performClick();
		opened = shadowOf(activity).getNextStartedActivity();
		assertEquals(SampleActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals(collection.localId, Util.getLocalIdExtra(opened, "collection_local_id"));
		assertFalse(opened.hasExtra("sample_local_id"));

		shadowOf(activity).clickMenuItem(R.string.display_settings);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		ListView prefs = (ListView) shadowOf(dialog).getView();
		// Clicking the first entry in the settings list unchecks field 201, and the positive
		// button stores the choice.
		prefs.performItemClick(prefs.getAdapter().getView(0, null, prefs), 0, 0);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling the main looper runs the work posted by the clicks before the config value and
		// the refreshed row are read; with 201 hidden, the row drops "Oak" and shows "7".
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("false", db.getConfig("show_field_201"));
		assertEquals("7", row(list, 0));

		shadowOf(activity).clickMenuItem(R.string.menu_map);
		opened = shadowOf(activity).getNextStartedActivity();
		assertEquals(MapViewActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals(collection.localId, Util.getLocalIdExtra(opened, "collection_local_id"));
	}
}
