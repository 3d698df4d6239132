/*
 * Shows a map where a tap places one custom marker and stores that point in the static
 * MapFragment.markerPosition, which MapFragment's save button reads. On creation it redraws a
 * stored point, then centers the camera on the pair returned by Global.getLocation and zooms to
 * level 14.
 */
package com.dalmeria.halooglasi.submit;

import android.os.Bundle;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.dalmeria.halooglasi.R;
import com.dalmeria.studio.Global;

public class AnotherMapFragment extends SupportMapFragment {
	private GoogleMap mGoogleMap;
	/**
	 * Fallback latitude and longitude pair. A restored marker overwrites it, and then
	 * Global.getLocation does, before the camera moves.
	 */
	private Double[] myLocation = new Double[] { 44.816257, 20.460327 };

	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		mGoogleMap = this.getMap();

		mGoogleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
			@Override
			public void onMapClick(LatLng point) {
				addMarker(point);
			}
		});

		// A point stored by an earlier instance is redrawn and also becomes the pair handed to
		// Global.getLocation.
		if (MapFragment.markerPosition != null) {
			addMarker(MapFragment.markerPosition);
			myLocation[0] = MapFragment.markerPosition.latitude;
			myLocation[1] = MapFragment.markerPosition.longitude;
		}

		mGoogleMap.setMyLocationEnabled(true);

		myLocation = Global.getLocation(getActivity(), myLocation[0], myLocation[1]);

		CameraUpdate center = CameraUpdateFactory.newLatLng(new LatLng(myLocation[0], myLocation[1]));
		CameraUpdate zoom = CameraUpdateFactory.zoomTo(14);

		mGoogleMap.moveCamera(center);
		mGoogleMap.animateCamera(zoom);
	}

	private void addMarker(LatLng point) {
		MarkerOptions marker = new MarkerOptions();
		MapFragment.markerPosition = point;
		marker.position(point);
		marker.icon(BitmapDescriptorFactory.fromResource(R.drawable.gmap_marker));
		// clear() empties the map first, so at most one marker from this method is visible at a
		// time.
		mGoogleMap.clear();
		mGoogleMap.addMarker(marker);
	}
}
