/*
 * Runs the account screen, which is either a login form or a profile editor, chosen in onCreate by
 * whether a user token is stored. Login posts the credentials through ApiCall, waits for the
 * reply, stores the returned token in preferences and in Singleton, and then hands over to
 * Loading. The editor fills its fields from the user held in Singleton. It gathers a new avatar
 * from the gallery or camera into a pending bitmap and a birth date from a picker dialog. On save
 * it sends the edit call and copies the saved values back into that user. That user is the
 * baseline checkForChanges compares the fields against when Back is pressed, so unsaved edits
 * raise a confirm alert, and both API calls wait for their result while a loading overlay is
 * shown.
 */
package bg.api.lima.activities;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import bg.api.lima.MyApplication;
import bg.api.lima.R;
import bg.api.lima.classes.Singleton;
import bg.api.lima.classes.User;
import bg.api.lima.fragments.ActionSheet;
import bg.api.lima.fragments.SignUpFragment;
import bg.api.lima.services.RegisterGCM;
import bg.api.lima.tasks.ApiCall;
import bg.api.lima.utils.Constants;
import bg.api.lima.utils.UserUtils;
import bg.api.lima.utils.Utils;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own click listener for the buttons and field containers of both layouts, and as the
 * listener for the avatar action sheet.
 */
public class Profile extends ActionBarActivity implements View.OnClickListener,
		ActionSheet.ActionSheetListener {

	/**
	 * Date as shown in the birth date field, e.g. "05 March 1990"; the month name follows the
	 * device's default locale, and reading the field back relies on this same formatter.
	 */
	private static final SimpleDateFormat ui_date_formatter = new SimpleDateFormat(
			"dd MMMM yyyy");
	/**
	 * Date format exchanged with the server and kept in the user's info, e.g. "1990-03-05".
	 */
	private static final SimpleDateFormat api_date_formatter = new SimpleDateFormat(
			"yyyy-MM-dd");
	/**
	 * Reads the string onDateSet builds from the picker's values, where the month is not
	 * zero-padded, e.g. "1990-3-5".
	 */
	private static final SimpleDateFormat picker_date_formatter = new SimpleDateFormat(
			"yyyy-M-dd");
	/**
	 * Maps each section label's view id to the id of the section it opens; filled in initEditViews
	 * and read by handleContainerClick. Being static, the entries outlive an instance, and later
	 * puts just overwrite the same three keys.
	 */
	private static final HashMap<Integer, Integer> containersLabelsHashMap = new HashMap<Integer, Integer>();

	private EditText inputEmail;
	private EditText inputPassword;
	private ImageView loginBtn;
	private Button regBtn;
	private EditText firstName;
	private EditText lastName;
	private RadioGroup rgGender;
	/**
	 * The checked gender button, whose tag ("m" or "f") is sent on save; null while neither button
	 * is checked.
	 */
	private RadioButton gender;
	private RadioButton radioMale;
	private RadioButton radioFemale;
	private Spinner bloodType;
	private EditText selectedDate;
	private InputMethodManager inputManager;
	private Button forgotBtn;
	/**
	 * Read from preferences in onCreate; a null or empty value selects the login layout.
	 */
	private String userToken;

	private SharedPreferences sharedPreferences;
	private LinearLayout inputPassContainer;
	private EditText inputPass;
	private LinearLayout inputConfirmPassContainer;
	private EditText inputConfirmPass;
	private CheckBox enableNotifications;
	private LinearLayout inputWeightContainer;
	private EditText inputWeight;
	private ImageView profileAvatar;
	/**
	 * Scaled image picked from the gallery or camera but not yet uploaded; non-null counts as an
	 * unsaved change, is sent base64-encoded on save and is cleared after a successful save.
	 */
	private Bitmap avatar;

	private EditText phoneNumber;
	private LinearLayout accessInfoContainer;
	private LinearLayout accessInfoContainerLabel;
	private LinearLayout contactInfoContainer;
	private LinearLayout contactInfoContainerLabel;
	private LinearLayout bioInfoContainer;
	private LinearLayout bioInfoContainerLabel;
	/**
	 * The user held by Singleton, loaded in initEditViews; it is the baseline for checkForChanges
	 * and is updated after a successful save.
	 */
	private User currentUser;
	private Tracker mTracker;
	private Drawable navDrawable;
	private Toolbar mToolbar;
	private ActionBar actionBar;
	/**
	 * Which of the two layouts was set, so onBackPressed and onResume can tell the login form from
	 * the profile editor.
	 */
	private int layoutId;
	private TextView submitBtn;
	private TextView backIndicatorText;
	/**
	 * Set only by the alert's positive button, so the repeated onBackPressed leaves without asking
	 * again.
	 */
	private boolean changesSaved = false;
	private ToggleButton toggleDeafMode;
	/**
	 * Set by the deaf mode toggle listener and cleared after a successful save; checkForChanges
	 * treats it as a change on its own.
	 */
	private boolean deafModeChanged = false;
	private TextView userEmail;
	private LinearLayout userEmailContainer;
	private LinearLayout selectedDateContainer;
	private LinearLayout inputPhoneNumberContainer;
	private LinearLayout inputCurrentPasswordContainer;
	private EditText inputCurrentPassword;
	private String[] bloodTypes;

	/**
	 * Answers the unsaved-changes alert: positive discards the edits by marking them saved and
	 * calling onBackPressed again, and negative keeps the user on the screen.
	 */
	DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					changesSaved = true;
					onBackPressed();
					break;

				case DialogInterface.BUTTON_NEGATIVE:
					// Do nothing
					break;
			}
		}
	};

	/**
	 * Picks the layout from the stored token. Without one the login form is wired up; with one the
	 * profile layout is set, UserUtils.checkUser runs, the fields are filled from the user in
	 * memory and the custom toolbar is built.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Obtain the shared Tracker instance.
		MyApplication application = (MyApplication) getApplication();
		mTracker = application.getDefaultTracker();
		// Runs before either layout is set.
		MyApplication.updateLanguage(this);

		inputManager = (InputMethodManager) getSystemService(Profile.INPUT_METHOD_SERVICE);
		// Get the shared preferences
		sharedPreferences = getSharedPreferences(
				"LIMA_PREFS", MODE_PRIVATE);
		userToken = sharedPreferences.getString("user_token",
				null);

		if (userToken == null || userToken.equals("")) {
			// User not authorizated.
			layoutId = R.layout.activity_profile_login;
			setContentView(R.layout.activity_profile_login);
			initLoginViews();
		} else {
			// User is authorized. Show profile with user info.
			layoutId = R.layout.activity_my_profile;
			setContentView(R.layout.activity_my_profile);
			UserUtils.checkUser(this);
			initEditViews();
			setUpNewNavigation();
		}

	}

	/**
	 * Wires the login form: a custom typeface on both inputs, hints that vanish while a field has
	 * focus and return only if it is left empty, and clicks for the logo, register,
	 * forgot-password and login buttons.
	 */
	private void initLoginViews() {
		// Handle on click event for Lima logo
		ImageView limaLogo = (ImageView) findViewById(R.id.limaLogo);
		limaLogo.setOnClickListener(this);

		inputEmail = (EditText) findViewById(R.id.inputEmail);

		Typeface myTypeface = Typeface.createFromAsset(this.getAssets(),
				"fonts/HelveticaNeue-Light.otf");
		inputEmail.setTypeface(myTypeface);
		inputPassword = (EditText) findViewById(R.id.inputPass);
		inputPassword.setTypeface(myTypeface);
		// Clears the hint on focus and restores it on blur only when the field is empty, so typed
		// text never sits beside the hint.
		inputPassword.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					inputPassword.setHint("");
				} else if (TextUtils.isEmpty(inputPassword.getText())) {
					inputPassword.setHint(getString(R.string.input_pass_hint));
				}
			}
		});
		inputEmail.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					inputEmail.setHint("");
				} else if (TextUtils.isEmpty(inputEmail.getText())) {
					inputEmail.setHint(getString(R.string.input_email_hint));
				}
			}
		});

		// The box stays hidden but checked, so a successful login in performLogin starts the push
		// registration service.
		enableNotifications = (CheckBox) findViewById(R.id.enableNotifications);
		enableNotifications.setVisibility(View.GONE);
		enableNotifications.setChecked(true);
		regBtn = (Button) findViewById(R.id.regBtn);
		regBtn.setOnClickListener(this);
		forgotBtn = (Button) findViewById(R.id.forgotBtn);
		forgotBtn.setOnClickListener(this);
		loginBtn = (ImageView) findViewById(R.id.loginBtn);
		loginBtn.setOnClickListener(this);

		// Looks up the same logo view again and swaps its image for the login drawable.
		ImageView limaImage = (ImageView) findViewById(R.id.limaLogo);
		limaImage.setImageResource(R.drawable.login);

	}

	/**
	 * Fills the profile editor from the user held in Singleton. Without a user in memory it starts
	 * Loading, finishes and returns before any view is looked up, so the view fields stay null in
	 * that case. The gender listener is attached before the stored gender is applied, and the deaf
	 * mode listener after its first setChecked, which decides what counts as a change.
	 */
	private void initEditViews() {

		currentUser = Singleton.getInstance().getUser();
		if (currentUser == null) {
			// User is not in memory. Let's go back to loading screen.
			Intent loadingIntent = new Intent(this, Loading.class);
			startActivity(loadingIntent);
			finish();
			return;
		}

		// Init access info container
		accessInfoContainer = (LinearLayout) findViewById(R.id.accessInfoContainer);
		accessInfoContainerLabel = (LinearLayout) findViewById(R.id.accessInfoContainerLabel);
		accessInfoContainerLabel.setOnClickListener(this);

		// Init bio info container
		bioInfoContainer = (LinearLayout) findViewById(R.id.bioInfoContainer);
		bioInfoContainerLabel = (LinearLayout) findViewById(R.id.bioInfoContainerLabel);
		bioInfoContainerLabel.setOnClickListener(this);

		// Init contact info container
		contactInfoContainer = (LinearLayout) findViewById(R.id.contactInfoContainer);
		contactInfoContainerLabel = (LinearLayout) findViewById(R.id.contactInfoContainerLabel);
		contactInfoContainerLabel.setOnClickListener(this);

		// Label-to-section pairs used by handleContainerClick.
		containersLabelsHashMap.put(R.id.accessInfoContainerLabel,
				R.id.accessInfoContainer);
		containersLabelsHashMap.put(R.id.bioInfoContainerLabel,
				R.id.bioInfoContainer);
		containersLabelsHashMap.put(R.id.contactInfoContainerLabel,
				R.id.contactInfoContainer);

		// User's email (not editable)
		userEmail = (TextView) findViewById(R.id.userEmail);
		// TYPE_NULL together with a null key listener keeps the email read-only while it can still
		// take focus from its container.
		userEmail.setInputType(InputType.TYPE_NULL);
		userEmail.setKeyListener(null);
		userEmail.setTextColor(getResources().getColor(R.color.dark_gray_font_color));
		userEmail.setText(currentUser.getEmail());
		userEmailContainer = (LinearLayout) findViewById(R.id.userEmailContainer);
		userEmailContainer.setOnClickListener(this);

		// First name
		firstName = (EditText) findViewById(R.id.inputFirstName);
		firstName.setText(currentUser.getFirstName());
		// Last name
		lastName = (EditText) findViewById(R.id.inputLastName);
		lastName.setText(currentUser.getLastName());
		// Phone number
		phoneNumber = (EditText) findViewById(R.id.inputPhoneNumber);
		phoneNumber.setText(currentUser.getPhoneNumber());

		inputPhoneNumberContainer = (LinearLayout) findViewById(R.id.inputPhoneNumberContainer);
		inputPhoneNumberContainer.setOnClickListener(this);

		// Selected date
		selectedDate = (EditText) findViewById(R.id.selectedDate);
		// TYPE_NULL keeps the keyboard away; the date is set only through the picker opened from
		// its container.
		selectedDate.setInputType(InputType.TYPE_NULL);
		selectedDateContainer = (LinearLayout) findViewById(R.id.selectedDateContainer);
		selectedDateContainer.setOnClickListener(this);

		// Current password
		inputCurrentPassword = (EditText) findViewById(R.id.inputCurrentPassword);
		inputCurrentPasswordContainer = (LinearLayout) findViewById(R.id.inputCurrentPasswordContainer);
		inputCurrentPasswordContainer.setOnClickListener(this);

		// New password
		inputPass = (EditText) findViewById(R.id.inputPass);
		inputPassContainer = (LinearLayout) findViewById(R.id.inputPassContainer);
		inputPassContainer.setOnClickListener(this);

		// New password again
		inputConfirmPass = (EditText) findViewById(R.id.inputConfirmPass);
		inputConfirmPassContainer = (LinearLayout) findViewById(R.id.inputConfirmPassContainer);
		inputConfirmPassContainer.setOnClickListener(this);

		// Blood types
		bloodType = (Spinner) findViewById(R.id.bloodType);
		ArrayAdapter<String> mAdapter = new ArrayAdapter<String>(this,
				R.layout.activity_profile_blood_type_spinner_item,
				getResources().getStringArray(R.array.blood_types));
		bloodType.setAdapter(mAdapter);
		bloodType.getAdapter().getView(0, null, null)
				.setBackgroundColor(getResources().getColor(android.R.color.transparent));
		bloodType.requestLayout();

		Resources res = getResources();

		// Gender
		rgGender = (RadioGroup) findViewById(R.id.rgGender);
		// Attached before the stored gender is applied below, so that setChecked also runs the
		// listener, which writes the gender into the Singleton user and sets gender.
		setRadioGroup();
		radioMale = (RadioButton) findViewById(R.id.radioMale);
		// The tags are the values sent to the API as gender.
		radioMale.setTag("m");
		radioFemale = (RadioButton) findViewById(R.id.radioFemale);
		radioFemale.setTag("f");

		// Weight
		inputWeight = (EditText) findViewById(R.id.inputWeight);
		inputWeightContainer = (LinearLayout) findViewById(R.id.inputWeightContainer);
		inputWeightContainer.setOnClickListener(this);
		// If user info exists
		if (currentUser.getInfo() != null) {
			// Birth date
			String birth_date = currentUser.getInfo().getBirth_date();
			// A stored "1990-03-05" shows as "05 March 1990"; a value that does not parse leaves
			// the field empty.
			if (!TextUtils.isEmpty(birth_date)) {
				Date date;
				try {
					date = api_date_formatter.parse(birth_date);
					selectedDate.setText(ui_date_formatter.format(date));
				} catch (ParseException e) {
					e.printStackTrace();
				}
			}

			// Blood type
			bloodTypes = res.getStringArray(R.array.blood_types);
			if (currentUser.getInfo().getBlood_type() != null) {
				// Stored types count from 1 and spinner positions from 0, so a stored "3" selects
				// position 2.
				bloodType.setSelection(Integer.parseInt(currentUser.getInfo().getBlood_type()) - 1);
			}

			// Gender
			String userGender = currentUser.getInfo().getGender();
			// Only "m" and "f" check a button; any other value checks neither, and gender then
			// ends up null because no button id is checked.
			if (userGender != null) {
				if (userGender.equals("m")) {
					radioMale.setChecked(true);
				}
				if (userGender.equals("f")) {
					radioFemale.setChecked(true);
				}
				gender = (RadioButton) findViewById(rgGender
						.getCheckedRadioButtonId());
			}
			// Weight
			inputWeight.setText(currentUser.getInfo().getWeight());
		}

		// Avatar
		profileAvatar = (ImageView) findViewById(R.id.profileAvatar);
		profileAvatar.setOnClickListener(this);
		// Picasso loads the remote avatar into the view; nothing is loaded when the URL is empty.
		if (!TextUtils.isEmpty(currentUser.getAvatar())) {
			Picasso.with(this).load(currentUser.getAvatar()).into(profileAvatar);
		}

		// Deaf mode
		if (Singleton.getInstance().isDeafModeEnabled() == null) {
			Boolean deafModeEnabled = false;
			if (sharedPreferences.contains("deaf_mode_enabled")) {
				deafModeEnabled = sharedPreferences.getBoolean("deaf_mode_enabled", deafModeEnabled);
			}
			Singleton.getInstance().setDeafModeEnabled(deafModeEnabled);
		}
		toggleDeafMode = (ToggleButton) findViewById(R.id.toggleDeafMode);
		if (Singleton.getInstance().isDeafModeEnabled() != null) {
			toggleDeafMode.setChecked(Singleton.getInstance().isDeafModeEnabled());
		}

		// Attached after the saved state is applied, so loading it is not counted as a change; the
		// setChecked below passes the same value, and an unchanged state does not fire the
		// listener.
		toggleDeafMode.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				Singleton.getInstance().setDeafModeEnabled(isChecked);
				deafModeChanged = true;
			}
		});
		toggleDeafMode.setChecked(Singleton.getInstance().isDeafModeEnabled());

	}

	/**
	 * Puts the layout's toolbar in place of the action bar and adds an inflated custom view
	 * holding a tinted back arrow and a save button. Title, home and up display are turned off so
	 * only the custom view shows, and both custom views send their clicks to onClick.
	 */
	private void setUpNewNavigation() {
		navDrawable = getResources().getDrawable(R.drawable.ic_action_previous_item);
		// MULTIPLY tints the arrow drawable with the toolbar arrow color.
		navDrawable.setColorFilter(getResources().getColor(R.color.toolbar_back_arrow_color), PorterDuff.Mode.MULTIPLY);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		LayoutInflater mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = mInflater.inflate(R.layout.toolbar_custom_view, null);

		TextView backIndicator = (TextView) v.findViewById(R.id.backIndicator);
		backIndicator.setCompoundDrawablesWithIntrinsicBounds(navDrawable, null, null, null);
		submitBtn = (TextView) v.findViewById(R.id.toolbarButtonRight);
		submitBtn.setText(getString(R.string.save_changes));
		submitBtn.setVisibility(View.VISIBLE);
		submitBtn.setOnClickListener(this);
		toolbar.addView(v);

		setSupportActionBar(toolbar);
		actionBar = getSupportActionBar();
		actionBar.setHomeButtonEnabled(false);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayHomeAsUpEnabled(false);
		// Found through the activity once the custom view is in the toolbar; it is the same
		// backIndicator view set up above.
		backIndicatorText = (TextView) findViewById(R.id.backIndicator);
		backIndicatorText.setOnClickListener(this);

		TextView toolbarTitle = (TextView) findViewById(R.id.toolbarTitle);
		toolbarTitle.setText(getString(R.string.title_activity_profile));
	}

	/**
	 * Returns true without inflating a menu, so the toolbar gets no menu items.
	 */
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

	/**
	 * On the profile editor with unsaved edits, shows a yes/no alert instead of leaving; answering
	 * yes sets changesSaved and calls this method again, which then takes the plain back path. The
	 * login form, or a state already confirmed through the alert, goes straight back.
	 */
	@Override
	public void onBackPressed() {

		boolean hasChanges;

		// Don't check for changes on profile login view
		// or if changes are already saved
		if(changesSaved == false && layoutId != R.layout.activity_profile_login) {
			// Check for changes
			hasChanges = checkForChanges();

			if (hasChanges) {
				// User will loose changes. Show alert.
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(getString(R.string.edit_profile_changes_not_saved)).setPositiveButton(getString(R.string.yes), dialogClickListener)
						.setNegativeButton(R.string.no, dialogClickListener).show();
			}else {
				super.onBackPressed();
			}
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * Compares each editable field with currentUser and reports whether anything differs. Name,
	 * pending avatar, phone and the three password fields are tested together first, and any
	 * difference there returns true at once. Only when all of them match are deaf mode, weight,
	 * blood type and birth date checked in turn, each returning true on its first difference.
	 */
	private boolean checkForChanges() {
		boolean changed = true;
		User.Info userInfo = currentUser.getInfo();

		// If no textinputs are changed
		if (firstName.getText().toString().equals(currentUser.getFirstName())
				&& lastName.getText().toString().equals(currentUser.getLastName())
				&& avatar == null
				&& phoneNumber.getText().toString().equals(currentUser.getPhoneNumber() == null ? "" : currentUser.getPhoneNumber())
				&& TextUtils.isEmpty(inputCurrentPassword.getText())
				&& TextUtils.isEmpty(inputPass.getText())
				&& TextUtils.isEmpty(inputConfirmPass.getText())
				) {

			if (deafModeChanged) return true;

			// If inputs are added for user info or the weight is changed
			if (((userInfo == null || userInfo.getWeight() == null) && !TextUtils.isEmpty(inputWeight.getText()))
					|| (userInfo != null && userInfo.getWeight() != null &&
					!userInfo.getWeight().equals(inputWeight.getText().toString()))) return true;

			// Check if blood type spinner is changed
			if (((userInfo == null || userInfo.getBlood_type() == null) && bloodType.getSelectedItemPosition() > 0)
					|| (
						userInfo != null
						&& userInfo.getBlood_type() != null
						&& Integer.parseInt(userInfo.getBlood_type()) -1 != bloodType.getSelectedItemPosition()))
			{
				return true;
			}

			// Check if date is changed
			Date formattedDate = null;
			Date userDate = null;
			try {
				// An empty or unreadable field leaves formattedDate null.
				formattedDate = ui_date_formatter.parse(selectedDate.getText().toString());
			} catch (ParseException e) {
				e.printStackTrace();
			}
			if (userInfo != null && userInfo.getBirth_date() != null) {
				try {
					userDate = api_date_formatter.parse(userInfo.getBirth_date());
				} catch (ParseException e) {
					e.printStackTrace();
				}
			}
			// Dates are compared as parsed Date values, since the field holds "05 March 1990"
			// while the stored value is "1990-03-05". A date entered where none is stored is a
			// change; otherwise a failed parse on either side counts as no change.
			if (((userInfo == null || userInfo.getBirth_date() == null) && selectedDate.getText().toString().length() > 0)
					|| (userInfo != null && userDate != null && formattedDate != null && !formattedDate.equals(userDate))) {
				return true;
			}

			// No changes detected, return false.
			return false;
		}
		return changed;
	}

	/**
	 * Routes clicks from both layouts by view id. Each field container hands its tap to its input
	 * with requestFocus and a synthetic down/up touch at the input's top-left corner, so tapping
	 * anywhere in the row acts like tapping the input itself. The network check is read up front,
	 * but only the register button uses it.
	 */
	@Override
	public void onClick(View v) {
		boolean isNetworkAvaibale = Utils.isNetworkAvailable(this);
		switch (v.getId()) {
			case R.id.loginBtn:
				performLogin();
				break;
			// Opens the forgotten-password URL from Constants in whichever app handles
			// ACTION_VIEW.
			case R.id.forgotBtn:
				String url = Constants.LIMA_LIBRA_FORGOTTEN_PASS_API_PATH;
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(url));
				startActivity(i);
				break;
			case R.id.profileAvatar:
				// Switches the activity theme to the action sheet style before the sheet is built.
				setTheme(R.style.ActionSheetStyleIOS7);
				ActionSheet.createBuilder(this, getSupportFragmentManager())
						.setCancelButtonTitle(getString(R.string.cancel))
						.setOtherButtonTitles
								(getString(R.string.select_image_from_gallery),
										getString(R.string.take_image_with_camera))
						.setFirstButtonHighlighted(false).setCancelableOnTouchOutside(true)
						.setListener(this).show();
				break;
			case R.id.inputPhoneNumberContainer:
				phoneNumber.requestFocus();
				phoneNumber.dispatchTouchEvent(MotionEvent.obtain(
						SystemClock.uptimeMillis(),
						SystemClock.uptimeMillis(),
						MotionEvent.ACTION_DOWN, 0, 0, 0
				));
				phoneNumber.dispatchTouchEvent(MotionEvent.obtain(
						SystemClock.uptimeMillis(),
						SystemClock.uptimeMillis(),
						MotionEvent.ACTION_UP, 0, 0, 0
				));
				break;
			case R.id.inputCurrentPasswordContainer:
				inputCurrentPassword.requestFocus();
				inputCurrentPassword.dispatchTouchEvent(MotionEvent.obtain(
						SystemClock.uptimeMillis(),
						SystemClock.uptimeMillis(),
						MotionEvent.ACTION_DOWN, 0, 0, 0
				));
				inputCurrentPassword.dispatchTouchEvent(MotionEvent.obtain(
						SystemClock.uptimeMillis(),
						SystemClock.uptimeMillis(),
						MotionEvent.ACTION_UP, 0, 0, 0
				));
				break;
			case R.id.userEmailContainer:
				userEmail.requestFocus();
				userEmail.dispatchTouchEvent(MotionEvent.obtain(
						SystemClock.uptimeMillis(),
						SystemClock.uptimeMillis(),
						MotionEvent.ACTION_DOWN, 0, 0, 0
				));
				userEmail.dispatchTouchEvent(MotionEvent.obtain(
						SystemClock.uptimeMillis(),
						SystemClock.uptimeMillis(),
						MotionEvent.ACTION_UP, 0, 0, 0
				));
				break;
			case R.id.inputPassContainer:
				inputPass.requestFocus();
				inputPass.dispatchTouchEvent(MotionEvent.obtain(
						SystemClock.uptimeMillis(),
						SystemClock.uptimeMillis(),
						MotionEvent.ACTION_DOWN, 0, 0, 0
				));
				inputPass.dispatchTouchEvent(MotionEvent.obtain(
						SystemClock.uptimeMillis(),
						SystemClock.uptimeMillis(),
						MotionEvent.ACTION_UP, 0, 0, 0
				));
				break;
			case R.id.inputConfirmPassContainer:
				inputConfirmPass.requestFocus();
				inputConfirmPass.dispatchTouchEvent(MotionEvent.obtain(
						SystemClock.uptimeMillis(),
						SystemClock.uptimeMillis(),
						MotionEvent.ACTION_DOWN, 0, 0, 0
				));
				inputConfirmPass.dispatchTouchEvent(MotionEvent.obtain(
						SystemClock.uptimeMillis(),
						SystemClock.uptimeMillis(),
						MotionEvent.ACTION_UP, 0, 0, 0
				));
				break;
			case R.id.inputWeightContainer:
				inputWeight.requestFocus();
				inputWeight.dispatchTouchEvent(MotionEvent.obtain(
						SystemClock.uptimeMillis(),
						SystemClock.uptimeMillis(),
						MotionEvent.ACTION_DOWN, 0, 0, 0
				));
				inputWeight.dispatchTouchEvent(MotionEvent.obtain(
						SystemClock.uptimeMillis(),
						SystemClock.uptimeMillis(),
						MotionEvent.ACTION_UP, 0, 0, 0
				));
				break;
			case R.id.regBtn:
				// Slides SignUpFragment into signup_container; the back-stack entry lets Back pop
				// it again using the pop animations.
				if (isNetworkAvaibale) {
					// Create sign up fragment, set the animations and handle
					// fragment transaction.
					SignUpFragment signUpFragment = new SignUpFragment();

					FragmentManager fragmentManager = getSupportFragmentManager();
					FragmentTransaction transaction = fragmentManager
							.beginTransaction();

					transaction.setCustomAnimations(
							R.anim.right_to_left_enter, R.anim.right_to_left_exit,
							R.anim.pop_enter_left_to_right,
							R.anim.pop_exit_left_to_right);

					transaction.add(R.id.signup_container, signUpFragment);

					// Add the transaction to the back stack so the user can
					// navigate back
					transaction.addToBackStack("signup_fragment");

					// Commit the transaction
					transaction.commit();
				} else {
					Utils.toastNetworkRequired(this);
				}
				break;
			// All three section labels share the one toggle handler.
			case R.id.accessInfoContainerLabel:
			case R.id.bioInfoContainerLabel:
			case R.id.contactInfoContainerLabel:
				handleContainerClick(v);
				break;
			// Save button. The checked exceptions come from waiting on the API call and reading
			// its JSON; each hides the overlay that submitEditProfileForm showed.
			case R.id.toolbarButtonRight:
				try {
					submitEditProfileForm();
				} catch (ExecutionException e) {
					hideLoading();
					e.printStackTrace();
				} catch (InterruptedException e) {
					hideLoading();
					e.printStackTrace();
				} catch (JSONException e) {
					hideLoading();
					e.printStackTrace();
				}
				break;
			case R.id.backIndicator:
				onBackPressed();
				break;
			case R.id.selectedDateContainer:
				// Passes selectedDate, so the id check in showDatePickerDialog lets the picker
				// open.
				showDatePickerDialog(selectedDate);
				break;
		}

	}

	/**
	 * Closing or cancelling the sheet needs no action.
	 */
	@Override
	public void onDismiss(ActionSheet actionSheet, boolean isCancel) {

	}

	/**
	 * Index 0 asks any image-picking app through a chooser with request 2001; index 1 starts the
	 * camera with an output file and request 1001. Both results come back to onActivityResult.
	 */
	@Override
	public void onOtherButtonClick(ActionSheet actionSheet, int index) {

		if (index == 0) {
			// Create intent to Open Image applications like Gallery, Google
			// Photos
			Intent intent = new Intent();
			// Accept any image type
			intent.setType("image/*");
			intent.setAction(Intent.ACTION_GET_CONTENT);
			// Start the chooser for selecting an image from the gallery
			startActivityForResult(
					Intent.createChooser(intent,
							getString(R.string.select_image_from_gallery)),
					2001);
		} else if (index == 1) {
			// Create camera intent
			Intent cameraIntent = new Intent(
					android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
			// Create a media file name
			File mediaFile = Utils.getOutputMediaFile();
			// When getOutputMediaFile gives null, no camera intent is started.
			if (mediaFile != null) {
				// Convert your file to be used by the intent
				Uri fileUri = Uri.fromFile(Utils.getOutputMediaFile());
				Bundle newExtras = new Bundle();
				// With EXTRA_OUTPUT set, the camera result intent is not relied on for the file;
				// the URI is kept in Singleton and read back in onActivityResult.
				Singleton.getInstance().setCameraFileUri(fileUri);
				// Add your file path to the intent so the result will be
				// saved there
				newExtras.putParcelable(MediaStore.EXTRA_OUTPUT, fileUri);

				// set extras to intent
				cameraIntent.putExtras(newExtras);
				// Start activity with the already made camera intent and
				// expect a result.
				startActivityForResult(cameraIntent,
						1001);
			}
		}
	}

	/**
	 * Accordion over the three sections: tapping the label of an open section closes it, while
	 * tapping any other label closes all three and then opens its own, so after an open exactly
	 * that section is visible.
	 */
	private void handleContainerClick(View activeContainerLabel) {
		// find the container that belongs to the clicked label
		View activeContainer = findViewById(containersLabelsHashMap
				.get(activeContainerLabel.getId()));
		if (activeContainer.getVisibility() == View.VISIBLE) {
			activeContainer.setVisibility(View.GONE);
		} else {
			accessInfoContainer.setVisibility(View.GONE);
			bioInfoContainer.setVisibility(View.GONE);
			contactInfoContainer.setVisibility(View.GONE);
			activeContainer.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Sends an analytics screen view named after the shown layout on every resume, so coming back
	 * from the picker, camera or sign-up screen counts again.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		switch (layoutId) {
			case R.layout.activity_profile_login:
				mTracker.setScreenName("Login");
				mTracker.send(new HitBuilders.ScreenViewBuilder().build());
				break;
			case R.layout.activity_my_profile:
				mTracker.setScreenName("Profile");
				mTracker.send(new HitBuilders.ScreenViewBuilder().build());
				break;
		}
	}

	/**
	 * Logs in while the caller waits: shows the overlay and hides the keyboard. It then needs
	 * network, a non-empty email and password, and a valid email before posting them to
	 * /up/users/login, and get() waits for ApiCall's JSON. On an empty errors object the token and
	 * user id go into Singleton and preferences, push registration starts, and Loading replaces
	 * this activity.
	 */
	private void performLogin() {
		showLoading();
		// Hide keyboard.
		if (getCurrentFocus() != null) {
			inputManager.hideSoftInputFromWindow(
					(null == getCurrentFocus()) ? null : getCurrentFocus()
							.getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
		}
		String email = inputEmail.getText().toString();
		String pass = inputPassword.getText().toString();
		if (Utils.isNetworkAvailable(this)) {
			// An empty email or password and an invalid email all show the same required-fields
			// toast.
			if (email.length() >= 1 && pass.length() >= 1) {
				if (Utils.validateEmail(email)) {
					try {
						showLoading();
						// Perform the login API call
						Map<String, String> url = new HashMap<>();
						url.put("url", "/up/users/login");

						Map<String, String> data = new HashMap<>();
						data.put("email", email);
						data.put("password", pass);

						JSONObject resultJSON = new ApiCall()
								.execute(url, data).get();
						JSONObject response = resultJSON
								.getJSONObject("response");
						JSONObject errors = resultJSON
								.getJSONObject("errors");
						Utils.toastJSONErrors(this, errors);
						// The server reports failure through a non-empty errors object rather than
						// an exception, and its messages were already shown as toasts above.
						if (errors.length() == 0) {
							// Get user token
							String auth_token = response
									.getString("user_token");
							// Set user in singleton
							User user = new User();
							user.setId(response.getInt("user_id"));
							user.setAuth_token(response.getString("user_token"));
							Singleton.getInstance().setUser(user);
							// Save user_token to shared preferences
							SharedPreferences.Editor editor = getSharedPreferences(
									"LIMA_PREFS",
									MODE_PRIVATE).edit();
							editor.putString("user_token",
									auth_token);
							editor.putInt("user_id",
									response.getInt("user_id"));
							// commit writes synchronously, so the token and id are stored before
							// Loading is started.
							editor.commit();

							// Register for push notifications
							if (enableNotifications.isChecked()) {
								Intent intent = new Intent(this,
										RegisterGCM.class);
								intent.putExtra("email", email);
								intent.putExtra("user_token", auth_token);
								startService(intent);
							}

							hideLoading();
							Intent loadingIntent = new Intent(this,
									Loading.class);
							startActivity(loadingIntent);
							finish();

						} else {
							hideLoading();
						}
					} catch (InterruptedException e) {
						e.printStackTrace();
					} catch (ExecutionException e) {
						e.printStackTrace();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					Toast.makeText(this, getString(R.string.reg_required_fields),
							Toast.LENGTH_SHORT).show();
				}

			} else {
				Toast.makeText(this, getString(R.string.reg_required_fields),
						Toast.LENGTH_SHORT).show();
			}
			hideLoading();
		} else {
			Utils.toastNetworkRequired(this);
			hideLoading();
		}

	}

	/**
	 * Shows the full-screen overlay; paired with hideLoading on the exits of login and save.
	 */
	private void showLoading() {
		findViewById(R.id.profileOverlay).setVisibility(View.VISIBLE);
	}

	/**
	 * Hides the overlay after the platform's short animation time rather than at once; the Handler
	 * posts to the calling thread's looper, here the main thread.
	 */
	private void hideLoading() {
		// Hide the overlay after a short animation delay.
		final Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				findViewById(R.id.profileOverlay).setVisibility(
						View.INVISIBLE);
			}
		}, getResources().getInteger(android.R.integer.config_shortAnimTime));
	}

	/**
	 * Validates and sends the profile edit, then mirrors it into currentUser. Names, gender,
	 * weight and birth date are sent only when non-empty, and the phone always, as an empty value
	 * with allow_contact false when cleared. The password pair is sent only when both current and
	 * new are filled. On success the password fields clear, deaf mode is persisted and the user in
	 * Singleton is updated, so checkForChanges finds no difference; without network it only shows
	 * a toast.
	 */
	private void submitEditProfileForm() throws ExecutionException,
			InterruptedException, JSONException {

		if (Utils.isNetworkAvailable(this)) {

			// Hide keyboard.
			if (getCurrentFocus() != null) {
				inputManager.hideSoftInputFromWindow(
						(null == getCurrentFocus()) ? null : getCurrentFocus()
								.getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);
			}

			showLoading();

			String newPass = inputPass.getText().toString();
			String confirmPass = inputConfirmPass.getText().toString();

			// A new password must equal its confirmation; an empty new password skips the check,
			// so a confirmation alone goes through with no password change.
			if(!TextUtils.isEmpty(newPass) && !newPass.equals(confirmPass)) {
				Toast.makeText(this, R.string.passwords_do_not_match, Toast.LENGTH_SHORT).show();
				hideLoading();
				return;
			}

			String firstNameString = firstName.getText().toString();
			String lastNameString = lastName.getText().toString();
			String currentPass = inputCurrentPassword.getText().toString();
			// gender is null until a button is checked; the empty string then leaves the key out
			// of the request.
			String genderString = gender != null ? gender.getTag().toString() : "";
			String birthDateString = selectedDate.getText().toString();
			String phoneNumberString = phoneNumber.getText().toString();
			int bloodTypeIndex = bloodType.getSelectedItemPosition();
			String weightString = inputWeight.getText().toString();

			// Perform edit profile API call
			Map<String, String> url = new HashMap<>();
			url.put("url", "/up/users/edit");

			Map<String, String> data = new HashMap<>();
			data.put("user_token", Singleton
					.getInstance().getUser().getAuth_token());

			if (phoneNumberString.length() > 0) {
				data.put("phone_number", phoneNumberString);
			} else {
				data.put("phone_number", "");
				// If phone is not set, remove allow contact
				data.put("allow_contact", "false");
			}

			if (firstNameString.length() > 0) {
				data.put("first_name", firstNameString);
			}
			if (lastNameString.length() > 0) {
				data.put("last_name", lastNameString);
			}

			if (genderString.length() > 0) {
				data.put("gender", genderString);
			}
			// Position 2 is sent as "3"; getSelectedItemPosition gives -1 when nothing is
			// selected, and then the key is left out.
			if (bloodTypeIndex > -1) {
				// The API expects the blood type one higher than the spinner position
				data.put("blood_type", bloodTypeIndex + 1 + "");
			}

			if (!TextUtils.isEmpty(currentPass) && !TextUtils.isEmpty(newPass)) {
				data.put("old_password", currentPass);
				data.put("password", newPass);
			}

			// If avatar is selected, set it to be updated
			if (avatar != null) {
				data.put("avatar", Utils.encodeTobase64(avatar));
			}

			if (weightString.length() > 0) {
				data.put("weight", weightString);
			}
			String formattedDate = null;
			// The shown "05 March 1990" is sent as "1990-03-05"; a date that does not parse is
			// left out and formattedDate stays null.
			if (birthDateString.length() > 0) {
				try {
					formattedDate = formatDateForApiCall(birthDateString);
					data.put("birth_date", formattedDate);
				} catch (ParseException e1) {
					e1.printStackTrace();
				}
			}

			// get() waits on this thread for the task's JSON result.
			JSONObject resultJSON = new ApiCall().execute(url, data).get();
			JSONObject response = resultJSON
					.getJSONObject("response");

			JSONObject errors = resultJSON
					.getJSONObject("errors");
			Utils.toastJSONErrors(this, errors);

			// What was saved is what checkForChanges compares against from now on, so a later
			// edit still raises the unsaved-changes alert.
			if(errors.length() == 0){
				deafModeChanged = false;
				inputCurrentPassword.setText("");
				inputPass.setText("");
				inputConfirmPass.setText("");

				// Update phone number vars and session vars, if the field was emptied.
				if (phoneNumberString.length() <= 0) {
					Singleton.getInstance().setEmergencyEnabled(false);
					SharedPreferences.Editor sharedPrefEditor = sharedPreferences.edit();
					sharedPrefEditor.putBoolean("emergency_enabled" , Singleton.getInstance().isEmergencyEnabled());
					sharedPrefEditor.commit();
					// Disallow contact without a phone number
					if (currentUser.getInfo() != null) {
						currentUser.getInfo().setAllow_contact(false);
					}
				}

				// Data saved succcessfully. Show message.
				Toast.makeText(this, getString(R.string.edit_profile_success), Toast.LENGTH_SHORT).show();
				// Persist the Deaf Mode setting
				if (Singleton.getInstance().isDeafModeEnabled() != null ) {
					SharedPreferences.Editor editor = getSharedPreferences(
							"LIMA_PREFS",
							MODE_PRIVATE).edit();
					editor.putBoolean("deaf_mode_enabled",
							Singleton.getInstance().isDeafModeEnabled()).commit();
				}

				// Update Singletone with new values
				User.Info info = currentUser.getInfo();
				// A user without info gets a new Info so the saved values have somewhere to go.
				if (info == null) {
					info = new User.Info();
				}
				info.setGender(genderString);
				// Kept as position plus one, the same rule as in the request.
				info.setBlood_type("" + (bloodTypeIndex + 1));
				// Null when the field was empty or unparsable, which checkForChanges then treats
				// as no stored date.
				info.setBirth_date(formattedDate);
				info.setWeight(weightString);
				currentUser.setInfo(info);
				currentUser.setFirst_name(firstNameString);
				currentUser.setLast_name(lastNameString);
				currentUser.setPhone_number(phoneNumberString);

				// Update avatar if present in response
				if (response.has("avatar")) {
					String avatarUrl = response.getString("avatar");
					if (!TextUtils.isEmpty(avatarUrl)) {
						currentUser.setAvatar(avatarUrl);
						Picasso.with(this).load(avatarUrl).into(profileAvatar);
					}
				}
				avatar = null; // Null the avatar var after successful ApiCall to the server

				Singleton.getInstance().setUser(currentUser);
			}

			hideLoading();

		} else {
			Utils.toastNetworkRequired(this);
		}
	}

	/**
	 * Keeps the Singleton user's gender and the gender field in step with the radio group,
	 * creating a missing Info before writing "m" or "f".
	 */
	private void setRadioGroup() {
		rgGender.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if (checkedId == R.id.radioMale) {
					if (Singleton.getInstance().getUser() == null
							|| Singleton.getInstance().getUser().getInfo() == null) {
						Singleton.getInstance().getUser()
								.setInfo(new User.Info());
					}
					Singleton.getInstance().getUser().getInfo()
							.setGender("m");
				}
				if (checkedId == R.id.radioFemale) {

					if (Singleton.getInstance().getUser() == null
							|| Singleton.getInstance().getUser().getInfo() == null) {
						Singleton.getInstance().getUser()
								.setInfo(new User.Info());
					}
					Singleton.getInstance().getUser().getInfo()
							.setGender("f");
				}
				gender = (RadioButton) findViewById(rgGender
						.getCheckedRadioButtonId());
			}
		});
	}

	/**
	 * Platform DialogFragment that opens a date picker on the saved birth date, or on today when
	 * none is saved or it fails to parse. The picked date is written into the activity's
	 * selectedDate field in display form, and being public and static lets the framework recreate
	 * it.
	 */
	public static class DatePickerFragment extends DialogFragment implements
			DatePickerDialog.OnDateSetListener {

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// Use the current date as the default date in the picker
			final Calendar c = Calendar.getInstance();
			int year = c.get(Calendar.YEAR);
			// Calendar months start at 0, as DatePickerDialog's months also do.
			int month = c.get(Calendar.MONTH);
			int day = c.get(Calendar.DAY_OF_MONTH);

			// Starts from the saved birth date in Singleton, not from the field, so an unsaved
			// pick is not reused as the starting date.
			if (Singleton.getInstance().getUser() != null
					&& Singleton.getInstance().getUser().getInfo() != null) {

				String birth_date = Singleton.getInstance().getUser().getInfo()
						.getBirth_date();
				if (birth_date != null) {
					Date date;
					try {
						date = api_date_formatter.parse(birth_date);
						Calendar cal = Calendar.getInstance();
						cal.setTime(date);
						year = cal.get(Calendar.YEAR);
						month = cal.get(Calendar.MONTH);
						day = cal.get(Calendar.DAY_OF_MONTH);
					} catch (ParseException e) {
						e.printStackTrace();
					}

				}
			}
			// Create a new instance of DatePickerDialog and return it
			return new DatePickerDialog(getActivity(), this, year, month, day);
		}

		@Override
		public void onDateSet(DatePicker view, int year, int month, int day) {
			// The picker's month is 0-based, so 1990, 2, 5 becomes "1990-3-5", which
			// picker_date_formatter parses and ui_date_formatter shows as "05 March 1990" in an
			// English locale.
			String pickerDate = year + "-" + (month + 1) + "-" + day;

			Date date;
			try {
				date = picker_date_formatter.parse(pickerDate);
				String formattedDate = ui_date_formatter.format(date);
				// Found through the hosting activity's view tree.
				TextView selectedDate = (TextView) getActivity()
						.findViewById(R.id.selectedDate);
				selectedDate.setText(formattedDate);
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Opens the picker only for the birth date field and ignores any other view; it uses the
	 * platform fragment manager because DatePickerFragment extends the platform DialogFragment.
	 */
	public void showDatePickerDialog(View v) {
		if (v.getId() == R.id.selectedDate) {
			DialogFragment newFragment = new DatePickerFragment();
			newFragment.show(getFragmentManager(), "datePicker");
		}
	}

	/**
	 * Turns the shown "05 March 1990" into "1990-03-05"; throws ParseException when the text does
	 * not match the display format.
	 */
	private String formatDateForApiCall(String date) throws ParseException {
		Date parsedDate = ui_date_formatter.parse(date);
		String apiReadyDate = api_date_formatter.format(parsedDate);

		return apiReadyDate;
	}

	/**
	 * Handles the two image requests from onOtherButtonClick; any other request code or a result
	 * that is not OK changes nothing. Both paths scale the image with Utils.scaleBitmap, keep it
	 * in avatar for the next save and show it at once.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Get selected image from the gallery
		if ((requestCode == 2001)
				&& (resultCode == RESULT_OK)) {
			// A gallery result without an intent has no URI to read, so an error toast is shown
			// instead.
			if (data == null) {
				// Display an error
				Toast.makeText(this, getString(R.string.image_upload_error),
						Toast.LENGTH_SHORT).show();
				return;
			}
			InputStream inputStream;
			try {
				inputStream = getContentResolver()
						.openInputStream(data.getData());
				// get bitmap from stream
				Bitmap image = BitmapFactory.decodeStream(inputStream);
				// Scale the image
				avatar = Utils.scaleBitmap(image);
				// Set the image to the ImageView
				profileAvatar.setImageBitmap(avatar);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}

		// Get the captured image through the camera
		if ((requestCode == 1001)
				&& (resultCode == RESULT_OK)) {
			try {
				// Get intent sent file URI from Singleton
				Uri photoUri = Singleton.getInstance().getCameraFileUri();
				Bitmap photo = MediaStore.Images.Media.getBitmap(
						this.getContentResolver(), photoUri);
				// Scale the bitmap for avatar
				avatar = Utils.scaleBitmap(photo);
				// Set the image to the ImageView
				profileAvatar.setImageBitmap(avatar);
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

	}
}
