/*
 * Records GPS tracks for a field whose values are file paths. The writable view lists the stored
 * tracks and has one toggle button. Start collects location updates into an in-memory list. Stop
 * ends the updates, writes the points as a GPX file and appends the file's path as a new value.
 * The point list, the listener and the recording flag belong to the view built here, so a track in
 * progress reaches the record only at Stop. showTracks rebuilds the rows after each add or delete,
 * and the read-only view lists file names only.
 */
package com.talsarex.android.majorforms.field;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talsarex.android.majorforms.activity.MainActivity;
import com.talsarex.android.majorforms.record.FieldValue;
import com.talsarex.android.majorforms.record.Record;
import com.talsarex.android.majorforms_1026.R;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Tracks walked: Start records the GPS locations until Stop, which writes them to a GPX file that
 * becomes one more value of the field (the file's path, an attachment). Each track can be deleted.
 */
public class TracklogField extends AppField {

	public TracklogField(AppFieldGroup parent, int appFieldId, Integer enumId, String name, String help,
			int fieldTypeId, int reqlevel, boolean autofill, Integer subAppStructId, Integer contactFieldId) {
		super(parent, appFieldId, enumId, name, help, fieldTypeId, reqlevel, autofill, null, subAppStructId, contactFieldId);
	}

	@Override
	public View createWritableView(final Activity activity, final Record record) {
		// The text line starts empty and is used only for status messages; the tracks are shown in
		// their own rows below it.
		final LinearLayout ll = GpsField.sensorView(activity, this, "");
		final TextView textView = (TextView) ll.findViewById(R.id.text);
		final LinearLayout tracks = new LinearLayout(activity);
		tracks.setOrientation(LinearLayout.VERTICAL);
		ll.addView(tracks);
		showTracks(record, tracks);
		// The list is shared by the listener and the button, and is cleared at each Start.
		final List<Location> points = new ArrayList<Location>();
		final LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
		final LocationListener listener = new LocationListener() {

			@Override
			public void onLocationChanged(Location location) {
				// Every fix delivered is kept in arrival order, which becomes the order of the GPX
				// points.
				points.add(location);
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
		GpsField.addButton(ll, R.string.start, new View.OnClickListener() {
			// The flag starts false, so the first press starts recording and the next one stops
			// it.
			private boolean recording;

			@Override
			public void onClick(View v) {
				recording = !recording;
				((Button) v).setText(recording ? R.string.stop : R.string.start);
				if (recording) {
					points.clear();
					textView.setText("");
					// Asks for GPS-provider updates every 1000 ms with a minimum distance of 0 m.
					locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, listener);
					return;
				}
				// Removing the listener first ends the track at this press, before its points are
				// read.
				locationManager.removeUpdates(listener);
				// A stop with no fix writes no file and adds no value.
				if (points.isEmpty()) {
					textView.setText(R.string.no_gps_signal);
					return;
				}
				// When no file is returned, the points are not written and no value is added.
				File file = MainActivity.imageManager.newFile(activity, "gpx");
				if (file != null)
					try {
						writeGpx(file, points);
						// The path is added only after writeGpx returns without an exception.
						record.addString(TracklogField.this, file.getAbsolutePath());
						showTracks(record, tracks);
					} catch (IOException e) {
						Log.e("TracklogField", "track not written", e);
						// The button already reads Start again, so the next press begins a new
						// track.
						textView.setText(e.getMessage());
					}
			}
		});
		return ll;
	}

	/**
	 * The rows are rebuilt from scratch: one row per value, with the file name and a Delete button
	 * bound to that value.
	 */
	private void showTracks(final Record record, final LinearLayout tracks) {
		tracks.removeAllViews();
		for (final FieldValue value : record.getValues(this)) {
			LinearLayout row = new LinearLayout(tracks.getContext());
			TextView name = new TextView(tracks.getContext());
			name.setText(new File(value.getString()).getName());
			row.addView(name);
			Button delete = new Button(tracks.getContext());
			delete.setText(R.string.delete);
			delete.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					value.delete();
					showTracks(record, tracks);
				}
			});
			row.addView(delete);
			tracks.addView(row);
		}
	}

	private static void writeGpx(File file, List<Location> points) throws IOException {
		// Times are written in UTC with a literal Z. Locale.US keeps the digits ASCII.
		SimpleDateFormat time = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
		time.setTimeZone(TimeZone.getTimeZone("UTC"));
		FileWriter w = new FileWriter(file);
		try {
			w.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<gpx version=\"1.1\" creator=\"majorforms\" xmlns=\"http://www.topografix.com/GPX/1/1\">\n<trk><trkseg>\n");
			for (Location l : points)
				w.write(String.format(Locale.US, "<trkpt lat=\"%.6f\" lon=\"%.6f\"><time>%s</time></trkpt>\n", l.getLatitude(), l.getLongitude(),
						time.format(new Date(l.getTime()))));
			w.write("</trkseg></trk>\n</gpx>\n");
		} finally {
			// The writer is closed in finally, so a failed write still releases the file.
			w.close();
		}
	}

	@Override
	public View createReadonlyView(Activity activity, Record record) {
		StringBuilder sb = new StringBuilder();
		// Names are joined by newlines with none in front, e.g. /a/x.gpx and /a/y.gpx give
		// "x.gpx", a newline, then "y.gpx".
		for (String path : record.getStrings(this))
			sb.append(sb.length() > 0 ? "\n" : "").append(new File(path).getName());
		return TextField.readonlyView(activity, this, sb);
	}

}
