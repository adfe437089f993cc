/*
 * Activity whose toolbar and slide-out navigation drawer depend on its runtime class: the toolbar
 * icon and the skip-if-already-here checks both use getClass().getSimpleName(). onCreate inflates
 * the drawer layout, picks the icon and hands the drawer, toolbar and icon to NavDrawerFragment.
 * Drawer taps come back through onNavigationDrawerItemSelected, which closes the drawer and starts
 * the chosen activity after a short delay. The selected row lives in the static
 * NavAdapter.mSelectedPosition, shared by every screen, so a resumed screen highlights the same
 * row. Back first closes an open drawer.
 */
package bg.api.lima.classes;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;

import bg.api.lima.R;
import bg.api.lima.activities.AccidentDetectionActivity;
import bg.api.lima.activities.CurrentInformation;
import bg.api.lima.activities.Home;
import bg.api.lima.activities.MyCarActivity;
import bg.api.lima.activities.MyTicketsList;
import bg.api.lima.activities.Profile;
import bg.api.lima.activities.SettingsActivity;
import bg.api.lima.activities.SubmitHelp;
import bg.api.lima.activities.Tickets;
import bg.api.lima.adapters.NavAdapter;
import bg.api.lima.fragments.NavDrawerFragment;
import bg.api.lima.utils.UserUtils;
import bg.api.lima.utils.Utils;

import java.io.FileNotFoundException;

public class NavigationDrawerClass extends ActionBarActivity implements DrawerCallbacks {

    private NavDrawerFragment mNavigationNavDrawerFragment;
    private Toolbar mToolbar;
    private Drawable navDrawable;
    private ActionBar actionBar;
    /**
     * Delay in milliseconds before a chosen screen starts: the platform's short animation time
     * plus 75, read once in onCreate.
     */
    private int config_shortAnimTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.drawer_layout);

        navDrawable = getNavigationIconDrawable();

        mToolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);

        // setElevation exists only from API 21, so older devices keep the toolbar without
        // elevation.
        if (Build.VERSION.SDK_INT >= 21) {
            mToolbar.setElevation(29);
        }

        // The same drawable serves as the toolbar navigation icon and as the home-as-up indicator,
        // so both show one icon.
        mToolbar.setNavigationIcon(navDrawable);
        setSupportActionBar(mToolbar);
        actionBar = getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setHomeAsUpIndicator(navDrawable);

        DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.drawer);
        // The fragment must be declared in R.layout.drawer_layout; setup then wires it to the
        // DrawerLayout, the toolbar and the icon.
        mNavigationNavDrawerFragment = (NavDrawerFragment)getFragmentManager().findFragmentById(R.id.fragment_drawer);
        mNavigationNavDrawerFragment.setup(R.id.fragment_drawer, drawerLayout, mToolbar, navDrawable);
        config_shortAnimTime = (getResources().getInteger(android.R.integer.config_shortAnimTime)) + 75;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Restores the shared highlight when returning to a screen; null (nothing chosen yet) and
        // 0 are left untouched.
        if (NavAdapter.mSelectedPosition != null) {
            if (NavAdapter.mSelectedPosition!=0) mNavigationNavDrawerFragment.getAdapter().selectPosition(NavAdapter.mSelectedPosition);
        }
    }

    /**
     * Maps the runtime class's simple name through EnumActivity.valueOf, so a class whose simple
     * name is not an EnumActivity constant makes valueOf throw IllegalArgumentException during
     * onCreate. Profile gets ic_lima_drawer; every other listed screen gets ic_lima_drawer_blue.
     */
    private Drawable getNavigationIconDrawable() {

        String currentClassName = this.getClass().getSimpleName();
        Drawable iconDrawable;
        EnumActivity currentActivity = EnumActivity.valueOf(currentClassName);
        switch (currentActivity) {
            case Profile:
                iconDrawable = getResources().getDrawable(R.drawable.ic_lima_drawer);
                break;
            default:
                iconDrawable = getResources().getDrawable(R.drawable.ic_lima_drawer_blue);
        }
        return iconDrawable;
    }

    /**
     * Positions 1 to 8 each open one screen; any other position, including 0, only updates the
     * stored selection. Most cases do nothing when the target is the current screen, comparing
     * simple class names. Positions 4 and 6 start their ticket list unconditionally, with
     * display_public_tickets set to true or false. Positions 5 and 7 need a network connection.
     */
    @Override
    public void onNavigationDrawerItemSelected(int position) {

        String currentClassName = this.getClass().getSimpleName();
        boolean isNetworkAvailable = Utils.isNetworkAvailable(NavigationDrawerClass.this);
        // Saved before the overwrite below so that a refused choice can restore it.
        int lastSelectedPosition = NavAdapter.mSelectedPosition;

        // Stored before the switch so the highlight follows the tap, even when nothing starts
        // because the user is already on that screen.
        NavAdapter.mSelectedPosition = position;

        Intent intent;
        switch (position) {
            case 1:
                if (!currentClassName.equals(Home.class.getSimpleName())) {
                    mNavigationNavDrawerFragment.closeDrawer();
                    intent = new Intent(this, Home.class);
                    Handler h = new Handler();
                    // The drawer is closed first and the activity starts config_shortAnimTime
                    // later, so the drawer's closing animation can run before the new screen
                    // appears. The Handler is created here on the calling thread and posts back to
                    // its looper.
                    h.postDelayed(new NavRunnable(intent), config_shortAnimTime);
                }
                break;
            case 2:
                if (!currentClassName.equals(AccidentDetectionActivity.class.getSimpleName())) {
                    mNavigationNavDrawerFragment.closeDrawer();
                    intent = new Intent(this, AccidentDetectionActivity.class);
                    Handler h = new Handler();
                    h.postDelayed(new NavRunnable(intent), config_shortAnimTime);
                }
                break;
            case 3:
                if (!currentClassName.equals(CurrentInformation.class.getSimpleName())) {
                    mNavigationNavDrawerFragment.closeDrawer();
                    intent = new Intent(this, CurrentInformation.class);
                    Handler h = new Handler();
                    h.postDelayed(new NavRunnable(intent), config_shortAnimTime);
                }
                break;
            case 4: { // Public tickets
                mNavigationNavDrawerFragment.closeDrawer();
                intent = new Intent(this, Tickets.class);
                intent.putExtra("display_public_tickets", true);  // If extra is set - shows public tickets
                Handler h = new Handler();
                h.postDelayed(new NavRunnable(intent), config_shortAnimTime);
                break;
            }
            case 5:
                if (isNetworkAvailable) {
                    if (!currentClassName.equals(SubmitHelp.class.getSimpleName())) {
                        mNavigationNavDrawerFragment.closeDrawer();
                        intent = new Intent(this, SubmitHelp.class);
                        Handler h = new Handler();
                        h.postDelayed(new NavRunnable(intent), config_shortAnimTime);
                    }
                } else {
                    // Without a connection the previous position is put back, the drawer stays
                    // open and a toast says a network is needed.
                    NavAdapter.mSelectedPosition = lastSelectedPosition;
                    Utils.toastNetworkRequired(this);
                }
                break;
            case 6: { // My tickets
                mNavigationNavDrawerFragment.closeDrawer();
                intent = new Intent(this, MyTicketsList.class);
                intent.putExtra("display_public_tickets", false);
                Handler h = new Handler();
                h.postDelayed(new NavRunnable(intent), config_shortAnimTime);
                break;
            }
            case 7:
                if (isNetworkAvailable) {
                    if (!currentClassName.equals(MyCarActivity.class.getSimpleName())) {
                        mNavigationNavDrawerFragment.closeDrawer();
                        intent = new Intent(this, MyCarActivity.class);
                        Handler h = new Handler();
                        h.postDelayed(new NavRunnable(intent), config_shortAnimTime);
                    }
                } else {
                    NavAdapter.mSelectedPosition = lastSelectedPosition;
                    Utils.toastNetworkRequired(this);
                }
                break;
            case 8:
                if (!currentClassName.equals(SettingsActivity.class.getSimpleName())) {
                    mNavigationNavDrawerFragment.closeDrawer();
                    intent = new Intent(this, SettingsActivity.class);
                    Handler h = new Handler();
                    h.postDelayed(new NavRunnable(intent), config_shortAnimTime);
                }
                break;
            default:
                break;
        }
    }

    private void resetUser() {
        Singleton.getInstance().setUser(null);

        SharedPreferences sharedpreferences = getSharedPreferences("LIMA_PREFS", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedpreferences.edit();
        editor.remove("user_token");
        editor.remove("user_id");
        editor.commit();

        try {
            UserUtils.deleteObject(this);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        Intent intent = new Intent(this, Profile.class);
        startActivity(intent);
        finish();
    }

    @Override
    public void onBackPressed() {
        // An open drawer consumes Back; only when it is closed does the activity get the default
        // Back handling.
        if (mNavigationNavDrawerFragment.isDrawerOpen()) mNavigationNavDrawerFragment.closeDrawer();
        else super.onBackPressed();
    }

    /**
     * Only these names are accepted by getNavigationIconDrawable.
     */
    private enum EnumActivity {
        MainActivity, Profile, Tickets, MyTickets, Ticket, Home, RoadStatusMap,
    }

    /**
     * Defers startActivity so it can be posted with a delay; it holds the intent until the handler
     * runs it.
     */
    private class NavRunnable implements Runnable {
        private Intent intent;
        public NavRunnable(Intent _intent) {
            intent = _intent;
        }

        @Override
        public void run() {
            startActivity(intent);
        }
    }

}
