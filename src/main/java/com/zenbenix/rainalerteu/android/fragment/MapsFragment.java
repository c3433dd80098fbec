/*
 * Shows a Google map over the area between Constants.SOUTHWEST and NORTHEAST, with rain radar
 * frames on top as ground overlays. onCreateView embeds a SupportMapFragment and waits for
 * onMapReady. onResume and onHiddenChanged start a MapFragmentTask, which reports progress and
 * then calls onMapOverlayLoaded. That method adds one hidden overlay per frame, and showNextFrame
 * cycles through them on the handler. The same handler hides the forecast rows (from the user's
 * location or a pushed alert) after a delay. Map type and brightness come from the shared
 * settings, and the dialogs change them through onRefresh and onBrightnessChanged.
 */
package com.zenbenix.rainalerteu.android.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.maps.GeoPoint;
import com.zenbenix.rainalerteu.android.BrightnessChangedListener;
import com.zenbenix.rainalerteu.android.Constants;
import com.zenbenix.rainalerteu.android.GlobalState;
import com.zenbenix.rainalerteu.android.ICallBackListener;
import com.zenbenix.rainalerteu.android.R;
import com.zenbenix.rainalerteu.android.RefreshCallBackListener;
import com.zenbenix.rainalerteu.android.Util;
import com.zenbenix.rainalerteu.android.model.IMapOverlayListener;
import com.zenbenix.rainalerteu.android.model.MapOverlay;
import com.zenbenix.rainalerteu.android.model.RainForecastItem;
import com.zenbenix.rainalerteu.android.tasks.MapFragmentTask;
import com.zenbenix.rainalerteu.android.tasks.ZoomToLocationTask;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The rain radar map over Europe: the radar frames of MapFragmentTask shown in turn as ground
 * overlays, with the map type and brightness from the settings, and the rain forecast at the
 * user's location or at the place of a rain alert.
 */
public class MapsFragment extends Fragment implements IMapOverlayListener, BrightnessChangedListener,
        RefreshCallBackListener, OnMapReadyCallback {

    /**
     * Zoom level used when centring on a single place, for both the user's location and an alert.
     */
    private static final float ZOOM_LOCATION = 9;

    /**
     * Reads forecast dates given as a 12-digit number: year, month, day, hour, minute.
     */
    private final SimpleDateFormat forecastDateFormat = new SimpleDateFormat("yyyyMMddHHmm", Locale.US);

    /**
     * Created on the thread that builds the fragment, so posted runnables run on that thread and
     * may touch views.
     */
    private final Handler handler = new Handler();

    /**
     * In frame order: index i holds frame i of mapOverlay's image list.
     */
    private final List<GroundOverlay> groundOverlays = new ArrayList<GroundOverlay>();

    private GoogleMap map;

    private MapOverlay mapOverlay;

    private ProgressBar progressBar;

    private LinearLayout forecastView;

    /**
     * Index of the frame that showNextFrame displays next.
     */
    private int currentFrame;

    /**
     * How many times the last frame has been shown since the overlay loaded; it decides when the
     * animation freezes.
     */
    private int cycles;

    private final Runnable animation = new Runnable() {
        @Override
        public void run() {
            showNextFrame();
        }
    };

    private final Runnable hideForecast = new Runnable() {
        @Override
        public void run() {
            forecastView.setVisibility(View.GONE);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Creating the map fragment in code and then calling getMapAsync means map stays null
        // until onMapReady runs.
        View view = inflater.inflate(R.layout.fragment_maps, container, false);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBarRadar);
        forecastView = (LinearLayout) view.findViewById(R.id.forecastItems);

        SupportMapFragment mapFragment = new SupportMapFragment();
        getChildFragmentManager().beginTransaction().replace(R.id.mapHolder, mapFragment).commit();
        mapFragment.getMapAsync(this);
        return view;
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        map.setMapType(getMapType());
        // A padding of 0 fits the bounds exactly to the map view. zoomToAlert comes after this, so
        // an alert's place overrides the Europe-wide view.
        map.moveCamera(CameraUpdateFactory.newLatLngBounds(
                new LatLngBounds(toLatLng(Constants.SOUTHWEST), toLatLng(Constants.NORTHEAST)), 0));
        zoomToAlert();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The screen view is only tracked when the fragment is visible; loading below happens
        // either way.
        if (isVisible()) {
            ((GlobalState) getActivity().getApplication()).trackView(Constants.SCREEN_NAME_GMAPS);
        }
        loadMapOverlay();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            // Showing the fragment again reloads, and loadMapOverlay returns early while the
            // cached overlay has not expired.
            loadMapOverlay();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Passing null removes every pending animation and hide-forecast runnable, so neither
        // touches views after they are gone.
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Starts a new MapFragmentTask, cancelling a running one, unless the overlay on the map is
     * younger than CACHE_TIME_MAPOVERLAY_IN_MINUTES.
     */
    private void loadMapOverlay() {
        if (mapOverlay != null && mapOverlay.getExpiryDateInMillis() > System.currentTimeMillis()) {
            return;
        }
        GlobalState globalState = (GlobalState) getActivity().getApplication();
        // The running task is kept in GlobalState so that a later call, even from a new fragment
        // instance, can cancel it before starting another.
        if (globalState.getMapFragmentTask() != null) {
            globalState.getMapFragmentTask().cancel(true);
        }
        MapFragmentTask task = new MapFragmentTask(this, true);
        globalState.setMapFragmentTask(task);
        task.execute();
    }

    @Override
    public void onMapOverlayLoadingProgressUpdate(final int progress) {
        // MapFragmentTask reports from its worker thread too.
        handler.post(new Runnable() {
            @Override
            public void run() {
                progressBar.setProgress(progress);
                // The bar stays visible below 100 and hides once progress reaches 100.
                progressBar.setVisibility(progress < 100 ? View.VISIBLE : View.GONE);
            }
        });
    }

    /**
     * Puts one hidden ground overlay per frame on the map and starts showing them in turn.
     */
    @Override
    public void onMapOverlayLoaded(MapOverlay overlay) {
        // Stops the old animation loop first; otherwise two loops would post frames against the
        // same list.
        handler.removeCallbacks(animation);
        for (GroundOverlay groundOverlay : groundOverlays) {
            groundOverlay.remove();
        }
        groundOverlays.clear();

        mapOverlay = overlay;
        // The product is done in long. With a cache time of 10 minutes, the overlay expires
        // 600,000 ms after it loaded, and until then loadMapOverlay skips reloading.
        mapOverlay.setExpiryDateInMillis(System.currentTimeMillis() + Constants.CACHE_TIME_MAPOVERLAY_IN_MINUTES * 60 * 1000L);
        // Stored brightness is a percentage: 40 becomes a transparency of 0.4.
        mapOverlay.setBrightness(getBrightness() / 100f);
        for (int i = 0; i < overlay.getImageList().size(); i++) {
            groundOverlays.add(map.addGroundOverlay(overlay.getGroundOverlayOptions(map, i)));
        }
        progressBar.setVisibility(View.GONE);
        currentFrame = 0;
        cycles = 0;
        showNextFrame();
    }

    /**
     * Shows the current frame alone, then schedules the next one: ANIMATION_FRAME_DURATION each,
     * the last frame ANIMATION_LASTFRAME_DURATION. After FREEZE_LAST_FRAME_CYCLES rounds the
     * animation stops on the last frame.
     */
    private void showNextFrame() {
        for (int i = 0; i < groundOverlays.size(); i++) {
            groundOverlays.get(i).setVisible(i == currentFrame);
        }
        mapOverlay.setCurrentImage(currentFrame);

        boolean lastFrame = currentFrame == groundOverlays.size() - 1;
        if (lastFrame) {
            cycles++;
        }
        // A non-animated overlay stays on the frame just shown. Example with 3 frames and
        // FREEZE_LAST_FRAME_CYCLES of 2: frames 0, 1, 2 show (cycles 1), then 0, 1, 2 again
        // (cycles 2), and the map stops on frame 2.
        if (!mapOverlay.isAnimate() || (lastFrame && cycles >= Constants.FREEZE_LAST_FRAME_CYCLES)) {
            return;
        }
        // After the last frame the index wraps to 0, and the wait before that wrap is the longer
        // last-frame duration.
        currentFrame = lastFrame ? 0 : currentFrame + 1;
        handler.postDelayed(animation, lastFrame ? Constants.ANIMATION_LASTFRAME_DURATION : Constants.ANIMATION_FRAME_DURATION);
    }

    /**
     * The stored brightness: the overlays' transparency in percent.
     */
    public int getBrightness() {
        // Falls back to SETTINGS_GMAPS_BRIGHTNESS_DEFAULT when nothing is stored yet.
        return getSettings().getInt(Constants.SETTINGS_GMAPS_BRIGHTNESS, Constants.SETTINGS_GMAPS_BRIGHTNESS_DEFAULT);
    }

    private int getMapType() {
        // The stored value is passed directly to GoogleMap.setMapType, so it holds one of the
        // map's type constants.
        return getSettings().getInt(Constants.SETTINGS_GMAPS_MAPTYPE, Constants.SETTINGS_GMAPS_MAPTYPE_SELECTED_DEFAULT);
    }

    private SharedPreferences getSettings() {
        return getActivity().getSharedPreferences(Constants.SETTINGS, Context.MODE_PRIVATE);
    }

    @Override
    public void onBrightnessChanged() {
        // Updates mapOverlay too, so its stored brightness matches the overlays that are currently
        // drawn.
        float transparency = getBrightness() / 100f;
        if (mapOverlay != null) {
            mapOverlay.setBrightness(transparency);
        }
        for (GroundOverlay groundOverlay : groundOverlays) {
            groundOverlay.setTransparency(transparency);
        }
    }

    @Override
    public void onRefresh() {
        // Called after the map type dialog has stored a new type; the map just reads it back from
        // the settings.
        map.setMapType(getMapType());
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.maps, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_my_location:
                zoomToMyLocation();
                return true;
            case R.id.action_map_type:
                MapTypeSwitcherDialogFragment mapTypeDialog = new MapTypeSwitcherDialogFragment(this);
                Bundle arguments = new Bundle();
                // Passes the type now in use to the dialog under the key "currentMapType".
                arguments.putInt("currentMapType", getMapType());
                mapTypeDialog.setArguments(arguments);
                // The dialog gets this fragment both as its constructor argument and as its target
                // fragment.
                mapTypeDialog.setTargetFragment(this, 0);
                mapTypeDialog.show(getFragmentManager(), "mapType");
                return true;
            case R.id.action_map_brightness:
                new MapsSettingsDialogFragment(this).show(getFragmentManager(), "mapBrightness");
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Zooms to the last known location, or else to the next fix, and shows its rain forecast.
     */
    private void zoomToMyLocation() {
        final GlobalState globalState = (GlobalState) getActivity().getApplication();
        Location location = globalState.getLastKnownLocation();
        // A known location is used right away; otherwise location updates are requested.
        if (location != null) {
            showForecastAt(location);
            return;
        }
        LocationManager locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        String provider = globalState.getBestProvider(locationManager);
        // With no usable provider, nothing happens and no forecast is shown.
        if (provider != null) {
            globalState.setLocationManager(locationManager);
            // GlobalState acts as the LocationListener and calls this back with the location it
            // received.
            globalState.setCallBackListener(new ICallBackListener() {
                @Override
                public void onCallBack() {
                    showForecastAt(globalState.getLocation());
                }
            });
            locationManager.requestLocationUpdates(provider, 0, 0, globalState);
        }
    }

    private void showForecastAt(Location location) {
        // The camera moves at once, and the forecast rows follow when the task finishes.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(), location.getLongitude()), ZOOM_LOCATION));
        new ZoomToLocationTask(location) {
            @Override
            protected void onPostExecute(List<RainForecastItem> items) {
                // The rows stay for TIME_OUT_SECONDS_GRAPH_VISIBLE seconds, converted to
                // milliseconds.
                showForecast(items, Constants.TIME_OUT_SECONDS_GRAPH_VISIBLE * 1000L);
            }
        }.execute();
    }

    /**
     * When Main was opened from an alert notification, zooms to the alert's place and shows its
     * forecast until ZoomEndTime. The alert's data is then used up.
     */
    @SuppressWarnings("unchecked")
    private void zoomToAlert() {
        GlobalState globalState = (GlobalState) getActivity().getApplication();
        Bundle alertData = globalState.getAlertDataBundle();
        if (alertData != null && alertData.getBoolean(Constants.REDIRECT_ALERT)) {
            // The bundle is cleared before use, so a later onMapReady, for example after the view
            // is recreated, does not zoom to the same alert again.
            globalState.setAlertDataBundle(null);
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(alertData.getDouble(Constants.LATITUDE),
                    alertData.getDouble(Constants.LONGITUDE)), ZOOM_LOCATION));
            // The delay is ZoomEndTime minus now. If that time has already passed, the delay is
            // negative and the handler hides the rows at once.
            showForecast((List<RainForecastItem>) alertData.getSerializable(Constants.FORECAST_ITEMS),
                    alertData.getLong(Constants.ZOOM_END_TIME) - System.currentTimeMillis());
        }
    }

    /**
     * Shows one row per forecast item (a square in its colour, the time as HH:mm and the rain in
     * mm/h) for the given time.
     */
    private void showForecast(List<RainForecastItem> items, long visibleMillis) {
        // Clears previous rows, so a new forecast replaces the old one instead of being appended.
        forecastView.removeAllViews();
        for (RainForecastItem item : items) {
            SpannableString text = new SpannableString(String.format(Locale.US, "\u25A0 %s  %.1f mm/h",
                    formatTime(item.getForecastDateFromUTC()), item.getAverageValue()));
            // The span covers only index 0 to 1, so only the square character takes the item's
            // colour and the rest stays black.
            text.setSpan(new ForegroundColorSpan(Color.parseColor(item.getCssColor())), 0, 1, 0);
            TextView row = new TextView(forecastView.getContext());
            row.setTextColor(Color.BLACK);
            row.setText(text);
            forecastView.addView(row);
        }
        forecastView.setVisibility(View.VISIBLE);
        // Restarts the hide timer, so an earlier and shorter timeout cannot hide the new rows
        // early.
        handler.removeCallbacks(hideForecast);
        handler.postDelayed(hideForecast, visibleMillis);
    }

    private String formatTime(long forecastDate) {
        try {
            // If the number does not parse, the raw number is shown instead of a time.
            return Util.parseDateToString(forecastDateFormat.parse(String.valueOf(forecastDate)));
        } catch (ParseException e) {
            return String.valueOf(forecastDate);
        }
    }

    private static LatLng toLatLng(GeoPoint point) {
        // GeoPoint stores microdegrees: a latitude of 52370000 becomes 52.37.
        return new LatLng(point.getLatitudeE6() / 1e6, point.getLongitudeE6() / 1e6);
    }
}
