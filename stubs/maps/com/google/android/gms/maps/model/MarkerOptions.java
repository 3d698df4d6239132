package com.google.android.gms.maps.model;

/**
 * Stand-in for the Google Maps MarkerOptions (a map renderer that can't be had here): a marker's
 * place and icon.
 */
public final class MarkerOptions {

	private LatLng mPosition;
	private BitmapDescriptor mIcon;

	public MarkerOptions position(LatLng position) {
		mPosition = position;
		return this;
	}

	public MarkerOptions icon(BitmapDescriptor icon) {
		mIcon = icon;
		return this;
	}
}
