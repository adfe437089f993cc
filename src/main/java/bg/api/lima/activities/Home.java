/*
 * Main menu screen. Most entries open another activity after showing a full-screen loading
 * overlay, which onResume hides again. onCreate gets the analytics tracker, applies the language
 * and builds the screen through init. It then fills the Singleton's emergency-enabled flag from
 * the LIMA_PREFS preferences while that flag is still unset. init works out whether the device has
 * a permanent navigation bar when the Singleton has no value yet, checks the user and wires the
 * views. Submitting a ticket and opening the car screen need a network connection. The car-crash
 * entry asks for confirmation before placing a phone call.
 */
package bg.api.lima.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.text.Html;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.TextView;

import bg.api.lima.MyApplication;
import bg.api.lima.R;
import bg.api.lima.classes.Singleton;
import bg.api.lima.utils.UserUtils;
import bg.api.lima.utils.Utils;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class Home extends ActionBarActivity implements View.OnClickListener {

	private TextView currentInfo;
	private TextView submitTicket;
	private TextView myTickets;
	private TextView myProfile;
	private TextView myCar;
	private TextView ticketsMap;
	private TextView settings;
	private TextView logout;
	private TextView navigation;
	private TextView projectInfoText;
	private TextView safeMode;

	private TextView carCrashHelp;

	private boolean isNetworkAvailable;
	private Tracker mTracker;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		MyApplication application = (MyApplication) getApplication();
		mTracker = application.getDefaultTracker();
		MyApplication.updateLanguage(this);
		init();
		// Null in the Singleton means not loaded yet, so the preferences are read only while the
		// flag is unset. A missing key gives true.
		if (Singleton.getInstance().isEmergencyEnabled() == null) {
			SharedPreferences prefs = getSharedPreferences("LIMA_PREFS",
					Context.MODE_PRIVATE);
			Boolean isEmergencyEnabled = prefs.getBoolean(
					"emergency_enabled", true);
			Singleton.getInstance().setEmergencyEnabled(isEmergencyEnabled);
		}
	}

	private void init() {
		setContentView(R.layout.home_activity);

		if (Singleton.getInstance().hasPermanentNavigationBar() == null) {
			// A device counts as having a permanent bar if it reports a hardware menu key or a
			// back key. From Jelly Bean MR1 on, a true result is replaced by the opposite of
			// Utils.hasSoftKeys. So the check can only clear the flag: a device with soft keys
			// ends up false even if a key was reported.
			boolean hasPermanentNavigationBar = false;
			hasPermanentNavigationBar = ViewConfiguration.get(this)
					.hasPermanentMenuKey()
					|| KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);

			int currentApiVersion = android.os.Build.VERSION.SDK_INT;
			if (hasPermanentNavigationBar
					&& currentApiVersion >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
				hasPermanentNavigationBar = !Utils
						.hasSoftKeys(getWindowManager());
			}
			Singleton.getInstance().setHasPermanentNavigationBar(
					hasPermanentNavigationBar);
		}
		
		// This value is only a starting point, because onClick reads the network state again on
		// each tap.
		isNetworkAvailable = Utils.isNetworkAvailable(this);
		UserUtils.checkUser(this);
		initViews();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		mTracker.setScreenName("Home");
		mTracker.send(new HitBuilders.ScreenViewBuilder().build());
		hideLoading();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	private void initViews() {
		safeMode = (TextView) findViewById(R.id.safeMode);
		safeMode.setOnClickListener(this);

		currentInfo = (TextView) findViewById(R.id.currentInfo);
		currentInfo.setOnClickListener(this);
		submitTicket = (TextView) findViewById(R.id.submitTicket);
		submitTicket.setOnClickListener(this);
		myTickets = (TextView) findViewById(R.id.myTickets);
		myTickets.setOnClickListener(this);
		myProfile = (TextView) findViewById(R.id.myProfile);
		myProfile.setOnClickListener(this);
		myCar = (TextView) findViewById(R.id.myCar);
		myCar.setOnClickListener(this);
		settings = (TextView) findViewById(R.id.settings);
		settings.setOnClickListener(this);

		ticketsMap = (TextView) findViewById(R.id.viewMap);
		ticketsMap.setOnClickListener(this);

		carCrashHelp = (TextView) findViewById(R.id.carCrashHelp);
		// The string resource is parsed by Html.fromHtml, so any markup in it shows as styled
		// text.
		carCrashHelp.setText(Html.fromHtml(getString(R.string.home_car_crash_text)));
		carCrashHelp.setOnClickListener(this);

		projectInfoText = (TextView) findViewById(R.id.projectInfoText);
		// The label is upper-cased at runtime from whatever text the layout gives it, so the
		// resource can stay in normal case.
		projectInfoText.setText(projectInfoText.getText().toString()
				.toUpperCase());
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
		// Network availability is read again on each tap. Only submitTicket and myCar depend on
		// it: when offline they show a toast and open nothing, and no overlay appears.
		isNetworkAvailable = Utils.isNetworkAvailable(this);
		Intent intent;
		switch (v.getId()) {
		case R.id.viewMap:
			showLoading();
			intent = new Intent(this, Tickets.class);
			// The extra set to true tells Tickets to show public tickets. The same activity serves
			// other lists.
			intent.putExtra("display_public_tickets", true);
			startActivity(intent);
			break;
		case R.id.submitTicket:
			if (isNetworkAvailable) {
				showLoading();
				intent = new Intent(this, SubmitHelp.class);
				startActivity(intent);
			} else {
				Utils.toastNetworkRequired(this);
			}
			break;
		case R.id.myTickets:
			showLoading();
			intent = new Intent(this, MyTicketsList.class);
			startActivity(intent);
			break;
		case R.id.myProfile:
			showLoading();
			intent = new Intent(this, Profile.class);
			startActivity(intent);
			break;
		case R.id.myCar:
			if (isNetworkAvailable) {
				showLoading();
				intent = new Intent(this, MyCarActivity.class);
				startActivity(intent);
			} else {
				Utils.toastNetworkRequired(this);
			}
			break;
		case R.id.settings:
			showLoading();
			intent = new Intent(this, SettingsActivity.class);
			startActivity(intent);
			break;
		case R.id.currentInfo:
			showLoading();
			intent = new Intent(this, CurrentInformation.class);
			startActivity(intent);
			break;
		case R.id.safeMode:

			showLoading();
			intent = new Intent(this, AccidentDetectionActivity.class);
			startActivity(intent);
			break;
		case R.id.carCrashHelp:

			 // This case shows no loading overlay because no activity starts until the user
			 // answers. Yes sends an ACTION_CALL intent, which places the call directly and needs
			 // the CALL_PHONE permission. No only closes the dialog.
			 new AlertDialog.Builder(this)
		        .setTitle(getString(R.string.free_consultation))
		        .setMessage(getString(R.string.confirm_call_car_crash))
		        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int which) { 
		            	Intent callCarCrashIntent = new Intent(Intent.ACTION_CALL);
		    			callCarCrashIntent.setData(Uri.parse("tel:0700000000"));
		    			startActivity(callCarCrashIntent);
		            }

		        })
		        .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int which) { 
		                // do nothing
		            }
		        })
		        .setIcon(android.R.drawable.ic_dialog_info)
		        .show();  
			 
			break;	
		}

	}

	/**
	 * Shown right before startActivity in onClick and hidden in onResume, so the overlay stays up
	 * until the user comes back to this screen.
	 */
	private void showLoading() {
		findViewById(R.id.overlay).setVisibility(View.VISIBLE);
	}

	private void hideLoading() {
		findViewById(R.id.overlay).setVisibility(View.GONE);

	}

}
