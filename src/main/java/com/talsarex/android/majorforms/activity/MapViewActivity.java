package com.talsarex.android.majorforms.activity;

import android.app.Activity;

public class MapViewActivity extends Activity {

}
