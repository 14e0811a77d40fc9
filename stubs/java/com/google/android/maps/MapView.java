// Stand-in for the Maps v1 library (com.google.android.maps), which can't be had: a renderer that is not
// rebuilt. It keeps a centre and a zoom level (15, which nothing here changes), projects with Web Mercator
// (256 pixel tiles), draws a plain background and then each overlay's shadow and normal pass; a drag pans
// the map, a tap goes to the overlays, the top one first.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MapView extends ViewGroup {
	GeoPoint center = new GeoPoint(0, 0);
	private final int zoom = 15;
	private final List<Overlay> overlays = Collections.synchronizedList(new ArrayList<Overlay>());
	private final MapController controller = new MapController(this);
	private boolean tracking;
	private boolean dragging;
	private float downX, downY, lastX, lastY;

	/**
	 * The API key is ignored here, whereas Maps v1 needs a valid key to load its tiles.
	 */
	public MapView(Context context, String apiKey) {
		super(context);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		for (int i = 0; i < getChildCount(); i++)
			getChildAt(i).layout(0, 0, r - l, b - t);
	}

	public MapController getController() {
		return controller;
	}

	private double world() {
		return 256.0 * (1 << zoom);
	}

	private static double worldX(GeoPoint p, double world) {
		return (p.getLongitudeE6() / 1E6 + 180) / 360 * world;
	}

	private static double worldY(GeoPoint p, double world) {
		double sin = Math.sin(Math.toRadians(p.getLatitudeE6() / 1E6));
		return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * world;
	}

	public Projection getProjection() {
		final GeoPoint c = center;
		final double world = world();
		final double left = worldX(c, world) - getWidth() / 2.0;
		final double top = worldY(c, world) - getHeight() / 2.0;
		return new Projection() {
			@Override
			public Point toPixels(GeoPoint in, Point out) {
				if (out == null)
					out = new Point();
				out.set((int) Math.round(worldX(in, world) - left), (int) Math.round(worldY(in, world) - top));
				return out;
			}

			@Override
			public GeoPoint fromPixels(int x, int y) {
				double lon = (left + x) / world * 360 - 180;
				double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * (top + y) / world))));
				return new GeoPoint((int) Math.round(lat * 1E6), (int) Math.round(lon * 1E6));
			}
		};
	}

	public GeoPoint getMapCenter() {
		return center;
	}

	public int getLatitudeSpan() {
		Projection p = getProjection();
		return p.fromPixels(0, 0).getLatitudeE6() - p.fromPixels(0, getHeight()).getLatitudeE6();
	}

	public int getLongitudeSpan() {
		return (int) Math.round(getWidth() * 360E6 / world());
	}

	public int getZoomLevel() {
		return zoom;
	}

	public List<Overlay> getOverlays() {
		return overlays;
	}

	private List<Overlay> overlaysCopy() {
		synchronized (overlays) {
			return new ArrayList<Overlay>(overlays);
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		canvas.drawColor(0xffe9e5dc);
		for (Overlay overlay : overlaysCopy()) {
			overlay.draw(canvas, this, true);
			overlay.draw(canvas, this, false);
		}
		super.dispatchDraw(canvas);
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		List<Overlay> top = overlaysCopy();
		Collections.reverse(top);
		for (Overlay overlay : top)
			if (overlay.onTouchEvent(e, this)) {
				tracking = false;
				return true;
			}
		float x = e.getX(), y = e.getY();
		switch (e.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			tracking = true;
			dragging = false;
			downX = lastX = x;
			downY = lastY = y;
			return true;
		case MotionEvent.ACTION_MOVE:
			if (tracking && (dragging || Math.hypot(x - downX, y - downY) > ViewConfiguration.get(getContext()).getScaledTouchSlop())) {
				dragging = true;
				center = getProjection().fromPixels(Math.round(getWidth() / 2f + lastX - x), Math.round(getHeight() / 2f + lastY - y));
				lastX = x;
				lastY = y;
				invalidate();
				// each step of the pan is a scroll step
				computeScroll();
			}
			return tracking;
		case MotionEvent.ACTION_UP:
			if (!tracking)
				return false;
			tracking = false;
			if (dragging) {
				// the map stops where the finger left it: one more scroll step, with the centre unchanged
				computeScroll();
				return true;
			}
			GeoPoint p = getProjection().fromPixels(Math.round(x), Math.round(y));
			for (Overlay overlay : top)
				if (overlay.onTap(p, this))
					break;
			invalidate();
			return true;
		}
		return tracking;
	}

}
