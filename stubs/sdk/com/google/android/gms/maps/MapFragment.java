// Stand-in for Google Maps' MapFragment (com.google.android.gms.maps.MapFragment), a framework
// fragment: its view is a stand-in MapView of the fragment's one GoogleMap, which exists from the
// start, so a retained fragment keeps its markers, shapes and camera when its view is made again.
package com.google.android.gms.maps;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class MapFragment extends Fragment {

    private final GoogleMap map = new GoogleMap();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new MapView(getActivity(), null, map);
    }

    /** onMapReady comes on the main thread, after this call returns. */
    public void getMapAsync(final OnMapReadyCallback callback) {
        GoogleMap.post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(map);
            }
        });
    }
}
