/*
 * Reads the user's chat groups from the local share_group table into plain objects, sorted by
 * name.
 */
package com.talsarex.android.majorforms.chat;

import android.database.Cursor;
import android.graphics.Bitmap;

import com.talsarex.android.majorforms.db.DbHelper;
import com.talsarex.android.majorforms.db.LocalDatabase;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ChatGroup implements Serializable
{
	private static final long serialVersionUID = 1L;
	public int id;
	public String name;
	public String logo;
	public boolean is_public;
	public transient Bitmap bitmap;
	
	static public List<ChatGroup> getMyGroupsFromDb(LocalDatabase db)
	{
		List<ChatGroup> ret = new ArrayList<ChatGroup>();
		// The clause order by 2 sorts on name, the second selected column, and the column indexes
		// below follow the select order.
		Cursor cursor = db.getReadableDatabase().rawQuery("select id,name,logo,is_public from share_group order by 2", null);
		try
		{
			// An empty table skips the loop and gives an empty list; the finally block closes the
			// cursor even if reading a row throws.
			if(cursor.moveToFirst())
			{
				do
				{
					ChatGroup item = new ChatGroup();
					item.id = DbHelper.getInt(cursor, 0);
					item.name = DbHelper.getString(cursor, 1);
					item.logo = DbHelper.getString(cursor, 2);
					item.is_public = DbHelper.getInt(cursor, 3) != 0;
					ret.add(item);
				} while (cursor.moveToNext());
			}
		} finally
		{
			cursor.close();
		}
		return ret;
	}

}
