/*
 * Lets a signed-in user view and edit their car's brand, model, category and year. On creation it
 * reads the stored vehicle ids from the user in Singleton, then fetches the vehicle catalog with a
 * blocking API call and builds brand, model and category lists with a prompt entry first. While
 * parsing, it captures the catalog objects that match the stored ids, which initViews then uses to
 * preselect the spinners. Spinner listeners record the chosen ids, and saveMyCar posts any
 * non-zero ones to the profile-edit endpoint on pause and, if no save has succeeded yet, on
 * destroy. A toggle shows or hides the car fields and stores that choice in shared preferences.
 */
package bg.api.lima.activities;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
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
import bg.api.lima.adapters.CarCategoryAdapter;
import bg.api.lima.classes.MyCar;
import bg.api.lima.classes.Singleton;
import bg.api.lima.classes.User;
import bg.api.lima.tasks.ApiCall;
import bg.api.lima.utils.Constants;
import bg.api.lima.utils.UserUtils;
import bg.api.lima.utils.Utils;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.json.JSONException;
import org.json.JSONObject;

public class MyCarActivity extends ActionBarActivity implements View.OnClickListener {

    private ActionBar actionBar;
    private TextView backIndicatorText;

    private Drawable navDrawable;

    private Spinner carBrand;
    private Spinner carModel;
    private Spinner carCategory;
    private Spinner carYear;

    private ToggleButton toggleCarInfo;
    /**
     * Set only after a save returns no errors and never cleared, so onDestroy skips its save once
     * any earlier save has succeeded.
     */
    private boolean carSaved = false;
    /**
     * Mirrors the stored "has_car" preference read in initViews; it defaults to true when nothing
     * has been stored.
     */
    private boolean isToggleCarInfoSelected = false;

    private Tracker mTracker;

    private SharedPreferences sharedPreferences;
    private SharedPreferences.Editor editor;

    private MyCar myCar;

    /**
     * Ids last chosen in the spinners, all starting at 0; saveMyCar treats 0 as "not chosen" and
     * leaves that field out of the request.
     */
    private int selectedBrand, selectedModel, selectedYear, selectedCategory;
    /**
     * Vehicle ids from the user's stored profile; each stays 0 when the profile has no value, so
     * it matches no catalog entry.
     */
    private int userCarBrand, userCarModel, userCarYear, userCarCategory;
    /**
     * Catalog entries whose ids equal the stored ids; they are filled in while the catalog is
     * parsed and stay null when nothing matches, which leaves that spinner on its prompt.
     */
    private MyCar.CarBrand userCarBrandObject;
    private MyCar.CarBrand.CarModel userCarModelObject;
    private MyCar.VehicleType userCarCategoryObject;
    private User me;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyApplication application = (MyApplication) getApplication();
        mTracker = application.getDefaultTracker();
        MyApplication.updateLanguage(MyCarActivity.this);
        setContentView(R.layout.activity_my_car);
        //Checking if user is logged in
        UserUtils.checkUser(this);
        //SettingUserCar info
        setUserCarInfo();
        //Load vehicle info
        getCarList();
        //Setting up the navigation
        setUpNavigation();
        //Finding and adding listeners to spinners
        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mTracker.setScreenName("MyCar");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    /**
     * Copies the boxed vehicle fields into ints, skipping any that are null so that field keeps
     * its default of 0.
     */
    private void setUserCarInfo(){
        me = Singleton.getInstance().getUser();
        if (me != null && me.getInfo() != null){
            User.Info userInfo = me.getInfo();
            if (userInfo.getVehicle_brand_id() != null){
                userCarBrand = userInfo.getVehicle_brand_id();
            }
            if (userInfo.getVehicle_model_id() != null){
                userCarModel = userInfo.getVehicle_model_id();
            }
            if (userInfo.getVehicle_year() != null){
                userCarYear = userInfo.getVehicle_year();
            }
            if (userInfo.getVehicle_type() != null){
                userCarCategory = userInfo.getVehicle_type();
            }
        }
    }


    /**
     * Loads the vehicle catalog and stores it in myCar; get() blocks until the call returns, so
     * the spinners are built only after this finishes. myCar stays null on a null result, on any
     * reported error, or when a JSON key is missing, and the spinners then fall back to empty
     * lists.
     */
    private void getCarList(){
        Map<String, String> api_url = new HashMap<>();
        api_url.put("api_url", Constants.LIMA_HYDRA_API);
        Map<String, String> url = new HashMap<>();
        url.put("url", "/services/misc/vehicles-catalog");
        Map<String, String> data = new HashMap<>();
        data.put("user_token", Singleton.getInstance().getUser().getAuth_token());
        JSONObject resultJSON;
        try {
            // The three maps carry the request path, the form fields with the auth token, and the
            // base API address.
            resultJSON = new ApiCall().execute(url, data, api_url).get();
            if (resultJSON != null){
                JSONObject response = resultJSON.getJSONObject("response");
                JSONObject errors = resultJSON.getJSONObject("errors");
                // Any server errors are shown as toasts first; the catalog is parsed only when the
                // errors object is empty.
                Utils.toastJSONErrors(this, errors);
                if (errors.length() == 0){
                    JSONObject vehicles = response.getJSONObject("vehicles");
                    JSONObject vehicleTypes = response.getJSONObject("vehicles_type");
                    ArrayList<MyCar.CarBrand> carBrandsFinal = parseVehiclesJSON(vehicles);
                    ArrayList<MyCar.VehicleType> vehicleTypesFinal = parseVehicleTypesJSON(vehicleTypes);

                    myCar = new MyCar(carBrandsFinal, vehicleTypesFinal);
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

    /**
     * Turns an object of id-to-name pairs into VehicleType items, skipping values that are not
     * strings. Keys must be decimal integers, because Integer.parseInt throws on anything else.
     * Example: {"1":"A","2":7} yields only type 1; after sorting by MyCar's natural order, the
     * prompt with id 0 is placed first, giving [prompt, A].
     */
    private ArrayList<MyCar.VehicleType> parseVehicleTypesJSON(JSONObject vehicleTypesJSON) throws JSONException {
        ArrayList<MyCar.VehicleType> vehicleTypes = new ArrayList<>();
        Iterator<?> keys = vehicleTypesJSON.keys();
        while (keys.hasNext()) {
            String key = (String) keys.next();
            if (vehicleTypesJSON.get(key) instanceof String) {
                String vehicleType = vehicleTypesJSON.get(key).toString();
                MyCar.VehicleType vehicleTypeObject = new MyCar.VehicleType(Integer.parseInt(key), vehicleType);
                vehicleTypes.add(vehicleTypeObject);
                // Remembers the instance whose id equals the stored category, so the spinner can
                // later find it by position.
                if (userCarCategory == Integer.parseInt(key)){
                    userCarCategoryObject = vehicleTypeObject;
                }
            }
        }

        ArrayList<MyCar.VehicleType> vehicleTypesFinal = new ArrayList<>();
        vehicleTypesFinal.add(new MyCar.VehicleType(0, getString(R.string.select_car_category)));
        Collections.sort(vehicleTypes);
        vehicleTypesFinal.addAll(vehicleTypes);
        return vehicleTypesFinal;
    }

    /**
     * Each key is a brand id mapped to an object with "name" and "models"; a brand with a name but
     * no "models" object throws JSONException and aborts the whole catalog. Example:
     * {"7":{"name":"A","models":{"3":"B","x":1}}} gives brand 7 with model 3 only, because
     * non-string model values are skipped.
     */
    private ArrayList<MyCar.CarBrand> parseVehiclesJSON(JSONObject vehicles) throws JSONException {
        ArrayList<MyCar.CarBrand> carBrands = new ArrayList<>();
        Iterator<?> keys = vehicles.keys();
        while (keys.hasNext()) {
            String key = (String) keys.next();
            if (vehicles.get(key) instanceof JSONObject) {
                JSONObject vehicle = vehicles.getJSONObject(key);
                if (vehicle.has("name")) {
                    int vehicleId = Integer.parseInt(key);
                    MyCar.CarBrand carBrand = new MyCar.CarBrand(vehicleId, vehicle.getString("name"));
                    // The brand is captured even if it is later dropped for having no models.
                    if (userCarBrand == vehicleId)
                        userCarBrandObject = carBrand;
                    //Getting car models
                    ArrayList<MyCar.CarBrand.CarModel> carModels = new ArrayList<>();
                    JSONObject models = vehicle.getJSONObject("models");
                    Iterator<?> modelKeys = models.keys();
                    while (modelKeys.hasNext()) {
                        String modelKey = (String) modelKeys.next();
                        if (models.get(modelKey) instanceof String) {
                            int carModelId = Integer.parseInt(modelKey);
                            MyCar.CarBrand.CarModel carModel = new MyCar.CarBrand.CarModel(carModelId, models.getString(modelKey));
                            carModels.add(carModel);
                            if (userCarBrand == vehicleId && userCarModel == carModelId)
                                userCarModelObject = carModel;
                        }
                    }
                    // carModelsFinal is built here but never stored, so each real brand keeps only
                    // its own models with no prompt entry.
                    ArrayList<MyCar.CarBrand.CarModel> carModelsFinal = new ArrayList<>();
                    carModelsFinal.add(new MyCar.CarBrand.CarModel(0, getString(R.string.select_car_model)));
                    carBrand.setCarModels(carModels);
                    carModelsFinal.addAll(carModels);
                    // Brands with an empty name or no models are left out of the spinner list.
                    if (!TextUtils.isEmpty(carBrand.getBrandName()) && carBrand.getCarModels().size() > 0){
                        carBrands.add(carBrand);
                    }
                }
            }
        }
        Collections.sort(carBrands);
        // The prompt brand uses id 0 and has a single "select model" entry, so choosing it resets
        // the model list to the prompt and sets selectedBrand to 0.
        MyCar.CarBrand promptCarBrand = new MyCar.CarBrand(0, getString(R.string.select_car_brand));
        ArrayList<MyCar.CarBrand.CarModel> carModelPrompt = new ArrayList<>();
        carModelPrompt.add(new MyCar.CarBrand.CarModel(0, getString(R.string.select_car_model)));
        promptCarBrand.setCarModels(carModelPrompt);
        ArrayList<MyCar.CarBrand> carBrandsFinal = new ArrayList<>();
        carBrandsFinal.add(promptCarBrand);
        carBrandsFinal.addAll(carBrands);
        return carBrandsFinal;
    }

    /**
     * Builds the toggle and the four spinners, preselecting the user's stored values, and attaches
     * listeners that keep the selected* fields current.
     */
    private void initViews(){
        //Setting up the car info toggle
        sharedPreferences = getSharedPreferences("LIMA_PREFS", 0);
        editor = sharedPreferences.edit();
        // The preference key "has_car" defaults to true, so the car fields are shown the first
        // time the screen opens.
        isToggleCarInfoSelected = sharedPreferences.getBoolean("has_car", true);
        final LinearLayout carInfoContainer = (LinearLayout) findViewById(R.id.carInfoContainer);
        toggleCarInfo = (ToggleButton) findViewById(R.id.toggleCarInfo);
        toggleCarInfo.setChecked(isToggleCarInfoSelected);
        if (isToggleCarInfoSelected) {
            Utils.animateShowSlideUp(carInfoContainer);
        }
        // The toggle only shows or hides the fields and persists the flag at once with commit;
        // saveMyCar does not read it.
        toggleCarInfo.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    Utils.animateShowSlideUp(carInfoContainer);
                    editor.putBoolean("has_car", true);
                    editor.commit();
                } else {
                    Utils.animateFadeSlideDown(carInfoContainer);
                    editor.putBoolean("has_car", false);
                    editor.commit();
                }
            }
        });

        //Setting up car brand spinner
        carBrand = (Spinner) findViewById(R.id.carBrand);
        carModel = (Spinner) findViewById(R.id.carModel);
        carCategory = (Spinner) findViewById(R.id.carCategory);
        carYear = (Spinner) findViewById(R.id.carYear);
        ArrayList<MyCar.CarBrand> myCarBrands = new ArrayList<>();
        if (myCar != null){
            myCarBrands = myCar.getCarBrands();
        }
        final ArrayAdapter<MyCar.CarBrand> mAdapter = new ArrayAdapter<>(this, R.layout.activity_my_car_spinner_item_selected, myCarBrands);
        mAdapter.setDropDownViewResource(R.layout.activity_my_car_spinner_item);
        carBrand.setAdapter(mAdapter);
        // getPosition looks the object up in the adapter's list, which works here because
        // userCarBrandObject is the same instance placed in myCar's list.
        if (userCarBrandObject != null)
            carBrand.setSelection(mAdapter.getPosition(userCarBrandObject));

        //Setting up car model spinner
        ArrayList<MyCar.CarBrand.CarModel> carModels;
        // With no matched model, the model spinner shows only a prompt until a brand is picked;
        // otherwise it starts with a copy of the matched brand's models.
        if (userCarModelObject == null){
            carModels = new ArrayList<>();
            carModels.add(new MyCar.CarBrand.CarModel(0, getString(R.string.select_car_model)));
        } else if (userCarBrandObject.getCarModels() != null){
            carModels = new ArrayList<>(userCarBrandObject.getCarModels());
        } else {
            carModels = new ArrayList<>();
        }
        final ArrayAdapter<MyCar.CarBrand.CarModel> mModelAdapter = new ArrayAdapter<>(this, R.layout.activity_my_car_spinner_item_selected, carModels);
        mModelAdapter.setDropDownViewResource(R.layout.activity_my_car_spinner_item);
        carModel.setAdapter(mModelAdapter);
        if (userCarBrandObject != null && userCarModelObject != null)
            carModel.setSelection(mModelAdapter.getPosition(userCarModelObject));


        //Setting up car category spinner
        final CarCategoryAdapter mCategoryAdapter = new CarCategoryAdapter(this, R.layout.activity_my_car_spinner_item_with_icon, getResources());
        ArrayList<MyCar.VehicleType> myCarVehicleTypes = new ArrayList<>();
        if (myCar != null && myCar.getVehicleTypes() != null){
            myCarVehicleTypes = myCar.getVehicleTypes();
        }
        mCategoryAdapter.addAll(myCarVehicleTypes);
        mCategoryAdapter.notifyDataSetChanged();
        carCategory.setAdapter(mCategoryAdapter);
        if (userCarCategoryObject != null)
            carCategory.setSelection(mCategoryAdapter.getPosition(userCarCategoryObject));


        //Setting up car year spinner
        ArrayList<String> yearsStringArray = Utils.getYearsStringArray();
        yearsStringArray.add(0, getString(R.string.select_year));
        final ArrayAdapter<String> mYearAdapter = new ArrayAdapter<>(this, R.layout.activity_my_car_spinner_item, yearsStringArray);
        carYear.setAdapter(mYearAdapter);
        if (userCarYear != 0){
            // Years are matched as text, so a stored 2012 selects the entry "2012".
            carYear.setSelection(mYearAdapter.getPosition("" + userCarYear));
        }

        //Setting on listeners
        carCategory.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Picking the category prompt sets selectedCategory to 0, so no category is sent.
                selectedCategory = mCategoryAdapter.getItem(i).getTypeId();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        // Choosing a brand replaces the model adapter's contents with that brand's models. Brands
        // with no model list leave selectedBrand and the models unchanged, so the previous choice
        // stays in effect.
        carBrand.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                MyCar.CarBrand carBrand = mAdapter.getItem(i);
                ArrayList<MyCar.CarBrand.CarModel> carModels = carBrand.getCarModels();
                if (carBrand != null && carModels != null && carModels.size() > 0) {
                    selectedBrand = carBrand.getBrandId();
                    mModelAdapter.clear();
                    mModelAdapter.addAll(carModels);
                    mModelAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        carModel.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                MyCar.CarBrand.CarModel selectedItem = mModelAdapter.getItem(i);
                // selectedModel becomes the model's id, or 0 when the prompt model is shown.
                selectedModel = selectedItem.getModelId();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        carYear.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                String selectedItem = mYearAdapter.getItem(i);
                // Picking the year prompt leaves selectedYear at its previous value rather than
                // resetting it to 0.
                if (!selectedItem.equals(getString(R.string.select_year))) {
                    selectedYear = Integer.parseInt(selectedItem);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }

    /**
     * Replaces the default title and up arrow with a custom toolbar view; its tinted back
     * indicator handles back presses through onClick, since the action bar's home button and up
     * arrow are disabled.
     */
    private void setUpNavigation() {
        /** Setting up navigation  **/
        navDrawable = getResources().getDrawable(R.drawable.ic_action_previous_item);
        // MULTIPLY tints the arrow drawable with the toolbar back-arrow colour.
        navDrawable.setColorFilter(getResources().getColor(R.color.toolbar_back_arrow_color), PorterDuff.Mode.MULTIPLY);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        View v = ((LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.toolbar_custom_view, null);
        TextView backIndicator = (TextView) v.findViewById(R.id.backIndicator);
        backIndicator.setCompoundDrawablesWithIntrinsicBounds(navDrawable, null, null, null);
        toolbar.addView(v);
        setSupportActionBar(toolbar);
        actionBar = getSupportActionBar();
        actionBar.setHomeButtonEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(false);
        backIndicatorText = (TextView) findViewById(R.id.backIndicator);
        backIndicatorText.setOnClickListener(this);
        TextView toolbarTitle = (TextView) findViewById(R.id.toolbarTitle);
        toolbarTitle.setText(getString(R.string.car));
        /** End setting up navigation  **/
    }


    /**
     * Returns true without inflating any items, so the menu is empty.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Handles the home item if it is ever delivered, even though home and up are disabled in
        // setUpNavigation.
        if (id == android.R.id.home) {
            super.onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.backIndicator)
            super.onBackPressed();
    }

    /**
     * onPause has already called saveMyCar before this runs; the save is repeated here only while
     * carSaved is still false.
     */
    @Override
    public void onDestroy(){
        if(!carSaved){
            saveMyCar();
        }
        super.onDestroy();
    }

    @Override
    public void onPause(){
        saveMyCar();
        super.onPause();
    }

    /**
     * Sends the chosen ids to the profile-edit endpoint and waits for the reply with get(). The
     * guard requires a year, a category, or both a brand and a model. Example: brand 5 with model
     * 0 and nothing else sends nothing, while brand 5 with year 2012 sends both fields.
     */
    private void saveMyCar() {
        if (selectedYear != 0 || ((selectedBrand != 0 && selectedModel != 0) || selectedCategory != 0)) {
            Map<String, String> api_url = new HashMap<>();
            api_url.put("api_url", Constants.LIMA_ORION_API);
            Map<String, String> url = new HashMap<>();
            url.put("url", "/up/users/edit");
            Map<String, String> data = new HashMap<>();
            data.put("user_token", Singleton.getInstance().getUser().getAuth_token());
            if (selectedYear != 0)
                data.put("vehicle_year", Integer.toString(selectedYear));
            if (selectedBrand != 0)
                data.put("vehicle_brand_id", Integer.toString(selectedBrand));
            if (selectedModel != 0)
                data.put("vehicle_model_id", Integer.toString(selectedModel));
            if (selectedCategory != 0)
                data.put("vehicle_type", Integer.toString(selectedCategory));
            JSONObject resultJSON;
            try {
                resultJSON = new ApiCall().execute(url, data, api_url).get();
                if (resultJSON != null) {
                    JSONObject response = resultJSON.getJSONObject("response");
                    JSONObject errors = resultJSON.getJSONObject("errors");

                    Utils.toastJSONErrors(this, errors);
                    // On success the ids are also written into the User obtained from Singleton in
                    // setUserCarInfo, so other screens reading that object see the new car without
                    // a reload.
                    if (errors.length() == 0) {
                        carSaved = true;
                        if (selectedBrand != 0)
                            me.getInfo().setVehicle_brand_id(selectedBrand);
                        if (selectedModel != 0)
                            me.getInfo().setVehicle_model_id(selectedModel);
                        if (selectedYear != 0)
                            me.getInfo().setVehicle_year(selectedYear);
                        if (selectedCategory != 0)
                            me.getInfo().setVehicle_type(selectedCategory);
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
    }
}
