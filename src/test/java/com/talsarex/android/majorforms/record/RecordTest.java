/*
 * Tests how a Record saves, reloads and displays its values on a database that has a structure.
 * The tests build a sample under a saved collection, save it, reload it through getCachedSample
 * and edit it again. They then inspect field_value rows with SQL to see which rows were rewritten,
 * added or marked deleted. The last test checks that the show_field config hides a field from the
 * record's text without unsetting it.
 */
package com.talsarex.android.majorforms.record;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.talsarex.android.majorforms.AppTest;
import com.talsarex.android.majorforms.db.LocalDatabase;
import com.talsarex.android.majorforms.field.RecordStruct;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

public class RecordTest extends AppTest
{
	/**
	 * The collection is saved so the sample gets a real collectionId; the sample itself is left
	 * unsaved for the caller.
	 */
	private Record newSample(LocalDatabase db)
	{
		Record collection = db.getCollectionRecordStruct().newRecord();
		collection.save();
		Record sample = db.getSampleRecordStruct(null).newRecord();
		sample.collectionId = collection.localId;
		return sample;
	}

	@Test
	public void saveWritesOnlyModifiedValues() throws Exception
	{
		LocalDatabase db = dbWithStruct();
		RecordStruct rs = db.getSampleRecordStruct(null);
		Record sample = newSample(db);
		sample.setString(rs.getField(201), "Oak");
		sample.setString(rs.getField(206), "Old tree");
		sample.save();
		// Marking every stored value's modified column 'x' shows later which rows a second save
		// rewrites.
		db.execSQL("update field_value set modified='x'", null);

		Record loaded = db.getCachedSample(sample.localId, null);
		assertEquals("Oak", loaded.getString(rs.getField(201), null));
		loaded.setString(rs.getField(206), "Very old tree");
		loaded.save();
		// Only field 206 was edited, so the "Oak" row of field 201 keeps its 'x'.
		assertEquals("x", db.getQueryValueString("select modified from field_value where text_value='Oak'"));
		assertEquals(Long.valueOf(1), db.getQueryValueLong("select count(*) from field_value where text_value='Very old tree'", null));
		// Reloading after the second save keeps the collection link.
		assertEquals(loaded.collectionId, db.getCachedSample(sample.localId, null).collectionId);
	}

	@Test
	public void setLongsKeepsChosenAndDeletesOthers() throws Exception
	{
		LocalDatabase db = dbWithStruct();
		RecordStruct rs = db.getSampleRecordStruct(null);
		Record sample = newSample(db);
		// Going from {4,5} to {5,6} keeps 5, adds 6 and marks 4 deleted rather than removing its
		// row; 5 and 6 read back as "Birch, Pine".
		sample.setLongs(rs.getField(214), Arrays.asList(4L, 5L));
		sample.save();
		Record loaded = db.getCachedSample(sample.localId, null);
		loaded.setLongs(rs.getField(214), Arrays.asList(5L, 6L));
		loaded.save();
		assertEquals("Birch, Pine", db.getCachedSample(sample.localId, null).getEnumsAsString(rs.getField(214)));
		assertEquals(Long.valueOf(1), db.getQueryValueLong("select count(*) from field_value where long_value=4 and deleted is not null", null));
	}

	@Test
	public void toStringShowsOnlyShownFieldsAndUnsetFieldsAreNotSet() throws Exception
	{
		LocalDatabase db = dbWithStruct();
		RecordStruct rs = db.getSampleRecordStruct(null);
		Record sample = newSample(db);
		assertFalse(sample.isSet(rs.getField(201)));
		assertNull(sample.getString(rs.getField(201), null));
		sample.setString(rs.getField(201), "Oak");
		sample.setString(rs.getField(202), "7");
		// Hiding field 201 drops "Oak" from toString and from the sample postfix, but the field
		// stays set.
		db.setConfig("show_field_201", "false");
		assertEquals("7", sample.toString(RuntimeEnvironment.getApplication()));
		assertEquals("7", sample.getSamplePostfix());
		assertTrue(sample.isSet(rs.getField(201)));
	}
}
