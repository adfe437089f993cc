/*
 * Drives the screen shown after a user asks for an ambulance. It sends the request to the
 * ambulance service, then polls the same service until an operator accepts and a travel time is
 * known, ticking off one progress line at each stage. The stage is an integer (0 sending, 1 sent,
 * 2 confirmed, 3 on the way) held in current_state and also on the Ambulance object. That object
 * is parked in the Singleton on pause and read back on resume, so polling picks up at the stage
 * already reached. Each polling stage runs a Timer whose task posts to a Handler, so the API
 * calls, which wait on get(), and the view updates run on the thread that made the Handler. An
 * operator decline, a failed request or a user cancel clears the stored ambulance and returns to
 * the Tickets screen.
 */
package bg.api.lima.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import bg.api.lima.MyApplication;
import bg.api.lima.R;
import bg.api.lima.classes.Ambulance;
import bg.api.lima.classes.Singleton;
import bg.api.lima.classes.Ticket;
import bg.api.lima.classes.User;
import bg.api.lima.fragments.AmbulanceTimerFragment;
import bg.api.lima.tasks.ApiCall;
import bg.api.lima.utils.Constants;
import bg.api.lima.utils.UserUtils;
import bg.api.lima.utils.Utils;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutionException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Listens for clicks on the cancel label, which is the only view that initViews registers with
 * this listener.
 */
public class CallAmbulance extends FragmentActivity implements View.OnClickListener {

    /**
     * Put in front of a progress label's text once that stage is reached.
     */
    private static final String checkMark = "\u2713";

    /**
     * The same numbers are stored as the Ambulance status, so a restored status can be assigned
     * straight to current_state.
     */
    private static final int STATE_SENDING_AMBULANCE = 0;
    private static final int STATE_AMBULANCE_SENT = 1;
    private static final int STATE_AMBULANCE_CONFIRMED_FROM_OPERATOR = 2;
    private static final int STATE_AMBULANCE_ON_THE_WAY = 3;

    private Ambulance ambulanceObject;

    private TextView connect112, ambulanceRequested, ambulanceConfirmed, ambulanceSent, cancelAmbulance;
    /**
     * The value -1 matches no case in switchState, so nothing is ticked until getTicketAndCallAPI
     * sets stage 0.
     */
    private int current_state = -1;
    /**
     * Read from the server's time_left field in waitForAmbulance and handed to the timer fragment
     * as its time_left argument; it stays 0 until then.
     */
    private int ambulance_time_left = 0;
    /**
     * Keeps switchState from touching the TextViews before initViews has looked them up.
     */
    private boolean viewsLoaded;
    /**
     * Set while the request call is pending and cleared once it succeeds; cancelAmbulanceApiCall
     * cancels it if it is still set.
     */
    private ApiCall newAmbulance;
    /**
     * Shared by both polling stages; each setup method replaces this task and the timer, and
     * onPause, a stage change or a cancel stops them.
     */
    private TimerTask doAsynchronousTask;
    private Timer timer;
    /**
     * Created the first time stage 3 is shown; later passes only show it again.
     */
    private AmbulanceTimerFragment ambulanceTimerFragment;

    /**
     * Each path is sent as the "url" entry next to the base api_url. The request call returns a
     * token and an id, and the get and cancel calls take that token.
     */
    private static final String REQUEST_AMBULANCE_API_PATH = "/services/ambulances/request";
    private static final String CANCEL_AMBULANCE_API_PATH = "/services/ambulances/cancel";
    private static final String GET_AMBULANCE_API_PATH = "/services/ambulances/get";

    private Tracker mTracker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        MyApplication application = (MyApplication) getApplication();
        mTracker = application.getDefaultTracker();

        MyApplication.updateLanguage(this);
        setContentView(R.layout.ambulance_main_layout);

        viewsLoaded = false;

        UserUtils.checkUser(this);

        setGradientDrawableAndRadius();

        initViews();

        // setStatusBarColor exists only from API 21, so older devices keep the default bar colour.
        if (Build.VERSION.SDK_INT >= 21) {
            getWindow().setStatusBarColor(getResources().getColor(R.color.call_ambulance_status_bar_color));
        }

    }

    @Override
    protected void onResume() {
        super.onResume();

        mTracker.setScreenName("CallAmbulance");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

        // Runs on every resume, not just on creation, so coming back to the screen restores the
        // stage and restarts the polling that onPause stopped.
        getTicketAndCallAPI();
    }

    /**
     * Fills the window with the red radial gradient and sets its radius to the longer screen side
     * in dp. For example, 640 x 360 gives 640, so the gradient reaches the far edge in either
     * orientation. The cast assumes the drawable is a GradientDrawable.
     */
    private void setGradientDrawableAndRadius() {
        float screenHeight = Singleton.getInstance().getScreenDpHeight();
        float screenWidth = Singleton.getInstance().getScreenDpWidth();

        Drawable radial_background_red = getResources().getDrawable(R.drawable.radial_gradient_red);
        // setBackground was added in API 16; older versions need setBackgroundDrawable.
        if (Build.VERSION.SDK_INT < 16) {
            getWindow().getDecorView().setBackgroundDrawable(radial_background_red);
        } else {
            getWindow().getDecorView().setBackground(radial_background_red);
        }

        ((GradientDrawable) getWindow().getDecorView().getBackground()).setGradientRadius((screenHeight > screenWidth) ? screenHeight : screenWidth);
    }

    private void initViews() {
        connect112 = (TextView) findViewById(R.id.connect112);
        ambulanceRequested = (TextView) findViewById(R.id.ticketSent);
        ambulanceConfirmed = (TextView) findViewById(R.id.ticketConfirmed);
        ambulanceSent = (TextView) findViewById(R.id.ambulanceSent);
        cancelAmbulance = (TextView) findViewById(R.id.cancelAmbulance);
        cancelAmbulance.setOnClickListener(this);

        // Set only after every view is found; switchState then replays any stage already reached.
        viewsLoaded = true;
        switchState();
    }

    /**
     * Ticks every label up to the current stage. A label counts as done once its text is white,
     * and the colour check stops a later call for the same or a higher stage from adding a second
     * check mark. Example: stage 1 marks connect112 and ambulanceRequested, then stage 2 adds only
     * ambulanceConfirmed.
     */
    private void switchState() {

        if (viewsLoaded) {

            switch (current_state) {

                case STATE_SENDING_AMBULANCE:
                    if (connect112.getCurrentTextColor() != getResources().getColor(R.color.white)) {
                        connect112.setText(checkMark + " " + connect112.getText());
                        connect112.setTextColor(getResources().getColor(R.color.white));
                    }

                    break;

                case STATE_AMBULANCE_SENT:
                    if (connect112.getCurrentTextColor() != getResources().getColor(R.color.white)) {
                        connect112.setText(checkMark + "  " + connect112.getText());
                        connect112.setTextColor(getResources().getColor(R.color.white));
                    }

                    if (ambulanceRequested.getCurrentTextColor() != getResources().getColor(R.color.white)) {
                        ambulanceRequested.setText(checkMark + "  " + ambulanceRequested.getText());
                        ambulanceRequested.setTextColor(getResources().getColor(R.color.white));
                    }
                    break;

                case STATE_AMBULANCE_CONFIRMED_FROM_OPERATOR:
                    if (connect112.getCurrentTextColor() != getResources().getColor(R.color.white)) {
                        connect112.setText(checkMark + "  " + connect112.getText());
                        connect112.setTextColor(getResources().getColor(R.color.white));
                    }

                    if (ambulanceRequested.getCurrentTextColor() != getResources().getColor(R.color.white)) {
                        ambulanceRequested.setText(checkMark + "  " + ambulanceRequested.getText());
                        ambulanceRequested.setTextColor(getResources().getColor(R.color.white));
                    }
                    if (ambulanceConfirmed.getCurrentTextColor() != getResources().getColor(R.color.white)) {
                        ambulanceConfirmed.setText(checkMark + "  " + ambulanceConfirmed.getText());
                        ambulanceConfirmed.setTextColor(getResources().getColor(R.color.white));
                    }
                    break;

                case STATE_AMBULANCE_ON_THE_WAY:

                    if (connect112.getCurrentTextColor() != getResources().getColor(R.color.white)) {
                        connect112.setText(checkMark + "  " + connect112.getText());
                        connect112.setTextColor(getResources().getColor(R.color.white));
                    }

                    if (ambulanceRequested.getCurrentTextColor() != getResources().getColor(R.color.white)) {
                        ambulanceRequested.setText(checkMark + "  " + ambulanceRequested.getText());
                        ambulanceRequested.setTextColor(getResources().getColor(R.color.white));
                    }

                    if (ambulanceConfirmed.getCurrentTextColor() != getResources().getColor(R.color.white)) {
                        ambulanceConfirmed.setText(checkMark + "  " + ambulanceConfirmed.getText());
                        ambulanceConfirmed.setTextColor(getResources().getColor(R.color.white));
                    }

                    if (ambulanceSent.getCurrentTextColor() != getResources().getColor(R.color.white)) {
                        ambulanceSent.setText(checkMark + "  " + ambulanceSent.getText());
                        ambulanceSent.setTextColor(getResources().getColor(R.color.white));
                    }

                    // Waits the platform's short animation time before showing the timer fragment.
                    // The ambulance is put in the Singleton before the fragment is added.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {

                            Singleton.getInstance().setAmbulance(ambulanceObject);

                            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

                            // The first time, the fragment is created, animated in and given a
                            // time_left bundle. After that, the existing fragment is only shown,
                            // and its arguments are not updated.
                            if (ambulanceTimerFragment == null) {
                                ambulanceTimerFragment = new AmbulanceTimerFragment();

                                transaction.setCustomAnimations(R.anim.slide_up, R.anim.slide_down);
                                transaction.replace(R.id.ambulanceTimerFragment, ambulanceTimerFragment);

                                Bundle bundle = new Bundle();
                                bundle.putInt("time_left", ambulance_time_left);

                                ambulanceTimerFragment.setArguments(bundle);
                            } else {
                                transaction.show(ambulanceTimerFragment);
                            }

                            transaction.commit();
                        }
                    }, getResources().getInteger(android.R.integer.config_shortAnimTime));

                    break;

            }
        }
    }

    /**
     * Shows stage 0 and checks the ticket and user. It then either sends a new request or resumes
     * from a stored ambulance, starting the poll that matches its status.
     */
    private void getTicketAndCallAPI() {

        current_state = STATE_SENDING_AMBULANCE;
        switchState();

        final Ticket newTicket = Singleton.getInstance().getCurrentTicket();
        User currentUser = Singleton.getInstance().getUser();

        // A latitude or longitude of exactly 0 is treated as no location, like a missing ticket or
        // user. The user is sent back to Tickets and this screen closes.
        if (newTicket == null || currentUser == null || newTicket.getPoint_lat() == 0 || newTicket.getPoint_lng() == 0) {
            Intent intent = new Intent(CallAmbulance.this, Tickets.class);
            startActivity(intent);
            finish();
            return;
        }

        // Keeps an object from an earlier pass in this instance; otherwise it takes the one
        // onPause saved in the Singleton.
        if (ambulanceObject == null) {
            ambulanceObject = Singleton.getInstance().getAmbulance();
        }

        // No ambulance exists anywhere, so one is built from the ticket coordinates and the user's
        // public info, and the request is sent.
        if (ambulanceObject == null) {
            ambulanceObject = new Ambulance(newTicket.getPoint_lat(), newTicket.getPoint_lng(), currentUser.publicInfoToString());

            Map<String, String> api_url = new HashMap<>();
            api_url.put("api_url", Constants.LIMA_HYDRA_API);

            Map<String, String> url = new HashMap<>();
            url.put("url", REQUEST_AMBULANCE_API_PATH);

            Map<String, String> data = new HashMap<>();
            // The numbers are sent as strings by appending "".
            data.put("point_lat", ambulanceObject.getPoint_lat() + "");
            data.put("point_lng", ambulanceObject.getPoint_lng() + "");
            data.put("name", currentUser.getFirstName() + " " + currentUser.getLastName());
            data.put("identify_info", ambulanceObject.getUser_name() + "");

            try {
                newAmbulance = new ApiCall();
                // get() waits for the result, so this thread is held until the request finishes.
                JSONObject resultJSON = newAmbulance.execute(url, data, api_url).get();

                if (resultJSON != null) {
                    JSONObject response = resultJSON.getJSONObject("response");
                    JSONObject errors = resultJSON.getJSONObject("errors");

                    // Errors are toasted before the check; an empty errors object means success.
                    Utils.toastJSONErrors(this, errors);

                    if (errors.length() == 0) {
                        // Cleared on success, so a later cancel finds no pending request to stop.
                        newAmbulance = null;

                        String token = response.getString("token");
                        String ambulance_id = response.getString("ambulance_id");
                        ambulanceObject.setId(Integer.parseInt(ambulance_id));
                        ambulanceObject.setToken(token);

                        current_state = STATE_AMBULANCE_SENT;
                        // The status goes on the object as well as on current_state, so it
                        // survives a pause through the Singleton. The check after the try block
                        // also reads it.
                        ambulanceObject.setStatus(STATE_AMBULANCE_SENT);
                        switchState();

                        // Starts polling every 5 seconds for operator acceptance.
                        setUpStatusListener();
                    }
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (ExecutionException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // A request that failed leaves no ambulance behind: the errors were shown, and the
            // map's report opens again so the user can ask once more.
            if (ambulanceObject.getStatus() != STATE_AMBULANCE_SENT) {
                resetAmbulanceAndFinish();
            }

        } else {
            // On resume, the stored stage is shown and the matching poll is restarted. Stage 3
            // needs no poll; switchState shows the timer fragment.
            current_state = ambulanceObject.getStatus();
            switchState();

            if (ambulanceObject.getStatus() == STATE_AMBULANCE_SENT) {
                setUpStatusListener();
            }

            if (ambulanceObject.getStatus() == STATE_AMBULANCE_CONFIRMED_FROM_OPERATOR) {
                setUpAmbulanceSentListener();
            }
        }

    }

    @Override
    protected void onPause(){

        // Stops polling while the screen is not in front; onResume starts it again.
        if(timer != null) {
            timer.cancel();
            timer = null;
        }

        // Saves the ambulance, including null after a reset, so the next onResume sees the same
        // request.
        Singleton.getInstance().setAmbulance(ambulanceObject);
        super.onPause();
    }

    /**
     * Runs only in stage 1. The TimerTask runs on the Timer's own thread and posts each poll to
     * handler, so waitForConfirmation runs on the thread that called this method. The first poll
     * fires at once because the delay is 0.
     */
    private void setUpStatusListener() {

        if (ambulanceObject != null && ambulanceObject.getStatus() == STATE_AMBULANCE_SENT) {

            final Handler handler = new Handler();

            timer = new Timer();

            doAsynchronousTask = new TimerTask() {
                @Override
                public void run() {
                    handler.post(new Runnable() {
                        public void run() {
                            try {
                                waitForConfirmation();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            };
            timer.schedule(doAsynchronousTask, 0, 5000); //execute every 5000 ms
        }
    }

    /**
     * One poll for acceptance. It fetches the ambulance by token and checks for an operator
     * cancel. When is_accepted is true, it stops this timer, moves to stage 2 and starts the
     * travel-time poll.
     */
    private void waitForConfirmation() {

        Map<String, String> api_url = new HashMap<>();
        api_url.put("api_url", Constants.LIMA_HYDRA_API);

        Map<String, String> url = new HashMap<>();
        url.put("url", GET_AMBULANCE_API_PATH);

        Map<String, String> data = new HashMap<>();
        data.put("token", ambulanceObject.getToken());

        try {
            ApiCall httpTask = new ApiCall();
            JSONObject resultJSON = httpTask.execute(url, data, api_url).get();

            if (resultJSON != null) {
                JSONObject response = resultJSON.getJSONObject("response");
                JSONObject errors = resultJSON.getJSONObject("errors");

                Utils.toastJSONErrors(this, errors);

                if (errors.length() == 0) {
                    JSONObject ambulance = response.getJSONObject("ambulance");
                    checkIfAmbulanceIsActive(ambulance);

                    boolean is_accepted = ambulance.getBoolean("is_accepted");

                    if (is_accepted) {

                        // Both the task and the timer are stopped before
                        // setUpAmbulanceSentListener replaces them with new ones.
                        doAsynchronousTask.cancel();
                        timer.cancel();
                        current_state = STATE_AMBULANCE_CONFIRMED_FROM_OPERATOR;
                        ambulanceObject.setStatus(STATE_AMBULANCE_CONFIRMED_FROM_OPERATOR);
                        switchState();

                        setUpAmbulanceSentListener();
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
     * Runs only in stage 2, with the same 5-second Timer-to-Handler scheme as setUpStatusListener.
     */
    private void setUpAmbulanceSentListener() {

        if (ambulanceObject != null && ambulanceObject.getStatus() == STATE_AMBULANCE_CONFIRMED_FROM_OPERATOR) {

            final Handler handler = new Handler();

            timer = new Timer();

            doAsynchronousTask = new TimerTask() {
                @Override
                public void run() {
                    handler.post(new Runnable() {
                        public void run() {
                            try {
                                waitForAmbulance();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            };
            timer.schedule(doAsynchronousTask, 0, 5000); //execute every 5000 ms
        }
    }

    /**
     * One poll for travel time. Unlike waitForConfirmation, it does not toast errors. It moves to
     * stage 3 once time_left parses to a positive number; for example, "12" becomes 12 and is
     * stored for the fragment. A value of 0 or less keeps polling.
     */
    private void waitForAmbulance() {

        Map<String, String> api_url = new HashMap<>();
        api_url.put("api_url", Constants.LIMA_HYDRA_API);

        Map<String, String> url = new HashMap<>();
        url.put("url", GET_AMBULANCE_API_PATH);

        Map<String, String> data = new HashMap<>();
        data.put("token", ambulanceObject.getToken());

        try {
            ApiCall httpTask = new ApiCall();
            JSONObject resultJSON = httpTask.execute(url, data, api_url).get();

            if (resultJSON != null) {
                JSONObject response = resultJSON.getJSONObject("response");
                JSONObject errors = resultJSON.getJSONObject("errors");

                if (errors.length() == 0) {
                    JSONObject ambulance = response.getJSONObject("ambulance");
                    checkIfAmbulanceIsActive(ambulance);

                    String ambulance_time = ambulance.getString("time_left");

                    int timeLeft = Integer.parseInt(ambulance_time);
                    if (timeLeft > 0) {
                        ambulance_time_left = timeLeft;
                        doAsynchronousTask.cancel();
                        timer.cancel();
                        current_state = STATE_AMBULANCE_ON_THE_WAY;
                        ambulanceObject.setStatus(STATE_AMBULANCE_ON_THE_WAY);
                        switchState();

                        // The status is now 3, so this call does not start a new timer, and
                        // polling ends here.
                        setUpAmbulanceSentListener();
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
     * If the operator cancelled, it stops the polling timer and shows the declined message
     * followed by the reason. A missing or null canceled_reason leaves the reason empty. It
     * returns the cancel flag.
     */
    public boolean checkIfAmbulanceIsActive(JSONObject ambulance) throws JSONException {
        boolean is_canceled_by_operator = ambulance.getBoolean("is_canceled_by_operator");
        if(is_canceled_by_operator) {
            if(timer != null) {
                timer.cancel();
                timer = null;
            }

            String cancel_reason = "";
            if(ambulance.has("canceled_reason") && !ambulance.isNull("canceled_reason")) {
                cancel_reason = ambulance.getString("canceled_reason");
            }

            // The dialog's OK button runs resetAmbulanceAndFinish through dialogClickListener.
            AlertDialog.Builder builder = new AlertDialog.Builder(CallAmbulance.this);
            builder.setMessage(getString(R.string.ambulance_declined) + " " + cancel_reason)
                    .setPositiveButton(getString(R.string.ok), dialogClickListener)
                    .show();
        }

        return is_canceled_by_operator;
    }

    /**
     * Forgets the ambulance here and in the Singleton, so the next visit starts a fresh request.
     * It then opens Tickets with trigger_ambulance_accident set to true and closes this screen.
     */
    private void resetAmbulanceAndFinish() {
        ambulanceObject = null;
        Singleton.getInstance().setAmbulance(ambulanceObject);

        Intent intent = new Intent(CallAmbulance.this, Tickets.class);
        intent.putExtra("trigger_ambulance_accident", true);
        startActivity(intent);
        finish();
    }


    /**
     * Acts only on the positive button; any other button leaves the screen as it is.
     */
    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            if(which == AlertDialog.BUTTON_POSITIVE) {
                resetAmbulanceAndFinish();
            }
        }
    };

    /**
     * Back does nothing here. The screen is left only through a cancel, an operator decline or a
     * failed request.
     */
    @Override
    public void onBackPressed() {

        return;

    }

    /**
     * The first back key-down is reported as unhandled without calling super, so the default back
     * handling never starts. Repeats and other keys go to super.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
            return false;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.cancelAmbulance){
            cancelAmbulanceApiCall();
        }
    }

    /**
     * Cancels on the server using the ambulance token. Only an error-free response stops any
     * pending request, the timer and the task, then resets and leaves. If the response has errors,
     * nothing changes and polling continues.
     */
    private void cancelAmbulanceApiCall() {

        Map<String, String> api_url = new HashMap<>();
        api_url.put("api_url", Constants.LIMA_HYDRA_API);

        Map<String, String> url = new HashMap<>();
        url.put("url", CANCEL_AMBULANCE_API_PATH);

        Map<String, String> data = new HashMap<>();
        data.put("token", ambulanceObject.getToken());

        try {
            ApiCall httpTask = new ApiCall();
            JSONObject resultJSON = httpTask.execute(url, data, api_url).get();

            if (resultJSON != null) {
                resultJSON.getJSONObject("response");
                JSONObject errors = resultJSON.getJSONObject("errors");

                if (errors.length() == 0) {
                    if (newAmbulance != null) {
                        newAmbulance.cancel(true);
                        newAmbulance = null;
                    }

                    if(timer != null) {
                        timer.cancel();
                        timer = null;
                    }

                    if(doAsynchronousTask != null) {
                        doAsynchronousTask.cancel();
                        doAsynchronousTask = null;
                    }

                    resetAmbulanceAndFinish();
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
