package com.talsarex.android.majorforms.util;

import android.content.Context;

import com.talsarex.android.majorforms.Profile;
import com.talsarex.android.majorforms.sync.Server;
import com.talsarex.android.majorforms.sync.SyncSession;
import com.talsarex.android.majorforms_1026.R;

/**
 * Logs the profile in with the server in the background behind a progress dialog. A new session
 * goes to onLoggedin on the UI thread; a failure shows the server's message (or the error) in an
 * alert instead.
 */
public abstract class LoginAsyncTask extends ProgressAsyncTask<Void, Void, SyncSession> {

	private final Profile profile;
	private Exception error;

	public LoginAsyncTask(Context context, Profile profile) {
		super(context);
		this.profile = profile;
		title = context.getString(R.string.logging_in);
	}

	@Override
	protected SyncSession doInBackground(Void... params) {
		try {
			// Any exception is kept for onPostExecute, so a failed login returns a null session
			// instead of breaking the background thread.
			return Server.CreateNewSession(profile, context, null, false);
		} catch (Exception e) {
			error = e;
			return null;
		}
	}

	@Override
	protected void onPostExecute(SyncSession session) {
		// The superclass closes the progress dialog before the callback or the alert appears.
		super.onPostExecute(session);
		if (session != null)
			onLoggedin(session);
		else
			Util.showAlert(context, error);
	}

	/**
	 * Runs on the UI thread and only receives a non-null session.
	 */
	public abstract void onLoggedin(SyncSession session);

}
