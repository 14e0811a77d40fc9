package com.talsarex.android.majorforms.util;

import android.location.Location;

import java.util.ArrayList;

public class PolylineDecoder {

	public static ArrayList<Location> decodePoly(String encoded) {
		throw new UnsupportedOperationException("missing");
	}

}
