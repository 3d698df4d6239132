package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;

/**
 * Stand-in for the Google Maps GoogleMap (a map renderer that can't be had here): it keeps the
 * camera and the markers, and hands taps to the click listener; it draws nothing.
 */
public class GoogleMap {

	private OnMapClickListener mOnMapClickListener;
	private LatLng mTarget = new LatLng(0, 0);
	private final ArrayList<MarkerOptions> mMarkers = new ArrayList<MarkerOptions>();

	GoogleMap() {
	}

	public interface OnMapClickListener {
		void onMapClick(LatLng point);
	}

	public final void setOnMapClickListener(OnMapClickListener listener) {
		mOnMapClickListener = listener;
	}

	public final void setMyLocationEnabled(boolean enabled) {
	}

	public final void moveCamera(CameraUpdate update) {
		if (update.mTarget != null) mTarget = update.mTarget;
	}

	public final void animateCamera(CameraUpdate update) {
		moveCamera(update);
	}

	public final void clear() {
		mMarkers.clear();
	}

	public final void addMarker(MarkerOptions options) {
		mMarkers.add(options);
	}

	void click() {
		if (mOnMapClickListener != null) mOnMapClickListener.onMapClick(mTarget);
	}
}
