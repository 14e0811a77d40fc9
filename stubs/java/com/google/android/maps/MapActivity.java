// Stand-in for the Maps v1 library (com.google.android.maps), which can't be had: a placeholder until the map issue.
package com.google.android.maps;

import android.app.Activity;

public abstract class MapActivity extends Activity {

}
