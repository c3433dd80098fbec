/*
 * Checks that ZoomToLocationTask turns the forecast server's JSON for a point into
 * RainForecastItems with hex colours and local times. It does this by comparing the task's result
 * with the raw forecast fetched through AppTestSupport.
 */
package com.zenbenix.rainalerteu.android.tasks;

import static com.zenbenix.rainalerteu.android.AppTestSupport.forecast;
import static org.junit.Assert.assertTrue;

import android.location.Location;

import com.zenbenix.rainalerteu.android.model.RainForecastItem;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ZoomToLocationTaskTest {

    @Test
    public void readsTheColourAndTurnsUtcIntoLocalTime() throws Exception {
        Location cologne = new Location("network");
        cologne.setLatitude(50.94);
        cologne.setLongitude(6.96);
        // The forecast is read both before and after the task, and either one may match, since the
        // server's answer can change while the task runs.
        JSONArray before = forecast(50.94, 6.96);
        List<RainForecastItem> items = new ZoomToLocationTask(cologne).doInBackground();
        JSONArray after = forecast(50.94, 6.96);
        assertTrue(matches(items, before) || matches(items, after));
    }

    /** Whether the items are the server's answer, with "#RRGGBB" colours and local (Amsterdam) times. */
    private static boolean matches(List<RainForecastItem> items, JSONArray forecast) throws Exception {
        SimpleDateFormat utc = new SimpleDateFormat("yyyyMMddHHmm", Locale.US);
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Both formats use the same pattern, so formatting the parsed UTC instant for Amsterdam
        // gives the local time as the same kind of number: 12:00 UTC becomes 13:00 in winter.
        SimpleDateFormat amsterdam = new SimpleDateFormat("yyyyMMddHHmm", Locale.US);
        amsterdam.setTimeZone(TimeZone.getTimeZone("Europe/Amsterdam"));
        // A difference in count, or any count other than 25, fails before any item is compared.
        boolean same = items.size() == forecast.length() && items.size() == 25;
        for (int i = 0; same && i < items.size(); i++) {
            JSONObject json = forecast.getJSONObject(i);
            JSONObject color = json.getJSONObject("MaxColor");
            RainForecastItem item = items.get(i);
            long local = Long.parseLong(amsterdam.format(utc.parse(json.getString("UtcDateString"))));
            // R 255, G 210, B 0 formats as "#FFD200"; the JSON doubles are cast to float before
            // they are compared.
            same = item.getCssColor().equals(String.format("#%02X%02X%02X", color.getInt("R"), color.getInt("G"), color.getInt("B")))
                    && item.getForecastDate() == local && item.getForecastDateFromUTC() == local
                    && item.getAverageValue() == (float) json.getDouble("AverageValue")
                    && item.getMaxValue() == (float) json.getDouble("MaxValue");
        }
        return same;
    }
}
