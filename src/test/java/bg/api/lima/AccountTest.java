/*
 * Drives the account screens end to end through Robolectric against LimaServer, whose static users
 * and sessions the tests read and change directly while holding the LimaServer class lock. Each
 * test starts from the launcher, fills views, clicks, then checks the toast, the next screen,
 * shared preferences and the server's Account record. restart() sits between phases, so every
 * check after it proves the state survived in storage rather than in memory. The static helpers
 * wrap the repeated dialog, toast and avatar-picker steps.
 */
package bg.api.lima;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.RadioButton;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;

import backend.LimaServer;
import backend.LimaServer.Account;
import bg.api.lima.activities.Home;
import bg.api.lima.activities.Profile;
import bg.api.lima.classes.Singleton;
import bg.api.lima.utils.UserUtils;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Account jobs: sign up, log in, the start with a stored login, forgotten password, profile edit. */
public class AccountTest extends AppTest {

    /**
     * Utils.toastJSONErrors posts its toast to the main looper, so the looper is idled first;
     * otherwise a server error toast would not yet be the latest one.
     */
    static String toast() {
        shadowOf(getMainLooper()).idle();
        return ShadowToast.getTextOfLatestToast();
    }

    /** Picks a date in the date picker dialog that is showing and confirms it. */
    static void pickDate(int year, int month, int day) {
        // Idling lets the click's dialog show before it is fetched; the second idle runs the
        // listener's work. Month is zero-based, as in Calendar.
        shadowOf(getMainLooper()).idle();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(year, month, day);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
    }

    /** From the launcher: Home, then its profile button. */
    static Activity openProfile() throws Exception {
        Activity home = launch();
        click(home, R.id.myProfile);
        return follow(home);
    }

    /** Taps the avatar and the action sheet's entry (0 gallery, 1 camera); returns the request. */
    static ShadowActivity.IntentForResult pickAvatar(Activity profile, int entry) {
        click(profile, R.id.profileAvatar);
        // The action sheet's entries are found by their integer tag: 0 for the gallery, 1 for the
        // camera.
        profile.getWindow().getDecorView().findViewWithTag(entry).performClick();
        shadowOf(getMainLooper()).idle();
        // Drains the plain started-activity queue so this launch does not show up in later
        // getNextStartedActivity checks.
        shadowOf(profile).getNextStartedActivity();
        return shadowOf(profile).getNextStartedActivityForResult();
    }

    /**
     * A blank 40x30 PNG that serves as the gallery stream and the camera file.
     */
    static byte[] png() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    @Test
    public void signUpThenLogInFromAFreshStart() throws Exception {
        Activity login = launch();
        click(login, R.id.regBtn);
        View form = login.findViewById(R.id.signup_container);
        String email = newEmail();
        type(form, R.id.inputFirstName, "Мария");
        type(form, R.id.inputLastName, "Иванова");
        type(form, R.id.inputEmail, email);
        type(form, R.id.inputPhoneNumber, "0888123456");
        type(form, R.id.inputPass, "parola1");
        type(form, R.id.inputConfirmPass, "parola1");
        click(form, R.id.selectedDate);
        pickDate(1990, Calendar.MARCH, 5);
        click(form, R.id.signupBtn);
        assertTrue(follow(login) instanceof Home);
        // The token stored in preferences looks up the server's Account, which shows the form
        // values arrived; MARCH picked above becomes "1990-03-05".
        Account account = account(prefs().getString("user_token", ""));
        assertEquals(email, account.email);
        assertEquals("Мария", account.firstName);
        assertEquals("0888123456", account.phoneNumber);
        assertEquals("1990-03-05", account.info.get("birth_date"));

        restart();
        // Clearing preferences drops the stored login, so the next launch shows the login form
        // instead of Home.
        prefs().edit().clear().commit();
        login = launch();
        type(login, R.id.inputEmail, email);
        type(login, R.id.inputPass, "parola1");
        click(login, R.id.loginBtn);
        assertTrue(follow(login) instanceof Home);
        assertEquals(account.id, prefs().getInt("user_id", 0));
    }

    @Test
    public void logInErrorsStayOnTheLoginScreen() throws Exception {
        String email = newEmail();
        register(email, "secret1", null);
        Activity login = launch();
        click(login, R.id.loginBtn);
        // Empty fields are refused before any request, with a local string; the wrong-password
        // message below is the server's own text.
        assertEquals(login.getString(R.string.reg_required_fields), toast());

        type(login, R.id.inputEmail, email);
        type(login, R.id.inputPass, "wrong");
        click(login, R.id.loginBtn);
        assertEquals("Грешен e-mail или парола.", toast());
        assertNull(shadowOf(login).getNextStartedActivity());
        assertFalse(login.isFinishing());
        assertFalse(prefs().contains("user_token"));
    }

    @Test
    public void signUpChecksEmailAndPasswordsBeforeSending() throws Exception {
        Activity login = launch();
        click(login, R.id.regBtn);
        View form = login.findViewById(R.id.signup_container);
        int accounts;
        // The account count is read under the lock before the attempts; comparing it afterwards
        // proves neither invalid form reached the server.
        synchronized (LimaServer.class) {
            accounts = LimaServer.users.size();
        }
        type(form, R.id.inputEmail, "not-an-email");
        type(form, R.id.inputPass, "parola1");
        type(form, R.id.inputConfirmPass, "parola1");
        click(form, R.id.signupBtn);
        assertEquals(login.getString(R.string.reg_required_email), toast());

        // The email is now valid but the confirmation differs, so only the password check can
        // fail.
        type(form, R.id.inputEmail, newEmail());
        type(form, R.id.inputConfirmPass, "parola2");
        click(form, R.id.signupBtn);
        assertEquals(login.getString(R.string.reg_required_pass), toast());
        synchronized (LimaServer.class) {
            assertEquals(accounts, LimaServer.users.size());
        }
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void storedLoginOpensHomeOnlineAndOffline() throws Exception {
        String token = loggedIn(null);
        assertTrue(launch() instanceof Home);
        // The first, online launch writes user_object_cache; the offline launch below must rebuild
        // the user from it.
        assertTrue(new File(app.getCacheDir(), "user_object_cache").exists());

        restart();
        ConnectivityManager network = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, Utils.isNetworkAvailable returns false.
        shadowOf(network).setActiveNetworkInfo(null);
        assertTrue(launch() instanceof Home);
        assertEquals(account(token).email, Singleton.getInstance().getUser().getEmail());
    }

    @Test
    public void aTokenTheServerForgotEndsOnTheLoginScreen() throws Exception {
        String token = loggedIn(null);
        assertTrue(launch() instanceof Home);
        synchronized (LimaServer.class) {
            // Dropping the session makes the stored token unknown to the server; the next launch
            // must clear both the token and the cached user.
            LimaServer.sessions.remove(token);
        }
        restart();
        Activity screen = launch();
        assertTrue(screen instanceof Profile);
        assertNotNull(screen.findViewById(R.id.loginBtn));
        assertFalse(prefs().contains("user_token"));
        assertNull(UserUtils.getObject(screen));
    }

    @Test
    public void forgottenPasswordOpensTheConfiguredPage() throws Exception {
        Activity login = launch();
        click(login, R.id.forgotBtn);
        Intent browser = shadowOf(login).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(LimaTestRunner.SERVER + "/forgotten-password", browser.getDataString());
    }

    @Test
    public void editedProfileIsSavedAndShownAfterARestart() throws Exception {
        String token = loggedIn(null);
        Activity profile = openProfile();
        type(profile, R.id.inputFirstName, "Георги");
        type(profile, R.id.inputLastName, "Димитров");
        type(profile, R.id.inputPhoneNumber, "0899000111");
        type(profile, R.id.inputWeight, "82");
        click(profile, R.id.radioFemale);
        ((Spinner) profile.findViewById(R.id.bloodType)).setSelection(2);
        click(profile, R.id.selectedDateContainer);
        pickDate(1985, Calendar.JUNE, 20);
        // The displayed date is captured now and compared after the restart, so the check does not
        // depend on its display format.
        String shownDate = text(profile, R.id.selectedDate);
        ShadowActivity.IntentForResult gallery = pickAvatar(profile, 0);
        assertEquals(2001, gallery.requestCode);
        Uri image = Uri.parse("content://media/external/images/media/7");
        shadowOf(profile.getContentResolver()).registerInputStream(image, new ByteArrayInputStream(png()));
        // The gallery reply points at a URI registered on the shadow content resolver, so the app
        // reads the PNG bytes from it.
        shadowOf(profile).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(image));
        type(profile, R.id.inputCurrentPassword, "secret1");
        type(profile, R.id.inputPass, "secret2");
        type(profile, R.id.inputConfirmPass, "secret2");
        click(profile, R.id.toolbarButtonRight);
        assertEquals(profile.getString(R.string.edit_profile_success), toast());

        Account account = account(token);
        assertEquals("Георги", account.firstName);
        assertEquals("Димитров", account.lastName);
        assertEquals("0899000111", account.phoneNumber);
        assertEquals("secret2", account.password);
        assertEquals("f", account.info.get("gender"));
        assertEquals("3", account.info.get("blood_type"));
        assertEquals("82", account.info.get("weight"));
        assertEquals("1985-06-20", account.info.get("birth_date"));
        // A 200 from the stored avatar URL proves the image was uploaded, not just that a link was
        // saved.
        HttpURLConnection avatar = (HttpURLConnection) new URL(account.avatar).openConnection();
        assertEquals(200, avatar.getResponseCode());

        restart();
        profile = openProfile();
        assertEquals("Георги", text(profile, R.id.inputFirstName));
        assertEquals("Димитров", text(profile, R.id.inputLastName));
        assertEquals("0899000111", text(profile, R.id.inputPhoneNumber));
        assertEquals("82", text(profile, R.id.inputWeight));
        assertEquals(shownDate, text(profile, R.id.selectedDate));
        assertTrue(((RadioButton) profile.findViewById(R.id.radioFemale)).isChecked());
        assertEquals(2, ((Spinner) profile.findViewById(R.id.bloodType)).getSelectedItemPosition());
    }

    @Test
    public void leavingTheProfileWarnsOfEditsNotYetSaved() throws Exception {
        loggedIn(null);
        Activity profile = openProfile();
        // With nothing edited, back finishes straight away, with no dialog.
        profile.onBackPressed();
        assertTrue(profile.isFinishing());

        restart();
        loggedIn("0888123456");
        profile = openProfile();
        type(profile, R.id.inputWeight, "70");
        profile.onBackPressed();
        assertEquals(profile.getString(R.string.edit_profile_changes_not_saved),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        // After a save, the saved values become the baseline for the check on back.
        click(profile, R.id.toolbarButtonRight);
        assertEquals(profile.getString(R.string.edit_profile_success), toast());
        type(profile, R.id.inputWeight, "71");
        ShadowAlertDialog.reset();
        profile.onBackPressed();
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
        // Typing back the saved weight leaves no difference, so back finishes without a dialog;
        // reset() before each press keeps an older dialog from passing the check.
        type(profile, R.id.inputWeight, "70");
        ShadowAlertDialog.reset();
        profile.onBackPressed();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(profile.isFinishing());
    }

    @Test
    public void avatarFromTheCameraIsUploaded() throws Exception {
        String token = loggedIn(null);
        Robolectric.buildContentProvider(MediaScanner.class).create(MediaStore.AUTHORITY);
        Activity profile = openProfile();
        ShadowActivity.IntentForResult camera = pickAvatar(profile, 1);
        assertEquals(1001, camera.requestCode);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // The camera writes to EXTRA_OUTPUT rather than returning data, so the test writes the PNG
        // there and sends a null result intent.
        Uri photo = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (FileOutputStream out = new FileOutputStream(new File(photo.getPath()))) {
            out.write(png());
        }
        shadowOf(profile).receiveResult(camera.intent, Activity.RESULT_OK, null);
        click(profile, R.id.toolbarButtonRight);
        assertNotNull(account(token).avatar);
    }

    @Test
    public void profileEditRefusesBadPasswordsAndAsksBeforeDroppingChanges() throws Exception {
        String token = loggedIn(null);
        Activity profile = openProfile();
        type(profile, R.id.inputCurrentPassword, "secret1");
        type(profile, R.id.inputPass, "secret2");
        type(profile, R.id.inputConfirmPass, "secret3");
        click(profile, R.id.toolbarButtonRight);
        // The mismatch is caught on the device; the wrong current password below is refused by the
        // server, and the stored password stays secret1.
        assertEquals(profile.getString(R.string.passwords_do_not_match), toast());

        type(profile, R.id.inputCurrentPassword, "wrong");
        type(profile, R.id.inputConfirmPass, "secret2");
        click(profile, R.id.toolbarButtonRight);
        assertEquals("Текущата парола е грешна.", toast());
        assertEquals("secret1", account(token).password);

        ShadowActivity.IntentForResult gallery = pickAvatar(profile, 0);
        // A gallery result with no data URI ends in the upload error toast.
        shadowOf(profile).receiveResult(gallery.intent, Activity.RESULT_OK, null);
        assertEquals(profile.getString(R.string.image_upload_error), toast());

        profile.onBackPressed();
        // Idling lets the confirmation dialog appear; the typed password fields count as unsaved
        // edits, so the activity stays open.
        shadowOf(getMainLooper()).idle();
        assertEquals(profile.getString(R.string.edit_profile_changes_not_saved),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertFalse(profile.isFinishing());
    }
}
