package com.talsarex.android.majorforms.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.talsarex.android.majorforms.Profile;
import com.talsarex.android.majorforms.sync.SyncService;
import com.talsarex.android.majorforms.sync.SyncSession;
import com.talsarex.android.majorforms.util.LoginAsyncTask;
import com.talsarex.android.majorforms_1026.R;

/**
 * The login name and password of the default profile. Logging in saves them and checks them with
 * the server; once they are accepted the sync starts and the screen closes.
 */
public class LoginActivity extends Activity
{
	private Profile profile;
	private EditText loginname;
	private EditText password;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		MainActivity.initGlobals(this);
		setContentView(R.layout.activity_login);
		profile = MainActivity.pdb.load();
		loginname = (EditText) findViewById(R.id.loginname);
		password = (EditText) findViewById(R.id.password);
		loginname.setText(profile.loginname);
		password.setText(profile.pwd);
	}

	public void onLogin(View v)
	{
		// Only the login name is trimmed; the password is kept as typed, spaces included.
		profile.loginname = loginname.getText().toString().trim();
		profile.pwd = password.getText().toString();
		// Saved before the server check, so the typed values stay in the profile even if the login
		// fails.
		MainActivity.pdb.save(this, profile);
		new LoginAsyncTask(this, profile)
		{
			@Override
			public void onLoggedin(SyncSession session)
			{
				// The sync service starts only from this callback, once the task hands over a
				// session.
				startService(new Intent(LoginActivity.this, SyncService.class));
				finish();
			}
		}.execute();
	}
}
