/*
 * Record subclass for collection-kind records; constructors defer to Record and getFieldKindId
 * reports the collection field kind.
 */
package com.talsarex.android.majorforms.record;

import com.talsarex.android.majorforms.Consts;
import com.talsarex.android.majorforms.db.LocalDatabase;
import com.talsarex.android.majorforms.field.RecordStruct;
import com.talsarex.android.majorforms.util.Util;

import java.util.Calendar;

public class CollectionRecord extends Record {
	public CollectionRecord(RecordStruct recordStruct,LocalDatabase db) {
		super(recordStruct,db);
	}
	public CollectionRecord(RecordStruct recordStruct,LocalId localId,LocalDatabase db) {
		super(recordStruct,localId,db);
	}
	@Override
	protected int getFieldKindId() { return Consts.FIELD_KIND_COLLECTION; }
	@Override
	public void doDelete()
	{
		// Field values are removed outright, while the collection row itself is kept and only
		// stamped with the current time in its deleted column.
		db.execSQL("delete from field_value where collection_id="+id,null);
		db.execSQL("update collection set deleted=? where id=?",new String[]{Util.calendarToString(Calendar.getInstance()), id.toString()});
	}
}
