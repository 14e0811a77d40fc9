package com.talsarex.android.majorforms.util;

import static org.junit.Assert.assertEquals;

import android.location.Location;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PolylineDecoderTest
{
	@Test
	public void decodesDifferencesOfBothSignsIntoLocations()
	{
		List<Location> path = PolylineDecoder.decodePoly("_p~iF~ps|U_ulLnnqC_mqNvxq`@");
		double[][] expected = { { 38.5, -120.2 }, { 40.7, -120.95 }, { 43.252, -126.453 } };
		assertEquals(3, path.size());
		for (int i = 0; i < 3; i++)
		{
			assertEquals(expected[i][0], path.get(i).getLatitude(), 1E-9);
			assertEquals(expected[i][1], path.get(i).getLongitude(), 1E-9);
		}
	}
}
