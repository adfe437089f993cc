/*
 * Shows the ticket chosen earlier, read from the shared Singleton, in a four-page pager with a
 * matching tab bar: info, comments, photos and settings. Tabs and pages stay in step both ways:
 * picking a tab moves the pager, and a page change selects the tab, sets the toolbar title, logs a
 * screen view and hides the keyboard. The comments page also hides the tab bar and the plus menu
 * item. The plus item opens a rating sheet on the info page or an image-source sheet on the photos
 * page, and onOtherButtonClick acts on the current page and button index. Ratings and uploaded
 * photos go through ApiCall and wait for its JSON result, then update the shared Ticket. Gallery
 * and camera picks return through onActivityResult as request codes 2001 and 2002.
 */
package bg.api.lima.activities;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import bg.api.lima.MyApplication;
import bg.api.lima.R;
import bg.api.lima.classes.Singleton;
import bg.api.lima.classes.Ticket;
import bg.api.lima.custom_views.CustomViewPager;
import bg.api.lima.fragments.ActionSheet;
import bg.api.lima.fragments.TicketCommentsFragment;
import bg.api.lima.fragments.TicketInfoFragment;
import bg.api.lima.fragments.TicketPhotosFragment;
import bg.api.lima.fragments.TicketSettingsFragment;
import bg.api.lima.materialtabs.MaterialTab;
import bg.api.lima.materialtabs.MaterialTabHost;
import bg.api.lima.materialtabs.MaterialTabListener;
import bg.api.lima.tasks.ApiCall;
import bg.api.lima.utils.Constants;
import bg.api.lima.utils.UserUtils;
import bg.api.lima.utils.Utils;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.json.JSONException;
import org.json.JSONObject;

public class TicketActivity extends ActionBarActivity implements MaterialTabListener, View.OnClickListener, ActionSheet.ActionSheetListener
{
    /**
     * The ticket id is appended to this path, e.g. id 42 gives
     * "/up/tickets/add-rating/ticket_id/42".
     */
    private static final String ADD_RATING_API_PATH = "/up/tickets/add-rating/ticket_id/";
    private static final String UPLOAD_TICKET_PHOTO_API_PATH = "/up/tickets/upload/ticket_id/";

    /**
     * These positions are keys into TABS and indices into TAB_ICONS and TABS_FRAGMENTS, so all
     * three must keep this order.
     */
    private static final int INFO_TAB_POSITION = 0;
    private static final int COMMENTS_TAB_POSITION = 1;
    private static final int PHOTOS_TAB_POSITION = 2;
    private static final int SETTINGS_TAB_POSITION = 3;

    /**
     * Returned by the adapter's getCount and must equal the length of TAB_ICONS and
     * TABS_FRAGMENTS, or getItem and getIcon go out of bounds.
     */
    private final int TABS_COUNT = 4;
    private final int[] TAB_ICONS = {
            R.drawable.tab_info,
            R.drawable.tab_comments,
            R.drawable.tab_photos,
            R.drawable.tab_settings};

    /**
     * The fragments are created once per activity instance and getItem returns these same objects,
     * so other methods here can cast them and call into them directly.
     */
    private final Fragment[] TABS_FRAGMENTS ={
            new TicketInfoFragment(),
            new TicketCommentsFragment(),
            new TicketPhotosFragment(),
            new TicketSettingsFragment()};

    /**
     * Tab titles keyed by position, filled in onCreate because getString needs the activity's
     * resources.
     */
    private HashMap<Integer, String> TABS = new HashMap<Integer, String>();


    private Tracker mTracker;
    private Ticket ticket;
    private Resources res;
    /**
     * Stays null until onCreateOptionsMenu runs, which is why the page listener checks it before
     * changing visibility.
     */
    private MenuItem actionPlus;

    private Drawable navDrawable;
    private ActionBar actionBar;
    private TextView toolbarTitle;
    private TextView backIndicatorText;

    private MaterialTabHost tabHost;
    private CustomViewPager pager;
    private ViewPagerAdapter pagerAdapter;
    /**
     * The pager's own layout params object, kept so the page listener can change its bottom margin
     * in place.
     */
    private RelativeLayout.LayoutParams pagerParams;
    private InputMethodManager inputManager;
    private Menu menu;


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        MyApplication application = (MyApplication) getApplication();
        mTracker = application.getDefaultTracker();
        MyApplication.updateLanguage(this);

        setContentView(R.layout.ticket_view_layout);

        inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        UserUtils.checkUser(this);

        ticket = Singleton.getInstance().getSelectedTicket();
        // With no selected ticket the activity starts Home and finishes.
        if(ticket == null)
        {
            Intent intent = new Intent(this, Home.class);
            startActivity(intent);
            finish();
        }

        // Filled before the tab loop and the page listener, both of which read titles from this
        // map.
        TABS.put(INFO_TAB_POSITION, getString(R.string.tab_info));
        TABS.put(COMMENTS_TAB_POSITION, getString(R.string.tab_comments));
        TABS.put(PHOTOS_TAB_POSITION, getString(R.string.tab_photos));
        TABS.put(SETTINGS_TAB_POSITION, getString(R.string.tab_settings));

        res = getResources();

        tabHost = (MaterialTabHost) findViewById(R.id.tabHost);
        tabHost.setIconColor(getResources().getColor(R.color.tabs_icons_color));
        tabHost.setTextColor(getResources().getColor(R.color.tabs_icons_color));

        tabHost.setPrimaryColor(getResources().getColor(R.color.tabs_primary_color));
        tabHost.setAccentColor(getResources().getColor(R.color.tabs_accent_color));

        setUpNavigation();

        pager = (CustomViewPager) findViewById(R.id.pager);
        pagerAdapter = new ViewPagerAdapter(getSupportFragmentManager());


        // Swiping starts enabled; disablePagerSwipe can turn it off and enablePagerSwipe turns it
        // back on.
        pager.setSwipeable(true);
        pager.setAdapter(pagerAdapter);



        pagerParams = (RelativeLayout.LayoutParams)pager.getLayoutParams();

        pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener()
        {
            @Override
            public void onPageSelected(final int position)
            {
                // The empty-string prefix makes the screen name a String even if no title is
                // stored for the position.
                mTracker.setScreenName("" + TABS.get(position));
                mTracker.send(new HitBuilders.ScreenViewBuilder().build());

                // Calls onResume directly on the stored fragment instance so the page refreshes
                // each time it is selected.
                pagerAdapter.getItem(position).onResume();

                tabHost.setSelectedNavigationItem(position);
                toolbarTitle.setText(TABS.get(position));

                //Change the layout params of the pager
                if(position == COMMENTS_TAB_POSITION)
                {
                    tabHost.setVisibility(View.GONE);
                    pagerParams.bottomMargin = 0;

                    if(actionPlus != null)
                    {
                        actionPlus.setVisible(false);
                    }
                }
                else
                {
                    tabHost.setVisibility(View.VISIBLE);
                    pagerParams.bottomMargin = (int) res.getDimension(R.dimen.tab_bar_height);

                    if(actionPlus != null)
                    {
                        actionPlus.setVisible(true);
                    }
                }

                //force hide the keyboard on swipe to another tab while typing in a fragment in another tab.
                //This is mostly when a comment is being typed and switching tabs while the keyboard is still showing.
                if(getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null)
                {
                    inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }
            }
        });

        // Adds one tab per page in position order, each with the icon and title for its index and
        // this activity as its listener.
        for (int i = 0; i < pagerAdapter.getCount(); i++)
        {
            MaterialTab newTab = tabHost.newTab();
            newTab.setIconAndText(getIcon(i), getTitle(i)).setTabListener(this);
            tabHost.addTab(newTab);
        }

    }


    private void setUpNavigation()
    {
        navDrawable = getResources().getDrawable(R.drawable.ic_action_previous_item);
        navDrawable.setColorFilter(getResources().getColor(R.color.toolbar_back_arrow_color), PorterDuff.Mode.MULTIPLY);

        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        LayoutInflater inflator = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent and added to the toolbar, so the back label and title come
        // from this custom view.
        View v = inflator.inflate(R.layout.toolbar_custom_view, null);

        TextView backText = (TextView) v.findViewById(R.id.backIndicator);
        backText.setCompoundDrawablesWithIntrinsicBounds(navDrawable, null, null, null);

        toolbar.addView(v);
        setSupportActionBar(toolbar);

        actionBar = getSupportActionBar();
        // Home, title and up are disabled so only the custom view's back label and title show.
        actionBar.setHomeButtonEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(false);

        backIndicatorText = (TextView) findViewById(R.id.backIndicator);
        backIndicatorText.setText(getString(R.string.back));
        backIndicatorText.setOnClickListener(this);

        toolbarTitle = (TextView) findViewById(R.id.toolbarTitle);
        // Placeholder title; onPageSelected replaces it with the selected tab's name.
        toolbarTitle.setText(getString(R.string.submit_help_activity_title));
    }


    @Override
    protected void onResume()
    {
        super.onResume();

        mTracker.setScreenName("Ticket");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }


    @Override
    public void onTabSelected(MaterialTab tab)
    {
        // Moving the pager fires onPageSelected, which selects the tab again, updates the title
        // and sets the tab bar's visibility.
        pager.setCurrentItem(tab.getPosition());
        // Selecting a tab always restores swiping, even if disablePagerSwipe was called earlier.
        enablePagerSwipe();

        // Rebuilds the options menu so onCreateOptionsMenu runs again and actionPlus points at the
        // new item.
        invalidateOptionsMenu();
    }


    @Override
    public void onTabReselected(MaterialTab tab){}


    @Override
    public void onTabUnselected(MaterialTab tab)
    {
        invalidateOptionsMenu();
    }


    @Override
    public void onClick(View view)
    {
        switch (view.getId())
        {
            case R.id.backIndicator:
                backButtonClick();
                break;

            default:
                break;
        }
    }


    @Override
    protected void onStop()
    {
        super.onStop();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }


    /**
     * Back first returns to the info page and leaves the activity only from there: on the photos
     * page one press shows info, and a second press closes the screen. Swiping is turned back on
     * in both cases.
     */
    public void backButtonClick()
    {
        enablePagerSwipe();
        if(pager.getCurrentItem() != INFO_TAB_POSITION)
        {
            pager.setCurrentItem(INFO_TAB_POSITION);
        }
        else
        {
            super.onBackPressed();
        }
    }


    @Override
    public void onDismiss(ActionSheet actionSheet, boolean isCancel){}


    @Override
    public void onOtherButtonClick(ActionSheet actionSheet, int index)
    {
        // Both action sheets use this activity as listener, so the current page tells which sheet
        // was answered.
        switch (pager.getCurrentItem())
        {
            case INFO_TAB_POSITION:
                // Rating sheet buttons: index 0 approves and sends +1, index 1 disapproves and
                // sends -1.
                if(index == 0)
                {
                    rateTicket(1);
                }
                else if(index == 1)
                {
                    rateTicket(-1);
                }
                break;

            case PHOTOS_TAB_POSITION:

                // Checked before opening a picker, because the chosen image is uploaded as soon as
                // it comes back.
                if(Utils.isNetworkAvailable(this))
                {
                    if(index == 0)
                    {
                        Intent intent = new Intent();
                        intent.setType("image/*");
                        intent.setAction(Intent.ACTION_GET_CONTENT);
                        // Request code 2001 marks a gallery pick in onActivityResult.
                        startActivityForResult(Intent.createChooser(intent, getString(R.string.select_image_from_gallery)), 2001);
                    }
                    else if(index == 1)
                    {
                        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        // If no output file can be made, nothing is launched and the tap has no
                        // effect.
                        File file = Utils.getOutputMediaFile();
                        if(file != null)
                        {
                            Uri fileUri = Uri.fromFile(file);
                            Bundle values = new Bundle();
                            // The URI is kept in the Singleton because the 2002 branch reads the
                            // image back from that file, not from the result intent.
                            Singleton.getInstance().setCameraFileUri(fileUri);
                            values.putParcelable(MediaStore.EXTRA_OUTPUT, fileUri);
                            intent.putExtras(values);
                            startActivityForResult(intent, 2002);
                        }
                    }
                }
                else
                {
                    Utils.toastNetworkRequired(this);
                }
                break;
            default:
                break;
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        super.onActivityResult(requestCode, resultCode, intent);

        //RESULT IS PICTURE
        if (requestCode == 2001 && resultCode == RESULT_OK)
        {
            // A gallery result with no intent carries no image URI, so the user gets the
            // upload-error toast.
            if (null == intent)
            {
                Toast.makeText(this, getString(R.string.image_upload_error), Toast.LENGTH_SHORT).show();
                return;
            }

            try
            {
                InputStream stream = getContentResolver().openInputStream(intent.getData());
                Bitmap bmp = BitmapFactory.decodeStream(stream);
                // The stream is closed once decoded; the scaled bitmap is stored on the ticket,
                // where uploadPhoto reads it.
                stream.close();
                ticket.setPhoto(Utils.scaleBitmap(bmp));

                //upload photo to api
                uploadPhoto();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }

        //RESULT IS PICTURE
        if (requestCode == 2002 && resultCode == RESULT_OK)
        {
            try
            {
                // Reads the file the camera wrote to, using the URI saved before the camera was
                // launched.
                Uri imageUri = Singleton.getInstance().getCameraFileUri();
                // Any failure while reading or scaling the camera file is caught here. The gallery
                // branch catches only IOException.
                Bitmap photo = MediaStore.Images.Media.getBitmap(getContentResolver(), imageUri);
                ticket.setPhoto(Utils.scaleBitmap(photo));

                //upload photo to api
                uploadPhoto();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sends a +1 or -1 rating for the current ticket and, on success, stores the server's new
     * counts and refreshes the info and comments fragments. Without network it only shows the
     * network-required toast.
     */
    public void rateTicket(int rating)
    {
        final boolean isNetworkAvailable = Utils.isNetworkAvailable(this);
        if(isNetworkAvailable)
        {
            // ApiCall gets three maps: the base API under api_url, the path with the ticket id
            // under url, and the request values in urlParams.
            Map<String, String> params = new HashMap<String, String>();
            params.put("api_url", Constants.LIMA_ORION_API);

            Map<String, String> url = new HashMap<String, String>();
            url.put("url", "" + ADD_RATING_API_PATH + ticket.getId());

            Map<String, String> urlParams = new HashMap<String, String>();
            // The rating goes as text, e.g. -1 becomes "-1".
            urlParams.put("value", "" + rating);
            urlParams.put("user_token", Singleton.getInstance().getUser().getAuth_token());

            try
            {
                ApiCall apiCall = new ApiCall();
                // get() waits for the call's result before going on, so the code below sees a
                // finished response.
                JSONObject resultJSON = apiCall.execute(url, urlParams, params).get();

                if(resultJSON != null)
                {
                    JSONObject response = resultJSON.getJSONObject("response");
                    // getJSONObject throws JSONException if either key is missing; it is caught
                    // below and nothing else happens.
                    JSONObject errors = resultJSON.getJSONObject("errors");

                    // Any server errors are toasted first; only an empty errors object counts as
                    // success.
                    Utils.toastJSONErrors(this, errors);

                    if(errors.length() == 0)
                    {
                        Toast.makeText(this, getString(R.string.ticket_rate_success), Toast.LENGTH_SHORT).show();

                        // The counts come from the server response and replace the ticket's
                        // values; they are not computed locally.
                        ticket.setRating_positive(response.getInt("rating_positive"));
                        ticket.setRating_negative(response.getInt("rating_negative"));

                        // getItem returns the stored fragment instances, so these calls refresh
                        // the fragments the pager shows.
                        TicketInfoFragment ticketInfoFragment = (TicketInfoFragment)pagerAdapter.getItem(INFO_TAB_POSITION);
                        if(ticketInfoFragment != null)
                        {
                            ticketInfoFragment.updateTicketRating();
                        }

                        TicketCommentsFragment ticketCommentsFragment = (TicketCommentsFragment)pagerAdapter.getItem(COMMENTS_TAB_POSITION);
                        if(ticketCommentsFragment != null)
                        {
                            ticketCommentsFragment.updateTicketRating();
                        }
                    }
                }
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
            }
            catch (ExecutionException e)
            {
                e.printStackTrace();
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }

        }
        else
        {
            Utils.toastNetworkRequired(this);
        }
    }

    private Drawable getIcon(int position)
    {
        // Looks up the icon resource for the position in TAB_ICONS, e.g. position 2 gives
        // tab_photos.
        return res.getDrawable(TAB_ICONS[position]);
    }

    private String getTitle(int position)
    {
        return TABS.get(position);
    }

    /**
     * Serves the fixed TABS_FRAGMENTS instances by position instead of creating new fragments.
     */
    private class ViewPagerAdapter extends FragmentStatePagerAdapter
    {

        public ViewPagerAdapter(FragmentManager fm)
        {
            super(fm);
        }

        @Override
        public Fragment getItem(int num)
        {
            return TABS_FRAGMENTS[num];
        }

        @Override
        public int getCount()
        {
            return TABS_COUNT;
        }

        @Override
        public CharSequence getPageTitle(int position)
        {
            return "tab " + position;
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_ticket, menu);
        // Kept so the page listener can show or hide the plus item without looking it up again.
        this.menu = menu;
        this.actionPlus = menu.findItem(R.id.action_plus);
        return super.onCreateOptionsMenu(menu);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle item selection
        int id = item.getItemId();

        switch (id)
        {
            case android.R.id.home:
                backButtonClick();
                break;

            case R.id.action_plus:
                // The plus item acts only on the info and photos pages; on the others it does
                // nothing here.
                switch (pager.getCurrentItem())
                {
                    case INFO_TAB_POSITION:
                        triggerRateTicketActionSheet();
                        break;

                    case PHOTOS_TAB_POSITION:
                        triggerImageSelectActionSheet();
                        break;
                }
                break;
        }

        // Every item is also passed on to the superclass after any handling above.
        return super.onOptionsItemSelected(item);
    }


    public void triggerRateTicketActionSheet()
    {
        setTheme(R.style.ActionSheetStyleIOS7);
        ActionSheet.createBuilder(this, getSupportFragmentManager())
                .setCancelButtonTitle(getString(R.string.cancel))
                .setOtherButtonTitles(getString(R.string.approve_ticket), getString(R.string.disapprove_ticket))
                .setFirstButtonHighlighted(false).setCancelableOnTouchOutside(true).setListener(this).show();

        // Called only when the info page is current, so the fragment at the current position is
        // the TicketInfoFragment.
        TicketInfoFragment ticketInfoFragment = (TicketInfoFragment)pagerAdapter.getItem(pager.getCurrentItem());
        ticketInfoFragment.invalidateRatingView();
    }

    public void triggerImageSelectActionSheet()
    {
        setTheme(R.style.ActionSheetStyleIOS7);
        ActionSheet.createBuilder(this, getSupportFragmentManager())
                .setCancelButtonTitle(getString(R.string.cancel))
                .setOtherButtonTitles(getString(R.string.select_image_from_gallery), getString(R.string.take_image_with_camera))
                .setFirstButtonHighlighted(false).setCancelableOnTouchOutside(true).setListener(this).show();
    }

    public Ticket getTicket()
    {
        return this.ticket;
    }


    /**
     * Uploads the ticket's stored photo, base64-encoded, and on success adds the returned URL to
     * the ticket's photo list. It does nothing if no photo is set.
     */
    private void uploadPhoto()
    {
        if(ticket.getPhoto() != null)
        {
            Map<String, String> params = new HashMap<String, String>();
            params.put("api_url", Constants.LIMA_ORION_API);

            Map<String, String> url = new HashMap<String, String>();
            url.put("url", "" + UPLOAD_TICKET_PHOTO_API_PATH + ticket.getId());

            Map<String, String> urlParams = new HashMap<String, String>();
            urlParams.put("photo", Utils.encodeTobase64(ticket.getPhoto()));
            urlParams.put("user_token", Singleton.getInstance().getUser().getAuth_token());

            try
            {
                ApiCall apiCall = new ApiCall();
                JSONObject resultJSON = apiCall.execute(url, urlParams, params).get();

                if(resultJSON != null)
                {
                    JSONObject response = resultJSON.getJSONObject("response");
                    JSONObject errors = resultJSON.getJSONObject("errors");

                    Utils.toastJSONErrors(this, errors);

                    if(errors.length() == 0)
                    {
                        // The server's URL for the stored photo becomes the new list entry.
                        String newPhotoURL = response.getString("url");
                        ArrayList<String> tempPhotos = ticket.getTicketPhotos().getPhotos();
                        // The new URL is appended at the end; the Photos tab keeps its
                        // DEFAULT_PHOTO marker at index 0.
                        tempPhotos.add(newPhotoURL);
                        ticket.getTicketPhotos().setPhotos(tempPhotos);
                        // Milliseconds are divided by 1000 and cast to int, so the timestamp is in
                        // whole seconds.
                        ticket.getTicketPhotos().setMostRecentTimestamp((int)(System.currentTimeMillis() / 1000));
                    }
                }
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
            }
            catch (ExecutionException e)
            {
                e.printStackTrace();
            }    catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
    }


    /**
     * Turns off page swiping; enablePagerSwipe, a tab selection or backButtonClick turns it back
     * on.
     */
    public void disablePagerSwipe()
    {
        pager.setSwipeable(false);
    }

    public void enablePagerSwipe()
    {
        pager.setSwipeable(true);
    }
}
