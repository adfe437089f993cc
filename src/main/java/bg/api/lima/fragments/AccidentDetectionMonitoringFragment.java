/*
 * Runs the monitoring screen of accident detection: it shows the current speed, whether GPS is on,
 * an ambulance icon whose opacity reflects motion and network, and a stack of proximity
 * notifications about tickets and road objects. Broadcasts caught by a receiver push new
 * notifications onto notificationStack. The top one is displayed until it is hidden, rated or
 * expires, and it then moves to seenList so the same alert is not shown again. A timer task
 * expires old entries every five seconds and hands the redraw to mHandler. The stack, seen list
 * and notification flag are saved to Singleton on pause and destroy and restored in onStart, so
 * onActivityCreated must run first to set the activity, preferences and GPS flag.
 */
package bg.api.lima.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.location.LocationManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import bg.api.lima.MyApplication;
import bg.api.lima.R;
import bg.api.lima.activities.AccidentDetectionActivity;
import bg.api.lima.classes.ProximityNotification;
import bg.api.lima.classes.RoadStatus;
import bg.api.lima.classes.Singleton;
import bg.api.lima.classes.Ticket;
import bg.api.lima.services.AccidentDetectionService;
import bg.api.lima.tasks.AddProximityAlerts;
import bg.api.lima.tasks.ApiCall;
import bg.api.lima.utils.Constants;
import bg.api.lima.utils.Utils;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutionException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles clicks for every button it binds in initViews, routing them through the view id in
 * onClick.
 */
public class AccidentDetectionMonitoringFragment extends Fragment implements View.OnClickListener {
    private static final String ADD_RATING_API_PATH = "/up/tickets/add-rating/ticket_id/";
    /**
     * Static flags, set once in onActivityCreated. GPS_ENABLED is then updated by provider-status
     * broadcasts. They are read by onStart, initViews and setSpeed.
     */
    public static Boolean GPS_ENABLED;
    public static Boolean IS_NETWORK_AVAILABLE;
    /**
     * Lifetime of a notification in milliseconds (60 seconds). With the 5 second timer period, an
     * entry stays on screen between 60 and 65 seconds before the task drops it.
     */
    private static final long NOTIFICATION_TTL = 60000;
    private FragmentActivity accidentDetectionActivity;
    private ImageView ambulanceIcon;
    private TextView currentSpeed;
    private TextView currentSpeedLabel;
    private Uri defaultNotificationUri;
    private Ringtone defaultRingtone;
    private ImageButton dislikeTicket;
    private ViewGroup fragmentContainer;
    private FragmentManager fragmentManager;
    private TextView gpsDisabledTitle;
    private LinearLayout gpsStatusContainer;
    private ImageButton hideNotificationButton;
    private ImageButton likeTicket;
    private Tracker mTracker;
    private LinearLayout monitoringButtonsContainer;
    private LinearLayout monitoringNotificationContainer;
    private TextView notificationCount;
    private TextView notificationRadius;
    private Timer notificationStackTimer;
    private TimerTask notificationStackTimerTask;
    private TextView notificationTitle;
    private boolean proximityAlertNotificationsEnabled;
    private BroadcastReceiver proximityAlertReceiver;
    private Resources res;
    private View rootView;
    private SharedPreferences sharedPreferences;
    private LinearLayout stopAccidentDetection;
    private ImageView toggleRoadStatusNotifications;
    /**
     * Notifications already hidden, rated or expired. An incoming alert equal to one of these is
     * ignored.
     */
    private ArrayList<ProximityNotification> seenList = new ArrayList<>();
    /**
     * Pending notifications. The last element added is the top, which peek returns and the screen
     * displays.
     */
    private Stack<ProximityNotification> notificationStack = new Stack<>();
    /**
     * Set by the stop button and read when the exit animation ends, so navigation home waits for
     * the animation.
     */
    private boolean triggerStopAccidentDetection = false;

    /**
     * Binds to the looper of the thread that creates the fragment. The timer task sends messages
     * here so that view updates leave the timer thread.
     */
    public Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The message content is ignored; any message just redraws the top notification.
            showNextNotification();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept because initViews looks views up through this container rather than rootView, which
        // only works once the inflated layout has been added to it.
        fragmentContainer = container;
        rootView = inflater.inflate(R.layout.accident_detection_monitoring_layout, container, false);
        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Cached so later handlers can fetch drawables, colors and strings without calling
        // getResources again.
        res = getResources();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        accidentDetectionActivity = getActivity();

        // Get tracker.
        MyApplication application = (MyApplication) accidentDetectionActivity.getApplication();
        // The analytics tracker used in onResume to report a screen view.
        mTracker = application.getDefaultTracker();


        // Network availability is sampled only here. setSpeed and initViews use this snapshot,
        // while rateTicket re-checks the network itself.
        IS_NETWORK_AVAILABLE = Utils.isNetworkAvailable(accidentDetectionActivity);
        // The default notification sound is played whenever a new alert is pushed onto the stack.
        // It may be null, and the handlers check for that.
        defaultNotificationUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        defaultRingtone = RingtoneManager.getRingtone(
                accidentDetectionActivity.getApplicationContext(),
                defaultNotificationUri);

        fragmentManager = accidentDetectionActivity.getSupportFragmentManager();

        sharedPreferences = getActivity().getSharedPreferences("LIMA_PREFS", Context.MODE_PRIVATE);

        // Get a flag that indicates if notifications are enabled, from
        // Singleton or from shared preferences
        if (Singleton.getInstance().areProximityAlertNotificationsEnabled() == null) {
            // First resolution in the process: the default is enabled, a stored preference
            // overrides it, and the result is cached in Singleton so later fragments skip the
            // preference read.
            proximityAlertNotificationsEnabled = true;
            if (sharedPreferences.contains("proxmity_notifications_enabled")) {
                // The key is spelled "proxmity_notifications_enabled" and must stay identical at
                // every read and write in this class.
                proximityAlertNotificationsEnabled = sharedPreferences.getBoolean("proxmity_notifications_enabled", true);
            }

            Singleton.getInstance().setProximityAlertNotificationsEnabled(proximityAlertNotificationsEnabled);
        }

        // Read back from Singleton so a value cached by an earlier fragment wins over the
        // preference.
        proximityAlertNotificationsEnabled = Singleton.getInstance().areProximityAlertNotificationsEnabled();

        // Initial GPS state. Later changes arrive only through the provider_status_change extra
        // handled by the receiver.
        GPS_ENABLED = ((LocationManager) accidentDetectionActivity.getSystemService(Context.LOCATION_SERVICE))
                .isProviderEnabled(LocationManager.GPS_PROVIDER);

    }

    @Override
    public void onPause() {

        // Saves the stack so onStart can restore it after the fragment returns.
        Singleton.getInstance().setProximityNotificationStack(notificationStack);

        // Unregisters the receiver registered in onStart or onResume. It is nulled so a second
        // onPause does not unregister it again.
        if (proximityAlertReceiver != null && accidentDetectionActivity != null) {
            accidentDetectionActivity.unregisterReceiver(proximityAlertReceiver);
            proximityAlertReceiver = null;
        }

        // Stopping the timer here means no expiry ticks run, and no handler messages are sent,
        // while the screen is paused.
        if (notificationStackTimerTask != null) {
            notificationStackTimerTask.cancel();
            notificationStackTimerTask = null;
        }
        if (notificationStackTimer != null) {
            notificationStackTimer.cancel();
            notificationStackTimer = null;
        }

        // Persists the flag both in memory and on disk. commit writes the preference
        // synchronously.
        Singleton.getInstance().setProximityAlertNotificationsEnabled(proximityAlertNotificationsEnabled);
        sharedPreferences.edit().putBoolean("proxmity_notifications_enabled", proximityAlertNotificationsEnabled).commit();

        Singleton.getInstance().setProimityNotificationSeenList(seenList);

        super.onPause();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Views must be bound before anything below touches them. All lookups depend on the
        // container set in onCreateView.
        initViews();

        // Replaces the fresh collections with the saved ones, so pending and seen notifications
        // survive fragment recreation.
        if (Singleton.getInstance().getNotificationStack() != null) {
            notificationStack = Singleton.getInstance().getNotificationStack();
        }

        if (Singleton.getInstance().getProimityNotificationSeenList() != null) {
            seenList = Singleton.getInstance().getProimityNotificationSeenList();
        }

        // Only the text is filled here. The notification panel stays hidden until
        // showNextNotification runs in onResume.
        if (notificationStack != null && notificationStack.size() > 0) {
            ProximityNotification notification = notificationStack.peek();
            setNotificationTitleAndRadius(notification.getTitle(), notification.getRadius());

        }

        // When GPS is off, only the GPS status panel shows and the speed reads "--". Otherwise the
        // buttons show and the speed starts at "0".
        if (GPS_ENABLED) {
            monitoringNotificationContainer.setVisibility(View.GONE);
            monitoringButtonsContainer.setVisibility(View.VISIBLE);
            gpsStatusContainer.setVisibility(View.GONE);
            currentSpeed.setText("0");
        } else {
            monitoringNotificationContainer.setVisibility(View.GONE);
            monitoringButtonsContainer.setVisibility(View.GONE);
            gpsStatusContainer.setVisibility(View.VISIBLE);
            currentSpeed.setText("--");
        }

        // Only the off image is applied here; the on state keeps whatever image the view already
        // shows.
        if (!proximityAlertNotificationsEnabled) {
            toggleRoadStatusNotifications.setImageDrawable(res.getDrawable(R.drawable.safe_mode_notifications_off));
        }


        // Enable monitoring proximity alerts
        AddProximityAlerts addProximityAlertsTask = new AddProximityAlerts(accidentDetectionActivity);
        // Started on every onStart.
        addProximityAlertsTask.execute();

        // Registering here makes the receiver non-null, so the onResume that follows skips a
        // second registration.
        registerProximityReceiver();

        // Start countdown
        notificationStackCountdown();
    }

    /**
     * Binds every view used by the fragment and attaches this fragment as the click listener for
     * the stop, toggle, hide, like and dislike controls.
     */
    private void initViews() {
        // Receive clicks on the Stop Accident Detection button
        stopAccidentDetection = (LinearLayout) fragmentContainer.findViewById(R.id.stopAccidentDetection);
        stopAccidentDetection.setOnClickListener(this);

        // Display the current speed to the user
        currentSpeed = (TextView) fragmentContainer.findViewById(R.id.currentSpeed);
        currentSpeedLabel = (TextView) fragmentContainer.findViewById(R.id.currentSpeedLabel);

        toggleRoadStatusNotifications = (ImageView) fragmentContainer.findViewById(R.id.toggleRoadStatusNotifications);
        toggleRoadStatusNotifications.setOnClickListener(this);

        notificationCount = (TextView) fragmentContainer.findViewById(R.id.notificationCount);

        monitoringButtonsContainer = (LinearLayout) fragmentContainer.findViewById(R.id.monitoringButtonsContainer);
        monitoringNotificationContainer = (LinearLayout) fragmentContainer.findViewById(R.id.monitoringNotificationContainer);
        gpsStatusContainer = (LinearLayout) fragmentContainer.findViewById(R.id.gpsStatusContainer);
        gpsDisabledTitle = (TextView) fragmentContainer.findViewById(R.id.gpsStatusTitle);
        notificationTitle = (TextView) fragmentContainer.findViewById(R.id.notificationTitle);
        notificationRadius = (TextView) fragmentContainer.findViewById(R.id.notificationRadius);

        hideNotificationButton = (ImageButton) fragmentContainer.findViewById(R.id.hideNotificationButton);
        hideNotificationButton.setOnClickListener(this);

        likeTicket = (ImageButton) fragmentContainer.findViewById(R.id.likeTicket);
        likeTicket.setOnClickListener(this);
        dislikeTicket = (ImageButton) fragmentContainer.findViewById(R.id.dislikeTicket);
        dislikeTicket.setOnClickListener(this);

        ambulanceIcon = (ImageView) fragmentContainer.findViewById(R.id.ambulanceIcon);
        // The initial opacity depends only on the network snapshot; setSpeed later also takes
        // motion into account.
        if (IS_NETWORK_AVAILABLE) {
            setSolidAmbulanceIcon();
        } else {
            setTransparentAmbulanceIcon();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.toggleRoadStatusNotifications:
                // The flipped value is written to Singleton and to preferences immediately, so it
                // survives even if onPause never runs.
                proximityAlertNotificationsEnabled = !proximityAlertNotificationsEnabled;
                Singleton.getInstance().setProximityAlertNotificationsEnabled(proximityAlertNotificationsEnabled);
                sharedPreferences.edit().putBoolean("proxmity_notifications_enabled", proximityAlertNotificationsEnabled).commit();
                toggleRoadStatusNotifications.setImageDrawable(proximityAlertNotificationsEnabled ?
                        res.getDrawable(R.drawable.safe_mode_notifications_on) :
                        res.getDrawable(R.drawable.safe_mode_notifications_off));
                break;
            case R.id.likeTicket:
                rateTicket(1);
                break;
            case R.id.dislikeTicket:
                rateTicket(-1);
                break;
            case R.id.hideNotificationButton:
                // Hiding with an empty stack still refreshes the view, which switches back to the
                // monitoring buttons.
                if (notificationStack.size() > 0) {
                    ProximityNotification notification = notificationStack.pop();
                    seenList.add(notification);
                }
                showNextNotification();
                break;
            case R.id.stopAccidentDetection:
                // Navigation home happens later, in the exit-animation callback in
                // onCreateAnimation, once the activity has stopped detection.
                triggerStopAccidentDetection = true;
                Singleton.getInstance().setProximityNotificationStack(null);
                ((AccidentDetectionActivity) getActivity()).stopAccidentDetection();
                break;
        }
    }

    /**
     * Redraws from the stack top. If any notification is pending, the notification panel replaces
     * the buttons. If none is pending, the buttons return. The counter is refreshed in both cases.
     */
    private void showNextNotification() {
        if (notificationStack.size() >= 1) {
            ProximityNotification notification = notificationStack.peek();
            // A top entry already in seenList keeps whatever text the panel had rather than
            // showing its own.
            if (!seenList.contains(notification)) {
                setNotificationTitleAndRadius(notification.getTitle(), notification.getRadius());
            }
            if (monitoringNotificationContainer.getVisibility() != View.VISIBLE) {
                monitoringButtonsContainer.setVisibility(View.GONE);
                monitoringNotificationContainer.setVisibility(View.VISIBLE);
            }
            // Road objects cannot be rated, so the like and dislike buttons appear only for ticket
            // notifications.
            if (notification.getType() == ProximityNotification.Type.ROAD_OBJECT) {
                likeTicket.setVisibility(View.GONE);
                dislikeTicket.setVisibility(View.GONE);
            } else {
                likeTicket.setVisibility(View.VISIBLE);
                dislikeTicket.setVisibility(View.VISIBLE);
            }
        } else {
            monitoringNotificationContainer.setVisibility(View.GONE);
            monitoringButtonsContainer.setVisibility(View.VISIBLE);
        }

        // The counter shows the number of pending entries, including the one on screen.
        notificationCount.setText("" + notificationStack.size());
    }

    /**
     * Expects speed values from the caller. Values outside (0, 300] leave the text unchanged, but
     * the ambulance icon is still updated.
     */
    public void setSpeed(double speed) {
        if (currentSpeed != null && speed > 0 && speed <= 300) {
            // Readings below 5 are shown as standing still. For example, 4.2 displays as "0" in
            // green.
            if (speed < 5) {
                speed = 0;
            }
            // The value is rounded up, so 57.3 shows as "58".
            currentSpeed.setText("" + (int) Math.ceil(speed));
            // The threshold compares the value before rounding. 140.5 shows "141" in red, while
            // exactly 140 stays green.
            if (speed > 140.0) {
                currentSpeed.setTextColor(res.getColor(R.color.safe_mode_color_red));
                currentSpeedLabel.setTextColor(res.getColor(R.color.safe_mode_color_red));
            } else {
                currentSpeed.setTextColor(res.getColor(R.color.safemode_color_green));
                currentSpeedLabel.setTextColor(res.getColor(R.color.safemode_color_green));
            }
        }

        // The icon is solid only while the service reports movement and the stored network
        // snapshot was true; otherwise it is faded.
        if (ambulanceIcon != null) {
            if (AccidentDetectionService.IS_MOVING && IS_NETWORK_AVAILABLE) {
                setSolidAmbulanceIcon();
            } else {
                setTransparentAmbulanceIcon();
            }
        }
    }

    /**
     * The alpha is set only when it differs, which avoids an invalidate on every speed update.
     */
    private void setSolidAmbulanceIcon() {
        // On API 16 and up the image alpha (0 to 255) is used. Older versions fall back to the
        // view alpha (0.0 to 1.0).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            if (ambulanceIcon.getImageAlpha() != 255) {
                ambulanceIcon.setImageAlpha(255);
                ambulanceIcon.invalidate();
            }
        } else {
            if (ambulanceIcon.getAlpha() != 1.0f) {
                ambulanceIcon.setAlpha(1.0f);
                ambulanceIcon.invalidate();
            }
        }
    }

    /**
     * Fades the icon to roughly a quarter opacity. The two branches match, since 64 of 255 and
     * 0.25f are about the same.
     */
    private void setTransparentAmbulanceIcon() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // The comparison prevents redundant invalidations when repeated speed updates keep the
            // icon faded.
            if (ambulanceIcon.getImageAlpha() != 64) {
                ambulanceIcon.setImageAlpha(64);
                ambulanceIcon.invalidate();
            }
        } else {
            if (ambulanceIcon.getAlpha() != 0.25f) {
                ambulanceIcon.setAlpha(0.25f);
                ambulanceIcon.invalidate();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Send a screen view.
        mTracker.setScreenName("AccidentDetectionMonitoring");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

        // Shows the notification panel if the restored stack is non-empty, which onStart
        // deliberately left hidden.
        showNextNotification();
        // Registers the receiver again after a pause that was not followed by onStart.
        if (proximityAlertReceiver == null) {
            registerProximityReceiver();
        }
        // Restarts the timer cancelled in onPause. Calling it after onStart is harmless because
        // the method first cancels any running timer.
        notificationStackCountdown();
    }

    /**
     * Registers a receiver for the proximity-alert and accident-service actions and keeps it in
     * proximityAlertReceiver, which onPause and onResume use to decide whether to unregister or
     * register again.
     */
    private void registerProximityReceiver() {
        if (accidentDetectionActivity != null) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("bg.api.lima.action.PROXIMITY_ALERT_BROADCAST");
            intentFilter.addAction("bg.api.lima.action.MONITOR_ACCIDENT_SERVICE");
            proximityAlertReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // The extras are checked independently, so one intent can carry a GPS change
                    // and both kinds of alert at the same time.
                    if (intent.getAction().equals("bg.api.lima.action.PROXIMITY_ALERT_BROADCAST")
                            || intent.getAction().equals("bg.api.lima.action.MONITOR_ACCIDENT_SERVICE")) {
                        // Alert extras count only when equal to 1. If an extra is absent, the
                        // default of 0 skips its handler.
                        if (intent.hasExtra("provider_status_change")) {
                            handleLocationStatusChange(intent);
                        }
                        if (intent.hasExtra("ticket_alert")
                                && (intent.getIntExtra("ticket_alert", 0) == 1)) {
                            handleTicketAlert(intent);
                        }
                        if (intent.hasExtra("road_status_alert")
                                && (intent.getIntExtra("road_status_alert", 0) == 1)) {
                            handleRoadStatusAlert(intent);
                        }
                    }
                }
            };
            accidentDetectionActivity.registerReceiver(proximityAlertReceiver, intentFilter);
        }
    }

    /**
     * A provider_gps_status of 1 means GPS is on; any other value means it is off. An intent
     * without the extra changes nothing.
     */
    private void handleLocationStatusChange(Intent intent) {
        // When GPS turns on, showNextNotification decides whether the notification panel or the
        // buttons return. When it turns off, both give way to the GPS panel.
        if (intent.hasExtra("provider_gps_status")) {
            if (intent.getIntExtra("provider_gps_status", 0) == 1) {
                GPS_ENABLED = true;
                gpsStatusContainer.setVisibility(View.GONE);
                showNextNotification();
                if (currentSpeed != null) {
                    currentSpeed.setText("0");
                }
            } else {
                GPS_ENABLED = false;
                monitoringNotificationContainer.setVisibility(View.GONE);
                monitoringButtonsContainer.setVisibility(View.GONE);
                gpsStatusContainer.setVisibility(View.VISIBLE);
                if (currentSpeed != null) {
                    currentSpeed.setText("--");
                }
            }
        }
    }

    /**
     * Builds a road-object notification from the intent extras and pushes it only if it is new.
     * Nothing happens unless Singleton already holds a non-empty road status list.
     */
    private void handleRoadStatusAlert(Intent intent) {
        if (intent.hasExtra("object_id")) {
            ArrayList<RoadStatus> roadStatusArrayList = Singleton.getInstance().getRoadsStatusList();
            // Missing extras fall back to id 0 and empty title and radius strings.
            if (roadStatusArrayList != null && roadStatusArrayList.size() > 0) {

                int road_status_id = intent.getIntExtra("object_id", 0);
                String notificationTitleString = "";
                if (intent.hasExtra("notification_title")) {
                    notificationTitleString = intent.getStringExtra("notification_title");
                }
                String notificationRadiusString = "";
                if (intent.hasExtra("notification_radius")) {
                    // The radius gets the localized meters word appended, so a radius of "150"
                    // becomes "150" followed by a space and that word.
                    notificationRadiusString = intent.getStringExtra("notification_radius") + " " + res.getString(R.string.meters);
                }

                // The current time is stamped on the notification, and the timer task measures
                // NOTIFICATION_TTL from it.
                ProximityNotification notification = new ProximityNotification(notificationTitleString, road_status_id,
                        ProximityNotification.Type.ROAD_OBJECT, System.currentTimeMillis(), notificationRadiusString);

                // Duplicates are detected through contains, so an alert repeated while pending, or
                // after being hidden, rated or expired, neither re-queues nor plays the sound.
                if (!seenList.contains(notification) && !notificationStack.contains(notification)) {
                    monitoringButtonsContainer.setVisibility(View.GONE);
                    likeTicket.setVisibility(View.GONE);
                    dislikeTicket.setVisibility(View.GONE);
                    monitoringNotificationContainer.setVisibility(View.VISIBLE);
                    // add appends to the end of the Stack, which is the same position push uses
                    // and peek reads, so the new alert becomes the displayed top.
                    notificationStack.add(notification);
                    setNotificationTitleAndRadius(notification.getTitle(), notification.getRadius());
                    // Play a sound if new notification arrives
                    if (defaultRingtone != null) {
                        defaultRingtone.play();
                    }
                }
            }
        }
    }

    /**
     * Saves state again so it is current even when the fragment is destroyed.
     */
    @Override
    public void onDestroy() {

        Singleton.getInstance().setProximityNotificationStack(notificationStack);
        Singleton.getInstance().setProimityNotificationSeenList(seenList);

        super.onDestroy();
    }

    /**
     * Builds a ticket notification from the intent extras and pushes it only if it is new, in the
     * same way as handleRoadStatusAlert.
     */
    private void handleTicketAlert(Intent intent) {
        if (intent.hasExtra("ticket_id")) {
            ArrayList<Ticket> tickets = Singleton.getInstance().getPublicTickets();
            // Ticket alerts are processed only while Singleton holds a non-empty public ticket
            // list.
            if (tickets != null && tickets.size() > 0) {

                int ticket_id = intent.getIntExtra("ticket_id", 0);
                String notificationTitleString = "";
                if (intent.hasExtra("notification_title")) {
                    notificationTitleString = intent.getStringExtra("notification_title");
                }
                String notificationRadiusString = "";
                if (intent.hasExtra("notification_radius")) {
                    notificationRadiusString = intent.getStringExtra("notification_radius") + " " + res.getString(R.string.meters);
                }
                ProximityNotification notification = new ProximityNotification(notificationTitleString, ticket_id,
                        ProximityNotification.Type.TICKET_OBJECT, System.currentTimeMillis(), notificationRadiusString);

                // Unlike road objects, ticket notifications show the like and dislike buttons so
                // the user can rate them.
                if (!seenList.contains(notification) && !notificationStack.contains(notification)) {
                    monitoringButtonsContainer.setVisibility(View.GONE);
                    likeTicket.setVisibility(View.VISIBLE);
                    dislikeTicket.setVisibility(View.VISIBLE);
                    monitoringNotificationContainer.setVisibility(View.VISIBLE);
                    notificationStack.add(notification);
                    setNotificationTitleAndRadius(notification.getTitle(), notification.getRadius());
                    // Play a sound if new notification arrives
                    if (defaultRingtone != null) {
                        defaultRingtone.play();
                    }
                }
            }
        }
    }

    /**
     * The null checks let this run before initViews has bound the views. The counter reflects the
     * stack at call time, and callers push before calling so the new entry is counted.
     */
    private void setNotificationTitleAndRadius(String notificationTitleString, String notificationRadiusString) {
        if (notificationTitle != null) {
            notificationTitle.setText(notificationTitleString);
        }
        if (notificationRadius != null) {
            notificationRadius.setText(notificationRadiusString);
        }
        if (notificationCount != null) {
            notificationCount.setText("" + notificationStack.size());
        }
    }

    /**
     * Cancels any previous timer and task before creating new ones, so at most one expiry timer
     * runs no matter how often onStart and onResume call this.
     */
    public void notificationStackCountdown() {
        if (notificationStackTimer != null) {
            notificationStackTimer.cancel();
            notificationStackTimer = null;
        }
        if (notificationStackTimerTask != null) {
            notificationStackTimerTask.cancel();
            notificationStackTimerTask = null;
        }

        notificationStackTimerTask = new NotificationTimerTask();
        notificationStackTimer = new Timer("notificationStackTimer");
        // The first tick runs at once, then every 5000 ms, on the Timer's own background thread.
        notificationStackTimer.schedule(notificationStackTimerTask, 0, 5000);
    }

    /**
     * Rates the displayed notification: value is 1 for like and -1 for dislike, sent as the
     * strings "1" and "-1".
     */
    public void rateTicket(int value) {
        if (accidentDetectionActivity != null) {
            // Without a network, only a toast is shown and the stack is left untouched.
            boolean isNetworkAvailable = Utils.isNetworkAvailable(accidentDetectionActivity);
            if (isNetworkAvailable) {
                ProximityNotification notification = notificationStack.peek();
                // The entry is marked seen before the request, so it will not be shown again even
                // if the call fails.
                seenList.add(notification);
                // Only ticket notifications are sent and popped. A road-object top is marked seen
                // but stays on the stack.
                if (notification.getType() == ProximityNotification.Type.TICKET_OBJECT) {
                    // ApiCall takes three maps: the base API address, the path with the ticket id
                    // appended, and the form data holding the rating and the user's auth token.
                    Map<String, String> api_url = new HashMap<>();
                    api_url.put("api_url", Constants.LIMA_ORION_API);
                    Map<String, String> url = new HashMap<>();
                    url.put("url", ADD_RATING_API_PATH + notification.getId());
                    Map<String, String> data = new HashMap<>();
                    data.put("value", "" + value);
                    data.put("user_token", Singleton.getInstance().getUser().getAuth_token());

                    try {
                        // get() blocks this thread until ApiCall has produced its result.
                        JSONObject resultJSON = new ApiCall().execute(url, data, api_url).get();

                        if (resultJSON != null) {
                            JSONObject response = resultJSON.getJSONObject("response");
                            JSONObject errors = resultJSON.getJSONObject("errors");

                            Utils.toastJSONErrors(accidentDetectionActivity, errors);

                            // An empty errors object means success. The matching public ticket
                            // then takes the new positive and negative counts from the response,
                            // so other screens see the updated rating.
                            if (errors.length() == 0) {
                                Toast.makeText(accidentDetectionActivity, getString(R.string.ticket_rate_success), Toast.LENGTH_SHORT).show();
                                if (Singleton.getInstance().getPublicTickets() != null) {
                                    for (Ticket ticket : Singleton.getInstance().getPublicTickets()) {
                                        // Ids are compared with ==, which the code relies on as a
                                        // primitive comparison.
                                        if (ticket.getId() == notification.getId()) {
                                            ticket.setRating_positive(response.getInt("rating_positive"));
                                            ticket.setRating_negative(response.getInt("rating_negative"));
                                        }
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

                    // The rated entry is popped whether the call succeeded, returned errors or
                    // threw.
                    if (notificationStack.size() > 0) {
                        notificationStack.pop();
                    }
                    showNextNotification();
                }
            } else {
                Utils.toastNetworkRequired(accidentDetectionActivity);
            }
        }
    }

    /**
     * Attaches a listener to every transition animation so that, after the stop button, the
     * activity navigates home only once the exit animation has finished.
     */
    @Override
    public Animation onCreateAnimation(int transit, boolean enter,
                                       int nextAnim) {
        // Loads the animation resource the fragment transaction supplies in nextAnim.
        Animation anim = AnimationUtils.loadAnimation(getActivity(), nextAnim);

        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The flag is false for ordinary transitions, so they leave navigation alone.
                if (triggerStopAccidentDetection) {
                    ((AccidentDetectionActivity) getActivity()).goBackHome();
                }
            }
        });

        return anim;
    }

    // Periodically drops notifications older than NOTIFICATION_TTL and refreshes the view
    private final class NotificationTimerTask extends TimerTask {
        @Override
        public void run() {
            // Builds the removal list first so the stack itself is never modified while being
            // iterated.
            boolean changeDetected = false;
            long now = System.currentTimeMillis();
            // Iterates a copy of the stack so that removals made afterward cannot disturb the
            // loop.
            ArrayList<ProximityNotification> proximityNotificationArrayList = new ArrayList<>(
                    notificationStack);
            ArrayList<ProximityNotification> proximityNotificationsToRemove = new ArrayList<>();
            for (ProximityNotification notification : proximityNotificationArrayList) {
                if (now - notification.getTimestamp() > NOTIFICATION_TTL) {
                    proximityNotificationsToRemove.add(notification);
                    // Expired entries also go to seenList, so the same alert broadcast again later
                    // is not re-queued. For example, an entry stamped at t is dropped at the first
                    // tick after t + 60000.
                    seenList.add(notification);
                    changeDetected = true;
                }
            }

            if (changeDetected) {
                for (ProximityNotification notification : proximityNotificationsToRemove) {
                    notificationStack.remove(notification);
                }
                // The redraw is posted only when something expired, so ticks with no change send
                // no message.
                mHandler.obtainMessage(1).sendToTarget();
            }
        }
    }
}
