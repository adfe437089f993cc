/*
 * Startup screen that routes the app according to the launch intent and the saved login. onCreate
 * applies the language, sets the layout and schedules the log alarm. onResume then checks for an
 * accident trigger, a ticket notification and a road status notification, in that order. Each of
 * these may open another screen and set INTENT_HANDLED. If none did, checkLogin(true) validates
 * the saved token: online it fetches the current user from the API, offline it loads the cached
 * user. Success leads to Home or the accident screen; failure clears the credentials and opens
 * Profile.
 */
package bg.api.lima.activities;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.Toast;

import bg.api.lima.MyApplication;
import bg.api.lima.R;
import bg.api.lima.classes.RoadStatus;
import bg.api.lima.classes.Singleton;
import bg.api.lima.classes.Ticket;
import bg.api.lima.classes.User;
import bg.api.lima.services.UpdateContent;
import bg.api.lima.tasks.ApiCall;
import bg.api.lima.utils.AlarmUtils;
import bg.api.lima.utils.RoadStatusUtils;
import bg.api.lima.utils.TicketsUtils;
import bg.api.lima.utils.UserUtils;
import bg.api.lima.utils.Utils;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.json.JSONException;
import org.json.JSONObject;

public class Loading extends ActionBarActivity {

	private SharedPreferences sharedPreferences;
	private final String ME_PATH_API = "/up/users/me";
	/**
	 * Refreshed in each onResume before checkLogin reads it; it chooses between the API fetch and
	 * the cached user.
	 */
	private boolean isNetworkAvailable;
	private AlarmManager alarmMgr;
	/**
	 * Records an accident trigger that came before a user was known, so a later successful fetch
	 * in checkLogin opens the accident screen instead of Home.
	 */
	private boolean launchAccidentActivity = false;
	/**
	 * Set when this launch's intent opened another screen. While true, onResume skips the plain
	 * login check and the redirect to Home.
	 */
	private boolean INTENT_HANDLED = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		MyApplication.updateLanguage(this);
		
		setContentView(R.layout.loading_activity);

		alarmMgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		// Scheduled on every creation, before any redirect happens.
		AlarmUtils.setLogManagementAlarm(getApplicationContext(), alarmMgr);
	}
	
	
	
	/**
	 * Acts only when road_status equals 1. It looks up object_id in the Singleton list, filling
	 * that list from the "road_status_cache" store first if it is empty. A missing id (-1) or no
	 * match leaves INTENT_HANDLED unchanged.
	 */
	private void handleRoadStatusNotification(Intent intent) {
		if(intent != null && intent.hasExtra("road_status")) {
				
			int road_status_notification = intent.getIntExtra("road_status", 0);
			
			if(road_status_notification == 1) {
			
				int road_status_id = intent.getIntExtra("object_id", -1);
				if(Singleton.getInstance().getRoadsStatusList() == null) {
					ArrayList<RoadStatus> roadStatusArrayList = (ArrayList<RoadStatus>) RoadStatusUtils.getObject(this, "road_status_cache");
					Singleton.getInstance().setRoadsStatusList(roadStatusArrayList);
				}
				
				if(Singleton.getInstance().getRoadsStatusList() != null) {
					
					for(RoadStatus rs : Singleton.getInstance().getRoadsStatusList() ) {
						if(rs.getId() == road_status_id) {
							setSelectedRoadStatusAndStartMapActivity(rs);
							INTENT_HANDLED = true;
							break;
						}
					}
				}
			}
		}
		
	}

	/**
	 * Searches the Singleton tickets if they are loaded. Otherwise it loads the cache, rebuilds
	 * myTickets from entries where isIs_own is true, and stores both lists even when the ticket is
	 * not found. Example: cached tickets 3 (own) and 7 with ticket_id 7 give myTickets [3] and
	 * open ticket 7.
	 */
	private void handleTicketNotification(Intent intent) {

		if (intent != null && intent.hasExtra("ticket_id")) {
			int ticket_id = intent.getIntExtra("ticket_id", -1);
			Ticket t = null;

			if (Singleton.getInstance().getPublicTickets() != null) {
				for (int i = 0; i < Singleton.getInstance().getPublicTickets().size(); i++) {
					if (Singleton.getInstance().getPublicTickets().get(i).getId() == ticket_id) {
						t = Singleton.getInstance().getPublicTickets().get(i);
						setSelectedTicketAndStartTicketActivity(t);
						INTENT_HANDLED = true;
						break;
					}
				}

			} else {

				ArrayList<Ticket> publicTickets = (ArrayList<Ticket>) TicketsUtils.getObject(this);
				Singleton.getInstance().setPublicTickets(publicTickets);

				ArrayList<Ticket> myTickets = new ArrayList<>();
				if (publicTickets != null && publicTickets.size() > 0) {

					// No break here, because every ticket must be visited to fill myTickets; with
					// duplicate ids the last match wins.
					for (Ticket ticket : publicTickets) {

						if (ticket.getId() == ticket_id) {
							t = ticket;
						}

						if (ticket.isIs_own()) {
							myTickets.add(ticket);
						}
					}
				}
				Singleton.getInstance().setMyTickets(myTickets);
				Singleton.getInstance().setPublicTickets(publicTickets);
				if (t != null) {
					setSelectedTicketAndStartTicketActivity(t);
					INTENT_HANDLED = true;
				}
			}
		}
	}

	private void setSelectedTicketAndStartTicketActivity(Ticket t) {
		// Restores or fetches the user without the Home redirect, so only the ticket screen is
		// started; a failed check can still post the Profile launch.
		checkLogin(false);
		Singleton.getInstance().setSelectedTicket(t);
		Intent ticketIntent = new Intent(this, TicketActivity.class);
		ticketIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(ticketIntent);
		finish();
	}

	private void setSelectedRoadStatusAndStartMapActivity(RoadStatus rs) {
		checkLogin(false);
		Intent roadMapIntent = new Intent(this, RoadStatusMap.class);
		roadMapIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// Only the id is passed, whereas a ticket is handed over through the Singleton.
		roadMapIntent.putExtra("object_id", rs.getId());
		startActivity(roadMapIntent);
		finish();
	}
	
	/**
	 * Starts the accident screen without checking anything itself; callers decide through
	 * trigger_accident or launchAccidentActivity. The window flags wake the device before this
	 * activity finishes.
	 */
	private void launchAccidentActivityIfRequested() {
		// Wake the device and show over the lock screen
		getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
						| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

		Intent i = new Intent(this, AccidentActivity.class);
		startActivity(i);
		finish();
	}

	@Override
	protected void onResume() {
		super.onResume();
		isNetworkAvailable = Utils.isNetworkAvailable(this);
		Utils.setDisplayMetrics(getWindowManager(), getWindow(), getTheme(), getResources());

		Intent intent = getIntent();
		// If checkLogin(false) leaves no user, the flag stays set and INTENT_HANDLED stays false.
		// The checkLogin(true) below then runs again and opens the accident screen if its fetch
		// succeeds.
		if (intent != null && intent.hasExtra("trigger_accident")) {
			if (intent.getIntExtra("trigger_accident", 0) == 1) {
				checkLogin(false);
				launchAccidentActivity = true;
				User user = Singleton.getInstance().getUser();
				if (user != null) {
					launchAccidentActivityIfRequested();
					INTENT_HANDLED = true;
				}
			}
		}

		// Both handlers run even after an accident launch, so a notification extra can start a
		// second screen.
		handleTicketNotification(intent);
		handleRoadStatusNotification(intent);

		if (!INTENT_HANDLED)
			checkLogin(true);
	}

	/**
	 * If a user with an auth token is already loaded and redirectToHome is set, Home starts at
	 * once. The method does not return there and may still fetch or load the user.
	 */
	private void checkLogin(boolean redirectToHome) {
		String token;

		sharedPreferences = getSharedPreferences("LIMA_PREFS", Context.MODE_PRIVATE);
		token = sharedPreferences.getString("user_token", "");

		User user = Singleton.getInstance().getUser();
		if (token != null && user != null && user.getAuth_token() != null && redirectToHome) {
			launchHomeActivity();
		}

		if (isNetworkAvailable) {

			// The API is called only for a non-empty token when the user or its info is missing;
			// otherwise the else branch decides.
			if (token != null && !TextUtils.isEmpty(token) && (user == null || user.getInfo() == null)) {

				if (user != null)
					user.setAuth_token(token);

				Map<String, String> url = new HashMap<String, String>();
				url.put("url", ME_PATH_API);

				Map<String, String> data = new HashMap<String, String>();
				data.put("user_token", token);

				ApiCall u = new ApiCall();
				JSONObject loginJSON;

				try {
					// get() blocks until the call's result is available, so the code below sees
					// the finished reply.
					loginJSON = u.execute(url, data).get();
					if (loginJSON != null) {
						// A reply without "response" or "errors" throws JSONException, which shows
						// login_issues and finishes.
						JSONObject jobj = loginJSON.getJSONObject("response");
						JSONObject errorsJSON = loginJSON.getJSONObject("errors");

						Utils.toastJSONErrors(this, errorsJSON);

						// Any reported error is toasted above and then logs the user out through
						// resetUser.
						if (errorsJSON.length() == 0) {
							JSONObject jobjUser = jobj.getJSONObject("user");
							JSONObject jobjInfo = jobj.getJSONObject("info");

							User fetchedUser = Singleton
									.getInstance()
									.getObjectMapper()
									.readValue(jobjUser.toString(),
											User.class);

							User.Info fetchedInfo = Singleton.getInstance()
									.getObjectMapper().readValue(
											jobjInfo.toString(), User.Info.class);
							fetchedUser.setInfo(fetchedInfo);
							// The token comes from preferences, so later checks of getAuth_token
							// find it.
							fetchedUser.setAuth_token(token);

							Singleton.getInstance().setUser(fetchedUser);
							// Saved so offline launches can read it back through
							// UserUtils.getObject below.
							UserUtils.saveObject(fetchedUser, this);

							if (launchAccidentActivity)
								launchAccidentActivityIfRequested();
							else if (redirectToHome) {
								launchHomeActivity();
							}

						} else {
							resetUser();
						}
					}
				} catch (InterruptedException e) {

					e.printStackTrace();
				} catch (ExecutionException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					Toast.makeText(this, getString(R.string.login_issues),
							Toast.LENGTH_LONG).show();
					this.finish();
					e.printStackTrace();
				} catch (JsonParseException e) {
					// A user that cannot be read ends like a malformed reply.
					Toast.makeText(this, getString(R.string.login_issues), Toast.LENGTH_LONG).show();
					this.finish();
					e.printStackTrace();
				} catch (JsonMappingException e) {
					Toast.makeText(this, getString(R.string.login_issues), Toast.LENGTH_LONG).show();
					this.finish();
					e.printStackTrace();
				} catch (IOException e) {
					Toast.makeText(this, getString(R.string.login_issues), Toast.LENGTH_LONG).show();
					this.finish();
					e.printStackTrace();
				}
			} else {

				// If user object is null or if Info object is null and we are
				// not in the Profile Activity, go to login
				if ((user == null || user.getInfo() == null)
						&& !this.getClass().getSimpleName()
								.equals(Profile.class.getSimpleName())) {
					resetUser();
				}

			}
		} else {

			// Offline, a cached user is accepted without validating the token; if there is none,
			// the user is reset.
			User u = UserUtils.getObject(this);

			if (u != null) {
				Singleton.getInstance().setUser(u);
				if (redirectToHome) {
					launchHomeActivity();
				}
			} else {
				resetUser();
			}
		}
	}

	private void launchHomeActivity() {

		AlarmUtils.setUpdateAlarm(this, alarmMgr);
		Intent updateContentService = new Intent(Loading.this, UpdateContent.class);
		startService(updateContentService);

		Intent intent = new Intent(Loading.this, Home.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}

	/**
	 * Clears the Singleton user, the token and user_id preferences, and the cached user file. It
	 * then opens Profile. commit writes the preferences synchronously, before the redirect is
	 * posted.
	 */
	private void resetUser() {

		Singleton.getInstance().setUser(null);

		SharedPreferences.Editor editor = getSharedPreferences("LIMA_PREFS", MODE_PRIVATE).edit();
		editor.remove("user_token");
		editor.remove("user_id");
		editor.commit();

		try {
			UserUtils.deleteObject(this);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}

		final Loading loading = this;
		final Handler handler = new Handler();
		// Delayed by the platform's medium animation duration rather than started immediately.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				Intent intent = new Intent(loading, Profile.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);

				finish();
			}
		}, getResources().getInteger(android.R.integer.config_mediumAnimTime));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// action_settings is consumed with no action.
		if (id == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
