/*
 * Counts down and then places a phone call from an accident screen, unless the user cancels first.
 * onStart builds the call Runnable and the delay, onResume schedules it, and onPause removes it.
 * The static STARTED_CALL flag tells onResume whether the user is back from a started call; if so,
 * the fragment removes itself, just as cancelling does.
 */
package bg.api.lima.fragments;

import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import bg.api.lima.R;
import bg.api.lima.classes.Singleton;

public class AccidentCallOperatorFragment extends Fragment implements View.OnClickListener {

    private View rootView;
    private ViewGroup fragmentContainer;
    private FragmentManager fragmentManager;
    private static int THREE_SECONDS;
    /**
     * This flag is static, so it outlives this instance and is shared with any others; onCreate
     * and onDestroy reset it.
     */
    private static boolean STARTED_CALL = false;

    private Handler myHandler;
    private Runnable callApiRunnable;
    private ImageView cancelCall;

    public AccidentCallOperatorFragment(){ super(); myHandler = new Handler(); }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        fragmentContainer = container;
        rootView = inflater.inflate(R.layout.accident_call_operator_layout, container, false);
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();

        fixGradientRadius();
        // Delay before the call is placed: six long animation durations
        THREE_SECONDS = getActivity().getResources().getInteger(android.R.integer.config_longAnimTime) * 6;
        cancelCall = (ImageView)fragmentContainer.findViewById(R.id.cancelCall);
        cancelCall.setOnClickListener(this);

        callApiRunnable = new Runnable() {
            @Override
            public void run() {
                // The flag is set before startActivity so that when the call screen hands focus
                // back, onResume closes this fragment instead of scheduling a second call.
                STARTED_CALL = true;
                Intent callApiIntent = new Intent(Intent.ACTION_CALL);
                callApiIntent.setData(Uri.parse("tel:+10000000000"));
                // ACTION_CALL dials at once with no confirming dialer screen, and on Android it
                // needs the CALL_PHONE permission.
                startActivity(callApiIntent);
            }
        };

    }

    private void fixGradientRadius(){

        // The larger of the two screen dimensions becomes the gradient radius, so the gradient
        // spans the screen in either orientation; at 360 by 640 dp the radius is 640.
        float height = Singleton.getInstance().getScreenDpHeight();
        float width = Singleton.getInstance().getScreenDpWidth();

        // The layout must make callApiContainer's parent a RelativeLayout whose background is a
        // GradientDrawable, or these casts throw ClassCastException.
        RelativeLayout callApiContainer = (RelativeLayout)fragmentContainer.findViewById(R.id.callApiContainer).getParent();
        GradientDrawable callApiGradient = (GradientDrawable)callApiContainer.getBackground();
        callApiGradient.setGradientRadius(height > width ? height : width);

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // rollbackTransaction uses this manager, so it relies on onActivityCreated having run
        // first.
        fragmentManager = getActivity().getSupportFragmentManager();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only a fresh creation clears the flag; after a restore from saved state it is kept, so
        // coming back from the call still closes the screen.
        if(savedInstanceState == null) STARTED_CALL = false;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Returning after the call was started closes this screen
        if(!STARTED_CALL) {

            myHandler.postDelayed(callApiRunnable, THREE_SECONDS);

        }else{

            STARTED_CALL = false;
            rollbackTransaction();
        }
    }

    @Override
    public void onPause() {
        // The countdown waits while the screen is left; onResume starts it again.
        myHandler.removeCallbacks(callApiRunnable);
        super.onPause();
    }

    @Override
    public void onDestroy() {
        STARTED_CALL = false;
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.cancelCall) rollbackTransaction();
    }

    private void rollbackTransaction(){

        // The pending Runnable is removed first so that no call is placed after the screen is
        // gone.
        myHandler.removeCallbacks(callApiRunnable);
        fragmentManager.beginTransaction().remove(this).commit();

    }

}
