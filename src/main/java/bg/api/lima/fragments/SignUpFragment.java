/*
 * Runs the sign-up form inside the Profile activity: it wires up the form fields, checks the email
 * and password, and posts the filled-in fields to the registration API. initViews, called from
 * onStart, must run before any click is handled, because it fills inputFieldsMap, which
 * validateInput and performSignup both walk to find each field and its API key. A successful
 * response stores the returned token and user id in shared preferences and hands over to the
 * Loading activity. Otherwise the errors are shown as toasts and the form stays open.
 */
package bg.api.lima.fragments;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import bg.api.lima.R;
import bg.api.lima.activities.Loading;
import bg.api.lima.activities.Profile;
import bg.api.lima.tasks.ApiCall;
import bg.api.lima.utils.Utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * This Fragment is used in Profile activity. It is displayed after a click on signup from login form
 *
 */
public class SignUpFragment extends Fragment implements View.OnClickListener {

    /**
     * Registration endpoint path, passed to ApiCall under the "url" key; unlike other calls, no
     * "api_url" map goes with it.
     */
    private final String REG_PATH_API = "/up/users/registration";
    private TextView signupBtn, backToLoginBtn, privacyPolicy;
    private EditText inputEmail, inputPass, inputConfirmPass;
    private ViewGroup fragmentContainer;
    /**
     * Maps each form field's view id to the parameter name sent to the API. HashMap iteration
     * order is not the screen order, so request building and error messages follow the map's
     * order.
     */
    private HashMap<Integer, String> inputFieldsMap = new HashMap<Integer, String>();
    /**
     * The date field holds text such as "05 March 1990", which performSignup re-formats with
     * apiDateFormatter to "1990-03-05". With no locale given, month names are parsed in the
     * device's default locale.
     */
    private static final SimpleDateFormat uiDateFormatter = new SimpleDateFormat("dd MMMM yyyy");
    private static final SimpleDateFormat apiDateFormatter = new SimpleDateFormat("yyyy-MM-dd");

    /**
     * Filled by validateInput through addError and shown as a toast by onClick when validation
     * fails.
     */
    private String errorString;

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        // Kept because initViews, validateInput and performSignup all look up the form fields
        // through the container rather than through the inflated view.
        fragmentContainer = container;

        View rootView = inflater.inflate(R.layout.activity_profile_sign_up_fragment, container, false);

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Views are looked up here rather than in onCreateView, so the inflated layout is already
        // attached to the container.
        initViews();
    }

    private void initViews() {
        inputFieldsMap.put(R.id.inputFirstName, "first_name");
        inputFieldsMap.put(R.id.inputLastName, "last_name");
        inputFieldsMap.put(R.id.inputEmail, "email");
        inputFieldsMap.put(R.id.selectedDate, "birth_date");
        inputFieldsMap.put(R.id.inputPhoneNumber, "phone_number");
        inputFieldsMap.put(R.id.inputPass, "password");
        inputFieldsMap.put(R.id.inputConfirmPass, "confirm_pass");

        signupBtn = (TextView) fragmentContainer.findViewById(R.id.signupBtn);
        signupBtn.setOnClickListener(this);
        backToLoginBtn = (TextView) fragmentContainer.findViewById(R.id.backToLoginBtn);
        backToLoginBtn.setOnClickListener(this);

        for (Map.Entry<Integer, String> entry : inputFieldsMap.entrySet()) {
            final int id = entry.getKey();
            final EditText editText = (EditText) fragmentContainer.findViewById(id);
            // The original hint is captured once per field so it can be restored after the field
            // loses focus while empty.
            final String editTextHint = editText.getHint().toString();
            if (id != R.id.selectedDate) {
                editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View view, boolean hasFocus) {
                        // Gaining focus clears the hint. Losing focus with blank or
                        // whitespace-only text resets the text to empty so the hint shows again,
                        // e.g. "   " becomes "".
                        if (hasFocus) {
                            editText.setHint("");
                        } else {
                            if (TextUtils.isEmpty(editText.getText().toString().trim())) {
                                editText.setText("");
                                editText.setHint(editTextHint);
                            }
                        }
                    }
                });
            } else {
                // TYPE_NULL keeps the soft keyboard away from the date field; its value is meant
                // to come from the date picker.
                editText.setInputType(InputType.TYPE_NULL);
            }
        }

        privacyPolicy = (TextView) fragmentContainer.findViewById(R.id.privacyPolicy);
        privacyPolicy.setOnClickListener(this);

    }

    /**
     * Displays the date picker when the date field is clicked
     * 
     * @param v the clicked view
     */
    public void showDatePickerDialog(View v) {
        // Only the date field opens the picker, shown under the tag "datePicker" on the activity's
        // framework fragment manager.
        switch (v.getId()) {
            case R.id.selectedDate:
                DialogFragment newFragment = new Profile.DatePickerFragment();
                newFragment.show(getActivity().getFragmentManager(), "datePicker");
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle saveInstanceState) {
        super.onCreate(saveInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Handles clicks on the views of this fragment
     * 
     * @param view the clicked view
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.backToLoginBtn:
                // Returns to the login form by popping this fragment off the back stack.
                getActivity().getSupportFragmentManager().popBackStack();
                break;
            case R.id.privacyPolicy:
                String url = "https://lima.example/privacy";
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                startActivity(i);
                break;
            case R.id.selectedDate:
                showDatePickerDialog(view);
                break;
            case R.id.signupBtn:
                // validateInput returns true when it found problems, so the request is sent only
                // on false.
                boolean errors = validateInput();
                if (!errors) {
                    performSignup();
                } else {
                    Toast.makeText(getActivity(), errorString, Toast.LENGTH_LONG).show();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Method to signup a User into the system
     *
     */
    private void performSignup() {

        // close keyboard if opened so we can see the full errorString message
        final Activity activity = getActivity();
        // Closes the keyboard so the toasts raised by the request are not hidden behind it.
        InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (activity != null && activity.getCurrentFocus() != null) {
            inputManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }

        // Without a network connection nothing is sent and only a network-required toast is shown.
        if (Utils.isNetworkAvailable(getActivity())) {
            try {
                // create a new map for our url path
                Map<String, String> url = new HashMap<String, String>();
                url.put("url", REG_PATH_API);

                // now let's create our parameters that we are going to pass to the api
                Map<String, String> data = new HashMap<String, String>();
                for (Map.Entry<Integer, String> entry : inputFieldsMap.entrySet()) {
                    int id = entry.getKey();
                    EditText view = (EditText) fragmentContainer.findViewById(id);
                    if (view != null) {
                        // Empty fields are left out of the request. confirm_pass is sent too
                        // whenever it is filled, since it is an entry of inputFieldsMap like the
                        // others.
                        if (!TextUtils.isEmpty(view.getText())) {
                            String api_key = entry.getValue();
                            if (view.getId() == R.id.selectedDate) { // uniform the date format
                                try {
                                    // If the date text does not match the UI pattern, birth_date
                                    // is simply left out and the sign-up still goes ahead.
                                    Date birth_date = uiDateFormatter.parse(view.getText().toString());
                                    data.put(api_key, apiDateFormatter.format(birth_date));
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                data.put(api_key, view.getText().toString());
                            }
                        }
                    }
                }

                // execute our api call
                ApiCall signupCall = new ApiCall();
                // get() blocks the calling thread until the ApiCall task finishes and returns its
                // parsed JSON.
                JSONObject resultJSON = signupCall.execute(url, data).get();
                JSONObject response = resultJSON.getJSONObject("response");
                JSONObject errors = resultJSON.getJSONObject("errors");

                // check if there are some error codes
                // and if there are errors then just display the error message to the user
                Utils.toastJSONErrors(getActivity(), errors);

                // An empty "errors" object is the only success condition; any error keys have
                // already been toasted above.
                if (errors.length() == 0) {
                    // The token and user id go into the private "LIMA_PREFS" file. commit writes
                    // synchronously, so they are stored before Loading starts and this activity
                    // finishes.
                    SharedPreferences.Editor editPrefs = getActivity().getSharedPreferences("LIMA_PREFS", Context.MODE_PRIVATE).edit();
                    editPrefs.putString("user_token", response.getString("user_token"));
                    editPrefs.putInt("user_id", response.getInt("user_id"));
                    editPrefs.commit();
                    Intent intent = new Intent(getActivity(), Loading.class);
                    startActivity(intent);
                    getActivity().finish();
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (ExecutionException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                // A response lacking "response", "errors", "user_token" or "user_id" lands here
                // and shows the generic login-issues message.
                Toast.makeText(getActivity(), getString(R.string.login_issues), Toast.LENGTH_LONG).show();
                e.printStackTrace();
            }
        } else {
            Utils.toastNetworkRequired(getActivity());
        }
    }

    /**
     * Checks only the email and password entries of inputFieldsMap; every other field is optional
     * here. Returns true when at least one check failed, with the messages collected in
     * errorString.
     */
    private boolean validateInput() {
        boolean errors = false;
        errorString = "";
        for (Map.Entry<Integer, String> entry : inputFieldsMap.entrySet()) {
            int id = entry.getKey();
            switch (id) {
                case R.id.inputEmail:
                    inputEmail = (EditText) fragmentContainer.findViewById(R.id.inputEmail);
                    // Fails for an empty email or one that Utils.validateEmail rejects.
                    if (TextUtils.isEmpty(inputEmail.getText())
                            || !Utils.validateEmail(inputEmail.getText().toString())) {
                        errors = true;
                        addError(getString(R.string.reg_required_email));
                    }
                    break;
                case R.id.inputPass:

                    inputPass = (EditText) fragmentContainer.findViewById(R.id.inputPass);
                    inputConfirmPass = (EditText) fragmentContainer.findViewById(R.id.inputConfirmPass);

                    // Fails when the password is empty or differs from the confirmation; an empty
                    // confirmation alone passes only if the password is empty too, which already
                    // fails.
                    if (TextUtils.isEmpty(inputPass.getText())
                            || !inputPass.getText().toString().equals(inputConfirmPass.getText().toString())) {
                        errors = true;
                        addError(getString(R.string.reg_required_pass));
                    }
                    break;
                default:
                    break;
            }
        }

        return errors;
    }

    /**
     * Joins messages with newlines: starting from "", adding "A" gives "A", then adding "B" gives
     * "A\nB".
     */
    private void addError(String string) {
        if (!TextUtils.isEmpty(errorString)) {
            errorString += "\n";
        }
        errorString += string;
    }

}
