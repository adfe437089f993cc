/*
 * Shows a status summary from the shared Singleton: a count of closed roads and a text saying
 * whether all passages are open, each coloured green or red. onCreate reads the two colours,
 * builds the toolbar and fills the views. onResume fills them again, because the Singleton values
 * may have changed while another screen was in front, and then hides the loading overlay. Tapping
 * either status area shows the overlay and opens the matching detail activity, and the toolbar's
 * back indicator returns to the previous screen.
 */
package bg.api.lima.activities;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.PersistableBundle;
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

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.Date;
import java.util.Locale;

import org.ocpsoft.prettytime.PrettyTime;

public class CurrentInformation extends ActionBarActivity implements
		View.OnClickListener {

	private TextView closedRoadsCount;
	private TextView passagesStatusText;

	private LinearLayout passagesStatusContainer;
	private LinearLayout roadsStatusContainer;

	private Drawable navDrawable;
	private TextView backIndicatorText;
	private ActionBar actionBar;

	private Resources res;

	/**
	 * Colour values are read once in onCreate. They must be set before initViews or onResume run,
	 * because both use them.
	 */
	private int GREEN_COLOR;
	private int RED_COLOR;
	private Tracker mTracker;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MyApplication application = (MyApplication) getApplication();
		mTracker = application.getDefaultTracker();
		MyApplication.updateLanguage(this);
		setContentView(R.layout.current_information_activity);
		res = getResources();
		GREEN_COLOR = res.getColor(R.color.roads_status_green_color);
		RED_COLOR = res.getColor(R.color.roads_status_red_color);
		// Both calls look up views in the layout set above, so setContentView has to come first.
		setUpNavigation();
		initViews();
	}

	/**
	 * The overlay is shown just before another activity starts and is hidden in onResume, so it
	 * covers the screen during the switch and is gone when the user returns.
	 */
	private void showLoading() {
		findViewById(R.id.overlay).setVisibility(View.VISIBLE);
	}

	private void hideLoading() {
		findViewById(R.id.overlay).setVisibility(View.GONE);
	}

	private void initViews() {
		passagesStatusContainer = (LinearLayout) findViewById(R.id.passagesStatusContainer);
		roadsStatusContainer = (LinearLayout) findViewById(R.id.roadsStatusContainer);

		passagesStatusContainer.setOnClickListener(this);
		roadsStatusContainer.setOnClickListener(this);

		closedRoadsCount = (TextView) findViewById(R.id.closedRoadsCount);
		passagesStatusText = (TextView) findViewById(R.id.passagesStatusText);

		// The empty string turns the count into text. Passing the int straight to setText would
		// make Android read it as a string resource id.
		closedRoadsCount.setText(Singleton.getInstance()
				.getClosedRoadsCount()+"");
        // A count of zero or less turns green here. onResume, which runs right after, also sets
        // red for a positive count.
        if(Singleton.getInstance()
                .getClosedRoadsCount() <=0){
            closedRoadsCount.setTextColor(GREEN_COLOR);
        }

		// Only an exact zero means all passages are open. Any other value, including a negative
		// one, shows the red text.
		if (Singleton.getInstance().getClosedPassagesCount() == 0) {
			passagesStatusText.setTextColor(GREEN_COLOR);
			passagesStatusText.setText(getString(R.string.all_passages_opened));
		} else {
			passagesStatusText.setTextColor(RED_COLOR);
			passagesStatusText
					.setText(getString(R.string.not_all_passages_opened));
		}

		// The last-update line stays hidden unless a timestamp exists. The timestamp is read as
		// epoch milliseconds, and PrettyTime with a Bulgarian locale turns it into relative text,
		// which is appended after a colon to the layout's label. This runs only from onCreate, so
		// the relative time is not refreshed on resume.
		if (Singleton.getInstance().getClosedStatusTimestamp() != null) {
			TextView lastUpdate = (TextView) findViewById(R.id.lastUpdate);
			lastUpdate.setVisibility(View.VISIBLE);
			PrettyTime p = new PrettyTime(new Locale("bg"));
			String timeAgo = p.format(new Date(Singleton.getInstance()
					.getClosedStatusTimestamp()));
			lastUpdate.setText(lastUpdate.getText().toString() + ": "
					+ timeAgo);
		}
	}

	private void setUpNavigation() {
		// The arrow drawable is tinted with MULTIPLY and set as the left compound drawable of a
		// TextView in a custom view that is added to the toolbar.
		navDrawable = getResources().getDrawable(
				R.drawable.ic_action_previous_item);
		navDrawable.setColorFilter(getResources().getColor(
				R.color.toolbar_back_arrow_color), PorterDuff.Mode.MULTIPLY);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = inflater.inflate(R.layout.toolbar_custom_view, null);
		TextView navBackImage = (TextView) v.findViewById(R.id.backIndicator);
		navBackImage.setCompoundDrawablesWithIntrinsicBounds(navDrawable, null,
				null, null);
		toolbar.addView(v);
		// The built-in home button, up arrow and title are all turned off, so going back depends
		// only on the custom back indicator's click listener.
		setSupportActionBar(toolbar);
		actionBar = getSupportActionBar();
		actionBar.setHomeButtonEnabled(false);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayHomeAsUpEnabled(false);

		// This is looked up after the custom view was added to the toolbar, so it is the same view
		// that received the arrow drawable above.
		backIndicatorText = (TextView) findViewById(R.id.backIndicator);
		backIndicatorText.setOnClickListener(this);

		TextView toolbarTitle = (TextView) findViewById(R.id.toolbarTitle);
		toolbarTitle.setText("");
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState,
			PersistableBundle outPersistentState) {

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		if (item.getItemId() == android.R.id.home) {
			super.onBackPressed();
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Repeats the status filling on every return to the screen. Here a positive count is set
		// red explicitly, so the colour follows the current value in both directions.
		closedRoadsCount.setText(Singleton.getInstance()
				.getClosedRoadsCount()+"");

		if (Singleton.getInstance()
				.getClosedRoadsCount() <=0) {
            closedRoadsCount.setTextColor(GREEN_COLOR);
		}else{
			closedRoadsCount.setTextColor(RED_COLOR);
		}

		if (Singleton.getInstance().getClosedPassagesCount() == 0) {
			passagesStatusText.setTextColor(GREEN_COLOR);
			passagesStatusText.setText(getString(R.string.all_passages_opened));
		} else {
			passagesStatusText.setTextColor(RED_COLOR);
			passagesStatusText
					.setText(getString(R.string.not_all_passages_opened));
		}
		// Sends a screen-view hit to the tracker obtained in onCreate each time the screen becomes
		// visible.
		mTracker.setScreenName("CurrentInformation");
		mTracker.send(new HitBuilders.ScreenViewBuilder().build());
		hideLoading();
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.backIndicator:
			super.onBackPressed();
			break;
		case R.id.roadsStatusContainer:
			showLoading();
			Intent rsIntent = new Intent(this, RoadStatusActivity.class);
			startActivity(rsIntent);
			break;
		case R.id.passagesStatusContainer:
			showLoading();
			Intent intent = new Intent(this, PassagesStatusActivity.class);
			startActivity(intent);
			break;
		}
	}
}
