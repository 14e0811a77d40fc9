package com.talsarex.android.majorforms.sync;

import android.content.Context;

import com.talsarex.android.majorforms.db.LocalDatabase;
import com.talsarex.android.majorforms_1026.R;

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

	private final Context context;
	private final LocalDatabase db;
	private final ProgressPublisher pp;

	public SyncDatabase(Context context, LocalDatabase db, ProgressPublisher pp)
	{
		this.context = context;
		this.db = db;
		this.pp = pp;
	}

	public SyncService.SyncNotification sync() throws Exception
	{
		SyncService.SyncNotification sn = new SyncService.SyncNotification();
		sn.numStruct = syncStruct();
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
}
