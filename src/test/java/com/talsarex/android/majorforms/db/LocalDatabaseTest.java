/*
 * Tests LocalDatabase and ProfileDatabase on the Robolectric application. One test applies an
 * edited structure JSON and checks that fields, labels and the sync marker follow it. Another
 * saves samples under a collection, with and without a parent field value, and counts them per
 * parent; it then marks the collection deleted and checks that it drops out of lookups. The last
 * test hands ProfileDatabase a hand-made version-1 file and checks the result after it is opened.
 */
package com.talsarex.android.majorforms.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.talsarex.android.majorforms.AppTest;
import com.talsarex.android.majorforms.field.StructField;
import com.talsarex.android.majorforms.record.FieldValue;
import com.talsarex.android.majorforms.record.Record;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import standin.AppServer;

public class LocalDatabaseTest extends AppTest
{
	@Test
	public void newStructureReplacesTheOldOneAndItsLabels() throws Exception
	{
		LocalDatabase db = dbWithStruct();
		assertEquals(4, db.getCollectionRecordStruct().groups.get(0).fields.size());
		// The edited copy of struct.json gets a new version, loses its first app_field entry and
		// gains a collection label, so after applyStruct the first group has 3 fields instead of
		// 4.
		JSONObject struct = AppServer.readJson("struct.json");
		struct.put("struct_version", "v2");
		struct.getJSONArray("app_field").remove(0);
		struct.put("labels", new JSONObject().put("collection_label", "Trip"));
		db.applyStruct(struct);
		assertEquals(3, db.getCollectionRecordStruct().groups.get(0).fields.size());
		assertEquals("Trip", db.getCollectionLabel("Collection"));
		// struct_last_sync takes the struct_version of the applied JSON.
		assertEquals("v2", db.getConfig("struct_last_sync"));
		assertEquals(Long.valueOf(45), db.getQueryValueLong("select count(*) from app_field", null));
	}

	@Test
	public void samplesCountPerParentAndDeletedCollectionsVanish() throws Exception
	{
		LocalDatabase db = dbWithStruct();
		Record collection = db.getCollectionRecordStruct().newRecord();
		collection.save();
		StructField plots = (StructField) db.getCollectionRecordStruct().getField(104);
		// The second save stores the plots value just obtained, which gives it a fieldValueId that
		// samples can use as their parent.
		FieldValue plotsValue = collection.getValue(plots, true);
		collection.save();
		// Two samples sit at the top level and one sits under the plots value; the nested one is
		// built from sample structure 10.
		for (Long parent : new Long[]{null, null, plotsValue.fieldValueId})
		{
			Record sample = db.getSampleRecordStruct(parent == null ? null : 10).newRecord();
			sample.collectionId = collection.localId;
			sample.parentFieldValueId = parent;
			sample.save();
		}
		assertEquals(2, db.getSampleCount(collection.localId, null));
		assertEquals(1, db.getSampleCount(collection.localId, plotsValue.fieldValueId));
		// getSamplesForCollection is keyed by the value's localId, not its fieldValueId, and its
		// only record uses structure 10.
		assertEquals(Integer.valueOf(10), db.getSamplesForCollection(collection.localId, plotsValue.localId).get(
				db.getSamplesForCollection(collection.localId, plotsValue.localId).recordIds.get(0)).recordStruct.appStructId);
		assertTrue(db.collectionExists(collection.localId));
		// Setting a deleted timestamp is enough to hide the collection from both collectionExists
		// and getCollectionIds.
		db.execSQL("update collection set deleted='2026-01-01 00:00:00'", null);
		assertFalse(db.collectionExists(collection.localId));
		assertTrue(db.getCollectionIds().isEmpty());
	}

	@Test
	public void profilesOfVersionOneAreRebuiltWithNobodyRegistered() throws Exception
	{
		Context context = RuntimeEnvironment.getApplication();
		// Writes a version-1 profiles database by hand, with only a bare profile table, so the
		// ProfileDatabase constructor has to open an old-format file; it must then report that
		// nobody is registered.
		SQLiteDatabase old = context.openOrCreateDatabase("profiles", Context.MODE_PRIVATE, null);
		old.execSQL("CREATE TABLE profile (id INTEGER PRIMARY KEY, name TEXT)");
		old.setVersion(1);
		old.close();
		assertFalse(new ProfileDatabase(context).userIsRegistered());
	}
}
