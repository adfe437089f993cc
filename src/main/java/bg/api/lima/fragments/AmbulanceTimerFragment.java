/*
 * Shows an ambulance's remaining time as an HH:MM:SS countdown that stays in step with the server.
 * On each resume, two java.util.Timer objects start, and both post their work through a
 * main-thread Handler. One queries the server every 10 seconds; the other lowers the local seconds
 * counter once a second and redraws it. A successful server reply stops the local ticker, takes
 * the server value when it is positive, and restarts the ticker unless the host activity's check
 * returns true. Both timers are cancelled in onPause and onDestroy, and the two share time_left
 * and timerText.
 */
package bg.api.lima.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import bg.api.lima.R;
import bg.api.lima.activities.CallAmbulance;
import bg.api.lima.classes.Singleton;
import bg.api.lima.tasks.ApiCall;
import bg.api.lima.utils.Constants;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutionException;

import org.json.JSONException;
import org.json.JSONObject;

public class AmbulanceTimerFragment extends Fragment {
	private static final String GET_AMBULANCE_API_PATH = "/services/ambulances/get";

	/**
	 * Remaining time in seconds. It is seeded from the arguments, counted down locally and
	 * overwritten by server replies.
	 */
	private int time_left;
	private TextView timerText;
	private ViewGroup fragmentContainer;
	private Timer timer;
	private TimerTask updateTimer;
	private Timer innerTimer;
	private TimerTask updateInnerTimer;
	private CallAmbulance callAmbulanceActivity;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView;
		// The caller must supply the "time_left" argument; getStringFromTimeLeft reads it as a
		// number of seconds.
		time_left = getArguments().getInt("time_left");
		fragmentContainer = container;
		rootView = inflater.inflate(R.layout.ambulance_timer_layout, container, false);

		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The lookup goes through the parent container rather than the inflated view, so it relies
		// on the view already being attached, which is true by onActivityCreated.
		timerText = (TextView) fragmentContainer.findViewById(R.id.timerText);
		// Shows the starting value straight away, before either timer has fired.
		timerText.setText(getStringFromTimeLeft());
		// The cast means this fragment can only be hosted by CallAmbulance.
		callAmbulanceActivity = ((CallAmbulance)getActivity());
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	private void setUpTimeLeftListener() {
		// The Handler binds to the thread that calls this method (the main thread, via onResume).
		// TimerTask runs on the Timer's own thread, so view updates must be posted through this
		// Handler.
		final Handler handler = new Handler();
		timer = new Timer();
		updateTimer = new TimerTask() {
			@Override
			public void run() {
				handler.post(new Runnable() {
					@Override
					public void run() {
						try {
							updateAmbulanceTimeLeft();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
			}
		};
		// Refresh the remaining time from the server every 10 seconds
		timer.schedule(updateTimer, 0, 10 * 1000);

        setUpInternalTimeUpdater();
	}

    /**
     * Starts a fresh one-second ticker. A cancelled Timer cannot be rescheduled, so each restart
     * builds a new one.
     */
    private void setUpInternalTimeUpdater() {
        final Handler handler = new Handler();
        innerTimer = new Timer();
        updateInnerTimer = new TimerTask() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Stops at zero: the time left never goes below it between syncs.
                            if (time_left > 0) time_left--;
                            timerText.setText(getStringFromTimeLeft());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        };
        // The first tick waits one second, so a value that was just displayed is not lowered at
        // once.
        innerTimer.schedule(updateInnerTimer, 1000, 1000);
    }

	@Override
	public void onResume() {
		super.onResume();
		// New timers are created on every resume because onPause cancels the previous ones for
		// good.
		setUpTimeLeftListener();
	}

	@Override
	public void onPause() {
		// Each timer and task is null-checked, because onDestroy can run without a matching resume
		// having created them.
		if (timer != null) {
			timer.cancel();
		}
		if(updateTimer != null) {
			updateTimer.cancel();
		}

        if (innerTimer != null) {
            innerTimer.cancel();
        }
        if(updateInnerTimer != null) {
            updateInnerTimer.cancel();
        }
		super.onPause();
	}

	@Override
	public void onDestroy() {
		if (timer != null) {
			timer.cancel();
		}
		if(updateTimer != null) {
			updateTimer.cancel();
		}
        if (innerTimer != null) {
            innerTimer.cancel();
        }
        if(updateInnerTimer != null) {
            updateInnerTimer.cancel();
        }
		super.onDestroy();
	}

	/**
	 * Builds the three maps that ApiCall expects (path, token data, API base) and waits on get()
	 * for the JSON result. A reply counts as a success only when its "errors" object is empty.
	 */
	private void updateAmbulanceTimeLeft() {
		Map<String, String> api_url = new HashMap<String, String>();
		api_url.put("api_url", Constants.LIMA_HYDRA_API);
		Map<String, String> url = new HashMap<String, String>();
		url.put("url", GET_AMBULANCE_API_PATH);
		Map<String, String> data = new HashMap<String, String>();
		data.put("token", Singleton.getInstance().getAmbulance().getToken());

		JSONObject resultJSON = null;
		try {
			resultJSON = new ApiCall().execute(url, data, api_url).get();
			if (resultJSON != null) {
				JSONObject response = resultJSON.getJSONObject("response");
				JSONObject errors = resultJSON.getJSONObject("errors");
				if(errors.length() == 0) {
                    // The old ticker is stopped before a new one may start. Without this, two
                    // tickers would each subtract a second per tick.
                    innerTimer.cancel();
                    updateInnerTimer.cancel();
					JSONObject ambulance = response.getJSONObject("ambulance");
                    // The returned flag only decides whether the local ticker restarts after the
                    // update.
                    boolean is_canceled_by_operator = callAmbulanceActivity.checkIfAmbulanceIsActive(ambulance);
					int updated_time_left = Integer.parseInt(ambulance.getString("time_left"));
					// A value of zero or less leaves time_left unchanged and leaves the ticker
					// stopped, so the display freezes.
					if(updated_time_left > 0) {
						time_left = updated_time_left;
						timerText.setText(getStringFromTimeLeft());
						if(!is_canceled_by_operator) {
                            setUpInternalTimeUpdater();
                        }
					}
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

	/**
	 * For example, 3725 seconds gives 3725/3600=1 hour, 125/60=2 minutes and 125%60=5 seconds, so
	 * "01:02:05". Hours beyond 99 simply print wider.
	 */
	private String getStringFromTimeLeft() {
		int hours = time_left / 3600;
		int minutes = (time_left % 3600) / 60;
		int seconds = (time_left % 3600) % 60;

		return String.format("%02d:%02d:%02d", hours, minutes, seconds);
	}
}
