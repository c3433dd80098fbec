package com.zenbenix.rainalerteu.android.gcm;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.zenbenix.rainalerteu.android.Constants;
import com.zenbenix.rainalerteu.android.GlobalState;
import com.zenbenix.rainalerteu.android.ICallBackListener;
import com.zenbenix.rainalerteu.android.Util;
import com.zenbenix.rainalerteu.android.model.AlertConfigItem;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the registration id for google cloud messaging, which is also the user id at the alert
 * server, and reads, saves and deletes the user's alerts there. Requests run in the background;
 * their result goes to GlobalState's alert list and then to the listener on the main thread.
 */
public class GoogleCloudMessagingManager {

    private static final String TAG = "GoogleCloudMessagingManager";

    /**
     * Placeholder sender id (the project number at the push service).
     */
    private static final String SENDER_ID = "000000000000";

    private static final String PROPERTY_REG_ID = "registrationId";

    private final Context context;

    private String regid;

    public GoogleCloudMessagingManager(Context context) {
        this.context = context.getApplicationContext();
        this.regid = getRegistrationId(context);
    }

    /**
     * Answers whether Google Play services is available on this device.
     */
    public boolean checkPlayServices(Activity activity) {
        return GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity) == ConnectionResult.SUCCESS;
    }

    /**
     * The stored registration id, or an empty string when this app has not registered yet.
     */
    public String getRegistrationId(Context context) {
        return getPreferences(context).getString(PROPERTY_REG_ID, "");
    }

    public String getRegid() {
        return regid;
    }

    public void registerInBackground() {
        registerInBackground(null);
    }

    /**
     * Registers with google cloud messaging, stores the registration id and then reads the
     * alerts of that user.
     */
    public void registerInBackground(ICallBackListener listener) {
        new AlertRequest(listener) {
            @Override
            protected void send() throws Exception {
                String id = GoogleCloudMessaging.getInstance(context).register(SENDER_ID);
                getPreferences(context).edit().putString(PROPERTY_REG_ID, id).commit();
                regid = id;
                alerts = readAlerts(id);
            }

            @Override
            protected void apply() {
                getGlobalState().setAlertConfigItemList(alerts);
            }
        }.execute();
    }

    public void getAlertSubscriptionsAsync(String regid) {
        getAlertSubscriptionsAsync(regid, null);
    }

    public void getAlertSubscriptionsAsync(final String regid, ICallBackListener listener) {
        new AlertRequest(listener) {
            @Override
            protected void send() throws Exception {
                alerts = readAlerts(regid);
            }

            @Override
            protected void apply() {
                getGlobalState().setAlertConfigItemList(alerts);
            }
        }.execute();
    }

    /**
     * Saves every alert of GlobalState's list on the server; an alert that had no id yet gets the
     * one the server gave it.
     */
    public void saveAlertConfiguration(Context context) {
        final ArrayList<AlertConfigItem> list = ((GlobalState) context.getApplicationContext()).getAlertConfigItemList();
        if (list == null) {
            return;
        }
        final List<AlertConfigItem> toSave = new ArrayList<AlertConfigItem>(list);
        final int[] ids = new int[toSave.size()];
        new AlertRequest(null) {
            @Override
            protected void send() throws Exception {
                for (int i = 0; i < toSave.size(); i++) {
                    AlertConfigItem alert = toSave.get(i);
                    String url = String.format(Locale.US, Constants.ALERT_API_URL_UPDATE, encode(regid),
                            encode(Util.getAuthCode(regid)), alert.getId(), alert.getLatitude(), alert.getLongitude(),
                            encode(alert.getLocation()), alert.isAlertSkipOvernight(), alert.getDuration(),
                            alert.getSendType(), alert.getAlertTime(), encode(alert.getCountry()), alert.isActive(),
                            alert.isPlaySound() ? 1 : 0, alert.isFollowMe() ? 1 : 0, encode(alert.getLanguage()));
                    ids[i] = new JSONObject(request(url)).getJSONObject("alert").getInt("id");
                }
            }

            @Override
            protected void apply() {
                for (int i = 0; i < toSave.size(); i++) {
                    toSave.get(i).setId(ids[i]);
                }
            }
        }.execute();
    }

    public void deleteAlert(AlertConfigItem alert) {
        deleteAlert(alert, null);
    }

    /**
     * Takes the alert out of GlobalState's list at once and deletes it on the server.
     */
    public void deleteAlert(final AlertConfigItem alert, ICallBackListener listener) {
        getGlobalState().getAlertConfigItemList().remove(alert);
        new AlertRequest(listener) {
            @Override
            protected void send() throws Exception {
                request(String.format(Locale.US, Constants.ALERT_API_URL_DELETE, encode(regid),
                        encode(Util.getAuthCode(regid)), alert.getId()));
            }

            @Override
            protected void apply() {
            }
        }.execute();
    }

    /**
     * A new, active alert at the current location, added to GlobalState's list so that saving
     * the list stores it.
     */
    public AlertConfigItem createDefaultAlertConfiguration() {
        AlertConfigItem alert = new AlertConfigItem();
        alert.setActive(true);
        alert.setAlertTime(30);
        alert.setDuration(Constants.AlertDurationActive.FOREVER.ordinal());
        alert.setSendType(Constants.AlertSendType.ALERTTYPE_GCM_RAIN_ALERT_EU);
        alert.setPlaySound(true);
        alert.setFollowMe(true);
        alert.setLanguage(Locale.getDefault().getLanguage());

        GlobalState globalState = getGlobalState();
        Location location = globalState.getLastKnownLocation();
        if (location != null) {
            alert.setLatitude(location.getLatitude());
            alert.setLongitude(location.getLongitude());
            setLocationName(location, alert);
        }
        if (globalState.getAlertConfigItemList() == null) {
            globalState.setAlertConfigItemList(new ArrayList<AlertConfigItem>());
        }
        globalState.getAlertConfigItemList().add(alert);
        return alert;
    }

    /**
     * Gives the alert the place name and country code of the location.
     */
    public void setLocationName(Location location, AlertConfigItem alert) {
        try {
            List<Address> addresses = new Geocoder(context, Locale.getDefault())
                    .getFromLocation(location.getLatitude(), location.getLongitude(), 1);
            if (addresses != null && !addresses.isEmpty()) {
                alert.setLocation(addresses.get(0).getLocality());
                alert.setCountry(addresses.get(0).getCountryCode());
            }
        } catch (IOException e) {
            Log.e(TAG, "No place name for the location", e);
        }
    }

    private ArrayList<AlertConfigItem> readAlerts(String userId) throws IOException, JSONException {
        String url = String.format(Constants.ALERT_API_URL_GET, encode(userId), encode(Util.getAuthCode(userId)));
        JSONArray jArray = new JSONObject(request(url)).getJSONArray("alerts");
        ArrayList<AlertConfigItem> result = new ArrayList<AlertConfigItem>();
        for (int i = 0; i < jArray.length(); i++) {
            JSONObject c = jArray.getJSONObject(i);
            AlertConfigItem alert = new AlertConfigItem();
            alert.setId(c.getInt("id"));
            alert.setLatitude(c.getDouble("latitude"));
            alert.setLongitude(c.getDouble("longitude"));
            alert.setLocation(c.optString("location", null));
            alert.setCountry(c.optString("country", null));
            alert.setAlertSkipOvernight(c.getBoolean("skipovernight"));
            alert.setDuration(c.getInt("alertduration"));
            alert.setSendType(c.getInt("alertsendtype"));
            alert.setAlertTime(c.getInt("alerttime"));
            alert.setAlertType(c.getInt("alerttype"));
            alert.setActive(c.getBoolean("active"));
            alert.setPlaySound(c.getInt("playsound") == 1);
            alert.setFollowMe(c.getInt("followme") == 1);
            alert.setLanguage(c.optString("language", null));
            result.add(alert);
        }
        return result;
    }

    private static String request(String url) throws IOException {
        return Util.convertStreamToString(Util.fetch(url), "UTF-8");
    }

    /**
     * Every query value is URL-encoded: the auth code ends in a line break, and place names may
     * hold spaces. A missing value is sent empty.
     */
    private static String encode(String value) throws IOException {
        return URLEncoder.encode(value == null ? "" : value, "UTF-8");
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(Constants.SETTINGS, Context.MODE_PRIVATE);
    }

    private GlobalState getGlobalState() {
        return (GlobalState) context;
    }

    /**
     * One exchange with the server: send() runs in the background; on success apply() hands its
     * result over on the main thread. The listener is called back either way, so a failed request
     * leaves GlobalState as it was.
     */
    private abstract class AlertRequest extends AsyncTask<Void, Void, Boolean> {

        private final ICallBackListener listener;

        protected ArrayList<AlertConfigItem> alerts;

        AlertRequest(ICallBackListener listener) {
            this.listener = listener;
        }

        protected abstract void send() throws Exception;

        protected abstract void apply();

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                send();
                return true;
            } catch (Exception e) {
                Log.e(TAG, "Alert server request failed", e);
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean success) {
            if (success) {
                apply();
            }
            if (listener != null) {
                listener.onCallBack();
            }
        }
    }
}
