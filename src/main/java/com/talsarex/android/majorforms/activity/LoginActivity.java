package com.talsarex.android.majorforms.activity;

import android.app.Activity;

public class LoginActivity extends Activity {

}
