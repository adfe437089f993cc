// Stand-in for the Google Play services class com.google.android.gms.maps.SupportMapFragment.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * A fragment showing a plain map-coloured view. Its one GoogleMap lives as long as the fragment and
 * draws into the current view.
 */
public class SupportMapFragment extends Fragment {
    private final GoogleMap map = new GoogleMap();

    public static SupportMapFragment newInstance(GoogleMapOptions options) {
        return new SupportMapFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        map.view = new FrameLayout(inflater.getContext());
        map.view.setBackgroundColor(0xffe5e3df);
        return map.view;
    }

    /** The map, or null while the fragment has no view. */
    public GoogleMap getMap() {
        return getView() == null ? null : map;
    }
}
