package bg.api.lima.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;

import bg.api.lima.MyApplication;
import bg.api.lima.R;
import bg.api.lima.classes.MapPosition;
import bg.api.lima.classes.Singleton;
import bg.api.lima.classes.Ticket;
import bg.api.lima.custom_views.HelveticaNeueTextView;
import bg.api.lima.fragments.AccidentChatFragment;
import bg.api.lima.services.AccidentDetectionService;
import bg.api.lima.utils.Utils;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

/**
 * Accident Activity shown when an accident is detected. Plays an alarm and calls an ambulance
 * after a countdown unless the user selects an option.
 *
 */
public class AccidentActivity extends FragmentActivity implements View.OnClickListener {

    private Handler callAmbulanceHandler;
    private Runnable callAmbulanceRunnable;
    private HelveticaNeueTextView callAmbulance;
    private HelveticaNeueTextView yesBtn;
    private HelveticaNeueTextView noBtn;
    private MediaPlayer mp;
    private FragmentManager fragmentManager;
    private Tracker mTracker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_accident);

        MyApplication application = (MyApplication) getApplication();
        mTracker = application.getDefaultTracker();

        // Initialize language
        MyApplication.updateLanguage(this);

        // Keep display ON on lock screen
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

        Utils.setDisplayMetrics(
                this.getWindowManager(),
                this.getWindow(),
                this.getTheme(),
                this.getResources());

        // Kept after setDisplayMetrics; this step reads the screen dp size from the singleton and
        // skips the gradient while either dimension is zero.
        setGradientDrawableAndRadius();

        // Initialize the fragment manager instance
        fragmentManager = this.getSupportFragmentManager();

        // Views must exist before the countdown starts, because the timeout clicks the call
        // ambulance view.
        initViews();
        playAlarm();
        setCountdown();
    }

    /**
     * Method used for setting the countdown to 15 seconds - when this countdown goes over the handler runs
     * another method which triggers ambulance call.
     */
    private void setCountdown() {
        this.callAmbulanceHandler = new Handler();

        callAmbulanceRunnable = new Runnable() {
            @Override
            public void run() {
                triggerCallAmbulance();
            }
        };

        // After 15,000 ms with no choice, the call ambulance view is clicked in code, so onClick
        // handles the timeout exactly like a tap.
        callAmbulanceHandler.postDelayed(callAmbulanceRunnable, 15000);
    }

    /**
     * Plays alarm when the accident activity is started.
     */
    private void playAlarm() {
        this.mp = MediaPlayer.create(this, R.raw.accident);
        mp.start();
    }

    /**
     * Makes call_ambulance text view trigger the on click event.
     */
    private void triggerCallAmbulance() {
        findViewById(R.id.callAmbulance).performClick();
    }

    /**
     * Initializes all the views that are located on the layout.
     */
    private void initViews() {
        // Initialize the "Call ambulance" text view as a HelveticaNeue custom view
        this.callAmbulance = (HelveticaNeueTextView) this.findViewById(R.id.callAmbulance);

        // Initialize the "Yes" text view as a HelveticaNeue custom view
        this.yesBtn = (HelveticaNeueTextView) this.findViewById(R.id.yes);

        // Initialize the "No" text view as a HelveticaNeue custom view
        this.noBtn = (HelveticaNeueTextView) this.findViewById(R.id.no);

        // Attach on click listeners for each button
        this.callAmbulance.setOnClickListener(this);
        this.yesBtn.setOnClickListener(this);
        this.noBtn.setOnClickListener(this);
    }

    /**
     * Sets the Gradient Drawable and adjust the gradients  object radius.
     */
    private void setGradientDrawableAndRadius() {
        float screen_height_dp = Singleton.getInstance().getScreenDpHeight();
        float screen_width_dp = Singleton.getInstance().getScreenDpWidth();
        final int sdk = Build.VERSION.SDK_INT;

        // Both dimensions must be positive, or the window keeps its default background. The radius
        // then uses the larger one, e.g. 640 for a 360x640 dp screen, so the gradient spans the
        // window.
        if (screen_height_dp > 0 && screen_width_dp > 0) {
            Drawable radial_background_red = getResources().getDrawable(R.drawable.radial_gradient_red);

            // setBackground exists only from API 16; older versions need setBackgroundDrawable.
            if (sdk < 16) {
                getWindow().getDecorView().setBackgroundDrawable(radial_background_red);
            } else {
                getWindow().getDecorView().setBackground(radial_background_red);
            }

            ((GradientDrawable) getWindow().getDecorView().getBackground()).setGradientRadius((screen_height_dp > screen_width_dp) ? screen_height_dp : screen_width_dp);
        }

        // setStatusBarColor exists only from Lollipop on, and is applied whatever the screen size
        // check decided.
        if (sdk >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(getResources().getColor(R.color.call_ambulance_status_bar_color));
        }
    }

    /**
     * On create options menu.
     *
     * @param menu menu
     * @return boolean
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_accident, menu);
        return true;
    }

    /**
     * Action bar item selected method
     *
     * @param item menu item
     * @return boolean
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        // The flag is cleared on pause as well as on destroy, so it reads false whenever this
        // screen leaves the foreground.
        AccidentDetectionService.IS_ACCIDENT_ACTIVITY_RUNNING = false;
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Stops the sound and removes the pending call before teardown, so the delayed click
        // cannot run after the activity is gone; the player is then released.
        cancelAlarmAndHandler();
        if (mp != null) {
            mp.release();
        }
        AccidentDetectionService.IS_ACCIDENT_ACTIVITY_RUNNING = false;
        super.onDestroy();

    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        switch (id) {
            case R.id.callAmbulance:
                cancelAlarmAndHandler();

                MapPosition mp;
                Ticket ticket;
                // Without a known map position nothing further happens: no ticket, no navigation,
                // the alarm is stopped and the activity stays open.
                if ((mp = Singleton.getInstance().getMapPosition()) != null) {
                    // An existing ticket is kept, so repeated calls do not replace the current
                    // one.
                    if (Singleton.getInstance().getCurrentTicket() == null) {
                        ticket = new Ticket(mp.getLocation().latitude, mp.getLocation().longitude);
                        Singleton.getInstance().setCurrentTicket(ticket);
                    }

                    Intent callAmbulance = new Intent(this, CallAmbulance.class);
                    startActivity(callAmbulance);
                    finish();
                }
                break;
            case R.id.yes:
                cancelAlarmAndHandler();

                // Lookup order: the value cached in the singleton, then the saved preference, then
                // false.
                Boolean isDeafMode = false;
                if (Singleton.getInstance().isDeafModeEnabled() != null) {
                    isDeafMode = Singleton.getInstance().isDeafModeEnabled();
                } else {
                    SharedPreferences savedPreferences = this.getSharedPreferences("LIMA_PREFS",
                            Context.MODE_PRIVATE);

                    if (savedPreferences.contains("deaf_mode_enabled"))
                        isDeafMode = savedPreferences.getBoolean("deaf_mode_enabled", isDeafMode);
                }

                if (isDeafMode) {
                    // Show the accident chat fragment
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

                    AccidentChatFragment accidentChatFragment = new AccidentChatFragment();
                    // Added on the back stack over the activity, so Back removes the chat fragment
                    // and returns to this screen.
                    fragmentTransaction.addToBackStack("accident_chat_fragment");
                    fragmentTransaction.setCustomAnimations(R.anim.slide_up, R.anim.slide_down, R.anim.slide_down, R.anim.slide_up);
                    fragmentTransaction.add(R.id.accidentHelpFragment, accidentChatFragment, "accident_chat_fragment");

                    fragmentTransaction.commit();
                } else {
                    cancelAlarmAndHandler();
                    MapPosition mp1;
                    Ticket ticket1;
                    if ((mp1 = Singleton.getInstance().getMapPosition()) != null) {
                        if (Singleton.getInstance().getCurrentTicket() == null) {
                            ticket1 = new Ticket(mp1.getLocation().latitude, mp1.getLocation().longitude);
                            Singleton.getInstance().setCurrentTicket(ticket1);
                        }

                        Intent callAmbulance = new Intent(this, CallAmbulance.class);
                        startActivity(callAmbulance);
                        finish();
                    }
                }
                break;
            case R.id.no:
                cancelAlarmAndHandler();
                // Finishing after starting Home keeps Back from returning to the alarm screen.
                Intent home = new Intent(this, Home.class);
                this.startActivity(home);
                this.finish();
                break;
        }
    }

    /**
     * Cancel alarm and handler - stop the sound and remove the callbacks
     */
    private void cancelAlarmAndHandler() {
        // Called from several paths, including onDestroy after a button has already run it.
        if (callAmbulanceHandler != null) {
            callAmbulanceHandler.removeCallbacks(callAmbulanceRunnable);
        }

        if (mp != null) {
            mp.stop();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Analytics tracker
        mTracker.setScreenName("AccidentActivity");
        // A screen view hit is sent on every resume, not only on creation.
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

        callAmbulance.setOnClickListener(this);
    }
}
