/*
 * Runs FollowMeService under Robolectric with the network provider on and a geocoder that names
 * any point "Place lat lon" in BE, then feeds it location fixes and checks where the user's alerts
 * end up. Each test starts from the service created and given one start command in startService.
 * Server-side checks poll through AppTestSupport until the alert list shows the fix. The last test
 * calls the static isBetterLocation directly with fixes of chosen age, accuracy, provider and
 * distance.
 */
package com.zenbenix.rainalerteu.android.service;

import static com.zenbenix.rainalerteu.android.AppTestSupport.alert;
import static com.zenbenix.rainalerteu.android.AppTestSupport.await;
import static com.zenbenix.rainalerteu.android.AppTestSupport.register;
import static com.zenbenix.rainalerteu.android.AppTestSupport.saveOnServer;
import static com.zenbenix.rainalerteu.android.AppTestSupport.serverAlerts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.zenbenix.rainalerteu.android.GlobalState;
import com.zenbenix.rainalerteu.android.gcm.GoogleCloudMessagingManager;
import com.zenbenix.rainalerteu.android.model.AlertConfigItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = FollowMeServiceTest.PlaceGeocoder.class)
public class FollowMeServiceTest {

    /** The phone's geocoder here: names a place by its coordinates. */
    @Implements(Geocoder.class)
    public static class PlaceGeocoder {
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            Address address = new Address(Locale.US);
            // Two decimals with Locale.US: 50.85, 4.35 gives "Place 50.85 4.35", the exact
            // location name the first test reads back from the server.
            address.setLocality(String.format(Locale.US, "Place %.2f %.2f", latitude, longitude));
            address.setCountryCode("BE");
            return Collections.singletonList(address);
        }
    }

    private final GlobalState app = (GlobalState) RuntimeEnvironment.getApplication();
    private ShadowLocationManager locations;

    @Before
    public void startService() {
        locations = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        // Every fix the tests simulate comes from the network provider, so it is enabled before
        // the service is created and started.
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // create() followed by startCommand with flags 0 and start id 1; the first test checks the
        // alarm that this start arms.
        Robolectric.buildService(FollowMeService.class).create().startCommand(0, 1);
    }

    private static Location fix(String provider, double latitude, double longitude, long ageMillis, float accuracy) {
        Location location = new Location(provider);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // The age is counted back from the wall clock, so ageMillis 0 is a fix taken now and 15 *
        // 60000 is one taken fifteen minutes ago.
        location.setTime(System.currentTimeMillis() - ageMillis);
        location.setAccuracy(accuracy);
        return location;
    }

    @Test
    public void aFixFarFromTheAlertMovesItThere() throws Exception {
        // the start command re-armed the service's alarm, five minutes ahead
        assertEquals(SystemClock.elapsedRealtime() + 5 * 60 * 1000,
                shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm().triggerAtTime);
        GoogleCloudMessagingManager gcm = register(app);
        // The Utrecht alert lies about 150 km from the fix sent next, far beyond the 100 m that
        // the second test stays within.
        saveOnServer(app, gcm, alert("Utrecht", 52.09, 5.12));

        locations.simulateLocation(fix(LocationManager.NETWORK_PROVIDER, 50.85, 4.35, 0, 100));
        // Polls until the server's first alert carries the fix's latitude, because the move
        // reaches the server only after the fix has been handled.
        await(() -> serverAlerts(gcm.getRegid()).getJSONObject(0).getDouble("latitude") == 50.85);
        JSONObject moved = serverAlerts(gcm.getRegid()).getJSONObject(0);
        assertEquals(4.35, moved.getDouble("longitude"), 0);
        // The name and the country come from PlaceGeocoder, not from the alert's old values.
        assertEquals("Place 50.85 4.35", moved.getString("location"));
        assertEquals("BE", moved.getString("country"));
    }

    @Test
    public void aFixWithin100MetresChangesNothing() throws Exception {
        register(app);
        AlertConfigItem alert = alert("Utrecht", 52.09, 5.12);
        // The alert is only put in the app's local list and not saved on the server, so the checks
        // below read the object itself.
        app.setAlertConfigItemList(new ArrayList<AlertConfigItem>(Collections.singletonList(alert)));

        // 0.0005° north is about 55 m and 0.0005° east about 34 m at this latitude, roughly 65 m
        // in all.
        locations.simulateLocation(fix(LocationManager.NETWORK_PROVIDER, 52.0905, 5.1205, 0, 100));
        // Runs all work queued on the main looper, so any reaction to the fix has happened before
        // the asserts.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(52.09, alert.getLatitude(), 0);
        assertEquals("Utrecht", alert.getLocation());
    }

    @Test
    public void ofTwoAlertsTheFirstIsDeletedAndTheLastMoves() throws Exception {
        GoogleCloudMessagingManager gcm = register(app);
        AlertConfigItem last = alert("Delft", 52.01, 4.36);
        saveOnServer(app, gcm, alert("Utrecht", 52.09, 5.12), last);

        locations.simulateLocation(fix(LocationManager.NETWORK_PROVIDER, 50.85, 4.35, 0, 100));
        await(() -> {
            JSONArray alerts = serverAlerts(gcm.getRegid());
            return alerts.length() == 1 && alerts.getJSONObject(0).getDouble("latitude") == 50.85;
        });
        // The alert that is left keeps Delft's id, so it was moved rather than replaced by a new
        // one, and the Utrecht alert is the deleted one.
        assertEquals(last.getId(), serverAlerts(gcm.getRegid()).getJSONObject(0).getInt("id"));
    }

    @Test
    public void aBetterLocationIsFarAwayAndNotMuchOlderOrLessAccurate() {
        String gps = LocationManager.GPS_PROVIDER;
        String network = LocationManager.NETWORK_PROVIDER;
        // Reference fix: network provider, fifteen minutes old, 100 m accuracy.
        Location current = fix(network, 52.09, 5.12, 15 * 60000, 100);
        double far = 52.092;   // about 220 m north
        double near = 52.0905; // about 55 m north

        assertTrue(FollowMeService.isBetterLocation(current, null));
        assertTrue("much newer and far", FollowMeService.isBetterLocation(fix(gps, far, 5.12, 0, 500), current));
        // Eleven minutes older than the current fix: rejected even at 10 m accuracy.
        assertFalse("much older", FollowMeService.isBetterLocation(fix(network, far, 5.12, 26 * 60000, 10), current));
        // About 55 m away: rejected even though it is newer and more accurate.
        assertFalse("near", FollowMeService.isBetterLocation(fix(network, near, 5.12, 10 * 60000, 10), current));
        // Five minutes older, but 50 m more accurate and far away: accepted.
        assertTrue("more accurate and far, though older", FollowMeService.isBetterLocation(fix(gps, far, 5.12, 20 * 60000, 50), current));
        assertTrue("newer, as accurate and far", FollowMeService.isBetterLocation(fix(gps, far, 5.12, 10 * 60000, 100), current));
        // A fix 30 m less accurate passes only from the same provider; 60 m worse fails either
        // way.
        assertTrue("newer, a little less accurate, same provider", FollowMeService.isBetterLocation(fix(network, far, 5.12, 10 * 60000, 130), current));
        assertFalse("newer, a little less accurate, other provider", FollowMeService.isBetterLocation(fix(gps, far, 5.12, 10 * 60000, 130), current));
        assertFalse("newer but much less accurate", FollowMeService.isBetterLocation(fix(network, far, 5.12, 10 * 60000, 160), current));
    }
}
