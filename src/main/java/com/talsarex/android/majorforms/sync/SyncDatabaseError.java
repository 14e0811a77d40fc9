/*
 * Checked exception holding an error code and its text; getMessage stays null, and toString gives
 * the text.
 */
package com.talsarex.android.majorforms.sync;

public class SyncDatabaseError extends Exception 
{
	public final int errorcode;
	public final String errormessage;
	
	public SyncDatabaseError(int errorcode, String errormessage)
	{
		super();
		this.errorcode = errorcode;
		this.errormessage = errormessage;
	}

	public String toString()
	{
		return errormessage;
	}
}
