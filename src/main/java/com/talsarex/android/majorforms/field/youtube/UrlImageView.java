/*
 * A LinearLayout that shows an indeterminate spinner until an image fetched from a URL is ready,
 * then swaps in the image. init builds and adds both child views once. Each setImageDrawable call
 * resets to the spinner and starts a background AsyncTask, whose onPostExecute shows the decoded
 * Drawable on the UI thread.
 */
package com.talsarex.android.majorforms.field.youtube;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

public class UrlImageView extends LinearLayout {
    
    private Context mContext;
    private ImageView mImage;
    private ProgressBar mSpinner; 
    private String imageUrl;
    
    public UrlImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }
    
    
    public UrlImageView(Context context) {
        super(context);
        init(context);
    }
        
    /**
     * Both constructors end here. The spinner is added before the image so it comes first in the
     * row, and the image starts out GONE.
     */
    private void init(Context context) {
        mContext = context;
        mImage = new ImageView(mContext);
        mImage.setLayoutParams(new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, 
                LayoutParams.WRAP_CONTENT));
        mImage.setVisibility(View.GONE);
        
        mSpinner = new ProgressBar(mContext);
        mSpinner.setLayoutParams(new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, 
                LayoutParams.WRAP_CONTENT));
        mSpinner.setIndeterminate(true);
        addView(mSpinner);
        
        addView(mImage);
    }
        
    public void setImageDrawable(String imageUrl) {
        Log.e("x", "setImageDrawable: " + imageUrl + ", this: " + this.imageUrl);
        mSpinner.setVisibility(View.VISIBLE);
        mImage.setVisibility(View.GONE);  
        this.imageUrl = imageUrl; 
                
        // The task reads the imageUrl parameter, not the field of the same name.
        AsyncTask<Void, Void, Drawable> task = new AsyncTask<Void, Void, Drawable>() {
            @Override
            protected Drawable doInBackground(Void... params) {
                Drawable drawable;
                    try {
                        drawable = getDrawableFromUrl(imageUrl);
                    } catch (Exception e) {
                        e.printStackTrace();
                        drawable = null;
                    }
                
                return drawable;
            }
            
            @Override
            protected void onPostExecute(Drawable result) {
                // A null result leaves the ImageView empty but visible, and the spinner is hidden
                // either way.
                mImage.setImageDrawable(result);
                
                mImage.setVisibility(View.VISIBLE);
                mSpinner.setVisibility(View.GONE);
            }
        };
        
        task.execute();
    }
    
    /**
     * Opens the stream with URL.openStream and closes it in finally, whether decoding succeeds or
     * throws.
     */
    private static Drawable getDrawableFromUrl(String url) throws IOException,
            MalformedURLException {
        InputStream in = new URL(url).openStream();
        try {
            return Drawable.createFromStream(in, "name");
        } finally {
            in.close();
        }
    }
    
}
