/*
 * Handles push messages from Google Cloud Messaging: it turns the JSON "payload" extra into an
 * alert with its rain forecast items and posts a notification that opens the main activity.
 * onHandleIntent first stores the device's current UTC offset, then unMarshallAlert fills the
 * alert field, calling parseForecastItems and setUtcDate, which read that offset. Only after
 * parsing does sendNotification read the alert. The wake lock taken by the wakeful receiver is
 * released in the finally block, even when handling throws.
 */
package com.zenbenix.rainalerteu.android.gcm;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.zenbenix.rainalerteu.android.Constants;
import com.zenbenix.rainalerteu.android.Main;
import com.zenbenix.rainalerteu.android.R;
import com.zenbenix.rainalerteu.android.model.AlertConfigItem;
import com.zenbenix.rainalerteu.android.model.RainForecastItem;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GcmIntentService extends IntentService {
    public static final int NOTIFICATION_ID = 1;
    private static final String TAG = "GcmIntentService";
    private static SimpleDateFormat DF_UTC = new SimpleDateFormat("yyyyMMddHHmm");
    private static SimpleDateFormat DF;
    static {
        DF_UTC.setTimeZone(TimeZone.getTimeZone("UTC"));
        DF = new SimpleDateFormat("yyyyMMddHHmm");
    }
    private AlertConfigItem alert;
    private NotificationManager mNotificationManager;
    /**
     * Current offset of the default time zone from UTC in milliseconds, daylight saving included;
     * for example, UTC+2 gives 7200000.
     */
    private int offsetInMillis;

    public GcmIntentService() {
        super("GcmIntentService");
    }

    public GcmIntentService(String name) {
        super(name);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        try {
            Bundle extras = intent.getExtras();
            GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
            // The getMessageType() intent parameter must be the intent you
            // received in your BroadcastReceiver.
            String messageType = gcm.getMessageType(intent);
            // Send-error and deleted messages reach no handling code, so only regular messages
            // produce a notification.
            if (!extras.isEmpty()) { // has effect of unparcelling Bundle
                if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {

                } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {

                } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                    TimeZone tz = TimeZone.getDefault();
                    Calendar cal = Calendar.getInstance(tz);
                    // Must be set before parsing, because setUtcDate adds this offset to every
                    // forecast date.
                    offsetInMillis = tz.getOffset(cal.getTimeInMillis());

                    unMarshallAlert(extras.get("payload").toString());
                    sendNotification();
                    // Post notification of received message.
                    Log.i(TAG, "Received: " + extras.get("payload").toString());
                }
            }
        } catch (Throwable t) {
            // A null intent, missing extras or missing payload ends up here; the finally block
            // still runs after the return.
            Log.e(getClass().getName(), t.getMessage() == null ? "onHandleIntent error" : t.getMessage());
            return;
        } finally {
            // Release the wake lock provided by the WakefulBroadcastReceiver.
            GcmBroadcastReceiver.completeWakefulIntent(intent);
        }
    }

    /**
     * Unmarshalls the alert.
     * 
     * @param json
     *            JSON alert format.
     */
    private void unMarshallAlert(final String json) {
        JSONObject c;
        try {
            // The payload must wrap everything in an "alert-push" object. A missing key or wrong
            // type throws JSONException, which is logged here instead of passed on.
            c = (JSONObject) new JSONObject(json).get("alert-push");
            // The alert is assigned before its fields are read, so a failure part way through
            // leaves a partly filled alert that sendNotification still uses.
            alert = new AlertConfigItem();
            alert.setAlertType(c.getInt("@alerttype"));
            alert.setAlertTime(c.getInt("alerttime"));
            alert.setLatitude(c.getDouble("lat"));
            alert.setLongitude(c.getDouble("lon"));
            alert.setExpectedRainInMmPerHour(c.getDouble("expectedrainfallinmillimetersperhour"));
            alert.setLocation(c.getString("location"));
            alert.setPlaySound(c.getBoolean("playsound"));
            alert.setMinutesFromNow(c.getInt("minutesfromnow"));
            parseForecastItems(c);
        } catch (JSONException e) {
            Log.e(getClass().getName(), e.getMessage());
        }
    }

    /**
     * Parses the forecast items.
     * 
     * @param c
     *            Payload.
     */
    private void parseForecastItems(final JSONObject c) {
        try {
            JSONObject fcItems = c.getJSONObject("forecastitems");
            JSONArray items = fcItems.getJSONArray("fc");

            // Each entry of the "fc" array becomes one forecast item. A failure stops the loop,
            // but items already added stay on the alert.
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = (JSONObject) items.get(i);
                RainForecastItem forecastItem = new RainForecastItem();
                forecastItem.setAverageValue((float) item.getDouble("av"));
                forecastItem.setMaxValue((float) item.getDouble("max"));
                forecastItem.setCssColor(item.getString("c"));
                // The "d" value is read as a number whose digits follow the yyyyMMddHHmm pattern
                // of DF; setUtcDate depends on that layout.
                forecastItem.setForecastDate(item.getLong("d"));
                setUtcDate(forecastItem);
                alert.getRainForecastItems().add(forecastItem);
            }
        } catch (Throwable e) {
            Log.e(getClass().getName(), e.getMessage());
        }
    }

    /**
     * Shifts the forecast date by the local time zone offset and stores it
     * as the "from UTC" date.
     * 
     * @param forecastItem
     * @throws ParseException
     */
    private void setUtcDate(final RainForecastItem forecastItem) throws ParseException {
        // DF parses and formats in the same default zone, so the result is the input wall-clock
        // time moved by offsetInMillis. With a +2 hour offset, a value ending in 1430 becomes one
        // ending in 1630, and day or month roll over as needed.
        Date localDate = DF.parse(String.valueOf(forecastItem.getForecastDate()));
        forecastItem.setForecastDateFromUTC(Long.parseLong(DF.format(new Date(localDate.getTime() + offsetInMillis))));
    }

    /**
     * Generates notification if there is a new message.
     */
    private void sendNotification() {
        mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        try {
            // The alert stays null when the payload could not be parsed at all, and then nothing
            // is shown.
            if (getAlert() != null) {
                // Generate text
                String title = String.format(getResources().getText(R.string.alert_textpattern_rain_title).toString(),
                        getAlert().getLocation());
                // The message pattern takes the location first and then the minutes until rain.
                String message = String.format(getResources().getText(R.string.alert_textpattern_rain).toString(), getAlert().getLocation(),
                        getAlert().getMinutesFromNow());

                // Generate notification
                NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.icon_alert)
                        .setContentTitle(title)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                        .setAutoCancel(true)
                        .setTicker(message)
                        .setContentText(message);

                Intent intent = new Intent().setClass(this, Main.class);
                // CLEAR_TOP brings an existing Main instance to the front with the alert extras
                // instead of stacking a new one.
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra(Constants.LATITUDE, getAlert().getLatitude());
                intent.putExtra(Constants.LONGITUDE, getAlert().getLongitude());
                intent.putExtra(Constants.FORECAST_ITEMS, getAlert().getRainForecastItems());
                intent.putExtra(Constants.LOCATION, getAlert().getLocation());
                // Main gets an absolute time, 30 seconds after the notification is built, in epoch
                // milliseconds.
                intent.putExtra(Constants.ZOOM_END_TIME, new Date().getTime() + 30000L);
                intent.putExtra(Constants.REDIRECT_ALERT, true);
                // With the fixed request code 0 and FLAG_UPDATE_CURRENT, each new alert replaces
                // the extras of the pending intent. FLAG_ONE_SHOT lets it be sent only once.
                PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
                mBuilder.setContentIntent(contentIntent);
                Notification notification = mBuilder.build();

                // Add vibration, and sound when the alert asks for it
                notification.defaults |= Notification.DEFAULT_VIBRATE;
                if (getAlert().isPlaySound()) {
                    notification.defaults |= Notification.DEFAULT_SOUND;
                }
                // The LED is light grey and blinks 100 ms on and 50 ms off.
                notification.ledARGB = 0xFFCCCCCC;
                notification.ledOnMS = 100;
                notification.ledOffMS = 50;
                notification.flags |= Notification.FLAG_SHOW_LIGHTS;

                // The fixed id 1 makes each alert replace the previous notification rather than
                // add another.
                mNotificationManager.notify(NOTIFICATION_ID, notification);
            }
        } catch (Throwable e) {
            Log.e(getClass().getName(), e.getMessage());
        }
    }

    /**
     * Returns null until a payload has been parsed.
     */
    public AlertConfigItem getAlert() {
        return alert;
    }
}
