package com.talsarex.android.majorforms.util;

import android.location.Location;

import java.util.ArrayList;

/**
 * Decodes an encoded polyline: each coordinate is the difference from the previous one, in 1E-5
 * degrees, zigzag-signed and written in 5-bit chunks of characters from 63 up, latitude first.
 */
public class PolylineDecoder {

	public static ArrayList<Location> decodePoly(String encoded) {
		ArrayList<Location> ret = new ArrayList<Location>();
		int index = 0, lat = 0, lng = 0;
		while (index < encoded.length()) {
			int[] value = new int[2];
			for (int n = 0; n < 2; n++) {
				int b, shift = 0, result = 0;
				do {
					// Each character carries five bits, and bit 0x20 means more chunks follow. A
					// cut-off string throws StringIndexOutOfBoundsException.
					b = encoded.charAt(index++) - 63;
					result |= (b & 0x1f) << shift;
					shift += 5;
				} while (b >= 0x20);
				// Zigzag sign: an odd result is negative, e.g. 3 gives ~1 = -2 and 4 gives 2.
				value[n] = (result & 1) != 0 ? ~(result >> 1) : (result >> 1);
			}
			lat += value[0];
			lng += value[1];
			Location location = new Location("");
			// The running sums are in 1E-5 degrees, e.g. 6105000 gives 61.05.
			location.setLatitude(lat / 1E5);
			location.setLongitude(lng / 1E5);
			ret.add(location);
		}
		return ret;
	}

}
