package com.talsarex.android.majorforms.sync;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Pair;

import com.talsarex.android.majorforms.Profile;
import com.talsarex.android.majorforms.activity.MainActivity;
import com.talsarex.android.majorforms.db.LocalDatabase;
import com.talsarex.android.majorforms.field.RecordStruct;
import com.talsarex.android.majorforms.util.Util;
import com.talsarex.android.majorforms_1026.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One sync run of a profile's local database with the server.
 */
public class SyncDatabase
{
	public interface ProgressPublisher
	{
		void showProgress(String title, String message, int percent, boolean showInNotificationArea);
	}

	/** Rows that the server has not seen, or that changed or were deleted since the last data sync began. */
	private static final String CHANGED = " where server_id is null or modified>=? or deleted>=?";

	private final Context context;
	private final LocalDatabase db;
	private final ProgressPublisher pp;

	public SyncDatabase(Context context, LocalDatabase db, ProgressPublisher pp)
	{
		this.context = context;
		this.db = db;
		this.pp = pp;
	}

	/**
	 * Downloads the structure when it changed and, for a logged-in profile, sends the data; then
	 * deletes the files that no value refers to any more.
	 */
	public SyncService.SyncNotification sync() throws Exception
	{
		SyncService.SyncNotification sn = new SyncService.SyncNotification();
		sn.numStruct = syncStruct();
		Profile profile = MainActivity.pdb.load();
		if (profile.loginname != null && profile.loginname.length() > 0)
			syncData(Server.CreateNewSession(profile, context, pp, false), sn);
		MainActivity.imageManager.deleteUnusedFiles(MainActivity.pdb);
		return sn;
	}

	/**
	 * Downloads the structure and applies it when its version differs from the one last applied.
	 * Returns 1 when the structure changed, else 0.
	 */
	private int syncStruct() throws Exception
	{
		JSONObject request = new JSONObject();
		request.put("action", "get_struct");
		request.put("app_id", context.getResources().getInteger(R.integer.app_id));
		JSONObject response = Server.sendRequestSlow(request);
		Server.CheckJSONError(response);
		if (response.getString("struct_version").equals(db.getConfig("struct_last_sync")))
			return 0;
		db.applyStruct(response);
		return 1;
	}

	/**
	 * Sends the new and modified collections and samples with all their values in one sync_data
	 * request, the files of attachment values that are still local as parts "file_<value id>".
	 * Keeps the server ids and the files' server paths of the answer, and the member's share groups.
	 */
	private void syncData(SyncSession session, SyncService.SyncNotification sn) throws Exception
	{
		pp.showProgress(null, context.getString(R.string.sending_data), 0, false);
		// Taken before the rows are read, so anything changed while this run sends counts as
		// changed in the next run.
		String started = Util.calendarToString(Calendar.getInstance());
		String last = db.getConfig("data_last_sync");
		last = last == null ? "" : last;
		String[] since = {last, last};
		JSONObject request = session.CreateRequest("sync_data");
		request.put("collection", rows("select id, server_id, modified, deleted from collection" + CHANGED, since));
		request.put("sample", rows("select id, server_id, collection_id, parent_field_value_id, app_struct_id, modified, deleted from sample" + CHANGED, since));
		// Values of changed collections (their own, without a sample) and of changed samples; each
		// CHANGED needs two arguments, four here.
		JSONArray values = rows("select fv.id as id, fv.server_id as server_id, app_field_id, collection_id, sample_id, text_value, long_value,"
				+ " double_value, measurement_unit_id, modified, deleted, af.field_type_id as field_type_id"
				+ " from field_value fv left join app_field af on af.id=fv.app_field_id"
				+ " where (sample_id is null and collection_id in (select id from collection" + CHANGED + "))"
				+ " or sample_id in (select id from sample" + CHANGED + ")", new String[]{last, last, last, last});
		List<Pair<String, File>> files = new ArrayList<Pair<String, File>>();
		for (int i = 0; i < values.length(); i++)
		{
			JSONObject value = values.getJSONObject(i);
			// Only a path starting with "/" is a local file still to upload; saveServerIds later
			// replaces it with the server's path, so it is not sent again.
			String path = value.optString("text_value", "");
			// Through the left join, a value whose app field row is missing has no field_type_id,
			// so optInt gives 0.
			if (Arrays.asList(RecordStruct.ATTACHMENT_FIELD_IDS).contains(value.optInt("field_type_id")) && path.startsWith("/"))
				files.add(new Pair<String, File>("file_" + value.getLong("id"), new File(path)));
			// The field type is only needed for the check above and is not sent.
			value.remove("field_type_id");
		}
		request.put("field_value", values);
		// A generic array cannot be created without an unchecked conversion.
		@SuppressWarnings("unchecked")
		JSONObject response = Server.sendRequestSlowFiles(request, false, files.toArray(new Pair[files.size()]));
		Server.CheckJSONError(response);
		sn.numCollections = saveServerIds("collection", response);
		sn.numSamples = saveServerIds("sample", response);
		sn.numValues = saveServerIds("field_value", response);
		// The member's share groups are replaced wholesale by the server's list on every run.
		db.getWritableDatabase().delete("share_group", null, null);
		JSONArray groups = response.getJSONArray("share_group");
		for (int i = 0; i < groups.length(); i++)
		{
			JSONObject group = groups.getJSONObject(i);
			ContentValues row = new ContentValues();
			row.put("id", group.getLong("id"));
			row.put("name", group.getString("name"));
			row.put("logo", group.isNull("logo") ? null : group.getString("logo"));
			row.put("is_public", group.getInt("is_public"));
			db.getWritableDatabase().insertOrThrow("share_group", null, row);
		}
		// Advanced only after the whole answer is stored, so a run that throws earlier sends the
		// same rows again next time.
		db.setConfig("data_last_sync", started);
	}

	/**
	 * The rows of a query as objects keyed by column, without the null columns.
	 */
	private JSONArray rows(String sql, String[] args) throws JSONException
	{
		JSONArray ret = new JSONArray();
		Cursor c = db.getReadableDatabase().rawQuery(sql, args);
		try
		{
			while (c.moveToNext())
			{
				JSONObject row = new JSONObject();
				for (int i = 0; i < c.getColumnCount(); i++)
					if (c.getType(i) == Cursor.FIELD_TYPE_INTEGER)
						row.put(c.getColumnName(i), c.getLong(i));
					else if (c.getType(i) == Cursor.FIELD_TYPE_FLOAT)
						row.put(c.getColumnName(i), c.getDouble(i));
					else if (!c.isNull(i))
						row.put(c.getColumnName(i), c.getString(i));
				ret.put(row);
			}
		} finally
		{
			c.close();
		}
		return ret;
	}

	/**
	 * Stores the server ids of the answer's rows of a table, and of values the server path of
	 * their uploaded file. Returns the number of rows.
	 */
	private int saveServerIds(String table, JSONObject response) throws JSONException
	{
		JSONArray rows = response.getJSONArray(table);
		for (int i = 0; i < rows.length(); i++)
		{
			JSONObject row = rows.getJSONObject(i);
			// Each answer row carries the local id and the server id.
			db.execSQL("update " + table + " set server_id=? where id=?", new String[]{row.getString("server_id"), row.getString("id")});
			// For an uploaded file the server's path replaces the local path.
			if (row.has("text_value"))
				db.execSQL("update field_value set text_value=? where id=?", new String[]{row.getString("text_value"), row.getString("id")});
		}
		return rows.length();
	}
}
