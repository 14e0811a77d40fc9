package com.talsarex.android.majorforms.sensor;

import android.content.Context;
import android.location.Location;

import com.talsarex.android.majorforms.Consts;
import com.talsarex.android.majorforms.field.GpsField;
import com.talsarex.android.majorforms_1026.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One theodolite measurement: the location and magnetic bearing taken at point A and at point B,
 * and the target where the two true bearings cross (calcLocation) with its distance from B
 * (calcValue). Its value text is JSON with the points as GpsField's location JSON plus "azimuth".
 */
public class TheodoliteData {
	/**
	 * Mean earth radius in metres.
	 */
	private static final double EARTH_RADIUS = 6371000;

	public CalculationType type = CalculationType.CALCULATE_THIRD_POINT;
	/** A single station (a measurement without point A). */
	public Location location;
	public TheodoliteOrientation orientation;
	public Location locationPointA;
	public TheodoliteOrientation orientationPointA;
	public Location locationPointB;
	public TheodoliteOrientation orientationPointB;
	public Location calcLocation;
	public Length calcValue;

	public enum CalculationType {
		/** The target where the bearings from A and B cross. */
		CALCULATE_THIRD_POINT,
		/** A target reckoned from point B alone; the map draws it from B. */
		CALCULATE_FROM_POINT_B
	}

	public static class TheodoliteOrientation {
		public double magneticAzimuth;

		public TheodoliteOrientation(double magneticAzimuth) {
			this.magneticAzimuth = magneticAzimuth;
		}
	}

	public static class Length {
		public double value;
		public int unit;

		/**
		 * unit: Consts.UNIT_THEODOLITE_METER or UNIT_THEODOLITE_FEET.
		 */
		public Length(double value, int unit) {
			this.value = value;
			this.unit = unit;
		}

		public Length toMeters() {
			// One foot is exactly 0.3048 m; any unit but feet is taken to be metres already.
			return unit == Consts.UNIT_THEODOLITE_FEET ? new Length(value * 0.3048, Consts.UNIT_THEODOLITE_METER) : this;
		}

		public Length toFeet() {
			return unit == Consts.UNIT_THEODOLITE_FEET ? this : new Length(value / 0.3048, Consts.UNIT_THEODOLITE_FEET);
		}

		public String toString(Context context) {
			return context.getString(unit == Consts.UNIT_THEODOLITE_FEET ? R.string.feet : R.string.meters, value);
		}
	}

	/**
	 * Sets calcLocation where the true bearings from A and B cross, and calcValue to its distance
	 * from B; with bearings that never cross (parallel, or meeting behind a point) it clears both
	 * and returns false. The points are taken to lie on a plane, as they do for a survey.
	 */
	public boolean calculate() {
		calcLocation = null;
		calcValue = null;
		double latA = locationPointA.getLatitude();
		// k is metres per radian of longitude at A's latitude, e.g. about 3185500 at 60 degrees;
		// the flat-plane approximation holds only over short distances.
		double k = EARTH_RADIUS * Math.cos(Math.toRadians(latA));
		// B in metres east and north of A
		double bx = Math.toRadians(locationPointB.getLongitude() - locationPointA.getLongitude()) * k;
		double by = Math.toRadians(locationPointB.getLatitude() - latA) * EARTH_RADIUS;
		double a = Math.toRadians(GPSManager.getTrueAzimuth(locationPointA, orientationPointA.magneticAzimuth));
		double b = Math.toRadians(GPSManager.getTrueAzimuth(locationPointB, orientationPointB.magneticAzimuth));
		// A + t (sin a, cos a) = B + s (sin b, cos b), with t and s ahead of both points
		double det = Math.sin(b - a);
		double t = (Math.sin(b) * by - Math.cos(b) * bx) / det;
		double s = (Math.sin(a) * by - Math.cos(a) * bx) / det;
		// Near a zero det, t and s may be infinite or NaN; the det test rejects them before they
		// are used.
		if (Math.abs(det) < 1E-6 || t <= 0 || s <= 0)
			return false;
		calcLocation = new Location("theodolite");
		calcLocation.setLatitude(latA + Math.toDegrees(t * Math.cos(a) / EARTH_RADIUS));
		calcLocation.setLongitude(locationPointA.getLongitude() + Math.toDegrees(t * Math.sin(a) / k));
		// The distance is measured from B on the Location's earth model, not taken from s on the
		// plane.
		calcValue = new Length(GPSManager.distanceInMeters(locationPointB, calcLocation), Consts.UNIT_THEODOLITE_METER);
		return true;
	}

	public String toDbString() {
		try {
			JSONObject o = new JSONObject().put("type", type.name());
			put(o, "location", location, orientation);
			put(o, "a", locationPointA, orientationPointA);
			put(o, "b", locationPointB, orientationPointB);
			put(o, "calc", calcLocation, null);
			if (calcValue != null)
				o.put("value", calcValue.value).put("unit", calcValue.unit);
			return o.toString();
		} catch (JSONException e) {
			// org.json rejects NaN and infinite numbers; such a value surfaces here as
			// IllegalArgumentException.
			throw new IllegalArgumentException(e);
		}
	}

	private static void put(JSONObject o, String name, Location location, TheodoliteOrientation orientation) throws JSONException {
		if (location != null)
			o.put(name, new JSONObject(GpsField.locationToDbStringJSON(location)).put("azimuth", orientation == null ? null : orientation.magneticAzimuth));
	}

	public static TheodoliteData fromDbString(String dbString) throws JSONException {
		JSONObject o = new JSONObject(dbString);
		TheodoliteData d = new TheodoliteData();
		// An unknown type name throws IllegalArgumentException, not JSONException.
		d.type = CalculationType.valueOf(o.getString("type"));
		d.location = location(o, "location");
		// The single station's azimuth is stored inside its "location" object.
		d.orientation = orientation(o, "location");
		d.locationPointA = location(o, "a");
		d.orientationPointA = orientation(o, "a");
		d.locationPointB = location(o, "b");
		d.orientationPointB = orientation(o, "b");
		d.calcLocation = location(o, "calc");
		if (o.has("value"))
			d.calcValue = new Length(o.getDouble("value"), o.getInt("unit"));
		return d;
	}

	private static Location location(JSONObject o, String name) {
		return o.has(name) ? GpsField.dbStringToLocation(o.optJSONObject(name).toString()) : null;
	}

	private static TheodoliteOrientation orientation(JSONObject o, String name) {
		JSONObject p = o.optJSONObject(name);
		return p != null && p.has("azimuth") ? new TheodoliteOrientation(p.optDouble("azimuth")) : null;
	}

}
