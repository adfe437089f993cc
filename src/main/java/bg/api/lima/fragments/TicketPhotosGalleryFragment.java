/*
 * Shows a ticket's photos in a swipeable full-screen pager and keeps track of which photo is on
 * screen. onCreateView takes the starting index from the "photo_index" argument, or from
 * "current_photo" when the fragment is recreated. onStart then gets the ticket from the hosting
 * TicketActivity, builds the adapter and moves the pager to that index. setActivePhoto lets
 * callers change the photo at any time, and the index is written back to the saved state.
 */
package bg.api.lima.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import bg.api.lima.R;
import bg.api.lima.activities.TicketActivity;
import bg.api.lima.adapters.FullScreenImageAdapter;
import bg.api.lima.classes.Ticket;

import java.util.ArrayList;

public class TicketPhotosGalleryFragment extends Fragment {
	private ViewGroup fragmentContainer;
	private View rootView;
	private ViewPager vpPager;
	private FullScreenImageAdapter adapter;
	/**
	 * Index of the photo to show. It comes from the arguments, the saved state, the pager on a
	 * restart, or setActivePhoto, and onStart applies it.
	 */
	private int currentPosition;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// The container is kept because onStart looks up the pager in it rather than in rootView.
		fragmentContainer = container;
		rootView = inflater.inflate(R.layout.ticket_photos_gallery_layout, container, false);
		Bundle bundle = getArguments();
		
		// Restore saved parameters
        if (savedInstanceState == null) {
            // Get parameters from activity calling
        	if (bundle != null) {
        		// Defaults to 0 when the argument is absent, and stays 0 when there are no
        		// arguments at all.
        		currentPosition = bundle.getInt("photo_index", 0);
        	}
        } else {
            // Get parameters from savedInstanceState
        	currentPosition = savedInstanceState.getInt("current_photo");
        }
		
		return rootView;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
	    // Saved under the key that onCreateView reads back on recreation.
	    outState.putInt("current_photo", vpPager.getCurrentItem());
	    super.onSaveInstanceState(outState);
	}
		
	@Override
	public void onStart() {
		super.onStart();
		TicketActivity ticketActivity = (TicketActivity) getActivity();
		Ticket ticket = ticketActivity.getTicket();
		
		// A start without recreation keeps the photo the user swiped to.
		if (vpPager != null)
			currentPosition = vpPager.getCurrentItem();
		// The lookup happens in onStart, after the fragment manager has added the inflated view to
		// the container.
		vpPager = (ViewPager) fragmentContainer.findViewById(R.id.galleryPager);
        setAdapterData(ticket);
        // Set after the adapter, so the index refers to the filtered photo list.
        vpPager.setCurrentItem(currentPosition);
		
	}
	
	private void setAdapterData(Ticket ticket) {
		// Requires at least one entry, because get(0) is read without a size check.
		ArrayList<String> ticketPhotos = ticket.getTicketPhotos().getPhotos();
		
		// This removes DEFAULT_PHOTO indicator from gallery
		if (ticketPhotos.get(0).equals("DEFAULT_PHOTO")) {
			ticketPhotos.remove(0);
		}
		adapter = new FullScreenImageAdapter(getActivity(), ticketPhotos);
	    adapter.notifyDataSetChanged();
	    vpPager.setAdapter(adapter);
	}
	
	@Override
    public void onResume() {
        super.onResume();
        // The adapter stays null until the first onStart has run.
        if (adapter != null)
        	adapter.notifyDataSetChanged();
    }
	
	/**
	 * If the pager does not exist yet, the index is only stored and onStart applies it later.
	 */
	public void setActivePhoto(int photo) {
		currentPosition = photo;
		if (vpPager != null)
			vpPager.setCurrentItem(photo);
	}

}
