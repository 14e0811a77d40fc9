package com.talsarex.android.majorforms.activity;

import android.app.Activity;
import android.content.Intent;

public class CollectionActivity extends Activity {

	public void handleResult(int requestCode, int resultCode, Intent data) {
		throw new UnsupportedOperationException("missing");
	}

}
