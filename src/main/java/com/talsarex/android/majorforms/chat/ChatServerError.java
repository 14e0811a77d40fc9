/*
 * Exception carrying a server error code and text; toString returns only the text, and getMessage
 * stays null.
 */
package com.talsarex.android.majorforms.chat;

public class ChatServerError extends Exception
{
	public final int errorcode;
	public final String errormessage;
	
	public ChatServerError(int errorcode, String errormessage)
	{
		this.errorcode = errorcode;
		this.errormessage = errormessage;
	}

	@Override
	public String toString() {
		return this.errormessage; 
	}
	
}
