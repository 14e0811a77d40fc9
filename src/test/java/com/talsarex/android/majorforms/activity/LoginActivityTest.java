/*
 * Tests the login screen: login builds it from an intent, types a name and a password and clicks
 * the login button. A login from the start screen's menu finishes the screen, saves the trimmed
 * name and password in the profile and starts a sync, which then brings a structure and the user's
 * groups. Failing logins show the server's message, keep the screen open and start no sync. With
 * saved credentials, a custom field's button opens a browser on a wizard URL whose trailing
 * session id the server accepts.
 */
package com.talsarex.android.majorforms.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.widget.EditText;

import com.talsarex.android.majorforms.AppTest;
import com.talsarex.android.majorforms.Profile;
import com.talsarex.android.majorforms.chat.ChatGroup;
import com.talsarex.android.majorforms.field.CustomField;
import com.talsarex.android.majorforms.sync.Server;
import com.talsarex.android.majorforms.sync.SyncService;
import com.talsarex.android.majorforms.sync.SyncServiceTest;
import com.talsarex.android.majorforms_1026.R;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.Host;

public class LoginActivityTest extends AppTest
{
	private LoginActivity login(Intent intent, String name, String password)
	{
		LoginActivity activity = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
		((EditText) activity.findViewById(R.id.loginname)).setText(name);
		((EditText) activity.findViewById(R.id.password)).setText(password);
		activity.findViewById(R.id.loginButton).performClick();
		return activity;
	}

	@Test
	public void loginFromStartScreenMenuSavesProfileAndStartsSync() throws Exception
	{
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Pops any service the start screen started on setup, so the later peek sees the one the
		// login started.
		shadowOf(main).getNextStartedService();
		shadowOf(main).clickMenuItem(R.string.menu_login);
		// The padded name is saved without its spaces.
		LoginActivity activity = login(shadowOf(main).getNextStartedActivity(), " anna ", "meadow7");
		Host.waitFor(activity::isFinishing, 10000);

		Profile p = MainActivity.pdb.load();
		assertEquals("anna", p.loginname);
		assertEquals("meadow7", p.pwd);
		assertEquals(SyncService.class.getName(), shadowOf(activity).peekNextStartedService().getComponent().getClassName());
		// Running the sync fetches one structure and the groups of the logged-in user.
		SyncService.SyncNotification sn = SyncServiceTest.runSync();
		assertEquals(1, sn.numStruct);
		assertEquals("Birders of the north", ChatGroup.getMyGroupsFromDb(MainActivity.getDb()).get(0).name);
	}

	@Test
	public void wrongPasswordOrEmptyNameShowsServerMessage() throws Exception
	{
		// Each case is name, password and the server message expected for them.
		String[][] cases = {{"anna", "meadow8", "Wrong login name or password"}, {"", "x", "This operation requires registration"}};
		for (String[] c : cases)
		{
			LoginActivity activity = login(new Intent(), c[0], c[1]);
			Host.waitFor(() -> {
				AlertDialog a = ShadowAlertDialog.getLatestAlertDialog();
				// The progress dialog is skipped; only a showing dialog of another kind holds the
				// server's message.
				return a != null && !(a instanceof ProgressDialog) && a.isShowing();
			}, 10000);
			AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(c[2], shadowOf(alert).getMessage().toString());
			alert.dismiss();
			// A failed login keeps the screen open and starts no sync.
			assertFalse(activity.isFinishing());
			assertNull(shadowOf(activity).getNextStartedService());
		}
	}

	@Test
	public void customFieldOpensWizardWithNewSessionInBrowser() throws Exception
	{
		// The default database needs a structure for getSampleRecordStruct below.
		dbWithStruct();
		Profile p = MainActivity.pdb.load();
		p.loginname = "bert";
		p.pwd = "oak-tree";
		MainActivity.pdb.save(org.robolectric.RuntimeEnvironment.getApplication(), p);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		new CustomField().getCustomFieldView(main, MainActivity.getDb().getSampleRecordStruct(null).newRecord())
				.findViewById(R.id.button).performClick();
		// The button fetches a session before opening the browser, so the started activity appears
		// asynchronously.
		Host.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null, 10000);

		Intent browser = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		String url = browser.getDataString();
		String prefix = "http://test-server.example/admin/add_field_wizard.php?step=1&from_mobile=1&target_id=3&app_id=1026&PHPSESSID=";
		assertEquals(prefix, url.substring(0, prefix.length()));
		// Everything after the fixed prefix is the session id; an errorcode of 0 with share groups
		// in the answer shows the server accepts it.
		JSONObject answer = Server.sendRequestSlow(new JSONObject().put("action", "sync_data").put("PHPSESSID", url.substring(prefix.length())));
		assertEquals(0, answer.getInt("errorcode"));
		assertEquals("Family", answer.getJSONArray("share_group").getJSONObject(0).getString("name"));
	}
}
