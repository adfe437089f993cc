/*
 * Shows the app settings screen and keeps its choices in step with the shared Singleton, the
 * "LIMA_PREFS" preferences and the server. onCreate seeds four feature flags from preferences only
 * when the Singleton holds no value yet. Toggles write to the Singleton, and onPause writes those
 * values back. The allow-contact choice is held in a field and sent to the server once, from
 * onDestroy, if it changed. A language change saves the key, updates the locale and relaunches
 * this activity with "force_update_content", which makes the new onCreate start the UpdateContent
 * service and Home. Logout clears the stored user and opens Loading.
 */
package bg.api.lima.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import bg.api.lima.MyApplication;
import bg.api.lima.R;
import bg.api.lima.classes.Singleton;
import bg.api.lima.classes.User;
import bg.api.lima.fragments.AboutLimaFragment;
import bg.api.lima.services.UpdateContent;
import bg.api.lima.tasks.ApiCall;
import bg.api.lima.utils.Constants;
import bg.api.lima.utils.UserUtils;
import bg.api.lima.utils.Utils;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the click listener for the toolbar back indicator, the about row and the logout row,
 * all routed through onClick by view id.
 */
public class SettingsActivity extends ActionBarActivity implements View.OnClickListener {

    private Context context;
    private ActionBar actionBar;

    private User currentUser;
    private SharedPreferences settings;

    private ToggleButton toggleAllowContact;
    private ToggleButton toggleEmergency;
    private ToggleButton toggleAccidentDetection;
    private ToggleButton toggleNotifications;
    private ToggleButton toggleNotificationsSound;
    private LinearLayout aboutLima;
    private LinearLayout logout;

    private TextView backIndicatorText;

    private Drawable navDrawable;

    private FragmentManager fragmentManager;
    private AboutLimaFragment aboutLimaFragment;
    private ArrayAdapter<String> mAdapter;
    private Spinner languageSpinner;
    private String currentLang;

    private Tracker mTracker;

    private Handler restartHandler;

    /**
     * The allow-contact value still to be sent; it only becomes true from the toggle when the user
     * has a phone number.
     */
    private boolean allowContact;
    /**
     * Snapshot taken in initViews and compared in onDestroy to decide whether a server update is
     * needed.
     */
    private boolean initialAllowContactValue;
    private boolean allowContactUpdated = false;

    /**
     * Sampled once in onCreate and never refreshed, so a connection that appears later does not
     * enable the onDestroy update.
     */
    private boolean isNetworkEnabled;
    /**
     * Set by resetUser so onDestroy does not send an update with a token that has just been
     * cleared.
     */
    private boolean loggedOut = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        MyApplication application = (MyApplication) getApplication();
        mTracker = application.getDefaultTracker();

        MyApplication.updateLanguage(this);

        setContentView(R.layout.activity_settings);

        Intent intent = getIntent();

        // The extra comes from restartActivity, which always sets it to true; setup below still
        // runs after Home is started.
        if (intent != null && intent.hasExtra("force_update_content")) {
            Boolean forceUpdateContent = intent.getBooleanExtra("force_update_content", false);

            if (forceUpdateContent) {
                //updates content
                Intent i = new Intent(this, UpdateContent.class);
                startService(i);
            }

            Intent in = new Intent(this, Home.class);
            startActivity(in);
        }

        context = this;

        // Gates both the toast in the allow-contact toggle and the update in onDestroy.
        isNetworkEnabled = Utils.isNetworkAvailable(this);

        UserUtils.checkUser(this);
        // May be null; every later use of the user checks for that first, or is reachable only
        // when allowContact changed, which needs a user.
        currentUser = Singleton.getInstance().getUser();
        setUpNavigation();

        settings = getSharedPreferences("LIMA_PREFS", 0);

        // Falls back to "bg" only when no key is stored; the empty default in getString is never
        // used because contains is checked first.
        currentLang = "bg";
        if (settings.contains("language")) {
            currentLang = settings.getString("language", "");
        }

        /**
         * SharedPreferences - Emergency enabled.
         */
        if (Singleton.getInstance().isEmergencyEnabled() == null) {
            // A value already in the Singleton wins over the stored one. A missing key means true,
            // so on a fresh install all four flags start enabled. The same pattern repeats for the
            // next three flags.
            Boolean isEmergencyEnabled = true;
            if (settings.contains("emergency_enabled"))
                isEmergencyEnabled = settings.getBoolean("emergency_enabled", isEmergencyEnabled);
            Singleton.getInstance().setEmergencyEnabled(isEmergencyEnabled);
        }

        /**
         * SharedPreferences - Accident detection enabled.
         */
        if (Singleton.getInstance().isAccidentDetectionEnabled() == null) {
            Boolean isAccidentDetectionEnabled = true;
            if (settings.contains("accident_detection_enabled"))
                isAccidentDetectionEnabled = settings.getBoolean("accident_detection_enabled", isAccidentDetectionEnabled);
            Singleton.getInstance().setAccidentDetectionEnabled(isAccidentDetectionEnabled);
        }

        /**
         * SharedPreferences - Local notifications enabled.
         */
        if (Singleton.getInstance().areLocalNotificationsEnabled() == null) {
            Boolean notificationsEnabled = true;
            if (settings.contains("notifications_enabled"))
                notificationsEnabled = settings.getBoolean("notifications_enabled", notificationsEnabled);
            Singleton.getInstance().setLocalNotificationsEnabled(notificationsEnabled);
        }

        /**
         * SharedPreferences - Notifications sound enabled.
         */
        if (Singleton.getInstance().isNotificationsSoundEnabled() == null) {
            Boolean isSoundEnabled = true;
            if (settings.contains("notifications_sound_enabled"))
                isSoundEnabled = settings.getBoolean("notifications_sound_enabled", isSoundEnabled);
            Singleton.getInstance().setNotificationsSoundEnabled(isSoundEnabled);
        }

        // Without a user or info, allowContact keeps its false default.
        if (currentUser != null && currentUser.getInfo() != null)
            allowContact = currentUser.getInfo().getAllow_contact();

        // Must run after allowContact is set, because initViews copies it into
        // initialAllowContactValue and the toggle.
        initViews();

        fragmentManager = getSupportFragmentManager();
    }

    private void showLoading() {
        findViewById(R.id.overlay).setVisibility(View.VISIBLE);
    }

    private void hideLoading() {
        findViewById(R.id.overlay).setVisibility(View.GONE);
    }

    /**
     * Sends the pending allow-contact value to the edit endpoint. data carries the boolean as the
     * string "true" or "false" with the user's token, url holds the path and api_url the host. On
     * success the in-memory user info is updated too. Failures are printed only, leaving
     * allowContactUpdated false.
     */
    private void updateAllowContact() {

        Map<String, String> api_url = new HashMap<>();
        api_url.put("api_url", Constants.LIMA_ORION_API);

        Map<String, String> url = new HashMap<>();
        url.put("url", "/up/users/edit");

        Map<String, String> data = new HashMap<>();
        data.put("allow_contact", allowContact + "");
        data.put("user_token", currentUser.getAuth_token());

        try {
            // get() waits for the task's result, so the calling thread, here the one running
            // onDestroy, blocks until the call finishes.
            JSONObject resultJSON = new ApiCall().execute(url, data, api_url).get();
            if (resultJSON != null) {
                //noinspection unused
                JSONObject response = resultJSON.getJSONObject("response");
                JSONObject errors = resultJSON.getJSONObject("errors");

                Utils.toastJSONErrors(this, errors);

                // The errors object is empty only on success; any key counts as failure even after
                // the toast.
                if (errors.length() == 0) {
                    allowContactUpdated = true;
                    currentUser.getInfo().setAllow_contact(allowContact);
                }
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onDestroy() {

        //necessary if user login from this view, otherwise will send api call after he logout
        if (!allowContactUpdated && isNetworkEnabled && initialAllowContactValue != allowContact && !loggedOut) {
            MyApplication.LOG_DEBUG(this, " updating allow contact: " + allowContact + " loggedOut: " + loggedOut);
            updateAllowContact();
        }

        super.onDestroy();
    }

    @Override
    public void onPause() {
        // settings is null only if onCreate did not reach its assignment.
        if (settings != null) {
            SharedPreferences.Editor sharedPrefEditor = settings.edit();

            if (Singleton.getInstance().isEmergencyEnabled() != null)
                sharedPrefEditor.putBoolean("emergency_enabled", Singleton.getInstance().isEmergencyEnabled());
            sharedPrefEditor.putBoolean("accident_detection_enabled", Singleton.getInstance().isAccidentDetectionEnabled());
            if (Singleton.getInstance().areLocalNotificationsEnabled() != null)
                sharedPrefEditor.putBoolean("notifications_enabled", Singleton.getInstance().areLocalNotificationsEnabled());
            if (Singleton.getInstance().isNotificationsSoundEnabled() != null)
                sharedPrefEditor.putBoolean("notifications_sound_enabled", Singleton.getInstance().isNotificationsSoundEnabled());

            // commit writes synchronously, so a later onCreate in a new process reads these
            // values.
            sharedPrefEditor.commit();
        }

        // Cancels a pending language restart so it cannot fire after the screen has left the
        // foreground; onResume does the same.
        if (restartHandler != null)
            restartHandler.removeCallbacksAndMessages(null);

        // Detached while paused and reattached in onResume. The comparison with currentLang turns
        // the selection callback a Spinner gives on attach into a no-op.
        languageSpinner.setOnItemSelectedListener(null);

        super.onPause();
    }

    private void initViews() {

        aboutLima = ((LinearLayout) findViewById(R.id.aboutLima));
        aboutLima.setOnClickListener(this);

        logout = ((LinearLayout) findViewById(R.id.logout));
        logout.setOnClickListener(this);

        // Outer reference used by the anonymous listeners below.
        final SettingsActivity activity = this;

        toggleAllowContact = ((ToggleButton) findViewById(R.id.toggleAllowContact));
        // The state is set before the listener is attached, so the initial value does not trigger
        // it.
        toggleAllowContact.setChecked(allowContact);
        initialAllowContactValue = allowContact;
        toggleAllowContact.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Without a network only a toast is shown. The change is still recorded, but
                // onDestroy will not send it because isNetworkEnabled was false at creation.
                if (!isNetworkEnabled)
                    Utils.toastNetworkRequired(activity);

                if (isChecked) {
                    if (currentUser == null || TextUtils.isEmpty(currentUser.getPhoneNumber())) {
                        showPhoneNumberRequiredDialog();
                        // Reverting re-enters this listener with isChecked false, which stores
                        // false in allowContact.
                        toggleAllowContact.setChecked(false);
                    } else {
                        allowContact = isChecked;
                    }
                } else {
                    allowContact = isChecked;
                }
            }
        });

        toggleEmergency = ((ToggleButton) findViewById(R.id.toggleEmergency));
        if (Singleton.getInstance().isEmergencyEnabled() != null)
            toggleEmergency.setChecked(Singleton.getInstance().isEmergencyEnabled());
        toggleEmergency.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    if (currentUser == null || TextUtils.isEmpty(currentUser.getPhoneNumber())) {
                        showPhoneNumberRequiredDialog();
                        // Same rule as allow contact: the revert re-enters the listener and stores
                        // false in the Singleton.
                        toggleEmergency.setChecked(false);
                    } else {
                        Singleton.getInstance().setEmergencyEnabled(isChecked);
                    }
                } else {
                    Singleton.getInstance().setEmergencyEnabled(isChecked);
                }
            }
        });

        toggleAccidentDetection = ((ToggleButton) findViewById(R.id.toggleAccidentDetection));
        if (Singleton.getInstance().isAccidentDetectionEnabled() != null)
            toggleAccidentDetection.setChecked(Singleton.getInstance().isAccidentDetectionEnabled());
        toggleAccidentDetection.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Accident detection, notifications and sound need no phone number and go straight
                // to the Singleton.
                Singleton.getInstance().setAccidentDetectionEnabled(isChecked);
            }
        });

        toggleNotifications = ((ToggleButton) findViewById(R.id.toggleWarningNotifications));
        if (Singleton.getInstance().areLocalNotificationsEnabled() != null)
            toggleNotifications.setChecked(Singleton.getInstance().areLocalNotificationsEnabled());
        toggleNotifications.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Singleton.getInstance().setLocalNotificationsEnabled(isChecked);
            }
        });

        toggleNotificationsSound = ((ToggleButton) findViewById(R.id.toggleNotificationsSound));
        if (Singleton.getInstance().isNotificationsSoundEnabled() != null)
            toggleNotificationsSound.setChecked(Singleton.getInstance().isNotificationsSoundEnabled());
        toggleNotificationsSound.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Singleton.getInstance().setNotificationsSoundEnabled(isChecked);
            }
        });

        languageSpinner = (Spinner) findViewById(R.id.languageSpinner);

        // Entry order must match the mapping used here and in setLanguageListener: position 0 is
        // "bg", position 1 is "en".
        mAdapter = new ArrayAdapter<String>(this,
                R.layout.activity_my_car_spinner_item,
                getResources().getStringArray(R.array.languages));
        languageSpinner.setAdapter(mAdapter);

        // Any other stored key leaves the Spinner on its default first entry.
        switch (currentLang) {
            case "bg":
                languageSpinner.setSelection(0);
                break;
            case "en":
                languageSpinner.setSelection(1);
                break;
        }

        // Attached after setSelection so the preset selection is already in place.
        setLanguageListener();
    }

    /**
     * Positive button: shows the overlay, opens Profile and finishes this screen. The negative
     * button only dismisses. context is set in onCreate, before any dialog can exist.
     */
    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                showLoading();
                Intent in = new Intent(context, Profile.class);
                startActivity(in);
                finish();
            }
        }
    };

    /**
     * Shown when a toggle needs a phone number; the positive button leads to Profile.
     */
    private void showPhoneNumberRequiredDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.phone_number_required))
                .setPositiveButton(getString(R.string.save_changes), dialogClickListener)
                .setNegativeButton(R.string.back, dialogClickListener)
                .show();
    }

    @Override
    protected void onResume() {

        super.onResume();

        mTracker.setScreenName("Settings");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        // Clears an overlay shown before leaving, for example by the Profile dialog button.
        hideLoading();

        if (restartHandler != null)
            restartHandler.removeCallbacksAndMessages(null);

        // Restores the listener removed in onPause.
        setLanguageListener();
    }

    /**
     * Turns a Spinner choice into a language change. Example: currentLang is "bg" and the user
     * picks position 1, giving "en". The locale is switched, "en" is saved, the Singleton is told,
     * and after config_shortAnimTime restartActivity runs, which waits that long again before
     * relaunching.
     */
    private void setLanguageListener() {
        languageSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                String langKey = null;
                switch (position) {
                    case 0:
                        langKey = "bg";
                        break;
                    case 1:
                        langKey = "en";
                        break;
                }

                // Filters out reselection of the active language, including the callback fired
                // when the listener is attached.
                if (!currentLang.equals(langKey)) { //selected new language

                    showLoading();

                    Locale locale = new Locale(langKey);
                    Locale.setDefault(locale);
                    Configuration config = new Configuration();
                    config.locale = locale;
                    // Updates the base context's resources so strings loaded from now on use the
                    // new locale; only the locale is set in this Configuration.
                    getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());

                    SharedPreferences.Editor sharedPrefEditor = settings.edit();
                    sharedPrefEditor.putString("language", langKey);
                    // Committed synchronously so the relaunched activity reads the new key in
                    // onCreate.
                    sharedPrefEditor.commit();

                    currentLang = langKey;
                    Singleton.getInstance().setUserLanguage(currentLang);

                    // Kept in a field so onPause and onResume can cancel it; the Handler created
                    // inside restartActivity is not tracked.
                    restartHandler = new Handler();
                    restartHandler.postDelayed(new Runnable() {
                        public void run() {
                            restartActivity();
                        }
                    }, getResources().getInteger(android.R.integer.config_shortAnimTime));
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * Replaces this screen with a fresh instance after a short delay. The extra makes the new
     * onCreate start the UpdateContent service and launch Home.
     */
    public void restartActivity() {

        final SettingsActivity activity = this;

        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {

                Intent in = new Intent(activity, SettingsActivity.class);
                in.putExtra("force_update_content", true);
                startActivity(in);
                finish();
            }
        }, getResources().getInteger(android.R.integer.config_shortAnimTime));
    }

    /**
     * Builds a custom toolbar: a tinted back arrow drawn beside a back-indicator label, plus a
     * title. The default title and home button are hidden.
     */
    private void setUpNavigation() {

        navDrawable = getResources().getDrawable(R.drawable.ic_action_previous_item);
        // MULTIPLY tints the arrow with the toolbar colour; the drawable is kept in a field.
        navDrawable.setColorFilter(getResources().getColor(R.color.toolbar_back_arrow_color), PorterDuff.Mode.MULTIPLY);

        Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar);
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.toolbar_custom_view, null);

        backIndicatorText = (TextView) v.findViewById(R.id.backIndicator);
        backIndicatorText.setCompoundDrawablesWithIntrinsicBounds(navDrawable, null, null, null);

        myToolbar.addView(v);

        setSupportActionBar(myToolbar);
        actionBar = getSupportActionBar();
        actionBar.setHomeButtonEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(false);

        // Looked up again through the activity now that the custom view is in the toolbar; this
        // reference gets the click listener.
        backIndicatorText = (TextView) findViewById(R.id.backIndicator);
        backIndicatorText.setOnClickListener(this);

        TextView tv = (TextView) findViewById(R.id.toolbarTitle);
        tv.setText(getString(R.string.tab_settings));

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating anything, so the menu is empty.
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
    public void onBackPressed() {
        // Relabels the indicator before leaving; onClick does the same for the toolbar back
        // indicator.
        backIndicatorText.setText(getString(R.string.home_title));
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // The toolbar back label behaves like the system back key.
            case R.id.backIndicator:
                backIndicatorText.setText(getString(R.string.home_title));
                super.onBackPressed();
                break;
            case R.id.aboutLima:
                // While the about fragment is shown, the indicator reads "back".
                backIndicatorText.setText(getString(R.string.back));
                // Reuses a fragment already added under the tag, so repeated taps do not stack
                // duplicates in the container.
                aboutLimaFragment = (AboutLimaFragment) fragmentManager.findFragmentByTag("ABOUT_LIMA");

                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.setCustomAnimations(R.anim.right_to_left_enter, R.anim.right_to_left_exit, R.anim.pop_enter_left_to_right, R.anim.pop_exit_left_to_right);

                if (aboutLimaFragment == null) {
                    aboutLimaFragment = new AboutLimaFragment();
                    transaction.add(R.id.aboutLimaFragment, aboutLimaFragment, "ABOUT_LIMA");
                    // Both branches add to the back stack, so back pops the about page instead of
                    // leaving the screen.
                    transaction.addToBackStack("ABOUT_LIMA");
                } else {
                    transaction.show(aboutLimaFragment);
                    transaction.addToBackStack("ABOUT_LIMA");
                }

                transaction.commit();
                break;
            case R.id.logout:
                // resetUser shows the overlay as well, so the second call has no further effect.
                showLoading();
                resetUser();
                break;
        }
    }


    /**
     * Logs the user out. It clears the token, the Singleton user, the stored "user_token" and
     * "user_id" keys and the saved user object. After config_mediumAnimTime it opens Loading with
     * FLAG_ACTIVITY_CLEAR_TOP and finishes.
     */
    private void resetUser() {

        showLoading();

        UserUtils.clearToken(this);
        Singleton.getInstance().setUser(null);

        SharedPreferences settings = getSharedPreferences("LIMA_PREFS", 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.remove("user_token");
        editor.remove("user_id");
        editor.commit();

        try {
            UserUtils.deleteObject(this);
        } catch (FileNotFoundException e) {
            // A missing file only gets printed; logout continues.
            e.printStackTrace();
        }

        // Set before finish so the onDestroy it triggers skips the allow-contact update.
        loggedOut = true;

        final SettingsActivity activity = this;

        Handler h = new Handler();
        h.postDelayed(new Runnable() {
            public void run() {
                Intent i = new Intent(activity, Loading.class);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);

                finish();
            }
        }, getResources().getInteger(android.R.integer.config_mediumAnimTime));

    }
}
