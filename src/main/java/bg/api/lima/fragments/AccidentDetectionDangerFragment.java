/*
 * Shows the accident-detection danger layout and has no behaviour of its own.
 */
package bg.api.lima.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import bg.api.lima.R;

public class AccidentDetectionDangerFragment extends Fragment {
    private ViewGroup fragmentContainer;
    private View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        fragmentContainer = container;
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container.
        rootView = inflater.inflate(R.layout.accident_detection_danger_layout, container, false);
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
    }
}
