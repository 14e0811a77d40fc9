/*
 * Record subclass for application-kind records: both constructors pass straight to Record,
 * getFieldKindId reports the application field kind, and doDelete refuses deletion by throwing an
 * Error.
 */
package com.talsarex.android.majorforms.record;

import com.talsarex.android.majorforms.Consts;
import com.talsarex.android.majorforms.db.LocalDatabase;
import com.talsarex.android.majorforms.field.RecordStruct;

public class AppRecord extends Record {
	public AppRecord(RecordStruct recordStruct,LocalDatabase db) {
		super(recordStruct,db);
	}
	public AppRecord(RecordStruct recordStruct,LocalId localId,LocalDatabase db) {
		super(recordStruct,localId,db);
	}
	@Override
	protected int getFieldKindId() { return Consts.FIELD_KIND_APPLICATION; }
	@Override
	public void doDelete() {
		throw new Error("Cannot delete an application record!");
	}
}
