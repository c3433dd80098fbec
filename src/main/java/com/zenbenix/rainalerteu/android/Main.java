package com.zenbenix.rainalerteu.android;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.zenbenix.rainalerteu.android.fragment.AboutFragment;
import com.zenbenix.rainalerteu.android.fragment.AlertSettingsFragment;
import com.zenbenix.rainalerteu.android.fragment.MapsFragment;
import com.zenbenix.rainalerteu.android.service.FollowMeService;

import java.util.Arrays;
import java.util.List;

public class Main extends ActionBarActivity implements
        NavigationDrawerFragment.NavigationDrawerCallbacks {

    /**
     * Frequently used fragments are kept here.
     * Fragments which are created by the user
     * on the fly, aren't included.
     */
    private static List<String> FRAGMENT_TAG_LIST = Arrays.asList(
            new String[]{"0", "1", "2", "3", "4", "5", "6", "7"});

    /**
     * Fragment managing the behaviors, interactions and presentation of the navigation drawer.
     */
    private NavigationDrawerFragment mNavigationDrawerFragment;

    /**
     * Used to store the last screen title. For use in {@link #restoreActionBar()}.
     */
    private CharSequence mTitle;
    private AdView adView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before any fragment is created, so the alert extras are already in GlobalState
        // when fragments read them.
        AddAlertDataToContext();
        setContentView(R.layout.activity_main);

        mNavigationDrawerFragment = (NavigationDrawerFragment)
                getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        mTitle = getTitle();

        // Set up the drawer.
        mNavigationDrawerFragment.setUp(
                R.id.navigation_drawer,
                (DrawerLayout) findViewById(R.id.drawer_layout));

        determineScreenSize();



        // Create and setup the AdMob view
        initAd();

        // Start the follow-me alert service
        startFollowMeService();

    }

    /**
     * Starts up the follow me service
     */
    private void startFollowMeService() {
        Intent intent = new Intent(this, FollowMeService.class);
        startService(intent);
    }

    private void determineScreenSize() {
        // Determine screen size
        final View container = findViewById(R.id.container);
        ViewTreeObserver vto = container.getViewTreeObserver();
        vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {

                // The listener stays registered until the container reports a non-zero width. It
                // then stores the size once and removes itself.
                if ((GlobalState.WIDTH == 0 || GlobalState.HEIGHT == 0) && container.getMeasuredWidth() != 0) {

                    GlobalState.HEIGHT = container.getMeasuredHeight();
                    GlobalState.WIDTH = container.getMeasuredWidth();

                    ViewTreeObserver obs = container.getViewTreeObserver();
                    if (obs != null && obs.isAlive()) {
                        obs.removeOnPreDrawListener(this);
                    }
                }
                // Returning true lets the current draw go ahead.
                return true;
            }
        });
    }

    @Override
    public void onNavigationDrawerItemSelected(int position) {
        // The drawer position doubles as the fragment tag, so each position maps to one reused
        // fragment instance.
        String tag = "" + position;
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment fragment = fragmentManager.findFragmentByTag(tag);

        if (fragment == null) {
            Log.i(getClass().getName(), "Instantiating new fragment...");
            switch (position) {
                case 0:
                    fragment = Fragment.instantiate(this, MapsFragment.class.getName());
                    break;
                case 1:
                    fragment = Fragment.instantiate(this, AlertSettingsFragment.class.getName());
                    break;
                case 2:
                    fragment = Fragment.instantiate(this, AboutFragment.class.getName());
                    break;
                default:
                    // The section number passed is one-based, which is the form onSectionAttached
                    // switches on.
                    fragment = PlaceholderFragment.newInstance(position + 1);
                    break;
            }
            fragmentManager.beginTransaction().add(R.id.container, fragment, tag)
                    .commit();
        } else {
            Log.i(getClass().getName(), String.format("Fragment of type [%s] found by manager", fragment.getClass().getName()));
            // An existing fragment is only shown again, not re-created, so its state is kept.
            fragmentManager.beginTransaction().show(fragment).commit();
        }
        // Runs after the add or show, so every other tagged fragment ends up hidden.
        hideOtherFragments(fragmentManager, tag);
        // The title follows the section; restoreActionBar shows it when the menu is rebuilt.
        onSectionAttached(position + 1);

        refreshAd();
    }

    private void hideOtherFragments(FragmentManager fragmentManager, String tag) {
        for (Fragment otherFragment : fragmentManager.getFragments()) {
            if (otherFragment != null && FRAGMENT_TAG_LIST.contains(otherFragment.getTag())) {
                if (!tag.equals(otherFragment.getTag())) {
                    fragmentManager.beginTransaction().hide(otherFragment).commit();
                }
            }
        }
    }

    public void onSectionAttached(int number) {
        // Numbers other than 1 to 3 keep the previous title.
        switch (number) {
            case 1:
                mTitle = getString(R.string.title_section1);
                break;
            case 2:
                mTitle = getString(R.string.title_section2);
                break;
            case 3:
                mTitle = getString(R.string.title_section3);
                break;
        }
    }

    public void restoreActionBar() {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setTitle(mTitle);
    }

    /**
     * Creates and adds the Adview
     */
    protected void initAd() {

        // Create the adView
        adView = new AdView(this);
        adView.setAdSize(AdSize.BANNER);
        // Placeholder ad unit id.
        adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");

        // Add the view
        FrameLayout layout = (FrameLayout) findViewById(R.id.adView);
        layout.addView(adView);
    }

    protected void refreshAd() {


        if (getAdView() != null) {
            getAdView().loadAd(new AdRequest.Builder().build());
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (!mNavigationDrawerFragment.isDrawerOpen()) {
            // Only show items in the action bar relevant to this screen
            // if the drawer is not showing. Otherwise, let the drawer
            // decide what to show in the action bar.
            getMenuInflater().inflate(R.menu.main, menu);
            restoreActionBar();
            return true;
        }
        return super.onCreateOptionsMenu(menu);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();
        // The settings item is consumed without any action.
        if (id == R.id.action_settings) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public AdView getAdView() {
        return adView;
    }

    public void setAdView(AdView adView) {
        this.adView = adView;
    }

    @Override
    protected void onResume() {
        super.onResume();
        refreshAd();
    }

    @Override
    protected void onDestroy() {
        // The ad view holds this activity, so its ad work ends with it.
        adView.destroy();
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();

    }

    /**
     * A placeholder fragment containing a simple view.
     */
    public static class PlaceholderFragment extends Fragment {
        /**
         * The fragment argument representing the section number for a fragment.
         */
        private static final String ARG_SECTION_NUMBER = "section_number";

        /**
         * Returns a new instance of this fragment for the given section
         * number.
         */
        public static PlaceholderFragment newInstance(int sectionNumber) {
            PlaceholderFragment fragment = new PlaceholderFragment();
            Bundle args = new Bundle();
            args.putInt(ARG_SECTION_NUMBER, sectionNumber);
            fragment.setArguments(args);
            return fragment;
        }

        public PlaceholderFragment() {
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_main, container, false);
            return rootView;
        }

        @Override
        public void onAttach(Activity activity) {
            // Assumes this fragment is only attached to Main and always has arguments set by
            // newInstance; otherwise it throws.
            super.onAttach(activity);
            ((Main) activity).onSectionAttached(
                    getArguments().getInt(ARG_SECTION_NUMBER));
        }
    }


    /**
     * We check if the activity was spawned by pressing an alert notification
     */
    private void AddAlertDataToContext() {
        // The extras are taken only when they hold the forecast items, as set by an alert
        // notification.
        if (getIntent().getExtras() != null && getIntent().getExtras().getSerializable(Constants.FORECAST_ITEMS) != null) {
            ((GlobalState) getApplication()).setAlertDataBundle(getIntent().getExtras());
            // Extras are removed so that the same alert data is not handled again when the intent
            // is reused.
            getIntent().replaceExtras((Bundle) null);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.i(getClass().getName(), "Configuration changed to " +
                (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE ? "landscape" :
                        newConfig.orientation == Configuration.ORIENTATION_PORTRAIT ? "portrait" : "undefined"));
    }
}
