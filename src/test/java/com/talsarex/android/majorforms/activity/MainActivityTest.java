/*
 * Checks the start screen end to end. After a sync brings one structure, the new-collection button
 * opens the collection tabs for a collection that is already stored in the database. Once the
 * screen pauses and resumes, its list shows that collection by date and find count.
 */
package com.talsarex.android.majorforms.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.talsarex.android.majorforms.AppTest;
import com.talsarex.android.majorforms.sync.SyncServiceTest;
import com.talsarex.android.majorforms.util.Util;
import com.talsarex.android.majorforms_1026.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;


import java.text.SimpleDateFormat;
import java.util.Date;

public class MainActivityTest extends AppTest
{
	@Test
	public void startScreenListsNewCollectionOnceStructureArrives() throws Exception
	{
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		// The sync must report exactly one structure before the button is pressed.
		assertEquals(1, SyncServiceTest.runSync().numStruct);

		c.get().findViewById(R.id.newCollectionButton).performClick();
		Intent opened = shadowOf(c.get()).getNextStartedActivity();
		// The started intent names the collection under "collection_local_id", and the database
		// must already hold that collection.
		assertEquals(CollectionTabsActivity.class.getName(), opened.getComponent().getClassName());
		assertTrue(MainActivity.getDb().collectionExists(Util.getLocalIdExtra(opened, "collection_local_id")));

		// The list is read only after a pause and resume, so it reflects the collection created
		// above.
		c.pause().resume();
		ListView list = (ListView) c.get().findViewById(R.id.collectionList);
		// Robolectric builds a list's rows only when asked, so without this getChildAt(0) would
		// find no row.
		shadowOf(list).populateItems();
		assertEquals(1, list.getCount());
		TextView label = (TextView) ((LinearLayout) list.getChildAt(0)).getChildAt(0);
		// the new collection's visit date is filled in with today's
		assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + " (0 Finds)", label.getText().toString());
		c.pause();
	}
}
