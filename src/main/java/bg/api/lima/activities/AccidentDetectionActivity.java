/*
 * Hosts a screen that starts and stops a background accident-detection service and switches
 * between a start fragment and a monitoring fragment as monitoring begins and ends. onCreate runs
 * init, which skips straight into monitoring when the screen is relaunched from its own
 * notification. onResume registers a receiver for the service's monitor broadcasts. Each broadcast
 * pushes the speed, converted to km/h, to the monitoring fragment and brings that fragment
 * forward. onPause unregisters the receiver and, unless the user stopped monitoring, posts a
 * notification that relaunches the screen. The static IS_RUNNING flag drives back-button and
 * resume behaviour, while the service's own IS_RUNNING flag decides whether start or stop intents
 * are sent.
 */
package bg.api.lima.activities;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import bg.api.lima.MyApplication;
import bg.api.lima.R;
import bg.api.lima.classes.Singleton;
import bg.api.lima.fragments.AccidentDetectionDangerFragment;
import bg.api.lima.fragments.AccidentDetectionMonitoringFragment;
import bg.api.lima.fragments.AccidentDetectionStartFragment;
import bg.api.lima.services.AccidentDetectionService;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class AccidentDetectionActivity extends ActionBarActivity implements View.OnClickListener {
    /**
     * Static flag that init and startAccidentDetection set to true and onPause clears; onResume
     * and onBackPressed read it to choose between the start screen and monitoring.
     */
    public static boolean IS_RUNNING = false;
    private FragmentManager fragmentManager;
    private AccidentDetectionStartFragment startAccidentDetectionFragment;
    private AccidentDetectionMonitoringFragment accidentDetectionMonitoringFragment;
    private AccidentDetectionDangerFragment accidentDetectionDangerFragment;
    private BroadcastReceiver accidentReceiver;
    /**
     * Set only by stopAccidentDetection and never reset, so once the user stops monitoring this
     * instance never posts the stopped notification again.
     */
    private boolean stoppedOnPurpose = false;
    /**
     * Armed by the first back press while running; a Handler clears it after 2000 ms, so only a
     * second press inside that window stops monitoring and leaves.
     */
    boolean doubleBackToExitPressedOnce = false;
    /**
     * A fixed id makes each notify call replace the earlier notification instead of adding another
     * one.
     */
    private static final int NOTIFICATION_ID = 9176;
    private NotificationManager notificationManager;
    /**
     * Built on the first showNotification and reused; later calls only refresh title, text and
     * time, so the content intent stays the one from the first build.
     */
    private NotificationCompat.Builder nfc;
    private Tracker mTracker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyApplication application = (MyApplication) getApplication();
        mTracker = application.getDefaultTracker();
        MyApplication.updateLanguage(this);
        init();

    }

    private void init() {
        setContentView(R.layout.accident_detection_activity);
        fragmentManager = getSupportFragmentManager();
        if (Build.VERSION.SDK_INT >= 21)
            getWindow().setStatusBarColor(getResources().getColor(android.R.color.black));


        // Keeps the display awake for as long as this window is shown, which covers the whole
        // monitoring session.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        Intent saf = getIntent();
        // showNotification sets this extra to 1 on its relaunch intent, so tapping the
        // notification resumes monitoring at once and returns before anything else in init runs.
        if (saf.hasExtra("restart_safe_mode")) {
            if (saf.getIntExtra("restart_safe_mode", 0) == 1) {
                IS_RUNNING = true;
                startAccidentDetection();
                return;
            }
        }


    }


    @Override
    protected void onResume() {


        super.onResume();
        mTracker.setScreenName("AccidentDetection");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        // Chooses one of two paths. A visible monitoring fragment is re-entered through
        // startAccidentDetection. Otherwise, if not running, the start fragment appears after the
        // platform's medium animation time.
        if (accidentDetectionMonitoringFragment != null && accidentDetectionMonitoringFragment.isVisible())
            startAccidentDetection();
        else if (!IS_RUNNING)
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    showAccidentDetectionFragment();
                }
            }, getResources().getInteger(android.R.integer.config_mediumAnimTime));

        // Registered on every resume and paired with the unregister in onPause, so broadcasts are
        // only handled while the screen is in the foreground.
        registerAccidentReceiver();

    }

    private void showAccidentDetectionFragment() {


        // Looks the fragment up by tag first so one already held by the FragmentManager is shown
        // again rather than added a second time.
        startAccidentDetectionFragment = (AccidentDetectionStartFragment) fragmentManager.findFragmentByTag("ACCIDENT_DETECTION");
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // The four animations are enter, exit, pop-enter and pop-exit, and they apply to the
        // operations added after this call.
        fragmentTransaction.setCustomAnimations(R.anim.abc_slide_in_top, R.anim.abc_slide_out_top,
                R.anim.abc_slide_in_bottom, R.anim.abc_slide_out_bottom);


        if (startAccidentDetectionFragment == null) {
            startAccidentDetectionFragment = new AccidentDetectionStartFragment();
            fragmentTransaction.add(R.id.startAccidentDetectionFragment, startAccidentDetectionFragment, "ACCIDENT_DETECTION");
        } else {
            fragmentTransaction.show(startAccidentDetectionFragment);
        }

        fragmentTransaction.commit();
    }

    public void startAccidentDetection() {
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // Hides the start container view directly as well as hiding its fragment in the
        // transaction below.
        findViewById(R.id.startAccidentDetectionFragment).setVisibility(View.INVISIBLE);
        if (startAccidentDetectionFragment != null && startAccidentDetectionFragment.isVisible()) {
            fragmentTransaction.setCustomAnimations(R.anim.abc_slide_in_top, R.anim.abc_slide_out_top, R.anim.abc_slide_in_bottom, R.anim.abc_slide_out_bottom);
            fragmentTransaction.hide(startAccidentDetectionFragment);
        }
        // This second animation set covers only the monitoring fragment's add or show, so the
        // start fragment's hide above keeps its own slide animations.
        fragmentTransaction.setCustomAnimations(R.anim.abc_slide_in_bottom, R.anim.abc_slide_out_bottom, R.anim.abc_slide_in_top, R.anim.abc_slide_out_top);
        if (accidentDetectionMonitoringFragment == null) {
            accidentDetectionMonitoringFragment = new AccidentDetectionMonitoringFragment();
            fragmentTransaction.add(R.id.accidentDetectionMonitoringFragment, accidentDetectionMonitoringFragment, "ACCIDENT_DETECTION_MONITORING");
        } else {
            fragmentTransaction.show(accidentDetectionMonitoringFragment);
        }

        fragmentTransaction.commit();
        // Marks monitoring as running before the service check. The service is only started when
        // it reports itself not running, so repeated calls from onResume send no duplicate start
        // intents.
        IS_RUNNING = true;
        if (!AccidentDetectionService.IS_RUNNING) {
            Intent startIntent = new Intent(this, AccidentDetectionService.class);
            startIntent.setAction("bg.api.lima.action.ACCIDENT_DETECTION_SERVICE");
            startService(startIntent);
        }


    }


    @Override
    protected void onPause() {
        // Called before IS_RUNNING is cleared because showNotification posts only while that flag
        // is true; swapping these two steps would mean no notification is ever posted.
        showNotification();

        IS_RUNNING = false;
        if (accidentReceiver != null) {
            unregisterReceiver(accidentReceiver);
            accidentReceiver = null;
        }
        super.onPause();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {

    }

    public void stopAccidentDetection() {
        // Set first so the onPause that follows leaving the screen skips the stopped notification.
        stoppedOnPurpose = true;
        // The stop intent uses the same explicit class and action as the start intent, and it is
        // sent only when the service reports itself running.
        if (AccidentDetectionService.IS_RUNNING) {
            Intent stopIntent = new Intent(this, AccidentDetectionService.class);
            stopIntent.setAction("bg.api.lima.action.ACCIDENT_DETECTION_SERVICE");
            stopService(stopIntent);
        }

        if (accidentDetectionMonitoringFragment != null) {
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.setCustomAnimations(R.anim.abc_slide_in_bottom, R.anim.abc_slide_out_top, R.anim.abc_slide_in_bottom, R.anim.abc_slide_out_top);
            fragmentTransaction.hide(accidentDetectionMonitoringFragment);
            fragmentTransaction.commit();
        }


    }

    public void goBackHome() {
        Intent backIntent = new Intent(this, Home.class);
        startActivity(backIntent);
        finish();
    }

    private void registerAccidentReceiver() {

        IntentFilter accidentFilter = new IntentFilter(
                "bg.api.lima.action.MONITOR_ACCIDENT_SERVICE");
        accidentReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                String action = intent.getAction();
                // Only the monitor action registered in the filter above is handled; any other
                // action is ignored.
                if (action.equals("bg.api.lima.action.MONITOR_ACCIDENT_SERVICE")) {
                    double averageSpeed = 0;
                    double speed = 0;
                    // Both floats default to 0 when the extra is missing. The speed arrives in
                    // metres per second and is converted on the next line.
                    speed = intent.getFloatExtra("Speed", 0);
                    averageSpeed = intent.getFloatExtra("averageSpeed", 0);
                    speed = speedMStoKMH((float) speed);


                    if (accidentDetectionMonitoringFragment != null)
                        accidentDetectionMonitoringFragment.setSpeed(speed);
                    FragmentTransaction transaction = fragmentManager.beginTransaction();
                    // Each speed update hides a visible danger fragment and makes sure the
                    // monitoring fragment is shown, creating and adding it on the first update if
                    // none exists.
                    if (accidentDetectionDangerFragment != null && accidentDetectionDangerFragment.isVisible())
                        transaction.hide(accidentDetectionDangerFragment);

                    if (accidentDetectionMonitoringFragment == null || !accidentDetectionMonitoringFragment.isVisible()) {
                        if (accidentDetectionMonitoringFragment == null) {
                            accidentDetectionMonitoringFragment = new AccidentDetectionMonitoringFragment();
                            transaction.add(R.id.accidentDetectionMonitoringFragment, accidentDetectionMonitoringFragment, "ACCIDENT_DETECTION_MONITORING");
                        } else
                            transaction.show(accidentDetectionMonitoringFragment);
                    }

                    transaction.commit();
                }
            }

        };

        registerReceiver(accidentReceiver, accidentFilter);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {

    }


    /**
     * Converts metres per second to kilometres per hour in float arithmetic, multiplying before
     * dividing; for example 10 m/s becomes 36000, then 36.0 km/h.
     */
    private Double speedMStoKMH(float speed) {

        speed = speed * 3600;
        speed = speed / 1000;
        return (double) speed;
    }

    @Override
    public void onBackPressed() {
        // When monitoring is not running, a single press goes straight home with no confirmation.
        if (!IS_RUNNING) {
            goBackHome(); //make a normal exit
            return;
        }
        if (doubleBackToExitPressedOnce) {
            // On the confirming second press, clears the proximity notification stack held by the
            // Singleton, stops the service and hides monitoring, then returns home.
            Singleton.getInstance().setProximityNotificationStack(null);
            stopAccidentDetection();
            goBackHome();
        } else if (!doubleBackToExitPressedOnce) {
            this.doubleBackToExitPressedOnce = true;
            Toast toast = Toast.makeText(AccidentDetectionActivity.this, getString(R.string.tap_again_to_exit), Toast.LENGTH_SHORT);
            toast.show();
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    doubleBackToExitPressedOnce = false;
                }
            }, 2000);
        }

    }


    private void showNotification() {
        // Posts only when monitoring was running and not stopped by the user, i.e. when the screen
        // is left while still monitoring.
        if (!stoppedOnPurpose && IS_RUNNING) {


            Intent intent = new Intent(this, AccidentDetectionActivity.class);
            intent.putExtra("restart_safe_mode", 1);
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
            stackBuilder.addNextIntent(intent);

            // Request code 0 with FLAG_ONE_SHOT gives a pending intent that can be sent only once;
            // it wraps the relaunch intent carrying the restart extra.
            PendingIntent pendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_ONE_SHOT);

            long when = System.currentTimeMillis();

            if (nfc == null) {
                nfc = new NotificationCompat.Builder(getApplicationContext()).setSmallIcon(R.drawable.ic_launch_ticket)
                        .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.drawable.lima_launcher))
                        .setPriority(Notification.PRIORITY_DEFAULT)
                        .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                        .setOngoing(false).setAutoCancel(true).setContentIntent(pendingIntent);
            }
            String contentTitle = getString(R.string.accident_monitoring_stopped_title);
            nfc.setContentTitle(contentTitle);
            nfc.setContentText(getString(R.string.accident_monitoring_stopped_text));

            nfc.setWhen(when);


            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Posting under the same NOTIFICATION_ID again updates the existing notification, and
            // auto-cancel removes it once it is tapped.
            notificationManager.notify(NOTIFICATION_ID, nfc.build());

        }
    }


}
