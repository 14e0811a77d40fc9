// Stand-in for the Maps v1 library (com.google.android.maps), which can't be had: a renderer that is not
// rebuilt. The activity that holds a MapView.
package com.google.android.maps;

import android.app.Activity;

/**
 * Unlike Maps v1, this needs no isRouteDisplayed().
 */
public abstract class MapActivity extends Activity {

}
