/*
 * Loads article pins for the visible map area from the server and, when one is tapped, fetches
 * that article and shows it in a dialog with map overlays. loadLocationsAsync sends the map
 * centre, span and the layer settings' type and subtype ids, turns each returned item into an
 * ArticleItem, then hands the list to the callback on the main thread. ArticleItem draws its
 * marker from the shared MapPinLoader, wrapped in PinWithMarker when titles are enabled. onTap
 * fetches content in a ProgressAsyncTask and builds the dialog in onPostExecute. articleOverlays
 * holds the overlays added for the last opened article, so they can be removed when the next one
 * opens.
 */
package com.talsarex.android.majorforms.maps;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;
import com.talsarex.android.majorforms.field.MediaField;
import com.talsarex.android.majorforms.field.MediaFieldData;
import com.talsarex.android.majorforms.sensor.GPSManager;
import com.talsarex.android.majorforms.sync.Local;
import com.talsarex.android.majorforms.sync.Server;
import com.talsarex.android.majorforms.util.PolylineDecoder;
import com.talsarex.android.majorforms.util.ProgressAsyncTask;
import com.talsarex.android.majorforms.util.Util;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MajorformsArticleServer extends
		LocationFromNetworkServer<MajorformsArticleServer.ArticleItem> {
	private final MapPinLoader mapPinLoader;
	private final LayerSettings layerSettings;
	private final GPSManager.LocationContainer locationContainer;
	private final RelativeLayout rootLayout;
	/**
	 * Overlays added to the map for the most recently opened article; they are removed from the
	 * map and cleared before a new article's overlays are added, so only one article's overlays
	 * show at a time.
	 */
	private final List<Overlay> articleOverlays = new ArrayList<Overlay>();

	public MajorformsArticleServer(Activity activity,
			MapPinLoader mapPinLoader, MyMapView mapView, Handler mainThread,
			LayerSettings layerSettings,
			GPSManager.LocationContainer locationContainer,
			RelativeLayout rootLayout) {
		super(activity, mapView, mainThread);
		this.mapPinLoader = mapPinLoader;
		this.layerSettings = layerSettings;
		this.locationContainer = locationContainer;
		this.rootLayout = rootLayout;
	}

	@Override
	public void loadLocationsAsync(
			final LocationFromNetworkServer.LocationsCallback<ArticleItem> callback) {
		// The list is filled on the calling thread and reaches the callback only through
		// mainThread, so both callback methods run on the main thread.
		final List<ArticleItem> locs = new ArrayList<ArticleItem>();
		try {
			Integer[] articleCategoryIds = layerSettings
					.getMajorformsTypeIds();
			Integer[] articleSubcategoryIds = layerSettings
					.getMajorformsSubTypeIds();
			// Only when both id arrays are null or empty does it return without a request; the
			// callback is then not called, so the pins already shown stay as they are.
			if (articleCategoryIds == null || articleCategoryIds.length == 0) {
				// no content for you.
				if (articleSubcategoryIds == null
						|| articleSubcategoryIds.length == 0) {
					return;
				}
			}
			JSONObject req = new JSONObject();
			req.put("action", "get_article_items");
			// Centre and span are sent in microdegrees, the same E6 units GeoPoint uses, so the
			// server can bound the query to the visible area.
			req.put("latitude_e6", mapView.getMapCenter().getLatitudeE6());
			req.put("longitude_e6", mapView.getMapCenter().getLongitudeE6());
			req.put("latitude_span_e6", mapView.getLatitudeSpan());
			req.put("longitude_span_e6", mapView.getLongitudeSpan());
			JSONArray arr = new JSONArray();
			for (Integer typeId : articleCategoryIds) {
				arr.put(typeId);
			}
			req.put("types", arr);
			arr = new JSONArray();
			for (Integer subtypeId : articleSubcategoryIds) {
				arr.put(subtypeId);
			}
			req.put("subtypes", arr);
			JSONObject response = Server.sendRequestSlow(req);
			// A response without an items array throws here, and the catch below then only logs
			// it.
			JSONArray jsonArray = response.getJSONArray("items");
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject item = jsonArray.getJSONObject(i);
				// Latitude and longitude are required, since getInt throws when they are absent;
				// id, title and icon_url fall back to null.
				GeoPoint geoPoint = new GeoPoint(
						item.getInt("latitude_e6"),
						item.getInt("longitude_e6"));
				String id = item.optString("id", null);
				String title = item.optString("title", null);
				String iconUrl = item.optString("icon_url", null);
				locs.add(new ArticleItem(geoPoint, title, iconUrl, id));
			}
			mainThread.post(new Runnable() {
				@Override
				public void run() {
					// Reset comes before add, so the new list replaces the old pins instead of
					// adding to them.
					callback.onResetLocations();
					callback.onAddLocations(locs);
				}
			});
		} catch (Exception e) {
			// Any network or JSON failure is only logged; the callback is not called.
			Log.e("", "Error", e);
		}
	}

	/**
	 * Map pin carrying the server id that onTap sends to fetch the article, and the icon URL
	 * looked up in MapPinLoader; the snippet is null.
	 */
	public class ArticleItem extends OverlayItem {
		private final String iconUrl;
		private final String id;

		public ArticleItem(GeoPoint point, String title, String iconUrl,
				String id) {
			super(point, title, null);
			this.iconUrl = iconUrl;
			this.id = id;
		}

		@Override
		public Drawable getMarker(int state) {
			// MapPinLoader returns null while the icon is still loading or failed in the last
			// minute, so the default OverlayItem marker is used until then. Once the icon loads,
			// MapPinLoader invalidates the map and the next draw picks it up.
			Drawable icon = mapPinLoader.getIcon(iconUrl);
			if (icon != null) {
				// The setting is read on each call, so switching titles on or off takes effect on
				// the next redraw.
				if (layerSettings.showTitlesOnMap) {
					icon = new PinWithMarker(icon, getTitle());
				}
			} else {
				icon = super.getMarker(state);
			}
			return icon;
		}
	}

	@Override
	public void onTap(final ArticleItem loc, final Activity activity) {
		new ProgressAsyncTask<Void, Void, Void>(activity) {
			private Exception e;
			private JSONObject response;

			@Override
			protected Void doInBackground(Void... params) {
				try {
					JSONObject req = new JSONObject();
					req.put("action", "get_article_content");
					req.put("id", loc.id);
					response = Server.sendRequestSlow(req);
				} catch (Exception e) {
					// The exception is kept instead of thrown, so onPostExecute on the UI thread
					// can show its message as a toast.
					this.e = e;
				}
				return null;
			};

			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				if (e != null) {
					Toast.makeText(activity, e.getMessage(), Toast.LENGTH_SHORT)
							.show();
				} else {
					LinearLayout ll = new LinearLayout(activity);
					ll.setOrientation(LinearLayout.VERTICAL);

					// The distance line is added only when a location container was given and it
					// currently has a fix.
					if (locationContainer != null) {
						Location current = locationContainer.getLocation();
						if (current != null) {
							TextView tv = new TextView(activity);
							Location l = new Location("");
							l.setLatitude(loc.getPoint().getLatitudeE6() / 1000000.);
							l.setLongitude(loc.getPoint().getLongitudeE6() / 1000000.);
							float distMeters = current.distanceTo(l);
							// Both values are cut down to whole numbers, and 1609 m counts as a
							// mile: 2500 m gives "1 mi (2 km)".
							String text = "" + ((int) (distMeters / 1609)) + " mi";
							text += " (" + ((int) (distMeters / 1000))
									+ " km)";
							tv.setText(text);
							ll.addView(tv);
						}
					}

					LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
							LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
					// Weight 1 gives the scroll view the leftover height of ll, so the attribution
					// and buttons added after it stay below the content.
					lp.weight = 1;
					final ScrollView sv = new ScrollView(activity);
					ll.addView(sv, lp);
					// Created outside the try so its click listener can be attached after the
					// dialog exists, because the listener has to dismiss that dialog.
					final Button button2 = new Button(activity);
					try {
						String contentString = response.getString("content");
						int sourceId = response.optInt("source_id");

						// display overlays
						JSONArray overlays = response.getJSONArray("overlays");
						for (Overlay overlay : articleOverlays) {
							mapView.getOverlays().remove(overlay);
						}

						articleOverlays.clear();

						// This inner catch means a malformed overlay stops the remaining overlays
						// but not the article sections. Overlays added before the error stay on
						// the map and in articleOverlays.
						try {
							for (int i = 0; i < overlays.length(); i++) {
								JSONObject overlay = overlays.getJSONObject(i);
								int overlayType = overlay.getInt("overlay_type");
								// Type 1 is an encoded polyline drawn in red, type 2 an image over
								// a bounding box, type 3 a text label; any other type is skipped.
								if (overlayType == 1){
									overlay.getString("name");
									ArrayList<Location> locations = PolylineDecoder.decodePoly(overlay.getString("path_encoded")
											);
									LinesOverlay linesOverlay = new LinesOverlay(null, Color.RED);
									for (Location location: locations) {
										linesOverlay.lines.add(location);
									}
									mapView.getOverlays().add(linesOverlay);
									articleOverlays.add(linesOverlay);
								} else if (overlayType == 2) {
									// loc1 is the north-west corner (max lat, min lng) and loc2
									// the south-east corner of the image's box.
									Location loc1 = new Location("");
									loc1.setLatitude(overlay.getDouble("lat_max"));
									loc1.setLongitude(overlay.getDouble("lng_min"));
									Location loc2 = new Location("");
									loc2.setLatitude(overlay.getDouble("lat_min"));
									loc2.setLongitude(overlay.getDouble("lng_max"));
									String imageUrl = overlay.getString("image_href");
									// The scheme is changed to https first, so the attachment base
									// URL is stripped only when it matches that form.
									imageUrl = imageUrl.replace("http://", "https://");
									imageUrl = imageUrl.replace(Local.getAttachmentBaseUrl(), "");
									ImageOverlay imageOverlay = new ImageOverlay(loc1, loc2, imageUrl);
									// Inserting at index 0 puts the image first in the overlay
									// list.
									mapView.getOverlays().add(0, imageOverlay);
									articleOverlays.add(imageOverlay);
								} else if (overlayType == 3) {
									String text = overlay.getString("name");
									Location loc1 = new Location("");
									loc1.setLatitude(overlay.getDouble("lat_min"));
									loc1.setLongitude(overlay.getDouble("lng_min"));
									LabelOverlay labelOverlay = new LabelOverlay(loc1, text);
									mapView.getOverlays().add(labelOverlay);
									articleOverlays.add(labelOverlay);
								}
							}
						} catch (JSONException e1) {
							e1.printStackTrace();
						}

						// The article body is a JSON string inside the response and is parsed
						// separately. Each section adds a large centred title, its HTML text, and
						// a gallery when it has images.
						JSONObject contentJSON = new JSONObject(contentString);
						JSONArray sections = contentJSON
								.getJSONArray("sections");
						final LinearLayout lls = new LinearLayout(activity);
						lls.setOrientation(LinearLayout.VERTICAL);
						sv.addView(lls);
						for (int i = 0; i < sections.length(); i++) {
							JSONObject section = sections.getJSONObject(i);
							String title = section.getString("title");
							TextView tv = new TextView(activity);
							tv.setText(title);
							tv.setGravity(Gravity.CENTER);
							tv.setTextAppearance(activity,
									android.R.style.TextAppearance_Large);
							lls.addView(tv);
							String html = section.getString("html");
							TextView htmlTv = new TextView(activity);
							htmlTv.setText(Html.fromHtml(html));
							lls.addView(htmlTv);
							JSONArray images = section.getJSONArray("images");
							if (images.length() > 0) {
								ArrayList<MediaFieldData> mediaFields = new ArrayList<MediaFieldData>();
								for (int imageId = 0; imageId < images
										.length(); imageId++) {
									JSONObject jsonObject = images
											.getJSONObject(imageId);
									String relpath = jsonObject.getString("relpath");
									// A leading slash is dropped, so "/a/b.jpg" becomes "a/b.jpg".
									if (relpath.startsWith("/")) {
										relpath = relpath.substring(1);
									}
									mediaFields.add(new MediaFieldData(relpath));
								}
								Gallery gallery = new Gallery(activity);
								MediaField.SampleImagesAdapter adapter = new MediaField.SampleImagesAdapter(
										activity, mediaFields, false);
								gallery.setAdapter(adapter);
								gallery.setOnItemClickListener(new OnItemClickListener() {
									@Override
									public void onItemClick(
											AdapterView<?> parent, View view,
											int pos, long id) {
										MediaField.onViewMedia(
												mediaFields.get(pos), activity);
									}
								});
								// With two or more images the second one is selected, so the first
								// stays in view beside it.
								if (adapter.getCount() > 1) {
									gallery.setSelection(1);
								}
								lls.addView(gallery);
							}
						}
						// optInt gives 0 when source_id is absent, so the attribution line appears
						// only for source 1.
						if (sourceId == 1) {
							TextView tv = new TextView(activity);
							tv.setTextColor(Color.GRAY);
							tv.setText("All text is available under the terms of the Creative Commons Attribution-ShareAlike License");
							ll.addView(tv);
						}
						Button button = new Button(activity);
						button.setText("Get Directions");
						button.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								Location l = new Location("");
								l.setLatitude(loc.getPoint().getLatitudeE6() / 1000000.);
								l.setLongitude(loc.getPoint().getLongitudeE6() / 1000000.);
								// The tapped pin's coordinates in degrees become the destination
								// of a VIEW intent, handled by whichever app accepts the URI.
								String uriString = "http://maps.google.com/maps?daddr="
										+ l.getLatitude() + "," + l.getLongitude();
								Intent intent = new Intent(
										android.content.Intent.ACTION_VIEW,
										Uri.parse(uriString));
								activity.startActivity(intent);
							}
						});
						ll.addView(button);
						button2.setText("Add new path to this article");
						ll.addView(button2);
					} catch (JSONException e1) {
						e1.printStackTrace();
					}

					// The dialog is built even after a JSON failure above, showing whatever ll
					// holds; the title falls back to an empty string.
					final AlertDialog dialog = Util.showAlert(activity,
							response.optString("title", ""), ll);

					button2.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog.dismiss();
							// Each click adds a new PathEditOverlay over the map for the user to
							// draw a path on.
							PathEditOverlay pathEditOverlay = new PathEditOverlay(mapView, rootLayout);
							mapView.getOverlays().add(pathEditOverlay);
							Util.showAlert(activity, "Click on the map to create a path!");
						}
					});
				}
			}

		}.execute();
	}

	/**
	 * Draws the pin and then the title text, with its baseline at the origin and centred
	 * horizontally. For icons from MapPinLoader, whose bounds are anchored at the origin, that
	 * origin is the bottom centre of the pin. The text is yellow with a thin black outline.
	 */
	public class PinWithMarker extends Drawable {
		private final Drawable pin;
		private final String text;
		private int alpha = 255;
		private ColorFilter cf;
		private Paint paint;
		private Paint stroke;

		public PinWithMarker(Drawable pin, String text) {
			this.pin = pin;
			this.text = text;
			this.paint = new Paint();
			this.paint.setTextAlign(Align.CENTER);
			this.paint.setColor(Color.YELLOW);
			this.paint.setTextSize(22);
			this.paint.setAntiAlias(true);
			Typeface bold = Typeface.create(this.paint.getTypeface(), Typeface.BOLD);
			this.paint.setTypeface(bold);
			this.stroke = new Paint();
			this.stroke.setStyle(Paint.Style.STROKE);
			this.stroke.setStrokeWidth(1);
			this.stroke.setTextAlign(Align.CENTER);
			this.stroke.setColor(Color.BLACK);
			this.stroke.setTextSize(22);
			this.stroke.setAntiAlias(true);
			this.stroke.setTypeface(bold);
		}

		@Override
		public void draw(Canvas canvas) {
			// The stored filter is applied to the pin and both paints, but alpha only to the pin.
			// The outline is drawn after the fill so it stays visible.
			pin.setColorFilter(cf);
			pin.setAlpha(alpha);
			pin.draw(canvas);
			paint.setColorFilter(cf);
			stroke.setColorFilter(cf);
			canvas.drawText(text, 0, 0, paint);
			canvas.drawText(text, 0, 0, stroke);
		}

		@Override
		public int getOpacity() {
			// 0 is PixelFormat.UNKNOWN.
			return 0;
		}

		@Override
		public void setAlpha(int alpha) {
			this.alpha = alpha;
		}

		@Override
		public void setColorFilter(ColorFilter cf) {
			this.cf = cf;
		}

	}
}
