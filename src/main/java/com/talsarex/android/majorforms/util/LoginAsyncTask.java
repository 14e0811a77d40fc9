package com.talsarex.android.majorforms.util;

import android.content.Context;
import android.os.AsyncTask;

import com.talsarex.android.majorforms.Profile;
import com.talsarex.android.majorforms.sync.SyncSession;

public abstract class LoginAsyncTask extends AsyncTask<Void, Void, SyncSession> {

	public LoginAsyncTask(Context context, Profile profile) {
		throw new UnsupportedOperationException("missing");
	}

	@Override
	protected SyncSession doInBackground(Void... params) {
		throw new UnsupportedOperationException("missing");
	}

	public abstract void onLoggedin(SyncSession session);

}
