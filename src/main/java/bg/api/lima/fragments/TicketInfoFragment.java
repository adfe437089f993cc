/*
 * Shows one ticket's details over a Google map. onStart commits a SupportMapFragment as a child
 * fragment and fills the title, rating, activity log and road-sign images from the ticket held by
 * TicketActivity. onResume fetches the GoogleMap once Play Services reported success, sizes the
 * activity list, makes the map view the PullScrollView header and calls animateToCurrentMarker,
 * which pins the ticket location and shifts the camera so the pin clears the info panel.
 * PullScrollView turn and swipe callbacks rerun that shift, and the static IS_AT_BOTTOM flag picks
 * the offset. The camera target survives state saves through the Singleton, and onPause drops the
 * map so the next resume fetches it again.
 */
package bg.api.lima.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import bg.api.lima.R;
import bg.api.lima.activities.TicketActivity;
import bg.api.lima.activities.Tickets;
import bg.api.lima.adapters.TicketActivityAdapter;
import bg.api.lima.classes.MapPosition;
import bg.api.lima.classes.Singleton;
import bg.api.lima.classes.Ticket;
import bg.api.lima.custom_views.PullScrollView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Iterator;

public class TicketInfoFragment extends Fragment implements View.OnClickListener, PullScrollView.OnTurnListener {

    private FragmentManager fragmentManager, childFragmentManager;
    private SupportMapFragment _mapFragment;
    private ListView ticketActivityListView;
    private TicketActivityAdapter myTicketActivityAdapter;
    private LinearLayout roadRestrictionSignsContainer;
    private LinearLayout ticketInfoContainer;
    private PullScrollView ticketInfoScrollView;

    private Ticket ticket;
    private GoogleMap mMap;
    private UiSettings mMapUiSettings;
    private int status;

    private View rootView;
    /**
     * Static, so every instance shares the container from the latest onCreateView; all view
     * lookups in this class go through it rather than rootView.
     */
    private static ViewGroup fragmentContainer;
    private static final float ZOOM_LEVEL = 15f;
    private final String mapFragmentTag = "map_fragment";
    /**
     * Non-null only from a state restore until the end of the following onResume; while set, the
     * camera returns to this target instead of the offset position.
     */
    private MapPosition savedMapPosition;

    private boolean restoringState = false;
    /**
     * Keeps repeated onStart calls from adding the road signs twice; onDestroy clears it so a
     * recreated fragment adds them again.
     */
    private boolean restrictionSignsAdded = false;

    /**
     * Static and set in onCreateView; read by populateRoadRestrictionSigns and by the delayed
     * scroll in setListViewHeightBasedOnChildren.
     */
    private static Resources res;
    private View mapView = null;
    /**
     * mapHeight stays 0 until the delayed camera shift first measures the map view; mapVisibleArea
     * is the info panel's top margin, the strip of map left showing above it.
     */
    private int mapHeight = 0, mapVisibleArea;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        if (savedInstanceState != null) {
            restoringState = true;
            // The camera target comes from the Singleton, where onSaveInstanceState stored it, not
            // from the bundle.
            savedMapPosition = Singleton.getInstance().getMapPosition();
        }

        fragmentContainer = container;
        rootView = inflater.inflate(R.layout.ticket_info_layout, container, false);
        res = getResources();

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, so the same map fragment is committed again and status is refreshed
        // before onResume reads it in setUpMapIfNeeded.
        initMapFragment();
        initViews();
    }

    private void initViews() {
        ticket = ((TicketActivity)getActivity()).getTicket();

        if (ticket == null) {
            // With no ticket the ticket list activity is opened.
            Intent intent = new Intent(getActivity(), Tickets.class);
            startActivity(intent);
        }

        TextView ticketTitle = (TextView)fragmentContainer.findViewById(R.id.ticketTitle);
        ticketTitle.setText(ticket.getTitle().toUpperCase());
        // The layout's left icon stays for any status other than 1, which removes it, and 3, which
        // swaps in the blocked icon.
        Drawable ticketConfirmedIcon = ticketTitle.getCompoundDrawables()[0];

        switch (ticket.getConfirmed_status()) {
            case 1:
                ticketConfirmedIcon = null;
                break;
            case 3:
                ticketConfirmedIcon  = getResources().getDrawable(R.drawable.ic_blocked_big);
                break;
        }

        ticketTitle.setCompoundDrawablesWithIntrinsicBounds(ticketConfirmedIcon, null, null, null);

        updateTicketRating();

        TextView rateTicketBtn = (TextView)fragmentContainer.findViewById(R.id.rateTicketBtn);
        rateTicketBtn.setOnClickListener(this);

        View likeBtn = fragmentContainer.findViewById(R.id.likeBtn);
        likeBtn.setOnClickListener(this);

        ticketActivityListView = (ListView)fragmentContainer.findViewById(R.id.ticketActivityListView);

        Resources resources = getResources();
        myTicketActivityAdapter = new TicketActivityAdapter(getActivity().getApplicationContext(), R.layout.ticket_info_single_activity_row, resources);
        myTicketActivityAdapter.addAll(ticket.getTicketActivityLog());
        ticketActivityListView.setAdapter(myTicketActivityAdapter);
        ticketActivityListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {

            }
        });

        roadRestrictionSignsContainer = (LinearLayout)fragmentContainer.findViewById(R.id.roadRestrictionSignsContainer);
        populateRoadRestrictionSigns();

        ticketInfoScrollView = (PullScrollView)fragmentContainer.findViewById(R.id.ticketInfoScrollView);

        ticketInfoContainer = (LinearLayout)fragmentContainer.findViewById(R.id.ticketInfoContainer);
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) ticketInfoContainer.getLayoutParams();
        // This margin drives the marker offset in animateToCurrentMarker when the panel is not at
        // the bottom.
        mapVisibleArea = lp.topMargin;

        // PullScrollView calls back onTurn and onSwipe, which both re-center the map.
        ticketInfoScrollView.setOnTurnListener(this);
    }

    private void populateRoadRestrictionSigns() {
        if (!restrictionSignsAdded) {

            int paddingRight = res.getDimensionPixelSize(R.dimen.activity_horizontal_margin);
            ArrayList<Ticket.TicketRestrictionRoadSigns> ticketRestrictionRoadSigns = ticket.getTicketRestrictionRoadSigns();
            Context context = getActivity();

            if (ticketRestrictionRoadSigns != null && ticketRestrictionRoadSigns.size() >= 1) {
                Iterator iterator = ticketRestrictionRoadSigns.iterator();
                while (iterator.hasNext()) {
                    // One ImageView per sign, spaced by the horizontal margin on its right;
                    // Picasso fills each one asynchronously from the sign's url.
                    Ticket.TicketRestrictionRoadSigns sign = (Ticket.TicketRestrictionRoadSigns)iterator.next();
                    ImageView roadSign = new ImageView(context);
                    roadSign.setPadding(0, 0, paddingRight, 0);
                    Picasso.with(context).load(sign.getUrl()).into(roadSign);
                    roadRestrictionSignsContainer.addView(roadSign);
                }
            }

            // Set even when the ticket has no signs, so the list is not checked again until
            // onDestroy.
            restrictionSignsAdded = true;
        }
    }

    private void initMapFragment() {
        fragmentManager = getActivity().getSupportFragmentManager();
        childFragmentManager = getChildFragmentManager();

        final GoogleMapOptions mapOptions = new GoogleMapOptions();

        // One SupportMapFragment instance is kept for the fragment's life; replace() under
        // mapFragmentTag lets setUpMapIfNeeded look it up by that tag.
        if (_mapFragment == null) {
            _mapFragment = SupportMapFragment.newInstance(mapOptions);
        }

        FragmentTransaction fragmentTransaction = childFragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.mapFrameLayout, _mapFragment, mapFragmentTag);
        fragmentTransaction.commit();

        status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity().getBaseContext());

        // Any result other than SUCCESS shows the Play Services error dialog with request code 10,
        // and setUpMapIfNeeded will then never fetch the map.
        if (status != ConnectionResult.SUCCESS) {
            int requestCode = 10;
            Dialog dialog = GooglePlayServicesUtil.getErrorDialog(status, getActivity(), requestCode);
            dialog.show();
        }
    }

    /**
     * Puts the marker on the map on every call, in place of the one put before. Calls come from
     * onResume, setUpMapIfNeeded, onTurn and onSwipe.
     */
    public void animateToCurrentMarker() {
        if (ticket != null && mMap != null) {
            final LatLng ticketLocation = ticket.getLocation();

            // The ticket's marker is the only thing on this map.
            mMap.clear();
            mMap.addMarker(new MarkerOptions()
                    .position(ticketLocation)
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.ticketpin)));

            // Sets the zoom, then centers on the ticket at the same zoom, so the projection used
            // below matches the final camera.
            mMap.moveCamera(CameraUpdateFactory.zoomTo(ZOOM_LEVEL));
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(ticketLocation, ZOOM_LEVEL));

            // a saved map position is restored as is, otherwise the marker is offset
            // so it stays visible above the ticket info panel
            if (savedMapPosition == null) {
                // The pin bitmap is decoded at the default density only to read its height for the
                // offset.
                BitmapFactory.Options option = new BitmapFactory.Options();
                option.inTargetDensity = DisplayMetrics.DENSITY_DEFAULT;
                final Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.ticketpin, option);
                final int ticketPinHeight = bmp.getHeight();

                Handler handler = new Handler();
                // Delayed by four short animation times so the map view has been laid out and its
                // projection reflects the camera move above.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (mMap != null) {

                            int actionBarSize = 0, mapMarkerSize = ticketPinHeight;

                            // mapHeight is measured once; actionBarSize is resolved only in the
                            // run that measures it, and later runs add 0.
                            if (mapHeight == 0) {
                                View view = _mapFragment.getView();
                                if (view != null) {
                                    mapHeight = view.getMeasuredHeight();

                                    TypedValue tv = new TypedValue();
                                    if (getActivity().getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
                                        actionBarSize = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
                                    }
                                }
                            }

                            Projection projection = mMap.getProjection();
                            Point markerPoint = projection.toScreenLocation(ticketLocation);

                            // Example with mapHeight 1000 and a 60 px pin: at the bottom y = 500 +
                            // (250 - 60) = 690; otherwise with mapVisibleArea 400 and
                            // actionBarSize 112, y = 500 + (200 + 112 + 60) = 872.
                            if (PullScrollView.IS_AT_BOTTOM) {
                                markerPoint.y = mapHeight / 2 + (mapHeight / 4 - mapMarkerSize);

                                // consume marker clicks while the info panel is collapsed
                                mMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                                    @Override
                                    public boolean onMarkerClick(Marker marker) {
                                        return true;
                                    }
                                });
                            } else {
                                markerPoint.y = mapHeight / 2 + (mapVisibleArea / 2 + actionBarSize + mapMarkerSize);
                            }

                            // Centering the camera on the point below the marker puts the marker
                            // above the map center by that offset.
                            LatLng latLng = projection.fromScreenLocation(markerPoint);
                            mMap.animateCamera(CameraUpdateFactory.newLatLng(latLng));
                        }
                    }
                }, getResources().getInteger(android.R.integer.config_shortAnimTime) * 4);
            } else {
                mMap.animateCamera(CameraUpdateFactory.newLatLng(savedMapPosition.getLocation()));
            }

        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Fetches the map only when none is held; onPause clears it, so this runs again on every
        // resume.
        setUpMapIfNeeded();
        updateTicketRating();

        // size the activity list to its rows and push the scroll view to the top
        if (ticketActivityListView != null) {
            setListViewHeightBasedOnChildren(ticketActivityListView);

            if (ticketInfoScrollView != null) {
                ticketInfoScrollView.fullScroll(View.FOCUS_UP);
                // Called here as well as from setUpMapIfNeeded so the camera is placed even when
                // the map was already set up.
                TicketInfoFragment.this.animateToCurrentMarker();
            }
        }

        mapView = _mapFragment.getView();

        if (mapView != null) {
            mapView.setFilterTouchesWhenObscured(false);
            // The map view becomes the scroll view's header once the map fragment has a view.
            ticketInfoScrollView.setHeader(mapView);
        }

        // After a resume the panel counts as not at the bottom until the next onTurn.
        PullScrollView.IS_AT_BOTTOM = false;
        // The saved camera target is restored by the calls above only; later turns and swipes
        // offset the marker again.
        savedMapPosition = null;
    }

    @Override
    public void onTurn() {
        // The flag is set before animating so the at-bottom offset is used.
        PullScrollView.IS_AT_BOTTOM = true;
        this.animateToCurrentMarker();
    }

    @Override
    public void onSwipe() {
        this.animateToCurrentMarker();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The target is stored only while a map is held.
        if (mMap != null) {
            CameraPosition cameraPosition = mMap.getCameraPosition();
            Singleton.getInstance().setMapPosition(new MapPosition(cameraPosition.target));
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Dropping the map makes the next onResume fetch and configure it again.
        mMap = null;
    }

    @Override
    public void onDestroy() {
        restrictionSignsAdded = false;
        super.onDestroy();
    }

    // setup camera and map settings
    private void setUpMapIfNeeded() {

        if (status == ConnectionResult.SUCCESS) {
            // Both a missing map and a committed map fragment are needed; the fragment is found by
            // the tag used in initMapFragment.
            if (mMap == null && childFragmentManager.findFragmentByTag(mapFragmentTag) != null) {
                SupportMapFragment mapFrag = (SupportMapFragment) childFragmentManager
                        .findFragmentByTag(mapFragmentTag);

                // If getMap returns null nothing is configured here and the next resume tries
                // again.
                mMap = mapFrag.getMap();

                if (mMap != null) {

                    mMap.animateCamera(CameraUpdateFactory.zoomTo(ZOOM_LEVEL));

                    mMapUiSettings = mMap.getUiSettings();
                    // Disables the map toolbar; setUpMap below then turns on all gestures, hides
                    // the compass and sets the normal map type.
                    mMapUiSettings.setMapToolbarEnabled(false);

                    setUpMap();
                    animateToCurrentMarker();
                }
            }
        }
    }

    private void setUpMap() {

        if (mMapUiSettings != null) {
            mMapUiSettings.setAllGesturesEnabled(true);
            mMapUiSettings.setCompassEnabled(false);
        }

        mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);

    }

    /**
     * Redraws the likes view only when the shared container holds it.
     */
    public void invalidateRatingView() {
        if (fragmentContainer.findViewById(R.id.ticketLikes) != null) {
            fragmentContainer.findViewById(R.id.ticketLikes).invalidate();
        }
    }

    @Override
    public void onClick(View view) {
        int viewId = view.getId();

        switch(viewId) {
            // Both buttons open the same rating action sheet in TicketActivity.
            case R.id.likeBtn:
            case R.id.rateTicketBtn:
                ((TicketActivity)getActivity()).triggerRateTicketActionSheet();
                break;
            default:
                break;
        }
    }

    public void updateTicketRating() {
        // Returns early when no onCreateView has run yet.
        if (fragmentContainer == null) {
            return;
        }

        if (fragmentContainer.findViewById(R.id.ticketLikes) != null) {
            TextView ticketLikesField = (TextView) fragmentContainer.findViewById(R.id.ticketLikes);
            // The singular caption is set only for exactly one like; other counts keep the text
            // the layout already has.
            ticketLikesField.setText(""+ticket.getRating_positive());
            if(ticket.getRating_positive() == 1) {
                TextView ticketLikesInfo = (TextView) fragmentContainer.findViewById(R.id.ticketLikesInfo);
                ticketLikesInfo.setText(getString(R.string.like_button_info_singular));
            }
        }
    }

    /**
     * Measures every adapter row with an unspecified height and sets the list's height to their
     * sum, so the list shows all rows without its own scrolling inside PullScrollView.
     */
    private void setListViewHeightBasedOnChildren(ListView listView) {
        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter == null) {
            return;
        }

        int desiredWidth = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.UNSPECIFIED);

        int totalHeight = 0;
        View view = null;
        for (int i = 0; i < listAdapter.getCount(); i++) {
            // The previous row view is passed back as convertView, so the adapter can reuse one
            // view for every measurement.
            view = listAdapter.getView(i, view, listView);
            if (i == 0)
                view.setLayoutParams(new ViewGroup.LayoutParams(desiredWidth, ViewGroup.LayoutParams.WRAP_CONTENT));

            view.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
            totalHeight += view.getMeasuredHeight();
        }

        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // Example: three rows of 100 px with 2 px dividers give 300 + 2 * 2 = 304, and the extra
        // room below makes it 304 + 100 + 2 = 406; a single row stays at 100.
        params.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1));

        // add room for one more row and divider
        if (listAdapter.getCount() > 1 && view != null) {
            params.height += view.getMeasuredHeight() + listView.getDividerHeight();
        }

        listView.setLayoutParams(params);
        listView.requestLayout();

        Handler handler = new Handler();
        // After one long animation time the scroll view is pushed back to the top, once the new
        // list height has been laid out.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (fragmentContainer != null && fragmentContainer.findViewById(R.id.ticketInfoScrollView) != null) {
                    ((PullScrollView)fragmentContainer.findViewById(R.id.ticketInfoScrollView)).fullScroll(View.FOCUS_UP);
                }
            }
        }, res.getInteger(android.R.integer.config_longAnimTime));
    }
}
