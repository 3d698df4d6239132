/*
 * Hosts the interactive map step. On its first resume it swaps an AnotherMapFragment into
 * map_fragment_frame and wires the cancel and save buttons to the owning field's mapHandler. The
 * chosen point travels through the static markerPosition, which AnotherMapFragment writes on each
 * tap and the save button reads.
 */
package com.dalmeria.halooglasi.submit;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.dalmeria.halooglasi.R;
import com.dalmeria.studio.DalmeriaFragment;

public class MapFragment extends DalmeriaFragment {
    /**
     * Static, so a point outlives this fragment instance, and AnotherMapFragment redraws it when
     * it is created again.
     */
    public static LatLng markerPosition = null;
    private SubmitField_MapAndGallery mSubmitFieldMap;
    private SupportMapFragment mMapFragment;

    public MapFragment() {
        super();
    }

    public void setSubmitFieldMap(final SubmitField_MapAndGallery submitFieldMap) {
        this.mSubmitFieldMap = submitFieldMap;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.z_map_fragment, null);

        return view;
    }

    @Override
    protected void onFirstResume() {
        super.onFirstResume();
        // setSubmitFieldMap must be called before the first resume; without a field the map is
        // never inserted and both buttons stay unwired.
        if (this.mSubmitFieldMap != null) {
            map();
        }
    }

    private void map() {
        this.mMapFragment = new AnotherMapFragment();
        FragmentManager fm = getAppActivity().getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // The replacement is kept off the back stack, so Back does not undo it.
        ft.disallowAddToBackStack();
        ft.replace(R.id.map_fragment_frame, this.mMapFragment).commit();
        this.context.findViewById(R.id.btn_map_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSubmitFieldMap.mapHandler.toggleInteractiveMap(false);
            }
        });
        this.context.findViewById(R.id.btn_map_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saving before any point is tapped or restored shows a toast instead of reporting
                // a location.
                if (markerPosition != null) {
                    mSubmitFieldMap.mapHandler.pointChosen(true, markerPosition.latitude, markerPosition.longitude);
                } else {
                    context.showToast(R.string.please_select_a_locaiton);
                }
            }
        });
    }
}
