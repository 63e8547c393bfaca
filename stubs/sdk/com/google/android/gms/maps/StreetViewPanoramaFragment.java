// Stand-in for Google Maps' StreetViewPanoramaFragment
// (com.google.android.gms.maps.StreetViewPanoramaFragment), a framework fragment. Its view is
// blank, since the stand-in panorama never has imagery.
package com.google.android.gms.maps;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class StreetViewPanoramaFragment extends Fragment {

    private final StreetViewPanorama panorama = new StreetViewPanorama();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = new View(getActivity());
        view.setBackgroundColor(0xff202124);
        return view;
    }

    /** onStreetViewPanoramaReady comes on the main thread, after this call returns. */
    public void getStreetViewPanoramaAsync(final OnStreetViewPanoramaReadyCallback callback) {
        GoogleMap.post(new Runnable() {
            @Override
            public void run() {
                callback.onStreetViewPanoramaReady(panorama);
            }
        });
    }
}
