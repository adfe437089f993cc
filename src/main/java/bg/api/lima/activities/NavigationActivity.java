/*
 * Runs a route-planning screen: the user picks a start and an end place, either through two Places
 * autocomplete fields, the current location or the public startDirectionsServicesFromTo, and gets
 * driving routes drawn on a Google map. Once both the from and to fields are set,
 * startDirectionsServices starts a DownloadTask that fetches Directions API JSON through an HTTP
 * response cache. A ParserTask turns that JSON into Directions objects, and a CacheDirections task
 * adds the first route to the saved history. Three fragments share one container screen (history,
 * results, map), and show/hide transactions switch between them. Route polylines, road-status
 * overlays and the click tolerance on map taps tie the map back to the chosen route.
 */
package bg.api.lima.activities;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.net.http.HttpResponseCache;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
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
import android.widget.TextView;
import android.widget.Toast;

import bg.api.lima.MyApplication;
import bg.api.lima.R;
import bg.api.lima.adapters.PlaceAutocompleteAdapter;
import bg.api.lima.classes.Directions;
import bg.api.lima.classes.DirectionsHistory;
import bg.api.lima.classes.MapPosition;
import bg.api.lima.classes.RoadStatus;
import bg.api.lima.classes.Singleton;
import bg.api.lima.fragments.NavHistoryFragment;
import bg.api.lima.fragments.NavResultsFragment;
import bg.api.lima.utils.DirectionsHistoryUtils;
import bg.api.lima.utils.DirectionsJSONParser;
import bg.api.lima.utils.MapUtils;
import bg.api.lima.utils.PolyUtil;
import bg.api.lima.utils.RoadStatusUtils;
import bg.api.lima.utils.Utils;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.PlaceBuffer;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.json.JSONException;
import org.json.JSONObject;
import org.ocpsoft.prettytime.PrettyTime;

public class NavigationActivity extends ActionBarActivity
        implements View.OnClickListener, GoogleApiClient.OnConnectionFailedListener {

    /**
     * Numerator of the tap tolerance: it is divided by the camera zoom, so the tolerance shrinks
     * as the user zooms in.
     */
    private static final double POLYLINE_TOLERANCE_STEP = 20000.0;

    // Google Places
    protected GoogleApiClient mGoogleApiClient;

    //Places Autocomplete
    private PlaceAutocompleteAdapter mAdapter;
    /**
     * Kept apart from mAdapter so each field has its own suggestion list and its own item click
     * listener.
     */
    private PlaceAutocompleteAdapter mAdapterTo;
    private AutoCompleteTextView mAutocompleteFrom; //From
    private AutoCompleteTextView mAutocompleteTo; //To

    // Maps
    private static final float ZOOM_LEVEL = 15;
    /**
     * Starting zoom, used both for the first camera move and for the first value of
     * POLYLINE_CLICK_TOLERANCE.
     */
    private static final float ZOOM_LEVEL_DEFAULT = 6.75f;
    /**
     * Bounding box used as the starting map center and as the bias for both autocomplete adapters.
     */
    private static final LatLngBounds BOUNDS_BULGARIA = new LatLngBounds(
            new LatLng(41.168848, 22.302762), new LatLng(44.243737, 28.792935)
    );
    /**
     * Color of the selected route; switchPolyLineColors paints every other route with
     * inactivePolyLineColor.
     */
    private int activePolyLineColor;
    private int inactivePolyLineColor;
    private int polyLineColorRed;
    /**
     * Null until setUpMapIfNeeded gets a map from the fragment, and set back to null in onDestroy;
     * map code checks it first.
     */
    private GoogleMap mMap;
    private UiSettings mMapUiSettings;
    /**
     * Static and changed by the camera listener, so it always holds 20000 divided by the latest
     * zoom: 2962.96 at zoom 6.75, 1333.33 at zoom 15.
     */
    private static double POLYLINE_CLICK_TOLERANCE = POLYLINE_TOLERANCE_STEP / ZOOM_LEVEL_DEFAULT;
    /**
     * Maps each Directions to the polyline drawn for it; drawPolyLinesOnMap rebuilds it on every
     * draw, and tap handling and color switching read it.
     */
    private HashMap<Directions, Polyline> directionsPolylineHashMap;
    /**
     * Previous fix given to the location listener, used as the baseline for
     * Utils.isBetterLocation.
     */
    private Location mLastLocation;

    private ImageView fromMyLocation;
    private ImageView clearSelection;
    private TextView routeDuration;
    private TextView viewOnMapButton;

    // Navigation
    private TextView backIndicatorText;
    private ActionBar actionBar;

    private LatLng from; //lat long af nav from
    private LatLng to; //lat long af nav to

    /**
     * Formats route durations with a Bulgarian locale, whatever language the rest of the app uses.
     */
    private final PrettyTime prettyTime = new PrettyTime(new Locale("bg"));

    /**
     * Holds the cache installed in enableCache; stays null if installation throws.
     */
    private HttpResponseCache httpResponseCache;

    // Async Tasks
    private DownloadTask downloadTask;
    /**
     * Reassigned for each download result; cancelRunningTasks only reaches the latest instance.
     */
    private ParserTask parserTask;

    private InputMethodManager inputManager;

    // Fragments
    private NavResultsFragment navResultsFragment;
    private NavHistoryFragment navHistoryFragment;
    private Resources res;
    /**
     * Last Play Services check result, written by setUpMapFragment and again by each
     * setUpMapIfNeeded call.
     */
    private int status;

    //Cache
    private CacheDirections cacheDirectionsTask;

    //Analitics
    private Tracker mTracker;

    //Fragments
    private FragmentManager fragmentManager;

    /**
     * Tag under which the map fragment is added, so showDirectionsOnMap can find it again if the
     * field is null.
     */
    private final String mapFragmentTag = "map_fragment";

    /**
     * Created once and reused, so later calls to setUpMapFragment re-add the same fragment
     * instance.
     */
    private SupportMapFragment _mapFragment;
    private Drawable navDrawable;

    // Runs the wait for a location fix; emptied when the screen is destroyed.
    private final Handler locationRetryHandler = new Handler();

    /**
     * Order matters: res must be set before setUpNavigation and initViews read resources, and the
     * API client must exist before initViews gives it to the autocomplete adapters. The map
     * fragment is attached last, and the map itself is only fetched in onResume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        MyApplication application = (MyApplication) getApplication();
        mTracker = application.getDefaultTracker();

        MyApplication.updateLanguage(this);
        setContentView(R.layout.navigation_activity);
        enableCache();

        res = getResources();
        polyLineColorRed = res.getColor(R.color.polyline_red_color);
        activePolyLineColor = res.getColor(R.color.light_blue_bgr_color);
        inactivePolyLineColor = res.getColor(R.color.dark_gray_semi_transparent_font_color);

        //Set up navigation bar
        setUpNavigation();

        // Google API client
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .enableAutoManage(this, 0, this)
                .addApi(Places.GEO_DATA_API).build();

        initViews();

        setUpMapFragment();

    }

    /**
     * Installs a 10 MiB HttpResponseCache under the app cache directory; downloadUrl asks for
     * cached responses, and onStop flushes them. An IOException is only logged, and requests then
     * go uncached.
     */
    private void enableCache() {

        try{
            // Install http cache
            File httpCacheDir = new File(this.getCacheDir(), "http");
            long httpCacheSize = 10 * 1024 * 1024; // 10 MiB
            httpResponseCache = HttpResponseCache.install(httpCacheDir, httpCacheSize);

        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Puts the map fragment into its container on a back-stack entry, then checks Play Services
     * and shows the platform error dialog (request code 10) when they are missing. The map object
     * is not fetched here.
     */
    private void setUpMapFragment(){

        fragmentManager = getSupportFragmentManager();

        GoogleMapOptions googleMapOptions = new GoogleMapOptions();

        if(_mapFragment == null){

            _mapFragment = new SupportMapFragment();
            _mapFragment = SupportMapFragment.newInstance(googleMapOptions);

        }

        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        fragmentTransaction.replace(R.id.mapFrameLayout, _mapFragment, mapFragmentTag);
        fragmentTransaction.addToBackStack("navigation_activity_initial_state");
        fragmentTransaction.commit();

        status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this.getBaseContext());

        if (status != ConnectionResult.SUCCESS) { // Google Play Services are not available

            int requestCode = 10;
            Dialog dialog = GooglePlayServicesUtil.getErrorDialog(status, this, requestCode);
            dialog.show();

        }

    }

    /**
     * The first call adds the results fragment with slide animations; later calls look it up by
     * tag and show it again. The history fragment is hidden in both cases, and
     * commitAllowingStateLoss lets this run from async callbacks after state may have been saved.
     */
    private void setUpResultsFragment() {

        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        if(navResultsFragment == null) {

            navResultsFragment = new NavResultsFragment();
            fragmentTransaction.replace(R.id.navResultsFrameLayout, navResultsFragment, "navigation_results_fragment");
            fragmentTransaction.setCustomAnimations(R.anim.slide_up, R.anim.slide_down, R.anim.slide_up, R.anim.slide_down);

        } else {

            navResultsFragment = (NavResultsFragment) fragmentManager.findFragmentByTag("navigation_results_fragment");
            fragmentTransaction.show(navResultsFragment);

        }

        if(navHistoryFragment != null) {

            fragmentTransaction.hide(navHistoryFragment);

        }

        fragmentTransaction.commitAllowingStateLoss();

    }

    /**
     * Each resume sends a "Navigation" screen view, tries again to get the map if it is not ready
     * yet, and goes back to the history view.
     */
    @Override
    public void onResume() {

        super.onResume();

        mTracker.setScreenName("Navigation");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

        setUpMapIfNeeded();
        setUpHistoryFragment();

    }

    /**
     * Stops in-flight downloads, parsing and caching, so no callback reaches the UI while the
     * screen is paused.
     */
    @Override
    protected void onPause(){

        cancelRunningTasks();
        super.onPause();

    }

    /**
     * Also removes pending location retries, drops the location listener and clears the map, so
     * nothing posted runs against a destroyed screen.
     */
    @Override
    protected void onDestroy() {

        cancelRunningTasks();
        locationRetryHandler.removeCallbacksAndMessages(null);

        if(mMap != null){
            mMap.setOnMyLocationChangeListener(null);
            mMap.clear();
            mMap = null;
        }

        super.onDestroy();

    }

    /**
     * cancel(true) may interrupt a running background thread; a task already cancelled is skipped.
     */
    private void cancelRunningTasks(){

        if(downloadTask != null && !downloadTask.isCancelled()){

            downloadTask.cancel(true);

        }

        if(parserTask != null && !parserTask.isCancelled()){

            parserTask.cancel(true);

        }

        if(cacheDirectionsTask != null && !cacheDirectionsTask.isCancelled()){

            cacheDirectionsTask.cancel(true);

        }

    }

    /**
     * Shows the history fragment (adding it on the first call) and hides the map and results
     * fragments if they are visible. It then switches the icons back, showing the my-location
     * button and hiding the clear button.
     */
    private void setUpHistoryFragment() {

        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        if(navHistoryFragment == null){

            navHistoryFragment = new NavHistoryFragment();
            fragmentTransaction.replace(R.id.navHistoryFragment, navHistoryFragment, "nav_history_fragment");

        } else {

            navHistoryFragment = (NavHistoryFragment) fragmentManager.findFragmentByTag("nav_history_fragment");
            fragmentTransaction.show(navHistoryFragment);

        }

        if (_mapFragment != null && _mapFragment.isVisible()){
            fragmentTransaction.hide(_mapFragment);
        }

        if (navResultsFragment != null && navResultsFragment.isVisible()){
            fragmentTransaction.hide(navResultsFragment);
        }

        fragmentTransaction.commit();

        //From my location default
        clearSelection.setVisibility(View.INVISIBLE);
        fromMyLocation.setVisibility(View.VISIBLE);

    }

    /**
     * Loads the saved history and sorts it in the reverse of DirectionsHistory's natural order;
     * the loaded list is sorted in place.
     */
    public List<DirectionsHistory> getCachedDirections()  {

        List<DirectionsHistory> directionsHistoryArrayList = DirectionsHistoryUtils.getObject(getApplicationContext());
        Collections.sort(directionsHistoryArrayList, Collections.reverseOrder());

        return directionsHistoryArrayList;

    }

    /**
     * Runs only with Play Services available (checked again on each call) and only until a map is
     * obtained. If getMap returns null, the map is not ready yet, and the next onResume tries again.
     */
    private void setUpMapIfNeeded() {

        // Checked again on every resume, because services may have been installed or updated since
        // the last check.
        status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this.getBaseContext());

        if (status == ConnectionResult.SUCCESS && mMap == null) {

            // getMap may return null while the fragment's map is not ready yet; mMap then stays
            // null and the next resume tries again.
            mMap = _mapFragment.getMap();

            if (mMap != null) {

                mMapUiSettings = mMap.getUiSettings();
                mMapUiSettings.setMapToolbarEnabled(false);

                setUpMap();

            }

        }

    }

    /**
     * Centers the camera on the bounding box at the default zoom and keeps the tap tolerance in
     * step with the zoom. Location updates are only turned on when no fix is stored in the
     * Singleton yet; a stored fix skips them completely.
     */
    private void setUpMap() {

        if(mMapUiSettings != null){

            mMapUiSettings.setAllGesturesEnabled(true);
            mMapUiSettings.setCompassEnabled(false);

        }

        mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(BOUNDS_BULGARIA.getCenter(), ZOOM_LEVEL_DEFAULT));

        mMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {

            @Override
            public void onCameraChange(CameraPosition cameraPosition) {

                float currentZoom = cameraPosition.zoom;
                POLYLINE_CLICK_TOLERANCE = POLYLINE_TOLERANCE_STEP / currentZoom;

            }

        });

        if (Singleton.getInstance().getLastKnownLocation() == null){

            mMap.setMyLocationEnabled(true);
            mMap.setOnMyLocationChangeListener(locationListener);

        }

    }

    /**
     * Wires both fields to their own adapter and click listener, with the drop-down as wide as the
     * screen and anchored under its own field. The adapters take mGoogleApiClient, so onCreate
     * must build the client before calling this.
     */
    private void initViews() {

        mAutocompleteFrom = (AutoCompleteTextView) findViewById(R.id.autocompleteFrom);
        mAutocompleteFrom.setDropDownWidth(Singleton.getInstance().getScreenWidth());
        mAutocompleteFrom.setDropDownAnchor(R.id.autocompleteFrom);

        mAutocompleteTo = (AutoCompleteTextView) findViewById(R.id.autocompleteTo);
        mAutocompleteTo.setDropDownWidth(Singleton.getInstance().getScreenWidth());
        mAutocompleteTo.setDropDownAnchor(R.id.autocompleteTo);

        // Set up the 'from' AutoCompleteTextView with click adapters.
        mAutocompleteFrom.setOnItemClickListener(mAutocompleteClickListener);

        // Register a listener that receives callbacks when a suggestion has been selected
        mAutocompleteTo.setOnItemClickListener(mAutocompleteClickListenerTo);

        // Set up auto-complete adapters
        mAdapter = new PlaceAutocompleteAdapter(this, R.layout.navigation_list_item,
                mGoogleApiClient, BOUNDS_BULGARIA, null);

        mAdapter.setBounds(BOUNDS_BULGARIA);

        mAutocompleteFrom.setAdapter(mAdapter);
        mAutocompleteFrom.setDropDownAnchor(R.id.autocompleteFrom);
        mAutocompleteFrom.setDropDownVerticalOffset((int) res.getDimension(R.dimen.activity_vertical_margin_half));

        mAdapterTo = new PlaceAutocompleteAdapter(this, R.layout.navigation_list_item,
                mGoogleApiClient, BOUNDS_BULGARIA, null);

        mAdapterTo.setBounds(BOUNDS_BULGARIA);

        mAutocompleteTo.setAdapter(mAdapterTo);
        mAutocompleteTo.setDropDownAnchor(R.id.autocompleteTo);
        mAutocompleteTo.setDropDownVerticalOffset((int) res.getDimension(R.dimen.activity_vertical_margin_half));

        inputManager =
                (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        fromMyLocation = (ImageView) findViewById(R.id.fromMyLocation);
        fromMyLocation.setOnClickListener(this);

        clearSelection = (ImageView) findViewById(R.id.clearSelection);
        clearSelection.setOnClickListener(this);

        routeDuration = (TextView) findViewById(R.id.timeOfRoute);

    }

    /**
     * Returns true without adding items, so the toolbar gets no menu entries from this screen.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        return true;

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        return super.onOptionsItemSelected(item);

    }

    /**
     * Builds a custom toolbar view holding a tinted back arrow with text and a right-hand "start"
     * button. The button stays gray until startDirectionsServices colors it. The default title and
     * home-as-up are turned off, so only the custom view shows.
     */
    private void setUpNavigation() {

        navDrawable = res.getDrawable(R.drawable.ic_action_previous_item);
        navDrawable.setColorFilter(res.getColor(R.color.toolbar_back_arrow_color), PorterDuff.Mode.MULTIPLY);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = li.inflate(R.layout.toolbar_custom_view, null);

        backIndicatorText = (TextView) v.findViewById(R.id.backIndicator);
        backIndicatorText.setCompoundDrawablesWithIntrinsicBounds(navDrawable, null, null, null);

        viewOnMapButton = (TextView) v.findViewById(R.id.toolbarButtonRight);
        viewOnMapButton.setText(getString(R.string.start));
        viewOnMapButton.setTextColor(res.getColor(R.color.nav_gray_text_color));
        viewOnMapButton.setVisibility(View.VISIBLE);
        viewOnMapButton.setOnClickListener(this);

        toolbar.addView(v);
        setSupportActionBar(toolbar);
        actionBar = getSupportActionBar();

        actionBar.setHomeButtonEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(false);

        backIndicatorText.setText(R.string.back);
        backIndicatorText.setOnClickListener(this);

        TextView toolbarTitle = (TextView) findViewById(R.id.toolbarTitle);
        toolbarTitle.setText(R.string.title_activity_navigation);

    }

    /**
     * The right-hand toolbar button opens an ACTION_VIEW intent with a maps URL. For example, from
     * (42.7, 23.3) to (42.1, 24.7) gives saddr=42.7,23.3&daddr=42.1,24.7. Nothing happens until
     * both ends are set.
     */
    @Override
    public void onClick(View view) {

        switch(view.getId()) {

            // Back
            case R.id.backIndicator:
                goBackHome();
                break;

            case R.id.clearSelection:

                // Clears both ends of the route so no request runs until both are picked again. A
                // route still loading is dropped with its spinner.
                cancelRunningTasks();
                findViewById(R.id.loadingProgress).setVisibility(View.GONE);
                this.to = null;
                this.from = null;

                mAutocompleteFrom.setText("");
                mAutocompleteTo.setText("");
                setUpHistoryFragment();

                break;

            case R.id.fromMyLocation:

                // Uses the fix stored in the Singleton, not the map's own location; without one, a
                // toast is shown and nothing changes.
                Location currentLocation = Singleton.getInstance().getLastKnownLocation();

                if(currentLocation != null){

                    LatLng lastLatLng = new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude());

                    if(from != lastLatLng){

                        from = lastLatLng;
                        mAutocompleteFrom.setText(getString(R.string.my_current_location));

                    }

                    if(to != null){

                        startDirectionsServices();

                    }

                } else if (currentLocation == null) {

                    Toast.makeText(this, getString(R.string.get_location_error), Toast.LENGTH_LONG).show();

                }

                break;

            case R.id.toolbarButtonRight:

                if(from != null && to != null) {

                    Intent navIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://maps.google.com/maps?saddr=" +
                            from.latitude + "," + from.longitude +
                            "&daddr=" + to.latitude + "," + to.longitude));

                    startActivity(navIntent);

                }

                break;


        }

    }

    /**
     * Pops every back-stack entry at once, then calls the superclass back handler. This skips this
     * class's onBackPressed logic, and the default handling then leaves the screen.
     */
    private void goBackHome() {

        while(fragmentManager.getBackStackEntryCount() > 0) {

            fragmentManager.popBackStackImmediate();

        }

        super.onBackPressed();

    }

    /**
     * Sets both ends and their labels, then asks for routes. A start label equal to the localized
     * "my current location" string swaps the given start for the stored fix. startAddress must not
     * be null, because equals is called on it.
     */
    public void startDirectionsServicesFromTo(LatLng from, LatLng to, final String startAddress, String endAddress) {

        //Handle my_geoCurrent location addresses
        if(startAddress.equals(getString(R.string.my_current_location))){

            if(Singleton.getInstance().getLastKnownLocation() != null){

                this.from = new LatLng(Singleton.getInstance().getLastKnownLocation().getLatitude(),
                        Singleton.getInstance().getLastKnownLocation().getLongitude());

            } else {

                // No fix is available yet, so the same call is posted again after the platform's
                // long animation time, until the screen is destroyed. Meanwhile the code below
                // still sets the fields. startDirectionsServices only requests a route if both
                // ends are already set.
                locationRetryHandler.postDelayed(new Runnable() {
                    public void run() {
                        startDirectionsServicesFromTo(from, to, startAddress, endAddress);
                    }
                },res.getInteger(android.R.integer.config_longAnimTime));

            }

        } else {

            this.from = from;

        }

        this.to = to;

        mAutocompleteFrom.setText(startAddress);
        mAutocompleteTo.setText(endAddress);

        startDirectionsServices();

    }

    /**
     * Does nothing unless both ends are set. Otherwise it shows the results fragment, hides the
     * keyboard, shows the spinner, builds the request URL and starts a new DownloadTask. The icons
     * then switch so that the clear button replaces my-location.
     */
    private void startDirectionsServices() {

        if(from != null && to != null) {

            setUpResultsFragment();

            if(getCurrentFocus()!= null) {

                inputManager.hideSoftInputFromWindow(getCurrentFocus()
                        .getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

            }

            findViewById(R.id.loadingProgress).setVisibility(View.VISIBLE);
            viewOnMapButton.setTextColor(res.getColor(R.color.toolbar_back_arrow_color));

            // Getting URL to the Google Directions API
            String url = getDirectionsUrl(from, to);

            downloadTask = new DownloadTask();

            downloadTask.execute(url);

            clearSelection.setVisibility(View.VISIBLE);
            fromMyLocation.setVisibility(View.INVISIBLE);

        }

    }

    /**
     * Turns a picked suggestion into a place-details request by its place id; the callback, not
     * this listener, sets the start point.
     */
    private AdapterView.OnItemClickListener mAutocompleteClickListener
            = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            final PlaceAutocompleteAdapter.PlaceAutocomplete item = mAdapter.getItem(position);
            final String placeId = String.valueOf(item.placeId);

            PendingResult<PlaceBuffer> placeResult = Places.GeoDataApi
                    .getPlaceById(mGoogleApiClient, placeId);

            placeResult.setResultCallback(mUpdatePlaceDetailsCallback);

        }

    };

    /**
     * Same as the start listener, but it reads mAdapterTo and sends the result to the destination
     * callback.
     */
    private AdapterView.OnItemClickListener mAutocompleteClickListenerTo
            = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            final PlaceAutocompleteAdapter.PlaceAutocomplete item = mAdapterTo.getItem(position);
            final String placeId = String.valueOf(item.placeId);

            PendingResult<PlaceBuffer> placeResult = Places.GeoDataApi
                    .getPlaceById(mGoogleApiClient, placeId);

            placeResult.setResultCallback(mUpdatePlaceToDetailsCallback);

        }

    };

    /**
     * Sets the start from the first place in the buffer and asks for routes;
     * startDirectionsServices still waits for the destination. The buffer is released on both
     * paths, as data buffers require.
     */
    private ResultCallback<PlaceBuffer> mUpdatePlaceDetailsCallback
            = new ResultCallback<PlaceBuffer>() {

        @Override
        public void onResult(PlaceBuffer places) {

            if (!places.getStatus().isSuccess()) {

                places.release();

                return;

            }

            final Place place = places.get(0);

            from = place.getLatLng();

            if(from != null){

                startDirectionsServices();

            }

            places.release();

        }

    };

    /**
     * Mirror of the start callback for the destination; a failed status leaves the destination as
     * it was.
     */
    private ResultCallback<PlaceBuffer> mUpdatePlaceToDetailsCallback = new ResultCallback<PlaceBuffer>() {

        @Override
        public void onResult(PlaceBuffer places) {

            if (!places.getStatus().isSuccess()) {

                places.release();

                return;

            }

            final Place place = places.get(0);
            to = place.getLatLng();

            if(to != null){

                startDirectionsServices();

            }

            places.release();

        }

    };

    /**
     * Builds the Directions request with alternatives=true so several routes come back. For
     * example, origin (42.7, 23.3) and destination (42.1, 24.7) give DIRECTIONS_API +
     * "json?origin=42.7,23.3&destination=42.1,24.7&alternatives=true&sensor=false".
     */
    private String getDirectionsUrl(LatLng origin, LatLng dest) {

        // Origin of route
        String str_origin = "origin=" + origin.latitude + "," + origin.longitude;

        // Destination of route
        String str_dest = "destination=" + dest.latitude + "," + dest.longitude;

        //Alternative routes
        String alternatives = "alternatives=true";

        // Sensor parameter
        String sensor = "sensor=false";

        // Building the parameters to the web service
        String parameters = str_origin + "&" + str_dest + "&" + alternatives + "&" + sensor;

        // Output format
        String output = "json";

        // Building the url to the web service
        String url = bg.api.lima.utils.Constants.DIRECTIONS_API + output + "?" + parameters;

        return url;

    }

    /**
     * A method to download json data from url
     */
    private String downloadUrl(String strUrl) throws IOException {

        // Stays empty if anything in the try block fails, so callers get "" instead of an
        // exception for network or HTTP errors.
        String data = "";
        InputStream iStream = null;
        HttpURLConnection urlConnection = null;

        try {

            URL url = new URL(strUrl);
            urlConnection = (HttpURLConnection) url.openConnection();
            // max-stale=3600 lets the installed cache answer with a response up to an hour old
            // instead of going to the network.
            urlConnection.addRequestProperty("Cache-Control", "max-stale=" + 60 * 60);
            urlConnection.setUseCaches(true);
            urlConnection.connect();

            iStream = urlConnection.getInputStream();
            BufferedReader br = new BufferedReader(new InputStreamReader(iStream));

            StringBuffer sb = new StringBuffer();

            String line;

            // Lines are joined without separators, which JSON parsing does not need.
            while ((line = br.readLine()) != null) {

                sb.append(line);

            }

            data = sb.toString();

            br.close();

        }  catch (Exception e) {

            e.printStackTrace();

        } finally {

            // Closing in finally may still throw IOException, which is the only way this method
            // throws.
            if(iStream!=null) {

                iStream.close();

            }

            if(urlConnection!=null) {

                urlConnection.disconnect();

            }

        }

        return data;

    }

    // clean up
    @Override
    protected void onStop() {

        // Flushes the installed cache so responses stored during this visit are written to disk.
        HttpResponseCache cache = HttpResponseCache.getInstalled();

        if (cache != null) {

            cache.flush();

        }

        super.onStop();

    }

    /** A class to download data from Google Directions URL */
    private class DownloadTask extends AsyncTask<String, Void, String> {

        // Downloading data in non-ui thread
        @Override
        protected String doInBackground(String... url) {

            // For storing data from web service
            String data = "";

            // Any failure is logged and the empty string is passed on, which ParserTask turns into
            // an empty route list.
            try{

                // Fetching the data from web service
                data = downloadUrl(url[0]);

            }catch(Exception e){

                e.printStackTrace();

            }

            return data;

        }

        // Executes in UI thread, after the execution of
        // doInBackground()
        @Override
        protected void onPostExecute(String result) {

            super.onPostExecute(result);

            // Invokes the thread for parsing the JSON data
            parserTask = new ParserTask();

            // get() blocks until parsing and its onPostExecute step have finished, so routes are
            // drawn before the road-status work below runs.
            try {

                parserTask.execute(result).get();

            } catch (InterruptedException e) {

                e.printStackTrace();

            } catch (ExecutionException e) {

                e.printStackTrace();

            }

            // Road status is fetched for the current ends and, when present, parsed with the given
            // value; the results land in the Singleton list that drawRoadStatusMap reads on the
            // next draw.
            JSONObject currentRoadStatus = RoadStatusUtils.getCurrentRoadsStatus(getApplicationContext(), from, to);

            try {

                if(currentRoadStatus != null) {

                    RoadStatusUtils.parseRoadStatusResults(currentRoadStatus, 10000);

                }

            } catch (JSONException e) {

                e.printStackTrace();

            }

        }

    }

    /** A class to parse the Google Directions in JSON format */
    private class ParserTask extends AsyncTask<String, Integer, List<Directions>> {

        // Parsing the data in non-ui thread
        @Override
        protected List<Directions> doInBackground(String... jsonData) {

            // Starts as an empty list so onPostExecute always gets a non-null list, even on
            // failure.
            JSONObject jObject;
            List<Directions> directionsList = new ArrayList<Directions>();

            try {

                // Any parse error, including the empty string from a failed download, leaves the
                // result empty, so no routes are shown.
                jObject = new JSONObject(jsonData[0]);
                DirectionsJSONParser parser = new DirectionsJSONParser();

                // Starts parsing data
                directionsList = parser.parse(jObject);

            } catch (Exception e) {

                e.printStackTrace();

            }

            return directionsList;

        }

        // Executes in UI thread, after the parsing process
        @Override
        protected void onPostExecute(List<Directions> directionsList) {

            // Sorting uses Directions' natural order, so the results list and the draw order
            // follow it.
            Collections.sort(directionsList);
            addDirections(directionsList); //Add results to UI

            // Cache route only after setting them to UI
            cacheDirectionsTask = new CacheDirections();
            // Runs after the UI update on its own background thread; the spinner is hidden right
            // after it starts, not when it ends.
            cacheDirectionsTask.execute(directionsList);

            findViewById(R.id.loadingProgress).setVisibility(View.GONE);

        }

    }

    /**
     * Does nothing if the results fragment was never created; otherwise it fills the list, shows
     * it on a new back-stack entry and redraws the map.
     */
    private void addDirections(List<Directions> directionsList) {

        if(navResultsFragment != null) {

            navResultsFragment.setAdapterData(directionsList);

            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.show(navResultsFragment);
            fragmentTransaction.addToBackStack("navigation_results_fragment");
            fragmentTransaction.commit();

            drawPolyLinesOnMap(directionsList);

        }

    }

    /**
     * Stores each fix that Utils.isBetterLocation prefers over the previous one in the Singleton,
     * as both location and map position; the third argument is true on API 18 and up. Updates stop
     * after the first accepted fix with accuracy under 500 m.
     */
    GoogleMap.OnMyLocationChangeListener locationListener = new GoogleMap.OnMyLocationChangeListener() {

        // Called back when location changes
        @Override
        public void onMyLocationChange(Location location) {

            if(Utils.isBetterLocation(location, mLastLocation, Build.VERSION.SDK_INT > 17)) {

                Singleton.getInstance().setLastKnownLocation(location);
                Singleton.getInstance().setMapPosition(new MapPosition(new LatLng(location.getLatitude(), location.getLongitude())));

                if(location.getAccuracy() < 500) {

                    removeLocationUpdates();

                }

            }

            // Updated even when the new fix is rejected, so the next comparison is always against
            // the latest fix received.
            mLastLocation = location;

        }

    };

    /**
     * Only drops the listener; the blue my-location layer stays on.
     */
    private void removeLocationUpdates() {

        mMap.setOnMyLocationChangeListener(null);

    }

    /**
     * Runs on the CacheDirections background thread. It appends one history entry, built from the
     * first Directions only (the loop breaks after one), to the Singleton list or to a new one,
     * then persists it. The Singleton gets the list only if saving succeeds.
     */
    private void cacheDirections(List<Directions> directionsList){

        List<DirectionsHistory> directionsHistoryList = Singleton.getInstance().getDirectionsHistoryList();

        if(directionsHistoryList == null){

            directionsHistoryList = new ArrayList<DirectionsHistory>();

        }

        Location currentLocation = Singleton.getInstance().getLastKnownLocation();

        for(Directions d : directionsList){

            // When the start equals the stored fix exactly, the saved start label becomes the
            // localized "my current location" string, so the history entry can later trigger the
            // fix swap in startDirectionsServicesFromTo.
            if(currentLocation != null &&
                    (from.latitude == currentLocation.getLatitude() && from.longitude == currentLocation.getLongitude())){

                d.setStart_address(getString(R.string.my_current_location));

            }

            DirectionsHistory directionsHistory = new DirectionsHistory(
                    System.currentTimeMillis(),
                    d.getFrom().latitude,
                    d.getFrom().longitude,
                    d.getTo().latitude,
                    d.getTo().longitude,
                    d.getStart_address(),
                    d.getDestination());

            directionsHistoryList.add(directionsHistory);
            break;

        }

        // If the list came from the Singleton it has already been changed in place, even when
        // saving fails.
        if(DirectionsHistoryUtils.saveObject(directionsHistoryList, getApplicationContext())){

            Singleton.getInstance().setDirectionsHistoryList(directionsHistoryList);

        }

    }

    /**
     * Background wrapper around cacheDirections; empty or missing parameters are skipped.
     */
    private class CacheDirections extends AsyncTask<List<Directions>,Void,Void> {

        @Override
        protected Void doInBackground(List<Directions>... params) {

            if(params != null && params.length > 0){

                List<Directions> directionsList = params[0];
                cacheDirections(directionsList);

            }

            return null;

        }

    }

    /**
     * Resets the MapUtils lookup tables before drawing, so marker and polyline lookups in the tap
     * listener only see the overlays drawn by this call. Expects the map to be cleared just
     * before.
     */
    private void drawRoadStatusMap(){

        ArrayList<RoadStatus> roadStatusArrayList = Singleton.getInstance().getFilteredRoadsStatusList();

        MapUtils.setPolyLineColorRed(polyLineColorRed);
        MapUtils.setMarkerPolyDirectionsHashMap(new HashMap<Marker, HashMap<Polyline,RoadStatus>>());
        MapUtils.setPolylineRoadStatusHashMap(new HashMap<Polyline, RoadStatus>());

        if(roadStatusArrayList != null){

            for(int i = 0 ; i < roadStatusArrayList.size(); i++) {
                MapUtils.drawCoordinatesOnMap(roadStatusArrayList.get(i),mMap);
            }

        }

        MapUtils.setUpMapInfoWindow(mMap, res, this);

    }

    /** Polylines and markers */
    public void drawPolyLinesOnMap(List<Directions> directionsList) {

        // Clears everything, including road-status overlays and old markers, then redraws road
        // status first and routes on top. Every route starts gray; switchPolyLineColors later
        // highlights one.
        if(mMap != null) {

            mMap.clear();
            drawRoadStatusMap();

            directionsPolylineHashMap = new HashMap<>();

            // Traversing through all the routes
            for(int dIndex = 0; dIndex < directionsList.size(); dIndex++) {

                Directions directions = directionsList.get(dIndex);
                List<List<HashMap<String, String>>> routes = directions.getRoutes();

                for (int i = 0; i < routes.size(); i++) {

                    ArrayList<LatLng> points = new ArrayList<>();
                    PolylineOptions lineOptions = new PolylineOptions();
                    List<HashMap<String, String>> path = routes.get(i);

                    // Fetching all the points in i-th route
                    for (int j = 0; j < path.size(); j++) {

                        HashMap<String, String> point = path.get(j);

                        // Each point map must hold parseable "lat" and "lng" strings; a missing or
                        // malformed value throws.
                        double lat = Double.parseDouble(point.get("lat"));
                        double lng = Double.parseDouble(point.get("lng"));
                        LatLng position = new LatLng(lat, lng);

                        points.add(position);

                    }

                    lineOptions.addAll(points);
                    lineOptions.width(10);
                    lineOptions.color(inactivePolyLineColor);

                    Polyline polyline = mMap.addPolyline(lineOptions);
                    // Keyed by Directions, so if one Directions holds several routes, each put
                    // replaces the last and only its final polyline stays mapped.
                    directionsPolylineHashMap.put(directions, polyline);

                    // The camera moves once per route to that Directions' bounds, padded by the
                    // horizontal margin, so the last Directions drawn decides the final view.
                    mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(directions.getBounds(),
                            (int) res.getDimension(R.dimen.activity_horizontal_margin)));

                }

            }

            // Both pins are centered on their points; from and to must be non-null here, which
            // holds because a draw only follows a request with both ends set.
            mMap.addMarker(new MarkerOptions()
                    .position(from)
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_nav_pin_from))
                    .anchor(0.5f, 0.5f));

            mMap.addMarker(new MarkerOptions()
                    .position(to)
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_nav_pin_to))
                    .anchor(0.5f, 0.5f));

        }

    }

    /**
     * Highlights the chosen route and shows its duration, then swaps the results fragment for the
     * map. It reads directionsPolylineHashMap, so a draw must have happened first.
     */
    public void showDirectionsOnMap(Directions directions) {

        //Refresh screen
        String duration = getDirectionsStringFromTime(directions);
        Polyline activePolyline = directionsPolylineHashMap.get(directions);
        switchPolyLineColors(activePolyline, duration);

        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        // The fields may be null, so fragments are looked up by tag; the swap only happens when
        // both are found.
        if(_mapFragment == null){

            _mapFragment = (SupportMapFragment) fragmentManager.findFragmentByTag(mapFragmentTag);

        }

        if(navResultsFragment == null){

            navResultsFragment = (NavResultsFragment) fragmentManager.findFragmentByTag("navigation_results_fragment");

        }

        if(_mapFragment != null && navResultsFragment != null){

            fragmentTransaction.show(_mapFragment);
            fragmentTransaction.hide(navResultsFragment);
            fragmentTransaction.commit();
            // Runs the commit right away, so the map is visible before the click listener is
            // scheduled.
            fragmentManager.executePendingTransactions();

            // Tap handling starts four long-animation periods later; with a 500 ms platform value
            // that is 2000 ms. Taps before then are ignored.
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    setMapPolyLineOnClickListener();
                }
            },res.getInteger(android.R.integer.config_longAnimTime)*4);

        }

    }

    /**
     * Builds a time that lies the route's duration ahead of now and lets PrettyTime phrase the
     * gap. For example, 5400 seconds becomes a point 5,400,000 ms ahead, phrased as one and a half
     * hours in the Bulgarian locale.
     */
    private String getDirectionsStringFromTime(Directions directions) {

        Date start_time = new Date();
        start_time.setTime(new Date().getTime() + directions.getDuration_time() * 1000L);
        return prettyTime.formatDuration(prettyTime.calculatePreciseDuration(start_time));

    }

    private void setMapPolyLineOnClickListener() {

        if(mMap != null) {

            // Drops any previous listener before installing the new one, so repeated calls leave a
            // single handler.
            mMap.setOnMapClickListener(null);
            // Both checks below use the live tolerance, which the camera listener keeps tied to the
            // zoom.

            mMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {

                @Override
                public void onMapClick(LatLng point) {

                    // If several routes lie within tolerance of the tap, the last one matched in
                    // hash-map order wins.
                    Polyline activePolyline = null;
                    String duration = "";

                    // Find active directions polyline and set color
                    for (Map.Entry<Directions, Polyline> directionalEntry : directionsPolylineHashMap.entrySet()) {

                        Polyline cPolyline = directionalEntry.getValue();
                        Directions cDirections = directionalEntry.getKey();

                        // Only polylines with a z-index below 1000000 count as hits.
                        if (PolyUtil.isLocationOnPath(point, cPolyline.getPoints(), false, POLYLINE_CLICK_TOLERANCE) &&
                                cPolyline.getZIndex() < 1000000.0f) {

                            activePolyline = cPolyline;
                            duration = getDirectionsStringFromTime(cDirections);

                        }

                    }

                    if(activePolyline != null){
                        switchPolyLineColors(activePolyline, duration);
                    }

                    // Reused for the road-status pass: it finds the tapped road-status polyline,
                    // then the marker whose table holds it, and opens that marker's info window.
                    activePolyline = null;
                    Map.Entry<Polyline, RoadStatus> currentRegion = null;

                    for (Map.Entry<Polyline, RoadStatus> dirEntry : MapUtils.getPolylineRoadStatusHashMap().entrySet()) {

                        Polyline cPolyline = dirEntry.getKey();

                        if (PolyUtil.isLocationOnPath(point, cPolyline.getPoints(), false, POLYLINE_CLICK_TOLERANCE) &&
                                cPolyline.getZIndex() < 1000000.0f) {

                            currentRegion = dirEntry;
                            activePolyline = cPolyline;

                        }

                    }

                    if(currentRegion != null) {

                        // Stops at the first marker whose table contains the tapped polyline.
                        for (Map.Entry<Marker, HashMap<Polyline, RoadStatus>> entry : MapUtils.getMarkerPolyDirectionsHashMap().entrySet()) {

                            if(entry.getValue().keySet().contains(activePolyline)){

                                Marker regionMarker = entry.getKey();
                                regionMarker.showInfoWindow();
                                break;

                            }

                        }

                    }

                }

            });

        }

    }

    /**
     * The active route gets the active color, z-index 1 and its duration text. The others get the
     * inactive color and z-indexes from 10 upward in iteration order; for example, with three
     * routes and the middle one active, the others get 10 and 11. A null active polyline changes
     * nothing.
     */
    private void switchPolyLineColors(Polyline activePolyline, String duration){

        int zIndex = 10;

        if(activePolyline != null){

            for (Polyline cPolyline : directionsPolylineHashMap.values()) {

                if (cPolyline.getId().equals(activePolyline.getId())) {
                    cPolyline.setColor(activePolyLineColor);
                    cPolyline.setZIndex(1);

                    routeDuration.setText(duration);

                } else {
                    cPolyline.setColor(inactivePolyLineColor);
                    cPolyline.setZIndex(zIndex);
                    zIndex++;
                }

            }

        }

    }

    /**
     * Called by the auto-managed API client when it cannot connect; it only shows a toast with the
     * error code, and Places lookups will not return results.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

        Toast.makeText(this, "Could not connect to Google API Client: Error " + connectionResult.getErrorCode(),
                Toast.LENGTH_SHORT).show();

    }

    /**
     * Does not call the superclass, so nothing is written to outState.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {

    }

    /**
     * Back steps through the screens in order: from the map to the results list, then from results
     * to history, and from history off the screen.
     */
    @Override
    public void onBackPressed() {

        //If map fragment and results fragment
        if(_mapFragment != null && _mapFragment.isVisible() && navResultsFragment != null && !navResultsFragment.isVisible()){

            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.hide(_mapFragment);
            fragmentTransaction.show(navResultsFragment);
            fragmentTransaction.commit();

            //If results fragment and history fragment
        } else if(navHistoryFragment != null && !navHistoryFragment.isVisible()){

            setUpHistoryFragment();

        } else {

            //Homescreen
            goBackHome();

        }

    }

}
