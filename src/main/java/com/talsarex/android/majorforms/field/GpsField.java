/*
 * Captures a location for a record, either the GPS manager's recent fix or a point returned by the
 * map activity, and shows it as short text. The writable view is the shared sensor layout with two
 * buttons; the map button starts MapViewActivity for a result, and onActivityResult turns the
 * returned coordinates into a Location. locationToDbStringJSON and dbStringToLocation convert
 * between a Location and its JSON text, and locationToShortUserString renders it for both views.
 * MagneticField reuses sensorView and addButton.
 */
package com.talsarex.android.majorforms.field;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talsarex.android.majorforms.activity.MainActivity;
import com.talsarex.android.majorforms.activity.MapViewActivity;
import com.talsarex.android.majorforms.record.Record;
import com.talsarex.android.majorforms_1026.R;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;

/**
 * A location: the device's current one, or one picked on the map. The value is the location as
 * JSON (latitude, longitude, time, provider, and altitude and accuracy when known).
 */
public class GpsField extends AppField {
	/**
	 * Set by each writable view, so the buttons and the map result update the text of the latest
	 * view; a later view replaces it.
	 */
	private TextView textView;

	public GpsField(AppFieldGroup parent, int appFieldId, Integer enumId, String name, String help,
			int fieldTypeId, int reqlevel, boolean autofill, Integer subAppStructId, Integer contactFieldId) {
		super(parent, appFieldId, enumId, name, help, fieldTypeId, reqlevel, autofill, null, subAppStructId, contactFieldId);
	}

	@Override
	public View createWritableView(final Activity activity, final Record record) {
		LinearLayout ll = sensorView(activity, this, toString(activity, record));
		textView = (TextView) ll.findViewById(R.id.text);
		addButton(ll, R.string.current_location, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The newest fix of at most 10 minutes, as autofill takes it.
				Location location = MainActivity.gpsManager.getLastKnownLocation(10);
				if (location == null) {
					textView.setText(R.string.no_gps_signal);
					return;
				}
				record.getValue(GpsField.this, true).setLocation(location);
				textView.setText(locationToShortUserString(activity, location));
			}
		});
		addButton(ll, R.string.pick_on_map, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(activity, MapViewActivity.class).putExtra("pick_location", true);
				// A stored value that parses centres the map picker on it; a missing or unreadable
				// value starts the picker without coordinates.
				Location location = dbStringToLocation(record.getString(GpsField.this, null));
				if (location != null)
					intent.putExtra("latitude", location.getLatitude()).putExtra("longitude", location.getLongitude());
				// The field's id is the request code, as in MediaField.
				activity.startActivityForResult(intent, appFieldId);
			}
		});
		return ll;
	}

	/**
	 * The location picked on the map.
	 */
	@Override
	public void onActivityResult(Activity activity, Record record, Intent data) {
		// Missing extras fall back to 0, so a result without coordinates gives the point 0, 0; the
		// time is when the result arrived, and no accuracy is set, so the text has no ± part.
		Location location = new Location("map");
		location.setLatitude(data.getDoubleExtra("latitude", 0));
		location.setLongitude(data.getDoubleExtra("longitude", 0));
		location.setTime(System.currentTimeMillis());
		record.getValue(this, true).setLocation(location);
		textView.setText(locationToShortUserString(activity, location));
	}

	@Override
	public View createReadonlyView(Activity activity, Record record) {
		return TextField.readonlyView(activity, this, toString(activity, record));
	}

	@Override
	public String toString(Context context, Record record) {
		String s = locationToShortUserString(context, dbStringToLocation(record.getString(this, null)));
		return s == null ? "" : s;
	}

	/**
	 * Latitude, longitude, time and provider are always written, altitude and accuracy only when
	 * the Location has them; a JSONException, such as JSONObject's rejection of a NaN coordinate,
	 * is rethrown unchecked.
	 */
	public static String locationToDbStringJSON(Location location) {
		try {
			JSONObject o = new JSONObject().put("latitude", location.getLatitude()).put("longitude", location.getLongitude())
					.put("time", location.getTime()).put("provider", location.getProvider());
			if (location.hasAltitude())
				o.put("altitude", location.getAltitude());
			if (location.hasAccuracy())
				o.put("accuracy", location.getAccuracy());
			return o.toString();
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}

	/**
	 * The location of a value, or null for none or one that is no location.
	 */
	public static Location dbStringToLocation(String dbString) {
		if (dbString == null)
			return null;
		try {
			JSONObject o = new JSONObject(dbString);
			// A value without provider reads as "gps" and one without time as 0; latitude and
			// longitude are required, and their absence lands in the catch and gives null.
			Location location = new Location(o.optString("provider", "gps"));
			location.setLatitude(o.getDouble("latitude"));
			location.setLongitude(o.getDouble("longitude"));
			location.setTime(o.optLong("time"));
			if (o.has("altitude"))
				location.setAltitude(o.getDouble("altitude"));
			if (o.has("accuracy"))
				location.setAccuracy((float) o.getDouble("accuracy"));
			return location;
		} catch (JSONException e) {
			Log.e("GpsField", "not a location: " + dbString, e);
			return null;
		}
	}

	/**
	 * E.g. "60.16990, 24.94040 ±5 m"; null for no location.
	 */
	public static String locationToShortUserString(Context context, Location location) {
		if (location == null)
			return null;
		// Five decimals is about a metre; Locale.US keeps the decimal point whatever the locale,
		// e.g. latitude 60.1699 with accuracy 5.2 gives "60.16990, …" followed by " ±5 m".
		String s = String.format(Locale.US, "%.5f, %.5f", location.getLatitude(), location.getLongitude());
		return location.hasAccuracy() ? s + String.format(Locale.US, " ±%.0f m", location.getAccuracy()) : s;
	}

	/**
	 * The view of the location and sensor fields: the title, a text and a row of buttons.
	 */
	static LinearLayout sensorView(Activity activity, AppField field, CharSequence text) {
		LinearLayout ll = (LinearLayout) activity.getLayoutInflater().inflate(R.layout.field_sensor, null);
		field.setTitle(ll);
		TextView tv = (TextView) ll.findViewById(R.id.text);
		tv.setTypeface(MainActivity.font);
		tv.setText(text);
		return ll;
	}

	/**
	 * The button takes the sensor view's context and goes into its buttons row, in the order of
	 * the calls.
	 */
	static void addButton(View sensorView, int text, View.OnClickListener listener) {
		Button b = new Button(sensorView.getContext());
		b.setText(text);
		b.setOnClickListener(listener);
		((LinearLayout) sensorView.findViewById(R.id.buttons)).addView(b);
	}

}
