/*
 * Builds the map in onCreate: a save button over a MyMapView, then overlays in list order. These
 * are one GpsCoordinatesOverlay per collection, the theodolite overlay, four network layers, the
 * wiki layer, the pin test layer when it is checked, and the compass overlay last. The compass
 * overlay is the shared state: GPS updates set its location, orientation readings set its azimuth
 * and orientation, and onSave reads back its touched point. Location and orientation listening run
 * only between onResume and onPause. The layers dialog reloads each network layer and the wiki
 * layer, and puts the pin test layer back just below the compass overlay.
 */
package com.talsarex.android.majorforms.activity;

import android.content.Context;
import android.content.Intent;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.OverlayItem;
import com.talsarex.android.majorforms.CollectionCache;
import com.talsarex.android.majorforms.Consts;
import com.talsarex.android.majorforms.db.LocalDatabase;
import com.talsarex.android.majorforms.field.AppField;
import com.talsarex.android.majorforms.field.RecordStruct;
import com.talsarex.android.majorforms.maps.CompassOverlay;
import com.talsarex.android.majorforms.maps.GooglePlacesServer;
import com.talsarex.android.majorforms.maps.GpsCoordinatesOverlay;
import com.talsarex.android.majorforms.maps.LayerSettings;
import com.talsarex.android.majorforms.maps.LocationFromNetworkOverlay;
import com.talsarex.android.majorforms.maps.LocationFromNetworkServer;
import com.talsarex.android.majorforms.maps.MajorformsArticleServer;
import com.talsarex.android.majorforms.maps.MapPinLoader;
import com.talsarex.android.majorforms.maps.MyMapView;
import com.talsarex.android.majorforms.maps.PinTestOverlay;
import com.talsarex.android.majorforms.maps.RecordOverlayItem;
import com.talsarex.android.majorforms.maps.SharedDataServer;
import com.talsarex.android.majorforms.maps.TheodoliteOverlay;
import com.talsarex.android.majorforms.maps.WallabeeServer;
import com.talsarex.android.majorforms.maps.WikiLocationOverlay;
import com.talsarex.android.majorforms.record.LocalId;
import com.talsarex.android.majorforms.record.Record;
import com.talsarex.android.majorforms.sensor.GPSManager;
import com.talsarex.android.majorforms.sensor.OrientationManager;
import com.talsarex.android.majorforms.util.Util;
import com.talsarex.android.majorforms_1026.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The map: pins of the samples of one collection (collection_local_id; sample_local_id centres on
 * that sample) or of all, theodolite measurements, the user's location and heading, and the
 * network layers of the layer settings. Extras measure_distance and pick_location (booleans) turn
 * on the compass overlay's modes, latitude and longitude (doubles) give a first tapped point; Save
 * returns the tapped point as latitude and longitude.
 */
public class MapViewActivity extends MapActivity {
	private MyMapView mapView;
	private CompassOverlay compassOverlay;
	private LayerSettings layerSettings;
	/**
	 * Kept so that the layers dialog can reload each network layer.
	 */
	private final List<LocationFromNetworkOverlay<?>> networkOverlays = new ArrayList<LocationFromNetworkOverlay<?>>();
	private WikiLocationOverlay wikiOverlay;
	private PinTestOverlay pinTestOverlay;
	private OrientationManager orientationManager;
	private LocationManager locationManager;

	/**
	 * GPS fixes go straight into the compass overlay, followed by a redraw. The provider callbacks
	 * need no action.
	 */
	private final LocationListener locationListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			compassOverlay.setLocation(location);
			mapView.invalidate();
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onProviderDisabled(String provider) {
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MainActivity.initGlobals(this);
		Intent intent = getIntent();
		boolean measureDistance = intent.getBooleanExtra("measure_distance", false);
		boolean pickLocation = intent.getBooleanExtra("pick_location", false);

		RelativeLayout root = new RelativeLayout(this);
		mapView = new MyMapView(this, "");
		root.addView(mapView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
		Button save = new Button(this);
		save.setText(R.string.save);
		// Starts disabled and is handed to the compass overlay below. It is shown only when
		// measuring or picking a location, the two modes that have a point to return.
		save.setEnabled(false);
		save.setVisibility(measureDistance || pickLocation ? View.VISIBLE : View.GONE);
		save.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onSave();
			}
		});
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		root.addView(save, lp);
		setContentView(root);

		GeoPoint center = null;
		LocalDatabase db = MainActivity.getDb();
		LocalId collectionId = Util.getLocalIdExtra(intent, "collection_local_id");
		// The sample struct with a null parent supplies the GPS and theodolite fields for every
		// collection. theodoliteField may be null, which the check in the loop allows for.
		RecordStruct struct = db.getSampleRecordStruct(null);
		AppField gpsField = struct.getFirstField(Consts.FIELD_TYPE_GPS);
		AppField theodoliteField = struct.getFirstField(Consts.FIELD_TYPE_THEODOLITE);
		TheodoliteOverlay theodoliteOverlay = new TheodoliteOverlay(this, theodoliteField);
		// With no collection extra, each collection gets its own pin overlay. With one, a
		// singleton list keeps the same loop.
		for (LocalId id : collectionId != null ? Collections.singletonList(collectionId) : db.getCollectionIds()) {
			CollectionCache collection = db.getSamplesForCollection(id, null);
			GpsCoordinatesOverlay pins = new GpsCoordinatesOverlay(this, collection, gpsField, theodoliteField);
			// The returned record is compared by identity with the pinned items, and the point of
			// the matching item becomes the centre. With several collections the last match wins.
			Record shown = pins.addRecords(Util.getLocalIdExtra(intent, "sample_local_id"));
			pins.populate2();
			mapView.getOverlays().add(pins);
			for (RecordOverlayItem item : pins.records)
				if (item.record == shown)
					center = item.getPoint();
			for (LocalId sampleId : collection.recordIds) {
				Record sample = collection.get(sampleId);
				if (theodoliteField != null && sample.isSet(theodoliteField))
					theodoliteOverlay.addRecord(sample, id);
			}
		}
		theodoliteOverlay.populate2();
		mapView.getOverlays().add(theodoliteOverlay);

		// The extras are in degrees and GeoPoint takes microdegrees. For example, latitude 12.5
		// becomes 12500000. A missing longitude extra counts as 0.
		GeoPoint touched = intent.hasExtra("latitude")
				? new GeoPoint((int) (intent.getDoubleExtra("latitude", 0) * 1E6), (int) (intent.getDoubleExtra("longitude", 0) * 1E6)) : null;
		compassOverlay = new CompassOverlay(this, measureDistance, pickLocation, save, touched);
		// The last known fix, with the limit 60 as passed. When it is null, the compass overlay
		// gets no location yet.
		Location location = MainActivity.gpsManager.getLastKnownLocation(60);
		if (location != null)
			compassOverlay.setLocation(location);
		// Centre priority: the given point, then the shown sample, then the last location. With
		// none of these, the map keeps its own default centre.
		if (touched != null)
			center = touched;
		else if (center == null && location != null)
			center = new GeoPoint((int) (location.getLatitude() * 1E6), (int) (location.getLongitude() * 1E6));
		if (center != null)
			mapView.getController().setCenter(center);

		// Made on the main thread and shared by the pin loader and the network servers.
		Handler handler = new Handler();
		layerSettings = new LayerSettings(this);
		// One pin loader shared by all four network servers.
		MapPinLoader pinLoader = new MapPinLoader(mapView, handler, this);
		addNetworkLayer(R.drawable.pin_cyan, new GooglePlacesServer(this, pinLoader, mapView, handler, layerSettings));
		addNetworkLayer(R.drawable.pin_purple, new WallabeeServer(this, pinLoader, mapView, handler, layerSettings));
		addNetworkLayer(R.drawable.pin_blue, new SharedDataServer(this, pinLoader, mapView, handler, layerSettings));
		// Only this server is also given the compass overlay and the root layout.
		addNetworkLayer(R.drawable.pin_red, new MajorformsArticleServer(this, pinLoader, mapView, handler, layerSettings, compassOverlay, root));
		wikiOverlay = new WikiLocationOverlay(mapView, this, layerSettings);
		mapView.getOverlays().add(wikiOverlay);
		// Registered as a map listener as well as added as an overlay, as the network layers are.
		mapView.addMapListener(wikiOverlay);
		pinTestOverlay = new PinTestOverlay(this, getResources().getDrawable(R.drawable.pin_red));
		// Added only when checked in the layer settings. The layers dialog adds or removes it
		// later.
		if (layerSettings.isPinTestChecked())
			mapView.getOverlays().add(pinTestOverlay);
		// Added last, so it is drawn above every other overlay.
		mapView.getOverlays().add(compassOverlay);

		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		orientationManager = new OrientationManager(this);
		orientationManager.setListener(new OrientationManager.OrientationListener() {
			@Override
			public void onOrientationChanged(OrientationManager.Orientation orientation) {
				// values[0] is taken as radians and turned into degrees; for example, π/2 gives
				// 90.
				double azimuth = Math.toDegrees(orientation.values[0]);
				Location location = compassOverlay.getLocation();
				// With a location, getTrueAzimuth adjusts the reading using it. Without one, the
				// raw degrees are kept.
				compassOverlay.lastAzimuth = location != null ? GPSManager.getTrueAzimuth(location, azimuth) : azimuth;
				compassOverlay.orientation = orientation;
				mapView.invalidate();
			}
		});
	}

	/**
	 * Each network layer becomes an overlay with its own pin drawable, a map listener, and an
	 * entry in networkOverlays for later reloading.
	 */
	private <Item extends OverlayItem> void addNetworkLayer(int pin, LocationFromNetworkServer<Item> server) {
		LocationFromNetworkOverlay<Item> overlay = new LocationFromNetworkOverlay<Item>(getResources().getDrawable(pin), server, mapView, this);
		mapView.getOverlays().add(overlay);
		mapView.addMapListener(overlay);
		networkOverlays.add(overlay);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// GPS updates are asked for with a 1000 ms minimum time and a 0 m minimum distance, only
		// while the map is in front.
		locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, locationListener);
		orientationManager.startListening(SensorManager.SENSOR_DELAY_UI);
	}

	@Override
	protected void onPause() {
		// Both kinds of listening stop here, so GPS and sensors are not used while the map is
		// hidden.
		locationManager.removeUpdates(locationListener);
		orientationManager.stopListening();
		super.onPause();
	}

	private void onSave() {
		// The touched point goes back in degrees, under the same extra names the caller may pass
		// in.
		Location touched = compassOverlay.getTouchedLocation();
		Intent data = new Intent().putExtra("latitude", touched.getLatitude()).putExtra("longitude", touched.getLongitude());
		setResult(RESULT_OK, data);
		finish();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, R.string.map_layers, 0, R.string.map_layers);
		return true;
	}

	/** Layers: after OK the network layers load again and the pin test layer shows or goes. */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() != R.string.map_layers)
			return super.onOptionsItemSelected(item);
		layerSettings.showDialog(new Runnable() {
			@Override
			public void run() {
				for (LocationFromNetworkOverlay<?> overlay : networkOverlays)
					overlay.clearAndReload();
				wikiOverlay.clearAndReload();
				// Removed first so that a checked layer is not added twice. Re-adding it at the
				// compass overlay's index puts it just below the compass, which stays on top.
				mapView.getOverlays().remove(pinTestOverlay);
				if (layerSettings.isPinTestChecked())
					mapView.getOverlays().add(mapView.getOverlays().indexOf(compassOverlay), pinTestOverlay);
				mapView.invalidate();
			}
		});
		return true;
	}

}
