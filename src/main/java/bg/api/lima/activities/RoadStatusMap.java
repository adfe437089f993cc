/*
 * Shows road statuses as polylines and markers on a Google map of Bulgaria inside the navigation
 * drawer layout, and opens one status chosen by the launching intent. onCreate inflates the
 * layout, attaches a map fragment under a tag and reads the selected id. Each onResume gets the
 * map through that tag if Play Services are available, clears it and, once the map has loaded,
 * draws every status through MapUtils and opens the selected one. A camera listener recomputes a
 * static click tolerance from the zoom and installs the polyline click listener again with it.
 * onDestroy clears the map and the selection.
 */
package bg.api.lima.activities;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import bg.api.lima.MyApplication;
import bg.api.lima.R;
import bg.api.lima.adapters.NavAdapter;
import bg.api.lima.classes.DrawerCallbacks;
import bg.api.lima.classes.NavigationDrawerClass;
import bg.api.lima.classes.RoadStatus;
import bg.api.lima.classes.Singleton;
import bg.api.lima.fragments.NavDrawerFragment;
import bg.api.lima.utils.MapUtils;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The click tolerance is a static field rewritten by each instance's camera listener, so all
 * instances share the latest value.
 */
public class RoadStatusMap extends NavigationDrawerClass implements DrawerCallbacks {
    // Tolerance step divided by the default zoom level
    private static double POLYLINE_CLICK_TOLERANCE = 30000.0 / 6.75;
    /**
     * Divided by the current zoom, so the tolerance shrinks as the map zooms in: zoom 6.75 gives
     * about 4444 and zoom 10 gives 3000.
     */
    private static final double POLYLINE_TOLERANCE_STEP = 30000.0;
    private static final float ZOOM_LEVEL_DEFAULT = 6.75F;
    /**
     * The drawer row that selectInMenu highlights on every resume.
     */
    private static final int CURRENT_INFO_MENU_POSITION = 3;
    private GoogleMap mMap;
    private UiSettings mMapUiSettings;
    private Tracker mTracker;
    private int googlePlayStatus;
    /**
     * Its center is the starting camera target in setUpMap.
     */
    private LatLngBounds BULGARIA = new LatLngBounds(new LatLng(42.632457, 22.341214), new LatLng(43.531141, 28.625394));
    private SupportMapFragment _mapFragment;
    private FragmentManager fragmentManager;
    private Resources res;
    private int polyLineColorRed;
    /**
     * Id of the road status to open after drawing; it stays 0 when the intent carries no
     * object_id.
     */
    private int selectedRoadStatus = 0;
    private ImageView myLocationButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyApplication application = (MyApplication) getApplication();
        mTracker = application.getDefaultTracker();
        MyApplication.updateLanguage(this);

        ViewGroup contentFrameLayout = (ViewGroup) findViewById(R.id.drawer_container);
        LayoutInflater inflater = this.getLayoutInflater();
        // Puts the activity layout inside the drawer container from the base class, so
        // R.id.mapFrameLayout exists before the transaction below targets it.
        inflater.inflate(R.layout.road_status_map_activity, contentFrameLayout, true);


        fragmentManager = getSupportFragmentManager();
        res = getResources();
        polyLineColorRed = res.getColor(R.color.polyline_red_color);

        GoogleMapOptions options = new GoogleMapOptions();

        if (_mapFragment == null) {
            _mapFragment = new SupportMapFragment();
            _mapFragment = SupportMapFragment.newInstance(options);
        }
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // setUpMapIfNeeded finds this fragment again by the same tag; changing one without the
        // other leaves the map null.
        fragmentTransaction.replace(R.id.mapFrameLayout, _mapFragment, "map_fragment");
        fragmentTransaction.commit();

        googlePlayStatus = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getBaseContext());
        // When Play Services is unavailable, an error dialog is shown, and setUpMapIfNeeded()
        // leaves mMap null until a resume finds them. Code that uses the map then skips all drawing.
        if (googlePlayStatus != ConnectionResult.SUCCESS) {
            int REQUEST_CODE = 10;
            Dialog dialog = GooglePlayServicesUtil.getErrorDialog(googlePlayStatus, this, REQUEST_CODE);
            dialog.show();
        }

        Intent i = getIntent();
        if (i != null && i.hasExtra("object_id")) {
            selectedRoadStatus = i.getIntExtra("object_id", 0);
        }
    }

    private void setUpMap() {
        if (mMapUiSettings != null) {
            mMapUiSettings.setAllGesturesEnabled(true);
            mMapUiSettings.setCompassEnabled(false);
        }

        mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        mMap.setMyLocationEnabled(true);
        // The map's built-in "my location" button
        myLocationButton = (ImageView) _mapFragment.getView().findViewById(2);
        positionLocationButton();

        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(BULGARIA.getCenter(), ZOOM_LEVEL_DEFAULT));
        mMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
            @Override
            public void onCameraChange(CameraPosition cameraPosition) {
                POLYLINE_CLICK_TOLERANCE = POLYLINE_TOLERANCE_STEP / cameraPosition.zoom;
                MapUtils.setMapPolyLineOnClickListener(mMap, POLYLINE_CLICK_TOLERANCE);
            }
        });
    }

    /**
     * Gives the map's location button its own drawable and pins it to the bottom-right corner. It
     * does nothing when the button was not found or its layout params are not RelativeLayout
     * params.
     */
    public void positionLocationButton() {
        if (myLocationButton != null) {
            myLocationButton.setImageDrawable(getResources().getDrawable(R.drawable.my_location_button));
        }
        if (myLocationButton != null && myLocationButton.getLayoutParams() instanceof RelativeLayout.LayoutParams) {
            myLocationButton.setVisibility(View.INVISIBLE);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) myLocationButton.getLayoutParams();
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            // A value of 0 removes any top alignment, so it cannot compete with the bottom rule
            // added above.
            params.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
            params.bottomMargin=(int) getResources().getDimension(R.dimen.activity_vertical_margin_half);
            myLocationButton.setLayoutParams(params);
            myLocationButton.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Gets the map once and configures it; when mMap is already set, a call does nothing beyond
     * the status check.
     */
    private void setUpMapIfNeeded() {
        // Checked again on each resume, so Play Services installed from the error dialog are used.
        googlePlayStatus = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getBaseContext());

        if (googlePlayStatus == ConnectionResult.SUCCESS) {
            // Do a null check to confirm that we have not already instantiated the map.
            if (mMap == null) {
                // getMap can return null while the fragment is not ready; mMap then stays null and
                // the next resume tries again.
                mMap = ((SupportMapFragment) getSupportFragmentManager().findFragmentByTag("map_fragment")).getMap();
                // Check if we were successful in obtaining the map.
                if (mMap != null) {
                    mMapUiSettings = mMap.getUiSettings();
                    mMapUiSettings.setMapToolbarEnabled(false);
                    setUpMap();
                }
            }

        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        MyApplication.updateLanguage(this);
        // A screen view is sent on every resume, not only on the first start.
        mTracker.setScreenName("RoadStatusMap");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        // This must run before the null check below, which decides whether anything is drawn on
        // this resume.
        setUpMapIfNeeded();
        if (mMap != null) {
            // Removes the shapes from the previous resume. Drawing waits for the load callback so
            // it runs on a map that is ready.
            mMap.clear();
            mMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                @Override
                public void onMapLoaded() {
                    drawRoadStatusMap();
                    HashMap<Marker, HashMap<Polyline, RoadStatus>> mpdh = MapUtils.getMarkerPolyDirectionsHashMap();
                    for (Map.Entry<Marker, HashMap<Polyline, RoadStatus>> markerPolylineRoadStatusHashMapEntry : mpdh.entrySet()) {
                        for (Map.Entry<Polyline, RoadStatus> prEntry : markerPolylineRoadStatusHashMapEntry.getValue().entrySet()) {
                            // With the default selection of 0, nothing opens unless a status has
                            // id 0. If several entries match, each is activated in turn, in the
                            // HashMap's iteration order.
                            if (prEntry.getValue().getId() == selectedRoadStatus) {
                                MapUtils.setActivePolyline(prEntry.getKey());
                                markerPolylineRoadStatusHashMapEntry.getKey().showInfoWindow();
                            }
                        }

                    }
                }
            });

        }
        // Runs even when the map is unavailable, so the drawer highlight does not depend on Play
        // Services.
        selectInMenu();
    }

    private void drawRoadStatusMap() {
        // A null list draws nothing, but the click listener and info window setup below still run.
        ArrayList<RoadStatus> roadsStatusList = Singleton.getInstance().getRoadsStatusList();
        // Set before the draw loop, which runs with whatever color MapUtils holds at that time.
        MapUtils.setPolyLineColorRed(polyLineColorRed);
        // Fresh maps replace the old ones before drawing, because the markers and polylines they
        // held were removed by mMap.clear() in onResume.
        MapUtils.setMarkerPolyDirectionsHashMap(new HashMap<Marker, HashMap<Polyline, RoadStatus>>());
        MapUtils.setPolylineRoadStatusHashMap(new HashMap<Polyline, RoadStatus>());
        if (roadsStatusList != null) {
            for (int i = 0; i < roadsStatusList.size(); i++) {
                MapUtils.drawCoordinatesOnMap(roadsStatusList.get(i), mMap);
            }
        }

        // A double is passed by value, so the click listener gets the tolerance current at draw
        // time. Each later camera change installs the listener again with the new tolerance.
        MapUtils.setMapPolyLineOnClickListener(mMap, POLYLINE_CLICK_TOLERANCE);
        MapUtils.setUpMapInfoWindow(mMap, getResources(), this);
    }


    /**
     * Returns true without inflating a menu, so this activity adds no options items.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    private void selectInMenu() {
        NavDrawerFragment mNavigationNavDrawerFragment = (NavDrawerFragment) getFragmentManager().findFragmentById(
                R.id.fragment_drawer);
        // Uses the framework fragment manager, not the support one, to find the drawer fragment.
        NavAdapter adapter = (NavAdapter) mNavigationNavDrawerFragment.getDrawerList().getAdapter();
        adapter.selectPosition(CURRENT_INFO_MENU_POSITION);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // The settings item is consumed with no action.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        // Resets the selection, drops the fragment reference and clears the map, so a destroyed
        // instance keeps no map objects.
        selectedRoadStatus = 0;
        _mapFragment = null;
        if (mMap!=null) {
            mMap.clear();
            mMap = null;
        }
        super.onDestroy();
    }
}
