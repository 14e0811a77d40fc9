package com.talsarex.android.majorforms.maps;

public class LayerSettings {
	public boolean showTitlesOnMap;

	public boolean isWikipediaChecked() {
		throw new UnsupportedOperationException("missing");
	}

	public String[] getGooglePlacesCategories() {
		throw new UnsupportedOperationException("missing");
	}

	public String[] getWallabeeTypeNames() {
		throw new UnsupportedOperationException("missing");
	}

	public Integer[] getMajorformsTypeIds() {
		throw new UnsupportedOperationException("missing");
	}

	public Integer[] getMajorformsSubTypeIds() {
		throw new UnsupportedOperationException("missing");
	}

}
