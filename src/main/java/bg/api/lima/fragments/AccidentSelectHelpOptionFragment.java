/*
 * Offers three choices after an accident: call an ambulance, talk to an operator by call ("yes"),
 * or open the chat ("no"). The ambulance choice creates a ticket at the known map position if none
 * exists, starts CallAmbulance and finishes the activity. The other two swap a new fragment into
 * the accidentHelpFragment container with slide animations and a back stack entry, so Back returns
 * to this screen. fragmentManager is set in onActivityCreated, before any click can happen.
 */
package bg.api.lima.fragments;

import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import bg.api.lima.R;
import bg.api.lima.activities.CallAmbulance;
import bg.api.lima.classes.MapPosition;
import bg.api.lima.classes.Singleton;
import bg.api.lima.classes.Ticket;
import bg.api.lima.custom_views.HelveticaNeueTextView;

public class AccidentSelectHelpOptionFragment extends Fragment implements View.OnClickListener {
    private ViewGroup fragmentContainer;
    private View rootView;

    private HelveticaNeueTextView yesBtn;
    private HelveticaNeueTextView noBtn;
    private HelveticaNeueTextView callAmbulance;

    private FragmentManager fragmentManager;

    private AccidentCallOperatorFragment accidentCallOperatorFragment;
    private AccidentChatFragment accidentChatFragment;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        fragmentContainer = container;
        rootView = inflater.inflate(R.layout.accident_select_help_option_layout, container, false);
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Views are wired before fixGradientRadius. Both search the container, which holds the
        // inflated layout by onStart.
        initViews();
        fixGradientRadius();
    }

    /**
     * Sets the background gradient radius to the larger of the screen's dp height and width, for
     * example 360 by 640 gives 640. The parent of callApiContainer must have a GradientDrawable
     * background.
     */
    private void fixGradientRadius() {
        float dpHeight = Singleton.getInstance().getScreenDpHeight();
        float dpWidth = Singleton.getInstance().getScreenDpWidth();

        RelativeLayout rl = (RelativeLayout) fragmentContainer.findViewById(R.id.callApiContainer).getParent();

        // Get the gradient drawable of RelativeLayout
        GradientDrawable mGradientDrawable = (GradientDrawable) rl.getBackground();

        // Set gradient radius
        if (dpHeight > dpWidth) {
            mGradientDrawable.setGradientRadius(dpHeight);
        } else {
            mGradientDrawable.setGradientRadius(dpWidth);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        fragmentManager = getActivity().getSupportFragmentManager();
    }

    private void initViews() {
        callAmbulance = (HelveticaNeueTextView) fragmentContainer.findViewById(R.id.callAmbulance);
        yesBtn = (HelveticaNeueTextView) fragmentContainer.findViewById(R.id.yesBtn);
        noBtn = (HelveticaNeueTextView) fragmentContainer.findViewById(R.id.noBtn);

        callAmbulance.setOnClickListener(this);
        yesBtn.setOnClickListener(this);
        noBtn.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.callAmbulance:
                MapPosition mapPosition = Singleton.getInstance().getMapPosition();

                // Without a known position the tap does nothing: no ticket, no navigation.
                if(mapPosition != null) {
                    // An existing ticket is kept, so its position is not replaced by the current
                    // one.
                    if(Singleton.getInstance().getCurrentTicket() == null ) {
                        Ticket ticket = new Ticket(mapPosition.getLocation().latitude, mapPosition.getLocation().longitude);
                        Singleton.getInstance().setCurrentTicket(ticket);
                    }

                    Intent intent = new Intent(getActivity(), CallAmbulance.class);
                    startActivity(intent);
                    getActivity().finish();
                }
                break;
            case R.id.yesBtn:
                accidentCallOperatorFragment = new AccidentCallOperatorFragment();
                FragmentTransaction yesTransaction = fragmentManager.beginTransaction();
                yesTransaction.addToBackStack("accident_select_help_option_fragment");
                // Enter and exit slide animations play forward, and the pop animations reverse
                // them when Back undoes the transaction.
                yesTransaction.setCustomAnimations(R.anim.slide_up, R.anim.slide_down, R.anim.slide_down, R.anim.slide_up);
                // replace swaps the container's contents for the operator-call fragment.
                // addToBackStack records the step so Back restores this screen.
                yesTransaction.replace(R.id.accidentHelpFragment, accidentCallOperatorFragment,
                        "accident_select_help_option_fragment");

                yesTransaction.hide(fragmentManager.findFragmentByTag("accident_select_help_option_fragment"));
                yesTransaction.commit();
                break;
            case R.id.noBtn:
                // Created without arguments, so the chat is not manual, and its close button
                // removes it rather than opening Home.
                accidentChatFragment = new AccidentChatFragment();
                FragmentTransaction noTransaction = fragmentManager.beginTransaction();
                noTransaction.addToBackStack("accident_chat_fragment");
                noTransaction.setCustomAnimations(R.anim.slide_up, R.anim.slide_down, R.anim.slide_down, R.anim.slide_up);
                // add keeps this fragment in the container under the chat, hidden by the next
                // step. Removing the chat, or going Back, shows it again.
                noTransaction.add(R.id.accidentHelpFragment, accidentChatFragment, "accident_chat_fragment");

                noTransaction.hide(fragmentManager.findFragmentByTag("accident_select_help_option_fragment"));
                noTransaction.commit();
                break;
            default:
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
