/*
 * Lists routes requested earlier, taken from the hosting NavigationActivity's cache. Tapping one
 * starts a new directions search with the stored endpoints and texts. The cached list is read in
 * onActivityCreated, and the list views are rebuilt on every onStart from that list.
 */
package bg.api.lima.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import bg.api.lima.R;
import bg.api.lima.activities.NavigationActivity;
import bg.api.lima.adapters.MyRoutesHistoryAdapter;
import bg.api.lima.classes.DirectionsHistory;

import java.util.List;

public class NavHistoryFragment extends Fragment {
	private View rootView;
	private ViewGroup fragmentContainer;
	private MyRoutesHistoryAdapter myRoutesHistoryAdapter;
	private ListView routeList;
	/**
	 * Snapshot of the activity's cache, taken once in onActivityCreated, which always runs before
	 * onStart.
	 */
	private List<DirectionsHistory> directionsHistory;

	@Override
	public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		fragmentContainer = container;
		rootView = inflater.inflate(R.layout.nav_history_layout, container, false);

		return rootView;
	}

	@Override
	public void onStart() {
		super.onStart();

		initViews();
	}

	/**
	 * A new adapter is built on each onStart and filled from the snapshot, so a restart does not
	 * stack duplicate rows. Views are found through the parent container.
	 */
	private void initViews() {
		routeList = (ListView) fragmentContainer.findViewById(R.id.routeList);
		myRoutesHistoryAdapter = new MyRoutesHistoryAdapter(getActivity().getApplicationContext(), R.layout.navigation_single_history_route, getActivity().getResources());
		routeList.setAdapter(myRoutesHistoryAdapter);
		routeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
				// The row is read from the adapter, so the click matches what is displayed.
				DirectionsHistory directionsHistory =  (DirectionsHistory) adapterView.getAdapter().getItem(i);
				((NavigationActivity)getActivity()).startDirectionsServicesFromTo(directionsHistory.getFrom(), directionsHistory.getTo(), directionsHistory.getStartLocationText(), directionsHistory.getDestinationText());
			}
		});
		setAdapterData(directionsHistory);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The cast requires NavigationActivity as the host.
		directionsHistory = ((NavigationActivity)getActivity()).getCachedDirections();
	}

	private void setAdapterData(List<DirectionsHistory> directionsHistory) {
		myRoutesHistoryAdapter.addAll(directionsHistory);
		myRoutesHistoryAdapter.notifyDataSetChanged();
	}
}
