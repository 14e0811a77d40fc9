package com.talsarex.android.majorforms.record;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.util.Log;

import com.talsarex.android.majorforms.Consts;
import com.talsarex.android.majorforms.EnumValue;
import com.talsarex.android.majorforms.db.DbHelper;
import com.talsarex.android.majorforms.db.LocalDatabase;
import com.talsarex.android.majorforms.field.AppField;
import com.talsarex.android.majorforms.field.AppFieldGroup;
import com.talsarex.android.majorforms.field.GpsField;
import com.talsarex.android.majorforms.field.MediaFieldData;
import com.talsarex.android.majorforms.field.RecordStruct;
import com.talsarex.android.majorforms.sensor.TheodoliteData;
import com.talsarex.android.majorforms.util.Util;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * One app, collection or sample record: its field values by field, loaded from and saved to the
 * local database. A record's localId and id are its row id; both stay null until it is saved.
 */
public abstract class Record
{
	/** The defdisplay of the field whose text is shown on the record's map pin. */
	private static final int DEFDISPLAY_POSTFIX = 2;

	public final RecordStruct recordStruct;
	public LocalId localId;
	public Long id;
	protected final LocalDatabase db;
	/** The collection of a sample, and the struct field value whose sub-sample it is (or null). */
	public LocalId collectionId;
	public Long parentFieldValueId;
	/** The values by app field id, deleted ones included until they are saved. */
	private final LinkedHashMap<Integer, List<FieldValue>> values = new LinkedHashMap<Integer, List<FieldValue>>();

	public Record(RecordStruct recordStruct, LocalDatabase db)
	{
		this.recordStruct = recordStruct;
		this.db = db;
	}

	/**
	 * id is set before load(), which binds it as the one query argument in every branch.
	 */
	public Record(RecordStruct recordStruct, LocalId localId, LocalDatabase db)
	{
		this(recordStruct, db);
		this.localId = localId;
		this.id = localId.id;
		load();
	}

	/**
	 * A copy that is saved as a new record, with copies of the values.
	 */
	public Record(Record record)
	{
		this(record.recordStruct, record.db);
		this.collectionId = record.collectionId;
		this.parentFieldValueId = record.parentFieldValueId;
		// Only values that are not deleted are copied, and localId and id stay null, so save()
		// inserts the copy as a new record.
		for (List<FieldValue> list : record.values.values())
			for (FieldValue v : list)
				if (!v.isDeleted())
					values(v.appField).add(new FieldValue(v));
	}

	protected abstract int getFieldKindId();

	public abstract void doDelete();

	private String table()
	{
		return getFieldKindId() == Consts.FIELD_KIND_COLLECTION ? "collection" : "sample";
	}

	private void load()
	{
		String where;
		switch (getFieldKindId())
		{
		case Consts.FIELD_KIND_COLLECTION:
			where = "collection_id=? and sample_id is null";
			break;
		case Consts.FIELD_KIND_SAMPLE:
			where = "sample_id=?";
			// The sample's own row gives its collection and parent value; when the row is missing
			// both stay null.
			Cursor s = db.getReadableDatabase().rawQuery("select collection_id, parent_field_value_id from sample where id=?", new String[]{id.toString()});
			try
			{
				if (s.moveToFirst())
				{
					collectionId = new LocalId(s.getLong(0));
					parentFieldValueId = DbHelper.getLong(s, 1);
				}
			} finally
			{
				s.close();
			}
			break;
		default:
			where = "collection_id is null and sample_id is null and ?>0";
		}
		Cursor c = db.getReadableDatabase().rawQuery("select id, app_field_id, text_value, long_value, double_value, measurement_unit_id, modified"
				+ " from field_value where deleted is null and " + where + " order by id", new String[]{id.toString()});
		try
		{
			while (c.moveToNext())
			{
				AppField f = recordStruct.getField(c.getInt(1));
				// Values of fields that the struct no longer has are not loaded; their rows stay
				// in the database as they are.
				if (f != null)
					values(f).add(new FieldValue(this, f, c.getLong(0), new LocalId(c.getLong(0)), DbHelper.getString(c, 2), DbHelper.getLong(c, 3),
							DbHelper.getDouble(c, 4), DbHelper.getInt(c, 5), DbHelper.getString(c, 6)));
			}
		} finally
		{
			c.close();
		}
	}

	/**
	 * Creates the field's list on first use, so every field touched gets an entry; the map keeps
	 * first-touch order, which is the order save() writes in.
	 */
	private List<FieldValue> values(AppField field)
	{
		List<FieldValue> ret = values.get(field.appFieldId);
		if (ret == null)
		{
			ret = new ArrayList<FieldValue>();
			values.put(field.appFieldId, ret);
		}
		return ret;
	}

	/**
	 * The field's values that are not deleted.
	 */
	public List<FieldValue> getValues(AppField field)
	{
		// A new list each call, so removing from it leaves the record unchanged; a null field
		// gives an empty list.
		List<FieldValue> ret = new ArrayList<FieldValue>();
		if (field != null)
			for (FieldValue v : values(field))
				if (!v.isDeleted())
					ret.add(v);
		return ret;
	}

	/**
	 * The field's first value; with create, a new one when it has none.
	 */
	public FieldValue getValue(AppField field, boolean create)
	{
		List<FieldValue> list = getValues(field);
		if (!list.isEmpty())
			return list.get(0);
		return create ? addValue(field) : null;
	}

	private FieldValue addValue(AppField field)
	{
		FieldValue v = new FieldValue(this, field);
		values(field).add(v);
		return v;
	}

	/**
	 * Gives each autofill field of a new record a value, which fills itself in (e.g. today's date).
	 */
	public void autoFill()
	{
		// getValue with create adds a value only to a field that has none, so values already
		// present are kept.
		for (AppFieldGroup g : recordStruct.groups)
			for (AppField f : g.fields)
				if (f.autofill)
					getValue(f, true);
	}

	public String getString(AppField field, String defaultValue)
	{
		FieldValue v = getValue(field, false);
		return v == null || v.getString() == null ? defaultValue : v.getString();
	}

	public void setString(AppField field, String value)
	{
		getValue(field, true).setString(value);
	}

	public List<String> getStrings(AppField field)
	{
		List<String> ret = new ArrayList<String>();
		for (FieldValue v : getValues(field))
			if (v.getString() != null)
				ret.add(v.getString());
		return ret;
	}

	public void addString(AppField field, String value)
	{
		addValue(field).setString(value);
	}

	/**
	 * Marks every value of the field deleted.
	 */
	public void clearField(AppField field)
	{
		// Values are only marked; save() marks their rows deleted and then drops them from memory.
		for (FieldValue v : values(field))
			v.deleted = true;
	}

	public Calendar getCalendar(AppField field, Calendar defaultValue)
	{
		Calendar ret = Util.stringToCalendar(getString(field, null));
		return ret == null ? defaultValue : ret;
	}

	public boolean isSet(AppField field)
	{
		for (FieldValue v : getValues(field))
			if (v.isSet())
				return true;
		return false;
	}

	/**
	 * The chosen enum values of a selection field, one value row each; their names are read only
	 * when withNames is set.
	 */
	public List<EnumValue> getEnums(AppField field, boolean withNames)
	{
		List<EnumValue> ret = new ArrayList<EnumValue>();
		for (FieldValue v : getValues(field))
			if (v.getLong() != null)
				ret.add(new EnumValue(v.getLong(), withNames ? db.getQueryValueString("select name from enum_value where id=?", v.getLong().toString()) : null));
		return ret;
	}

	public String getEnumsAsString(AppField field)
	{
		StringBuilder sb = new StringBuilder();
		for (EnumValue e : getEnums(field, true))
		{
			if (sb.length() > 0)
				sb.append(", ");
			sb.append(e.name);
		}
		return sb.toString();
	}

	/**
	 * Keeps one value per chosen id: the values of ids no longer chosen are deleted, new ids are
	 * added.
	 */
	public void setLongs(AppField field, List<Long> ids)
	{
		// getLong() is a Long, so this is remove(Object), not removal by index, and it removes one
		// match only. With values 1 and 2 and ids [2, 3], 1 is deleted, 2 is kept and 3 is added.
		List<Long> toAdd = new ArrayList<Long>(ids);
		for (FieldValue v : getValues(field))
			if (!toAdd.remove(v.getLong()))
				v.delete();
		for (Long id : toAdd)
			addValue(field).setLong(id);
	}

	public List<MediaFieldData> getMediaFields(AppField field)
	{
		List<MediaFieldData> ret = new ArrayList<MediaFieldData>();
		for (FieldValue v : getValues(field))
			if (v.getString() != null)
				ret.add(new MediaFieldData(v.getString(), v));
		return ret;
	}

	public String getFirstPhotoPath()
	{
		List<MediaFieldData> photos = getMediaFields(recordStruct.getFirstPhotoField());
		return photos.isEmpty() ? null : photos.get(0).path;
	}

	public Location getFirstLocation()
	{
		String s = getString(recordStruct.getFirstField(Consts.FIELD_TYPE_GPS), null);
		return s == null ? null : GpsField.dbStringToLocation(s);
	}

	/**
	 * The measurements of a theodolite field, one a value; a value that is no measurement is left out.
	 */
	public List<TheodoliteData> getTheodolites(AppField field)
	{
		List<TheodoliteData> ret = new ArrayList<TheodoliteData>();
		for (String s : getStrings(field))
			try
			{
				ret.add(TheodoliteData.fromDbString(s));
			} catch (JSONException e)
			{
				Log.e("Record", "not a theodolite measurement: " + s, e);
			}
		return ret;
	}

	public String getSamplePostfix()
	{
		return getString(recordStruct.getDefField(DEFDISPLAY_POSTFIX), null);
	}

	/**
	 * The texts of the fields that are set and not hidden in the display settings
	 * ("show_field_<id>" = "false"), joined by commas.
	 */
	public String toString(Context context)
	{
		StringBuilder sb = new StringBuilder();
		for (AppFieldGroup g : recordStruct.groups)
			for (AppField f : g.fields)
				if (isSet(f) && !"false".equals(db.getConfig("show_field_" + f.appFieldId)))
				{
					String s = f.toString(context, this);
					if (s != null && s.length() > 0)
						sb.append(sb.length() > 0 ? ", " : "").append(s);
				}
		return sb.toString();
	}

	public void delete()
	{
		inTransaction(new Runnable()
		{
			@Override
			public void run()
			{
				doDelete();
			}
		});
	}

	/**
	 * Writes a new record, or the modified values of a loaded one, in one transaction; deleted
	 * values are marked deleted in the database.
	 */
	public void save()
	{
		inTransaction(new Runnable()
		{
			@Override
			public void run()
			{
				saveValues(db.getWritableDatabase());
			}
		});
		// Runs only after a commit; when the transaction throws, the values keep their pending
		// state and the next save writes them again. Walks backwards so removing by index skips
		// nothing.
		for (List<FieldValue> list : values.values())
			for (int i = list.size() - 1; i >= 0; i--)
				if (list.get(i).isDeleted())
					list.remove(i);
				else
					markSaved(list.get(i));
	}

	/**
	 * Runs the work in a transaction, committed when it ends normally and rolled back otherwise.
	 */
	private void inTransaction(Runnable work)
	{
		// Commits only when the work returned normally; on an exception it rolls back and the
		// exception still propagates.
		boolean done = false;
		db.beginTransaction();
		try
		{
			work.run();
			done = true;
		} finally
		{
			if (done)
				db.commitTransaction();
			else
				db.rollbackTransaction();
		}
	}

	private static void markSaved(FieldValue v)
	{
		v.orig_text_value = v.text_value;
		v.orig_long_value = v.long_value;
		v.orig_double_value = v.double_value;
		v.orig_measurement_unit_id = v.measurement_unit_id;
		v.force_modified = false;
	}

	private void saveValues(SQLiteDatabase sdb)
	{
		// A record never saved is always written, even when it has no values.
		boolean modified = localId == null;
		for (List<FieldValue> list : values.values())
			for (FieldValue v : list)
				modified |= v.isModified() || (v.isDeleted() && v.fieldValueId != null);
		if (!modified)
			return;
		// One timestamp for the record row and for every value deleted in this save.
		String now = Util.calendarToString(Calendar.getInstance());
		ContentValues row = new ContentValues();
		row.put("modified", now);
		boolean sample = getFieldKindId() == Consts.FIELD_KIND_SAMPLE;
		if (sample)
		{
			// A sample must have collectionId set before it is saved.
			row.put("collection_id", collectionId.id);
			row.put("parent_field_value_id", parentFieldValueId);
			row.put("app_struct_id", recordStruct.appStructId);
		}
		if (localId == null)
		{
			id = sdb.insertOrThrow(table(), null, row);
			localId = new LocalId(id);
		} else
			sdb.update(table(), row, "id=?", new String[]{id.toString()});
		for (List<FieldValue> list : values.values())
			for (FieldValue v : list)
			{
				if (v.isDeleted())
				{
					if (v.fieldValueId != null)
						sdb.execSQL("update field_value set deleted=?, modified=? where id=?", new Object[]{now, now, v.fieldValueId});
					continue;
				}
				if (!v.isModified())
					continue;
				ContentValues cv = new ContentValues();
				cv.put("app_field_id", v.appField.appFieldId);
				// Matches load(): a collection's values have no sample_id, a sample's values carry
				// both the collection id and the sample id.
				cv.put("collection_id", sample ? collectionId.id : id);
				cv.put("sample_id", sample ? id : null);
				cv.put("text_value", v.text_value);
				cv.put("long_value", v.long_value);
				cv.put("double_value", v.double_value);
				cv.put("measurement_unit_id", v.measurement_unit_id);
				// The value's own modified time is written, not now.
				cv.put("modified", v.modified);
				if (v.fieldValueId == null)
				{
					v.fieldValueId = sdb.insertOrThrow("field_value", null, cv);
					v.localId = new LocalId(v.fieldValueId);
				} else
					sdb.update("field_value", cv, "id=?", new String[]{v.fieldValueId.toString()});
			}
	}
}
