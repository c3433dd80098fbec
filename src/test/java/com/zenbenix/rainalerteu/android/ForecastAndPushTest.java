/*
 * Tests the app's push path and its forecast list under Robolectric. A push payload is broadcast
 * as a GCM receive intent, and the service the receiver starts is run by hand. The test then reads
 * the notification that service posts and the Main screen that tapping it opens. rows reads the
 * forecast rows that Main shows. expectedRows rebuilds the same strings from the forecast server's
 * JSON, so the my-location test can compare the two.
 */
package com.zenbenix.rainalerteu.android;

import static com.zenbenix.rainalerteu.android.AppTestSupport.await;
import static com.zenbenix.rainalerteu.android.AppTestSupport.forecast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.zenbenix.rainalerteu.android.gcm.GcmIntentService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

@RunWith(RobolectricTestRunner.class)
public class ForecastAndPushTest {

    /**
     * One alert push. Its location, coordinates and minutes from now feed the notification's
     * title, text and map position, and playsound selects the sound. Each forecast item carries an
     * average value and a UTC time in yyyyMMddHHmm form, so the rows read 14:00 and 14:05 before
     * the time zone shift.
     */
    private static final String PUSH = "{\"alert-push\":{\"@alerttype\":1,\"alerttime\":30,\"lat\":52.09,\"lon\":5.12,"
            + "\"expectedrainfallinmillimetersperhour\":2.5,\"location\":\"Utrecht\",\"playsound\":true,\"minutesfromnow\":20,"
            + "\"forecastitems\":{\"fc\":[{\"av\":0.4,\"max\":0.9,\"c\":\"#9BE1FF\",\"d\":201612181400},"
            + "{\"av\":2.5,\"max\":3.1,\"c\":\"#0A3CC8\",\"d\":201612181405}]}}}";

    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Returns an empty list while the forecast layout is hidden, because the visibility check
     * stops the loop before its first pass. The my-location test polls this until it is not empty.
     */
    private static List<String> rows(Main main) {
        LinearLayout forecast = (LinearLayout) main.findViewById(R.id.forecastItems);
        List<String> rows = new ArrayList<String>();
        for (int i = 0; forecast.getVisibility() == View.VISIBLE && i < forecast.getChildCount(); i++) {
            rows.add(((TextView) forecast.getChildAt(i)).getText().toString());
        }
        return rows;
    }

    /** Hands the push to the app's receiver as GCM would, and runs the service it starts. */
    private void push(String payload) {
        // Clearing earlier started services first makes getNextStartedService return the service
        // this broadcast started, not one left from the first push when a test pushes twice.
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("payload", payload));
        // Idling the main looper delivers the broadcast, so the receiver has started its service
        // before the service is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(GcmIntentService.class.getName(), started.getComponent().getClassName());
        // Robolectric does not run started services by itself, so the intent is handed to a newly
        // built GcmIntentService and handled synchronously; the notification exists once this
        // returns.
        Robolectric.buildIntentService(GcmIntentService.class, started).create().handleIntent();
    }

    @Test
    public void anAlertPushIsNotifiedAndItsTapShowsTheAlertOnTheMap() {
        push(PUSH);
        List<Notification> notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        assertEquals(1, notifications.size());
        Notification notification = notifications.get(0);
        assertEquals("Rain in Utrecht", shadowOf(notification).getContentTitle().toString());
        assertEquals("Rain expected in Utrecht in 20 minutes", shadowOf(notification).getContentText().toString());
        assertEquals(Notification.DEFAULT_SOUND, notification.defaults & Notification.DEFAULT_SOUND);

        // The tap intent is the one saved inside the notification's PendingIntent. Launching Main
        // with it must centre the map on the push's lat and lon and fill the rows from its
        // forecast items.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        Main main = Robolectric.buildActivity(Main.class, tap).setup().get();
        GoogleMap map = AppTestSupport.map(main);
        assertEquals(52.09, map.getCameraPosition().target.latitude, 1e-9);
        assertEquals(5.12, map.getCameraPosition().target.longitude, 1e-9);
        // the push's times are UTC, shifted by the device's current offset (Amsterdam here)
        int hour = 14 + TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 3600000;
        assertEquals(2, rows(main).size());
        assertEquals("\u25A0 " + hour + ":00  0.4 mm/h", rows(main).get(0));
        assertEquals("\u25A0 " + hour + ":05  2.5 mm/h", rows(main).get(1));
        // Once Main shows the tapped push, no alert data bundle is left in GlobalState.
        assertEquals(null, ((GlobalState) main.getApplication()).getAlertDataBundle());

        // a push that asks for no sound still vibrates, silently
        push(PUSH.replace("\"playsound\":true", "\"playsound\":false"));
        notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        // defaults must equal DEFAULT_VIBRATE exactly, so the sound bit is off and vibration alone
        // remains.
        assertEquals(Notification.DEFAULT_VIBRATE, notification.defaults);
    }

    @Test
    public void aPushWithoutAnAlertPostsNothing() {
        // A payload without an alert-push key must post no notification at all.
        push("{\"other\":{}}");
        assertTrue(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().isEmpty());
    }

    @Test
    public void myLocationShowsTheForecastOfThatPlace() throws Exception {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(48.85);
        here.setLongitude(2.35);
        here.setTime(System.currentTimeMillis());
        ShadowLocationManager locations = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // Enables the network provider and gives it a last known position, so the my-location menu
        // action has a position to use.
        locations.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, here);

        // The forecast is fetched both before and after the click, because the server's answer may
        // change while the app loads it; the shown rows must match one of the two.
        JSONArray before = forecast(48.85, 2.35);
        shadowOf(main).clickMenuItem(R.id.action_my_location);
        await(() -> !rows(main).isEmpty());
        JSONArray after = forecast(48.85, 2.35);

        assertEquals(48.85, AppTestSupport.map(main).getCameraPosition().target.latitude, 1e-9);
        assertTrue(rows(main).equals(expectedRows(before)) || rows(main).equals(expectedRows(after)));
    }

    /**
     * Parses each item's UtcDateString as UTC and prints it as HH:mm in the default zone, with
     * AverageValue cast to float and shown to one decimal. For example, an item at 14:00 UTC with
     * 2.5, in a zone one hour ahead, gives "■ 15:00  2.5 mm/h".
     */
    private static List<String> expectedRows(JSONArray forecast) throws Exception {
        SimpleDateFormat utc = new SimpleDateFormat("yyyyMMddHHmm", Locale.US);
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        SimpleDateFormat local = new SimpleDateFormat("HH:mm", Locale.US);
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < forecast.length(); i++) {
            JSONObject item = forecast.getJSONObject(i);
            rows.add(String.format(Locale.US, "\u25A0 %s  %.1f mm/h", local.format(utc.parse(item.getString("UtcDateString"))),
                    (float) item.getDouble("AverageValue")));
        }
        return rows;
    }
}
