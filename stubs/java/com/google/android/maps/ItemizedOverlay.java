// Stand-in for the Maps v1 library (com.google.android.maps), which can't be had: a placeholder until the map issue.
package com.google.android.maps;

import android.graphics.drawable.Drawable;

public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {

	public ItemizedOverlay(Drawable defaultMarker) {
		throw new UnsupportedOperationException("missing");
	}

	protected static Drawable boundCenterBottom(Drawable balloon) {
		throw new UnsupportedOperationException("missing");
	}

	protected abstract Item createItem(int i);

	public abstract int size();

	protected final void populate() {
		throw new UnsupportedOperationException("missing");
	}

	public final Item getItem(int position) {
		throw new UnsupportedOperationException("missing");
	}

	protected void setLastFocusedIndex(int lastFocusedIndex) {
		throw new UnsupportedOperationException("missing");
	}

	protected boolean onTap(int index) {
		throw new UnsupportedOperationException("missing");
	}

}
