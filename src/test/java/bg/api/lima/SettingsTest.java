/*
 * Exercises the settings screen with Robolectric. Each test logs a user in through the shared
 * AppTest helpers, reaches SettingsActivity from Home with openSettings, and acts on its views. It
 * then checks stored preferences, the in-process LimaServer's sessions and account data, or the
 * next activity the screen started. Saved values are read only after the controller has been
 * paused, stopped and destroyed, and often after restart() and a fresh screen.
 * joltStartsAccidentWatch runs the accident detector directly and reads its static accident field,
 * which it clears first.
 */
package bg.api.lima;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.widget.Spinner;
import android.widget.ToggleButton;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;

import java.util.concurrent.TimeUnit;

import backend.LimaServer;
import bg.api.lima.activities.Home;
import bg.api.lima.activities.Profile;
import bg.api.lima.activities.SettingsActivity;
import bg.api.lima.services.AccidentDetectionService;
import bg.api.lima.utils.UserUtils;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Settings jobs: log out, the toggles, allow-contact on the server, language, About. */
public class SettingsTest extends AppTest {

    /**
     * All four of these start checked for a user with a phone number. toggleAllowContact is left
     * out because it starts unchecked and is checked against the server in its own test.
     */
    private static final int[] TOGGLES = {R.id.toggleEmergency, R.id.toggleAccidentDetection,
            R.id.toggleWarningNotifications, R.id.toggleNotificationsSound};

    /** From the launcher: Home, then its settings button; the screen is driven through its controller. */
    static ActivityController<SettingsActivity> openSettings() throws Exception {
        Activity home = launch();
        click(home, R.id.settings);
        // Home only records the intent it started, so the settings screen is built from that
        // intent. setup() runs create, start and resume, so the views exist. The controller is
        // returned so callers can end the screen's lifecycle before reading what it stored.
        return Robolectric.buildActivity(SettingsActivity.class, shadowOf(home).getNextStartedActivity()).setup();
    }

    static boolean checked(Activity screen, int id) {
        // The cast throws ClassCastException if the id belongs to a view that is not a
        // ToggleButton.
        return ((ToggleButton) screen.findViewById(id)).isChecked();
    }

    /** Whether a 25 g jolt makes a newly started detector begin watching for an accident. */
    static boolean joltStartsAccidentWatch() {
        // accident is static and outlives each call and each test, so a watch left from an earlier
        // run would otherwise read as a new one.
        AccidentDetectionService.accident = null;
        // Only create() is run, so the detector gets onCreate but no start command before the
        // reading is fed in.
        ServiceController<AccidentDetectionService> detector = Robolectric.buildService(AccidentDetectionService.class).create();
        // Accelerometer values are in m/s² per axis: 250 on z divided by about 9.81 gives the
        // roughly 25 g jolt.
        detector.get().onSensorChanged(SensorEventBuilder.newBuilder()
                .setSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
                .setValues(new float[]{0, 0, 250}).build());
        // Read right away, before destroy and before the timed check below has run.
        boolean watching = AccidentDetectionService.accident != null;
        detector.destroy();
        // Its 45 s check finds no full stop and drops the watch.
        shadowOf(getMainLooper()).idleFor(45, TimeUnit.SECONDS);
        return watching;
    }

    @Test
    public void logOutFromSettings() throws Exception {
        // A null phone number still returns the session token, which is checked against the server
        // after logging out.
        String token = loggedIn(null);
        SettingsActivity settings = openSettings().get();
        click(settings, R.id.logout);
        Activity screen = follow(settings);
        assertTrue(screen instanceof Profile);
        assertNotNull(screen.findViewById(R.id.loginBtn));
        // The server's static maps are read under the same class lock used for every server access
        // in these tests.
        synchronized (LimaServer.class) {
            assertFalse(LimaServer.sessions.containsKey(token));
        }
        // Logging out must clear both the stored token and the cached user object, not just end
        // the server session.
        assertFalse(prefs().contains("user_token"));
        assertNull(UserUtils.getObject(screen));
    }

    @Test
    public void togglesKeepTheirValuesAcrossARestart() throws Exception {
        // A phone number is needed here, because without one the emergency toggle refuses to turn
        // on.
        loggedIn("0888123456");
        ActivityController<SettingsActivity> settings = openSettings();
        for (int toggle : TOGGLES) {
            // Each toggle must start on, so one click turns it off.
            assertTrue(checked(settings.get(), toggle));
            click(settings.get(), toggle);
        }
        // The screen is taken through to destroy before restart() so that nothing it still holds
        // carries over into the new run.
        settings.pause().stop().destroy();

        restart();
        settings = openSettings();
        for (int toggle : TOGGLES) {
            // All four must come back off, which shows each value was persisted rather than reset
            // to its default of on.
            assertFalse(checked(settings.get(), toggle));
        }
    }

    @Test
    public void accidentDetectionToggleGatesTheDetector() throws Exception {
        loggedIn("0888123456");
        ActivityController<SettingsActivity> settings = openSettings();
        // Only detection is turned off; emergency stays on, so a false result below comes from the
        // detection toggle alone.
        click(settings.get(), R.id.toggleAccidentDetection);
        settings.pause().stop().destroy();
        assertFalse(joltStartsAccidentWatch());

        settings = openSettings();
        // Detection goes back on and emergency goes off, and a jolt still starts a watch. So the
        // detector follows the detection toggle, not the emergency one.
        click(settings.get(), R.id.toggleAccidentDetection);
        click(settings.get(), R.id.toggleEmergency);
        settings.pause().stop().destroy();
        assertTrue(joltStartsAccidentWatch());
    }

    @Test
    public void allowContactAndEmergencyNeedAPhoneNumber() throws Exception {
        // With no phone number, both toggles below are refused.
        loggedIn(null);
        SettingsActivity settings = openSettings().get();
        // This toggle starts off, and the click must not turn it on.
        click(settings, R.id.toggleAllowContact);
        assertFalse(checked(settings, R.id.toggleAllowContact));
        // Emergency starts on. The first click turns it off, and the second tries to turn it back
        // on, which is refused with the dialog read below.
        click(settings, R.id.toggleEmergency);
        click(settings, R.id.toggleEmergency);
        assertFalse(checked(settings, R.id.toggleEmergency));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(settings.getString(R.string.phone_number_required), shadowOf(dialog).getMessage());
        // Confirming the dialog must open Profile, so the user can add a number, and finish the
        // settings screen.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The click's effects are posted to the main looper, so it is drained before the started
        // intent is read.
        shadowOf(getMainLooper()).idle();
        assertEquals(Profile.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        assertTrue(settings.isFinishing());
    }

    @Test
    public void allowContactReachesTheServer() throws Exception {
        String token = loggedIn("0888123456");
        ActivityController<SettingsActivity> settings = openSettings();
        click(settings.get(), R.id.toggleAllowContact);
        settings.pause().stop().destroy();
        // By the time the screen is destroyed, the change has reached the server account's info
        // map as a Boolean.
        assertEquals(true, account(token).info.get("allow_contact"));

        restart();
        settings = openSettings();
        // After restart() the toggle reads back as checked, so the value comes from storage or the
        // server, not from the old screen.
        assertTrue(checked(settings.get(), R.id.toggleAllowContact));
        click(settings.get(), R.id.toggleAllowContact);
        settings.pause().stop().destroy();
        assertEquals(false, account(token).info.get("allow_contact"));
    }

    @Test
    public void languageSwitchRestartsTheAppInEnglish() throws Exception {
        loggedIn(null);
        SettingsActivity settings = openSettings().get();
        // The title is first in the app's default language.
        assertEquals("Настройки", text(settings, R.id.toolbarTitle));
        ((Spinner) settings.findViewById(R.id.languageSpinner)).setSelection(1);
        // The switch is posted, so one second of looper time lets it finish the screen and start
        // the restart intent.
        shadowOf(getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        assertTrue(settings.isFinishing());
        Intent restarted = shadowOf(settings).getNextStartedActivity();
        assertTrue(restarted.getBooleanExtra("force_update_content", false));
        // Building the screen from the restart intent must show English text and also pass on to
        // Home.
        settings = Robolectric.buildActivity(SettingsActivity.class, restarted).setup().get();
        assertEquals("Settings", text(settings, R.id.toolbarTitle));
        assertEquals("en", prefs().getString("language", null));
        assertEquals(Home.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aboutOpens() throws Exception {
        loggedIn(null);
        SettingsActivity settings = openSettings().get();
        click(settings, R.id.aboutLima);
        // Clicking About adds a fragment under the tag ABOUT_LIMA, and it must be visible, not
        // only added.
        assertTrue(settings.getSupportFragmentManager().findFragmentByTag("ABOUT_LIMA").isVisible());
    }
}
