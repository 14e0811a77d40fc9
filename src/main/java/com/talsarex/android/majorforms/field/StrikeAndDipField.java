package com.talsarex.android.majorforms.field;

import android.app.Activity;
import android.content.Context;
import android.hardware.SensorManager;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.talsarex.android.majorforms.record.Record;
import com.talsarex.android.majorforms.sensor.OrientationManager;
import com.talsarex.android.majorforms_1026.R;

import java.util.Arrays;
import java.util.Locale;

/**
 * The strike and dip of a rock plane of a chosen type, measured with the phone's back laid on the
 * plane. The value is "type,strike,dip" (e.g. "fault,30.0,45.0"), strike as a magnetic azimuth
 * with the plane dipping to its right.
 */
public class StrikeAndDipField extends AppField {
	/** In the order of the names in R.array.plane_types. */
	static final PlaneType[] PLANE_TYPES = {
		new PlaneType("bedding", true, R.drawable.strike_dip_bedding),
		new PlaneType("foliation", true, R.drawable.strike_dip_foliation),
		new PlaneType("joint", false, R.drawable.strike_dip_joint),
		new PlaneType("fault", true, R.drawable.strike_dip_fault) };

	public StrikeAndDipField(AppFieldGroup parent, int appFieldId, Integer enumId, String name, String help,
			int fieldTypeId, int reqlevel, boolean autofill, Integer subAppStructId, Integer contactFieldId) {
		super(parent, appFieldId, enumId, name, help, fieldTypeId, reqlevel, autofill, null, subAppStructId, contactFieldId);
	}

	@Override
	public View createWritableView(final Activity activity, final Record record) {
		LinearLayout ll = GpsField.sensorView(activity, this, toString(activity, record));
		final TextView textView = (TextView) ll.findViewById(R.id.text);
		final Spinner spinner = new Spinner(activity);
		spinner.setAdapter(ArrayAdapter.createFromResource(activity, R.array.plane_types, android.R.layout.simple_spinner_item));
		String dbString = record.getString(this, null);
		if (dbString != null)
			spinner.setSelection(Math.max(0, Arrays.asList(PLANE_TYPES).indexOf(Value.fromDbString(dbString).planeType)));
		((LinearLayout) ll.findViewById(R.id.buttons)).addView(spinner);
		GpsField.addButton(ll, R.string.measure, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				readOrientation(activity, new OrientationManager.OrientationListener() {

					@Override
					public void onOrientationChanged(OrientationManager.Orientation orientation) {
						Value value = new Value();
						// The spinner's position indexes PLANE_TYPES, which is why both lists must
						// keep the same order.
						value.planeType = PLANE_TYPES[spinner.getSelectedItemPosition()];
						// The back lies on the plane: the screen's normal is the plane's, and the
						// direction the phone looks through is opposite to the dip.
						value.strikeAzimuth = (orientation.getPhoneLookthroughAzimuthDegrees() + 90) % 360;
						// The value is read as the cosine of the dip: 1 gives 0° and 0.707 gives
						// 45°. min(1, …) keeps acos from returning NaN when rounding pushes the
						// value past 1.
						value.dipAngle = Math.toDegrees(Math.acos(Math.min(1, orientation.rotationMatrix[8])));
						// For example, a look-through azimuth of 300 gives a strike of (300 + 90)
						// % 360 = 30.
						record.setString(StrikeAndDipField.this, value.toDbString());
						textView.setText(StrikeAndDipField.this.toString(activity, record));
					}
				});
			}
		});
		return ll;
	}

	/**
	 * Hands the first orientation that the sensors give to the listener, then stops listening.
	 */
	static void readOrientation(Context context, final OrientationManager.OrientationListener listener) {
		final OrientationManager manager = new OrientationManager(context);
		manager.setListener(new OrientationManager.OrientationListener() {

			@Override
			public void onOrientationChanged(OrientationManager.Orientation orientation) {
				// Stops before handing the orientation over, so later readings cannot call the
				// listener a second time.
				manager.stopListening();
				manager.setListener(null);
				listener.onOrientationChanged(orientation);
			}
		});
		manager.startListening(SensorManager.SENSOR_DELAY_UI);
	}

	@Override
	public View createReadonlyView(Activity activity, Record record) {
		return TextField.readonlyView(activity, this, toString(activity, record));
	}

	/**
	 * E.g. "Fault: strike N30°E, dip 45°".
	 */
	@Override
	public String toString(Context context, Record record) {
		String dbString = record.getString(this, null);
		if (dbString == null)
			return "";
		Value value = Value.fromDbString(dbString);
		int type = Arrays.asList(PLANE_TYPES).indexOf(value.planeType);
		// A stored type that is not in PLANE_TYPES shows as "?".
		return context.getString(R.string.strike_and_dip, type < 0 ? "?" : context.getResources().getStringArray(R.array.plane_types)[type],
				OrientationManager.azimuthToQuadrant(value.strikeAzimuth), value.dipAngle);
	}

	public static class Value {
		public PlaneType planeType;
		public double strikeAzimuth;
		public double dipAngle;

		/**
		 * A plane type that is not known gives a null planeType.
		 */
		public static Value fromDbString(String dbString) {
			// Expects three comma-separated parts: the type id, the strike and the dip.
			String[] split = dbString.split(",");
			Value value = new Value();
			for (PlaneType type : PLANE_TYPES)
				if (type.id.equals(split[0]))
					value.planeType = type;
			value.strikeAzimuth = Double.parseDouble(split[1]);
			value.dipAngle = Double.parseDouble(split[2]);
			return value;
		}

		public String toDbString() {
			// Locale.US writes a point as the decimal mark, so the commas only separate the parts.
			// Each number keeps one decimal, e.g. 30.0.
			return String.format(Locale.US, "%s,%.1f,%.1f", planeType.id, strikeAzimuth, dipAngle);
		}

		/**
		 * The map symbol of the plane type, 0 for none.
		 */
		public int getDrawableId() {
			return planeType == null ? 0 : planeType.drawableId;
		}

		/**
		 * A plane whose dip rounds to 0° has no strike to show.
		 */
		public boolean isHorizontal() {
			return dipAngle < 0.5;
		}
	}

	public static class PlaneType {
		public final String id;
		/** Whether the map writes the dip angle on the symbol. */
		public boolean showDipAngle;
		final int drawableId;

		PlaneType(String id, boolean showDipAngle, int drawableId) {
			this.id = id;
			this.showDipAngle = showDipAngle;
			this.drawableId = drawableId;
		}
	}

}
