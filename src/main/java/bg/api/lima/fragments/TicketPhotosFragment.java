/*
 * Shows a ticket's photos in a grid, with an add-photo tile first, and opens a gallery fragment
 * for the chosen photo. onStart dedupes the ticket's photo url list in place and puts the
 * DEFAULT_PHOTO marker at index 0, fills the location, latest-photo time and count labels, and
 * binds GridViewAdapter. Tapping tile 0 asks TicketActivity for the image picker; another tile
 * adds or shows the gallery on the activity's back stack and disables pager swipe. The activity's
 * back indicator pops the gallery while it is visible and re-enables swipe, otherwise it hands
 * back navigation to the activity.
 */
package bg.api.lima.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import bg.api.lima.R;
import bg.api.lima.activities.TicketActivity;
import bg.api.lima.activities.Tickets;
import bg.api.lima.classes.Ticket;
import bg.api.lima.custom_views.SquaredImageView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;

import org.ocpsoft.prettytime.PrettyTime;

public class TicketPhotosFragment extends Fragment implements View.OnClickListener {

    /**
     * Same string serves as the add tag, the back stack name and the lookup key after a restore.
     */
    private static final String TICKET_PHOTOS_GALLERY_FRAGMENT_TAG = "TicketPhotosGalleryFragment";
    private View rootView;
    private ViewGroup fragmentContainer;
    private Context context;
    private TextView backIndicatorText;
    private Ticket ticket;
    /**
     * Set in onAttach and read by onClick to choose the back action.
     */
    private Activity myActivity;

    private FragmentManager fragmentManager;
    private TicketPhotosGalleryFragment ticketPhotosGalleryFragment;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        fragmentContainer = container;
        rootView = inflater.inflate(R.layout.ticket_photos_layout, container, false);

        // Opts in to options menu callbacks; onCreateOptionsMenu adds no items.
        setHasOptionsMenu(true);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // The activity's fragment manager, not the child one, so the gallery goes into the
        // activity's galleryFragment container and its back stack.
        fragmentManager = getActivity().getSupportFragmentManager();

        if (savedInstanceState == null) {
            // This instance has no arguments, so the first tap goes to setActivePhoto rather than
            // setArguments.
            ticketPhotosGalleryFragment = new TicketPhotosGalleryFragment();
        } else {
            // reuse the gallery fragment restored by the fragment manager
            ticketPhotosGalleryFragment = (TicketPhotosGalleryFragment) fragmentManager.findFragmentByTag(TICKET_PHOTOS_GALLERY_FRAGMENT_TAG);
        }

        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        ticket = ((TicketActivity)getActivity()).getTicket();

        if (ticket.getTicketPhotos() == null) {
            // A ticket without photos gets an empty list with timestamp 0 so the steps below
            // always have a list.
            ticket.setTicketPhotos(new Ticket.TicketPhotos(new ArrayList<String>(), 0));
        }

        final List<String> urls = ticket.getTicketPhotos().getPhotos();
        // The grid shows each url once, so the count and the gallery read the list without repeats too.
        List<String> distinctUrls = new ArrayList<String>(new LinkedHashSet<String>(urls));
        // Clears and refills the list returned by getPhotos, so later reads of that list see the
        // deduplicated urls.
        urls.clear();
        urls.addAll(distinctUrls);

        // onStart runs on every start, and this check keeps the marker from being inserted twice,
        // e.g. ["a", "b"] becomes ["DEFAULT_PHOTO", "a", "b"] once and stays that way.
        if (urls.size() == 0 || !urls.get(0).equals("DEFAULT_PHOTO")) {
            // placing default photo first in the array for grid view to populate
            urls.add(0, "DEFAULT_PHOTO");
        }

        TextView ticketLocationView = ((TextView) fragmentContainer.findViewById(R.id.ticketLocation));
        ticketLocationView.setText(ticket.getSummary());

        // The date and order labels are filled only when at least one real photo follows the
        // marker.
        if (urls.size() > 1) {
            int timestamp = ticket.getTicketPhotos().getMostRecentTimestamp();

            Locale prettyTimeLocale = new Locale("bg");

            PrettyTime prettyTime = new PrettyTime(prettyTimeLocale);
            // The timestamp is in seconds; multiplying by 1000L makes it long milliseconds without
            // int overflow.
            String mostRecentPhotoTime = prettyTime.format(new Date(timestamp * 1000L));

            ((TextView) fragmentContainer.findViewById(R.id.ticketDate)).setText(mostRecentPhotoTime);
            ((TextView) fragmentContainer.findViewById(R.id.ticketOrder)).setText(getString(R.string.ticket_order));
        }

        String photosCountText = "";
        // The marker tile is not counted: ["DEFAULT_PHOTO", "a", "b"] gives 2 and the plural word;
        // exactly 1 uses the singular.
        int photosCount = urls.size() - 1;

        if (photosCount == 1) {
            photosCountText = new StringBuilder()
                    .append(photosCount)
                    .append(" ")
                    .append(getString(R.string.image_singular)).toString();
        } else {
            photosCountText = new StringBuilder()
                    .append(photosCount)
                    .append(" ")
                    .append(getString(R.string.image_plural)).toString();
        }

        ((TextView) fragmentContainer.findViewById(R.id.ticketPhotosCount)).setText(photosCountText);

        GridView gridview = (GridView) fragmentContainer.findViewById(R.id.ticketPhotos);

        if (getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // Landscape uses 8 columns; portrait keeps the layout's column count.
            gridview.setNumColumns(8);
        }

        gridview.setAdapter(new GridViewAdapter(getActivity(), urls));

        gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // Grid positions are shifted by the marker tile, so position 3 opens photo index
                // 2.
                if (position != 0) {
                    if (ticketPhotosGalleryFragment == null) {
                        ticketPhotosGalleryFragment = new TicketPhotosGalleryFragment();

                        Bundle fragmentArguments = new Bundle();
                        fragmentArguments.putString("fragment_tag", TICKET_PHOTOS_GALLERY_FRAGMENT_TAG);
                        fragmentArguments.putInt("photo_index", position - 1);

                        ticketPhotosGalleryFragment.setArguments(fragmentArguments);
                    } else {
                        ticketPhotosGalleryFragment.setActivePhoto(position - 1);
                    }

                    // A gallery not yet added is added; one already added is shown; both go on the
                    // back stack so popBackStack in onClick undoes them.
                    if (!ticketPhotosGalleryFragment.isAdded()) {
                        fragmentManager.beginTransaction()
                                .add(R.id.galleryFragment, ticketPhotosGalleryFragment, TICKET_PHOTOS_GALLERY_FRAGMENT_TAG)
                                .addToBackStack(TICKET_PHOTOS_GALLERY_FRAGMENT_TAG)
                                .commit();
                    } else {
                        fragmentManager.beginTransaction()
                                .show(ticketPhotosGalleryFragment)
                                .addToBackStack(TICKET_PHOTOS_GALLERY_FRAGMENT_TAG)
                                .commit();
                    }

                    ((TicketActivity)getActivity()).disablePagerSwipe();

                } else {
                    // position 0 is the add photo tile
                    ((TicketActivity) getActivity()).triggerImageSelectActionSheet();
                }
            }
        });

        // The back indicator lives in the activity's layout, so it is looked up through the
        // activity.
        backIndicatorText = (TextView) getActivity().findViewById(R.id.backIndicator);
        backIndicatorText.setText(getString(R.string.back));

        backIndicatorText.setOnClickListener(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        myActivity = activity;
    }

    @Override
    public void onClick(View view) {

        if (view.getId() == R.id.backIndicator && myActivity != null) {
            if (ticketPhotosGalleryFragment != null && ticketPhotosGalleryFragment.isVisible()) {
                // Activities are told apart by simple class name; only TicketActivity gets pager
                // swipe re-enabled.
                if (myActivity.getClass().getSimpleName().equals(TicketActivity.class.getSimpleName()) == true) {
                    ((TicketActivity)myActivity).enablePagerSwipe();
                }
                fragmentManager.popBackStack();
            } else if (myActivity.getClass().getSimpleName().equals(TicketActivity.class.getSimpleName()) == true) {
                ((TicketActivity)myActivity).backButtonClick();
            } else if (myActivity.getClass().getSimpleName().equals(Tickets.class.getSimpleName())) {
                myActivity.onBackPressed();
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Backs the photo grid with its own copy of the urls, so changes to the passed list after
     * construction don't reach it.
     */
    final class GridViewAdapter extends BaseAdapter {

        private final Context context;
        private final List<String> urls = new ArrayList<String>();
        private final String DEFAULT_PHOTO_URL = "DEFAULT_PHOTO";

        public GridViewAdapter(Context context, List<String> urls) {
            this.context = context;
            this.urls.addAll(checkUrls(urls));
        }

        /**
         * Removes duplicated urls, keeping the order of their first occurrence.
         *
         * @param urls
         * @return
         */
        private List<String> checkUrls(List<String> urls) {
            return new ArrayList<>(new LinkedHashSet<>(urls));
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled cell is reused as is; a new one is a square image view that center-crops
            // its picture.
            SquaredImageView view = (SquaredImageView) convertView;
            if (view == null) {
                view = new SquaredImageView(context);
                view.setScaleType(ImageView.ScaleType.CENTER_CROP);
            }

            // the default photo marker loads the bundled camera image, any other url is loaded from the web
            String url = this.getItem(position);
            if (url.equals(DEFAULT_PHOTO_URL)) {
                // Requests are tagged with the adapter's context, so they can be paused or
                // cancelled as a group by that tag.
                Picasso.with(context).load(R.drawable.default_camera_photo)
                        .fit()
                        .tag(context)
                        .into(view);

            } else {
                Picasso.with(context).load(url)
                        .fit()
                        .tag(context)
                        .into(view);
            }

            return view;
        }

        @Override
        public int getCount() {
            return urls.size();
        }

        @Override
        public String getItem(int position) {
            return urls.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are positions, so they shift when the list changes.
            return position;
        }
    }
}
