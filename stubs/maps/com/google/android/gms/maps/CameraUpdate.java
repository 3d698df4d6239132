package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

/**
 * Stand-in for the Google Maps CameraUpdate (a map renderer that can't be had here): a new camera
 * centre, or only a zoom (no centre).
 */
public final class CameraUpdate {

	final LatLng mTarget;

	CameraUpdate(LatLng target) {
		mTarget = target;
	}
}
