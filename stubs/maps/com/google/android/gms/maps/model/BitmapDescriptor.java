package com.google.android.gms.maps.model;

/**
 * Stand-in for the Google Maps BitmapDescriptor (a map renderer that can't be had here): the image
 * resource of a marker icon.
 */
public final class BitmapDescriptor {

	final int mResourceId;

	BitmapDescriptor(int resourceId) {
		mResourceId = resourceId;
	}
}
