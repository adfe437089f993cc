/*
 * Shows the road statuses held in the Singleton in a searchable list, opens RoadStatusMap for a
 * tapped road, and offers a filter action sheet leading to a from-to screen or the map. onCreate
 * only builds the toolbar and views; the adapter is rebuilt from the Singleton on every onResume,
 * and the search listeners are attached there too. Query text goes through performSearch into the
 * adapter's filter, with empty text turned into null. Choices in the action sheet come back
 * through the ActionSheetListener methods.
 */
package bg.api.lima.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import bg.api.lima.MyApplication;
import bg.api.lima.R;
import bg.api.lima.adapters.MyRoadsStatusAdapter;
import bg.api.lima.classes.RoadStatus;
import bg.api.lima.classes.Singleton;
import bg.api.lima.fragments.ActionSheet;
import bg.api.lima.utils.Utils;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;

public class RoadStatusActivity extends ActionBarActivity implements View.OnClickListener, ActionSheet.ActionSheetListener {
    private ListView roadsStatusListView;
    private MyRoadsStatusAdapter myRoadsStatusAdapter;
    private ArrayList<RoadStatus> roadStatusList;
    private Tracker mTracker;
    private ActionBar actionBar;
    private Drawable navDrawable;
    private TextView backIndicatorText;
    private SearchView searchView;
    private EditText searchBar;
    private Resources res;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyApplication application = (MyApplication) getApplication();
        mTracker = application.getDefaultTracker();
        MyApplication.updateLanguage(this);
        setContentView(R.layout.activity_road_status);
        // res must be set before setUpNavigation, which reads the title string through it.
        res = getResources();
        setUpNavigation();
        initViews();
    }


    @Override
    protected void onResume() {
        super.onResume();
        MyApplication.updateLanguage(this);
        mTracker.setScreenName("RoadStatus");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        // A new adapter is built from the Singleton's current list on each resume, replacing the
        // one from the previous resume.
        setAdapter();
        searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // When the search field loses focus with no text, the filter is cleared by passing
                // null.
                if (!hasFocus && TextUtils.isEmpty(searchBar.getText())) {
                    myRoadsStatusAdapter.getFilter().filter(null);
                }
            }
        });
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                performSearch(s);
                // Returning false on both callbacks lets the SearchView also carry out its default
                // action.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                performSearch(s);
                return false;
            }
        });
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                // false keeps the SearchView's default close behaviour of clearing the text and
                // dismissing the field.
                return false;
            }
        });
    }

    private void initViews() {
        roadsStatusListView = (ListView) findViewById(R.id.roadStatusListView);
        final Activity self = this;
        roadsStatusListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // A null item starts nothing; otherwise the road's id goes to the map as
                // object_id.
                RoadStatus roadStatus = myRoadsStatusAdapter.getItem(position);
                if(roadStatus != null){
                    Intent intent = new Intent(self, RoadStatusMap.class);
                    intent.putExtra("object_id", roadStatus.getId());
                    startActivity(intent);
                }
            }
        });

        searchView = (SearchView) findViewById(R.id.searchBox);
        searchView.setQueryHint(getString(R.string.search));
        Drawable searchIcon = res.getDrawable(R.drawable.ic_search);
        Drawable searchCloseIcon = res.getDrawable(R.drawable.ic_search_close);
        // search_button and search_close_btn are the SearchView's internal views, looked up here
        // so their icons can be replaced.
        ImageView collapsedSearchIcon = (ImageView) searchView.findViewById(R.id.search_button);
        ImageView collapsedCloseSearchIcon = (ImageView) searchView.findViewById(R.id.search_close_btn);

        collapsedSearchIcon.setImageDrawable(searchIcon);
        collapsedCloseSearchIcon.setImageDrawable(searchCloseIcon);

        searchBar = (EditText) searchView.findViewById(R.id.search_src_text);
        searchBar.setTextColor(res.getColor(R.color.my_profile_gray_font_color));
        searchBar.setCompoundDrawablesWithIntrinsicBounds(searchIcon, null, null, null);
        // The cast to int drops any fractional pixel from the dimension.
        searchBar.setCompoundDrawablePadding((int) res.getDimension(R.dimen.activity_horizontal_margin_half));
    }

    /**
     * Empty text becomes null before filtering, so an empty query and a cleared field reach the
     * filter the same way; while no adapter exists nothing is filtered.
     */
    private void performSearch(String s) {
        if(TextUtils.isEmpty(s)){
            s = null;
        }
        if(myRoadsStatusAdapter != null){
            myRoadsStatusAdapter.getFilter().filter(s);
        }
    }

    @Override
    public void onDismiss(ActionSheet actionSheet, boolean isCancel) {

    }

    @Override
    public void onOtherButtonClick(ActionSheet actionSheet, int index) {
        // The index follows the button order set in triggerActionSheet: 0 is between locations, 1
        // is show on map. Option 0 needs a network connection and only shows a toast without one;
        // option 1 opens the map with no object_id extra.
        switch (index) {
            case 0:
                if (Utils.isNetworkAvailable(this)) {
                    Intent intent = new Intent(this, RoadStatusFromToActivity.class);
                    startActivity(intent);
                } else {
                    Utils.toastNetworkRequired(this);
                }
                break;
            case 1:
                Intent intent2 = new Intent(RoadStatusActivity.this, RoadStatusMap.class);
                startActivity(intent2);
                break;
        }
    }
    private void setAdapter() {
        roadStatusList = Singleton.getInstance().getRoadsStatusList();
        Resources resources = getResources();
        myRoadsStatusAdapter = new MyRoadsStatusAdapter(getApplicationContext(), R.layout.activity_road_status_single_status, resources, roadStatusList);
        roadsStatusListView.setAdapter(myRoadsStatusAdapter);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void setUpNavigation() {
        navDrawable = getResources().getDrawable(R.drawable.ic_action_previous_item);
        navDrawable.setColorFilter(getResources().getColor(R.color.toolbar_back_arrow_color), PorterDuff.Mode.MULTIPLY);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        LayoutInflater mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = mInflater.inflate(R.layout.toolbar_custom_view, null);

        TextView backIndicator = (TextView) v.findViewById(R.id.backIndicator);
        backIndicator.setCompoundDrawablesWithIntrinsicBounds(navDrawable, null, null, null);

        toolbar.addView(v);

        setSupportActionBar(toolbar);
        actionBar = getSupportActionBar();
        actionBar.setHomeButtonEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(false);

        // Found through the activity only because the inflated view was added to the toolbar
        // above.
        backIndicatorText = (TextView) findViewById(R.id.backIndicator);
        backIndicatorText.setOnClickListener(this);
        backIndicatorText.setText(getString(R.string.back));

        TextView toolbarNavTitle = (TextView) findViewById(R.id.toolbarTitle);
        toolbarNavTitle.setText(res.getString(R.string.title_activity_road_status));

        // The right button comes from the inflated view and opens the action sheet through
        // onClick.
        TextView filterButton = (TextView) v.findViewById(R.id.toolbarButtonRight);
        filterButton.setText(getString(R.string.filter));
        filterButton.setVisibility(View.VISIBLE);
        filterButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.backIndicator:
                // finish follows the back call, so this activity is closed either way.
                super.onBackPressed();
                finish();
                break;
            case R.id.toolbarButtonRight:
                triggerActionSheet();
                break;
        }
    }

    private void triggerActionSheet() {
        // The theme is switched before the builder runs, so the sheet is created while this style
        // is the activity theme; touching outside it cancels it.
        setTheme(R.style.ActionSheetStyleIOS7);
        ActionSheet.createBuilder(this, getSupportFragmentManager())
                .setCancelButtonTitle(getString(R.string.cancel))
                .setOtherButtonTitles(getString(R.string.between_locations),
                        getString(R.string.show_on_map_action_button))
                .setFirstButtonHighlighted(false)
                .setCancelableOnTouchOutside(true)
                .setListener(this)
                .show();
    }
}
