/*
 * Builds the navigation drawer as a vertical RecyclerView of fixed menu entries and connects it to
 * a DrawerLayout with a toolbar toggle. onCreateView creates the list and its adapter. The host
 * must then call setup to supply the DrawerLayout, the drawer's container view and the toolbar
 * before openDrawer or closeDrawer are used. Taps in the adapter come back through DrawerCallbacks
 * to selectItem, which records the position, closes the drawer, forwards it to the host activity
 * if that activity implements DrawerCallbacks, and marks the row as selected.
 */
package bg.api.lima.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import bg.api.lima.R;
import bg.api.lima.adapters.NavAdapter;
import bg.api.lima.classes.DrawerCallbacks;
import bg.api.lima.classes.NavigationItem;
import bg.api.lima.classes.Singleton;

import java.util.ArrayList;
import java.util.List;

public class NavDrawerFragment extends Fragment implements DrawerCallbacks {
    private RecyclerView mDrawerList;
    private DrawerLayout mDrawerLayout;
    private ActionBarDrawerToggle mActionBarDrawerToggle;
    private View mFragmentContainerView;
    /**
     * Index of the last selected entry. It defaults to 0, and onCreateView re-applies it only when
     * it is non-zero.
     */
    private int mCurrentSelectedPosition;
    private NavAdapter adapter;
    /**
     * Holds the host activity when it implements DrawerCallbacks; otherwise null, and selections
     * are not forwarded.
     */
    private DrawerCallbacks mCallbacks;
    /**
     * Icon restored as the home indicator whenever the drawer closes.
     */
    private Drawable mDrawable;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.drawer_fragment, container, false);

		mDrawerList = (RecyclerView) view.findViewById(R.id.drawerList);

		LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
		layoutManager.setOrientation(LinearLayoutManager.VERTICAL);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
        // Drawer takes 85% of the screen width
        params.width = 85 * Singleton.getInstance().getScreenWidth() / 100;

		mDrawerList.setLayoutManager(layoutManager);
        mDrawerList.setLayoutParams(params);

        // setElevation exists only on API 21 and later.
        if (Build.VERSION.SDK_INT >= 21) {
            mDrawerList.setElevation(30);
        }
        List<NavigationItem> navigationItems = getMenu();
		adapter = new NavAdapter(navigationItems, getActivity(), getActivity().getFragmentManager());
        // Registers this fragment so that taps in the adapter reach selectItem through
        // onNavigationDrawerItemSelected.
        adapter.setNavigationDrawerCallbacks(this);
        mDrawerList.setAdapter(adapter);
        // Restores the selection when the view is recreated. selectItem can safely run here
        // because mDrawerList has just been set.
        if(mCurrentSelectedPosition != 0) {
            selectItem(mCurrentSelectedPosition);
        }

		return view;
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public NavAdapter getAdapter() {
        return adapter;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // If the activity does not implement DrawerCallbacks, the exception is printed and
        // mCallbacks stays null.
        try {
            mCallbacks = (DrawerCallbacks) activity;
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

    /**
     * Must run after the activity exists. fragmentId names the drawer view that openDrawer,
     * closeDrawer and isDrawerOpen act on.
     */
    public void setup(int fragmentId, DrawerLayout drawerLayout, Toolbar toolbar, Drawable drawable) {
        mFragmentContainerView = getActivity().findViewById(fragmentId);
        mDrawerLayout = drawerLayout;
        mDrawerLayout.setStatusBarBackgroundColor(getResources().getColor(R.color.myPrimaryDarkColor));
        mDrawable = drawable;

        mActionBarDrawerToggle = new ActionBarDrawerToggle(getActivity(), mDrawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close) {
            private boolean isSliding = false;
            // These fields are fixed when the toggle is built, so the host must be an
            // ActionBarActivity at setup time.
            private final ActionBarActivity activity = (ActionBarActivity) getActivity();
            private final ActionBar actionBar = activity.getSupportActionBar();

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                // The isAdded checks skip work after the fragment is detached, when getActivity
                // would no longer return the host.
                if (!isAdded()) {
                    return;
                }
                actionBar.setHomeAsUpIndicator(mDrawable);
                actionBar.invalidateOptionsMenu();

                getActivity().invalidateOptionsMenu();
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                if (!isAdded()) {
                    return;
                }

                getActivity().invalidateOptionsMenu();
                actionBar.invalidateOptionsMenu();
            }

            @Override
            public void onDrawerStateChanged(int newState) {
                super.onDrawerStateChanged(newState);
                if (!isAdded()) {
                    return;
                }
            }

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                super.onDrawerSlide(drawerView, slideOffset);
                if (!isAdded()) {
                    return;
                }
                isSliding = slideOffset == 0;
            }
        };
        // syncState is posted to the layout's queue, so it runs after the current pass has
        // restored the drawer's open or closed state.
        mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                mActionBarDrawerToggle.syncState();
            }
        });
        mDrawerLayout.setDrawerListener(mActionBarDrawerToggle);
    }

    public void openDrawer() {
        mDrawerLayout.openDrawer(mFragmentContainerView);
    }

    public void closeDrawer() {
        mDrawerLayout.closeDrawer(mFragmentContainerView);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mCallbacks = null;
    }

    /**
     * Eight entries. An entry's index in this list is the position that selectItem and the
     * activity callback receive.
     */
    public List<NavigationItem> getMenu() {
        List<NavigationItem> navigationItems = new ArrayList<NavigationItem>();
        navigationItems.add(
                new NavigationItem(getString(R.string.nav_item_0),
                        getResources().getDrawable(R.drawable.ic_nav_home)));
        navigationItems.add(new NavigationItem(getString(R.string.nav_item_1),
                getResources().getDrawable(R.drawable.nav_safe_mode)));
        navigationItems.add(new NavigationItem(getString(R.string.nav_item_2),
                getResources().getDrawable(R.drawable.ic_nav_info)));
        navigationItems.add(new NavigationItem(getString(R.string.nav_item_3),
                getResources().getDrawable(R.drawable.ic_nav_map)));
        navigationItems.add(new NavigationItem(getString(R.string.nav_item_5),
                getResources().getDrawable(R.drawable.ic_nav_submit_ticket)));
        navigationItems.add(new NavigationItem(getString(R.string.nav_item_6),
                getResources().getDrawable(R.drawable.ic_nav_my_tickets)));
        navigationItems.add(new NavigationItem(getString(R.string.nav_item_7),
                getResources().getDrawable(R.drawable.ic_nav_my_car)));
        navigationItems.add(new NavigationItem(getString(R.string.nav_item_8),
                getResources().getDrawable(R.drawable.ic_nav_settings)));

        return navigationItems;
    }

    /**
     * Requires onCreateView to have run, because mDrawerList is used without a null check. Closing
     * the drawer and forwarding the position are each skipped when their target is null.
     */
    public void selectItem(int position) {
        mCurrentSelectedPosition = position;
        if (mDrawerLayout != null) {
            mDrawerLayout.closeDrawer(mFragmentContainerView);
        }
        if (mCallbacks != null) {
            mCallbacks.onNavigationDrawerItemSelected(position);
        }
        ((NavAdapter) mDrawerList.getAdapter()).selectPosition(position);
    }

    public boolean isDrawerOpen() {
        // Returns false until setup or setDrawerLayout has provided a layout.
        return mDrawerLayout != null && mDrawerLayout.isDrawerOpen(mFragmentContainerView);
    }

    @Override
    public void onNavigationDrawerItemSelected(int position) {
        selectItem(position);
    }

    public DrawerLayout getDrawerLayout() {
        return mDrawerLayout;
    }

    public RecyclerView getDrawerList() {
        return mDrawerList;
    }

    /**
     * Replaces the layout without rebuilding the toggle. Open and close calls still target the
     * view found in setup.
     */
    public void setDrawerLayout(DrawerLayout mDrawerLayout) {
        this.mDrawerLayout = mDrawerLayout;
    }
}
