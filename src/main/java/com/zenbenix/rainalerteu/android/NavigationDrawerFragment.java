/*
 * Shows a list of the app's sections inside a DrawerLayout and reports the position the user taps
 * to the host activity through NavigationDrawerCallbacks. onCreateView builds the list, and setUp
 * must then be called by the activity to link the drawer layout and action bar toggle. setUp also
 * makes the first selection. Each selection is kept in mCurrentSelectedPosition and saved in the
 * instance state, so a recreated fragment reselects the same section.
 */
package com.zenbenix.rainalerteu.android;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.zenbenix.rainalerteu.android.model.MenuListAdapter;

/**
 * The navigation drawer: lists the sections of the app and tells the activity which one the user
 * chose. The action bar's home button opens and closes it.
 */
public class NavigationDrawerFragment extends Fragment {

    /**
     * Bundle key under which the selected position survives recreation of the fragment.
     */
    private static final String STATE_SELECTED_POSITION = "selected_navigation_drawer_position";

    private NavigationDrawerCallbacks mCallbacks;

    private ActionBarDrawerToggle mDrawerToggle;

    private DrawerLayout mDrawerLayout;

    private ListView mDrawerListView;

    private View mFragmentContainerView;

    private int mCurrentSelectedPosition = 0;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement NavigationDrawerCallbacks, or this cast throws
        // ClassCastException when the fragment is attached.
        mCallbacks = (NavigationDrawerCallbacks) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without an options menu the fragment would not receive onOptionsItemSelected, so the
        // home button could not toggle the drawer.
        setHasOptionsMenu(true);
        if (savedInstanceState != null) {
            // Only the position is restored here; it reaches the activity when setUp calls
            // selectItem with it.
            mCurrentSelectedPosition = savedInstanceState.getInt(STATE_SELECTED_POSITION);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated layout's root is the ListView itself, so it is cast directly and returned
        // as the fragment's whole view.
        mDrawerListView = (ListView) inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
        mDrawerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectItem(position);
            }
        });
        // The titles and icons are matched by index, so positions 0 to 2 refer to the same entry
        // in both arrays and are the positions handed to the callbacks.
        mDrawerListView.setAdapter(new MenuListAdapter(getActivity(),
                new String[]{getString(R.string.title_section1), getString(R.string.title_section2),
                        getString(R.string.title_section3)},
                new int[]{R.drawable.icon_menu_map, R.drawable.icon_menu_alert, R.drawable.icon_menu_about}));
        return mDrawerListView;
    }

    public boolean isDrawerOpen() {
        // Returns false until setUp has stored the drawer layout.
        return mDrawerLayout != null && mDrawerLayout.isDrawerOpen(mFragmentContainerView);
    }

    /**
     * Joins this fragment to the drawer layout and the action bar's home button, then shows the
     * selected section (the first one at start).
     *
     * @param fragmentId   the id of this fragment in the activity's layout
     * @param drawerLayout the layout that holds the drawer
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout) {
        // This container view is what the DrawerLayout opens and closes, not the ListView inside
        // it.
        mFragmentContainerView = getActivity().findViewById(fragmentId);
        mDrawerLayout = drawerLayout;

        ActionBar actionBar = ((ActionBarActivity) getActivity()).getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        // Opening or closing the drawer invalidates the options menu, so the activity rebuilds its
        // menu for the new drawer state.
        mDrawerToggle = new ActionBarDrawerToggle(getActivity(), mDrawerLayout,
                R.string.navigation_drawer_open, R.string.navigation_drawer_close) {
            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                getActivity().supportInvalidateOptionsMenu();
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                getActivity().supportInvalidateOptionsMenu();
            }
        };
        mDrawerLayout.addDrawerListener(mDrawerToggle);
        // Makes the toggle's indicator match whether the drawer is open at this moment, such as
        // after recreation.
        mDrawerToggle.syncState();

        // Tells the activity which section to show: 0 on a fresh start, or the restored position
        // after recreation.
        selectItem(mCurrentSelectedPosition);
    }

    /**
     * Records the position, marks the row as checked, closes the drawer, then notifies the
     * activity. It depends on setUp having run, because it uses mDrawerLayout.
     */
    private void selectItem(int position) {
        mCurrentSelectedPosition = position;
        mDrawerListView.setItemChecked(position, true);
        mDrawerLayout.closeDrawer(mFragmentContainerView);
        mCallbacks.onNavigationDrawerItemSelected(position);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_SELECTED_POSITION, mCurrentSelectedPosition);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle gets the first chance, so a home button tap opens or closes the drawer; any
        // other item falls through to the default handling.
        return mDrawerToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }

    /**
     * Callbacks interface that all activities using this fragment must implement.
     */
    public interface NavigationDrawerCallbacks {
        /**
         * Called when an item in the navigation drawer is selected.
         */
        void onNavigationDrawerItemSelected(int position);
    }
}
