/*
 * Tests the location and sensor fields of a new sample's form. Before each test a form is opened
 * with a fresh collection. The tests register shadow sensors, send readings to their listeners and
 * simulate GPS fixes through the shadow LocationManager, then read the field's text or, through
 * leave, the values saved to the record. Orientation readings come from orient, which turns the
 * phone's axes in east-north-up coordinates into accelerometer and magnetometer vectors. look and
 * fix build on it for the theodolite test, and the fixes counter keeps successive fixes in time
 * order.
 */
package com.talsarex.android.majorforms.field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.talsarex.android.majorforms.activity.FormTest;
import com.talsarex.android.majorforms.record.Record;
import com.talsarex.android.majorforms.sensor.GPSManager;
import com.talsarex.android.majorforms.sensor.TheodoliteData;
import com.talsarex.android.majorforms_1026.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;

import java.io.File;
import java.nio.file.Files;

/** The location and sensor fields of a new sample's form, with the test playing GPS and sensors. */
public class SensorFieldsTest extends FormTest
{
	/**
	 * Counts the fixes sent so far; each fix's elapsed-realtime stamp is this count times two
	 * seconds, so stamps only increase.
	 */
	private int fixes;

	@Before
	public void open() throws Exception
	{
		db = dbWithFormStruct();
		collection = newCollection(db);
		openForm(null);
	}

	/**
	 * Leaves the form, which saves the sample, and returns the stored text of the field with the
	 * given number.
	 */
	private String saved(int field)
	{
		Record sample = leave(null);
		return sample.getString(sample.recordStruct.getField(field), null);
	}

	private String text(String field)
	{
		return ((TextView) field(form, field).findViewById(R.id.text)).getText().toString();
	}

	/**
	 * Finds the button by its label inside the named field and clicks it.
	 */
	private void click(String field, String button)
	{
		text(field(form, field), button).performClick();
	}

	private SensorManager sensorManager()
	{
		return (SensorManager) c.get().getSystemService(Context.SENSOR_SERVICE);
	}

	/**
	 * Adds sensors of the given types so getDefaultSensor can find them; without this a field
	 * reports that its sensor is not available.
	 */
	private void sensors(int... types)
	{
		for (int type : types)
			shadowOf(sensorManager()).addSensor(ShadowSensor.newInstance(type));
	}

	private void send(int type, float... values)
	{
		// Builds an event for the default sensor of the type, which must already be added, and
		// hands it to every registered listener.
		shadowOf(sensorManager()).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensorManager().getDefaultSensor(type), values).build());
	}

	/** Sends the readings of a phone whose y and z axes point along y and z (east, north, up). */
	private void orient(double[] y, double[] z)
	{
		// Completes a right-handed frame: the phone's x axis is y × z, and each row gives one
		// phone axis in world coordinates.
		double[][] axes = { { y[1] * z[2] - y[2] * z[1], y[2] * z[0] - y[0] * z[2], y[0] * z[1] - y[1] * z[0] }, y, z };
		float[] g = new float[3], m = new float[3];
		for (int i = 0; i < 3; i++)
		{
			// Each phone axis reads gravity as 9.81 times its up component, and a magnetic field
			// of 20 north and 40 down; for look(0), x=(1,0,0), y=(0,0,1) and z=(0,-1,0) give
			// g=(0,9.81,0) and m=(0,-40,-20).
			g[i] = (float) (9.81 * axes[i][2]);
			m[i] = (float) (20 * axes[i][1] - 40 * axes[i][2]);
		}
		send(Sensor.TYPE_ACCELEROMETER, g);
		send(Sensor.TYPE_MAGNETIC_FIELD, m);
	}

	/** An upright phone looking through towards the azimuth. */
	private void look(double azimuth)
	{
		double a = Math.toRadians(azimuth);
		// The phone stands with y up and its back (-z) pointing horizontally at the azimuth, so z
		// is minus (sin a, cos a, 0).
		orient(new double[] { 0, 0, 1 }, new double[] { -Math.sin(a), -Math.cos(a), 0 });
	}

	/** A GPS fix, two seconds after the last. */
	private Location fix(double latitude, double longitude)
	{
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(latitude);
		l.setLongitude(longitude);
		l.setAccuracy(5);
		l.setTime(System.currentTimeMillis());
		l.setElapsedRealtimeNanos(++fixes * 2000000000L);
		// Idling the looper delivers the simulated location to the app's listeners before the
		// caller goes on.
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
		shadowOf(Looper.getMainLooper()).idle();
		return l;
	}

	@Test
	public void gpsFieldTakesTheCurrentLocationOnceThereIsAFix() throws Exception
	{
		assertEquals("", text("Location"));
		click("Location", "Current location");
		// The button gives no location until a fix has been received.
		assertEquals("No GPS signal", text("Location"));
		Location l = fix(60.17, 24.94);
		click("Location", "Current location");
		assertEquals("60.17000, 24.94000 ±5 m", text("Location"));
		Location saved = leave(null).getFirstLocation();
		assertEquals(l.getLatitude(), saved.getLatitude(), 0);
		assertEquals(l.getLongitude(), saved.getLongitude(), 0);
		assertEquals(l.getTime(), saved.getTime());
		assertEquals(5, saved.getAccuracy(), 0);
	}

	@Test
	public void compassDialogStoresAzimuthPitchAndRoll() throws Exception
	{
		sensors(Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD);
		field(form, "Orientation").findViewById(R.id.compass_button).performClick();
		// This pose is expected to show azimuth 36.87°, pitch -36.87° and roll 90°; the saved
		// field 231 is comma-separated, with pitch second.
		orient(new double[] { 0.48, 0.64, 0.6 }, new double[] { 0.8, -0.6, 0 });
		ShadowDialog.getLatestDialog().findViewById(R.id.okButton).performClick();
		assertEquals("Azimuth: 36.87°\nPitch: -36.87°\nRoll: 90.00°", ((TextView) field(form, "Orientation").findViewById(R.id.textview)).getText().toString());
		String[] saved = saved(231).split(",");
		assertEquals(-36.87, Double.parseDouble(saved[1]), 0.01);
	}

	@Test
	public void magneticFieldStoresTheStrengthWhereThereIsASensor() throws Exception
	{
		click("Magnetic field", "Measure");
		assertEquals("Not available", text("Magnetic field"));
		sensors(Sensor.TYPE_MAGNETIC_FIELD);
		click("Magnetic field", "Measure");
		// The two readings have magnitudes 50 and 20, and the field keeps 50 µT, the magnitude of
		// the first.
		send(Sensor.TYPE_MAGNETIC_FIELD, 30, 40, 0);
		send(Sensor.TYPE_MAGNETIC_FIELD, 0, 0, 20);
		assertEquals("50.0 µT", text("Magnetic field"));
		Record sample = leave(null);
		assertEquals(50.0, sample.getValue(sample.recordStruct.getField(232), false).getDouble(), 0.01);
	}

	@Test
	public void strikeAndDipOfAPlaneOfTheChosenType() throws Exception
	{
		sensors(Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD);
		((Spinner) ((ViewGroup) field(form, "Strike and dip").findViewById(R.id.buttons)).getChildAt(0)).setSelection(3);
		click("Strike and dip", "Measure");
		// lying on a plane that dips 30° towards 120°
		double s = Math.sin(Math.toRadians(30)), k = Math.cos(Math.toRadians(30));
		// y=(0.5, k, 0) runs horizontally at azimuth 30°, the strike; z tilts 30° from up (up part
		// k) towards east sk, north -s², which is azimuth 120°, the dip direction.
		orient(new double[] { s, k, 0 }, new double[] { s * k, -s * s, k });
		assertEquals("Fault: strike N30°E, dip 30°", text("Strike and dip"));
		// Field 233 is parsed back with the field's own Value format.
		StrikeAndDipField.Value v = StrikeAndDipField.Value.fromDbString(saved(233));
		assertEquals(30, v.strikeAzimuth, 0.05);
		assertEquals(30, v.dipAngle, 0.05);
		assertEquals(R.drawable.strike_dip_fault, v.getDrawableId());
	}

	@Test
	public void theodoliteFindsWhereTheBearingsCrossOrReportsThatTheyDoNot() throws Exception
	{
		sensors(Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD);
		click("Theodolite", "Point A");
		assertEquals("No GPS signal", text("Theodolite"));
		Location a = fix(60.17, 24.94);
		click("Theodolite", "Point A");
		look(45);
		// B lies 0.002° of longitude east of A; A looks north-east and B looks north-west, so the
		// two bearings cross north of the line between them.
		Location b = fix(60.17, 24.942);
		click("Theodolite", "Point B");
		look(315);
		Record sample = leave(null);
		TheodoliteData d = sample.getTheodolites(sample.recordStruct.getField(234)).get(0);
		// bearingTo gives -180..180 degrees, and adding 360 modulo 360 brings it to 0..360 to
		// compare with the true azimuth that GPSManager derives from the measured one.
		assertEquals(GPSManager.getTrueAzimuth(a, 45), (a.bearingTo(d.calcLocation) + 360) % 360, 0.5);
		assertEquals(GPSManager.getTrueAzimuth(b, 315), (b.bearingTo(d.calcLocation) + 360) % 360, 0.5);
		// calcValue holds the distance from B to the computed crossing point.
		assertEquals(b.distanceTo(d.calcLocation), d.calcValue.value, 0.5);
		assertTrue(text("Theodolite").endsWith(String.format(" %.1f m from B", d.calcValue.value)));

		// Resumes the activity controller after leave, so the form can take a new measurement.
		c.resume();
		click("Theodolite", "Point B");
		// Looking east from B, along the same latitude as A, the bearing never meets A's
		// north-east one; the saved theodolite then has no calcLocation.
		look(90);
		assertTrue(text("Theodolite").endsWith("\nThe bearings from A and B do not cross"));
		sample = leave(null);
		assertNull(sample.getTheodolites(sample.recordStruct.getField(234)).get(0).calcLocation);
	}

	@Test
	public void tracklogRecordsTracksThatCanBeDeleted() throws Exception
	{
		click("Tracklog", "Start");
		// Starting and stopping with no fix records nothing and shows "No GPS signal".
		click("Tracklog", "Stop");
		assertEquals("No GPS signal", text("Tracklog"));
		click("Tracklog", "Start");
		fix(60.17, 24.94);
		fix(60.171, 24.941);
		click("Tracklog", "Stop");
		Record sample = leave(null);
		// Field 235 stores the path of the track file, whose trkpt elements hold each fix to six
		// decimals.
		String track = new String(Files.readAllBytes(new File(sample.getString(sample.recordStruct.getField(235), null)).toPath()));
		assertTrue(track.contains("<trkpt lat=\"60.170000\" lon=\"24.940000\">"));
		assertTrue(track.contains("<trkpt lat=\"60.171000\" lon=\"24.941000\">"));

		c.resume();
		// After Delete the field has no values left.
		click("Tracklog", "Delete");
		sample = leave(null);
		assertTrue(sample.getValues(sample.recordStruct.getField(235)).isEmpty());
	}

	@Test
	public void weatherIsEnteredAsText() throws Exception
	{
		((EditText) field(form, "Weather").findViewById(R.id.editText)).setText("Light rain");
		assertEquals("Light rain", saved(219));
	}
}
