/*
 * Builds a form row with a title and a button that lets a user add a field on the server. A click
 * loads the stored Profile. With a non-empty login name, a LoginAsyncTask obtains a session and
 * then opens the server's add-field wizard in a browser; otherwise a dialog offers to open
 * LoginActivity.
 */
package com.talsarex.android.majorforms.field;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talsarex.android.majorforms.Profile;
import com.talsarex.android.majorforms.activity.LoginActivity;
import com.talsarex.android.majorforms.activity.MainActivity;
import com.talsarex.android.majorforms.record.Record;
import com.talsarex.android.majorforms.sync.Local;
import com.talsarex.android.majorforms.sync.SyncSession;
import com.talsarex.android.majorforms.util.LoginAsyncTask;
import com.talsarex.android.majorforms_1026.R;

public class CustomField {

	
	public View getCustomFieldView(final Activity activity, final Record record) {
		final LinearLayout customField = (LinearLayout) activity
				.getLayoutInflater().inflate(R.layout.field_custom, null);

		final TextView tv = (TextView) customField.findViewById(R.id.title);
		tv.setTypeface(MainActivity.font, Typeface.BOLD);
		tv.setText(R.string.custom_field_title);
		tv.setTextColor(activity.getResources().getColor(R.color.app_font_color));

		final Button addFieldButton = (Button) customField
				.findViewById(R.id.button);

		addFieldButton.setTypeface(MainActivity.font, Typeface.BOLD);
		addFieldButton
				.setText(R.string.custom_field_button);
		addFieldButton.setTextColor(activity.getResources().getColor(R.color.app_font_color));
		addFieldButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onCustomFieldClicked(activity, record);
			}

		});

		return customField;
	}

	private void onCustomFieldClicked(Activity activity, Record record) {
		final Profile p = MainActivity.pdb.load();
		// Null and empty login names both count as not logged in.
		if (p.loginname != null && !p.loginname.isEmpty()) {
			// only if we are logged in
			showCustomFieldWebpage(p, activity, record);
		} else {
			showLoginNeededDialog(activity);
		}
	}

	private void showCustomFieldWebpage(final Profile p, final Context activity, Record record) {
		// A structure with an appStructId is sent as the negative of that id; otherwise the field
		// kind id is sent unchanged. So appStructId 7 gives -7, while a null appStructId with
		// fieldKindId 3 gives 3.
		final int targetId =record.recordStruct.appStructId != null ? -record.recordStruct.appStructId : record.recordStruct.fieldKindId;

		new LoginAsyncTask(activity, p) {

			@Override
			public void onLoggedin(SyncSession s) {
				// The URL is built only inside onLoggedin, once the session id exists; the app id
				// comes from an integer resource.
				final String target = Local.getServerBaseUrl()
						+ "admin/add_field_wizard.php?step=1&from_mobile=1&target_id="
						+ targetId + "&app_id="+activity.getResources().getInteger(R.integer.app_id)+"&PHPSESSID=" + s.sessionid;
				final Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(target));
				activity.startActivity(i);

			}

		}.execute();
	}

	private void showLoginNeededDialog(final Context activity) {
		AlertDialog.Builder ab = new AlertDialog.Builder(activity);
		ab.setTitle(activity.getString(R.string.login_required));
		ab.setMessage(activity.getString(R.string.registered_user_can_add_field));
		// Yes opens LoginActivity; No has no listener and only closes the dialog.
		ab.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				activity.startActivity(new Intent(activity, LoginActivity.class));
			}
		});
		ab.setNegativeButton(R.string.no, null);
		ab.show();
	}
}
