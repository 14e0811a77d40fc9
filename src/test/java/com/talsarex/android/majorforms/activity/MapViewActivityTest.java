/*
 * Drives the map screen through Robolectric. Most tests open MapViewActivity with a last known GPS
 * location, then tap, drag or choose layers on the MyMapView and check its overlays, its dialogs,
 * or the text and lines it draws on a recording canvas. The static helpers do the shared work:
 * open seeds the database and location, map digs the view out of the content tree, and touch, tap
 * and drag synthesize touch events at pixel positions. texts and click walk a view tree through
 * its TextViews, and pixel offsets from the map centre become degrees through PIXEL.
 */
package com.talsarex.android.majorforms.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;
import com.talsarex.android.majorforms.db.LocalDatabase;
import com.talsarex.android.majorforms.field.GpsField;
import com.talsarex.android.majorforms.maps.GpsCoordinatesOverlay;
import com.talsarex.android.majorforms.maps.GooglePlacesServer;
import com.talsarex.android.majorforms.maps.ImageOverlay;
import com.talsarex.android.majorforms.maps.LabelOverlay;
import com.talsarex.android.majorforms.maps.LinesOverlay;
import com.talsarex.android.majorforms.maps.LocationFromNetworkOverlay;
import com.talsarex.android.majorforms.maps.MyMapView;
import com.talsarex.android.majorforms.maps.PathEditOverlay;
import com.talsarex.android.majorforms.maps.PinTestOverlay;
import com.talsarex.android.majorforms.maps.SharedDataServer;
import com.talsarex.android.majorforms.maps.WikiLocationOverlay;
import com.talsarex.android.majorforms.record.Record;
import com.talsarex.android.majorforms.sensor.TheodoliteData;
import com.talsarex.android.majorforms.util.Util;
import com.talsarex.android.majorforms_1026.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;

import standin.Host;

public class MapViewActivityTest extends FormTest
{
	/** One pixel of longitude, in degrees, at the map's zoom level 15. */
	private static final double PIXEL = 360.0 / (256 << 15);

	@Test
	public void networkLayersShowTheItemsOfTheChosenTypesWhereTheMapIsDraggedTo() throws Exception
	{
		// At this start location the chosen layers have nothing to show until the map is dragged
		// north.
		MapViewActivity a = open(new Intent(), 60.1630, 24.9400);
		MyMapView map = map(a);
		chooseLayers(a, "Wikipedia", "Places: cafe", "Wallabee: Big Tree", "Articles: Nature", "Pin test");
		Host.settle(1500);
		assertEquals(new TreeSet<String>(), items(map));

		// b is where 60.17, 24.94 sits on screen before the drag.
		Point b = map.getProjection().toPixels(new GeoPoint(60170000, 24940000), null);
		// The drag moves the content by (width/2 - b.x, height/2 - b.y), which carries b to the
		// centre. Its longitude equals the start's, so b.x is width/2 and only the vertical offset
		// is nonzero: with b.y 100 on a 400 px high map, the finger moves 100 px down.
		drag(map, map.getWidth() / 2, 50, map.getWidth() - b.x, 50 + map.getHeight() / 2 - b.y);
		// Places are labelled by name and shared items by id, which is why s1 and s2 sit among the
		// names.
		TreeSet<String> expected = new TreeSet<String>(Arrays.asList("Harbour Cafe", "Oak by the pier", "Old Harbour", "Pier walk", "s1", "s2"));
		Host.waitFor(() -> items(map).equals(expected), 10000);
		GooglePlacesServer.GooglePlacesLocation cafe = (GooglePlacesServer.GooglePlacesLocation) item(map, "Harbour Cafe");
		// The place's marker can change after the item appears, so the test waits for the
		// WhiteBackgroundDrawable rather than checking at once.
		Host.waitFor(() -> cafe.getMarker(0) instanceof GooglePlacesServer.WhiteBackgroundDrawable, 10000);
		// Pin test adds its own PinTestOverlay and contributes nothing to items, so it is looked
		// for among the overlays.
		assertTrue(map.getOverlays().stream().anyMatch(o -> o instanceof PinTestOverlay));

		// the choices are kept for the next time
		assertTrue(map(open(new Intent(), 60.1630, 24.9400)).getOverlays().stream().anyMatch(o -> o instanceof PinTestOverlay));
	}

	@Test
	public void measuresTheDistanceFromTheUserToATappedPoint() throws Exception
	{
		MapViewActivity a = open(new Intent().putExtra("measure_distance", true), 60.1630, 24.9400);
		MyMapView map = map(a);
		// The simulated fix lies 0.001 degrees north of the start location, roughly 111 m.
		Location fix = location(60.1640, 24.9400);
		shadowOf((LocationManager) a.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		Host.settle(50);
		tap(map, map.getWidth() / 2 + 100, map.getHeight() / 2);
		float[] distance = new float[1];
		// The expected distance assumes the map is centred on the last known location, so the tap
		// lies 100 * PIXEL, about 0.00429 degrees, east of it. Together with the fix 0.001 degrees
		// north, that comes to roughly 260 m.
		Location.distanceBetween(60.1640, 24.9400, 60.1630, 24.9400 + 100 * PIXEL, distance);
		final List<String> drawn = new ArrayList<String>();
		// The overridden drawText records every label in the order the map draws it, and no text
		// reaches the bitmap.
		map.draw(new Canvas(Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888))
		{
			@Override
			public void drawText(String text, float x, float y, Paint paint)
			{
				drawn.add(text);
			}
		});
		// The "Distance" label is followed by its metres and then its feet, so the two values are
		// read at the next two positions. The feet must equal metres / 0.3048 to within half a
		// unit.
		int label = drawn.indexOf("Distance");
		double meters = Double.parseDouble(drawn.get(label + 1).replace(" m", ""));
		assertEquals(distance[0], meters, 0.5);
		assertEquals(meters / 0.3048, Double.parseDouble(drawn.get(label + 2).replace(" ft", "")), 0.5);
	}

	@Test
	public void articleShowsItsContentAndOverlaysAndTakesANewPath() throws Exception
	{
		MapViewActivity a = open(new Intent(), 60.1700, 24.9400);
		MyMapView map = map(a);
		chooseLayers(a, "Articles: Nature / Trees");
		Host.waitFor(() -> items(map).equals(new TreeSet<String>(Arrays.asList("Pier walk", "s1", "s2"))), 10000);
		Point pin = map.getProjection().toPixels(item(map, "Pier walk").getPoint(), null);
		tap(map, pin.x, pin.y - 5);
		Host.waitFor(() -> dialog() != null && "Pier walk".equals(shadowOf(dialog()).getTitle().toString()), 10000);
		AlertDialog content = dialog();
		// texts joins the dialog's non-empty TextView texts in tree order with "|", so this pins
		// both the content and the order of title, distance, sections and buttons.
		assertEquals("Pier walk|0 mi (0 km)|The walk|Start at the old pier.|Get Directions|Add new path to this article|OK", texts(content.getWindow().getDecorView()));

		// The article's route is the first LinesOverlay, and its three points must match the path
		// to within 1E-9 degrees.
		LinesOverlay route = (LinesOverlay) map.getOverlays().stream().filter(o -> o instanceof LinesOverlay).findFirst().get();
		double[][] path = { { 60.1699, 24.9404 }, { 60.17042, 24.94115 }, { 60.17093, 24.9415 } };
		assertEquals(3, route.lines.size());
		for (int i = 0; i < 3; i++)
		{
			assertEquals(path[i][0], route.lines.get(i).getLatitude(), 1E-9);
			assertEquals(path[i][1], route.lines.get(i).getLongitude(), 1E-9);
		}
		// the overlay's image is fetched when the map is first drawn
		frame(map);
		Host.waitFor(() -> MainActivity.imageManager.getImageIfExists(((ImageOverlay) map.getOverlays().get(0)).imageUrl, null, null) != null, 10000);
		assertEquals("Pier", ((LabelOverlay) map.getOverlays().stream().filter(o -> o instanceof LabelOverlay).findFirst().get()).text);

		// After the article dialog closes, the latest dialog is dismissed so that the following
		// taps reach the map.
		click(content.getWindow().getDecorView(), "Add new path to this article");
		assertTrue(!content.isShowing());
		dialog().dismiss();
		// The path editor is the last overlay, and each tap appends the tapped point in map
		// coordinates, in tap order.
		PathEditOverlay newPath = (PathEditOverlay) map.getOverlays().get(map.getOverlays().size() - 1);
		tap(map, 40, 60);
		tap(map, 200, 150);
		tap(map, 80, 300);
		assertEquals(Arrays.asList(map.getProjection().fromPixels(40, 60), map.getProjection().fromPixels(200, 150),
				map.getProjection().fromPixels(80, 300)), newPath.points);
		// Clearing the flag first means the check after removing a point sees only the
		// invalidation that the removal caused.
		shadowOf(map).clearWasInvalidated();
		click(a.getWindow().getDecorView(), "Remove last point");
		assertEquals(2, newPath.points.size());
		assertTrue(shadowOf(map).wasInvalidated());
		click(a.getWindow().getDecorView(), "Cancel path");
		assertTrue(!map.getOverlays().contains(newPath));
	}

	@Test
	public void collectionPinsOpenTheirSampleFromTheirDialog() throws Exception
	{
		LocalDatabase db = dbWithStruct();
		Record collection = newCollection(db);
		// Field 230 holds each sample's location as GPS JSON. Birch is stored second, so it is
		// item 1 of the pins overlay.
		newSample(db, collection, null, 201, "Oak", 230, GpsField.locationToDbStringJSON(location(60.1700, 24.9400)));
		Record birch = newSample(db, collection, null, 201, "Birch", 230, GpsField.locationToDbStringJSON(location(60.1702, 24.9410)));
		// open is given no coordinates, so it sets no last known location here.
		MapViewActivity a = open(collection(collection), null, null);
		MyMapView map = map(a);
		GpsCoordinatesOverlay pins = (GpsCoordinatesOverlay) map.getOverlays().get(0);
		assertEquals(2, pins.size());
		Point pin = map.getProjection().toPixels(pins.getItem(1).getPoint(), null);
		tap(map, pin.x, pin.y - 5);
		// The pin dialog names the sample and prints its coordinates to five decimals.
		assertEquals("Birch, 60.17020, 24.94100", shadowOf(dialog()).getMessage().toString());
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The positive button acts through the main looper, so the looper is idled before the
		// started activity is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(birch.localId, Util.getLocalIdExtra(shadowOf(a).getNextStartedActivity(), "sample_local_id"));
	}

	@Test
	public void theodoliteMeasurementShowsItsLinesAndDistances() throws Exception
	{
		LocalDatabase db = dbWithStruct();
		Record collection = newCollection(db);
		TheodoliteData d = new TheodoliteData();
		d.locationPointA = location(60.1700, 24.9400);
		// Bearings 20 and 320 are taken from two points 0.002 degrees of longitude apart, and
		// calculate must succeed for the lines to exist.
		d.orientationPointA = new TheodoliteData.TheodoliteOrientation(20);
		d.locationPointB = location(60.1700, 24.9420);
		d.orientationPointB = new TheodoliteData.TheodoliteOrientation(320);
		assertTrue(d.calculate());
		newSample(db, collection, null, 234, d.toDbString());
		MyMapView map = map(open(collection(collection), 60.1705, 24.9410));
		final List<String> drawn = new ArrayList<String>();
		// Every drawLine is recorded by its paint colour and every drawText by its text, so the
		// list holds exactly what the map drew of these two kinds, in order.
		map.draw(new Canvas(Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888))
		{
			@Override
			public void drawLine(float x0, float y0, float x1, float y1, Paint paint)
			{
				drawn.add(Integer.toHexString(paint.getColor()));
			}

			@Override
			public void drawText(String text, float x, float y, Paint paint)
			{
				drawn.add(text);
			}
		});
		// The map must draw two opaque ffff3333 lines and then each point's distance to the
		// calculated location, formatted by label.
		assertEquals(Arrays.asList("ffff3333", "ffff3333", label(d.locationPointA.distanceTo(d.calcLocation)),
				label(d.locationPointB.distanceTo(d.calcLocation))), drawn);
	}

	@Test
	public void aLocationPickedOnTheMapGoesIntoTheGpsField() throws Exception
	{
		LocalDatabase db = dbWithFormStruct();
		Record collection = newCollection(db);
		// The pick intent must carry this last known latitude as its starting point.
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
				.setLastKnownLocation(LocationManager.GPS_PROVIDER, location(60.17, 24.94));
		Intent intent = collection(collection).setClass(RuntimeEnvironment.getApplication(), SampleActivity.class);
		ActivityController<SampleActivity> c = Robolectric.buildActivity(SampleActivity.class, intent).setup();
		View location = field(c.get().findViewById(R.id.form), "Location");
		text(location, "Pick on map").performClick();
		Intent pick = shadowOf(c.get()).getNextStartedActivity();
		assertEquals(60.17, pick.getDoubleExtra("latitude", 0), 0);
		MapViewActivity a = Robolectric.buildActivity(MapViewActivity.class, pick).setup().get();
		frame(map(a));
		// Tapping 80 px west of centre gives longitude 24.94 - 80 * PIXEL = 24.93657 at five
		// decimals, with the latitude unchanged.
		tap(map(a), map(a).getWidth() / 2 - 80, map(a).getHeight() / 2);
		Host.settle(300);
		// The form receives the map's saved result as the answer to its own pick request.
		shadowOf(c.get()).receiveResult(pick, Activity.RESULT_OK, save(a));
		String picked = String.format(Locale.US, "60.17000, %.5f", 24.94 - 80 * PIXEL);
		assertEquals(picked, ((TextView) location.findViewById(R.id.text)).getText().toString());
		// Pausing the form saves the sample, whose first location must read back with the same
		// short text.
		c.pause();
		assertEquals(picked, GpsField.locationToShortUserString(a, db.getSamplesForCollection(collection.localId, null).getAt(0).getFirstLocation()));
	}

	private static Intent collection(Record collection)
	{
		Intent intent = new Intent();
		Util.putLocalIdExtra(intent, "collection_local_id", collection.localId);
		return intent;
	}

	/**
	 * For example, 100 m gives "100.0 m (328.1 ft)". The format uses the default locale.
	 */
	private static String label(double meters)
	{
		return String.format("%.1f m (%.1f ft)", meters, meters / 0.3048);
	}

	/** The map screen, with the device's last known location when given. */
	static MapViewActivity open(Intent intent, Double latitude, Double longitude) throws Exception
	{
		// Every call seeds the database with the structure, even when the caller already built
		// one.
		dbWithStruct();
		// When latitude is given, the GPS provider's last known location is set, and longitude
		// must then be non-null because it is unboxed.
		if (latitude != null)
			shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
					.setLastKnownLocation(LocationManager.GPS_PROVIDER, location(latitude, longitude));
		// The intent is retargeted at MapViewActivity, so callers may pass any intent that only
		// carries extras.
		intent.setClass(RuntimeEnvironment.getApplication(), MapViewActivity.class);
		return Robolectric.buildActivity(MapViewActivity.class, intent).setup().get();
	}

	static Location location(double latitude, double longitude)
	{
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(latitude);
		l.setLongitude(longitude);
		l.setTime(System.currentTimeMillis());
		return l;
	}

	static MyMapView map(Activity a)
	{
		// This relies on the layout nesting: the map is the first child of the first child of the
		// content view, and any change to that nesting breaks the cast.
		return (MyMapView) ((ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
	}

	static AlertDialog dialog()
	{
		// This returns null until an alert dialog has been shown, which is why the waits test for
		// null first.
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static void chooseLayers(Activity a, String... names) throws Exception
	{
		shadowOf(a).clickMenuItem(R.string.map_layers);
		// The layers dialog is built after the menu click, so its list is waited for.
		Host.waitFor(() -> dialog() != null && dialog().getListView() != null, 10000);
		ListView list = dialog().getListView();
		List<String> chosen = Arrays.asList(names);
		// Each adapter row whose text is among names is clicked once, in list order. Names that
		// match no row are ignored, and the positive button then applies the choice.
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (chosen.contains(list.getAdapter().getItem(i).toString()))
				shadowOf(dialog()).clickOnItem(i);
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	/** The titles of the network layers' items (places by name, shared items by id). */
	static TreeSet<String> items(MyMapView map)
	{
		TreeSet<String> ret = new TreeSet<String>();
		// Only items of LocationFromNetworkOverlay and WikiLocationOverlay count. The TreeSet
		// sorts them and merges equal labels, so two items with one name count once.
		for (Overlay o : map.getOverlays())
			if (o instanceof LocationFromNetworkOverlay || o instanceof WikiLocationOverlay)
				for (int i = 0; i < ((ItemizedOverlay<?>) o).size(); i++)
					ret.add(label(((ItemizedOverlay<?>) o).getItem(i)));
		return ret;
	}

	private static String label(OverlayItem item)
	{
		// A place is labelled by name, a shared item by id, and anything else by title. The place
		// check comes first.
		return item instanceof GooglePlacesServer.GooglePlacesLocation ? ((GooglePlacesServer.GooglePlacesLocation) item).name
				: item instanceof SharedDataServer.SharedItem ? ((SharedDataServer.SharedItem) item).id : item.getTitle();
	}

	static OverlayItem item(MyMapView map, String label)
	{
		// Unlike items, this searches only LocationFromNetworkOverlay. It returns the first item
		// with the label, or null when none has it.
		for (Overlay o : map.getOverlays())
			if (o instanceof LocationFromNetworkOverlay)
				for (int i = 0; i < ((ItemizedOverlay<?>) o).size(); i++)
					if (label.equals(label(((ItemizedOverlay<?>) o).getItem(i))))
						return ((ItemizedOverlay<?>) o).getItem(i);
		return null;
	}

	private static void touch(View v, int action, float x, float y)
	{
		// Down time and event time are both now, and the meta state is 0.
		long now = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
	}

	static void tap(View v, float x, float y)
	{
		// A tap is a down and an up at the same point, with no move between them.
		touch(v, MotionEvent.ACTION_DOWN, x, y);
		touch(v, MotionEvent.ACTION_UP, x, y);
	}

	private static void drag(View v, float x0, float y0, float x1, float y1)
	{
		touch(v, MotionEvent.ACTION_DOWN, x0, y0);
		// There are ten moves, each a tenth further along, so the last move lands on the end point
		// before the up. From y 50 to 150 the moves go 60, 70, … 150.
		for (int i = 1; i <= 10; i++)
			touch(v, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10);
		touch(v, MotionEvent.ACTION_UP, x1, y1);
	}

	/** Draws the map once, as the screen does before the user can tap it. */
	private static void frame(View v)
	{
		v.draw(new Canvas(Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888)));
	}

	private static Intent save(MapViewActivity a)
	{
		// This clicks every shown TextView with the save label. The screen must then be finishing
		// with RESULT_OK, and its result intent is what the caller hands on.
		click(a.getWindow().getDecorView(), a.getString(R.string.save));
		assertTrue(a.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		return shadowOf(a).getResultIntent();
	}

	static String texts(View v)
	{
		// A TextView, including buttons and edits, gives its own text; any other view that is not
		// a group gives "".
		if (v instanceof TextView)
			return ((TextView) v).getText().toString();
		String s = "";
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
		{
			String t = texts(((ViewGroup) v).getChildAt(i));
			// Empty texts are dropped and the rest are joined by "|", so children "A", "" and "B"
			// give "A|B".
			s += s.isEmpty() || t.isEmpty() ? t : "|" + t;
		}
		return s;
	}

	private static void click(View v, String text)
	{
		// Every shown TextView with the exact text is clicked, not only the first, and each must
		// have a click handler because performClick must return true.
		if (v instanceof TextView && v.isShown() && ((TextView) v).getText().toString().equals(text))
			assertTrue(v.performClick());
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			click(((ViewGroup) v).getChildAt(i), text);
	}
}
