/*
 * Shows a burial record fetched from a public grave-records website for the id passed in the
 * intent. On create it starts two background fetches: one downloads the record page and pulls
 * name, birth, death and burial text out of it by regular expression, the other downloads the
 * photo page, decodes the thumbnail and remembers a larger image's address. Tapping the image then
 * downloads and shows that larger image once.
 */
package com.talsarex.android.majorforms.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.talsarex.android.majorforms.util.ProgressAsyncTask;
import com.talsarex.android.majorforms.util.Util;
import com.talsarex.android.majorforms_1026.R;

import java.io.InputStream;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GraveActivity extends Activity {
	private ImageView image;
	private String largeImageUrl;
	private TextView birth;
	private TextView death;
	private TextView burial;
	private TextView name;
	private String id;
	private TextView text;

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_grave);

		name = (TextView) findViewById(R.id.name);
		birth = (TextView) findViewById(R.id.birth);
		death = (TextView) findViewById(R.id.death);
		text = (TextView) findViewById(R.id.text);
		burial = (TextView) findViewById(R.id.burial);
		image = (ImageView) findViewById(R.id.image);
		// The intent must carry extras with an id string, which is appended to both page queries.
		id = getIntent().getExtras().getString("id");

		image.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The tap does nothing until LoadImageTask has found a large image, and nothing
				// again after one has been shown, since a successful load clears the address.
				if(largeImageUrl != null && largeImageUrl.length()>0)
					new LoadLargeImageTask(GraveActivity.this).execute();
			}
		});

		new LoadDataTask(this).execute();
		new LoadImageTask().execute();
	}

	
	private class LoadImageTask extends AsyncTask<Void, Void, Bitmap> {

		@Override
		protected Bitmap doInBackground(Void... params) {
			try {
				InputStream is = new URL("http://www.findagrave.com/cgi-bin/fg.cgi?page=pv&GRid=" + id).openStream();
				String s = Util.inputStreamToString(is, "UTF-8");
				is.close();
				String src = findFirst("thumbSel' ><img src=\"(.*?)\" width=60>", s);
				
				// Without a thumbnail the page is treated as having no photo, so no large image
				// address is recorded either.
				if(src == null || src.length() == 0)
					return null;
				
				largeImageUrl = findFirst("<td align=center class='gr'><img src=\"(.*?)\"", s); 
				// The large image is taken from an img tag in the picture cell, falling back to
				// the link in that cell when no img source matches.
				if(largeImageUrl == null || largeImageUrl.length() == 0)
					largeImageUrl = findFirst("<td align=center class='gr'><a href=\"(.*?)\"", s);
				
				InputStream is2 = new URL(src).openStream();
				Bitmap bitmap = BitmapFactory.decodeStream(is2);
				is2.close();
				return bitmap;
			} catch(Exception e) {}
			
			// Any failure is swallowed and yields null, which clears the image view in
			// onPostExecute.
			return null;
		}
		
		@Override
		protected void onPostExecute(Bitmap result) {
			image.setImageBitmap(result);
			super.onPostExecute(result);
		}		
	}
	

	private class LoadLargeImageTask extends ProgressAsyncTask<Void, Void, Bitmap> {

		public LoadLargeImageTask(Context context) {
			super(context);
		}

		@Override
		protected Bitmap doInBackground(Void... params) {
			try {
				InputStream is = new URL(largeImageUrl).openStream();
				try {
					return BitmapFactory.decodeStream(is);
				} finally {
					is.close();
				}
			}
			catch (Exception e) { e.printStackTrace(); }
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Bitmap result) {
			if(result != null) {
				largeImageUrl = null;
				image.setImageBitmap(result);
			}
			super.onPostExecute(result);
		}
	}

	
	private class LoadDataTask extends ProgressAsyncTask<Void, Void, String> {

		Throwable error;
		
		public LoadDataTask(Context context) {
			super(context);
		}
		
		@Override
		protected String doInBackground(Void... params) {
			try {
				InputStream is = new URL("http://www.findagrave.com/cgi-bin/fg.cgi?page=gr&GRid=" + id).openStream();
				try {
					return Util.inputStreamToString(is, "UTF-8");
				} finally {
					is.close();
				}
			} catch(Exception e) { error = e; }

			return null;
		}
		
		@Override
		protected void onPostExecute(String result) {
			// A failed download shows the error and closes the screen once the alert is dismissed;
			// the fields are filled only when the page arrived.
			if(error !=null) {
				AlertDialog alert = Util.showAlert(GraveActivity.this, error.getMessage());
				alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						GraveActivity.this.finish();
					}
				});
			} else {
				// Each field is the first capture of a pattern over the page; a missing match
				// gives an empty string, and newlines in the name become spaces to keep it on one
				// line.
				name.setText(cleanHtml(findFirst("2 class=\"plus2\"><B>(.*?)</B>", result)).replace("\n", " "));
				birth.setText(cleanHtml(findFirst("Birth:&nbsp;</td><td valign=top  align=left>(.*?)</td", result)));
				death.setText(cleanHtml(findFirst("Death:&nbsp;</td><td valign=top align=left>(.*?)</td", result)));
				burial.setText(cleanHtml(findFirst("Burial:<br>(.*?)<br>Created by", result)));

				super.onPostExecute(result);
			}
		}
	}

	
	public String cleanHtml(String in) {
		return Html.fromHtml(in).toString();
	}
	
	
	public String findFirst(String pattern, String text) {
		// DOTALL lets a capture span line breaks in the page, and the lazy groups stop at the
		// nearest closing marker.
		Pattern p = Pattern.compile(pattern, Pattern.DOTALL);
		Matcher m = p.matcher(text);
		
		if(!m.find())
			return "";
		
		return m.group(1);
	}
}
