/*
 * Shows the route alternatives for a search and opens a tapped route on the map through
 * NavigationActivity. The activity pushes results with setAdapterData, which replaces the list
 * contents and toggles a "no routes" message. The adapter is kept across onStart calls, so pushed
 * data survives a restart.
 */
package bg.api.lima.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import bg.api.lima.R;
import bg.api.lima.activities.NavigationActivity;
import bg.api.lima.adapters.MyRoutesAdapter;
import bg.api.lima.classes.Directions;

import java.util.List;

public class NavResultsFragment extends Fragment {
	private View rootView;
	private ViewGroup fragmentContainer;
	private MyRoutesAdapter myRoutesAdapter;
	private ListView routeList;
	private TextView noPossibleRoutes;

	@Override
	public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		fragmentContainer = container;
		rootView = inflater.inflate(R.layout.nav_results_layout, container, false);

		return rootView;
	}

	@Override
	public void onStart() {
		super.onStart();

		initViews();
	}

	private void initViews() {
		routeList = (ListView) fragmentContainer.findViewById(R.id.routeList);
		noPossibleRoutes = (TextView) fragmentContainer.findViewById(R.id.noPossibleRoutes);

		// Created only once and reused, so results already delivered stay when onStart attaches it
		// to the newly found ListView.
		if (myRoutesAdapter == null) {
			myRoutesAdapter = new MyRoutesAdapter(getActivity().getApplicationContext(), R.layout.navigation_single_route, getActivity().getResources());
		}
		routeList.setAdapter(myRoutesAdapter);

		routeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
				Directions directions = myRoutesAdapter.getItem(i);
				((NavigationActivity)getActivity()).showDirectionsOnMap(directions);
			}
		});
	}

	/**
	 * Must be called after onStart, because it uses noPossibleRoutes and the adapter. Null and
	 * empty lists both show the message and leave the list cleared. The message is set on the
	 * calling thread, while the list is swapped on the UI thread.
	 */
	public void setAdapterData(final List<Directions> directions) {
		if(directions == null || directions.size() == 0) {
			noPossibleRoutes.setVisibility(View.VISIBLE);
		} else {
			noPossibleRoutes.setVisibility(View.GONE);
		}

		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				myRoutesAdapter.clear();
				if (directions != null) {
					myRoutesAdapter.addAll(directions);
				}
				myRoutesAdapter.notifyDataSetChanged();
			}
		});
	}
}
