/*
 * Offers two help actions on one screen, an emergency row and a ticket-submission row. Both open
 * the Tickets activity with a boolean extra that names the flow to start. onCreate gets the
 * analytics tracker, applies the language, inflates the layout, builds the toolbar and then wires
 * the two rows. The emergency row's color follows the shared Singleton's emergency flag and is set
 * again in onResume, so a change made in SettingsActivity shows on return. When the flag is off or
 * unset, tapping the row opens an action sheet whose one extra button leads to SettingsActivity.
 */
package bg.api.lima.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import bg.api.lima.MyApplication;
import bg.api.lima.R;
import bg.api.lima.classes.Singleton;
import bg.api.lima.fragments.ActionSheet;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class SubmitHelp extends ActionBarActivity implements View.OnClickListener, ActionSheet.ActionSheetListener
{

    /**
     * Taken from the application in onCreate and used in onResume to report a screen view, so it
     * must be set before the first onResume.
     */
    private Tracker mTracker;

    private Drawable navDrawable;
    private ActionBar actionBar;
    private TextView backIndicatorText;

    private LinearLayout callAmbulance;
    private LinearLayout submitTicket;


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        MyApplication application = (MyApplication) getApplication();
        mTracker = application.getDefaultTracker();
        // Runs before setContentView, so it takes effect before any layout is inflated.
        MyApplication.updateLanguage(this);

        setContentView(R.layout.submit_help_activity);

        setUpNavigation();

        initViews();
    }


    private void initViews()
    {
        callAmbulance = (LinearLayout) findViewById(R.id.callAmbulance);
        submitTicket = (LinearLayout) findViewById(R.id.submitTicket);

        callAmbulance.setOnClickListener(this);

        // isEmergencyEnabled returns a nullable Boolean, and unboxing null would throw, so null is
        // tested first; on null the row keeps the layout's own background here.
        if(Singleton.getInstance().isEmergencyEnabled() != null)
        {
            if(Singleton.getInstance().isEmergencyEnabled())
            {
                callAmbulance.setBackgroundColor(getResources().getColor(R.color.action_info_box_red_color));
            }
            else
            {
                callAmbulance.setBackgroundColor(getResources().getColor(R.color.dark_gray_font_color));
            }
        }

        submitTicket.setOnClickListener(this);
    }


    private void setUpNavigation()
    {
        // The back arrow is tinted with MULTIPLY, so the resource's pixels are multiplied by
        // toolbar_back_arrow_color.
        navDrawable = getResources().getDrawable(R.drawable.ic_action_previous_item);
        navDrawable.setColorFilter(getResources().getColor(R.color.toolbar_back_arrow_color), PorterDuff.Mode.MULTIPLY);

        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        LayoutInflater inflator = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent and then added to the toolbar, so this custom view supplies the
        // back label and title instead of the action bar's own.
        View v = inflator.inflate(R.layout.toolbar_custom_view, null);

        TextView backText = (TextView) v.findViewById(R.id.backIndicator);
        backText.setCompoundDrawablesWithIntrinsicBounds(navDrawable, null, null, null);

        toolbar.addView(v);
        setSupportActionBar(toolbar);

        actionBar = getSupportActionBar();
        // Home, title and up are all turned off so only the custom view's back label and title
        // show.
        actionBar.setHomeButtonEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(false);

        // Looked up through the activity, which works because the custom view is already attached
        // to the toolbar.
        backIndicatorText = (TextView) findViewById(R.id.backIndicator);
        backIndicatorText.setOnClickListener(this);

        TextView toolbarTitle = (TextView) findViewById(R.id.toolbarTitle);
        toolbarTitle.setText(getString(R.string.submit_help_activity_title));
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        mTracker.setScreenName("SubmitTicket-Emergency");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());


        // Unlike initViews, null is treated as disabled here, and since onResume always follows
        // onCreate, an unset flag ends up gray.
        if(Singleton.getInstance().isEmergencyEnabled() != null && Singleton.getInstance().isEmergencyEnabled())
        {
            callAmbulance.setBackgroundColor(getResources().getColor(R.color.action_info_box_red_color));
        }
        else
        {
            callAmbulance.setBackgroundColor(getResources().getColor(R.color.dark_gray_font_color));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Returns true without inflating anything, so the options menu is empty.
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onClick(View v)
    {

        switch (v.getId())
        {
            case R.id.callAmbulance:
                // Same null-safe test as onResume: the Tickets flow starts only when the flag is
                // exactly true.
                if(Singleton.getInstance().isEmergencyEnabled() != null && Singleton.getInstance().isEmergencyEnabled())
                {

                    Intent intent = new Intent(this, Tickets.class);
                    intent.putExtra("trigger_ambulance_accident", true);
                    startActivity(intent);
                }
                else
                {
                    // The action sheet style is applied to this activity's theme before the sheet
                    // is built.
                    setTheme(R.style.ActionSheetStyleIOS7);
                    ActionSheet.createBuilder(this, getSupportFragmentManager())
                            .setCancelButtonTitle(getString(R.string.cancel))
                            .setOtherButtonTitles(getString(R.string.change_settings))
                            .setCancelableOnTouchOutside(true).setListener(this).setFirstButtonHighlighted(false).show();
                }
                break;

            case R.id.submitTicket:
                Intent intent = new Intent(this, Tickets.class);
                intent.putExtra("trigger_submit_ticket", true);
                startActivity(intent);
                break;

            case R.id.backIndicator:
                // Calls the superclass back handling directly, just as the system back key would.
                super.onBackPressed();
                break;

            default:
                break;
        }
    }


    @Override
    public void onDismiss(ActionSheet actionSheet, boolean isCancel)
    {
    }


    @Override
    public void onOtherButtonClick(ActionSheet actionSheet, int index)
    {
        // The sheet built in onClick has one extra button, so index 0 is always the
        // change-settings button.
        if(index == 0)
        {
            Intent intent = new Intent(this, SettingsActivity.class);
            startActivity(intent);
        }
    }
}
