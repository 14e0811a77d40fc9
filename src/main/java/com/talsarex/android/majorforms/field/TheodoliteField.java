/*
 * Turns two sightings into a stored target. Each of the two buttons takes the last known GPS fix.
 * Once an orientation reading arrives, it stores that fix and the look-through azimuth as point A
 * or point B of the record's first TheodoliteData, or of a new one when there is none. When both
 * locations are set, calculate runs and the whole data is saved back as the field's string. The
 * writable text, toString and the read-only view all render from the record, so the screen shows
 * what was stored.
 */
package com.talsarex.android.majorforms.field;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.view.View;
import android.widget.TextView;

import com.talsarex.android.majorforms.activity.MainActivity;
import com.talsarex.android.majorforms.record.Record;
import com.talsarex.android.majorforms.sensor.OrientationManager;
import com.talsarex.android.majorforms.sensor.TheodoliteData;
import com.talsarex.android.majorforms_1026.R;

import java.util.List;

/**
 * A target seen from two points: at point A and at point B the user takes the location and looks
 * at the target through the phone; the target is where the two true bearings cross. The value is
 * the measurement's TheodoliteData text.
 */
public class TheodoliteField extends AppField {

	public TheodoliteField(AppFieldGroup parent, int appFieldId, Integer enumId, String name, String help,
			int fieldTypeId, int reqlevel, boolean autofill, Integer subAppStructId, Integer contactFieldId) {
		super(parent, appFieldId, enumId, name, help, fieldTypeId, reqlevel, autofill, null, subAppStructId, contactFieldId);
	}

	@Override
	public View createWritableView(final Activity activity, final Record record) {
		// The view starts with the text already stored, so an edited record shows the points it
		// already has.
		View ll = GpsField.sensorView(activity, this, toString(activity, record));
		final TextView textView = (TextView) ll.findViewById(R.id.text);
		// There is one button per point. The captured pointB decides which half of the data a
		// click fills: the first pass, false, is point A.
		for (final boolean pointB : new boolean[] { false, true })
			GpsField.addButton(ll, pointB ? R.string.point_b : R.string.point_a, new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The fix is taken at the press, before the orientation is read, so the stored
					// position is where the button was pressed.
					final Location location = MainActivity.gpsManager.getLastKnownLocation(10);
					// Without a fix, no orientation is read and the record is left unchanged.
					if (location == null) {
						textView.setText(R.string.no_gps_signal);
						return;
					}
					StrikeAndDipField.readOrientation(activity, new OrientationManager.OrientationListener() {

						@Override
						public void onOrientationChanged(OrientationManager.Orientation orientation) {
							// The record is read again when the orientation arrives, so a point
							// already stored by the other button is kept. Only the first
							// TheodoliteData is ever updated.
							List<TheodoliteData> list = record.getTheodolites(TheodoliteField.this);
							TheodoliteData data = list.isEmpty() ? new TheodoliteData() : list.get(0);
							TheodoliteData.TheodoliteOrientation bearing = new TheodoliteData.TheodoliteOrientation(
									orientation.getPhoneLookthroughAzimuthDegrees());
							if (pointB) {
								data.locationPointB = location;
								data.orientationPointB = bearing;
							} else {
								data.locationPointA = location;
								data.orientationPointA = bearing;
							}
							// Each point's location and bearing are set together, so once both
							// locations are set, both bearings are too.
							if (data.locationPointA != null && data.locationPointB != null)
								data.calculate();
							// The data is saved after every sighting, so point A alone is stored
							// before B is taken.
							record.setString(TheodoliteField.this, data.toDbString());
							// The text is redrawn from the record, not from data, so it matches
							// the read-only rendering.
							textView.setText(TheodoliteField.this.toString(activity, record));
						}
					});
				}
			});
		return ll;
	}

	@Override
	public View createReadonlyView(Activity activity, Record record) {
		return TextField.readonlyView(activity, this, toString(activity, record));
	}

	/**
	 * The points with their bearings, then the target with its distance from B, or that the
	 * bearings do not cross.
	 */
	@Override
	public String toString(Context context, Record record) {
		StringBuilder sb = new StringBuilder();
		for (TheodoliteData d : record.getTheodolites(this)) {
			point(context, sb, "A", d.locationPointA, d.orientationPointA);
			point(context, sb, "B", d.locationPointB, d.orientationPointB);
			// Without a calculated target, "bearings do not cross" is shown only when both points
			// exist. With one point, only that point's line is shown.
			if (d.calcLocation != null)
				sb.append(context.getString(R.string.theodolite_target, GpsField.locationToShortUserString(context, d.calcLocation),
						d.calcValue.toString(context)));
			else if (d.locationPointA != null && d.locationPointB != null)
				sb.append(context.getString(R.string.bearings_do_not_cross));
		}
		// trim drops the newline that ends a point line when no target text follows it.
		return sb.toString().trim();
	}

	/**
	 * A point not yet taken adds nothing. The orientation is read only when its location is set,
	 * and the two are always set together above.
	 */
	private static void point(Context context, StringBuilder sb, String name, Location location, TheodoliteData.TheodoliteOrientation orientation) {
		if (location != null)
			sb.append(context.getString(R.string.theodolite_point, name, GpsField.locationToShortUserString(context, location),
					orientation.magneticAzimuth)).append('\n');
	}

}
