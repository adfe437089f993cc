/*
 * Hosts the accident chat fragment in an activity with a red radial gradient background and, on
 * Lollipop and later, a coloured status bar. onCreate checks the user, styles the window and shows
 * the chat. If the fragment manager restored a fragment under the tag, that one is reused.
 * onResume shows it again. The fragment is created with accident_chat_manual set to true, and the
 * back key is ignored on this screen.
 */
package bg.api.lima.activities;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import bg.api.lima.MyApplication;
import bg.api.lima.R;
import bg.api.lima.classes.Singleton;
import bg.api.lima.fragments.AccidentChatFragment;
import bg.api.lima.utils.UserUtils;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class DeafModeChatActivity extends FragmentActivity implements
		View.OnClickListener {
	private FragmentManager fragmentManager;

	private AccidentChatFragment accidentChatFragment;
	private Tracker mTracker;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MyApplication application = (MyApplication) getApplication();
		mTracker = application.getDefaultTracker();
		MyApplication.updateLanguage(this);
		setContentView(R.layout.activity_deaf_mode_chat);

		UserUtils.checkUser(this);
		setGradientDrawableAndRadius();

		fragmentManager = getSupportFragmentManager();
		// After a recreation the fragment manager has restored the chat, so it is shown, not added again.
		accidentChatFragment = (AccidentChatFragment) fragmentManager.findFragmentByTag("accident_chat_fragment");
		showChatFragment();
	}

	@Override
	public void onBackPressed() {
		// Back navigation is disabled on this screen
	}

	@Override
	protected void onResume() {
		super.onResume();
		mTracker.setScreenName("DeafModeChat");
		mTracker.send(new HitBuilders.ScreenViewBuilder().build());
		// On a first start, onCreate has already added the fragment, so this call only shows it
		// again. Each call commits its own transaction.
		showChatFragment();

	}

	private void showChatFragment() {
		FragmentTransaction chatTransaction = fragmentManager
				.beginTransaction();
		// The fragment is created and added only when none is there yet. Later calls, and a
		// recreated activity, just show it again.
		if (accidentChatFragment == null) {
			accidentChatFragment = new AccidentChatFragment();
			Bundle args = new Bundle();
			args.putBoolean("accident_chat_manual", true);
			accidentChatFragment.setArguments(args);
			chatTransaction.add(R.id.accidentChatFragment, accidentChatFragment,
					"accident_chat_fragment");
		} else {
			chatTransaction.show(accidentChatFragment);
		}
		// commit schedules the transaction instead of running it at once. The field is set before
		// that, so a call right after still takes the show branch and never adds the fragment
		// twice.
		chatTransaction.commit();
	}

	private void setGradientDrawableAndRadius() {
		// The screen size in dp comes from the Singleton. If either side is zero or less, the
		// gradient background is left out, but the status bar colour below is still applied.
		float dpHeight = Singleton.getInstance().getScreenDpHeight();
		float dpWidth = Singleton.getInstance().getScreenDpWidth();
		int currentApiVersion = android.os.Build.VERSION.SDK_INT;
		if (dpHeight > 0 && dpWidth > 0) {
			Drawable radial_background_red = getResources().getDrawable(
					R.drawable.radial_gradient_red);

			// setBackground exists only from Jelly Bean on, so older versions use
			// setBackgroundDrawable.
			if (currentApiVersion < android.os.Build.VERSION_CODES.JELLY_BEAN) {
				getWindow().getDecorView().setBackgroundDrawable(
						radial_background_red);
			} else {
				getWindow().getDecorView().setBackground(radial_background_red);
			}
			// The background is read back and cast to GradientDrawable. Its radius becomes the
			// larger of the two dp values: for example, 360 by 640 gives 640.
			GradientDrawable gd = (GradientDrawable) getWindow().getDecorView()
					.getBackground();
			gd.setGradientRadius(dpHeight > dpWidth ? dpHeight : dpWidth);
		}
		// The status bar colour can be set only from Lollipop on. Older versions keep their
		// default.
		if (currentApiVersion >= android.os.Build.VERSION_CODES.LOLLIPOP) {
			getWindow().setStatusBarColor(
					getResources().getColor(
							R.color.call_ambulance_status_bar_color));
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		if (id == R.id.action_settings) {
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onClick(View v) {

	}
}
