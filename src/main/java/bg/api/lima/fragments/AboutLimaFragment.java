/*
 * Shows the about screen by inflating its layout without attaching it to the container, since the
 * fragment manager attaches it; the container and view are kept in fields but not read again here.
 */
package bg.api.lima.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import bg.api.lima.R;

public class AboutLimaFragment extends Fragment {

    private View rootView;
    private ViewGroup fragmentContainer;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        fragmentContainer = container;
        rootView = inflater.inflate(R.layout.settings_about_lima_layout, container, false);
        return rootView;
    }
}
