/*
 * Extends the text field with a scan button. The writable view is the barcode layout with an edit
 * box bound to the record, and the button starts a barcode scan through the ZXing
 * IntentIntegrator, with this field's appFieldId as request code. When the result comes back,
 * onActivityResult writes the scanned text into both the edit box and the record.
 * createWritableView must therefore run before onActivityResult, because that is where editText is
 * assigned.
 */
package com.talsarex.android.majorforms.field;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.talsarex.android.majorforms.Consts;
import com.talsarex.android.majorforms.activity.MainActivity;
import com.talsarex.android.majorforms.record.Record;
import com.talsarex.android.majorforms_1026.R;

public class BarcodeField extends TextField {

	public BarcodeField(AppFieldGroup parent, int appFieldId, Integer appEnumId,
			String name, String help, int fieldTypeId, int reqlevel, 
			boolean autofill,Integer subAppStructId, Integer contactFieldId) {
		super(parent, appFieldId, appEnumId, name, help, fieldTypeId, reqlevel, autofill,subAppStructId, contactFieldId);
	}

	@Override
	public View createWritableView(final Activity activity, final Record record) {
		
		ll=(LinearLayout) activity.getLayoutInflater().inflate(R.layout.field_barcode, null);

		setTitle(ll);
	
		editText=(EditText) ll.findViewById(R.id.editText);
		editText.setTypeface(MainActivity.font);
		// Only optional fields get the "(optional)" hint; required ones show an empty box.
		if (reqlevel==Consts.REQLEVEL_OPTIONAL) //<-- Not Mandatory field
			editText.setHint("("+activity.getString(R.string.optional)+")");

		// The stored value is filled in before the watcher is attached, so this initial fill does
		// not reach the watcher.
		setTextViewFromRecord(editText, record);
		setTextWatcherThatSavesToRecord(record);

		final Button scan=(Button) ll.findViewById(R.id.scan);
		scan.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Barcode scan
				IntentIntegrator integrator = new IntentIntegrator(activity) {
					@Override
					protected void startActivityForResult(Intent intent, int code) {
						// in place of the library's own request code
						activity.startActivityForResult(intent, BarcodeField.this.appFieldId);
					}
				};
				integrator.initiateScan();
			}
		});
		return ll;
	}

	@Override
	public void onActivityResult(Activity activity, Record record, Intent data) {
		// put the barcode here.
		IntentResult scanResult = IntentIntegrator.parseActivityResult(
				IntentIntegrator.REQUEST_CODE, Activity.RESULT_OK, data);
		if (scanResult != null) {
			// handle scan result
			if (scanResult.getContents() != null) {
				String code = scanResult.getContents();
				editText.setText(code);
				record.setString(this, code);
			}
		}
	}

	@Override
	public View createReadonlyView(Activity activity, Record record) {
		LinearLayout ll = (LinearLayout) activity.getLayoutInflater().inflate(
				R.layout.field_read_only_text, null);
		setTitle(ll);
		TextView tv = (TextView) ll.findViewById(R.id.text);
		tv.setTypeface(MainActivity.font);

		setTextViewFromRecord(tv, record);

		return ll;
	}

}
