/*
 * Keeps login profiles in the profiles SQLite database, where each app_id marks its default row
 * with def greater than zero. load looks up that default id and then reads the row. save rewrites
 * the row and clears struct_last_sync in the profile's own local database. renameDefaultProfile
 * moves a profile's database file and row to a new id. The helper is built with handleTransactions
 * false, so its beginTransaction throws.
 */
package com.talsarex.android.majorforms.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.talsarex.android.majorforms.Profile;
import com.talsarex.android.majorforms.activity.MainActivity;
import com.talsarex.android.majorforms.util.Util;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ProfileDatabase extends DbHelper
{
	private static final int DATABASE_VERSION = 4;

	@Override
	public void onCreate(SQLiteDatabase db)
	{
		// onCreate builds the version 4 schema directly, servicepw included.
		db.execSQL("CREATE TABLE profile (id INTEGER PRIMARY KEY,app_id INTEGER NOT NULL,name TEXT NOT NULL,loginname TEXT,pwd TEXT, servicepw TEXT, def integer NOT NULL )");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		if (oldVersion < 2)
		{
			// Versions below 2 lose all stored profiles, since the table is dropped and rebuilt.
			db.execSQL("DROP TABLE IF EXISTS profile");
			onCreate(db);
		}
		// A rebuilt table has servicepw already, so only versions 2 and 3 add it.
		else if (oldVersion < 4)
		{
			db.execSQL("ALTER TABLE profile ADD COLUMN servicepw TEXT");
		}
	}

	public Long getDefaultProfileId(int app_id)
	{
		// Gives null when this app has no default row; if several rows match, the first one
		// returned is used.
		return getQueryValueLong("select id from profile where def>0 AND app_id="+app_id, null);
	}

	public Long getDefaultProfileId()
	{
		return getDefaultProfileId(MainActivity.app_id);
	}

	public List<Long> getProfileIds()
	{
		List<Long> ret = new ArrayList<Long>();
		Cursor cursor = getReadableDatabase().rawQuery("SELECT id FROM profile", null);
		try
		{
			if(cursor.moveToFirst())
				do
				{
					ret.add(cursor.getLong(0));
				} while (cursor.moveToNext());
		} finally
		{
			cursor.close();
		}
		return ret;
	}

	public void createDefaultProfile(long profile_id)
	{
		// The row gets name Default, def 1 and null login fields, so userIsRegistered stays false
		// until save stores a loginname or servicepw.
		execSQL("insert into profile(id,name,def, app_id) values ("+profile_id+",'Default',1, " + MainActivity.app_id + ")", null);
	}

	public boolean userIsRegistered()
	{
		Profile profile = load();
		// Without a default profile nobody is registered.
		return profile != null && (profile.loginname != null || profile.servicepw != null);
	}

	public Profile load()
	{
		return load(MainActivity.app_id);
	}

	public Profile load(int app_id)
	{
		SQLiteDatabase db = getReadableDatabase();
		// With no default row the id is null, and the filter id=null matches nothing, so load
		// returns null.
		Cursor cursor = db.query("profile", new String[]{"id","name","loginname","pwd", "servicepw"}, "id="+getDefaultProfileId(app_id), null,  null, null, null);
		try
		{
			// Columns map by position to the Profile constructor: id, name, loginname, pwd,
			// servicepw.
			if(!cursor.moveToFirst())
				return null;
			else
				return new Profile(
					getLong(cursor, 0),
					getString(cursor, 1),
					getString(cursor, 2),
					getString(cursor, 3),
					getString(cursor, 4)
				);
		} finally
		{
			cursor.close();
		}
	}

	public void save(Context context, Profile profile)
	{
		SQLiteDatabase db = getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("name", profile.name);
		values.put("loginname", profile.loginname);
		values.put("pwd", profile.pwd);
		// A null servicepw leaves the stored value untouched, while name, loginname and pwd are
		// overwritten even with null.
		if (profile.servicepw != null)
			values.put("servicepw", profile.servicepw);
		// This only updates; no row is inserted when the id is not present.
		db.update("profile", values, "id="+profile.id, null);
		if (profile.id != null) {
			LocalDatabase ldb = new LocalDatabase(context, profile.id, false);
			try {
				// Every save removes the struct_last_sync config entry from that profile's own
				// database.
				ldb.delConfig("struct_last_sync");
				Log.e("ProfileDatabase","struct_last_sync was reset.");
			} finally {
				ldb.close();
			}
		}
	}

	public ProfileDatabase(Context context)
	{
		super(context, "profiles", null, DATABASE_VERSION, false);
	}

	public void renameDefaultProfile(Context context, long old_profile_id, long new_profile_id) throws IOException
	{
		MainActivity.clearDb();
		String basedir = context.getApplicationInfo().dataDir+"/databases/";
		// Database files are named majorforms_ plus the id, so ids 5 and 9 copy majorforms_5 to
		// majorforms_9 in the app's databases directory.
		String srcpath = basedir+"majorforms_"+old_profile_id;
		String dstpath = basedir+"majorforms_"+new_profile_id;
		Log.e("renameDefaultProfile #1", "copying "+srcpath+" to "+dstpath);
		// The copy runs first, so if it throws IOException, the profile row and the old file are
		// left as they were.
		Util.CopyFile(srcpath, dstpath);
		Log.e("renameDefaultProfile #2", "updating profile id from "+old_profile_id+" to "+new_profile_id);
		ContentValues values = new ContentValues();
		values.put("id", new_profile_id);
		SQLiteDatabase db = getWritableDatabase();
		try
		{
			db.update("profile", values, "id="+old_profile_id, null);
		} finally
		{
			db.close();
		}
		Log.e("renameDefaultProfile #3", "deleting "+srcpath);
		// The old file is deleted only after the row points to the new id.
		new File(srcpath).delete();
	}
}
