/*
 * Builds a web article from one sample record, lets the user edit it, and uploads it to the
 * server. onCreate reads the collection, parent and sample ids from the intent, loads the sample
 * through a CollectionCache and converts it into an Article. A sample without a location ends the
 * activity after an alert. Otherwise the views are built from the article and categories are
 * fetched in the background. Picking a category refreshes the subcategory spinner. onSave copies
 * the views back into the article, uploads local image files to get their relative paths, and then
 * sends the article JSON.
 */
package com.talsarex.android.majorforms.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.util.Pair;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.talsarex.android.majorforms.CollectionCache;
import com.talsarex.android.majorforms.Consts;
import com.talsarex.android.majorforms.field.AppField;
import com.talsarex.android.majorforms.field.GpsField;
import com.talsarex.android.majorforms.field.MediaField;
import com.talsarex.android.majorforms.field.MediaFieldData;
import com.talsarex.android.majorforms.record.LocalId;
import com.talsarex.android.majorforms.record.Record;
import com.talsarex.android.majorforms.sync.Server;
import com.talsarex.android.majorforms.sync.SyncSession;
import com.talsarex.android.majorforms.util.ProgressAsyncTask;
import com.talsarex.android.majorforms.util.Util;
import com.talsarex.android.majorforms_1026.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ArticleEditActivity extends Activity {

	/**
	 * Pairs a sample's media with the server-relative path that onSave fills in. relpath must be
	 * set before toJson runs; org.json drops a key put with a null value.
	 */
	public static class SectionImage {
		public MediaFieldData mediaFieldData;
		
		protected String relpath;

		public Object toJson() throws JSONException {
			JSONObject ret=new JSONObject();
			ret.put("title", "Image");
			ret.put("relpath", this.relpath);
			return ret;
		}
	}

	/**
	 * titleEditText and htmlEditText are set by addSection and read by uiToArticle; they stay null
	 * for a section that was never displayed.
	 */
	public static class Section {
		public String title;
		public String html;
		public List<SectionImage> images;

		public EditText titleEditText;
		public EditText htmlEditText;

		public Section() {
			images = new ArrayList<SectionImage>();
		}

		/**
		 * A JSONException is only printed, so the object may come back partly filled; null title
		 * or html values leave their keys out.
		 */
		public Object toJson() {
			JSONObject ret=new JSONObject();
			try {
				ret.put("title",title);
				ret.put("html",html);
				JSONArray imgs=new JSONArray();
				for (SectionImage s:images)
					imgs.put(s.toJson());
				ret.put("images", imgs);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return ret;
		}
	}

	public static class Article {
		public String title;
		public Location location;
		public Integer categoryId;
		public Integer subcategoryId;
		public List<Section> sections;

		public Article() {
			sections = new ArrayList<Section>();
		}

		/**
		 * A null or 0 category or subcategory id is left out of the JSON, so an article with no
		 * chosen subcategory sends only category_id.
		 */
		public JSONObject toJson() {
			JSONObject ret=new JSONObject();
			try {
				ret.put("title", title);
				if ((categoryId != null) && (categoryId != 0))
					ret.put("category_id", categoryId);
				if ((subcategoryId != null) && (subcategoryId != 0))
					ret.put("subcategory_id", subcategoryId);
				ret.put("location",
						GpsField.locationToDbStringJSON(location));
				JSONArray secs = new JSONArray();
				for (Section s : sections)
					secs.put(s.toJson());
				ret.put("sections",secs);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return ret;
		}
	}

	/**
	 * Resolves the sample id from the intent; it is built in onCreate from the collection and
	 * parent ids.
	 */
	private CollectionCache collectionCache;
	private LocalId collectionId;
	private LocalId parentLocalId;
	private Record sample;
	private Article article;
	private Handler handler;
	private TextView titleEditText;
	private TextView locationTextView;
	private LinearLayout linearLayout;
	private Spinner categorySpinner;
	private Spinner subcategorySpinner;
	/**
	 * Category list from the server, each entry having name, id and optional subcategories; it
	 * stays null until loadCategories succeeds, and both spinners index into it by position.
	 */
	private JSONArray categories;
	private JSONObject jsonObject;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		handler = new Handler();

		setContentView(R.layout.activity_article_edit);
		collectionId = Util.getLocalIdExtra(getIntent(), "collection_local_id");
		parentLocalId = Util.getLocalIdExtra(getIntent(),
				"parent_local_id");
		this.collectionCache = MainActivity.getDb().getSamplesForCollection(
				collectionId, parentLocalId);
		final LocalId sample_local_id = Util.getLocalIdExtra(getIntent(),
				"sample_local_id");
		// The collection cache turns the sample id into its Record; articleFromSample below
		// requires it to be non-null.
		sample = collectionCache.get(sample_local_id);
		articleFromSample();
		// When the sample has no location, no views are set up or loaded, and dismissing the alert
		// closes the activity.
		if (article.location == null) {
			Util.showAlert(this, "Please select a sample with a location.")
					.setOnDismissListener(new OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface arg0) {
							ArticleEditActivity.this.finish();
						}
					});
		} else {
			findViews();
			initViews();
			loadCategories();
		}
	}

	private void findViews() {
		titleEditText = (TextView) this.findViewById(R.id.titleEditText);
		locationTextView = (TextView) this.findViewById(R.id.locationTextView);
		linearLayout = (LinearLayout) this.findViewById(R.id.linearLayout);
		categorySpinner = (Spinner) this.findViewById(R.id.spinner1);
		subcategorySpinner = (Spinner) this.findViewById(R.id.spinner2);
		// Each change of category rebuilds the subcategory adapter to match the newly selected
		// entry.
		categorySpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// Category changed, refresh subcategories
				initSubcategories();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});
	}

	/**
	 * Names are added in the order of the categories array, so a spinner position maps directly to
	 * an array index.
	 */
	private void initCategories() {
		ArrayAdapter<String> adapter=new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		categorySpinner.setAdapter(adapter);
		for (int i=0;i<categories.length();i++) {
			try {
				adapter.add(categories.getJSONObject(i).getString("name"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	private void initSubcategories() {
		try {
			// Relies on categorySpinner positions matching the categories array order; a category without
			// subcategories hides the second spinner.
			JSONArray subs = categories.getJSONObject(categorySpinner.getSelectedItemPosition()).optJSONArray("subcategories");
			// A missing or empty subcategories array hides the second spinner; uiToArticle then
			// skips the subcategory id as well.
			if ((subs == null) || (subs.length()==0)) {
				subcategorySpinner.setVisibility(View.GONE);
			} else {
				subcategorySpinner.setVisibility(View.VISIBLE);
				ArrayAdapter<String> adapter=new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item);
				adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				subcategorySpinner.setAdapter(adapter);
				for (int i=0;i<subs.length();i++)
					adapter.add(subs.getJSONObject(i).getString("name"));
			}
		} catch(JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Fetches categories off the UI thread with a progress dialog. A null result, from any
	 * exception in the request, shows a connectivity alert and closes the activity. A reply
	 * without a categories array closes it directly, as does cancelling.
	 */
	private void loadCategories() {
		new ProgressAsyncTask<Void, Void, JSONObject>(this) {
			@Override
			protected void onPreExecute() {
				this.title = "Loading categories";
				super.onPreExecute();
			}

			@Override
			protected JSONObject doInBackground(Void... params) {
				try {
					final JSONObject request = new JSONObject();
					request.put("action", "get_article_categories");
					return Server
							.sendRequestSlow(request);
				} catch (Exception e) {
					e.printStackTrace();
					return null;
				}
			}

			@Override
			protected void onPostExecute(JSONObject result) {
				super.onPostExecute(result);
				if (result == null)
					Util.showAlert(ArticleEditActivity.this,"This feature needs internet connection").setOnDismissListener(new OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface arg0) {
							ArticleEditActivity.this.finish();
						}
					});
				else
					try {
						// categories must be assigned before initCategories, since the spinner
						// listener reads it to build subcategories.
						categories = result.getJSONArray("categories");
						initCategories();
					} catch (JSONException e) {
						finish();
					}
			}

			@Override
			protected void onCancelled(JSONObject result) {
				super.onCancelled(result);
				finish();
			}
		}.execute();
	}

	/**
	 * Takes the title from the first small text field. It then creates one "Description" section
	 * whose html comes from the first field of either large text type. That section's images are
	 * the media of the first photo field for which Util.isImage accepts the path.
	 */
	public void articleFromSample() {
		article = new Article();
		Location loc = sample.getFirstLocation();
		if (loc != null)
			article.location = loc;
		AppField small = sample.recordStruct.getFirstField(Consts.FIELD_TYPE_SMALL_TEXT);
		article.title = sample.getString(small, null);
		Section section = new Section();
		article.sections.add(section);
		section.title = "Description";
		AppField large = sample.recordStruct
				.getFirstField(Consts.FIELD_TYPE_LARGE_TEXT,
						Consts.FIELD_TYPE_LARGE_RICH_TEXT);
		section.html = sample.getString(large, null);
		AppField photo = sample.recordStruct.getFirstPhotoField();
		List<MediaFieldData> photos = sample.getMediaFields(photo);
		for (MediaFieldData m : photos)
			if (Util.isImage(m.path)) {
				SectionImage si = new SectionImage();
				si.mediaFieldData = m;
				section.images.add(si);
			}
	}

	/**
	 * Copies the edited text of every displayed section back into the article, then takes the
	 * category id from the selected spinner position. A subcategory id is read only when that
	 * category has a non-empty subcategories list. A JSONException stops the copy at that point
	 * and keeps earlier values.
	 */
	public void uiToArticle() {
		try {
			article.title = titleEditText.getText().toString();
			for (Section s: article.sections) {
				if (s.titleEditText != null)
					s.title = s.titleEditText.getText().toString();
				if (s.htmlEditText != null)
					s.html = s.htmlEditText.getText().toString();
			}
			JSONObject categ = categories.getJSONObject(categorySpinner.getSelectedItemPosition());
			article.categoryId = categ.getInt("id");
			JSONArray subs = categ.optJSONArray("subcategories");
			if ((subs != null) && (subs.length()>0)) {
				JSONObject sub = subs.getJSONObject(subcategorySpinner.getSelectedItemPosition());
				article.subcategoryId = sub.getInt("id");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The location is shown as a short trimmed string; sections are numbered from 1 in list order.
	 */
	private void initViews() {
		String locStr = GpsField.locationToShortUserString(this,
				article.location);
		if (locStr != null)
			locStr = locStr.trim();
		locationTextView.setText(locStr);
		titleEditText.setText(article.title);
		int counter = 1;
		for (Section section : article.sections) {
			addSection(section, counter++);
		}
	}

	/**
	 * Each section adds, in order, a centered label, a title box, a body box and an image gallery
	 * to the layout. The body box shows the HTML rendered by Html.fromHtml, and uiToArticle reads
	 * that rendered text back as a string.
	 */
	private void addSection(Section section, int num) {
		TextView sectionLabel=new TextView(this);
		sectionLabel.setText("Section " + num);
		sectionLabel.setGravity(Gravity.CENTER);
		linearLayout.addView(sectionLabel);

		section.titleEditText = new EditText(this);
		section.titleEditText.setText(section.title);
		linearLayout.addView(section.titleEditText);
		
		section.htmlEditText=new EditText(this);
		if (section.html != null)
			section.htmlEditText.setText(Html.fromHtml(section.html));
		linearLayout.addView(section.htmlEditText);
		
		Gallery g=new Gallery(this);
		List<MediaFieldData> mediaFields=new ArrayList<MediaFieldData>();
		for (SectionImage si:section.images)
			mediaFields.add(si.mediaFieldData);
		g.setAdapter(new MediaField.SampleImagesAdapter(this, mediaFields, false));
		linearLayout.addView(g);
	}

	/**
	 * uiToArticle must run here on the UI thread, because the background task cannot read the
	 * views.
	 */
	public void onSave(View view) {
		uiToArticle();
		new ProgressAsyncTask<Void, Void, JSONObject>(this) {
			private Exception e;

			@Override
			protected void onPreExecute() {
				this.title = "Uploading article";
				super.onPreExecute();
			}

			@Override
			protected JSONObject doInBackground(Void... params) {
				try {
					final JSONObject request = new JSONObject();
					request.put("action", "save_article");
					// TODO: Handle internet connection
					SyncSession session=Server.CreateNewSession(MainActivity.pdb.load(), this.context, null, false);
					for (Section s:article.sections) {
						for (SectionImage si:s.images) {
							// A path starting with "/" is taken as a local file: it is uploaded
							// and the server's relpath is stored. Any other path is copied into
							// relpath unchanged, so "/x/a.jpg" is uploaded while "media/a.jpg" is
							// sent as is.
							if (si.mediaFieldData.path.startsWith("/")) {
								final JSONObject fileUploadRequest = new JSONObject();
								fileUploadRequest.put("action","upload_article_file");
								session.CreateRequest(fileUploadRequest);
								final JSONObject response = Server.sendRequestSlowFiles(fileUploadRequest,false,new Pair<String, File>("file",new File(si.mediaFieldData.path)));
								si.relpath=response.getString("relpath");
								Log.e("", ""+response);
							} else {
								si.relpath=si.mediaFieldData.path;
							}
						}
					}
					// The article is serialized only after the loop, because SectionImage.toJson
					// reads the relpath values set above.
					final JSONObject articleJson=article.toJson();
					request.put("article", articleJson);
					Log.e("", ""+articleJson);
					// Cancellation is checked only after all image uploads have finished, just
					// before the article itself is sent.
					if (isCancelled())
						throw new Exception("Canceled");
					session.CreateRequest(request);
					return Server
							.sendRequestSlow(request);
				} catch (Exception e) {
					// Keeping the exception lets onPostExecute show the real cause instead of a
					// generic message.
					this.e = e;
					return null;
				}
			}

			@Override
			protected void onPostExecute(JSONObject result) {
				super.onPostExecute(result);
				if (result != null) {
					Util.showAlert(this.context, "Article has been added to the database").setOnDismissListener(new OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							finish();
						}
					});
				} else {
					Util.showAlert(this.context, this.e);
				}
			}

		}.execute();
	}

}
