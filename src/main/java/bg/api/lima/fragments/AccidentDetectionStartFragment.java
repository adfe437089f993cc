/*
 * Shows the start screen for accident detection and hands the start button's click to the hosting
 * AccidentDetectionActivity, which must be this fragment's activity.
 */
package bg.api.lima.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import bg.api.lima.R;
import bg.api.lima.activities.AccidentDetectionActivity;

public class AccidentDetectionStartFragment extends Fragment implements View.OnClickListener {
    private ViewGroup fragmentContainer;
    private View rootView;

    private TextView startAccidentDetection;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        fragmentContainer = container;
        rootView = inflater.inflate(R.layout.accident_detection_start_layout, container, false);
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();

        // The button is looked up in the container in onStart, after the inflated layout has been
        // attached to it.
        startAccidentDetection = (TextView) fragmentContainer.findViewById(R.id.startAccidentDetection);
        startAccidentDetection.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.startAccidentDetection:
                // Casts the host activity. Adding this fragment to any other activity type makes
                // the click throw ClassCastException.
                AccidentDetectionActivity accidentDetectionActivity = (AccidentDetectionActivity) getActivity();
                accidentDetectionActivity.startAccidentDetection();
            default:
                break;
        }
    }
}
