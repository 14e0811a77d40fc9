/*
 * Record subclass for sample-kind records: constructors delegate to Record, including one that
 * builds a new record from an existing sample, and getFieldKindId reports the sample field kind.
 */
package com.talsarex.android.majorforms.record;

import com.talsarex.android.majorforms.Consts;
import com.talsarex.android.majorforms.db.LocalDatabase;
import com.talsarex.android.majorforms.field.RecordStruct;

public class SampleRecord extends Record {
	public SampleRecord(SampleRecord record)
	{
		super(record);
	}
	public SampleRecord(RecordStruct recordStruct,LocalDatabase db) {
		super(recordStruct,db);
	}
	public SampleRecord(RecordStruct recordStruct,LocalId localId,LocalDatabase db) {
		super(recordStruct,localId,db);
	}
	@Override
	protected int getFieldKindId() { return Consts.FIELD_KIND_SAMPLE; }
	@Override
	public void doDelete()
	{
		throw new Error("TODO #111");
	}
}
