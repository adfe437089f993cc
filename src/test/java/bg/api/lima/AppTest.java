package bg.api.lima;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import backend.Hydra;
import backend.LimaServer;
import backend.LimaServer.Account;
import bg.api.lima.activities.Home;
import bg.api.lima.activities.Loading;
import bg.api.lima.classes.Singleton;
import bg.api.lima.services.UpdateContent;
import bg.api.lima.tasks.ApiCall;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the job tests: the app under Robolectric against the back end's replacement, with
 * helpers that set up what a user would already have done.
 */
@RunWith(LimaTestRunner.class)
public abstract class AppTest {

    private static int accounts;

    /** The app as the system runs it for this test. */
    protected final Application app = RuntimeEnvironment.getApplication();

    /** Each test starts as a new process would: nothing left in Singleton by an earlier test. */
    @Before
    public void freshProcess() throws Exception {
        restart();
    }

    /** As after a process restart: the in-memory state (Singleton) is gone, stored data stays. */
    protected static void restart() throws Exception {
        Field instance = Singleton.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** The app's stored settings and login. */
    protected static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("LIMA_PREFS", Context.MODE_PRIVATE);
    }

    /** A fresh e-mail address, so tests never share an account on the replacement. */
    protected static String newEmail() {
        return "driver" + (++accounts) + "_" + System.nanoTime() + "@example.com";
    }

    /** Registers an account through the app's own API call; returns the reply's response. */
    protected static JSONObject register(String email, String password, String phone) throws Exception {
        Map<String, String> url = new HashMap<>();
        url.put("url", "/up/users/registration");
        Map<String, String> data = new HashMap<>();
        data.put("email", email);
        data.put("password", password);
        data.put("confirm_pass", password);
        data.put("first_name", "Ivan");
        data.put("last_name", "Petrov");
        if (phone != null) {
            data.put("phone_number", phone);
        }
        return new ApiCall().execute(url, data).get().getJSONObject("response");
    }

    /** A registered user whose login is stored as after a successful log in; returns the token. */
    protected static String loggedIn(String phone) throws Exception {
        JSONObject response = register(newEmail(), "secret1", phone);
        prefs().edit()
                .putString("user_token", response.getString("user_token"))
                .putInt("user_id", response.getInt("user_id"))
                .commit();
        return response.getString("user_token");
    }

    /** The server's account behind a token. */
    protected static Account account(String token) {
        synchronized (LimaServer.class) {
            return LimaServer.users.get(LimaServer.sessions.get(token));
        }
    }

    /** Calls the replacement as the app does, as the user with this token; returns the response. */
    protected static JSONObject call(String path, String token, String... fields) throws Exception {
        Map<String, String> url = new HashMap<>();
        url.put("url", path);
        Map<String, String> data = new HashMap<>();
        data.put("user_token", token);
        for (int i = 0; i < fields.length; i += 2) {
            data.put(fields[i], fields[i + 1]);
        }
        return new ApiCall().execute(url, data).get().getJSONObject("response");
    }

    /** Reports a ticket at the point as the user with this token; returns its id. */
    protected static int addTicket(String token, String title, double lat, double lng) throws Exception {
        return call("/up/tickets/add", token, "title", title, "point_lat", "" + lat, "point_lng", "" + lng).getInt("ticket_id");
    }

    /** The title of the seed closure with this id. */
    protected static String closure(int id) {
        synchronized (LimaServer.class) {
            for (Map<String, Object> c : Hydra.closures) {
                if (((Number) c.get("id")).intValue() == id) return (String) c.get("title");
            }
        }
        return null;
    }

    /** Taps the launcher icon and follows the screens the app opens; returns the one it settles on. */
    protected static Activity launch() throws Exception {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        return Start.follow(Robolectric.buildActivity(Loading.class, intent).setup().get());
    }

    /** Follows the screens the given one opens, as the system would. */
    protected static Activity follow(Activity screen) throws Exception {
        return Start.follow(screen);
    }

    /** Clicks a view and follows the screen it opens. */
    protected static Activity open(Activity from, int viewId) throws Exception {
        from.findViewById(viewId).performClick();
        return follow(from);
    }

    /** Reaches Home from the launcher (a login must be stored) and runs the content refresh Loading started. */
    protected static Activity home() throws Exception {
        Activity home = launch();
        assertTrue(home instanceof Home);
        refresh();
        return home;
    }

    /** Logs in, reaches Home and runs the content refresh Loading started. */
    protected static Activity homeWithContent() throws Exception {
        loggedIn(null);
        return home();
    }

    /** Runs the content refresh service as the system would. */
    protected static void refresh() {
        Intent update = new Intent(RuntimeEnvironment.getApplication(), UpdateContent.class);
        Robolectric.buildIntentService(UpdateContent.class, update).create().handleIntent();
        shadowOf(getMainLooper()).idle();
    }

    /** The next started service of that type (others started meanwhile are passed over), or null. */
    protected static Intent started(Class<?> type) {
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(type.getName())) {
                return i;
            }
        }
        return null;
    }

    /** Types the text into the field with this id. */
    protected static void type(View screen, int id, String text) {
        ((TextView) screen.findViewById(id)).setText(text);
    }

    /** Types the text into the screen's field with this id. */
    protected static void type(Activity screen, int id, String text) {
        type(screen.getWindow().getDecorView(), id, text);
    }

    /** The text the screen's view with this id shows. */
    protected static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** The text the view with this id shows. */
    protected static String text(View screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Clicks the view with this id and runs the work it posts. */
    protected static void click(View screen, int id) {
        screen.findViewById(id).performClick();
        shadowOf(getMainLooper()).idle();
    }

    /** Clicks the screen's view with this id and runs the work it posts. */
    protected static void click(Activity screen, int id) {
        click(screen.getWindow().getDecorView(), id);
    }

    /** Runs posted work until the condition holds (background tasks post their results). */
    protected static void until(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 400 && !condition.call(); i++) {
            shadowOf(getMainLooper()).idleFor(25, TimeUnit.MILLISECONDS);
            Thread.sleep(25);
        }
        assertTrue(condition.call());
    }

    /** Types into a Places autocomplete field and picks the first suggestion. */
    protected static void pick(final AutoCompleteTextView field, final String typed) throws Exception {
        field.requestFocus();
        field.setText(typed);
        until(() -> field.getAdapter().getCount() > 0 && field.getAdapter().getItem(0).toString().startsWith(typed));
        field.getOnItemClickListener().onItemClick(null, field, 0, 0);
        shadowOf(getMainLooper()).idle();
    }

    /** The map of a screen that shows one. */
    protected static GoogleMap map(Activity screen) {
        return ((SupportMapFragment) ((FragmentActivity) screen).getSupportFragmentManager()
                .findFragmentByTag("map_fragment")).getMap();
    }

    /** The device's media scanner, asked by the platform about a camera's file:// output; names the file itself. */
    public static class MediaScanner extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return out;
        }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri u) { return null; }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }
}
