package com.talsarex.android.majorforms.field;

import com.talsarex.android.majorforms.record.FieldValue;

/**
 * One file of a media field: a local absolute path or a path on the server, with the field value
 * that holds it (null for files that belong to no record).
 */
public class MediaFieldData
{
	public final String path;
	public final FieldValue fieldValue;

	public MediaFieldData(String path, FieldValue fieldValue)
	{
		this.path = path;
		this.fieldValue = fieldValue;
	}

	/**
	 * A file that belongs to no record, so its field value is null.
	 */
	public MediaFieldData(String relpath)
	{
		this(relpath, null);
	}
}
