/*
 * Shows a Google map of tickets and road statuses inside the Tickets activity, and lets the user
 * place a ticket pin by tapping the map. onStart attaches a SupportMapFragment under a fixed tag,
 * reads the ticket lists from the Singleton and checks Play Services. onResume obtains the map
 * through that tag, configures it and, once the map has loaded, either draws the current ticket's
 * photo pin or places ticket markers and road-status polylines. Markers are linked to tickets
 * through a shared map that info-window clicks read. The location listener pushes the first
 * accepted fix to the Singleton and then detaches itself.
 */
package bg.api.lima.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import bg.api.lima.R;
import bg.api.lima.activities.NavigationActivity;
import bg.api.lima.activities.TicketActivity;
import bg.api.lima.activities.Tickets;
import bg.api.lima.classes.MapPosition;
import bg.api.lima.classes.RoadStatus;
import bg.api.lima.classes.Singleton;
import bg.api.lima.classes.Ticket;
import bg.api.lima.utils.Constants;
import bg.api.lima.utils.MapUtils;
import bg.api.lima.utils.Utils;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Listens to back stack changes so the map can be resized while a pop-out fragment is visible, and
 * to clicks on the navigation button.
 */
public class TicketsMapFragment extends Fragment implements View.OnClickListener, FragmentManager.OnBackStackChangedListener {

	/**
	 * Only the center of these bounds is used: it is the starting camera target at
	 * ZOOM_LEVEL_DEFAULT in setUpMap.
	 */
	private LatLngBounds BULGARIA = new LatLngBounds(new LatLng(42.632457,22.341214), new LatLng(43.531141, 28.625394));
	/**
	 * Zoom used whenever the camera focuses a single ticket or the stored map position.
	 */
	public static final float ZOOM_LEVEL = 15.0f;
	public static final float ZOOM_LEVEL_DEFAULT = 6.75f;
	private static final double POLYLINE_TOLERANCE_STEP = 20000;
	private ImageView myLocationButton, startNavigationButton;
	private FragmentManager fragmentManager;
	private SupportMapFragment _mapFragment;
	private final String mapFragmentTag = "map_fragment";
	/**
	 * Compared with each ticket id in placeTicketsOnMap; a match animates the camera to that
	 * ticket.
	 */
	private int current_ticket_id = 0;
	/**
	 * These public static toggles are read only while drawing, so a change shows after the next
	 * placeTicketsOnMap or drawRoadStatusMap call, for example through updateMapContent.
	 */
	public static boolean SHOW_ROAD_STATUS_MAP = true;
	public static boolean SHOW_TICKETS = true,SHOW_ACCIDENT_TICKETS = true;
	public static boolean ENABLE_TRAFFIC_LAYER = true;
	public static Constants.DRIVING_MODE ACTIVE_DRIVING_MODE = Constants.DRIVING_MODE.CAR;
	/**
	 * Filled by placeTicketsOnMap and handed by reference to MapUtils in drawRoadStatusMap. The
	 * info-window listener reads it to find the ticket for a tapped marker.
	 */
	private HashMap<Marker, Ticket> markerTicketHashMap = new HashMap<Marker, Ticket>();
    /**
     * Previous fix given to the better-location test. It is null until the first fix arrives, and
     * the listener uses that to fire the first-location callback.
     */
    private Location mLastLocation = null;
    private TextView submitTicketHideSuccessMessage;
	private ViewGroup fragmentContainer;
	private View viewGroup;
	/**
	 * Photo pin built by setMarkerComplexDrawable. setUpMapListener captures it so that later taps
	 * reuse the same pin.
	 */
	private Bitmap complexTicketPin;
	/**
	 * Read from the arguments in onStart; chooses whether placeTicketsOnMap draws the public list
	 * or only the user's own tickets.
	 */
	private boolean showPublicTickets;
	private ArrayList<Ticket> myTickets, publicTickets;
	/**
	 * Evaluated once at class load: 20000 / 6.75 ≈ 2962.96. It does not follow the current zoom
	 * level.
	 */
	private static double POLYLINE_CLICK_TOLERANCE = POLYLINE_TOLERANCE_STEP / ZOOM_LEVEL_DEFAULT;
	/**
	 * Created hidden in setUpMarkerPositionAndListener; the location listener moves it and sets
	 * its radius to the fix accuracy.
	 */
	private Circle mGpsCircle;
	private Resources res;
	private ImageView submitSignalBtn;
	/**
	 * Stays 0 until the submit button's first pre-draw pass. It is added to the location button's
	 * bottom margin.
	 */
	private int submitSignalBtnHeight;
	private int polyLineColorRed;
	/**
	 * Host activity cast in onActivityCreated; a host that is not Tickets throws
	 * ClassCastException there.
	 */
	private Tickets ticketsActivity;

	private UiSettings mMapUiSettings;
	private GoogleMap mMap;
	public TicketsMapFragment() {
		super();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated without attaching. The container is kept because the success banner views are
		// looked up in it, not in this fragment's own view.
		View v = inflater.inflate(R.layout.tickets_fragment, container, false);
		this.fragmentContainer = container;
		this.viewGroup = v;
		return v;
	}

	
	@Override
	public void onDestroyView() {
		// Dropping the map reference makes the next setUpMapIfNeeded fetch the map again from the
		// map fragment, and so run setUpMap again.
		if (mMap != null) {
			mMap = null;
		}
		super.onDestroyView();
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		this.ticketsActivity = (Tickets)getActivity();
	}
	
	/**
	 * Set in onStart and read in setUpMapIfNeeded, which runs from onResume after onStart, so it
	 * always holds this start's result.
	 */
	private int googlePlayStatus;
	
	@Override
	public void onStart() {
		super.onStart();
		
		fragmentManager = getActivity().getSupportFragmentManager();
		// Registered on every start and removed in onStop, so the listener is never added twice.
		fragmentManager.addOnBackStackChangedListener(this);

		// References to the Singleton's lists are taken again on each start, so a list replaced in
		// the Singleton is picked up at the next start.
		myTickets = Singleton.getInstance().getMyTickets();
		publicTickets = Singleton.getInstance().getPublicTickets();
		
		res = getResources();
		polyLineColorRed = res.getColor(R.color.polyline_red_color);
		
		GoogleMapOptions options = new GoogleMapOptions();
		options.useViewLifecycleInFragment(true);
		// The map fragment instance is created once and reused; each start puts the same instance
		// back into the frame.
		if(_mapFragment == null) {
			_mapFragment = SupportMapFragment.newInstance(options);	
		}
		
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		// resizeMap finds the map by this tag too. If the map fragment is not found by
		// tag, mMap stays null and every map method here does nothing.
		fragmentTransaction.replace(R.id.mapFrameLayout, _mapFragment, mapFragmentTag);
		// The transaction is only scheduled by commit; the map fragment is looked up by tag later,
		// in onResume.
		fragmentTransaction.commit();

	    Bundle extras = this.getArguments();
	    // A fragment created without arguments throws a NullPointerException here. The flag
	    // defaults to 0, which means no success banner.
	    int submitFlag = extras.getInt("submit_success", 0);

	    if (submitFlag == 1) {
	    	// This runs in onStart because it needs the container from onCreateView and the
	    	// activity from onActivityCreated. The flag is dropped so a later start shows it no more.
	    	extras.remove("submit_success");
	    	this.handleSubmitTicketSuccess();
	    }
	    
	    // Defaults to false, so only the user's own tickets are drawn unless the caller asks for
	    // public ones.
	    showPublicTickets = extras.getBoolean("display_public_tickets", false);
	    
	    // Getting Google Play availability status
	    googlePlayStatus = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity().getBaseContext());
	    // With any status other than SUCCESS, setUpMapIfNeeded never obtains a map. mMap then
	    // stays null, and the null-checked methods do nothing.
	    if(googlePlayStatus != ConnectionResult.SUCCESS){  // Google Play Services are not available
    	    int requestCode = 10;
	        Dialog dialog = GooglePlayServicesUtil.getErrorDialog(googlePlayStatus, getActivity(), requestCode);
	        dialog.show();
	    }
	    
		submitSignalBtn = ((ImageView)this.viewGroup.findViewById(R.id.submitSignal));
		ViewTreeObserver vto = submitSignalBtn.getViewTreeObserver();
        // One-shot listener: it removes itself on its first call, so the measured height is read
        // once after layout. It returns true so that the frame is still drawn.
        vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
             public boolean onPreDraw() {
            	 submitSignalBtn.getViewTreeObserver().removeOnPreDrawListener(this);
	       	   	 submitSignalBtnHeight = submitSignalBtn.getMeasuredHeight();
                 return true;
             }
        });
	    
		// onClick acts only on the navigation button id, so clicks on this button do nothing in
		// this class.
		submitSignalBtn.setOnClickListener(this);
		startNavigationButton = ((ImageView)this.viewGroup.findViewById(R.id.startNavigationButton));
		startNavigationButton.setOnClickListener(this);
	}

	/**
	 * Hides the toolbar and shows the banner. Both a tap and a 5000 ms timer restore them; since
	 * hiding only sets visibility, running it twice does no harm. Finally the activity is told to
	 * end its submit process.
	 */
	private void handleSubmitTicketSuccess() {

		// show submit ticket success message
		final RelativeLayout submitTicketSuccess = (RelativeLayout)this.fragmentContainer.findViewById(R.id.submitTicketSuccess);
		final Toolbar mToolbar = (Toolbar) getActivity().findViewById(R.id.toolbar_actionbar);
		mToolbar.setVisibility(View.GONE);
		submitTicketSuccess.setVisibility(View.VISIBLE);
		
		// close success message on click
		this.submitTicketHideSuccessMessage = (TextView)this.fragmentContainer.findViewById(R.id.submitTicketHideSuccessMessage);
		submitTicketHideSuccessMessage.setOnClickListener(new View.OnClickListener() {  
            @Override  
            public void onClick(View v) {  
            	hideSubmitSuccessMessage(submitTicketSuccess, mToolbar);
            }  
        }); 
		
		// close success message after 5 seconds
		Handler handler = new Handler();
		// The runnable is not cancelled when the user dismisses the banner early, so it runs
		// anyway and repeats the same visibility changes.
		handler.postDelayed(new Runnable() {
			public void run() { 
				hideSubmitSuccessMessage(submitTicketSuccess, mToolbar);
			}
		}, 5000);
		
		// cancel ticket submitting process
		this.ticketsActivity.cancelTicketSubmitProcess();
	}

	private void hideSubmitSuccessMessage(RelativeLayout submitSuccess, Toolbar mToolbar) {
		submitSuccess.setVisibility(View.INVISIBLE);
		mToolbar.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Called from setUpMapIfNeeded once per obtained map instance; mMap must be non-null here.
	 */
	private void setUpMap() {
		if (mMapUiSettings != null) {
			mMapUiSettings.setAllGesturesEnabled(true);
			mMapUiSettings.setCompassEnabled(false);
		}
		
		mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
		mMap.setTrafficEnabled(ENABLE_TRAFFIC_LAYER);
		// This listener detaches itself after its first accepted fix, so it is re-registered only
		// when setUpMap runs again.
		mMap.setOnMyLocationChangeListener(locationListener);
		
		View mapFragmentView = this._mapFragment.getView();
		if (mapFragmentView != null) {
			// Passing false sets the map height and shows the action buttons without moving the
			// submit button.
			resizeMap(false);
			
		    //get view of the default location button, and set it invisible
		    myLocationButton = (ImageView) mapFragmentView.findViewById(0x2);
		    if(myLocationButton!=null)
		    	myLocationButton.setVisibility(View.INVISIBLE);
		    // The map view's height is the screen height stored in the Singleton, the same value
		    // resizeMap uses.
		    FrameLayout.LayoutParams mapFragmentParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, Singleton.getInstance().getScreenHeight());
		    mapFragmentView.setLayoutParams(mapFragmentParams);
		    
			//position the location button on the bottom right side
			positionLocationButton();
		}
		
	    // Enable MyLocation Layer of Google Map
		mMap.setMyLocationEnabled(true);
	
		mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(BULGARIA.getCenter(), ZOOM_LEVEL_DEFAULT));		
	}

	/**
	 * Sets up MapUtils' static state before drawing. The color and the marker map are passed on
	 * each call, and new direction and polyline maps are passed each time, so entries from earlier
	 * draws are not reused. The polyline click listener, info window adapter and info-window
	 * listener are registered even when SHOW_ROAD_STATUS_MAP is false.
	 */
	public void drawRoadStatusMap() {
		if (mMap != null) {
			ArrayList<RoadStatus> roadStatusArrayList = Singleton.getInstance().getRoadsStatusList();
			
			MapUtils.setPolyLineColorRed(polyLineColorRed);
			MapUtils.setMarkerTicketHashMap(markerTicketHashMap);
			MapUtils.setMarkerPolyDirectionsHashMap(new HashMap<>());
			MapUtils.setPolylineRoadStatusHashMap(new HashMap<>());
	
			if (SHOW_ROAD_STATUS_MAP && roadStatusArrayList != null) {
				for (int i = 0; i < roadStatusArrayList.size(); i++) {
					// A status is drawn only when it is closed for the active mode. For example,
					// in TRUCK mode a status with is_closed_for_trucks true is drawn, whatever
					// is_closed_for_vehicles returns.
					if (
						(ACTIVE_DRIVING_MODE == Constants.DRIVING_MODE.TRUCK && roadStatusArrayList.get(i).is_closed_for_trucks()) || 
						(ACTIVE_DRIVING_MODE == Constants.DRIVING_MODE.CAR && roadStatusArrayList.get(i).is_closed_for_vehicles())
						) {
						MapUtils.drawCoordinatesOnMap(roadStatusArrayList.get(i), mMap);
					}
				}
			}
			
			// register listener for polyline click
			MapUtils.setMapPolyLineOnClickListener(mMap, POLYLINE_CLICK_TOLERANCE);
			MapUtils.setUpMapComplexInfoWindow(mMap, res, getActivity());
			this.setOnInfoWindowClickListener();
		}
	}
	
	public void placeTicketsOnMap() {
		if (mMap != null) {
			boolean animate_to_marker;
			// Per-ticket visibility is stored under "ticket_id_show_on_map_" plus the id, such as
			// "ticket_id_show_on_map_42". It defaults to true, so a ticket with no entry is shown.
			SharedPreferences sharedPreferences = getActivity().getSharedPreferences("LIMA_PREFS", Context.MODE_PRIVATE);
			
			// Both branches filter the same way and differ only in the list used and the choice of
			// pin.
			if (!showPublicTickets) {
				// show only my tickets
				if (myTickets != null && myTickets.size() > 0) {
					for (int i = 0; i < myTickets.size(); i++) {
						// A null category counts as a normal report, so it is skipped when
						// SHOW_TICKETS is false. With both SHOW flags false, every ticket is
						// skipped.
						Ticket current_ticket = myTickets.get(i);
						
						// don't show accident reports
						if (
								!SHOW_ACCIDENT_TICKETS && 
								current_ticket.getCategory() != null && 
								current_ticket.getCategory() == Constants.TICKETS_ACCIDENT_CATEGORY_ID
							) continue;
						
						// don't show normal reports
						if (
								!SHOW_TICKETS && 
								(current_ticket.getCategory() == null || current_ticket.getCategory() != Constants.TICKETS_ACCIDENT_CATEGORY_ID)
							) continue;
						
						// don't show tickets hidden in their settings
						if (!sharedPreferences.getBoolean("ticket_id_show_on_map_" + current_ticket.getId(), true)) continue;
						
						BitmapDescriptor bitMapDescriptor;
						if (current_ticket_id == current_ticket.getId()) {
							animate_to_marker = true;
						} else {
							animate_to_marker = false;
						}
						// Status 1 gets the pending pin; every other status gets the default pin.
						if (current_ticket.getStatus() == 1) {
							bitMapDescriptor = BitmapDescriptorFactory.fromResource(R.drawable.ticketpin_pending);
						} else {
							bitMapDescriptor = BitmapDescriptorFactory.fromResource(R.drawable.ticketpin_default);
						}

						// The camera is animated before the marker is added. If several tickets
						// match current_ticket_id, the last one's animation wins.
						if (animate_to_marker == true) mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(current_ticket.getLocation(), ZOOM_LEVEL));

						Marker marker = mMap.addMarker(new MarkerOptions().position(current_ticket.getLocation()).icon(bitMapDescriptor));
						// Keyed by the Marker instance, which the info-window listener later looks
						// up.
						markerTicketHashMap.put(marker, current_ticket);
					}
				}
			} else {
				// show public tickets
				if (publicTickets != null && publicTickets.size() > 0) {
					for (int i = 0; i < publicTickets.size(); i++) {
						Ticket current_ticket = publicTickets.get(i);
						
						// don't show accident reports
						if (
								!SHOW_ACCIDENT_TICKETS && 
								current_ticket.getCategory() != null && 
								current_ticket.getCategory() == Constants.TICKETS_ACCIDENT_CATEGORY_ID
							) continue;
						
						// don't show normal reports
						if (
								!SHOW_TICKETS && 
								(current_ticket.getCategory() == null || current_ticket.getCategory() != Constants.TICKETS_ACCIDENT_CATEGORY_ID)
							) continue;
						
						// don't show tickets hidden in their settings
						if (!sharedPreferences.getBoolean("ticket_id_show_on_map_" + current_ticket.getId(), true)) continue;
						
						BitmapDescriptor bitMapDescriptor;
						if (current_ticket_id == current_ticket.getId()) {
							animate_to_marker = true;
						} else {
							animate_to_marker = false;
						}
						
						// Own tickets with status 1 get the pending pin; other tickets with status
						// 1 get the orange pin; all the rest get the default pin.
						if (current_ticket.isIs_own() && current_ticket.getStatus() == 1) {
							bitMapDescriptor = BitmapDescriptorFactory.fromResource(R.drawable.ticketpin_pending);
						} else if (current_ticket.getStatus() == 1) {
							bitMapDescriptor = BitmapDescriptorFactory.fromResource(R.drawable.ticketpin_orange);
						} else {
							bitMapDescriptor = BitmapDescriptorFactory.fromResource(R.drawable.ticketpin_default);
						}

						if (animate_to_marker == true) mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(current_ticket.getLocation(), ZOOM_LEVEL));

						Marker marker = mMap.addMarker(new MarkerOptions().position(current_ticket.getLocation()).icon(bitMapDescriptor));
						markerTicketHashMap.put(marker, current_ticket);
					}
				}
			}
		}
	}

	/**
	 * Uses mMap directly, so it relies on the map being set; onResume calls it from the map-loaded
	 * callback.
	 */
	public void animateToCurrentMarker() {
		Ticket currentTicket = Singleton.getInstance().getCurrentTicket();
		if (Singleton.getInstance().getCurrentTicket() != null){
			mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(currentTicket.getLocation(), ZOOM_LEVEL));
		}			
	}
	
    /**
     * The current ticket must be non-null because it is dereferenced at once. With a photo, it
     * clears the map, builds a pin with the photo masked to a circle and drawn on top, adds it at
     * the ticket's location, moves the camera there and installs the tap listener that reuses this
     * pin. Without a photo it does nothing.
     */
    public void setMarkerComplexDrawable() {
        Ticket currentTicket = Singleton.getInstance().getCurrentTicket();
        if (currentTicket.getPhoto() != null) {
    		mMap.clear();

    		// Decoded resources are immutable and a Canvas needs a mutable bitmap, hence the
    		// ARGB_8888 copy that the canvas below draws on.
    		Bitmap ticketPin = BitmapFactory.decodeResource(res, R.drawable.ticketpin).copy(Bitmap.Config.ARGB_8888, true);
    		Bitmap ticketPhoto = currentTicket.getPhoto();
    		 
    		Canvas canvas = new Canvas(ticketPin);
    		// draw ticket pin with photo
    		float photoRadius = Utils.getTicketPinRadius();
    		int left = Utils.getTicketPinTopBottomOffset();
    		int top = Utils.getTicketPinLeftRightOffset();
    		Rect src = new Rect(0,0, ticketPin.getWidth(), ticketPin.getHeight());
    		Rect srcPhoto = new Rect(0,0, ticketPhoto.getWidth(), ticketPhoto.getHeight());
    		Rect dest = new Rect(left,top, ticketPin.getWidth() + left, ticketPin.getHeight() + top);
    		Rect destPhoto = new Rect(
    				ticketPhoto.getWidth()/2 - (int)photoRadius,
    				ticketPhoto.getHeight()/2 - (int)photoRadius,
    				ticketPhoto.getWidth()/2 - (int)photoRadius  + ticketPhoto.getWidth(),
    				ticketPhoto.getHeight()/2 - (int)photoRadius + ticketPhoto.getHeight());
    		    		
    		canvas.drawBitmap(ticketPin, src, src, null);
    		
    		// create circular photo
    		Bitmap output = Bitmap.createBitmap(ticketPhoto.getWidth(),
    				ticketPhoto.getHeight(), Bitmap.Config.ARGB_8888);
    		Paint paint = new Paint();
    		Canvas cn = new Canvas(output);
    		paint.setAntiAlias(true);
    		// Starts fully transparent, so everything outside the circle stays clear in the final
    		// pin.
    		cn.drawARGB(0, 0, 0, 0);
    		paint.setColor(0xFF424242);

    		// The circle is centered at (r, r) with radius r, so it fills the top-left 2r by 2r
    		// square of the output bitmap.
    		cn.drawCircle(photoRadius, photoRadius, photoRadius, paint);
    		// SRC_IN keeps photo pixels only where the circle was painted, which gives the round
    		// photo.
    		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
    		cn.drawBitmap(ticketPhoto, destPhoto, srcPhoto, paint);
    		 
    		// draw circular photo on top of the ticket pin
    		canvas.drawBitmap(output, src, dest, null);
    		 
    		// Stored before setUpMapListener is called below, because that method captures the
    		// field's value when it runs.
    		complexTicketPin = ticketPin;
    		mMap.addMarker(new MarkerOptions().position(Singleton.getInstance().getCurrentTicket()
    				.getLocation())
    				.icon(BitmapDescriptorFactory.fromBitmap(complexTicketPin)));
    		mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(Singleton
    				.getInstance().getCurrentTicket().getLocation(), ZOOM_LEVEL));
    		this.setUpMapListener();
    		
        }
    }
	/** 
	 * method that clear all map overlays
	 * */
	public void clearMap() {
		// Removes every marker, circle and polyline, including mGpsCircle's shape.
		if (mMap != null)
			mMap.clear();
	}	
	
	/**
	 * method that sets location button visible and its view properties
	 * */
	@SuppressWarnings("deprecation")
	public void positionLocationButton(){
		// Runs only when the button was found and its parent uses RelativeLayout params. The
		// layout change is posted with the platform's long animation time as its delay.
		if(myLocationButton!=null && (myLocationButton.getLayoutParams() instanceof RelativeLayout.LayoutParams)){
			myLocationButton.setImageDrawable(res.getDrawable(R.drawable.my_location_button));
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				public void run() { 
					// set bottom margin so FAB is distinguishable
					RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) myLocationButton.getLayoutParams();
					params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
					params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
					// Passing 0 removes the top alignment, so the bottom rule decides the
					// position.
					params.addRule(RelativeLayout.ALIGN_PARENT_TOP,0);
					// Margin is three vertical margins plus a half margin. With 16 px and 8 px
					// values that gives 48 + 8 = 56 px, and adding a 56 px measured submit button
					// gives 112 px.
					params.bottomMargin = res.getDimensionPixelSize(R.dimen.activity_vertical_margin) * 3 + res.getDimensionPixelSize(R.dimen.activity_vertical_margin_half);
					params.bottomMargin += submitSignalBtnHeight;
					params.rightMargin = res.getDimensionPixelSize(R.dimen.activity_horizontal_margin_half);

					myLocationButton.setLayoutParams(params);
					myLocationButton.setVisibility(View.VISIBLE);			
				}
			}, res.getInteger(android.R.integer.config_longAnimTime));
		}
		// Enable MyLocation Layer of Google Map
		if(mMap != null)
			mMap.setMyLocationEnabled(true);	
	}
	
    @Override
    public void onResume() {
    	super.onResume();
    	// The map is obtained before it is cleared; when no map is available, nothing is drawn on
    	// this resume.
    	setUpMapIfNeeded();
    	if (mMap != null){
	    	mMap.clear();
	    	// at every resume we update the map with fresh data
			mMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
				
				@Override
				public void onMapLoaded() {
					// The activity is notified before anything is drawn.
					ticketsActivity.onMapLoadedCallback();
					
					Ticket current_ticket = Singleton.getInstance().getCurrentTicket();
					// A current ticket without a photo gets nothing drawn here; with no current
					// ticket, all filtered tickets and road statuses are drawn.
					if (current_ticket != null) {
						if (current_ticket.getPhoto() != null) {
							setMarkerComplexDrawable();
							resizeMap(false);
							animateToCurrentMarker();
						}					
					} else {
				    	// Places tickets on Map
				    	placeTicketsOnMap();
				    	// updates RoadStatus markers
				    	drawRoadStatusMap();
					}
				}
			});
		}
		
	}
    
    @Override
    public void onStop() {
    	// Added again in onStart.
    	fragmentManager.removeOnBackStackChangedListener(this);
    	super.onStop();
    }

    @Override
    public void onDestroy() {
    	// Clears the tap and location listeners if a map reference is still held.
    	if (mMap != null) {
    		unregisterClickListener();
    		mMap.setOnMyLocationChangeListener(null);
    	}
    	super.onDestroy();
    }
/**
 * Method to instantiate GoogleMap object depending on the Play Services status	
 * */
	private void setUpMapIfNeeded() {
		
		// Only a SUCCESS status from onStart allows the map to be fetched.
		if(googlePlayStatus == ConnectionResult.SUCCESS){
	    	// Do a null check to confirm that we have not already instantiated the map.
			if (mMap == null) {
			    // Try to obtain the map from the SupportMapFragment.
				SupportMapFragment fragment = (SupportMapFragment)getFragmentManager().findFragmentByTag(mapFragmentTag);
				// When the fragment is missing or returns no map yet, mMap stays null, and each
				// later onResume tries again.
				mMap = (fragment != null) ? fragment.getMap() : null;
				
			    // Check if we were successful in obtaining the map.
			    if (mMap != null) {
					mMapUiSettings = mMap.getUiSettings();
					mMapUiSettings.setMapToolbarEnabled(false);
			    	setUpMap();
			    }
			}
		}
	}

	/**
	 * Only markers recorded in markerTicketHashMap open TicketActivity; the photo pin and
	 * tap-placed pins are not in it, so their info windows do nothing.
	 */
	private void setOnInfoWindowClickListener() {
		if (mMap != null) {
			mMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
				
				@Override
				public void onInfoWindowClick(Marker marker) {
					Ticket ticket = markerTicketHashMap.get(marker);
					if (ticket != null) {
				        Singleton.getInstance().setSelectedTicket(ticket);
						Intent intent = new Intent(getActivity(), TicketActivity.class);
						startActivity(intent);
					}
				}
				
			});
		}
	}

	/**
	 * Entry point for the pin-placing mode. With a stored position and no current ticket, it
	 * focuses that position. With a current ticket, it draws the plain pin or the photo pin. In
	 * every case, when the map exists, it installs the tap listener.
	 */
	public void setUpMarkerPositionAndListener() {
		
		if (mMap != null) {
			Ticket currentTicket = Singleton.getInstance().getCurrentTicket();
			
			// The circle starts at (0, 0) with radius 1 and hidden; only the location listener
			// moves and resizes it.
			if (Singleton.getInstance().getMapPosition() != null && currentTicket == null) {
				mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(Singleton
						.getInstance().getMapPosition().getLocation(), ZOOM_LEVEL));
				// create the gps circle itself
				CircleOptions gpsCircleOptions = new CircleOptions().center(new LatLng(0, 0)).radius(1)
						         .fillColor(getResources().getColor(android.R.color.holo_red_light))
						         .strokeColor(getResources().getColor(android.R.color.holo_red_dark))
						         .strokeWidth(1).visible(false);
				mGpsCircle = mMap.addCircle(gpsCircleOptions);
			}

			// A current ticket without a photo gets the plain resource pin.
			if(currentTicket != null && currentTicket.getPhoto() == null) {
				if (mMap != null) {
					mMap.addMarker(new MarkerOptions()
							.position(Singleton.getInstance().getCurrentTicket()
									.getLocation())
							.icon(BitmapDescriptorFactory.fromResource(R.drawable.ticketpin)));
					mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(Singleton
							.getInstance().getCurrentTicket().getLocation(), ZOOM_LEVEL));
				}
			} else if (currentTicket != null && currentTicket.getPhoto() != null){
				setMarkerComplexDrawable();
			}

			// The listener captures complexTicketPin as it is now, so a photo pin built earlier is
			// reused for taps.
			setUpMapListener();
		}
		
	}

	/**
	 * The pin is fixed when the listener is installed, and a later change to complexTicketPin
	 * takes effect only after this runs again. Each tap clears the whole map, draws one pin at the
	 * point, moves or creates the current ticket and stores the map position.
	 */
	private void setUpMapListener() {
		if (mMap != null) {
			final Bitmap ticketPin = complexTicketPin;
			mMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
				
				@Override
				public void onMapClick(LatLng point) {				
					mMap.clear();

					// place the complex pin if one was created, otherwise the default pin
					if (ticketPin == null) {
						mMap.addMarker(new MarkerOptions().position(point)
								.icon(BitmapDescriptorFactory.fromResource(R.drawable.ticketpin)));
					}else {
						mMap.addMarker(new MarkerOptions().position(point)
								.icon(BitmapDescriptorFactory.fromBitmap(ticketPin)));	
					}
					
					
					// setting new position to ticket
					if (Singleton.getInstance().getCurrentTicket() == null) {
						// The first tap with no current ticket creates one from the tapped
						// coordinates; later taps only move it.
						Singleton.getInstance().setCurrentTicket(new Ticket(point.latitude, point.longitude));
					} else {
						Ticket currentTicket = Singleton.getInstance().getCurrentTicket();
						currentTicket.setPoint_lat(point.latitude);
						currentTicket.setPoint_lng(point.longitude);				
					}
					// Stores the tapped point, which setUpMarkerPositionAndListener uses to focus
					// the camera.
					Singleton.getInstance().setMapPosition(
							new MapPosition(new LatLng(point.latitude,
									point.longitude)));
				}
			});
		}
	}

    /**
     * Listener for GPS location changes
     * Checks if location has better coordinates
     */
    GoogleMap.OnMyLocationChangeListener locationListener = new GoogleMap.OnMyLocationChangeListener()
    {
        @Override
        public void onMyLocationChange(Location location) {
        	
        	// update gps circle position and size
        	if (mGpsCircle != null) {
            	// The circle follows every fix, including fixes the better-location test rejects.
            	mGpsCircle.setCenter(new LatLng(location.getLatitude(), location
        				.getLongitude()));
        		mGpsCircle.setRadius(location.getAccuracy());
        	}
			
        	// The third argument is true only on API levels above JELLY_BEAN_MR1.
        	if (Utils.isBetterLocation(location, mLastLocation, Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR1)) {

        		// update location to Singleton
        		Singleton.getInstance().setLastKnownLocation(location);
                Singleton.getInstance().setMapPosition(new MapPosition(new LatLng(location.getLatitude(),location.getLongitude())));
        		
                // stop listening for location updates
                removeLocationUpdates();
            	// The callback fires only when the very first fix is the accepted one; if an
            	// earlier fix was rejected, mLastLocation is already set and no callback follows.
            	if (mLastLocation == null) ticketsActivity.onFirstLocationChangeCallback();
        	}
        	
        	// Stored after the test so that the next fix is compared with this one.
        	mLastLocation = location;
        }
        
        private void removeLocationUpdates() {
    		// Detaching means at most one fix is accepted until setUpMap registers the listener
    		// again.
    		mMap.setOnMyLocationChangeListener(null);
        }
    };

    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Nothing extra is saved; the map state lives in the Singleton and the fragment arguments.
        super.onSaveInstanceState(outState);
    }


	/** 
	 * Method to bring the map with the "standard" height, when the map is shown in the default fragment
	 * */
	public void resizeMap(boolean show_fab) {
		// Uses the same tag as onStart. The map height becomes the screen height. show_fab also
		// moves the submit button to half the vertical margin, and the action buttons are shown
		// even when the map fragment is not found.
		SupportMapFragment mapFragment = (SupportMapFragment) getActivity().getSupportFragmentManager().findFragmentByTag(mapFragmentTag);
		
		if (mapFragment != null) {
			View mapView = mapFragment.getView();
			if (mapView != null){
				FrameLayout.LayoutParams mapFragmentParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, Singleton.getInstance().getScreenHeight());
				mapView.setLayoutParams(mapFragmentParams);
				if (show_fab) ((Tickets)getActivity()).positionSubmitSignalBtn((int) res.getDimension(R.dimen.activity_vertical_margin_half));
			}
		}
		
		((Tickets)getActivity()).showActionButtons();	
	}
	
	/**
	 * Catches every back stack change on the fragment manager, to adjust the map size
	 * (non-Javadoc)
	 * @see android.support.v4.app.FragmentManager.OnBackStackChangedListener#onBackStackChanged()
	 */
	@Override
	public void onBackStackChanged() {
		//Get the number of entries in the back stack
	    int backStackEntry = getFragmentManager().getBackStackEntryCount();
	    // With an empty back stack the full-height map returns. Otherwise the map shrinks to the
	    // measured height of each visible pop-out fragment, and if more than one is visible the
	    // last one wins.
	    if(backStackEntry == 0){
	    	resizeMap(true);
	    } else {
	    	List<Fragment> fragList = getFragmentManager().getFragments();
			for (Fragment frag : fragList) {
				if (frag != null && isPopOutFragment(frag.getClass().getSimpleName()) && frag != null && frag.isVisible()) {
					// The measured height is 0 when the pop-out view has not been measured yet.
					if (frag.getView() != null) ((Tickets)getActivity()).resizeMap(frag.getView().getMeasuredHeight());
				}
			}	    	
	    }
	}
	

	/**
	 * 
	 * method checks if the given fragment class name is one of the fragments
	 * that have no top toolbar, so the map should be shrinked
	 * to their custom size
	 * 
	 * @param fragmentClassName
	 * @return if so or not
	 */
	private boolean isPopOutFragment(String fragmentClassName) {
		// Only simple class names are compared, so any class with the same simple name also
		// matches.
		return fragmentClassName.equals(ReportAccidentFragment.class.getSimpleName()) ||
					 fragmentClassName.equals(SubmitTicketFragment.class.getSimpleName());
	}

	/**
	 * Catches clicks on the fragment's buttons
	 * Starts @NavigationActivity
	 * */
	@Override
	public void onClick(View v) {
		// Only the navigation button id starts an activity; all other views are ignored.
		if(v.getId() == R.id.startNavigationButton){
			Intent i = new Intent(ticketsActivity, NavigationActivity.class);
			startActivity(i);
		}	
	}

	/**
	 * Removes the tap listener that setUpMapListener installs, so taps no longer place pins.
	 */
	public void unregisterClickListener() {
		if (mMap != null) {
			mMap.setOnMapClickListener(null);
		}
	}

	public ImageView getMyLocationButton() {
		return this.myLocationButton;
	}

	/**
	 * Clears the map, applies the current traffic flag, then redraws tickets and road statuses
	 * from the static flags. Tickets are placed first, so drawRoadStatusMap hands MapUtils the
	 * freshly filled marker map.
	 */
	public void updateMapContent() {
		if (mMap != null) {
	    	mMap.clear();
	    	if (ENABLE_TRAFFIC_LAYER) {
		    	this.enableTrafficLayer();
	    	} else {
	    		this.disableTrafficLayer();
	    	}
			this.placeTicketsOnMap();
			this.drawRoadStatusMap();
		}
	}

	private void enableTrafficLayer() {
		if (mMap != null) {
			mMap.setTrafficEnabled(true);
		}
	}
	
	private void disableTrafficLayer() {
		if (mMap != null) {
			mMap.setTrafficEnabled(false);
		}
	}

}
