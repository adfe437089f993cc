/*
 * Shows road status records for a route between two places that the user picks in two autocomplete
 * fields biased to Bulgaria. Picking a suggestion looks up its place id through the Places Geo
 * Data API, and the callback stores the coordinates in from or to. getCurrentRoadsStatus acts only
 * once both are set: it fetches a JSON result, switches between the no-results and list
 * containers, and hands a non-empty result to ParserTask. After a background parse and a short
 * animation delay, the list is rebuilt from the filtered list held by the Singleton. The toolbar
 * filter button opens an action sheet that either reopens this screen or opens the map screen.
 */
package bg.api.lima.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.http.HttpResponseCache;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import bg.api.lima.MyApplication;
import bg.api.lima.R;
import bg.api.lima.adapters.MyRoadsStatusAdapter;
import bg.api.lima.adapters.PlaceAutocompleteAdapter;
import bg.api.lima.classes.RoadStatus;
import bg.api.lima.classes.Singleton;
import bg.api.lima.fragments.ActionSheet;
import bg.api.lima.utils.RoadStatusUtils;
import bg.api.lima.utils.Utils;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.PlaceBuffer;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements three listener interfaces so that view clicks, action sheet buttons and Google API
 * connection failures are all handled by this one instance.
 */
public class RoadStatusFromToActivity extends ActionBarActivity implements View.OnClickListener,
        ActionSheet.ActionSheetListener, GoogleApiClient.OnConnectionFailedListener {

    private ActionBar actionBar;

    private Tracker mTracker;

    private TextView backIndicatorText;
    private Drawable navDrawable;
    private Resources res;

    private HttpResponseCache httpResponseCache;

    private ListView roadsStatusListView;
    private ArrayList<RoadStatus> roadStatusList;
    private MyRoadsStatusAdapter myRoadsStatusAdapter;

    private PlaceAutocompleteAdapter mAdapter;
    private PlaceAutocompleteAdapter mAdapterTo;

    protected GoogleApiClient mGoogleApiClient;
    /**
     * Both ends stay null until a place is resolved, and resetSelection puts them back to null; a
     * road query runs only when both are non-null.
     */
    private LatLng from;
    private LatLng to;
    private ImageView clearSelection;

    private AutoCompleteTextView mAutocompleteFrom;
    private AutoCompleteTextView mAutocompleteTo;

    /**
     * The southwest corner comes first and the northeast corner second (latitude 41.17 < 44.24,
     * longitude 22.30 < 28.79), as LatLngBounds expects; both autocomplete adapters use these
     * bounds.
     */
    private static final LatLngBounds BOUNDS_BULGARIA = new LatLngBounds(
            new LatLng(41.168848, 22.302762), new LatLng(44.243737, 28.792935));

    private InputMethodManager inputManager;

    private LinearLayout listViewContainer, noResultsContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyApplication application = (MyApplication) getApplication();
        mTracker = application.getDefaultTracker();
        MyApplication.updateLanguage(this);
        // The layout must be set before setUpNavigation and initViews, because both look up views
        // in it.
        setContentView(R.layout.activity_road_status_from_to);

        res = getResources();

        //Enable HTTP response caching
        Utils.enableCache(httpResponseCache, this.getCacheDir());

        setUpNavigation();

        // The client must exist before initViews, since both autocomplete adapters receive it;
        // enableAutoManage ties its connection to this activity's lifecycle and sends failures to
        // onConnectionFailed.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .enableAutoManage(this, 0, this)
                .addApi(Places.GEO_DATA_API)
                .build();

        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs every time the screen returns to the front, so the language is reapplied and a
        // screen view is sent each time, not only on creation.
        MyApplication.updateLanguage(this);
        mTracker.setScreenName("RoadStatusFromTo");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    private void initViews() {
       final Activity activity = this;

        roadsStatusListView = (ListView) findViewById(R.id.roadStatusListView);
        roadsStatusListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // A row tap opens RoadStatusMap with the tapped record's id under "object_id"; a
                // null item opens nothing.
                RoadStatus roadStatus = myRoadsStatusAdapter.getItem(i);
                if (roadStatus != null) {
                    Intent mapIntent = new Intent(activity, RoadStatusMap.class);
                    mapIntent.putExtra("object_id", roadStatus.getId());
                    startActivity(mapIntent);
                }
            }
        });

        mAutocompleteFrom = (AutoCompleteTextView)findViewById(R.id.autocompleteFrom);
        // Each dropdown is as wide as the screen width stored in the Singleton rather than the
        // width of its field.
        mAutocompleteFrom.setDropDownWidth(Singleton.getInstance().getScreenWidth());
        mAutocompleteFrom.setDropDownAnchor(R.id.autocompleteFrom);

        mAutocompleteTo = (AutoCompleteTextView)findViewById(R.id.autocompleteTo);
        mAutocompleteTo.setDropDownWidth(Singleton.getInstance().getScreenWidth());
        mAutocompleteTo.setDropDownAnchor(R.id.autocompleteTo);

        mAutocompleteFrom.setOnItemClickListener(mAutocompleteClickListener);
        mAutocompleteTo.setOnItemClickListener(mAutocompleteClickListenerTo);

        mAdapter = new PlaceAutocompleteAdapter(this, R.layout.navigation_list_item,
                mGoogleApiClient, BOUNDS_BULGARIA, null);
        mAdapter.setBounds(BOUNDS_BULGARIA);

        mAutocompleteFrom.setAdapter(mAdapter);
        // This replaces the anchor set a few lines above, so the "from" suggestions drop below the
        // "to" field, in the same place as the "to" suggestions.
        mAutocompleteFrom.setDropDownAnchor(R.id.autocompleteTo);
        int dropDownMargin = (int) res.getDimension(R.dimen.activity_vertical_margin_half);
        mAutocompleteFrom.setDropDownVerticalOffset(dropDownMargin);

        mAdapterTo = new PlaceAutocompleteAdapter(this, R.layout.navigation_list_item,
                mGoogleApiClient, BOUNDS_BULGARIA, null);
        mAdapterTo.setBounds(BOUNDS_BULGARIA);
        mAutocompleteTo.setAdapter(mAdapterTo);
        mAutocompleteTo.setDropDownAnchor(R.id.autocompleteTo);
        int dropDownMarginTo = (int) res.getDimension(R.dimen.activity_vertical_margin_half);
        mAutocompleteTo.setDropDownVerticalOffset(dropDownMarginTo);

        inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        View findMyLocationButton = findViewById(R.id.fromMyLocation);
        // The my-location shortcut is hidden, so both ends must come from autocomplete picks.
        findMyLocationButton.setVisibility(View.GONE);

        clearSelection = (ImageView) findViewById(R.id.clearSelection);
        // INVISIBLE rather than GONE keeps the button's space in the layout; ParserTask shows it
        // once results are displayed.
        clearSelection.setVisibility(View.INVISIBLE);
        clearSelection.setOnClickListener(this);

        noResultsContainer = (LinearLayout) findViewById(R.id.noResultsContainer);
        listViewContainer = (LinearLayout) findViewById(R.id.listViewContainer);

        noResultsContainer.setVisibility(View.GONE);
    }

    private AdapterView.OnItemClickListener mAutocompleteClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            // Only the place id from the suggestion is used; full details, including coordinates,
            // come back asynchronously in mUpdatePlaceDetailsCallback.
            final PlaceAutocompleteAdapter.PlaceAutocomplete item = mAdapter.getItem(position);
            final String placeId = String.valueOf(item.placeId);
            PendingResult<PlaceBuffer> placeResult = Places.GeoDataApi
                    .getPlaceById(mGoogleApiClient, placeId);
            placeResult.setResultCallback(mUpdatePlaceDetailsCallback);
        }
    };

    private AdapterView.OnItemClickListener mAutocompleteClickListenerTo = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            // Same flow as the "from" listener, but uses the "to" adapter and delivers details to
            // mUpdatePlaceToDetailsCallback.
            final PlaceAutocompleteAdapter.PlaceAutocomplete item = mAdapterTo.getItem(position);
            final String placeId = String.valueOf(item.placeId);
            PendingResult<PlaceBuffer> placeResult = Places.GeoDataApi
                    .getPlaceById(mGoogleApiClient, placeId);
            placeResult.setResultCallback(mUpdatePlaceToDetailsCallback);
        }
    };

    /**
     * Callback for results from a Places Geo Data API query that stores the first place result
     * as the start point.
     */
    private ResultCallback<PlaceBuffer> mUpdatePlaceDetailsCallback
            = new ResultCallback<PlaceBuffer>() {
        @Override
        public void onResult(PlaceBuffer places) {
            // On failure the buffer is released and from keeps its previous value; the buffer is
            // released on every path.
            if (!places.getStatus().isSuccess()) {
                //Places Async ResultCallbacks error callback
                places.release();
                return;
            }
            // Get the Place object from the buffer.
            final Place place = places.get(0);
            // Only the first place in the buffer is used.
            from = place.getLatLng();
            if (from != null) {
                // If to is still null this call does nothing. For example, picking "from" first
                // only stores it, and the query runs when "to" is picked afterwards.
                getCurrentRoadsStatus();
            }
            places.release();
        }
    };

    /**
     * Either place callback can trigger this query. RoadStatusUtils returns its JSON directly, so
     * this method waits for that call before it updates the containers.
     */
    private void getCurrentRoadsStatus() {
        if (from != null && to != null) {
            //If keyboard is present - close it
            if (this.getCurrentFocus() != null) {
                // The keyboard is hidden through the focused view's window token; with no focused
                // view it is left as it is.
                inputManager.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS);
            }
            //Get the road status between the two points
            JSONObject result = RoadStatusUtils.getCurrentRoadsStatus(this, from, to);
            // A null result or an object with no keys counts as no results, and only the
            // no-results container is shown.
            if (result == null || result.length() < 1) {
                noResultsContainer.setVisibility(View.VISIBLE);
                listViewContainer.setVisibility(View.GONE);
            } else {
                noResultsContainer.setVisibility(View.GONE);
                listViewContainer.setVisibility(View.VISIBLE);

                ParserTask parserTask = new ParserTask();

                // Parse the results in the background
                parserTask.execute(result);
            }
        }
    }

    private ResultCallback<PlaceBuffer> mUpdatePlaceToDetailsCallback = new ResultCallback<PlaceBuffer>() {
        @Override
        public void onResult(PlaceBuffer places) {
            // Mirrors the "from" callback: on failure the buffer is released and to is left
            // unchanged.
            if (!places.getStatus().isSuccess()) {
                // Places Async Result Callback error
                places.release();
                return;
            }
            // Get the Place object from the buffer.
            final Place place = places.get(0);
            to = place.getLatLng();
            if (to != null) {
                // The query runs only if from was already resolved.
                getCurrentRoadsStatus();
            }
            places.release();
        }
    };

    @Override
    public void onDismiss(ActionSheet actionSheet, boolean isCancel) {

    }

    @Override
    public void onOtherButtonClick(ActionSheet actionSheet, int index) {
        // The indices follow the order of the titles passed in triggerActionSheet: 0 is
        // between_locations, 1 is show_on_map. Any other index is ignored.
        switch (index) {
            case 0:
                if (Utils.isNetworkAvailable(this)) {
                    // Starts a new instance of this screen on top of the current one, but only
                    // when a network is available; otherwise a toast is shown.
                    Intent intent = new Intent(this, RoadStatusFromToActivity.class);
                    startActivity(intent);
                } else {
                    Utils.toastNetworkRequired(this);
                }
                break;
            case 1:
                // Opens the map without an "object_id" extra, unlike a list row tap.
                Intent mapIntent = new Intent(this, RoadStatusMap.class);
                startActivity(mapIntent);
                break;
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // Shows the connection error code in a short toast; the screen stays open.
        Toast.makeText(this,
                "Could not connect to Google API Client: Error " + connectionResult.getErrorCode(),
                Toast.LENGTH_SHORT).show();
    }

    /**
     * Runs RoadStatusUtils.parseRoadStatusResults off the UI thread, then updates views on the UI
     * thread.
     */
    private class ParserTask extends AsyncTask<JSONObject, Void, JSONObject> {
        // Parsing the data in non-ui thread
        @Override
        protected JSONObject doInBackground(JSONObject... jsonData) {
            // Only the first argument is used; getCurrentRoadsStatus passes exactly one.
            JSONObject result = jsonData[0];
            try {
                // If parsing throws JSONException, the trace is printed and the same result is
                // still returned, so onPostExecute runs and the list is rebuilt from whatever the
                // Singleton holds.
                RoadStatusUtils.parseRoadStatusResults(result, 10*1000);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return result;
        }

        // Executes in UI thread, after the parsing process
        @Override
        protected void onPostExecute(JSONObject result) {

            // The Handler is created in onPostExecute on the UI thread, so the Runnable runs there
            // after config_longAnimTime milliseconds.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    clearSelection.setVisibility(View.VISIBLE);
                    setAdapter();
                }
            }, res.getInteger(android.R.integer.config_longAnimTime));
        }
    }

    /**
     * Builds a new adapter on each call from the Singleton's current filtered list. No other copy
     * of that list is kept, so it has to be set before this is called.
     */
    private void setAdapter() {
        roadStatusList = Singleton.getInstance().getFilteredRoadsStatusList();
        final Resources resources = getResources();

        myRoadsStatusAdapter = new MyRoadsStatusAdapter(getApplicationContext(),
                R.layout.activity_road_status_single_status, resources, roadStatusList);
        roadsStatusListView.setAdapter(myRoadsStatusAdapter);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating any menu items.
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

    private void setUpNavigation() {
        navDrawable = getResources().getDrawable(R.drawable.ic_action_previous_item);
        // MULTIPLY tints the back arrow with toolbar_back_arrow_color.
        navDrawable.setColorFilter(getResources().getColor(R.color.toolbar_back_arrow_color), PorterDuff.Mode.MULTIPLY);

        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        final LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View v = inflater.inflate(R.layout.toolbar_custom_view, null);
        final TextView backIndicator = (TextView) v.findViewById(R.id.backIndicator);
        backIndicator.setCompoundDrawablesWithIntrinsicBounds(navDrawable, null, null, null);
        // The custom view is added to the toolbar before it becomes the support action bar, and
        // the default home button and title are turned off so only the custom back indicator and
        // title show.
        toolbar.addView(v);
        setSupportActionBar(toolbar);
        actionBar = getSupportActionBar();
        actionBar.setHomeButtonEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(false);

        // The lookup is done through the activity after addView, so it finds the back indicator in
        // the toolbar's custom view.
        backIndicatorText = (TextView) findViewById(R.id.backIndicator);
        backIndicatorText.setOnClickListener(this);
        backIndicatorText.setText(getString(R.string.back));

        final TextView toolbarTitle = (TextView) findViewById(R.id.toolbarTitle);
        toolbarTitle.setText(res.getString(R.string.title_activity_road_status));

        final TextView filterButton = (TextView) v.findViewById(R.id.toolbarButtonRight);
        filterButton.setText(getString(R.string.filter));
        filterButton.setVisibility(View.VISIBLE);
        // The right toolbar button opens the action sheet through onClick.
        filterButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.backIndicator:
                // Runs the default back handling and then finish, so the screen closes even if
                // back handling leaves it open.
                super.onBackPressed();
                this.finish();
                break;
            case R.id.toolbarButtonRight:
                triggerActionSheet();
                break;
            case R.id.clearSelection:
                resetSelection();
                break;
        }
    }

    /**
     * Clears both coordinates, so a new query needs two fresh picks.
     */
    private void resetSelection() {
        clearSelection.setVisibility(View.INVISIBLE);
        to = null;
        from = null;
        // An empty list is stored first, so the following setAdapter shows an empty list.
        Singleton.getInstance().setFilteredRoadsStatusList(new ArrayList<RoadStatus>());
        setAdapter();
        mAutocompleteFrom.setText("");
        mAutocompleteTo.setText("");
    }

    private void triggerActionSheet() {
        // The theme is set before the sheet is built, so the sheet uses this style's attributes.
        setTheme(R.style.ActionSheetStyleIOS7);
        ActionSheet.createBuilder(this, getSupportFragmentManager())
                .setCancelButtonTitle(getString(R.string.cancel))
                .setOtherButtonTitles(getString(R.string.between_locations),
                        getString(R.string.show_on_map_action_button))
                .setFirstButtonHighlighted(false)
                .setCancelableOnTouchOutside(true).setListener(this).show();
    }
}
