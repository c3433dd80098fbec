package com.zenbenix.rainalerteu.android;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.widget.ListView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.zenbenix.rainalerteu.android.gcm.GoogleCloudMessagingManager;
import com.zenbenix.rainalerteu.android.model.AlertConfigItem;

import java.net.URLEncoder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;

/** Drives the app as a user would, waits for its background work and reads the stand-in server. */
public final class AppTestSupport {

    private AppTestSupport() {
    }

    public static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting for the app");
            }
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Opens the drawer and taps the entry at the position. */
    public static Fragment selectSection(Main main, int position) {
        DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ListView list = (ListView) main.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer).getView();
        list.performItemClick(null, position, position);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return main.getSupportFragmentManager().findFragmentByTag("" + position);
    }

    /** The map of the map screen (the drawer's first entry). */
    public static GoogleMap map(Main main) {
        Fragment maps = main.getSupportFragmentManager().findFragmentByTag("0");
        final GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) maps.getChildFragmentManager().findFragmentById(R.id.mapHolder)).getMapAsync(m -> map[0] = m);
        return map[0];
    }

    /** Registers for push through the app's manager. */
    public static GoogleCloudMessagingManager register(GlobalState app) throws Exception {
        GoogleCloudMessagingManager gcm = new GoogleCloudMessagingManager(app);
        final boolean[] done = {false};
        gcm.registerInBackground(() -> done[0] = true);
        await(() -> done[0]);
        return gcm;
    }

    /** Stores the alerts on the stand-in server as the app saves its list; the app's list is then emptied. */
    public static void saveOnServer(GlobalState app, GoogleCloudMessagingManager gcm, AlertConfigItem... alerts) throws Exception {
        app.setAlertConfigItemList(new ArrayList<AlertConfigItem>(Arrays.asList(alerts)));
        gcm.saveAlertConfiguration(app);
        await(() -> alerts[alerts.length - 1].getId() != 0);
        app.setAlertConfigItemList(null);
    }

    public static AlertConfigItem alert(String place, double latitude, double longitude) {
        AlertConfigItem alert = new AlertConfigItem();
        alert.setLocation(place);
        alert.setCountry("NL");
        alert.setLatitude(latitude);
        alert.setLongitude(longitude);
        alert.setAlertTime(60);
        alert.setDuration(2);
        alert.setActive(true);
        return alert;
    }

    /** The user's alerts as the stand-in server holds them. */
    public static JSONArray serverAlerts(String userId) throws Exception {
        return get(String.format(Constants.ALERT_API_URL_GET, URLEncoder.encode(userId, "UTF-8"),
                URLEncoder.encode(Util.getAuthCode(userId), "UTF-8"))).getJSONArray("alerts");
    }

    /** The forecast items of the stand-in server for a place, as it answers the app. */
    public static JSONArray forecast(double latitude, double longitude) throws Exception {
        return get(String.format(Locale.US, "http://api.radar-service.example/precipitation/getforecastbylatlon/?lat=%f&lon=%f&radius=1",
                latitude, longitude)).getJSONArray("ForecastResult");
    }

    private static JSONObject get(String url) throws Exception {
        return new JSONObject(Util.convertStreamToString(Util.fetch(url), "UTF-8"));
    }
}
