package com.talsarex.android.majorforms.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.ArrayAdapter;

import com.talsarex.android.majorforms.Consts;
import com.talsarex.android.majorforms.CollectionCache;
import com.talsarex.android.majorforms.EnumValue;
import com.talsarex.android.majorforms.field.AppField;
import com.talsarex.android.majorforms.field.RecordStruct;
import com.talsarex.android.majorforms.record.LocalId;
import com.talsarex.android.majorforms.record.Record;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The database of one profile ("majorforms_<profile id>"): the app's structure as the server sent
 * it, the config, and the collections and samples with their field values.
 */
public class LocalDatabase extends DbHelper
{
	/**
	 * The schema version handed to SQLite; onCreate builds this whole schema on a new file.
	 */
	private static final int DATABASE_VERSION = 1;
	/**
	 * The tables that applyStruct empties and refills from the arrays of the same name in the
	 * answer. Each row's keys must be columns of its table, or insertOrThrow fails.
	 */
	private static final String[] STRUCT_TABLES = {"app_field_group", "app_field", "enum_value", "measurement_unit"};

	/** The structs made so far, by field kind and app struct id ("2/null" is the collections'). */
	private final HashMap<String, RecordStruct> recordStructs = new HashMap<String, RecordStruct>();

	public LocalDatabase(Context context, long profileId, boolean handleTransactions)
	{
		// Each profile id gets a database file of its own, so profiles never share rows.
		super(context, "majorforms_" + profileId, null, DATABASE_VERSION, handleTransactions);
	}

	@Override
	public void onCreate(SQLiteDatabase db)
	{
		db.execSQL("CREATE TABLE config (name TEXT PRIMARY KEY, value TEXT)");
		db.execSQL("CREATE TABLE app_field_group (id INTEGER PRIMARY KEY, name TEXT)");
		db.execSQL("CREATE TABLE app_field (id INTEGER PRIMARY KEY, field_kind_id INTEGER, app_struct_id INTEGER, app_field_group_id INTEGER,"
				+ " field_type_id INTEGER, enum_id INTEGER, name TEXT, help TEXT, reqlevel INTEGER, autofill INTEGER, measurement_id INTEGER,"
				+ " sub_app_struct_id INTEGER, defdisplay INTEGER, contact_field_id INTEGER, sort INTEGER)");
		db.execSQL("CREATE TABLE enum_value (id INTEGER PRIMARY KEY, enum_id INTEGER, name TEXT, sort INTEGER)");
		db.execSQL("CREATE TABLE measurement_unit (id INTEGER PRIMARY KEY, measurement_id INTEGER, name TEXT, sort INTEGER)");
		db.execSQL("CREATE TABLE share_group (id INTEGER PRIMARY KEY, name TEXT, logo TEXT, is_public INTEGER)");
		// modified and deleted are text; the queries here count a row as deleted when deleted is
		// not null.
		db.execSQL("CREATE TABLE collection (id INTEGER PRIMARY KEY, server_id INTEGER, modified TEXT, deleted TEXT)");
		db.execSQL("CREATE TABLE sample (id INTEGER PRIMARY KEY, server_id INTEGER, collection_id INTEGER, parent_field_value_id INTEGER,"
				+ " app_struct_id INTEGER, modified TEXT, deleted TEXT)");
		db.execSQL("CREATE TABLE field_value (id INTEGER PRIMARY KEY, server_id INTEGER, app_field_id INTEGER, collection_id INTEGER,"
				+ " sample_id INTEGER, text_value TEXT, long_value INTEGER, double_value REAL, measurement_unit_id INTEGER, modified TEXT, deleted TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
	}

	public String getConfig(String name)
	{
		return getQueryValueString("select value from config where name=?", name);
	}

	public void setConfig(String name, String value)
	{
		// This relies on name being the primary key of config: setting a name again replaces its
		// value rather than adding a row.
		execSQL("insert or replace into config(name, value) values (?, ?)", new String[]{name, value});
	}

	public void delConfig(String name)
	{
		execSQL("delete from config where name=?", new String[]{name});
	}

	public String getSampleLabel(String defaultLabel)
	{
		String label = getConfig("sample_label");
		// A label the server never sent falls back to the caller's text.
		return label != null ? label : defaultLabel;
	}

	public String getCollectionLabel(String defaultLabel)
	{
		String label = getConfig("collection_label");
		return label != null ? label : defaultLabel;
	}

	/**
	 * Drops the cached structure, so that the next call reads the new field definitions.
	 */
	public void structChanged()
	{
		synchronized (recordStructs)
		{
			// The next cachedRecordStruct call builds the struct anew; structs already handed out
			// are left as they are.
			recordStructs.clear();
		}
	}

	public RecordStruct getCollectionRecordStruct()
	{
		return cachedRecordStruct(Consts.FIELD_KIND_COLLECTION, null);
	}

	/**
	 * A null app struct id gives the struct of the collections' own samples; an id gives the
	 * sub-samples of a struct field.
	 */
	public RecordStruct getSampleRecordStruct(Integer appStructId)
	{
		return cachedRecordStruct(Consts.FIELD_KIND_SAMPLE, appStructId);
	}

	/**
	 * The cached struct, made when missing. It is made outside the lock: making it reads the
	 * database, and a thread that holds the database may be waiting here meanwhile. Of two made
	 * at once, the first one kept stays.
	 */
	private RecordStruct cachedRecordStruct(int fieldKindId, Integer appStructId)
	{
		// The key example: kind 3 and struct 7 give "3/7". A null struct gives "null", which never
		// equals a number.
		String key = fieldKindId + "/" + appStructId;
		synchronized (recordStructs)
		{
			if (recordStructs.containsKey(key))
				return recordStructs.get(key);
		}
		RecordStruct made = new RecordStruct(fieldKindId, appStructId, this);
		synchronized (recordStructs)
		{
			// This keeps one instance per key until structChanged, so every caller of a key shares
			// it.
			if (!recordStructs.containsKey(key))
				recordStructs.put(key, made);
			return recordStructs.get(key);
		}
	}

	public Record getCachedSample(LocalId localId, Integer appStructId)
	{
		return getSampleRecordStruct(appStructId).loadRecordFromDb(localId);
	}

	public Record getCachedCollection(LocalId localId)
	{
		return getCollectionRecordStruct().loadRecordFromDb(localId);
	}

	/**
	 * The samples of a collection that are not deleted, in the order they were made; with a parent,
	 * the sub-samples of that struct field value, in the struct of its field.
	 */
	public CollectionCache getSamplesForCollection(LocalId collectionId, LocalId parentLocalId)
	{
		// The parent is a field_value row id, which sub-samples hold in parent_field_value_id.
		Long parent = parentLocalId == null ? null : parentLocalId.id;
		// sampleWhere and sampleArgs take the same parent, so the number of ? matches the args.
		List<LocalId> ids = localIds("select id from sample where " + sampleWhere(parent) + " order by id", sampleArgs(collectionId, parent));
		return new CollectionCache(collectionId, parent, null, getSubSampleRecordStruct(parentLocalId), ids, this);
	}

	/**
	 * The struct of the sub-samples of a struct field value (of its field's sub app struct), or of
	 * the collections' own samples when there is no parent.
	 */
	public RecordStruct getSubSampleRecordStruct(LocalId parentLocalId)
	{
		// Without a parent there is no query. A null sub_app_struct_id falls back to the
		// collections' own sample struct.
		Long sub = parentLocalId == null ? null : getQueryValueLong(
				"select af.sub_app_struct_id from field_value fv join app_field af on af.id=fv.app_field_id where fv.id=?",
				new String[]{parentLocalId.id.toString()});
		// The INTEGER column is narrowed to the Integer that keys the struct cache.
		return getSampleRecordStruct(sub == null ? null : sub.intValue());
	}

	public List<LocalId> getCollectionIds()
	{
		return localIds("select id from collection where deleted is null order by id", null);
	}

	private List<LocalId> localIds(String sql, String[] args)
	{
		List<LocalId> ret = new ArrayList<LocalId>();
		// The finally closes the cursor even when reading a row throws.
		Cursor c = getReadableDatabase().rawQuery(sql, args);
		try
		{
			while (c.moveToNext())
				ret.add(new LocalId(c.getLong(0)));
		} finally
		{
			c.close();
		}
		return ret;
	}

	/**
	 * Counts the samples that are not deleted; a null parent counts the collection's own samples.
	 */
	public long getSampleCount(LocalId collectionId, Long parentFieldValueId)
	{
		return getQueryValueLong("select count(*) from sample where " + sampleWhere(parentFieldValueId), sampleArgs(collectionId, parentFieldValueId));
	}

	private static String sampleWhere(Long parentFieldValueId)
	{
		// A null parent needs "is null", since "= null" never matches in SQL. With parent 5 this
		// gives "... parent_field_value_id =?", and sampleArgs gives [collection id, "5"].
		return "collection_id=? and deleted is null and parent_field_value_id " + (parentFieldValueId == null ? "is null" : "=?");
	}

	private static String[] sampleArgs(LocalId collectionId, Long parentFieldValueId)
	{
		// There is one arg per ?: only the collection id when the parent test is "is null".
		return parentFieldValueId == null ? new String[]{collectionId.id.toString()}
				: new String[]{collectionId.id.toString(), parentFieldValueId.toString()};
	}

	public boolean collectionExists(LocalId collectionId)
	{
		// A null id gives false without a query.
		return collectionId != null && getQueryValueLong("select count(*) from collection where id=? and deleted is null",
				new String[]{collectionId.id.toString()}) > 0;
	}

	/**
	 * Fills the adapter with the values of the field's enum in their sort order (by name when
	 * sortByName), after an item without id named emptyItemText when that is given.
	 */
	public void fillEnumAdapter(Context context, ArrayAdapter<EnumValue> adapter, AppField field, String emptyItemText, boolean sortByName)
	{
		// The empty item comes first, at position 0, with a null id, so choosing it means no
		// value.
		if (emptyItemText != null)
			adapter.add(new EnumValue(null, emptyItemText));
		// Only fixed text is joined into the SQL. The id breaks ties between equal sort values, so
		// the order stays the same across calls.
		Cursor c = getReadableDatabase().rawQuery("select id, name from enum_value where enum_id=? order by " + (sortByName ? "name" : "sort, id"),
				new String[]{String.valueOf(field.enumId)});
		try
		{
			while (c.moveToNext())
				adapter.add(new EnumValue(c.getLong(0), c.getString(1)));
		} finally
		{
			c.close();
		}
	}

	/**
	 * Replaces the structure tables with the rows of a get_struct answer, keeps its labels and
	 * version in config and drops the cached structure.
	 */
	public void applyStruct(JSONObject struct) throws JSONException
	{
		SQLiteDatabase db = getWritableDatabase();
		// This is one transaction for all deletes and inserts, so a bad row or missing key rolls
		// every struct table back to the old structure.
		db.beginTransaction();
		try
		{
			for (String table : STRUCT_TABLES)
			{
				// The table is emptied first; a table absent from the answer ends up empty.
				db.delete(table, null, null);
				JSONArray rows = struct.optJSONArray(table);
				for (int i = 0; rows != null && i < rows.length(); i++)
				{
					JSONObject row = rows.getJSONObject(i);
					ContentValues values = new ContentValues();
					for (Iterator<String> keys = row.keys(); keys.hasNext(); )
					{
						String key = keys.next();
						// Every value goes in as text or null. SQLite's column affinity stores
						// numeric text in INTEGER columns as numbers.
						values.put(key, row.isNull(key) ? null : row.getString(key));
					}
					db.insertOrThrow(table, null, values);
				}
			}
			JSONObject labels = struct.optJSONObject("labels");
			if (labels != null)
				for (Iterator<String> keys = labels.keys(); keys.hasNext(); )
				{
					String key = keys.next();
					setConfig(key, labels.getString(key));
				}
			// A missing struct_version makes getString throw, which rolls the transaction back.
			setConfig("struct_last_sync", struct.getString("struct_version"));
			db.setTransactionSuccessful();
		} finally
		{
			db.endTransaction();
		}
		// This is reached only after a commit; on failure the exception skips it, and the cached
		// structs still match the unchanged tables.
		structChanged();
	}
}
