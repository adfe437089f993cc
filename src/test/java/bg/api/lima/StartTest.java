/*
 * Checks the first run with no stored login: launch() lands on Profile, and its login button,
 * email field and register button are all visible.
 */
package bg.api.lima;

import android.app.Activity;
import android.view.View;

import org.junit.Test;

import bg.api.lima.activities.Profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The start: with no stored login, the launcher reaches the login screen. */
public class StartTest extends AppTest {

    @Test
    public void launcherReachesTheLoginScreen() throws Exception {
        Activity screen = launch();
        assertTrue(screen instanceof Profile);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.loginBtn).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.inputEmail).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.regBtn).getVisibility());
    }
}
