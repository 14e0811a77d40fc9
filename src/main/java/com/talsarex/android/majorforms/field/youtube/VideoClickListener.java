/*
 * Callback that receives the Video a user picked from a list.
 */
package com.talsarex.android.majorforms.field.youtube;

public interface VideoClickListener {
    public void onVideoClicked(Video video);
}
