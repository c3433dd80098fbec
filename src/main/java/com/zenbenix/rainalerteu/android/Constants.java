/*
 * Shared constants for the app: analytics screen names, the map area, image and animation
 * settings, preference file and key names, network timeouts, bundle keys, web API URL templates
 * and the alert option enums. Other classes read these fields directly, so a changed value takes
 * effect wherever it is used. `Start` opens the `SETTINGS` preference file, and `Main` looks for
 * `FORECAST_ITEMS` in its launch extras.
 */
package com.zenbenix.rainalerteu.android;

import com.google.android.maps.GeoPoint;

/**
 * Class for
 * global constants
 * throughout the app.
 */
public class Constants {

    /* -------------------------------------------------
     * 	Google analytics tracking
     * ------------------------------------------------- */
    public static String SCREEN_NAME_GMAPS = "com.zenbenix.rainalerteu.android.fragment.MapsFragment";
    /**
     * Each screen name is a fully qualified class name string.
     */
    public static String SCREEN_NAME_FORECAST = "com.zenbenix.rainalerteu.android.fragment.ForecastFragment";
    public static String SCREEN_NAME_ALERT = "com.zenbenix.rainalerteu.android.fragment.AlertFragment";
    public static String SCREEN_NAME_ALERT_DIALOG = "com.zenbenix.rainalerteu.android.fragment.AlertDialogFragment";
    public static String SCREEN_NAME_ABOUT_DIALOG = "com.zenbenix.rainalerteu.android.fragment.AboutDialogFragment";
    public static String SCREEN_NAME_MAPS_SETTINGS_DIALOG = "com.zenbenix.rainalerteu.android.fragment.MapsSettingsDialogFragment";

    /* -------------------------------------------------
     * 	Map boundaries (lat, long)
     * ------------------------------------------------- */
    public static final double LATITUDE_MIN = 32.625;
    /**
     * The bounds are in degrees and enclose the area the map covers, from 32.625 to 72.0 north and
     * from -19.625 to 51.25 east.
     */
    public static final double LATITUDE_MAX = 72.000;
    public static final double LONGITUDE_MIN = -19.625;
    public static final double LONGITUDE_MAX = 51.250;

    /**
     * `GeoPoint` takes microdegrees, so each bound is multiplied by 1e6 and cast to int. For
     * example, -19.625 becomes -19625000; the cast truncates any fraction below a microdegree.
     */
    public static final GeoPoint SOUTHWEST = new GeoPoint((int) (LATITUDE_MIN * 1e6), (int) (LONGITUDE_MIN * 1e6));
    public static final GeoPoint NORTHEAST = new GeoPoint((int) (LATITUDE_MAX * 1e6), (int) (LONGITUDE_MAX * 1e6));

    /* -------------------------------------------------
     * 	Images (motion raster layer)
     * ------------------------------------------------- */
    // Number of time slices shown
    public static final int NUMBER_OF_SLICES = 1;
    /**
     * Cache lifetime for map overlay images, in minutes.
     */
    public static final int CACHE_TIME_MAPOVERLAY_IN_MINUTES = 2;
    public static final int MINIMUM_SIZE_BITMAP = 10;
    public static final int DEFAULT_IMAGE_WIDTH = 550;
    public static final int DEFAULT_IMAGE_HEIGHT = 550;

    // Animation timing
    public static final int FREEZE_LAST_FRAME_CYCLES = 3;
    /**
     * The last frame stays on screen 2000 against 400 for the other frames, five times as long.
     */
    public static final int ANIMATION_FRAME_DURATION = 400;
    public static final int ANIMATION_LASTFRAME_DURATION = 2000;

    /* -------------------------------------------------
     * 	Settings for GMaps
     * ------------------------------------------------- */
    public final static int SETTINGS_GMAPS_BRIGHTNESS_DEFAULT = 19;
    /**
     * Default values, used when the matching preference key below has no stored value yet.
     */
    public final static int SETTINGS_GMAPS_MAPTYPE_SELECTED_DEFAULT = 4;

    /**
     * Name of the private `SharedPreferences` file that `Start` opens for its splash flag.
     */
    public final static String SETTINGS = "rainalert_eu_settings";

    /**
     * Preference keys inside the `SETTINGS` file.
     */
    public final static String SETTINGS_GMAPS_BRIGHTNESS = "gmapsBrightness";
    public final static String SETTINGS_GMAPS_MAPTYPE = "gmapsMapType";

    /* -------------------------------------------------
     * 	Service timeouts in milliseconds
     * ------------------------------------------------- */
    public final static int SOCKET_TIMEOUT = 60000; // Max waiting time for socket
    /**
     * Both timeouts are in milliseconds: 60 s to wait for socket data and 5 s to connect.
     */
    public final static int CONNECTION_TIMEOUT = 5000; // Max waiting time for connection

    /**
     * Unlike the timeouts above, this value is in seconds.
     */
    public final static int TIME_OUT_SECONDS_GRAPH_VISIBLE = 30;

    /* -------------------------------------------------
     * 	Other constants
     * ------------------------------------------------- */
    public final static String ZOOM_BUNDLE_KEY = "ZoomBundleKey";
    /**
     * Keys for values passed in Bundles and Intent extras; `Main` treats a launch whose extras
     * hold a `FORECAST_ITEMS` value as coming from an alert notification.
     */
    public final static String ZOOM_END_TIME = "ZoomEndTime";
    public final static String REDIRECT_ALERT = "RedirectAlert";
    public final static String FORECAST_ITEMS = "ForecastItems";

    public final static String LATITUDE = "Latitude";
    public final static String LONGITUDE = "Longitude";
    public final static String LOCATION = "AlertLocation";

    /* -------------------------------------------------
     * 	API services
     * ---------------------------------------------------*/

    /**
     * Rest API URLs (Alert & Precipitation service)
     * */
    public final static String ALERT_API_URL_GET 		= "https://api.weather-host.example/alert/2.0/get/?userid=%s&authcode=%s";
    /**
     * `String.format` fills the placeholders by position, so callers must pass the arguments in
     * exactly this order: user id, auth code, id, latitude, longitude, location, skip-overnight,
     * duration, send type, time, country, active, sound, follow-me, language.
     */
    public final static String ALERT_API_URL_UPDATE 	= "https://api.weather-host.example/alert/2.0/update/?userid=%s&authcode=%s&id=%d&latitude=%f&longitude=%f&location=%s&skipovernight=%s&alertduration=%d&alertsendtype=%d&alerttime=%d&alerttype=1&country=%s&active=%s&playsound=%d&followme=%d&language=%s";
    public final static String ALERT_API_URL_DELETE 	= "https://api.weather-host.example/alert/2.0/delete/?userid=%s&authcode=%s&id=%d";

    /**
     * With `%f`, latitude and longitude are written with six decimals.
     */
    public static final String FORECAST_PRECIPITATION_API_URL_GET = "https://api.weather-host.example/precipitation/getforecastbylatlon/?lat=%f&lon=%f&radius=1";


    // Alert send type types
    public enum AlertSendType {
        /**
         * The 17 constants have ordinals 0 to 16, so inserting or reordering constants changes
         * every ordinal after that point. The GCM value 31 below lies outside that range.
         */
        ALERTTYPE_NONE,
        ALERTTYPE_EMAIL,
        ALERTTYPE_SMS,
        ALERTTYPE_EMAIL_SMS,
        ALERTTYPE_APPLE_PUSH,
        ALERTTYPE_AC2DM,
        ALERTTYPE_WP7_PUSH,
        ALERTTYPE_APPLE_IPAD_PUSH,
        ALERTTYPE_BLACKBERRY_PUSH,
        ALERTTYPE_GCM,
        ALERTTYPE_APPLE_PUSH_V2,
        ALERTTYPE_APPLE_IPAD_PUSH_V2,
        ALERTTYPE_APPLE_PUSH_V2_DEV,
        ALERTTYPE_APPLE_IPAD_PUSH_V2_DEV,
        ALERTTYPE_GCM_V2,
        ALERTTYPE_APPLE_PUSH_BE,
        ALERTTYPE_APPLE_PUSH_BE_DEV;

        /**
         * Send type value used for Google cloud messaging
         */
        public static final int ALERTTYPE_GCM_RAIN_ALERT_EU = 31;

    }

    /**
     * Alert result types
     */
    public enum AlertResultType {
        /**
         * Names which alert operation a result belongs to.
         */
        CREATE, UPDATE, DELETE, GET, PAUSE
    }

    /**
     * Alert pause duration choices
     */
    public enum AlertPauseDuration {
        /**
         * Pause choices; `NONE` means no pause is set.
         */
        DAY, WEEK, MONTH, NONE
    }

    /**
     * Alert durations
     */
    public enum AlertDurationActive {
        /**
         * How long an alert stays active; `UNTIL_FIRED` ends it when it triggers.
         */
        FOREVER, ONE_MONTH, ONE_WEEK, ONE_DAY, UNTIL_FIRED
    }

    public enum AlertNotificationWindow {
        /**
         * Time windows in which an alert notification may be sent.
         */
        ALWAYS, DAYTIME_ONLY, NOT_DAYTIME, NOT_NIGHTTIME, WEEKEND_ONLY, NOT_WEEKEND
    }

    public enum AlertType {
        /**
         * Kinds of weather alert; `ALL` covers every kind.
         */
        RAIN, LIGHTNING, DRY, ALARM, TEMP, TEMP_WINDCHILL, WIND, ALL
    }

}
