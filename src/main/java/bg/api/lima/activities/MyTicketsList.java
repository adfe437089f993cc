/*
 * Shows the tickets already held in the Singleton as a list, and lets the user open one in
 * TicketActivity or switch to the Tickets map screen. onCreate sets up the toolbar, then the
 * adapter, then fills it; filling must come last because it needs the adapter that initViews
 * creates. Tapping a ticket stores it as the Singleton's selected ticket before starting
 * TicketActivity, so that screen gets it from there and not from the intent. A loading overlay is
 * shown on that tap and hidden again in onResume when the user comes back.
 */
package bg.api.lima.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.DataSetObserver;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.http.HttpResponseCache;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import bg.api.lima.MyApplication;
import bg.api.lima.R;
import bg.api.lima.adapters.MyTicketsAdapter;
import bg.api.lima.classes.Singleton;
import bg.api.lima.classes.Ticket;
import bg.api.lima.utils.UserUtils;
import bg.api.lima.utils.Utils;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;

public class MyTicketsList extends ActionBarActivity implements View.OnClickListener {
    private Tracker mTracker;
    private HttpResponseCache httpResponseCache;
    private MyTicketsAdapter myTicketsAdapter;
    private ArrayList<Ticket> myTickets;
    private ActionBar actionBar;
    private TextView backIndicatorText;
    private TextView viewTicketsOnMap;
    private Drawable navDrawable;
    private ListView myTicketsListView;
    private final String GET_TICKETS_LIST_API_PATH = "/up/tickets/get-my";
    private Resources resources;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyApplication application = (MyApplication) getApplication();
        mTracker = application.getDefaultTracker();
        MyApplication.updateLanguage(this);
        setContentView(R.layout.my_tickets_list_activity);
        UserUtils.checkUser(this);
        Utils.enableCache(httpResponseCache, getCacheDir());
        // resources is assigned before setUpNavigation and initViews because both read it;
        // assigning it later would leave it null there.
        resources = getResources();
        setUpNavigation();
        initViews();
        getMyTickets();
    }

    @Override
    protected void onStop() {
        // getInstalled returns null when no response cache is installed, so the flush is skipped
        // then; otherwise flushing writes pending cache entries to storage before the activity may
        // be killed.
        HttpResponseCache cache = HttpResponseCache.getInstalled();
        if (cache != null){
            cache.flush();
        }
        super.onStop();
    }

    private void initViews(){
        myTicketsListView = (ListView) findViewById(R.id.ticketsListView);
        final Activity activity = this;
        myTicketsAdapter = new MyTicketsAdapter(getApplicationContext(), R.layout.my_ticket_single_ticket, resources);
        myTicketsListView.setAdapter(myTicketsAdapter);
        // ALWAYS_SCROLL makes the list jump to its last row whenever the data changes, so newly
        // added tickets come into view.
        myTicketsListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
        myTicketsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // The overlay stays visible until this activity's onResume hides it after
                // returning from the ticket screen.
                showLoading();
                Ticket ticket = myTicketsAdapter.getItem(position);
                // The ticket travels through the Singleton, not as an intent extra; the intent
                // below carries no data.
                Singleton.getInstance().setSelectedTicket(ticket);
                Intent intent = new Intent(activity, TicketActivity.class);
                startActivity(intent);
            }
        });
    }

    /**
     * Copies the Singleton's ticket list into the adapter: it clears the adapter, adds each ticket
     * in list order, then notifies once. A null or empty list leaves the adapter empty. For a list
     * of three tickets the adapter ends with three rows, the last at position 2.
     */
    private void addMyTickets(){
        ArrayList<Ticket> myTickets = Singleton.getInstance().getMyTickets();
        myTicketsAdapter.clear();
        myTicketsAdapter.notifyDataSetChanged();
        if(myTickets != null && myTickets.size() > 0) {
            for (int i = 0; i < myTickets.size(); i++) {
                Ticket currentTicket = myTickets.get(i);
                myTicketsAdapter.add(currentTicket);
            }
        }
        myTicketsAdapter.notifyDataSetChanged();
        // Registered after the fill, so it does not fire for it; on later adapter changes it
        // selects the last row, count minus one (for 3 rows, position 2).
        myTicketsAdapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                myTicketsListView.setSelection(myTicketsAdapter.getCount() - 1);
            }
        });

    }

    /**
     * Builds a custom toolbar view: a tinted back arrow with the back text, and a right button
     * labelled map; both send clicks to onClick. The action bar's own title and home button are
     * turned off so only the custom view shows.
     */
    private void setUpNavigation(){
        navDrawable = getResources().getDrawable(R.drawable.ic_action_previous_item);
        // MULTIPLY blends the arrow icon with the toolbar arrow colour to tint it.
        navDrawable.setColorFilter(getResources().getColor(R.color.toolbar_back_arrow_color), PorterDuff.Mode.MULTIPLY);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        LayoutInflater mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = mInflater.inflate(R.layout.toolbar_custom_view, null);

        backIndicatorText = (TextView) v.findViewById(R.id.backIndicator);
        backIndicatorText.setCompoundDrawablesWithIntrinsicBounds(navDrawable, null, null, null);

        TextView toolbarRightBtn = (TextView)v.findViewById(R.id.toolbarButtonRight);
        toolbarRightBtn.setText(getString(R.string.map));
        toolbarRightBtn.setVisibility(View.VISIBLE);
        toolbarRightBtn.setOnClickListener(this);

        toolbar.addView(v);
        setSupportActionBar(toolbar);
        actionBar = getSupportActionBar();
        actionBar.setHomeButtonEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(false);

        backIndicatorText.setText(R.string.back);
        backIndicatorText.setOnClickListener(this);

        ((TextView) findViewById(R.id.toolbarTitle)).setText(R.string.title_activity_my_tickets);
        findViewById(R.id.toolbarTitle).setPadding(resources.getDimensionPixelSize(R.dimen.activity_horizontal_margin_half), 0, 0, 0);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The screen name sent here is the same one MyCarActivity sends.
        mTracker.setScreenName("MyCar");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        // Hides the overlay that the item tap showed, once the user is back on this screen.
        hideLoading();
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
                // Back uses the normal back behaviour; the map button opens Tickets without
                // extras.
                super.onBackPressed();
                break;
            case R.id.toolbarButtonRight:
                Intent intent = new Intent(this, Tickets.class);
                startActivity(intent);
                break;
        }
    }

    private void showLoading() {
        findViewById(R.id.overlay).setVisibility(View.VISIBLE);
    }

    private void hideLoading() {
        findViewById(R.id.overlay).setVisibility(View.GONE);
    }

    /**
     * Fills the list only when the Singleton holds a ticket list; nothing is requested here, so if
     * it is null the list stays empty.
     */
    private void getMyTickets(){
        if(Singleton.getInstance().getMyTickets() != null){
            addMyTickets();
        }
    }
}
