/*
 * A map overlay that draws the device's position as an arrow turned by the compass heading, plus a
 * pin at a tapped point. Depending on its two flags, it labels that pin with the distance from the
 * device in meters and feet, or with the geocoded address of the tapped point. GPS code feeds it
 * through setLocation and onAddress, and taps arrive through onTap. Both paths enable the save
 * button once enough is known, and onAddress redraws through the MapView kept from the last draw
 * call.
 */
package com.talsarex.android.majorforms.maps;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.location.Address;
import android.location.Location;
import android.widget.Button;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.Projection;
import com.talsarex.android.majorforms.Consts;
import com.talsarex.android.majorforms.activity.MainActivity;
import com.talsarex.android.majorforms.sensor.GPSManager;
import com.talsarex.android.majorforms.sensor.OrientationManager;
import com.talsarex.android.majorforms.sensor.TheodoliteData;
import com.talsarex.android.majorforms_1026.R;

public class CompassOverlay extends Overlay implements GPSManager.AddressListener, GPSManager.LocationContainer {
	private final Activity activity;
	private final boolean measureDistance;
	private final boolean locationFromTouch;
	private Bitmap arrow;
	private Bitmap pinPurple;
	/**
	 * Heading in degrees used to rotate the arrow; orientation must also be non-null for the arrow
	 * to be drawn.
	 */
	public double lastAzimuth;
	public OrientationManager.Orientation orientation;
	private Location location;
	private Address address;
	private GeoPoint touchedPoint;
	private final Button saveButton;
	private MapView mapView;

	public CompassOverlay(Activity activity, boolean measureDistance, boolean locationFromTouch, Button saveButton,
			GeoPoint touchedPoint) {
		this.activity = activity;
		this.measureDistance = measureDistance;
		this.locationFromTouch = locationFromTouch;
		this.saveButton = saveButton;
		this.touchedPoint = touchedPoint;

		arrow = BitmapFactory.decodeResource(activity.getResources(), R.drawable.map_arrow);
		pinPurple = BitmapFactory.decodeResource(activity.getResources(), R.drawable.pin_purple);
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		this.mapView = mapView;
		// Everything is drawn in the non-shadow pass, and the shadow pass draws nothing.
		if (!shadow) {
			Projection projection = mapView.getProjection();

			Point point = new Point();
			Point touchPoint = new Point();

			//some drawing stuff
			Paint paint = new Paint();
			paint.setAntiAlias(true);

			Paint linePaint = new Paint();
			linePaint.setColor(0xffe12cf1);
			linePaint.setAntiAlias(true);

			//converting lat/long to pixels (so I can draw at the location)
			if (location != null && orientation != null) {
				// GeoPoint takes microdegrees, so a latitude of 52.5 becomes 52500000.
				GeoPoint gP = new GeoPoint((int) (location.getLatitude() * 1E6),
						(int) (location.getLongitude() * 1E6));

				projection.toPixels(gP, point);

				canvas.save();
				// Rotating the canvas around the device pixel and restoring it afterwards turns
				// only the arrow, which is centred on that pixel.
				canvas.rotate((float) lastAzimuth, point.x, point.y);
				canvas.drawBitmap(arrow, point.x - arrow.getWidth() / 2, point.y - arrow.getHeight() / 2, paint);
				canvas.restore();

			}

			if (measureDistance || locationFromTouch) {
				if (touchedPoint != null) {
					int fontsize = 20;
					paint.setTextSize(fontsize);
					paint.setTextAlign(Paint.Align.CENTER);

					projection.toPixels(touchedPoint, touchPoint);
					// The pin is offset by its full height, so its bottom edge rather than its
					// centre sits on the tapped pixel.
					canvas.drawBitmap(pinPurple, touchPoint.x - pinPurple.getWidth() / 2, touchPoint.y - pinPurple.getHeight(), paint);

					String text = activity.getString(R.string.distance);

					if (measureDistance) {
						if (location != null) {
							double distanceMeter = distanceToTouchedPoint();

							// The same distance is formatted twice, once in meters and once
							// converted to feet.
							String line2 = new TheodoliteData.Length(distanceMeter, Consts.UNIT_THEODOLITE_METER).toString(activity);
							String line3 = new TheodoliteData.Length(distanceMeter, Consts.UNIT_THEODOLITE_METER).toFeet().toString(activity);

							//Select a background white/color for the text
							//this gives us a clear view when the text is shown...
							projection.toPixels(new GeoPoint((int) (location.getLatitude() * 1E6), (int) (location.getLongitude() * 1E6)), point);
							canvas.drawLine(touchPoint.x, touchPoint.y, point.x, point.y, linePaint);
							// The box starts 5 pixels below the tap and is 70 pixels high,
							// covering the three lines placed at 20, 45 and 70 pixels below the
							// touch point.
							drawLabelBackground(canvas, touchPoint.x, touchPoint.y + 5, 70, paint, text, line2, line3);

							canvas.drawText(text, touchPoint.x, touchPoint.y + fontsize, paint);
							canvas.drawText(line2, touchPoint.x, touchPoint.y + fontsize + 25, paint);
							canvas.drawText(line3, touchPoint.x, touchPoint.y + fontsize + 50, paint);
						} else {
							String line2 = activity.getString(R.string.not_available);
							String line3 = activity.getString(R.string.no_gps_signal);
							drawLabelBackground(canvas, touchPoint.x, touchPoint.y + 5, 70, paint, text, line2, line3);

							canvas.drawText(text, touchPoint.x, touchPoint.y + fontsize, paint);
							canvas.drawText(line2, touchPoint.x, touchPoint.y + fontsize + 25, paint);
							canvas.drawText(line3, touchPoint.x, touchPoint.y + fontsize + 50, paint);
						}
					}

					//draw address
					Address currentAddress = this.address;

					if (locationFromTouch && currentAddress != null) {
						// Address lines are drawn starting fontsize pixels below the tap and 25
						// pixels apart, for indices 0 through getMaxAddressLineIndex inclusive.
						for (int i = 0; i <= currentAddress.getMaxAddressLineIndex(); i++) {
							canvas.drawText(currentAddress.getAddressLine(i), touchPoint.x, touchPoint.y + fontsize + i * 25, paint);
						}
					}
				}
			}
		}
	}

	/**
	 * Draws a white, black-bordered box behind the given text lines.
	 *
	 * @param x          X position
	 * @param y          Y position
	 * @param height    total height in pixels. Should reach down to the pin if possible
	 * @param linePaint paint used to measure the lines
	 * @param lines     text lines the box has to fit
	 */
	public void drawLabelBackground(Canvas canvas, int x, int y, int height, Paint linePaint, String... lines) {
		Paint boxStrokePaint = new Paint();
		boxStrokePaint.setStyle(Paint.Style.STROKE);
		boxStrokePaint.setColor(Color.BLACK);
		Paint boxFillPaint = new Paint();
		boxFillPaint.setStyle(Paint.Style.FILL);
		boxFillPaint.setColor(Color.WHITE);
		float padding = 3 * activity.getResources().getDisplayMetrics().density;

		// Figure out how big the result rectangle needs to be.
		Rect backgroundRect = new Rect();

		//for each line, if that line is the longest message, use that to create the whole box.
		for (String line : lines) {
			Rect lineRect = new Rect();
			linePaint.getTextBounds(line, 0, line.length(), lineRect);
			// The box width is the widest line's text bounds, and left stays 0 until the centring
			// step below.
			backgroundRect.right = Math.max(backgroundRect.right, lineRect.width());
		}

		backgroundRect.bottom = height;

		//Need to center this one horizontally. Added padding.
		int width = backgroundRect.width();
		// For a widest line of 60 px at x 100 with density 2, padding is 6, giving left 64 and
		// right 136: a box centred on x with 6 px on each side. Top becomes y minus padding, and
		// bottom becomes y plus height plus padding.
		backgroundRect.left += x - width / 2 - padding;
		backgroundRect.right += x - width / 2 + padding;
		backgroundRect.top += y - padding;
		backgroundRect.bottom += y + padding;

		// Fill first, then stroke, so the black border stays on top of the white box.
		canvas.drawRect(backgroundRect, boxFillPaint);
		canvas.drawRect(backgroundRect, boxStrokePaint);
	}

	@Override
	public boolean onTap(GeoPoint p, MapView mapView) {
		// Every tap moves the pin, and the base class's return value is passed through.
		setTouchedPoint(p);
		return super.onTap(p, mapView);
	}

	/**
	 * Requires touchedPoint to be set. It converts microdegrees back to degrees, so 52500000
	 * becomes 52.5.
	 */
	public Location getTouchedLocation() {
		Location loc = new Location("computed");
		loc.setLatitude(touchedPoint.getLatitudeE6() / 1E6);
		loc.setLongitude(touchedPoint.getLongitudeE6() / 1E6);
		return loc;
	}

	/**
	 * Returns 0 when either the device location or the touched point is missing.
	 */
	public double distanceToTouchedPoint() {
		if (location != null && touchedPoint != null) {
			return GPSManager.distanceInMeters(location, getTouchedLocation());
		} else {
			return 0;
		}
	}

	@Override
	public Location getLocation() {
		return location;
	}

	public Address getAddress() {
		return address;
	}

	/**
	 * Save is enabled only when a tapped point already exists; a GPS fix alone does not enable it.
	 */
	public void setLocation(Location loc) {
		location = loc;

		if (touchedPoint != null) {
			saveButton.setEnabled(true);
		}
	}

	/**
	 * In touch mode, the old address is cleared, a lookup for the new point starts with this
	 * overlay as listener, and save is enabled right away. Otherwise save waits for a GPS fix.
	 */
	public void setTouchedPoint(GeoPoint userPoint) {
		touchedPoint = userPoint;

		if (locationFromTouch) {
			address = null;
			saveButton.setEnabled(true);
			MainActivity.gpsManager.loadAddress(getTouchedLocation(), this, true);
		}

		if (location != null) {
			saveButton.setEnabled(true);
		}
	}

	@Override
	public void onAddress(Location location, Address address) {
		// Relies on draw having run at least once, since mapView is only set there. invalidate
		// makes the next draw show the new address.
		this.address = address;
		mapView.invalidate();
	}

}
