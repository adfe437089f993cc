/*
 * Drives the app's emergency features under Robolectric against a backend running in the same JVM
 * (LimaServer, Hydra, Chat). The tests check started intents, dialogs, toasts, notifications, view
 * state and the records the server keeps. Shared helpers build each starting point: reportScreen,
 * ambulanceScreen and chatScreen log in and navigate from Home, while safeMode, detectionService,
 * drive and impact feed the monitoring service GPS fixes and accelerometer events. Time moves by
 * idling the main looper, and until(...) waits on conditions that other threads settle. Static
 * flags and Hydra's delays are reset before each test and restored after it, and fix times keep
 * rising across tests.
 */
package bg.api.lima;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.github.nkzawa.emitter.Emitter;
import com.google.android.gms.maps.model.LatLng;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import backend.Chat;
import backend.Hydra;
import backend.LimaServer;
import bg.api.lima.activities.AccidentActivity;
import bg.api.lima.activities.AccidentDetectionActivity;
import bg.api.lima.activities.CallAmbulance;
import bg.api.lima.activities.DeafModeChatActivity;
import bg.api.lima.activities.Home;
import bg.api.lima.activities.Loading;
import bg.api.lima.activities.SubmitHelp;
import bg.api.lima.activities.Tickets;
import bg.api.lima.classes.ChatMessage;
import bg.api.lima.classes.MapPosition;
import bg.api.lima.classes.ProximityNotification;
import bg.api.lima.classes.Singleton;
import bg.api.lima.fragments.AccidentCallOperatorFragment;
import bg.api.lima.fragments.AccidentChatFragment;
import bg.api.lima.services.AccidentDetectionService;
import bg.api.lima.services.ProximityAlertNotificationIntentService;
import bg.api.lima.services.UpdateContent;
import bg.api.lima.utils.UserUtils;


import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Emergency jobs: accident report, ambulance, operator chat, safe mode, detection, proximity alerts, consultation. */
public class EmergencyTest extends AppTest {

    /**
     * Phone number passed to loggedIn by every test that logs in here.
     */
    private static final String PHONE = "0888123456";
    /** Fix times, rising across tests (the service keeps its last fix in a static field). */
    private static long fixNanos = 1_000_000_000_000L;

    /**
     * Runs after AppTest's own reset, through super, so the static flags below are cleared on a
     * fresh process. These statics outlive a test in the same JVM. A running flag left true by an
     * earlier test could change which screen a later launch opens.
     */
    @Before
    @Override
    public void freshProcess() throws Exception {
        super.freshProcess();
        AccidentDetectionActivity.IS_RUNNING = false;
        AccidentDetectionService.IS_RUNNING = false;
        AccidentDetectionService.IS_ACCIDENT_ACTIVITY_RUNNING = false;
        // Zero delays let the server accept and dispatch at once, so most tests need not wait
        // through Hydra's timers. callAnAmbulance sets its own values.
        Hydra.ACCEPT_DELAY_MS = 0;
        Hydra.DISPATCH_DELAY_MS = 0;
    }

    /**
     * Puts Hydra's statics back to 5000 ms and no forced error, so a delay or error set by one
     * test does not leak into later tests or other classes.
     */
    @After
    public void serverDefaults() {
        Hydra.ACCEPT_DELAY_MS = 5000;
        Hydra.DISPATCH_DELAY_MS = 5000;
        Hydra.REQUEST_ERROR = null;
    }

    // 1. Report an accident: help screen → map position → phone call or ambulance; the map's sheet in deaf mode → chat.
    @Test
    public void reportAnAccident() throws Exception {
        // Opens the report form over the map at 42.70, 23.33. Without deaf mode, the left help
        // label offers a call to the operator.
        Tickets tickets = reportScreen(42.70, 23.33);
        assertEquals(tickets.getString(R.string.label_call_operator), ((TextView) tickets.findViewById(R.id.helpLeft)).getText().toString());
        // callApi must start an ACTION_CALL intent to the fixed tel: number, with no dialog in
        // between.
        tickets.findViewById(R.id.callApi).performClick();
        Intent call = shadowOf(tickets).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:+35900000000", call.getDataString());

        // callAmbulance opens CallAmbulance and stores the current ticket in the Singleton with
        // the map fix's latitude. It finishes the Tickets screen, so back does not return to the
        // form.
        tickets.findViewById(R.id.callAmbulance).performClick();
        assertEquals(CallAmbulance.class.getName(), shadowOf(tickets).getNextStartedActivity().getComponent().getClassName());
        assertEquals(42.70, Singleton.getInstance().getCurrentTicket().getPoint_lat(), 1e-9);
        assertTrue(tickets.isFinishing());

        // The deaf-mode preference is committed before launch, so the next Home reads it.
        prefs().edit().putBoolean("deaf_mode_enabled", true).commit();
        Activity home = launch();
        home.findViewById(R.id.viewMap).performClick();
        Tickets map = (Tickets) follow(home);
        // A fix at 42.65, 23.38 with speed 0 gives the map a position before the signal sheet is
        // opened.
        map(map).changeMyLocation(fix(42.65, 23.38, 0));
        map.findViewById(R.id.submitSignal).performClick();
        idle();
        // Clicks the view tagged with Integer 0 in the window, which findViewWithTag matches by
        // equals. In deaf mode, the sheet's label then offers a direct chat, and callApiContainer
        // opens DeafModeChatActivity instead of placing a call.
        map.getWindow().getDecorView().findViewWithTag(0).performClick();
        idle();
        assertEquals(map.getString(R.string.chat_directly_with), ((TextView) map.findViewById(R.id.helpLeft)).getText().toString());
        map.findViewById(R.id.callApiContainer).performClick();
        assertEquals(DeafModeChatActivity.class.getName(), shadowOf(map).getNextStartedActivity().getComponent().getClassName());
    }

    // 2. Call an ambulance: request, waiting, accepted, countdown from the server's arrival time; cancel.
    @Test
    public void callAnAmbulance() throws Exception {
        // Non-zero delays spread the steps out, so each check mark can be seen arriving in order:
        // sent at once, confirmed after acceptance, dispatched later.
        Hydra.ACCEPT_DELAY_MS = 1000;
        Hydra.DISPATCH_DELAY_MS = 5000;
        ActivityController<CallAmbulance> c = ambulanceScreen(42.15, 24.75);
        final CallAmbulance screen = c.get();
        final LimaServer.Ambulance a = lastAmbulance();
        assertEquals(42.15, a.lat, 1e-9);
        assertTrue(checked(screen, R.id.ticketSent));
        assertFalse(checked(screen, R.id.ticketConfirmed));
        until(() -> checked(screen, R.id.ticketConfirmed));
        assertFalse(checked(screen, R.id.ambulanceSent));
        until(() -> screen.findViewById(R.id.timerText) != null);
        assertTrue(checked(screen, R.id.ambulanceSent));
        // The first timer value must lie within the 5 seconds below travelSeconds. For example,
        // with travelSeconds 600, any shown value from 596 to 600 passes. The next until then
        // proves the timer counts down.
        final int shown = seconds(screen);
        assertTrue(shown + " of " + a.travelSeconds, shown <= a.travelSeconds && shown > a.travelSeconds - 5);
        until(() -> seconds(screen) < shown);

        // Cancelling marks the server's ambulance as cancelled by the user and clears the
        // Singleton's ambulance. It then returns to Tickets with trigger_ambulance_accident set,
        // so the map reopens its report.
        screen.findViewById(R.id.cancelAmbulance).performClick();
        // The server's records are read under the LimaServer class lock, the same lock the
        // lastAmbulance and profile helpers take.
        synchronized (LimaServer.class) {
            assertTrue(a.canceledByUser);
        }
        Intent back = shadowOf(screen).getNextStartedActivity();
        assertEquals(Tickets.class.getName(), back.getComponent().getClassName());
        assertTrue(back.getBooleanExtra("trigger_ambulance_accident", false));
        assertNull(Singleton.getInstance().getAmbulance());
        c.pause().stop().destroy();
    }

    // 2. The operator declines a request out of range: the dialog, then back to the map.
    @Test
    public void operatorRefusalShowsItsDialog() throws Exception {
        // The request is made at 47.01, 28.86, a position the operator declines as out of range.
        ActivityController<CallAmbulance> c = ambulanceScreen(47.01, 28.86);
        final CallAmbulance screen = c.get();
        // Waits for the dialog, since the decline arrives asynchronously.
        until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        String message = shadowOf(dialog).getMessage().toString();
        // The message is the ambulance_declined text followed by the server's canceledReason, and
        // the server records the cancel as coming from the operator.
        assertTrue(message, message.startsWith(screen.getString(R.string.ambulance_declined)));
        synchronized (LimaServer.class) {
            assertTrue(message, message.endsWith(lastAmbulance().canceledReason));
            assertTrue(lastAmbulance().canceledByOperator);
        }
        // Only the positive button leads back to the map and finishes CallAmbulance.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Tickets.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
        c.pause().stop().destroy();
    }

    // 2. A refused request: its error is shown, the map's report opens again, and the next try requests anew.
    @Test
    public void failedRequestReturnsToTheMap() throws Exception {
        // A non-null REQUEST_ERROR makes the request fail, and the toast must show that exact
        // text.
        Hydra.REQUEST_ERROR = "Няма връзка с диспечерския център.";
        ActivityController<CallAmbulance> c = ambulanceScreen(42.16, 24.76);
        idle();
        assertEquals(Hydra.REQUEST_ERROR, ShadowToast.getTextOfLatestToast());
        // A failed request returns to Tickets with the same trigger extra as a user cancel,
        // finishes CallAmbulance and leaves no ambulance in the Singleton.
        Intent back = shadowOf(c.get()).getNextStartedActivity();
        assertEquals(Tickets.class.getName(), back.getComponent().getClassName());
        assertTrue(back.getBooleanExtra("trigger_ambulance_accident", false));
        assertTrue(c.get().isFinishing());
        c.pause().stop().destroy();
        assertNull(Singleton.getInstance().getAmbulance());

        // Clearing the error and opening CallAmbulance again, this time without an intent, must
        // send a new request. That request still carries latitude 42.16, the position of the
        // earlier report.
        Hydra.REQUEST_ERROR = null;
        c = Robolectric.buildActivity(CallAmbulance.class).setup();
        assertTrue(checked(c.get(), R.id.ticketSent));
        assertEquals(42.16, lastAmbulance().lat, 1e-9);
        c.pause().stop().destroy();
    }

    // 2. The countdown stops at zero when the server's time runs out between two syncs.
    @Test
    public void ambulanceCountdownStopsAtZero() throws Exception {
        ActivityController<CallAmbulance> c = ambulanceScreen(42.14, 24.74);
        final CallAmbulance screen = c.get();
        // travelSeconds is set to 3 before the timer appears, so the screen picks up the short
        // time when it syncs with the server.
        synchronized (LimaServer.class) {
            lastAmbulance().travelSeconds = 3;
        }
        until(() -> screen.findViewById(R.id.timerText) != null);
        // Advances wall-clock time and looper time together in 25 ms steps for about 6 s, twice
        // the 3 s travel time. The countdown depends on both clocks.
        for (long end = System.currentTimeMillis() + 6000; System.currentTimeMillis() < end; Thread.sleep(25)) {
            idleFor(25);
        }
        // The timer must stop at "00:00:00" and never show a negative value.
        assertEquals("00:00:00", ((TextView) screen.findViewById(R.id.timerText)).getText().toString());
        c.pause().stop().destroy();
    }

    // 3. Chat with the operator: join, a sent message comes back, operator replies, history on rejoining; blank not sent.
    @Test
    public void chatWithTheOperator() throws Exception {
        // Deaf mode makes callApi open the chat screen rather than dial, so the started intent can
        // be handed to the chat activity.
        prefs().edit().putBoolean("deaf_mode_enabled", true).commit();
        Tickets tickets = reportScreen(42.69, 23.32);
        tickets.findViewById(R.id.callApi).performClick();
        Intent chat = shadowOf(tickets).getNextStartedActivity();
        ActivityController<DeafModeChatActivity> c = Robolectric.buildActivity(DeafModeChatActivity.class, chat).setup();
        final DeafModeChatActivity screen = c.get();
        // The chat room key is the value UserUtils.getMD5EncryptedToken() returns. The server
        // stores the joining user's profile under that key.
        final String room = UserUtils.getMD5EncryptedToken();
        until(() -> profile(room) != null);
        assertEquals("Ivan Petrov", profile(room).get("name"));

        EditText text = (EditText) screen.findViewById(R.id.chatText);
        // A whitespace-only message is not sent, and the field keeps its text. A real message
        // clears the field and comes back as a right-side item, with isLeft false.
        text.setText("   ");
        screen.findViewById(R.id.buttonSend).performClick();
        assertEquals("   ", text.getText().toString());
        text.setText("Катастрофа на кръстовището");
        screen.findViewById(R.id.buttonSend).performClick();
        assertEquals("", text.getText().toString());
        until(() -> messages(screen) == 1);
        ChatMessage own = (ChatMessage) list(screen).getAdapter().getItem(0);
        assertEquals("Катастрофа на кръстовището", own.getText());
        assertFalse(own.isLeft());
        // The server's room must hold exactly this one message.
        synchronized (LimaServer.class) {
            assertEquals(1, Chat.rooms.get(room).size());
        }
        // A message injected on the server side reaches the open screen as a second item.
        Chat.say(room, "Мария", "диспечер", "112", "Линейката тръгна");
        until(() -> messages(screen) == 2);

        // Pausing and resuming rejoins the room. The list must then hold the 2 messages from
        // history, not 4, with the operator's message on the left.
        c.pause();
        c.resume();
        until(() -> messages(screen) == 2);
        ChatMessage operator = (ChatMessage) list(screen).getAdapter().getItem(1);
        assertEquals("Линейката тръгна", operator.getText());
        assertTrue(operator.isLeft());
        c.pause().stop().destroy();
    }

    // 3. Without a map position the chat still joins its room.
    @Test
    public void chatJoinsWithoutAMapPosition() throws Exception {
        // Only logs in and launches Home, so no map position is set, as the next assert confirms.
        // Joining must not depend on one.
        loggedIn(PHONE);
        launch();
        final String room = UserUtils.getMD5EncryptedToken();
        assertNull(Singleton.getInstance().getMapPosition());
        ActivityController<DeafModeChatActivity> c = Robolectric.buildActivity(DeafModeChatActivity.class).setup();
        until(() -> profile(room) != null);
        c.pause().stop().destroy();
    }

    // 3. Operator messages without a user id show on the operator's side, live and in the history.
    @Test
    public void operatorMessagesWithoutAUserId() throws Exception {
        // chatScreen sets a map position before building the chat screen.
        ActivityController<DeafModeChatActivity> c = chatScreen();
        final DeafModeChatActivity screen = c.get();
        final String room = UserUtils.getMD5EncryptedToken();
        until(() -> profile(room) != null);
        // A message with name, text and timestamp but no user id key.
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("name", "Мария");
        m.put("text", "Кажете адреса");
        m.put("timestamp", 1);
        // Reads the private onNewMessage listener from the fragment tagged accident_chat_fragment
        // by reflection. It calls the listener directly on the test thread, and the count is
        // checked right after with no idle, so the listener must add to the list synchronously.
        Field live = AccidentChatFragment.class.getDeclaredField("onNewMessage");
        live.setAccessible(true);
        ((Emitter.Listener) live.get(screen.getSupportFragmentManager().findFragmentByTag("accident_chat_fragment")))
                .call(new JSONObject(m));
        assertEquals(1, messages(screen));
        assertTrue(((ChatMessage) list(screen).getAdapter().getItem(0)).isLeft());

        // Replaces the room's history with the same id-less message. After rejoining, the history
        // path must also place it on the operator's side.
        synchronized (LimaServer.class) {
            Chat.rooms.put(room, new ArrayList<>(Collections.singletonList(m)));
        }
        c.pause();
        c.resume();
        until(() -> messages(screen) == 1);
        assertTrue(((ChatMessage) list(screen).getAdapter().getItem(0)).isLeft());
        c.pause().stop().destroy();
    }

    // 3. A rotated chat screen keeps its one chat.
    @Test
    public void rotatedChatKeepsOneChat() throws Exception {
        ActivityController<DeafModeChatActivity> c = chatScreen();
        // After recreating the activity, the fragment container must hold exactly one child, so
        // the restored chat fragment is not added a second time.
        c.recreate();
        assertEquals(1, ((ViewGroup) c.get().findViewById(R.id.accidentChatFragment)).getChildCount());
        c.pause().stop().destroy();
    }

    // 1. The operator call's countdown: none while the screen is left, one call once it is back.
    @Test
    public void operatorCallCountdownWaitsWhileLeft() throws Exception {
        // Hosts AccidentCallOperatorFragment in a bare FragmentActivity, so only the fragment's
        // own countdown can start activities.
        ActivityController<FragmentActivity> c = Robolectric.buildActivity(FragmentActivity.class).setup();
        c.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, new AccidentCallOperatorFragment()).commit();
        idleFor(1000);
        // After 1 s on screen, a 5 s pause must start nothing. Resuming for 5 s then starts
        // exactly one ACTION_CALL, and the following null check shows no second call.
        c.pause();
        idleFor(5000);
        assertNull(shadowOf(c.get()).getNextStartedActivity());
        c.resume();
        idleFor(5000);
        assertEquals(Intent.ACTION_CALL, shadowOf(c.get()).getNextStartedActivity().getAction());
        assertNull(shadowOf(c.get()).getNextStartedActivity());
        c.pause().stop().destroy();
    }

    // 4. Safe mode: start starts the service; fixes move the speed shown and go to the CSV log; stop stops it.
    @Test
    public void accidentDetectionMonitoring() throws Exception {
        AccidentDetectionActivity screen = safeMode();
        ServiceController<AccidentDetectionService> service = detectionService();
        Sensor accelerometer = accelerometer();
        // Ten fixes at 15 m/s: 15 × 3.6 gives the "54" km/h shown.
        drive(10, 42.60, 23.30, 15);
        assertEquals("54", ((TextView) screen.findViewById(R.id.currentSpeed)).getText().toString());
        // One accelerometer reading of 0.5, 0.2, 9.8 goes to the sensor listeners. The following
        // fix at 20 m/s shows 72 km/h (20 × 3.6).
        shadowOf(sensors()).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[]{0.5f, 0.2f, 9.8f}).setTimestamp(1).build());
        drive(1, 42.61, 23.30, 20);
        assertEquals("72", ((TextView) screen.findViewById(R.id.currentSpeed)).getText().toString());
        // The CSV log under the external files dir must hold the reading formatted with six
        // decimals and the last fix's latitude. drive(1, 42.61, …) logs 42.61 + 0.0002 = 42.6102,
        // which contains ";42.610".
        String log = new String(Files.readAllBytes(new File(app.getExternalFilesDir(null), "log/lima_data.csv").toPath()));
        assertTrue(log, log.contains(";0.500000;0.200000;9.800000;") && log.contains(";42.610"));

        // Stopping must stop the detection service through the app context.
        screen.findViewById(R.id.stopAccidentDetection).performClick();
        Intent stopped = shadowOf(app).getNextStoppedService();
        assertEquals(AccidentDetectionService.class.getName(), stopped.getComponent().getClassName());
        service.destroy();
    }

    // 4. The "monitoring stopped" notification: only when monitoring was running and left without stopping.
    @Test
    public void stoppedNotificationOnlyAfterMonitoring() throws Exception {
        loggedIn(PHONE);
        Activity home = launch();
        home.findViewById(R.id.safeMode).performClick();
        Intent open = shadowOf(home).getNextStartedActivity();
        ActivityController<AccidentDetectionActivity> c = Robolectric.buildActivity(AccidentDetectionActivity.class, open).setup();
        idleFor(1000);
        // Leaving with back before monitoring starts must post no notification.
        c.get().onBackPressed();
        c.pause().stop().destroy();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(0, shadowOf(nm).size());

        // The same intent opens the screen again. Once monitoring starts, a pause without stop
        // posts exactly one notification. Its PendingIntent carries restart_safe_mode set to 1.
        c = Robolectric.buildActivity(AccidentDetectionActivity.class, open).setup();
        idleFor(1000);
        c.get().findViewById(R.id.startAccidentDetection).performClick();
        idle();
        c.pause();
        assertEquals(1, shadowOf(nm).size());
        Intent restart = shadowOf(shadowOf(nm).getAllNotifications().get(0).contentIntent).getSavedIntent();
        assertEquals(1, restart.getIntExtra("restart_safe_mode", 0));
        c.stop().destroy();
    }

    // 4. After a pause without a stop, the monitoring screen still hears the GPS status.
    @Test
    public void monitoringHearsGpsAfterAPause() throws Exception {
        loggedIn(PHONE);
        Activity home = launch();
        home.findViewById(R.id.safeMode).performClick();
        ActivityController<AccidentDetectionActivity> c = Robolectric.buildActivity(AccidentDetectionActivity.class,
                shadowOf(home).getNextStartedActivity()).setup();
        idleFor(1000);
        c.get().findViewById(R.id.startAccidentDetection).performClick();
        idle();
        // Pauses and resumes while monitoring runs. The GPS status broadcast must still reach the
        // screen afterwards.
        c.pause().resume();
        idle();
        // provider_gps_status 0 shows the GPS status container, and 1 hides it. Both values are
        // checked in turn.
        for (int gps = 0; gps <= 1; gps++) {
            app.sendBroadcast(new Intent("bg.api.lima.action.PROXIMITY_ALERT_BROADCAST")
                    .putExtra("provider_status_change", 1).putExtra("provider_gps_status", gps));
            idle();
            assertEquals(gps == 0 ? View.VISIBLE : View.GONE, c.get().findViewById(R.id.gpsStatusContainer).getVisibility());
        }
        c.pause().stop().destroy();
    }

    // 5. Accident detected: impact while moving, full stop, 45 s → receiver → Loading → alarm → countdown → ambulance.
    @Test
    public void accidentDetected() throws Exception {
        // Gives every media source a default MediaInfo, so any MediaPlayer these screens create
        // can take its data source under the shadow player.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        safeMode();
        ServiceController<AccidentDetectionService> service = detectionService();
        Sensor accelerometer = accelerometer();
        // Six fixes at 20 m/s count as moving before the impact.
        drive(6, 42.50, 23.20, 20);
        impactAndStop(accelerometer, 42.5012);
        // After the stop, 45 s of looper time must pass before the receiver path starts Loading
        // with trigger_accident set to 1 and sets IS_ACCIDENT_ACTIVITY_RUNNING.
        idleFor(45000);
        assertTrue(AccidentDetectionService.IS_ACCIDENT_ACTIVITY_RUNNING);
        Intent launcher = shadowOf(app).getNextStartedActivity();
        assertEquals(1, launcher.getIntExtra("trigger_accident", 0));
        assertEquals(Loading.class.getName(), launcher.getComponent().getClassName());
        // Loading, started with that intent, forwards straight to AccidentActivity.
        Loading loading = Robolectric.buildActivity(Loading.class, launcher).setup().get();
        Intent alarm = shadowOf(loading).getNextStartedActivity();
        assertEquals(AccidentActivity.class.getName(), alarm.getComponent().getClassName());
        ActivityController<AccidentActivity> c = Robolectric.buildActivity(AccidentActivity.class, alarm).setup();
        // Nothing starts at 14 s, and CallAmbulance starts by 15 s. The ticket it stores has the
        // stop latitude 42.5012.
        idleFor(14000);
        assertNull(shadowOf(c.get()).getNextStartedActivity());
        idleFor(1000);
        Intent call = shadowOf(c.get()).getNextStartedActivity();
        assertEquals(CallAmbulance.class.getName(), call.getComponent().getClassName());
        assertEquals(42.5012, Singleton.getInstance().getCurrentTicket().getPoint_lat(), 1e-9);
        c.pause().stop().destroy();
        service.destroy();
        // Once the flow ends and the service is destroyed, a fresh launch lands on Home again.
        assertTrue(launch() instanceof Home);
    }

    // 5. "No" on the alarm screen returns home and cancels the countdown; driving on after an impact raises no alarm.
    @Test
    public void noAlarmWithoutStopAndNoReturnsHome() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        safeMode();
        ServiceController<AccidentDetectionService> service = detectionService();
        Sensor accelerometer = accelerometer();
        drive(6, 42.40, 23.20, 20);
        // An impact followed by five more fixes at 20 m/s is not a stop, so 45 s later no activity
        // has been started.
        impact(accelerometer);
        drive(5, 42.41, 23.20, 20);
        idleFor(45000);
        assertNull(shadowOf(app).getNextStartedActivity());
        service.destroy();

        // Built without an intent, the alarm screen still runs its countdown. "No" must start
        // Home, and after 16 s, past the 15 s mark, nothing else starts, so the ambulance call was
        // cancelled.
        ActivityController<AccidentActivity> c = Robolectric.buildActivity(AccidentActivity.class).setup();
        c.get().findViewById(R.id.no).performClick();
        idleFor(16000);
        assertEquals(Home.class.getName(), shadowOf(c.get()).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(c.get()).getNextStartedActivity());
        c.pause().stop().destroy();
    }

    // 6. Proximity alerts: dangerous tickets and closures registered; entering one shows it; like rates it.
    @Test
    public void proximityAlerts() throws Exception {
        String token = loggedIn(PHONE);
        // The ticket is created on the server before the content update, so UpdateContent fetches
        // it.
        int ticketId = addTicket(token, "Паднало дърво на пътя", 42.66, 23.29);
        Activity home = launch();
        // Runs the UpdateContent intent that launching Home started, by hand, because an
        // IntentService is not run automatically here.
        Robolectric.buildIntentService(UpdateContent.class, started(UpdateContent.class)).create().handleIntent();
        home.findViewById(R.id.safeMode).performClick();
        AccidentDetectionActivity screen = (AccidentDetectionActivity) follow(home);
        screen.findViewById(R.id.startAccidentDetection).performClick();
        idle();
        final Intent ticketAlert = new Intent("bg.api.lima.action.PROXIMITY_ALERT");
        // FLAG_NO_CREATE returns null until a broadcast PendingIntent with this action and request
        // code exists. The ticket's alert uses the ticket id as its request code, and the road
        // alert is looked up under request code 102.
        until(() -> PendingIntent.getBroadcast(app, ticketId, ticketAlert, PendingIntent.FLAG_NO_CREATE) != null);
        assertNotNull(PendingIntent.getBroadcast(app, 102, new Intent("bg.api.lima.action.PROXIMITY_ROAD_ALERT"), PendingIntent.FLAG_NO_CREATE));

        // Sending with KEY_PROXIMITY_ENTERING true simulates entering the alert's region. The
        // notification service it starts is then run by hand.
        PendingIntent.getBroadcast(app, ticketId, ticketAlert, PendingIntent.FLAG_NO_CREATE)
                .send(app, 0, new Intent().putExtra(LocationManager.KEY_PROXIMITY_ENTERING, true));
        idle();
        Robolectric.buildIntentService(ProximityAlertNotificationIntentService.class,
                started(ProximityAlertNotificationIntentService.class)).create().handleIntent();
        idle();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.monitoringNotificationContainer).getVisibility());
        assertEquals("Паднало дърво на пътя", ((TextView) screen.findViewById(R.id.notificationTitle)).getText().toString());
        // Like stores rating 1 for this ticket under the session's user and hides the notification
        // panel.
        screen.findViewById(R.id.likeTicket).performClick();
        synchronized (LimaServer.class) {
            assertEquals(Integer.valueOf(1), LimaServer.ratings.get(ticketId).get(LimaServer.sessions.get(token)));
        }
        assertEquals(View.GONE, screen.findViewById(R.id.monitoringNotificationContainer).getVisibility());
    }

    // 6. Notifications equal by id and type are one in a hash set too.
    @Test
    public void equalNotificationsHashAlike() {
        // Same id 7 and same type, but different title and other fields. The set must collapse
        // them to one, so hashCode must agree with equals on id and type.
        Set<ProximityNotification> set = new HashSet<>(Arrays.asList(
                new ProximityNotification("Дупка", 7, ProximityNotification.Type.TICKET_OBJECT, 1, "~ 100"),
                new ProximityNotification("Дупка на пътя", 7, ProximityNotification.Type.TICKET_OBJECT, 2, "~ 200")));
        assertEquals(1, set.size());
    }

    // 7. Free consultation call from Home: the confirmation, then a tel: intent.
    @Test
    public void freeConsultationCall() throws Exception {
        loggedIn(PHONE);
        Activity home = launch();
        // The consultation button first asks for confirmation and starts nothing. The positive
        // button then starts ACTION_CALL to the consultation number.
        home.findViewById(R.id.carCrashHelp).performClick();
        assertNull(shadowOf(home).getNextStartedActivity());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent call = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:0700000000", call.getDataString());
    }

    /** Logged in, Home → help → call ambulance → the map at this fix: the report form over the map. */
    private Tickets reportScreen(double lat, double lng) throws Exception {
        // Every step asserts its screen type through the cast or instanceof. The fix has speed 0,
        // and the submit_accident_fragment must be attached once the looper idles.
        loggedIn(PHONE);
        Activity home = launch();
        home.findViewById(R.id.submitTicket).performClick();
        Activity help = follow(home);
        assertTrue(help instanceof SubmitHelp);
        help.findViewById(R.id.callAmbulance).performClick();
        Tickets tickets = (Tickets) follow(help);
        map(tickets).changeMyLocation(fix(lat, lng, 0));
        idle();
        assertNotNull(tickets.getSupportFragmentManager().findFragmentByTag("submit_accident_fragment"));
        return tickets;
    }

    /** Logged in, at a map position: the deaf-mode chat screen. */
    private ActivityController<DeafModeChatActivity> chatScreen() throws Exception {
        loggedIn(PHONE);
        launch();
        // Sets the map position before the chat screen is built.
        Singleton.getInstance().setMapPosition(new MapPosition(new LatLng(42.68, 23.31)));
        return Robolectric.buildActivity(DeafModeChatActivity.class).setup();
    }

    /**
     * Builds CallAmbulance from the intent the report form started, so it carries the form's
     * extras and the ticket set in the Singleton.
     */
    private ActivityController<CallAmbulance> ambulanceScreen(double lat, double lng) throws Exception {
        Tickets tickets = reportScreen(lat, lng);
        tickets.findViewById(R.id.callAmbulance).performClick();
        return Robolectric.buildActivity(CallAmbulance.class, shadowOf(tickets).getNextStartedActivity()).setup();
    }

    /** Logged in, Home → safe mode → start: the monitoring screen. */
    private AccidentDetectionActivity safeMode() throws Exception {
        // Returns the screen right after start. The service is only requested by then, and
        // detectionService runs it.
        loggedIn(PHONE);
        Activity home = launch();
        home.findViewById(R.id.safeMode).performClick();
        AccidentDetectionActivity screen = (AccidentDetectionActivity) follow(home);
        screen.findViewById(R.id.startAccidentDetection).performClick();
        idle();
        return screen;
    }

    /** The detection service, started as the system would from the intent the screen sent. */
    private ServiceController<AccidentDetectionService> detectionService() {
        // Takes the service intent the screen sent and checks its action. It then creates the
        // service and delivers one start command with flags 0 and start id 1.
        Intent start = started(AccidentDetectionService.class);
        assertEquals("bg.api.lima.action.ACCIDENT_DETECTION_SERVICE", start.getAction());
        return Robolectric.buildService(AccidentDetectionService.class, start).create().startCommand(0, 1);
    }

    private Sensor accelerometer() {
        // Registers a shadow accelerometer with the sensor manager, so events can be sent to the
        // listeners on it.
        Sensor s = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors()).addSensor(s);
        return s;
    }

    private SensorManager sensors() {
        return (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
    }

    /** n GPS fixes one second apart, heading north from lat at speed m/s (about 0.0002° a fix). */
    private void drive(int n, double lat, double lng, float speed) {
        // Each fix comes after 1 s of looper time, and the looper is then idled so the location
        // callbacks run. Fix i is at lat + i × 0.0002. For example, n = 6 from 42.50 ends at
        // 42.5012, the latitude impactAndStop then holds.
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        for (int i = 1; i <= n; i++) {
            idleFor(1000);
            shadowOf(lm).simulateLocation(fix(lat + i * 0.0002, lng, speed));
            idle();
        }
    }

    /** An impact above 20 g. */
    private void impact(Sensor accelerometer) {
        // The vector 150, 150, 20 has magnitude √45400 ≈ 213.1 m/s². Divided by 9.81, that is
        // about 21.7 g.
        shadowOf(sensors()).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[]{150f, 150f, 20f}).setTimestamp(2).build());
    }

    /** An impact, then the car stands still at lat. */
    private void impactAndStop(Sensor accelerometer, double lat) {
        impact(accelerometer);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // Four fixes at speed 0, one second apart, at the same latitude.
        for (int i = 0; i < 4; i++) {
            idleFor(1000);
            shadowOf(lm).simulateLocation(fix(lat, 23.20, 0));
            idle();
        }
    }

    private static Location fix(double lat, double lng, float speed) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setSpeed(speed);
        // Accuracy 5 m and the current wall time. elapsedRealtimeNanos grows by 1 s on every call
        // across the whole run. For example, the first fix gets 1,001,000,000,000 ns.
        l.setAccuracy(5);
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(fixNanos += 1_000_000_000L);
        return l;
    }

    private static boolean checked(Activity screen, int row) {
        // A progress row counts as done when its text begins with the U+2713 check mark.
        return ((TextView) screen.findViewById(row)).getText().toString().startsWith("\u2713");
    }

    private static int seconds(Activity screen) {
        // Parses "hh:mm:ss" into seconds. For example, "01:02:03" gives 3600 + 120 + 3 = 3723.
        String[] t = ((TextView) screen.findViewById(R.id.timerText)).getText().toString().split(":");
        return Integer.parseInt(t[0]) * 3600 + Integer.parseInt(t[1]) * 60 + Integer.parseInt(t[2]);
    }

    private static LimaServer.Ambulance lastAmbulance() {
        synchronized (LimaServer.class) {
            LimaServer.Ambulance last = null;
            // Returns the last value in the map's iteration order, or null when no ambulance
            // exists.
            for (LimaServer.Ambulance a : LimaServer.ambulances.values()) last = a;
            return last;
        }
    }

    private static Map<String, Object> profile(String room) {
        synchronized (LimaServer.class) {
            return Chat.profiles.get(room);
        }
    }

    private static ListView list(Activity screen) {
        return (ListView) screen.findViewById(R.id.chatList);
    }

    private static int messages(Activity screen) {
        // The list has no adapter until the first message arrives, so that case counts as 0.
        return list(screen).getAdapter() == null ? 0 : list(screen).getAdapter().getCount();
    }

    private static void idle() {
        // Runs every task that is due on the main looper, without advancing its clock.
        shadowOf(getMainLooper()).idle();
    }

    private static void idleFor(long ms) {
        // Advances the main looper's clock by ms and runs the tasks that fall due, which is how
        // the countdowns here move.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
