/*
 * Process-wide application object that holds state shared by the screens: the measured screen
 * size, cached analytics trackers, the alert data from a notification launch, the alert config
 * list, the GCM manager and the map task. It also serves as a one-shot location listener. Once a
 * `LocationManager` has been handed in, the first location update is stored, the updates are
 * removed and the registered callback runs once. The rest of the class reads last known locations
 * through the system location service.
 */
package com.zenbenix.rainalerteu.android;

import android.app.Application;
import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.zenbenix.rainalerteu.android.gcm.GoogleCloudMessagingManager;
import com.zenbenix.rainalerteu.android.model.AlertConfigItem;
import com.zenbenix.rainalerteu.android.service.FollowMeService;
import com.zenbenix.rainalerteu.android.tasks.MapFragmentTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Application-wide state that is alive as long as the app runs.
 */
public class GlobalState extends Application implements LocationListener {

    /**
     * Placeholder analytics property id, not used by the code.
     */
    private static final String PROPERTY_ID = "UA-XXXXXXXX-X";

    /**
     * `Main` fills these in from the measured container size, but only while one of them is still
     * 0; they stay 0 until the first layout pass.
     */
    public static int WIDTH = 0;
    public static int HEIGHT = 0;
    /**
     * Caches one tracker per `TrackerName` so each tracker is built only once for the app's
     * lifetime.
     */
    private HashMap<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker>();
    private Location location;
    private ICallBackListener callBackListener;

    private LocationManager locationManager;
    private Bundle alertDataBundle;
    private MapFragmentTask mapFragmentTask;

    private GoogleCloudMessagingManager gcmManager;
    private ArrayList<AlertConfigItem> alertConfigItemList;
    private String bestProvider;

    public GlobalState() {
    }

    /**
     * This method is synchronized so two threads cannot both miss the cache and create a second
     * tracker. The first call for an id builds the tracker from the `app_tracker` XML config, and
     * later calls return the cached instance.
     */
    synchronized public Tracker getTracker(TrackerName trackerId) {
        if (!mTrackers.containsKey(trackerId)) {

            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            Tracker t = null;

            if (trackerId == TrackerName.APP_TRACKER) {
                t = analytics.newTracker(R.xml.app_tracker);
            }

            mTrackers.put(trackerId, t);
        }
        return mTrackers.get(trackerId);
    }

    /**
     * Returns the best last known location of the enabled providers
     */
    public Location getLastKnownLocation() {
        // Stays null when no matching provider is enabled or none of them has a cached fix, so
        // callers must handle a null return.
        Location bestResult = null;

        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        getBestProvider(locationManager);

        Criteria locationCriteria = new Criteria();
        locationCriteria.setPowerRequirement(Criteria.POWER_HIGH);
        locationCriteria.setAccuracy(Criteria.ACCURACY_COARSE);

        // Add the criteria to a list of providers enabled on the device
        List<String> enabledProviders = locationManager.getProviders(locationCriteria, true);

        // Check the last known location for each enabled provider
        for (String enabledProvider : enabledProviders) {
            Location location = locationManager.getLastKnownLocation(enabledProvider);
            // A provider with no cached fix returns null and is skipped. The remaining fixes are
            // compared in turn by `FollowMeService.isBetterLocation`, and the winner is kept.
            if (location != null && FollowMeService.isBetterLocation(location, bestResult)) {
                bestResult = location;
            }
        }
        return bestResult;

    }

    /**
     * Asks for an enabled provider with fine accuracy. The result is null if the manager is null
     * or no enabled provider fits the criteria.
     */
    public String getBestProvider(LocationManager locationManager) {
        String bestProvider = null;
        if (locationManager != null) {
            Criteria locationCriteria = new Criteria();
            locationCriteria.setPowerRequirement(Criteria.POWER_HIGH);
            locationCriteria.setAccuracy(Criteria.ACCURACY_FINE);
            bestProvider = locationManager.getBestProvider(locationCriteria, true);
        }
        return bestProvider;

    }

    /**
     * Any failure while getting the tracker or sending the hit is caught and dropped, so analytics
     * problems never reach the calling screen.
     */
    public void trackView(String screenName) {
        try {
            // Get tracker.
            Tracker t = getTracker(TrackerName.APP_TRACKER);
            // Set screen name.
            t.setScreenName(screenName);
            // Send a screen view.
            t.send(new HitBuilders.ScreenViewBuilder().build());
        } catch (Throwable ignored) {
        }
    }

    public void setLocationManager(LocationManager locationManager) {
        this.locationManager = locationManager;
    }

    /**
     * Holds the launch extras `Main` copied from an alert notification intent; null when the app
     * was not opened from one.
     */
    public Bundle getAlertDataBundle() {
        return alertDataBundle;
    }

    public void setAlertDataBundle(Bundle alertDataBundle) {
        this.alertDataBundle = alertDataBundle;
    }

    public MapFragmentTask getMapFragmentTask() {
        return mapFragmentTask;
    }

    public void setMapFragmentTask(MapFragmentTask mapFragmentTask) {
        this.mapFragmentTask = mapFragmentTask;
    }

    public GoogleCloudMessagingManager getGcmManager() {
        return gcmManager;
    }

    public void setGcmManager(GoogleCloudMessagingManager gcmManager) {
        this.gcmManager = gcmManager;
    }

    public ArrayList<AlertConfigItem> getAlertConfigItemList() {
        return alertConfigItemList;
    }

    public void setAlertConfigItemList(ArrayList<AlertConfigItem> alertConfigItemList) {
        this.alertConfigItemList = alertConfigItemList;
    }

    @Override
    public void onLocationChanged(Location location) {
        this.setLocation(location);
        if (locationManager != null) {
            locationManager.removeUpdates(this);

            // Notify the waiting listener once
            if (getCallBackListener() != null) {
                getCallBackListener().onCallBack();
                // Clearing the listener makes the notification one-shot, so a later location
                // update does not call the same listener again.
                this.setCallBackListener(null);
            }
        }
    }

    @Override
    public void onProviderDisabled(String s) {
    }

    @Override
    public void onProviderEnabled(String s) {
    }

    @Override
    public void onStatusChanged(String s, int i, Bundle bundle) {
    }

    public void setBestProvider(String bestProvider) {
        this.bestProvider = bestProvider;
    }

    public Location getLocation() {
        return location;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    public ICallBackListener getCallBackListener() {
        return callBackListener;
    }

    public void setCallBackListener(ICallBackListener callBackListener) {
        this.callBackListener = callBackListener;
    }
}
