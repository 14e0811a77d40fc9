/*
 * Measures the total magnetic field strength from the device's magnetometer and stores it as the
 * record's double value. The writable view reuses GpsField's sensor layout with one measure
 * button; each tap registers a listener that keeps a single reading. The read-only view and
 * toString format the stored number through the magnetic_field string resource.
 */
package com.talsarex.android.majorforms.field;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.View;
import android.widget.TextView;

import com.talsarex.android.majorforms.record.FieldValue;
import com.talsarex.android.majorforms.record.Record;
import com.talsarex.android.majorforms_1026.R;


/**
 * The strength of the magnetic field that the phone's sensor reads, stored as a number in µT.
 */
public class MagneticField extends AppField {

	public MagneticField(AppFieldGroup parent, int appFieldId, Integer enumId, String name, String help,
			int fieldTypeId, int reqlevel, boolean autofill, Integer subAppStructId, Integer contactFieldId) {
		super(parent, appFieldId, enumId, name, help, fieldTypeId, reqlevel, autofill, null, subAppStructId, contactFieldId);
	}

	@Override
	public View createWritableView(final Activity activity, final Record record) {
		View ll = GpsField.sensorView(activity, this, toString(activity, record));
		final TextView textView = (TextView) ll.findViewById(R.id.text);
		GpsField.addButton(ll, R.string.measure, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				final SensorManager sensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
				Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
				// A device without a magnetometer gets a not-available message and nothing is
				// stored.
				if (sensor == null) {
					textView.setText(R.string.not_available);
					return;
				}
				// The first reading is taken.
				sensorManager.registerListener(new SensorEventListener() {

					@Override
					public void onSensorChanged(SensorEvent event) {
						// Unregistering at the first event makes each tap store a single reading
						// and stops the sensor.
						sensorManager.unregisterListener(this);
						float[] v = event.values;
						// The length of the x, y, z vector in µT, e.g. readings (30, 40, 0) give
						// 50.
						double strength = Math.sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2]);
						record.getValue(MagneticField.this, true).setDouble(strength);
						textView.setText(MagneticField.this.toString(activity, record));
					}

					@Override
					public void onAccuracyChanged(Sensor sensor, int accuracy) {
					}
				}, sensor, SensorManager.SENSOR_DELAY_UI);
			}
		});
		return ll;
	}

	@Override
	public View createReadonlyView(Activity activity, Record record) {
		return TextField.readonlyView(activity, this, toString(activity, record));
	}

	@Override
	public String toString(Context context, Record record) {
		FieldValue v = record.getValue(this, false);
		// No value or no double gives an empty string; otherwise the double is the format argument
		// of the resource.
		return v == null || v.getDouble() == null ? "" : context.getString(R.string.magnetic_field, v.getDouble());
	}

}
