/*
 * Drives publishing a form sample as an article end to end under Robolectric. publish opens the
 * sample's form, picks the publish menu item, and builds the article screen from the intent that
 * the click started. The main test fills a sample with a title, a description, a location and two
 * photo files, and saves the article. It then queries the server directly for the stored item, its
 * content and each image's bytes, and finally finds and taps the article's pin on the map screen.
 * The second test checks that a sample without a location is refused and that its screen finishes.
 */
package com.talsarex.android.majorforms.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Point;
import android.location.Location;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Gallery;
import android.widget.Spinner;
import android.widget.TextView;

import com.talsarex.android.majorforms.Profile;
import com.talsarex.android.majorforms.db.LocalDatabase;
import com.talsarex.android.majorforms.field.GpsField;
import com.talsarex.android.majorforms.maps.MyMapView;
import com.talsarex.android.majorforms.record.Record;
import com.talsarex.android.majorforms.sync.Local;
import com.talsarex.android.majorforms.sync.Server;
import com.talsarex.android.majorforms.util.Util;
import com.talsarex.android.majorforms_1026.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.TreeSet;

import standin.Host;
import standin.StandInServer;

public class ArticleEditActivityTest extends FormTest
{
	/** "Publish as article" from the sample's form, and the article screen it opens. */
	private static ArticleEditActivity publish(Record sample)
	{
		// The form loads the sample by the local id put in this extra; getNextStartedActivity then
		// returns the intent the publish click started, which the article screen is built from.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SampleActivity.class);
		Util.putLocalIdExtra(intent, "sample_local_id", sample.localId);
		SampleActivity form = Robolectric.buildActivity(SampleActivity.class, intent).setup().get();
		shadowOf(form).clickMenuItem(R.string.publish_as_article);
		return Robolectric.buildActivity(ArticleEditActivity.class, shadowOf(form).getNextStartedActivity()).setup().get();
	}

	@Test
	public void publishedSampleIsFoundWithItsImagesOnTheServerAndTheMap() throws Exception
	{
		LocalDatabase db = dbWithStruct();
		// Login name and password are saved into the default profile before anything is published.
		Profile p = MainActivity.pdb.load();
		p.loginname = "anna";
		p.pwd = "meadow7";
		MainActivity.pdb.save(RuntimeEnvironment.getApplication(), p);
		// Articles left in the server's store are deleted so that the query below finds exactly
		// one item and its icon is numbered 1; listFiles gives null when the directory is absent,
		// which the loop condition allows for.
		File[] old = new File(StandInServer.STORE, "articles").listFiles();
		for (int i = 0; old != null && i < old.length; i++)
			old[i].delete();
		Location where = MapViewActivityTest.location(61.05, 25.1);
		// Field id and text pairs give a title, a description and a GPS location string; the null
		// parent makes this a top-level sample.
		Record sample = newSample(db, newCollection(db), null, 201, "Grebe nest", 206, "Two grebes on the nest.", 230, GpsField.locationToDbStringJSON(where));
		byte[][] photos = { "first photo".getBytes(), "second photo".getBytes() };
		for (int i = 0; i < 2; i++)
		{
			// Each photo goes to its own file, and its path is added to field 225, so the sample
			// holds two image paths whose bytes are compared with the server's copies later, in
			// the same order.
			File f = new File(RuntimeEnvironment.getApplication().getFilesDir(), "grebe" + i + ".jpg");
			Files.write(f.toPath(), photos[i]);
			sample.addString(sample.recordStruct.getField(225), f.getPath());
		}
		// The added image paths become part of the stored sample only through this save.
		sample.save();

		ArticleEditActivity a = publish(sample);
		Spinner categories = (Spinner) a.findViewById(R.id.spinner1);
		// Categories arrive from the server asynchronously; waiting for two spinner entries and
		// then idling the main looper lets the screen finish filling before it is read.
		Host.waitFor(() -> categories.getCount() == 2, 10000);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Grebe nest", ((TextView) a.findViewById(R.id.titleEditText)).getText().toString());
		// The location is shown with five decimals, so 61.05 reads as 61.05000.
		assertEquals("61.05000, 25.10000", ((TextView) a.findViewById(R.id.locationTextView)).getText().toString());
		assertEquals("Section 1|Description|Two grebes on the nest.", MapViewActivityTest.texts(a.findViewById(R.id.linearLayout)));
		// Child 3 of the same layout is the gallery, holding both photos.
		assertEquals(2, ((Gallery) ((ViewGroup) a.findViewById(R.id.linearLayout)).getChildAt(3)).getCount());
		assertEquals("Birds", ((Spinner) a.findViewById(R.id.spinner2)).getSelectedItem());
		text(a.getWindow().getDecorView(), a.getString(R.string.save)).performClick();
		// Saving sends the article asynchronously; success shows up as a dialog with this
		// confirmation message.
		Host.waitFor(() -> MapViewActivityTest.dialog() != null
				&& "Article has been added to the database".equals(shadowOf(MapViewActivityTest.dialog()).getMessage().toString()), 10000);

		// Coordinates go in millionths of a degree: 61.05 becomes 61050000, and a span of 1000 is
		// 0.001 degrees around the point, limited to subtype 11.
		JSONObject items = Server.sendRequestSlow(new JSONObject().put("action", "get_article_items").put("latitude_e6", 61050000)
				.put("longitude_e6", 25100000).put("latitude_span_e6", 1000).put("longitude_span_e6", 1000).put("subtypes", new JSONArray().put(11)));
		JSONObject item = items.getJSONArray("items").getJSONObject(0);
		assertEquals(1, items.getJSONArray("items").length());
		assertEquals("Grebe nest", item.getString("title"));
		assertTrue(item.getString("icon_url").endsWith("/articles/1.png"));
		JSONObject content = Server.sendRequestSlow(new JSONObject().put("action", "get_article_content").put("id", item.get("id")));
		// The content is a JSON string inside the answer, so it is parsed a second time to reach
		// the first section.
		JSONObject section = new JSONObject(content.getString("content")).getJSONArray("sections").getJSONObject(0);
		assertEquals("Two grebes on the nest.", section.getString("html"));
		// Each image's relpath is appended to the attachment base URL; the downloaded bytes must
		// equal the photo written at the same index.
		for (int i = 0; i < 2; i++)
			try (InputStream in = new URL(Local.getAttachmentBaseUrl() + section.getJSONArray("images").getJSONObject(i).getString("relpath")).openStream())
			{
				assertArrayEquals(photos[i], in.readAllBytes());
			}

		MapViewActivity map = MapViewActivityTest.open(new Intent(), 61.05, 25.1);
		MyMapView view = MapViewActivityTest.map(map);
		// The layer chosen matches the Birds category the article was saved under.
		MapViewActivityTest.chooseLayers(map, "Articles: Nature / Birds");
		Host.waitFor(() -> MapViewActivityTest.items(view).equals(new TreeSet<String>(Arrays.asList("Grebe nest"))), 10000);
		// The pin's screen position comes from the map projection of the item's point; the tap
		// lands 5 pixels above it.
		Point pin = view.getProjection().toPixels(MapViewActivityTest.item(view, "Grebe nest").getPoint(), null);
		MapViewActivityTest.tap(view, pin.x, pin.y - 5);
		Host.waitFor(() -> "Grebe nest".equals(shadowOf(MapViewActivityTest.dialog()).getTitle().toString()), 10000);
		View dialog = MapViewActivityTest.dialog().getWindow().getDecorView();
		assertEquals("Grebe nest|0 mi (0 km)|Description|Two grebes on the nest.|Get Directions|Add new path to this article|OK", MapViewActivityTest.texts(dialog));
	}

	@Test
	public void sampleWithoutLocationIsRefused() throws Exception
	{
		LocalDatabase db = dbWithStruct();
		// The sample has only a title, so the refusal dialog is already showing once the screen is
		// set up.
		ArticleEditActivity a = publish(newSample(db, newCollection(db), null, 201, "Nowhere"));
		assertEquals("Please select a sample with a location.", shadowOf(MapViewActivityTest.dialog()).getMessage().toString());
		MapViewActivityTest.dialog().dismiss();
		// Dismissing the dialog and idling the main looper lets the screen finish.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(a.isFinishing());
	}
}
