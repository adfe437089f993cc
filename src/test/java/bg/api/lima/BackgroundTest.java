/*
 * Drives the app's background jobs the way the system would: connectivity, boot and alarm
 * broadcasts, service starts and GPS, sensor, battery and screen events. Each IntentService is
 * then run synchronously through run. State is shared through Singleton (dropped before each
 * test), the stored preferences, the log directory on external storage, and the replacement
 * server's static lists, which are read under LimaServer's class lock. started() consumes entries
 * from Robolectric's queue of started services, so each check sees only starts made since the last
 * one. The app's clock is Robolectric's, so idleFor moves it for the time-based checks.
 */
package bg.api.lima;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.SystemClock;
import android.widget.EditText;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

import backend.Hydra;
import backend.LimaServer;
import bg.api.lima.activities.Loading;
import bg.api.lima.activities.TicketActivity;
import bg.api.lima.classes.Singleton;
import bg.api.lima.classes.User;
import bg.api.lima.services.AccidentDetectionService;
import bg.api.lima.services.GCMNotificationIntentService;
import bg.api.lima.services.LogManagement;
import bg.api.lima.services.RegisterGCM;
import bg.api.lima.services.UpdateContent;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Background jobs (issue 10), each started as the system starts it, against the replacement. The
 * app's classes are instrumented so that their clock is Robolectric's, which idleFor advances.
 */
@Config(instrumentedPackages = "bg.api.lima")
public class BackgroundTest extends AppTest {

    /**
     * Besides dropping Singleton, this clears the queue of started services so that started()
     * cannot pick up a start from before the test. It also sets a mobile connection without the
     * connectivity broadcast, so no refresh is triggered here and the log tests see a network that
     * is not Wi-Fi.
     */
    @Before
    @Override
    public void freshProcess() throws Exception {
        super.freshProcess();
        // Set back to false so the service counts as not running unless a test sets it, as the
        // Wi-Fi upload test does.
        AccidentDetectionService.IS_RUNNING = false;
        shadowOf(app).clearStartedServices();
        network(ConnectivityManager.TYPE_MOBILE, false);
    }

    @After
    public void endProcess() throws Exception {
        // ShadowAlarmManager.setAutoSchedule is a static switch, so it is turned off again to keep
        // one test's automatic alarm firing out of the next.
        ShadowAlarmManager.setAutoSchedule(false);
    }

    // 1. Content refresh

    @Test
    public void openingTheAppRefreshesContentAndArmsTheUpdateAlarm() throws Exception {
        // A ticket from another user, so the public list holds more than the app user's own; the
        // second loggedIn overwrites the stored login, so the app runs as the second user.
        addTicket(loggedIn(null), "Someone else's", 42.69, 23.32);
        String token = loggedIn(null);
        int own = addTicket(token, "Mine", 42.69, 23.32);

        // With auto-scheduling, the update alarm armed during launch fires by itself once idleFor
        // moves the clock past its trigger time.
        ShadowAlarmManager.setAutoSchedule(true);
        launch();
        // started() takes the refresh that Loading started, and run handles it before returning,
        // so Singleton is filled for the checks below.
        run(UpdateContent.class, started(UpdateContent.class));

        Singleton s = Singleton.getInstance();
        synchronized (LimaServer.class) {
            assertEquals(LimaServer.tickets.size(), s.getPublicTickets().size());
        }
        assertEquals(1, s.getMyTickets().size());
        assertEquals(own, s.getMyTickets().get(0).getId());
        // Closed passages are counted from the seed data; the app's closed-passage count must
        // match it, and the closed-road count may not be smaller.
        int closedPassages = 0;
        for (Map<String, Object> p : Hydra.passages) if (Boolean.TRUE.equals(p.get("is_closed"))) closedPassages++;
        assertEquals(closedPassages, s.getClosedPassagesCount());
        assertTrue(s.getClosedRoadsCount() >= closedPassages);
        assertEquals(Hydra.passages.size(), s.getPassagesStatusList().size());
        assertNotNull(s.getRoadsStatusList());

        // After 29 minutes the alarm has not fired and no start is queued; after another 31, 60
        // minutes in all, the half-hour alarm has started a refresh.
        shadowOf(getMainLooper()).idleFor(Duration.ofMinutes(29));
        assertNull(started(UpdateContent.class));
        shadowOf(getMainLooper()).idleFor(Duration.ofMinutes(31));
        assertNotNull(started(UpdateContent.class));
    }

    @Test
    public void offlineRefreshFillsFromWhatTheDeviceKept() throws Exception {
        // Puts the token into Singleton directly, so the refresh runs as this user without going
        // through Loading; this online run stores the content on the device.
        user(loggedIn(null));
        run(UpdateContent.class, new Intent(app, UpdateContent.class));
        // Kept for comparison: restart only clears Singleton's static field, so this object and
        // its lists stay readable.
        Singleton before = Singleton.getInstance();

        restart();
        // Type -1 leaves no active network, so the second refresh must rebuild everything from
        // what the first one stored.
        network(-1, false);
        run(UpdateContent.class, new Intent(app, UpdateContent.class));

        Singleton s = Singleton.getInstance();
        assertEquals(before.getPublicTickets().size(), s.getPublicTickets().size());
        assertEquals(before.getMyTickets().size(), s.getMyTickets().size());
        assertEquals(before.getClosedRoadsCount(), s.getClosedRoadsCount());
        assertEquals(before.getClosedPassagesCount(), s.getClosedPassagesCount());
        assertNotNull(s.getClosedStatusTimestamp());
        assertEquals(before.getPassagesStatusList().size(), s.getPassagesStatusList().size());
        assertEquals(before.getRoadsStatusList().size(), s.getRoadsStatusList().size());
    }

    @Test
    public void connectionRefreshesFirstTimeOnWifiOrAfterThirtyMinutesAndTheAlarmAfterThirty() throws Exception {
        // The first connection broadcast starts a refresh even on mobile, since the app has not
        // refreshed yet.
        network(ConnectivityManager.TYPE_MOBILE, true);
        Intent refresh = started(UpdateContent.class);
        assertNotNull(refresh);
        run(UpdateContent.class, refresh);

        // Right after a refresh, neither a mobile reconnect nor the update alarm starts another,
        // but a Wi-Fi connection does.
        network(ConnectivityManager.TYPE_MOBILE, true);
        assertNull(started(UpdateContent.class));
        updateAlarm();
        assertNull(started(UpdateContent.class));
        network(ConnectivityManager.TYPE_WIFI, true);
        assertNotNull(started(UpdateContent.class));

        // Thirty minutes later both a mobile reconnect and the alarm start a refresh again.
        shadowOf(getMainLooper()).idleFor(Duration.ofMinutes(30));
        network(ConnectivityManager.TYPE_MOBILE, true);
        assertNotNull(started(UpdateContent.class));
        updateAlarm();
        assertNotNull(started(UpdateContent.class));

        // Losing the network starts nothing and marks the app as offline in Singleton.
        network(-1, true);
        assertNull(started(UpdateContent.class));
        assertFalse(Singleton.getInstance().getConnectionStatus());
    }

    // 2. Push notifications

    @Test
    public void logInSendsThePushIdToTheServerOnce() throws Exception {
        String email = newEmail();
        // Registered on the server only; launch then shows the login screen, since no login is
        // stored yet.
        int userId = register(email, "secret1", null).getInt("user_id");
        Activity login = launch();
        ((EditText) login.findViewById(R.id.inputEmail)).setText(email);
        ((EditText) login.findViewById(R.id.inputPass)).setText("secret1");
        login.findViewById(R.id.loginBtn).performClick();
        Intent registration = started(RegisterGCM.class);
        // Baseline count, because the server's token list is static and may hold entries from
        // earlier tests.
        int tokens = tokens().size();
        // A copy carrying a token the server does not know; regId must stay at the "" default, so
        // nothing is kept after that failed send.
        run(RegisterGCM.class, new Intent(registration).putExtra("user_token", "expired"));
        assertEquals("", prefs().getString("regId", ""));
        run(RegisterGCM.class, registration);

        String regId = prefs().getString("regId", "");
        assertFalse(regId.isEmpty());
        List<Map<String, String>> sent = tokens();
        assertEquals(tokens + 1, sent.size());
        // The entry at index tokens is the one this run appended after the baseline.
        assertEquals("" + userId, sent.get(tokens).get("user_id"));
        assertEquals(regId, sent.get(tokens).get("token"));
        assertEquals("android", sent.get(tokens).get("service"));

        // A second registration with regId already stored sends nothing more and keeps the same
        // id.
        run(RegisterGCM.class, registration);
        assertEquals(tokens + 1, tokens().size());
        assertEquals(regId, prefs().getString("regId", ""));
    }

    @Test
    public void pushShowsANotificationThatOpensItsTicket() throws Exception {
        // The ticket belongs to another user; the refresh loads it among the public tickets so the
        // push can refer to it.
        int ticket = addTicket(loggedIn(null), "Fallen tree", 42.69, 23.32);
        user(loggedIn(null));
        run(UpdateContent.class, new Intent(app, UpdateContent.class));

        // The inner push builds the intent; the outer one delivers it and runs the notification
        // service.
        NotificationManager notifications = push(push("" + ticket, "ticket", "A new comment"));
        Notification shown = shadowOf(notifications).getNotification(GCMNotificationIntentService.notifyID);
        assertEquals(app.getString(R.string.ticket_notification_title), "" + shown.extras.getCharSequence(Notification.EXTRA_TITLE));
        assertEquals("A new comment", "" + shown.extras.getCharSequence(Notification.EXTRA_TEXT));
        // The sound is a resource URI whose last path segment is the resource id, so the check
        // compares that resource's entry name.
        assertEquals("accident", app.getResources().getResourceEntryName(Integer.parseInt(shown.sound.getLastPathSegment())));

        // The notification's pending intent is started through Loading, as a tap would, and the
        // screens are followed until the ticket screen.
        Intent open = shadowOf(shown.contentIntent).getSavedIntent();
        Activity screen = follow(Robolectric.buildActivity(Loading.class, open).setup().get());
        assertTrue(screen instanceof TicketActivity);
        assertEquals(ticket, Singleton.getInstance().getSelectedTicket().getId());
    }

    /**
     * Both pushes post under the same notifyID, so the notification left showing is the later one,
     * and its intent must select the newer ticket.
     */
    @Test
    public void theNewerOfTwoPushesOpensItsOwnTicket() throws Exception {
        String token = loggedIn(null);
        int older = addTicket(token, "Fallen tree", 42.69, 23.32), newer = addTicket(token, "Pothole", 42.7, 23.33);
        user(token);
        run(UpdateContent.class, new Intent(app, UpdateContent.class));

        push(push("" + older, "ticket", "A new comment"));
        NotificationManager notifications = push(push("" + newer, "ticket", "A new rating"));
        Intent open = shadowOf(shadowOf(notifications).getNotification(GCMNotificationIntentService.notifyID).contentIntent).getSavedIntent();
        follow(Robolectric.buildActivity(Loading.class, open).setup().get());
        assertEquals(newer, Singleton.getInstance().getSelectedTicket().getId());
    }

    @Test
    public void pushWithoutATicketShowsNothing() throws Exception {
        // Without object_id the service posts no notification at all.
        NotificationManager notifications = push(push(null, "ticket", "Hello"));
        assertEquals(0, shadowOf(notifications).size());
    }

    // 3. Log archive and upload

    @Test
    public void logAlarmOnWifiUploadsTheGzippedLog() throws Exception {
        network(ConnectivityManager.TYPE_WIFI, false);
        // About 5 MB of log. In the no-Wi-Fi test below, a 1000-byte log stays in place, while one
        // this size is moved aside into the single file left in the log directory.
        byte[] csv = log(5 * 1024 * 1024);
        // Marked as running, so the upload is expected to stop the accident service and start it
        // again, as the last two checks show.
        AccidentDetectionService.IS_RUNNING = true;
        int uploads = uploads().size();
        run(LogManagement.class, logAlarm());
        // The upload runs as an AsyncTask, so the checks wait until it has finished.
        waitForUploads();

        List<LimaServer.Upload> held = uploads();
        assertEquals(uploads + 1, held.size());
        assertTrue(held.get(uploads).name.endsWith(".gz"));
        assertArrayEquals(csv, IOUtils.toByteArray(new GZIPInputStream(new ByteArrayInputStream(held.get(uploads).data))));
        // Once uploaded, nothing is left in the log directory.
        assertEquals(0, logDir().list().length);
        assertEquals(AccidentDetectionService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertNotNull(started(AccidentDetectionService.class));
    }

    @Test
    public void accidentForcesTheUploadOnAnyNetwork() throws Exception {
        byte[] csv = log(1000);
        int uploads = uploads().size();
        // The force flag makes the upload happen on the mobile network set up in freshProcess.
        Intent forced = new Intent(app, LogManagement.class).setPackage("bg.api.lima").putExtra("force_upload", 1);
        run(LogManagement.class, forced);
        waitForUploads();

        assertEquals(uploads + 1, uploads().size());
        assertArrayEquals(csv, IOUtils.toByteArray(new GZIPInputStream(new ByteArrayInputStream(uploads().get(uploads).data))));
    }

    @Test
    public void withoutWifiTheLogWaitsOnTheDevice() throws Exception {
        int uploads = uploads().size();
        log(1000);
        run(LogManagement.class, logAlarm());
        // Small log and no Wi-Fi: the file is left where it is.
        assertTrue(new File(logDir(), "lima_data.csv").exists());

        byte[] csv = log(5 * 1024 * 1024);
        run(LogManagement.class, logAlarm());
        waitForUploads();
        // At about 5 MB without Wi-Fi, nothing is uploaded, but the file is moved off
        // lima_data.csv into one archived file.
        assertEquals(uploads, uploads().size());
        assertFalse(new File(logDir(), "lima_data.csv").exists());
        assertEquals(1, logDir().list().length);

        // Once on Wi-Fi, the next alarm uploads the archived file, and its content is the 5 MB
        // log.
        network(ConnectivityManager.TYPE_WIFI, false);
        run(LogManagement.class, logAlarm());
        waitForUploads();
        assertEquals(uploads + 1, uploads().size());
        assertArrayEquals(csv, IOUtils.toByteArray(new GZIPInputStream(new ByteArrayInputStream(uploads().get(uploads).data))));
    }

    // 4. Battery and screen state

    @Test
    public void batteryAndScreenStateGoIntoTheLogRows() throws Exception {
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // The shadow sensor manager only lists sensors that are added, so an accelerometer is
        // added before the service starts.
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        ServiceController<AccidentDetectionService> service = Robolectric.buildService(AccidentDetectionService.class,
                new Intent("bg.api.lima.action.ACCIDENT_DETECTION_SERVICE")).create().startCommand(0, 1);
        // Level 45 out of scale 100 gives the 0.450000 that both rows must contain.
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 45).putExtra(BatteryManager.EXTRA_SCALE, 100));
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        // fix advances the clock one second before each location, so six seconds pass with the
        // screen off before the first sensor event.
        for (int i = 0; i < 6; i++) fix();
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[]{0.1f, 9.8f, 0.2f}).setTimestamp(1).build());
        fix();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[]{0.1f, 9.8f, 0.2f}).setTimestamp(2).build());
        fix();
        // Destroying the service ends logging; the file is read only afterwards.
        service.destroy();

        List<String> rows = FileUtils.readLines(new File(logDir(), "lima_data.csv"), "UTF-8");
        // One row per sensor event, the first logged while the screen was off and the second after
        // it came back on; the rows must end differently after the battery field.
        assertEquals(2, rows.size());
        assertTrue(rows.get(0), rows.get(0).matches(".*;0\\.450000;0.1gps;"));
        assertTrue(rows.get(1), rows.get(1).matches(".*;0\\.450000;0.0gps;"));
    }

    // 5. Boot

    @Test
    public void bootSetsBothAlarmsAgain() throws Exception {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(getMainLooper()).idle();

        Map<String, Long> armed = new HashMap<>();
        // Alarms are keyed by component class plus package for explicit intents, or by action
        // otherwise, and each maps to its repeat interval.
        for (ShadowAlarmManager.ScheduledAlarm alarm
                : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            armed.put(intent.getComponent() != null ? intent.getComponent().getClassName() + "@" + intent.getPackage()
                    : intent.getAction(), alarm.interval);
        }
        assertEquals((Long) AlarmManager.INTERVAL_HALF_HOUR, armed.get("bg.api.lima.UPDATE_ALARM"));
        assertEquals((Long) AlarmManager.INTERVAL_HOUR, armed.get(LogManagement.class.getName() + "@bg.api.lima"));
    }

    // Helpers

    /** Runs an IntentService as the system does: create, handle the intent, destroy. */
    private static <T extends IntentService> T run(Class<T> type, Intent intent) throws Exception {
        // create without startCommand: the handler is called directly instead of on the
        // IntentService worker thread, so its work is done when run returns.
        ServiceController<T> service = Robolectric.buildService(type, intent).create();
        // Reflection is needed because onHandleIntent is protected.
        Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        handle.invoke(service.get(), intent);
        service.destroy();
        // Runs whatever the service posted to the main thread, such as broadcasts or UI updates.
        shadowOf(getMainLooper()).idle();
        // Returned so callers can use the service as a Context, as push does for its notification
        // manager.
        return service.get();
    }

    /** Sets the active network (type -1: none); with notify, the system's connectivity broadcast. */
    private void network(int type, boolean notify) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is how "no connection" is shown to the app.
        shadowOf(cm).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
        if (notify) {
            app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            shadowOf(getMainLooper()).idle();
        }
    }

    /** Fires the log alarm that opening the app arms; returns the service start it made. */
    private Intent logAlarm() {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // With no alarm armed yet, creating Loading arms the alarms; then the earliest scheduled
        // one is fired.
        if (alarms.peekNextScheduledAlarm() == null) Robolectric.buildActivity(Loading.class).create();
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        shadowOf(getMainLooper()).idle();
        // Null when the alarm did not start the log service.
        return started(LogManagement.class);
    }

    /** The broadcast the update alarm sends. */
    private void updateAlarm() {
        // setPackage limits the broadcast to the app's own receivers.
        app.sendBroadcast(new Intent("bg.api.lima.UPDATE_ALARM").setPackage(app.getPackageName()));
        shadowOf(getMainLooper()).idle();
    }

    /** A push message as the push service delivers it. */
    /** A GPS fix a second after the last, at 15 m/s. */
    private void fix() {
        // Moves both clocks by a second, so speed and time stamps are consistent between fixes.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        // Latitude follows elapsed time: each second adds 1000 / 5e6 = 0.0002 degrees, so every
        // fix is at a new point.
        fix.setLatitude(42.6 + SystemClock.elapsedRealtime() / 5e6);
        fix.setLongitude(23.3);
        fix.setSpeed(15);
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        // Delivered to every listener registered with the location manager, then posted work is
        // run.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        shadowOf(getMainLooper()).idle();
    }

    private static Intent push(String objectId, String objectType, String message) {
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory("bg.api.lima");
        // object_id is left out when null, which is the case pushWithoutATicketShowsNothing uses.
        if (objectId != null) intent.putExtra("object_id", objectId);
        return intent.putExtra("object_type", objectType).putExtra("message", message);
    }

    /** Delivers the push to the app and runs the service it hands it to; returns that service's notifications. */
    private NotificationManager push(Intent message) throws Exception {
        // The receiver hands the message to the notification service; started() then finds that
        // start so run can handle it.
        app.sendBroadcast(message);
        shadowOf(getMainLooper()).idle();
        return (NotificationManager) run(GCMNotificationIntentService.class, started(GCMNotificationIntentService.class))
                .getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private static void user(String token) {
        // A user that carries only the token, enough for the services to call the server as that
        // user.
        User user = new User();
        user.setAuth_token(token);
        Singleton.getInstance().setUser(user);
    }

    private File logDir() {
        // Same directory the app writes lima_data.csv into and archives from.
        return new File(app.getExternalFilesDir(null), "log");
    }

    /** Writes a sensor log of about the given size; returns its bytes. */
    private byte[] log(int size) throws Exception {
        StringBuilder rows = new StringBuilder();
        // Each row begins with the length so far, so rows differ; the loop ends at the first row
        // reaching the size, so the file runs up to one row over it, e.g. slightly more than 1000
        // bytes for log(1000).
        while (rows.length() < size) {
            rows.append(rows.length()).append(";0;0.1;9.8;0.2;0;42.69;23.32;0;5.0;13.9;550.0;\n");
        }
        byte[] csv = rows.toString().getBytes("UTF-8");
        FileUtils.writeByteArrayToFile(new File(logDir(), "lima_data.csv"), csv);
        return csv;
    }

    /** Waits for the uploads queued so far (AsyncTask runs them one after another). */
    private static void waitForUploads() throws Exception {
        // A no-op task queued behind the uploads on the serial executor; get returns only after
        // they have run, or throws after 30 seconds.
        FutureTask<Void> done = new FutureTask<>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(done);
        done.get(30, TimeUnit.SECONDS);
    }

    private static List<LimaServer.Upload> uploads() {
        // Copied under the server's lock so the caller gets a snapshot that later uploads cannot
        // change.
        synchronized (LimaServer.class) {
            return new ArrayList<>(LimaServer.logUploads);
        }
    }

    private static List<Map<String, String>> tokens() {
        // Same snapshot under the lock as uploads, for the push tokens the server received.
        synchronized (LimaServer.class) {
            return new ArrayList<>(LimaServer.notificationTokens);
        }
    }
}
