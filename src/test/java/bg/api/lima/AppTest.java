package bg.api.lima;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import bg.api.lima.activities.Loading;
import bg.api.lima.classes.Singleton;
import bg.api.lima.tasks.ApiCall;

/**
 * Base of the job tests: the app under Robolectric against the back end's replacement, with
 * helpers that set up what a user would already have done.
 */
@RunWith(LimaTestRunner.class)
public abstract class AppTest {

    private static int accounts;

    /** Each test starts as a new process would: nothing left in Singleton by an earlier test. */
    @Before
    public void freshProcess() throws Exception {
        Field instance = Singleton.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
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
        RuntimeEnvironment.getApplication().getSharedPreferences("LIMA_PREFS", Context.MODE_PRIVATE).edit()
                .putString("user_token", response.getString("user_token"))
                .putInt("user_id", response.getInt("user_id"))
                .commit();
        return response.getString("user_token");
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
}
