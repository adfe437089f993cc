/*
 * Per-ticket settings screen with a show-on-map toggle and two subscription toggles that together
 * encode notification level 1, 2 or 3. onStart loads the ticket, its level and the stored map
 * flag, then initViews binds the toggles, wires their listeners and sets them from the level. The
 * map flag is written to SharedPreferences as soon as it changes. The subscription listeners only
 * update notificationLevel, which is sent to the server on every onPause and again in onDestroy
 * unless an earlier send succeeded.
 */
package bg.api.lima.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ToggleButton;

import bg.api.lima.R;
import bg.api.lima.activities.TicketActivity;
import bg.api.lima.classes.Singleton;
import bg.api.lima.classes.Ticket;
import bg.api.lima.tasks.ApiCall;
import bg.api.lima.utils.Constants;
import bg.api.lima.utils.Utils;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.json.JSONException;
import org.json.JSONObject;

public class TicketSettingsFragment extends Fragment {
	
	/**
	 * The ticket id is appended to this path for each request.
	 */
	private static final String SUBSCRIBE_TICKET_API_PATH = "/up/tickets/subscribe/ticket_id/";
	private ViewGroup fragmentContainer;
	private View rootView;
	private ToggleButton toggleShowOnMap, toggleSubscribeCompletion, toggleSubscribeAll;
	private Ticket ticket;
	/**
	 * Level 1 means both subscription toggles are off, 2 means only completion is on, and 3 means
	 * both are on, matching the switch at the end of initViews.
	 */
	private int notificationLevel;
	/**
	 * subscribeUpdated becomes true once the server accepts a level with an empty errors object.
	 */
	private boolean isShowOnMapSelected = true, subscribeUpdated = false;
	private SharedPreferences sharedPreferences;
	private SharedPreferences.Editor editor;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		fragmentContainer = container;
		rootView = inflater.inflate(R.layout.ticket_settings_layout, container, false);
		setHasOptionsMenu(true);
		
		return rootView;
	}
	
	@Override
	public void onStart() {
		super.onStart();

		TicketActivity ticketActivity = (TicketActivity) getActivity();
		ticket = ticketActivity.getTicket();
		notificationLevel = ticket.getNotification_level();
		
		sharedPreferences = getActivity().getSharedPreferences("LIMA_PREFS", Context.MODE_PRIVATE);
		editor = sharedPreferences.edit();
		// The key includes the ticket id. It defaults to true when nothing has been stored for
		// this ticket.
		isShowOnMapSelected = sharedPreferences.getBoolean("ticket_id_show_on_map_" + ticket.getId(), true);
		
		initViews();
	}
	
	private void initViews() {
		toggleShowOnMap = (ToggleButton) fragmentContainer.findViewById(R.id.toggleShowOnMap);
		toggleShowOnMap.setChecked(isShowOnMapSelected);
		// Each change is committed at once, independently of the subscription send.
		toggleShowOnMap.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					editor.putBoolean("ticket_id_show_on_map_" + ticket.getId(), true);
					editor.commit();
				} else {
					editor.putBoolean("ticket_id_show_on_map_" + ticket.getId(), false);
					editor.commit();
				}
			}
			
		});
		toggleSubscribeCompletion = (ToggleButton) fragmentContainer.findViewById(R.id.toggleSubscribeCompletion);
		toggleSubscribeCompletion.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				int notification_level = 1;
				
				// A missing network only shows a toast. The level still changes locally, and
				// subscribeForTicket skips the request while offline.
				if (!Utils.isNetworkAvailable(getActivity())) {
					Utils.toastNetworkRequired(getActivity());
				}
				
				if (isChecked) {
					if (toggleSubscribeAll.isChecked()) {
						notification_level = 3;
					} else {
						notification_level = 2;
					}
				} else {
					// Unchecking completion while "all" is checked unchecks "all" and returns. The
					// "all" listener then fires with completion already off and sets level 1.
					if (toggleSubscribeAll.isChecked()) {
						toggleSubscribeAll.setChecked(false);
						return;
					} else {
						notification_level = 1;
					}
				}
				notificationLevel = notification_level;
			}
		});
		
		toggleSubscribeAll = (ToggleButton) fragmentContainer.findViewById(R.id.toggleSubscribeAll);
		toggleSubscribeAll.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				int notification_level = 1;
				
				if (!Utils.isNetworkAvailable(getActivity())) {
					Utils.toastNetworkRequired(getActivity());
				}
				
				if (isChecked) {
					// Checking "all" while completion is off checks completion and returns. The
					// completion listener then sees "all" checked and sets level 3.
					if (!toggleSubscribeCompletion.isChecked()) {
						toggleSubscribeCompletion.setChecked(true);
						return;
					} else {
						notification_level = 3;
					}
				} else {
					if (toggleSubscribeCompletion.isChecked()) {
						notification_level = 2;
					} else {
						notification_level = 1;
					}
				}
				notificationLevel = notification_level;
			}
		});
		
		// setChecked fires the listeners wired above, which recompute the level. For level 3,
		// completion is checked first (level 2), then "all" (level 3). Any value other than 1 to 3
		// leaves the toggles as they are.
		switch (notificationLevel) {
		case 1:
			toggleSubscribeCompletion.setChecked(false);
			toggleSubscribeAll.setChecked(false);
			break;
		case 2:
			toggleSubscribeCompletion.setChecked(true);
			toggleSubscribeAll.setChecked(false);
			break;
		case 3:
			toggleSubscribeCompletion.setChecked(true);
			toggleSubscribeAll.setChecked(true);
			break;
		}
	}
	
	private void subscribeForTicket(int notification_level) {
		// When offline nothing is sent and subscribeUpdated stays unchanged.
		if (Utils.isNetworkAvailable(getActivity())) {
			Map<String, String> api_url = new HashMap<String, String>();
			api_url.put("api_url", Constants.LIMA_ORION_API);
			Map<String, String> url = new HashMap<String, String>();
			url.put("url", SUBSCRIBE_TICKET_API_PATH + ticket.getId());
			Map<String, String> data = new HashMap<String, String>();
			data.put("ticket_id", ticket.getId()+"");
			data.put("level", notification_level+"");
			data.put("user_token", Singleton.getInstance().getUser().getAuth_token());
			
			try {
				// get() waits for the call's result on the calling thread, so the UI thread is
				// held until the request ends.
				JSONObject resultJSON = new ApiCall().execute(url, data, api_url).get();
				// A null result changes nothing. Errors are toasted, and only an empty errors
				// object marks success and updates the ticket's level.
				if (resultJSON != null) {
					@SuppressWarnings("unused")
					JSONObject response = resultJSON.getJSONObject("response");
					JSONObject errors = resultJSON.getJSONObject("errors");
					Utils.toastJSONErrors(getActivity(), errors);
					if (errors.length() == 0) {
						subscribeUpdated = true;
						ticket.setNotification_level(notification_level);
					}
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			} catch (ExecutionException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	@Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first removes items that other menus have already added, before this fragment's
        // own menu is inflated.
        menu.clear();
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_ticket_settings, menu);
        MenuItem item = menu.getItem(0);
        item.setIcon(null);
    }
	
	@Override
	public void onDestroy() {
		// onPause runs before onDestroy, so a successful send during the pause skips this second
		// one.
		if (!subscribeUpdated) {
			subscribeForTicket(notificationLevel);
		}
		super.onDestroy();
	}
	
	@Override
	public void onPause() {
		// Sends on every pause, even when the level is unchanged.
		subscribeForTicket(notificationLevel);
		super.onPause();
	}
	
}
