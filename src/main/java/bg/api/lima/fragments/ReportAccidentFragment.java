/*
 * Offers the emergency actions on an accident report screen: phone for help, or chat in its place
 * in deaf mode, and request an ambulance. The deaf-mode flag is settled in onActivityCreated, and
 * initViews on each onStart uses it to swap the help label and icon. onClick then routes taps
 * according to that flag. The host activity must be Tickets, because onAttach and onResume cast to
 * it.
 */
package bg.api.lima.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import bg.api.lima.R;
import bg.api.lima.activities.CallAmbulance;
import bg.api.lima.activities.DeafModeChatActivity;
import bg.api.lima.activities.Tickets;
import bg.api.lima.classes.Singleton;
import bg.api.lima.utils.Utils;

public class ReportAccidentFragment extends Fragment implements View.OnClickListener {
	/**
	 * Colour passed to Utils.highlightText for the ambulance description.
	 */
	private static final String HIGHLIGHT_COLOR_RED = "#dc4140";
	private View rootView;
	private ViewGroup fragmentContainer;
	private FragmentManager fragmentManager;
	private TextView ambulanceDescription;
	private TextView callAmbulanceBtn;
	private ImageView callApiButton;
	private TicketsMapFragment ticketsMapFragment;
	private boolean deafModeEnabled;
	private LinearLayout callApiContainer;
	private TextView callApiText;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.report_accident_fragment, container, false);
		fragmentContainer = container;
		return rootView;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The Singleton value wins whenever it is non-null. Otherwise the stored preference is
		// used, and the flag stays false when no preference exists.
		deafModeEnabled = false;
		if(Singleton.getInstance().isDeafModeEnabled() != null) {
			deafModeEnabled = Singleton.getInstance().isDeafModeEnabled();
		} else {
			SharedPreferences preferences = getActivity().getSharedPreferences("LIMA_PREFS", Context.MODE_PRIVATE);
			if (preferences.contains("deaf_mode_enabled")) {
				deafModeEnabled = preferences.getBoolean("deaf_mode_enabled", deafModeEnabled);
			}
		}
	}

	@Override
	public void onStart() {
		super.onStart();

		initViews();
	}

	private void initViews() {
		callAmbulanceBtn = (TextView) fragmentContainer.findViewById(R.id.callAmbulance);
		callAmbulanceBtn.setOnClickListener(this);
		fragmentManager = getActivity().getSupportFragmentManager();
		ticketsMapFragment = ((TicketsMapFragment)fragmentManager.findFragmentByTag("MyTicketsFragment"));
		callApiButton = (ImageView) fragmentContainer.findViewById(R.id.callApi);
		callApiButton.setOnClickListener(this);
		callApiContainer = (LinearLayout) fragmentContainer.findViewById(R.id.callApiContainer);
		callApiContainer.setOnClickListener(this);
		callApiText = (TextView) fragmentContainer.findViewById(R.id.helpLeft);
		// Only deaf mode changes the layout; otherwise the defaults from the layout remain.
		if(deafModeEnabled) {
			callApiText.setText(R.string.chat_directly_with);
			callApiButton.setImageDrawable(getResources().getDrawable(R.drawable.chat_api_big));
		}
		ambulanceDescription = (TextView) fragmentContainer.findViewById(R.id.ambulanceDescription);
		// The layout's text goes through highlightText with the red colour and is then rendered as
		// HTML, so the marked parts show highlighted.
		ambulanceDescription.setText(
				Html.fromHtml(
						Utils.highlightText(
								ambulanceDescription.getText(),
								HIGHLIGHT_COLOR_RED
						)
				)
		);
	}

	@Override
	public void onResume() {
		super.onResume();
		((Tickets)getActivity()).resizeMap(fragmentContainer.getMeasuredHeight());
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		((Tickets)activity).showCancelTicketSubmitBtn();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			// The icon and its surrounding container share one branch, so a tap on either acts the
			// same way.
			case R.id.callApi:
			case R.id.callApiContainer:
				if (deafModeEnabled) {
					Intent chatIntent = new Intent(getActivity(), DeafModeChatActivity.class);
					startActivity(chatIntent);
					// The chat replaces this screen, so going back does not return here.
					getActivity().finish();
				} else {
					// ACTION_CALL places the call directly rather than opening the dialer, so the
					// app must hold the call-phone permission.
					Intent callApiIntent = new Intent(Intent.ACTION_CALL);
					callApiIntent.setData(Uri.parse("tel:+35900000000"));
					startActivity(callApiIntent);
				}
				break;
			case R.id.callAmbulance:
				// Moves to the ambulance screen and finishes this activity.
				Intent ambulanceIntent = new Intent(getActivity(), CallAmbulance.class);
				startActivity(ambulanceIntent);
				getActivity().finish();
				break;
			default:
				break;
		}
	}
}
