// Stand-in for the Google Play services class com.google.android.gms.maps.SupportMapFragment.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

/**
 * A fragment showing a plain map-coloured view with the map's own my-location button (id 2, an
 * ImageView in a RelativeLayout, top right). Its one GoogleMap lives as long as the fragment and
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
        RelativeLayout controls = new RelativeLayout(inflater.getContext());
        ImageView myLocation = new ImageView(inflater.getContext());
        myLocation.setId(2);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        controls.addView(myLocation, params);
        map.view.addView(controls);
        return map.view;
    }

    /** The map, or null while the fragment has no view. */
    public GoogleMap getMap() {
        return getView() == null ? null : map;
    }
}
