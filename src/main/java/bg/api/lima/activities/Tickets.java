/*
 * Shows a map of traffic tickets inside the navigation drawer and runs the flow for reporting a
 * new ticket or an accident from it. onCreate reads intent extras to pick own or public tickets,
 * pass a ticket id or submit result to the map fragment, and arm an automatic submission. The map
 * callbacks start that submission once Singleton holds a map position. The floating filter menu
 * flips static flags on TicketsMapFragment; collapsing the menu redraws the map and saves those
 * flags to SharedPreferences, and onStart restores them. Choosing an action sheet option builds or
 * moves the draft Ticket in Singleton, slides a form fragment in and shrinks the map above it.
 * Cancelling clears the draft, pops the back stack and restores the map to full height.
 */
package bg.api.lima.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import bg.api.lima.MyApplication;
import bg.api.lima.R;
import bg.api.lima.classes.MapPosition;
import bg.api.lima.classes.NavigationDrawerClass;
import bg.api.lima.classes.Singleton;
import bg.api.lima.classes.Ticket;
import bg.api.lima.fragments.ActionSheet;
import bg.api.lima.fragments.NavDrawerFragment;
import bg.api.lima.fragments.ReportAccidentFragment;
import bg.api.lima.fragments.ReviewTicketFragment;
import bg.api.lima.fragments.SubmitTicketFragment;
import bg.api.lima.fragments.TicketsMapFragment;
import bg.api.lima.utils.Constants;
import bg.api.lima.utils.UserUtils;
import bg.api.lima.utils.Utils;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.getbase.floatingactionbutton.FloatingActionsMenu;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import java.util.List;

/**
 * Listens to clicks on its own buttons and on the action sheet choices, and gets back-stack
 * changes from the support FragmentManager.
 */
public class Tickets extends NavigationDrawerClass
        implements View.OnClickListener,
        FragmentManager.OnBackStackChangedListener, ActionSheet.ActionSheetListener {

    /**
     * Serves three uses: the tag of the map fragment transaction, the key under which that
     * fragment is saved in the instance state, and the "fragment_tag" argument passed to the
     * fragment.
     */
    public static final String TICKETS_MAP_FRAGMENT_TAG = "MyTicketsFragment";
    private Tracker mTracker;

    private ImageView submitSignalBtn;

    private TextView submitTicketCloseBtn;
    private RelativeLayout formContainer;
    private RelativeLayout mapOverlay;

    private TicketsMapFragment ticketsMapFragment;

    private Resources res;

    private FragmentManager fragmentManager;

    private FloatingActionButton trafficLayerFilter;
    private FloatingActionButton roadStatusFilter;
    private FloatingActionButton accidentTicketsFilter;
    private FloatingActionButton ticketsFilter;
    private FloatingActionButton drivingModeFilter;

    private FloatingActionsMenu mapFilter;
    private ImageView startNavigation;

    private SharedPreferences settings;

    /**
     * Twice the platform short animation time, in ms. It delays the return of the action buttons
     * and the map resize in shrinkMap, so a 200 ms short animation gives a 400 ms delay.
     */
    private int double_short_anim_time;

    /**
     * Set when the intent carries "trigger_submit_ticket". handleButtonTriggers acts on it once
     * the map is ready, and it is cleared again in onPause, onDestroy and
     * cancelTicketSubmitProcess.
     */
    private boolean triggerSubmitTicket = false;

    /**
     * Set when the intent carries "trigger_ambulance_accident". It has the same life cycle as
     * triggerSubmitTicket and wins over it in handleButtonTriggers.
     */
    private boolean triggerAmbulanceAccident = false;

    /**
     * While true, a back press pops every back stack entry and then leaves the activity, instead
     * of popping one form. It is cleared on the second submission or by doNotGoBackToSubmitHelp.
     */
    private boolean goBackToSubmitHelpActivity = false;
    /**
     * The first submission only sets this flag. Each later call clears goBackToSubmitHelpActivity.
     */
    private boolean submitSignalButtonFirstClick = false;

    /**
     * Set from the "display_public_tickets" extra. It picks the highlighted drawer row and whether
     * the saved road status filter is restored.
     */
    private boolean SHOW_PUBLIC_TICKETS = false;

    /**
     * Drawer adapter positions highlighted by selectInMenu.
     */
    private final int MY_TICKETS_MENU_POSITION = 6;
    private final int PUBLIC_TICKETS_MENU_POSITION = 4;

    /**
     * Position of the ticket option in the action sheet. The titles are added as accident (0) and
     * then ticket (1), so any other index takes the accident path.
     */
    private static int SUBMIT_TICKET_BUTTON_INDEX = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        MyApplication application = (MyApplication) getApplication();
        mTracker = application.getDefaultTracker();

        MyApplication.updateLanguage(this);

        // On a fresh launch, any draft ticket left in the Singleton is dropped. A draft survives
        // when the activity is recreated from saved state.
        if(savedInstanceState == null) {
            if (Singleton.getInstance().getCurrentTicket() != null) {
                Singleton.getInstance().setCurrentTicket(null);
            }
        }

        res = getResources();
        double_short_anim_time = res.getInteger(android.R.integer.config_shortAnimTime) * 2;

        Intent intent = getIntent();

        // Zero means the extra was absent, and zero values are not forwarded to the map fragment.
        int ticket_id = 0;
        int submit_success = 0;

        if (intent != null) {

            if (intent.hasExtra("ticket_id")) {
                ticket_id = intent.getIntExtra("ticket_id", 0);
            }

            if (intent.hasExtra("submit_success")) {
                submit_success = intent.getIntExtra("submit_success", 0);
            }

            // Only the presence of the extra matters, not its value. A trigger extra also makes
            // back presses unwind the whole form stack.
            if (intent.hasExtra("trigger_ambulance_accident")) {
                triggerAmbulanceAccident = true;
                goBackToSubmitHelpActivity = true;
            }

            if (intent.hasExtra("trigger_submit_ticket")) {
                triggerSubmitTicket = true;
                goBackToSubmitHelpActivity = true;
            }

            // With no intent neither branch runs, so SHOW_PUBLIC_TICKETS stays false and the
            // static road status flag keeps its previous value.
            if (intent.hasExtra("display_public_tickets")) {
                UserUtils.checkUser(this);
                SHOW_PUBLIC_TICKETS = true;

            } else {
                SHOW_PUBLIC_TICKETS = false;
                // For own tickets the road status layer is switched off here.
                // initMapFilterSavedPreferences in onStart may switch it back on from the saved
                // filter.
                TicketsMapFragment.SHOW_ROAD_STATUS_MAP = false;

            }
        }

        // The tickets layout goes into the drawer container, so the views looked up in onStart
        // exist from here on.
        ViewGroup content = (ViewGroup) findViewById(R.id.drawer_container);
        getLayoutInflater().inflate(R.layout.tickets_activity, content, true);

        fragmentManager = getSupportFragmentManager();
        fragmentManager.addOnBackStackChangedListener(this);

        // Only a first creation builds a new map fragment with arguments. After recreation, the
        // instance saved by onSaveInstanceState under the same tag is taken back.
        if (savedInstanceState == null) {
            ticketsMapFragment = new TicketsMapFragment();

            // Add arguments to the map fragment
            Bundle mapFragmentBundle = new Bundle();

            if (ticket_id != 0) {
                mapFragmentBundle.putInt("ticket_id", ticket_id);
            }

            if (submit_success != 0) {
                mapFragmentBundle.putInt("submit_success", submit_success);
            }

            mapFragmentBundle.putString("fragment_tag", TICKETS_MAP_FRAGMENT_TAG);
            mapFragmentBundle.putBoolean("display_public_tickets", SHOW_PUBLIC_TICKETS);

            ticketsMapFragment.setArguments(mapFragmentBundle);
        } else {
            ticketsMapFragment =  (TicketsMapFragment) getSupportFragmentManager()
                    .getFragment(savedInstanceState, TICKETS_MAP_FRAGMENT_TAG);
        }


        // The replace puts the map fragment into R.id.container on every creation, including when
        // it was restored from saved state.
        fragmentManager.beginTransaction()
                .replace(R.id.container, ticketsMapFragment, TICKETS_MAP_FRAGMENT_TAG)
                .commit();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Pairs with the getFragment call in onCreate. The saved reference lets ticketsMapFragment
        // point at the live instance after recreation.
        getSupportFragmentManager().putFragment(outState, TICKETS_MAP_FRAGMENT_TAG, ticketsMapFragment);
    }

    /**
     * Finds the drawer through the framework FragmentManager, not the support one used elsewhere,
     * and highlights row 4 for public tickets or row 6 for own tickets.
     */
    private void selectInMenu() {
        NavDrawerFragment mNavigationNavDrawerFragment = (NavDrawerFragment) getFragmentManager()
                .findFragmentById(R.id.fragment_drawer);
        mNavigationNavDrawerFragment.getAdapter().selectPosition(SHOW_PUBLIC_TICKETS ? PUBLIC_TICKETS_MENU_POSITION : MY_TICKETS_MENU_POSITION);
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

    /**
     * An expanded filter menu only collapses. With goBackToSubmitHelpActivity set, one pop is
     * queued per entry and backCount is forced to 0, so the activity also closes. For example, 2
     * entries give two pops followed by super.onBackPressed. Otherwise, 2 entries pop one form,
     * and 0 entries leave the activity.
     */
    @Override
    public void onBackPressed() {
        if (mapFilter.isExpanded()) {
            mapFilter.collapse();
        } else {
            int backCount = getSupportFragmentManager().getBackStackEntryCount();

            if (goBackToSubmitHelpActivity) {
                for (int i = backCount; i > 0; i--) {
                    fragmentManager.popBackStack();
                }

                backCount = 0;
            }

            if (backCount == 0) {
                super.onBackPressed();
            } else {
                fragmentManager.popBackStack();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        mTracker.setScreenName("Tickets");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

        MyApplication.updateLanguage(this);

        selectInMenu();

        // Any fragment the manager still lists but that is not added is added again under its old
        // tag. If its view was already measured, the map shrinks to leave room for it.
        List<Fragment> fragmentList = fragmentManager.getFragments();

        for(Fragment fragment : fragmentList) {
            if(fragment != null && !fragment.isAdded()) {
                fragmentManager.beginTransaction().add(fragment, fragment.getTag()).commit();

                if(fragment.getView() != null && fragment.getView().getMeasuredHeight() > 0) {
                    resizeMap(fragment.getView().getMeasuredHeight());
                }
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Views and listeners are bound on every start, after onCreate has inflated the layout.
        submitSignalBtn = (ImageView) findViewById(R.id.submitSignal);
        submitSignalBtn.setOnClickListener(this);

        submitTicketCloseBtn = (TextView) findViewById(R.id.submitTicketCloseBtn);
        submitTicketCloseBtn.setOnClickListener(this);

        mapOverlay = (RelativeLayout) findViewById(R.id.mapOverlay);
        mapOverlay.setOnClickListener(this);

        mapFilter = (FloatingActionsMenu) findViewById(R.id.mapFilter);
        startNavigation = (ImageView) findViewById(R.id.startNavigationButton);

        mapFilter.setOnFloatingActionsMenuUpdateListener(new FloatingActionsMenu.OnFloatingActionsMenuUpdateListener() {
            @Override
            public void onMenuExpanded() {
                showOverlay();
            }

            @Override
            public void onMenuCollapsed() {
                hideOverlay();

                // Collapsing the menu is the point where the toggled flags take effect on the map
                // and get saved.
                if (ticketsMapFragment != null) {
                    ticketsMapFragment.updateMapContent();
                }

                // settings is assigned by initMapFilterSavedPreferences, which runs below before
                // the menu can be collapsed.
                SharedPreferences.Editor editor = settings.edit();
                editor.putBoolean("map_filter_show_tickets", TicketsMapFragment.SHOW_TICKETS);
                editor.putBoolean("map_filter_show_accidents", TicketsMapFragment.SHOW_ACCIDENT_TICKETS);
                editor.putBoolean("map_filter_show_road_status", TicketsMapFragment.SHOW_ROAD_STATUS_MAP);
                editor.putBoolean("map_filter_show_traffic", TicketsMapFragment.ENABLE_TRAFFIC_LAYER);

                // The driving mode is stored as 0 for car and 1 for truck. On reading, any stored
                // value other than 1 means car.
                if (TicketsMapFragment.ACTIVE_DRIVING_MODE == Constants.DRIVING_MODE.CAR) {
                    editor.putInt("map_filter_driving_mode", 0);
                } else {
                    editor.putInt("map_filter_driving_mode", 1);
                }

                editor.commit();
            }
        });

        // This runs before setActionButtonIconsAndLabels so the icons show the restored flag
        // values.
        initMapFilterSavedPreferences();

        accidentTicketsFilter = (FloatingActionButton) findViewById(R.id.accidentTicketsFilter);
        accidentTicketsFilter.setOnClickListener(this);

        trafficLayerFilter = (FloatingActionButton) findViewById(R.id.trafficLayerFilter);
        trafficLayerFilter.setOnClickListener(this);

        roadStatusFilter = (FloatingActionButton) findViewById(R.id.roadStatusFilter);
        roadStatusFilter.setOnClickListener(this);

        ticketsFilter = (FloatingActionButton) findViewById(R.id.ticketsFilter);
        ticketsFilter.setOnClickListener(this);

        drivingModeFilter = (FloatingActionButton) findViewById(R.id.drivingModeFilter);
        drivingModeFilter.setOnClickListener(this);

        setActionButtonIconsAndLabels();
    }

    /**
     * Copies saved filter choices into the static flags of TicketsMapFragment. A key that was
     * never saved leaves the flag at its current value.
     */
    private void initMapFilterSavedPreferences() {
        settings = getSharedPreferences("LIMA_PREFS", Context.MODE_PRIVATE);

        // A key only overrides the current static value when it has been saved before.
        if (settings.contains("map_filter_show_tickets")) {
            TicketsMapFragment.SHOW_TICKETS = settings.getBoolean("map_filter_show_tickets", true);
        }

        if (settings.contains("map_filter_show_accidents")) {
            TicketsMapFragment.SHOW_ACCIDENT_TICKETS = settings.getBoolean("map_filter_show_accidents", true);
        }

        if (settings.contains("map_filter_show_traffic")) {
            TicketsMapFragment.ENABLE_TRAFFIC_LAYER = settings.getBoolean("map_filter_show_traffic", true);
        }

        // In the public tickets view the saved road status is ignored.
        if (!SHOW_PUBLIC_TICKETS) {
            if (settings.contains("map_filter_show_road_status")) {
                TicketsMapFragment.SHOW_ROAD_STATUS_MAP = settings.getBoolean("map_filter_show_road_status", true);
            }
        }

        if (settings.contains("map_filter_driving_mode")) {
            int active_driving_mode = settings.getInt("map_filter_driving_mode", 0);

            if (active_driving_mode == 1) {
                TicketsMapFragment.ACTIVE_DRIVING_MODE = Constants.DRIVING_MODE.TRUCK;
            } else {
                TicketsMapFragment.ACTIVE_DRIVING_MODE = Constants.DRIVING_MODE.CAR;
            }
        }
    }

    /**
     * Every result, whatever its request or result code, restarts the ticket path through
     * submitSignalButtonOnClick with the ticket index.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        submitSignalButtonOnClick(SUBMIT_TICKET_BUTTON_INDEX);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.submitSignal:
                // The submit and location buttons stay hidden while the sheet is open. onDismiss
                // or shrinkMap brings them back.
                hideActionButtons();

                if (Singleton.getInstance().getCurrentTicket() != null) {
                    showCancelTicketSubmitBtn();
                }

                setTheme(R.style.ActionSheetStyleIOS7);

                // isEmergencyEnabled returns a Boolean that can be null, so it is checked before
                // unboxing. Both branches offer the same two options; without emergency the first
                // one is just not highlighted.
                if (Singleton.getInstance().isEmergencyEnabled() != null && Singleton.getInstance().isEmergencyEnabled()) {
                    ActionSheet.createBuilder(this, getSupportFragmentManager())
                            .setCancelButtonTitle(getString(R.string.cancel))
                            .setOtherButtonTitles(getString(R.string.ambulance_accident_title), getString(R.string.action_sheet_ticket))
                            .setCancelableOnTouchOutside(true).setListener(this)
                            .show();
                } else {
                    ActionSheet.createBuilder(this, getSupportFragmentManager())
                            .setCancelButtonTitle(getString(R.string.cancel))
                            .setOtherButtonTitles(getString(R.string.ambulance_accident_title), getString(R.string.action_sheet_ticket))
                            .setCancelableOnTouchOutside(true).setListener(this).setFirstButtonHighlighted(false)
                            .show();
                }
            break;

            // Cancels the whole draft and hides the close button itself.
            case R.id.submitTicketCloseBtn:
                cancelTicketSubmitProcess();
                view.setVisibility(View.INVISIBLE);
            break;

            case R.id.mapOverlay:
                if (mapFilter.isExpanded()) {
                    mapFilter.collapse();
                }
            break;

            // Each filter button only flips a static flag and refreshes the icons. The map
            // changes, and the choice is saved, when the menu collapses.
            case R.id.trafficLayerFilter:
                TicketsMapFragment.ENABLE_TRAFFIC_LAYER = !TicketsMapFragment.ENABLE_TRAFFIC_LAYER;
                setActionButtonIconsAndLabels();
            break;

            case R.id.accidentTicketsFilter:
                TicketsMapFragment.SHOW_ACCIDENT_TICKETS = !TicketsMapFragment.SHOW_ACCIDENT_TICKETS;
                setActionButtonIconsAndLabels();
            break;

            case R.id.ticketsFilter:
                TicketsMapFragment.SHOW_TICKETS = !TicketsMapFragment.SHOW_TICKETS;
                setActionButtonIconsAndLabels();
            break;

            case R.id.roadStatusFilter:
                TicketsMapFragment.SHOW_ROAD_STATUS_MAP = !TicketsMapFragment.SHOW_ROAD_STATUS_MAP;
                setActionButtonIconsAndLabels();
                break;

            // Driving mode alternates between CAR and TRUCK on each tap.
            case R.id.drivingModeFilter:

                if (TicketsMapFragment.ACTIVE_DRIVING_MODE == Constants.DRIVING_MODE.CAR) {
                    TicketsMapFragment.ACTIVE_DRIVING_MODE = Constants.DRIVING_MODE.TRUCK;
                } else {
                    TicketsMapFragment.ACTIVE_DRIVING_MODE = Constants.DRIVING_MODE.CAR;
                }

                setActionButtonIconsAndLabels();

            break;
        }
    }

    @Override
    protected void onDestroy() {
        // Clearing the triggers means an automatic submission not yet started before the activity
        // is paused or destroyed is dropped.
        triggerSubmitTicket = false;
        triggerAmbulanceAccident = false;
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        triggerSubmitTicket = false;
        triggerAmbulanceAccident = false;
        super.onPause();
    }

    /**
     * The map fragment's location button is hidden with the submit button, which assumes
     * ticketsMapFragment is set.
     */
    public void hideActionButtons() {
        submitSignalBtn.setVisibility(View.INVISIBLE);
        ImageView myLocationButton = ticketsMapFragment.getMyLocationButton();
        myLocationButton.setVisibility(View.INVISIBLE);
    }

    /**
     * Both buttons reappear after double_short_anim_time, and not at once.
     */
    public void showActionButtons() {
        new Handler().postDelayed(new Runnable() {
            public void run() {
                submitSignalBtn.setVisibility(View.VISIBLE);
                ImageView myLocationButton = ticketsMapFragment.getMyLocationButton();
                myLocationButton.setVisibility(View.VISIBLE);
            }
        }, double_short_anim_time);
    }

    /**
     * Needs a network connection and a map position with a location. Without a location it shows a
     * toast and lets the map fragment set up marker placement. Index SUBMIT_TICKET_BUTTON_INDEX
     * opens the ticket form. Any other index opens the accident form when emergency is enabled,
     * and SettingsActivity otherwise.
     */
    private void submitSignalButtonOnClick(int button_clicked) {
        boolean isNetworkAvailable = Utils.isNetworkAvailable(this);

        if (isNetworkAvailable) {
            if (!submitSignalButtonFirstClick) {
                submitSignalButtonFirstClick = true;
            } else {
                goBackToSubmitHelpActivity = false;
            }


            final MapPosition mapPosition = Singleton.getInstance().getMapPosition();

            if (mapPosition != null && mapPosition.getLocation() != null) {
                LatLng location = mapPosition.getLocation();

                if (location != null) {
                    // The draft ticket lives in Singleton and is shared with the forms. An
                    // existing draft only has its coordinates moved to the current position.
                    if (Singleton.getInstance().getCurrentTicket() == null) {
                        Ticket ticket = new Ticket(location.latitude, location.longitude);
                        Singleton.getInstance().setCurrentTicket(ticket);
                    } else {
                        Ticket ticket = Singleton.getInstance().getCurrentTicket();
                        ticket.setPoint_lat(location.latitude);
                        ticket.setPoint_lng(location.longitude);
                    }

                    // The forms are found by tag so an existing one is shown again instead of
                    // being added a second time.
                    ReportAccidentFragment reportAccidentFragment = (ReportAccidentFragment) fragmentManager.findFragmentByTag("submit_accident_fragment");
                    SubmitTicketFragment submitTicketFragment = (SubmitTicketFragment) fragmentManager.findFragmentByTag("submit_ticket_fragment_transaction");
                    ReviewTicketFragment reviewTicketFragment = (ReviewTicketFragment) fragmentManager.findFragmentByTag("review_ticket_fragment");

                    FragmentTransaction transaction = fragmentManager.beginTransaction();

                    // The ticket path removes any accident form. A new ticket form is added to the
                    // back stack under the same name as its tag, so a back press pops it.
                    if (button_clicked == SUBMIT_TICKET_BUTTON_INDEX) {
                        if (reportAccidentFragment != null) {
                            transaction.remove(reportAccidentFragment);
                        }

                        if (submitTicketFragment == null) {
                            submitTicketFragment = new SubmitTicketFragment();

                            transaction.addToBackStack("submit_ticket_fragment_transaction");
                            transaction.replace(
                                    R.id.submitTicketContainer,
                                    submitTicketFragment,
                                    "submit_ticket_fragment_transaction"
                            );
                        } else {
                            transaction.show(submitTicketFragment);
                        }

                        transaction.setCustomAnimations(R.anim.slide_up, R.anim.slide_down);
                        transaction.commit();

                        // The map is resized only after the ticket container has a measured
                        // height.
                        shrinkMap(R.id.submitTicketContainer);
                    } else {
                        // The accident path removes the ticket and review forms before showing the
                        // accident form in formContainer.
                        if (Singleton.getInstance().isEmergencyEnabled() != null && Singleton.getInstance().isEmergencyEnabled()) {
                            if (submitTicketFragment != null) {
                                transaction.remove(submitTicketFragment);
                            }

                            if (reviewTicketFragment != null) {
                                transaction.remove(reviewTicketFragment);
                            }

                            if (reportAccidentFragment == null) {
                                reportAccidentFragment = new ReportAccidentFragment();

                                transaction.addToBackStack("submit_accident_fragment");
                                transaction.replace(R.id.formContainer, reportAccidentFragment, "submit_accident_fragment");
                            } else {
                                transaction.show(reportAccidentFragment);
                            }

                            transaction.setCustomAnimations(R.anim.slide_up, R.anim.slide_down);
                            transaction.commit();

                            shrinkMap(R.id.formContainer);
                        } else {
                            Intent intent = new Intent(this, SettingsActivity.class);
                            startActivity(intent);
                        }
                    }
                }
            } else {
                Toast.makeText(this, getString(R.string.select_ticket_position), Toast.LENGTH_SHORT).show();
                ticketsMapFragment.setUpMarkerPositionAndListener();
            }
        } else {
            Utils.toastNetworkRequired(this);
        }
    }

    /**
     * Waits through layout passes until container_id has a non-zero height, then removes the
     * listener. Below Jelly Bean only the older method name removeGlobalOnLayoutListener exists.
     * The map gets the screen height minus the form height, so 1920 − 700 gives a map 1220 high.
     * After the delay the submit button sits the form height plus half a margin above the bottom.
     */
    private void shrinkMap(final int container_id) {
        formContainer = (RelativeLayout) findViewById(R.id.formContainer);
        ViewTreeObserver vto = formContainer.getViewTreeObserver();

        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                final int height = findViewById(container_id).getMeasuredHeight();

                if (height != 0) {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                        formContainer.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    } else {
                        formContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }

                    final int map_height = Singleton.getInstance().getScreenHeight() - height;

                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            // Only the view of the "map_fragment" fragment is null-checked, not
                            // the fragment itself.
                            SupportMapFragment mapFragment = (SupportMapFragment) fragmentManager.findFragmentByTag("map_fragment");

                            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                                    FrameLayout.LayoutParams.MATCH_PARENT,
                                    map_height
                            );

                            if (mapFragment.getView() != null) {
                                mapFragment.getView().setLayoutParams(layoutParams);
                            }

                            ticketsMapFragment.animateToCurrentMarker();

                            int margin_bottom = height + (int) res.getDimension(R.dimen.activity_vertical_margin_half);
                            positionSubmitSignalBtn(margin_bottom);
                            ticketsMapFragment.positionLocationButton();
                        }
                    }, double_short_anim_time);

                    // Clearing the map and arming marker placement happen at once, before the
                    // delayed resize.
                    ticketsMapFragment.clearMap();
                    ticketsMapFragment.setUpMarkerPositionAndListener();

                    showActionButtons();
                }
            }
        });
    }

    /**
     * The button is hidden while its bottom margin changes and then shown again.
     */
    public void positionSubmitSignalBtn(int margin_bottom) {
        submitSignalBtn.setVisibility(View.INVISIBLE);

        RelativeLayout.LayoutParams layoutParamsBtn = (RelativeLayout.LayoutParams) submitSignalBtn.getLayoutParams();
        layoutParamsBtn.bottomMargin = margin_bottom;

        submitSignalBtn.setLayoutParams(layoutParamsBtn);
        submitSignalBtn.setVisibility(View.VISIBLE);
    }

    /**
     * A fragment_height of 0, as used by cancelTicketSubmitProcess, gives the map the full screen
     * height. With a 1920 screen and a 600 form, the map is 1320 high and the button margin is 600
     * plus half a margin. Nothing happens when "map_fragment" is not found.
     */
    public void resizeMap(int fragment_height) {
        int map_height = Singleton.getInstance().getScreenHeight() - fragment_height;

        SupportMapFragment mapFragment = (SupportMapFragment) fragmentManager.findFragmentByTag("map_fragment");

        if (mapFragment != null) {
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    map_height
            );

            View mapView = mapFragment.getView();

            if (mapView != null) {
                mapView.setLayoutParams(layoutParams);

                int margin_bottom = (int) res.getDimension(R.dimen.activity_vertical_margin_half) + fragment_height;
                positionSubmitSignalBtn(margin_bottom);
            }

            if (ticketsMapFragment != null) {
                ticketsMapFragment.setUpMarkerPositionAndListener();
                ticketsMapFragment.animateToCurrentMarker();
            }
        }
    }

    @Override
    public void onBackStackChanged() {
    }

    /**
     * Only a cancel is handled here, since an option choice goes to onOtherButtonClick. With a
     * draft it abandons the draft; without one it just brings the buttons back.
     */
    @Override
    public void onDismiss(ActionSheet actionSheet, boolean isCancel) {
        if (isCancel) {
            if (Singleton.getInstance().getCurrentTicket() != null) {
                cancelTicketSubmitProcess();
            } else {
                showActionButtons();
            }
        }
    }

    /**
     * Drops the draft and the triggers. While a map fragment exists, it queues one pop per back
     * stack entry and restores full map height after the platform long animation time. It then
     * hides the keyboard if a focused view has a window token, and puts the filter and navigation
     * buttons back.
     */
    public void cancelTicketSubmitProcess() {
        Singleton.getInstance().setCurrentTicket(null);

        triggerSubmitTicket = false;
        triggerAmbulanceAccident = false;

        if (ticketsMapFragment != null) {
            int back_count = fragmentManager.getBackStackEntryCount();

            for (int i = 0; i < back_count; i++) {
                fragmentManager.popBackStack();
            }

            ticketsMapFragment.unregisterClickListener();
            // The fragment's onResume is called directly here, not through the lifecycle.
            ticketsMapFragment.onResume();

            new Handler().postDelayed(new Runnable() {
                public void run() {
                    resizeMap(0);
                }
            }, res.getInteger(android.R.integer.config_longAnimTime));
        }

        InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        if (inputManager != null && getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null) {
            inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }

        hideCancelTicketSubmitBtn();
    }

    /**
     * startNavigation is shown together with mapFilter because both are bound in onStart, so a set
     * mapFilter implies a set startNavigation.
     */
    public void hideCancelTicketSubmitBtn() {
        if (submitTicketCloseBtn != null) {
            submitTicketCloseBtn.setVisibility(View.GONE);
        }

        if (mapFilter != null) {
            mapFilter.setVisibility(View.VISIBLE);
            startNavigation.setVisibility(View.VISIBLE);
        }
    }

    /**
     * While a form is open, the close button replaces the filter menu and the navigation button.
     */
    public void showCancelTicketSubmitBtn() {
        if (submitTicketCloseBtn != null) {
            submitTicketCloseBtn.setVisibility(View.VISIBLE);
        }

        if (mapFilter != null) {
            mapFilter.setVisibility(View.GONE);
            startNavigation.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * The index follows the setOtherButtonTitles order: 0 is the ambulance accident and 1 is the
     * ticket.
     */
    @Override
    public void onOtherButtonClick(ActionSheet actionSheet, int index) {
        submitSignalButtonOnClick(index);
    }

    // TODO combine showOverlay && hideOverlay
    public void showOverlay() {
        RelativeLayout mapOverlay = (RelativeLayout) findViewById(R.id.mapOverlay);
        mapOverlay.setVisibility(View.VISIBLE);
    }

    public void hideOverlay() {
        RelativeLayout mapOverlay = (RelativeLayout) findViewById(R.id.mapOverlay);
        mapOverlay.setVisibility(View.INVISIBLE);
    }

    public void setActionButtonIconsAndLabels() {

        if (TicketsMapFragment.SHOW_ACCIDENT_TICKETS) {
            accidentTicketsFilter.setIcon(R.drawable.filter_accidents_on);
            accidentTicketsFilter.setTitle(getString(R.string.filter_accidents_enabled));
        } else {
            accidentTicketsFilter.setIcon(R.drawable.filter_accidents_off);
            accidentTicketsFilter.setTitle(getString(R.string.filter_accidents_disabled));
        }

        if (TicketsMapFragment.ENABLE_TRAFFIC_LAYER) {
            trafficLayerFilter.setIcon(R.drawable.filter_traffic_on);
            trafficLayerFilter.setTitle(getString(R.string.filter_traffic_enabled));
        } else {
            trafficLayerFilter.setIcon(R.drawable.filter_traffic_off);
            trafficLayerFilter.setTitle(getString(R.string.filter_traffic_disabled));
        }

        if (TicketsMapFragment.SHOW_ROAD_STATUS_MAP) {
            roadStatusFilter.setIcon(R.drawable.filter_road_status_on);
            roadStatusFilter.setTitle(getString(R.string.filter_road_status_enabled));
        } else {
            roadStatusFilter.setIcon(R.drawable.filter_road_status_off);
            roadStatusFilter.setTitle(getString(R.string.filter_road_status_disabled));
        }

        if (TicketsMapFragment.ACTIVE_DRIVING_MODE == Constants.DRIVING_MODE.CAR) {
            drivingModeFilter.setIcon(R.drawable.filter_driving_mode_b);
            drivingModeFilter.setTitle(getString(R.string.filter_driving_mode_car));
        } else {
            drivingModeFilter.setIcon(R.drawable.filter_driving_mode_c);
            drivingModeFilter.setTitle(getString(R.string.filter_driving_mode_truck));
        }

        if (TicketsMapFragment.SHOW_TICKETS) {
            ticketsFilter.setIcon(R.drawable.filter_tickets_on);
            ticketsFilter.setTitle(getString(R.string.filter_tickets_enabled));
        } else {
            ticketsFilter.setIcon(R.drawable.filter_tickets_off);
            ticketsFilter.setTitle(getString(R.string.filter_tickets_disabled));
        }
    }

    /**
     * Stops the next back press from unwinding every form and closing the activity.
     */
    public void doNotGoBackToSubmitHelp() {
        goBackToSubmitHelpActivity = false;
    }

    /**
     * Pending triggers run only once Singleton has a map position, because
     * submitSignalButtonOnClick needs its location.
     */
    public void onMapLoadedCallback() {
        if (Singleton.getInstance().getMapPosition() != null) {
            handleButtonTriggers();
        }
    }

    /**
     * When both extras were present, the accident path (index 0) is taken first.
     */
    private void handleButtonTriggers() {
        if (triggerAmbulanceAccident) {
            submitSignalButtonOnClick(0);
        } else if (triggerSubmitTicket) {
            submitSignalButtonOnClick(SUBMIT_TICKET_BUTTON_INDEX);
        }
    }

    /**
     * Same check as onMapLoadedCallback, so whichever callback first finds a map position starts
     * the pending submission.
     */
    public void onFirstLocationChangeCallback() {
        if (Singleton.getInstance().getMapPosition() != null) {
            handleButtonTriggers();
        }
    }
}
