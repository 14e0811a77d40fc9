package com.talsarex.android.majorforms.sensor;

import android.content.Context;
import android.hardware.GeomagneticField;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.List;

/**
 * The device's location through the location manager, addresses through the geocoder, and the
 * distance and bearing helpers the maps use.
 */
public class GPSManager
{
	public interface AddressListener
	{
		void onAddress(Location location, Address address);
	}

	public interface LocationContainer
	{
		Location getLocation();
	}

	private final Context context;
	private final LocationManager locationManager;

	public GPSManager(Context context)
	{
		this.context = context;
		this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	/**
	 * The newest location that any provider knows, if it is at most maxAgeMinutes old; else null.
	 */
	public Location getLastKnownLocation(int maxAgeMinutes)
	{
		Location best = null;
		for (String provider : locationManager.getAllProviders())
		{
			Location l = locationManager.getLastKnownLocation(provider);
			if (l != null && (best == null || l.getTime() > best.getTime()))
				best = l;
		}
		// The 60000L makes this long arithmetic; with maxAgeMinutes 10, a fix older than 600000 ms
		// gives null.
		if (best != null && best.getTime() < System.currentTimeMillis() - maxAgeMinutes * 60000L)
			return null;
		return best;
	}

	/**
	 * Looks the address up in the background and hands it (null when none is found) to the
	 * listener, on the thread that called this.
	 */
	public void loadAddress(final Location location, final AddressListener listener, boolean callbackOnCallingThread)
	{
		// The calling thread must have a looper, because the result is posted back to it.
		final Handler handler = new Handler(Looper.myLooper());
		new Thread()
		{
			@Override
			public void run()
			{
				Address address = null;
				try
				{
					// Any failure of the lookup, such as no network, gives the listener a null
					// address.
					List<Address> list = new Geocoder(context).getFromLocation(location.getLatitude(), location.getLongitude(), 1);
					if (list != null && !list.isEmpty())
						address = list.get(0);
				} catch (Exception e)
				{
					Log.e("GPSManager", "no address", e);
				}
				final Address found = address;
				Runnable callback = new Runnable()
				{
					@Override
					public void run()
					{
						listener.onAddress(location, found);
					}
				};
				handler.post(callback);
			}
		}.start();
	}

	public static double distanceInMeters(Location a, Location b)
	{
		return a.distanceTo(b);
	}

	/**
	 * Turns a magnetic azimuth into a true one with the declination at the location, in 0..360.
	 */
	public static double getTrueAzimuth(Location location, double magneticAzimuth)
	{
		GeomagneticField field = new GeomagneticField((float) location.getLatitude(), (float) location.getLongitude(),
				(float) location.getAltitude(), location.getTime() != 0 ? location.getTime() : System.currentTimeMillis());
		// Java's % keeps the sign: a bearing of 2 with a declination of -5 gives -3, returned as
		// 357.
		double ret = (magneticAzimuth + field.getDeclination()) % 360.0;
		return ret < 0 ? ret + 360.0 : ret;
	}
}
