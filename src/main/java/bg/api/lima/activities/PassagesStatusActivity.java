/*
 * Lists road passages from the Singleton grouped under their first letter, and opens RoadStatusMap
 * for a passage that is closed. onCreate builds the toolbar, creates the adapter, then reads the
 * list and fills the adapter; the ListView receives the adapter only inside setAdapterData, so
 * with no list it has none. Each adapter row is a list of strings: a one-element header holding
 * the letter, or a three-element row holding name, open or closed text, and id. The click handler
 * relies on that layout to tell headers from passages and to recover the id.
 */
package bg.api.lima.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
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
import android.widget.ListView;
import android.widget.TextView;

import bg.api.lima.MyApplication;
import bg.api.lima.R;
import bg.api.lima.adapters.PassagesStatusAdapter;
import bg.api.lima.classes.RoadPassage;
import bg.api.lima.classes.Singleton;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Set;
import java.util.TreeMap;

public class PassagesStatusActivity extends ActionBarActivity implements View.OnClickListener {
    private ListView passagesStatusListView;
    private PassagesStatusAdapter passagesStatusAdapter;
    private Tracker mTracker;
    private Drawable navDrawable;
    private ActionBar actionBar;
    private TextView backIndicatorText;
    private ArrayList<RoadPassage> passagesStatusList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyApplication application = (MyApplication) getApplication();
        mTracker = application.getDefaultTracker();
        MyApplication.updateLanguage(this);
        setContentView(R.layout.activity_passages_status);
        setUpNavigation();
        initViews();
        getCurrentPassagesStatus();
    }

    private void showLoading() {
        findViewById(R.id.overlay).setVisibility(View.VISIBLE);
    }

    private void hideLoading(){
        findViewById(R.id.overlay).setVisibility(View.GONE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mTracker.setScreenName("PassagesStatus");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        // Clears the overlay shown before starting the map, when the user returns.
        hideLoading();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    private void getCurrentPassagesStatus(){
        passagesStatusList = Singleton.getInstance().getPassagesStatusList();
        // A null list leaves the ListView with no adapter and no rows.
        if(passagesStatusList != null){
            setAdapterData(passagesStatusList);
        }
    }

    private void initViews(){
        passagesStatusListView = (ListView) findViewById(R.id.passagesStatusListView);
        // The adapter is only created here; it is attached to the ListView after data is added in
        // setAdapterData.
        passagesStatusAdapter = new PassagesStatusAdapter(this);
    }

    private void setUpNavigation(){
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
        // above; before addView this lookup would return null.
        backIndicatorText = (TextView) findViewById(R.id.backIndicator);
        backIndicatorText.setOnClickListener(this);
        backIndicatorText.setText(getString(R.string.back));

        TextView toolbarNavTitle = (TextView) findViewById(R.id.toolbarTitle);
        toolbarNavTitle.setText(getString(R.string.title_activity_passages_status));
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

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.backIndicator:
                super.onBackPressed();
                finish();
                break;
        }
        // Runs for every clicked view, after the switch: a view whose id equals the id of a closed
        // passage opens the map for that passage, stopping at the first match.
        if(passagesStatusList != null && passagesStatusList.size() > 0){
            for (RoadPassage passage : passagesStatusList) {
                if(passage.getId() == view.getId() && passage.is_closed()){
                    showLoading();
                    Intent intent = new Intent(this, RoadStatusMap.class);
                    intent.putExtra("object_id", passage.getId());
                    startActivity(intent);
                    return;
                }
            }
        }
    }

    /**
     * Turns the grouped map into adapter rows. Example: names Beta, Alpha, Apex give keys A then B
     * in TreeMap order, so the rows are header A, Alpha, Apex, header B, Beta, each passage row
     * holding name, status text and id as a string.
     */
    private void setAdapterData(ArrayList<RoadPassage> roadPassageArrayList) {
        TreeMap<Character, ArrayList<RoadPassage>> roadStatusMap = parsePassagesStatusArrayList(roadPassageArrayList);
        final String closed = getString(R.string.passage_closed);
        final String open = getString(R.string.passage_opened);
        Set<Character> chars = roadStatusMap.keySet();
        for(Character letter : chars){
            ArrayList<RoadPassage> currentLetterPassages = roadStatusMap.get(letter);
            ArrayList<String> item = new ArrayList<>();
            item.add(letter.toString());
            passagesStatusAdapter.addSectionHeaderItem(item);
            for (RoadPassage status : currentLetterPassages) {
                // A new list for each row, so rows never share one list object.
                item = new ArrayList<>();
                item.add(status.getName()); // [0]
                item.add(status.is_closed() ? closed : open); // [1]
                item.add(status.getId() + ""); // [2]
                passagesStatusAdapter.addItem(item);
            }
        }

        passagesStatusListView.setAdapter(passagesStatusAdapter);
        final Activity activity = this;
        passagesStatusListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                ArrayList<String> passage = passagesStatusAdapter.getItem(position);
                // Size 3 excludes the one-element letter headers; the status text is compared with
                // the closed string, so only closed passages open the map, with the id parsed back
                // from text to int.
                if(passage.size() == 3 && passage.get(1).equals(getString(R.string.passage_closed))){
                    showLoading();
                    Intent intent = new Intent(activity, RoadStatusMap.class);
                    intent.putExtra("object_id", Integer.parseInt(passage.get(2)));
                    startActivity(intent);
                }
            }
        });
        hideLoading();
    }

    /**
     * Groups passages by the first character of their name, skipping null or empty names, then
     * sorts each group by RoadPassage's own ordering. Grouping uses the exact char, so 'a' and 'A'
     * become separate keys, and the TreeMap keeps keys ascending by char value, putting 'A' before
     * 'a'.
     */
    private TreeMap<Character, ArrayList<RoadPassage>> parsePassagesStatusArrayList(ArrayList<RoadPassage> roadPassageArrayList) {
        TreeMap<Character, ArrayList<RoadPassage>> parsedData = new TreeMap<>();
        String title;
        for(RoadPassage status : roadPassageArrayList){
            title = status.getName();
            if(title != null && !TextUtils.isEmpty(title)) {
                // The first passage for a character creates its list; later ones are appended to
                // that list.
                if (!parsedData.keySet().contains(title.charAt(0))) {
                    ArrayList<RoadPassage> tempRoadStatus = new ArrayList<>();
                    tempRoadStatus.add(status);
                    parsedData.put(title.charAt(0), tempRoadStatus);
                } else {
                    parsedData.get(title.charAt(0)).add(status);
                }
            }
        }
        Collection<ArrayList<RoadPassage>> values = parsedData.values();
        for(ArrayList<RoadPassage> roadStatuses : values){
            Collections.sort(roadStatuses);
        }
        return parsedData;
    }
}
