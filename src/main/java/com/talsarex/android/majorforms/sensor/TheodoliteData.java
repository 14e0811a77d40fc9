package com.talsarex.android.majorforms.sensor;

import android.content.Context;
import android.location.Location;

public class TheodoliteData {
	public CalculationType type;
	public Location location;
	public TheodoliteOrientation orientation;
	public Location locationPointA;
	public TheodoliteOrientation orientationPointA;
	public Location locationPointB;
	public TheodoliteOrientation orientationPointB;
	public Location calcLocation;
	public Length calcValue;

	public enum CalculationType {
		CALCULATE_THIRD_POINT
	}

	public static class TheodoliteOrientation {
		public double magneticAzimuth;
	}

	public static class Length {
		public int unit;

		public Length(double value, int unit) {
			throw new UnsupportedOperationException("missing");
		}

		public Length toMeters() {
			throw new UnsupportedOperationException("missing");
		}

		public Length toFeet() {
			throw new UnsupportedOperationException("missing");
		}

		public String toString(Context context) {
			throw new UnsupportedOperationException("missing");
		}
	}

}
