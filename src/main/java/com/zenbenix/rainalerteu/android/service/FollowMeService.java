/*
 * Runs in the background to keep a single stored alert moving with the device. On start it
 * requests network location updates and sets an alarm that restarts the service five minutes
 * later; each restart sets the next alarm, forming a repeating chain. Each location fix is stored
 * in the application state. Once a registration id exists, the service fetches subscriptions when
 * no alerts exist locally, deletes the first alert when there are several, or moves the only alert
 * to the new position when isBetterLocation accepts the fix. Asynchronous requests report back
 * through onCallBack, which replays the last fix.
 */
package com.zenbenix.rainalerteu.android.service;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.zenbenix.rainalerteu.android.GlobalState;
import com.zenbenix.rainalerteu.android.ICallBackListener;
import com.zenbenix.rainalerteu.android.gcm.GoogleCloudMessagingManager;
import com.zenbenix.rainalerteu.android.model.AlertConfigItem;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class FollowMeService extends Service implements LocationListener, GooglePlayServicesClient.ConnectionCallbacks,
		GooglePlayServicesClient.OnConnectionFailedListener, ICallBackListener
{

	private static final boolean USE_ALARM = true;

	/**
	 * Only the network provider is asked for updates; startRequestingLocationUpdates registers the
	 * listener once for each entry.
	 */
	public static final String[] LOCATION_PROVIDERS = new String[] { LocationManager.NETWORK_PROVIDER };

	/**
	 * 300000 ms, which is five minutes between alarm-driven restarts.
	 */
	private static final int ALARM_DELAY_IN_MILLIS = 300000; // every 5 minutes

	private static final long TIMER_DELAY_IN_MILLIS = 60 * 60 * 1000; // one hour

	/**
	 * The timer first runs after one hour and then every twelve hours.
	 */
	private static final long TIMER_RECURRING_PERIOD_IN_MILLIS = 12 * 60 * 60 * 1000;// 12
																						// hours

	private static final int LOCATION_UPDATE_INTERVAL_IN_MINUTES = 5;

	private static final int LOCATION_UPDATE_INTERVAL_IN_METERS = 250;

	/**
	 * When a current fix exists, isBetterLocation accepts a new one only if it lies more than this
	 * far from it.
	 */
	private static final float MINIMUM_DISTANCE_IN_METERS = 100;

	/**
	 * Accuracy that worsens by more than this many meters rules out the same-provider case in
	 * isBetterLocation.
	 */
	private static final int ACCURACY_DELTA_MIN = 50;

	/**
	 * Two minutes; isSpam blocks subscription fetches that come closer together than this.
	 */
	private static final long MIN_TIME_BETWEEN_REQUESTS_IN_MILLIS = 1000 * 60 * 2;

	private static final long ONE_MINUTE = 1000 * 60;

	private static final long TEN_MINUTES = ONE_MINUTE * 10;

	private LocationManager locationManager;

	private Timer timer;

	private TimerTask timerTask;

	private final Handler handler = new Handler();

	private Runnable toastRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			doToastEvent();
		}

	};

	/**
	 * The location last written to the alert; once it is set, new fixes are compared against it
	 * instead of against the alert's own coordinates.
	 */
	private Location lastSavedLocation;

	/**
	 * Stays zero until the first subscription fetch, and isSpam treats zero as no earlier request.
	 */
	private long lastAlertGetRequestTimeInMillis;

	private TextToSpeech tts;

	/**
	 * The most recent fix, replayed by onCallBack after an asynchronous request finishes.
	 */
	private Location lastLocation;

	@Override
	public IBinder onBind(Intent arg0)
	{
		// The service is only started, never bound, so no binder is returned.
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{

		try
		{
			// Location updates are registered only on the first start of this instance; later
			// alarm restarts arrive with the manager already set and only reschedule the alarm.
			if (locationManager == null)
			{
				locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
				restartRequestLocationUpdates();
			}
			scheduleServiceRestartWithIntent();
		}
		catch (Throwable t)
		{
			Log.e(getClass().getName(), "Could not start following the location", t);
		}
		// Any failure is logged, and START_STICKY still asks the system to restart the service.
		return START_STICKY;
	}

	public void startToastMessages()
	{
		scheduleServiceRestartWithIntent();
	}

	public void stopToastMessages()
	{
		clearPreviousScheduleServiceRestart();
	}

	@SuppressLint("NewApi")
	private void scheduleServiceRestartWithIntent()
	{
		// Any pending alarm is cancelled first, so at most one restart is queued.
		clearPreviousScheduleServiceRestart();
		AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		if (alarmManager != null)
		{
			Intent intent = new Intent(getApplicationContext(), FollowMeService.class);
			intent.putExtra("callType", "Alarm");
			// Request code 0 with FLAG_UPDATE_CURRENT makes every call refer to the same
			// PendingIntent and replaces the extra on it.
			PendingIntent scheduledIntent = PendingIntent.getService(getApplicationContext(), 0, intent,
					PendingIntent.FLAG_UPDATE_CURRENT);

			// Up to API 18, set fires at the given time; newer releases may batch alarms made with
			// set, so setExact is used there to keep the five-minute spacing.
			if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2)
			{
				alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + ALARM_DELAY_IN_MILLIS,
						scheduledIntent);
			}
			else
			{
				alarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime()
						+ ALARM_DELAY_IN_MILLIS, scheduledIntent);
			}
		}
	}

	private void clearPreviousScheduleServiceRestart()
	{
		AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		// This intent carries no extra, but PendingIntent matching ignores extras, so it still
		// matches the alarm scheduled with the callType extra.
		Intent intent = new Intent(getApplicationContext(), FollowMeService.class);
		PendingIntent scheduledIntent = PendingIntent.getService(getApplicationContext(), 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		alarmManager.cancel(scheduledIntent);
	}

	private void doToastEvent()
	{
	}

	private void initTimerTask()
	{
		// Tearing down any earlier task and timer first means the null check below always passes
		// and only one schedule is active.
		destroyTimerTask();
		if (timerTask == null)
		{
			// Runs on the Timer's own thread. With a registration id, it uploads the local alerts
			// if any exist; otherwise it fetches subscriptions and saves them through
			// SaveCallBack.
			timerTask = new TimerTask()
			{
				public void run()
				{
					// check if there are alerts and ask for subscriptions
					GlobalState appContext = (GlobalState) getApplicationContext();
					GoogleCloudMessagingManager gcmManager = new GoogleCloudMessagingManager(
							getApplicationContext());

					String regid = gcmManager.getRegistrationId(appContext);
					if (regid != null && !regid.isEmpty())
					{
						// check if local alerts are > 0
						if (appContext.getAlertConfigItemList() != null
								&& appContext.getAlertConfigItemList().size() > 0)
						{
							// save local alerts on server
							gcmManager.saveAlertConfiguration(appContext);
						}
						else
						{
							// get subscriptions
							gcmManager.getAlertSubscriptionsAsync(regid, new SaveCallBack());
						}
					}
				}
			};
			timer = new Timer();
			timer.schedule(timerTask, TIMER_DELAY_IN_MILLIS, TIMER_RECURRING_PERIOD_IN_MILLIS);
		}
	}

	public void destroyTimerTask()
	{
		if (timerTask != null)
		{
			timerTask.cancel();
			timerTask = null;
		}
		if (timer != null)
		{
			// purge removes cancelled tasks from the queue, and the reference is then cleared so
			// initTimerTask builds a new Timer.
			timer.purge();
			timer = null;
		}
	}

	private void startRequestingLocationUpdates()
	{
		if (this.locationManager != null)
		{
			// 5 * 60 * 1000 = 300000 ms is the minimum interval, and 250 m the minimum distance,
			// between updates.
			for (String provider : LOCATION_PROVIDERS)
				this.locationManager.requestLocationUpdates(provider, LOCATION_UPDATE_INTERVAL_IN_MINUTES * 60 * 1000,
						LOCATION_UPDATE_INTERVAL_IN_METERS, this);
		}
	}

	private void stopRequestingLocationUpdates()
	{
		if (this.locationManager != null)
			this.locationManager.removeUpdates(this);
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Unregisters the location listener and the timer so no callbacks reach the destroyed
		// service.
		stopRequestingLocationUpdates();
		destroyTimerTask();
	}

	private void initTextToSpeech()
	{
		try
		{
			if (getTts() == null)
			{
				setTts(new TextToSpeech(getApplicationContext(), new TextToSpeech.OnInitListener()
				{
					@Override
					public void onInit(int status)
					{
						// The language is set only after a successful init; any failure while
						// constructing the engine is swallowed.
						if (status != TextToSpeech.ERROR)
						{
							getTts().setLanguage(Locale.US);
						}
					}
				}));
			}
		}
		catch (Throwable t)
		{
		}
	}

	private String getBestProvider()
	{
		String locationProvider = null;
		if (locationManager != null)
		{
			Criteria criteria = new Criteria();
			// Asks for the best enabled provider with fine accuracy and high power; the method
			// returns null when there is no location manager.
			criteria.setPowerRequirement(Criteria.POWER_HIGH);
			criteria.setAccuracy(Criteria.ACCURACY_FINE);
			locationProvider = locationManager.getBestProvider(criteria, true);
		}
		return locationProvider;
	}

	/**
	 * Determines whether one Location reading is better than the current
	 * Location fix.
	 * 
	 * @param location
	 *            The new Location that you want to evaluate
	 * @param currentBestLocation
	 *            The current Location fix, to which you want to compare the new
	 *            one
	 */
	public static boolean isBetterLocation(Location location, Location currentBestLocation)
	{

		boolean isBetter = false;

		// With no current fix, any new fix wins. Otherwise every accepting branch below also needs
		// isSignificantlyMoreDistant, so a fix within 100 m is always rejected.
		if (currentBestLocation == null)
			isBetter = true;
		else
		{
			// Check whether the new location fix is farther away, newer or older
			boolean isSignificantlyMoreDistant = location.distanceTo(currentBestLocation) > MINIMUM_DISTANCE_IN_METERS;
			// Example: against a fix from 15 minutes earlier the delta is 900000 ms, above
			// TEN_MINUTES, so a new fix 150 m away is accepted without checking accuracy, while a
			// fix 15 minutes older is rejected even when it is far away.
			long timeDelta = location.getTime() - currentBestLocation.getTime();
			boolean isSignificantlyNewer = timeDelta > TEN_MINUTES;
			boolean isSignificantlyOlder = timeDelta < -TEN_MINUTES;
			boolean isNewer = timeDelta > 0;

			// If it's been more than ten minutes since the current location and
			// the new one is far enough, use the new location
			if (isSignificantlyNewer && isSignificantlyMoreDistant)
				isBetter = true;
			// If the new location is more than ten minutes older, it must be
			// worse
			else if (isSignificantlyOlder)
				isBetter = false;
			else
			{

				// Check whether the new location fix is more or less accurate
				int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
				// The float difference is truncated to int, so a fix 0.9 m worse counts as equal.
				// Example: 40 m against 20 m gives 20, which is less accurate but not
				// significantly so, and only the newer, same-provider and distant case can still
				// accept it.
				boolean isLessAccurate = accuracyDelta > 0;
				boolean isMoreAccurate = accuracyDelta < 0;
				boolean isSignificantlyLessAccurate = accuracyDelta > ACCURACY_DELTA_MIN;

				// Check if the old and new location are from the same provider
				boolean isFromSameProvider = isSameProvider(location.getProvider(), currentBestLocation.getProvider());

				// Determine location quality using a combination of timeliness
				// and accuracy
				if (isMoreAccurate && isSignificantlyMoreDistant)
					isBetter = true;
				else if (isNewer && !isLessAccurate && isSignificantlyMoreDistant)
					isBetter = true;
				else
					isBetter = isNewer && !isSignificantlyLessAccurate && isFromSameProvider
							&& isSignificantlyMoreDistant;
			}

		}

		return isBetter;
	}

	/**
	 * Checks whether two providers are the same
	 */
	private static boolean isSameProvider(String provider1, String provider2)
	{
		if (provider1 == null)
		{
			// Two null providers count as the same provider.
			return provider2 == null;
		}
		return provider1.equals(provider2);
	}

	@Override
	public void onLocationChanged(Location location)
	{
		try
		{
			if (location != null)
			{
				// Stored before any checks so that onCallBack can replay this fix later.
				lastLocation = location;
				GlobalState appContext = (GlobalState) getApplicationContext();
				appContext.setLocation(location);

				GoogleCloudMessagingManager gcmManager = new GoogleCloudMessagingManager(getApplicationContext());
				String regid = gcmManager.getRegistrationId(this);
				if (regid != null && !regid.isEmpty())
				{
					// check if local alerts are == 0
					if (appContext.getAlertConfigItemList() == null
							|| appContext.getAlertConfigItemList().size() == 0)
					{
						// anti-spam
						if (isSpam())
						{
							// A repeat fetch within two minutes of the last one is dropped here.
							return;
						}

						// get subscriptions
						if (regid != null && !regid.isEmpty())
						{
							// With no local alerts, subscriptions are fetched with this service as
							// the callback, and the method returns so that the replay in
							// onCallBack handles the alerts once they are loaded.
							setLastAlertGetRequestTimeInMillis(System.currentTimeMillis());
							gcmManager.getAlertSubscriptionsAsync(regid, this);
							return;
						}
					}

					// With several alerts, the first one is deleted and the callback replays this
					// fix, which repeats until only one alert remains.
					if (appContext.getAlertConfigItemList() != null && appContext.getAlertConfigItemList().size() > 1)
					{
						gcmManager.deleteAlert(appContext.getAlertConfigItemList().get(0), this);
					}

					else
					{
						// With exactly one alert, it is moved only when isBetterLocation accepts
						// the fix against the last saved location, or against the alert's stored
						// coordinates before anything has been saved.
						if (appContext.getAlertConfigItemList() != null && appContext.getAlertConfigItemList().size() > 0)
						{
							AlertConfigItem alert = appContext.getAlertConfigItemList().get(
									appContext.getAlertConfigItemList().size() - 1);
							Location last = lastSavedLocation == null ? getLocationFromAlert(alert)
									: lastSavedLocation;
							if (isBetterLocation(location, last))
							{
								alert.setLatitude(location.getLatitude());
								alert.setLongitude(location.getLongitude());
								// location name
								gcmManager.setLocationName(location, alert);
								gcmManager.saveAlertConfiguration(getApplicationContext());
								this.lastSavedLocation = location;
								restartRequestLocationUpdates();
							}
						}
					}
				}
			}
		}
		catch (Throwable t)
		{
			// Every failure is logged and swallowed, so a bad fix does not stop the service.
			Log.e(getClass().getName(), t != null && t.getMessage() != null ? t.getMessage() : "??");
		}
	}

	private void speak(String string)
	{
		if (getTts() != null)
		{
			try
			{
				// QUEUE_ADD appends this text to any speech already queued instead of interrupting
				// it.
				getTts().speak(string, TextToSpeech.QUEUE_ADD, null);
			}
			catch (Throwable t)
			{
			}
		}

	}

	private Location getLocationFromAlert(AlertConfigItem alert)
	{
		if (alert == null)
			return null;
		// Only the coordinates are copied and the time stays 0, so in isBetterLocation any real
		// fix counts as more than ten minutes newer and wins once it is over 100 m from the alert.
		Location last = new Location("");
		last.setLatitude(alert.getLatitude());
		last.setLongitude(alert.getLongitude());
		return last;
	}

	private boolean isSpam()
	{
		boolean spam = false;

		// Example: a previous fetch 90 seconds ago gives 90000, which is below 120000, so the fix
		// is treated as spam.
		if (getLastAlertGetRequestTimeInMillis() > 0)
		{
			if (System.currentTimeMillis() - getLastAlertGetRequestTimeInMillis() < MIN_TIME_BETWEEN_REQUESTS_IN_MILLIS)
			{
				spam = true;
			}
			else
			{
				spam = false;
			}
		}

		return spam;
	}

	public long getLastAlertGetRequestTimeInMillis()
	{
		return lastAlertGetRequestTimeInMillis;
	}

	private void setLastAlertGetRequestTimeInMillis(long lastAlertGetRequestTimeInMillis)
	{
		this.lastAlertGetRequestTimeInMillis = lastAlertGetRequestTimeInMillis;
	}

	@Override
	public void onProviderDisabled(String provider)
	{
	}

	@Override
	public void onProviderEnabled(String provider)
	{
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras)
	{
	}

	private void restartRequestLocationUpdates()
	{
		stopRequestingLocationUpdates();
		startRequestingLocationUpdates();
	}

	@Override
	public void onConnected(Bundle arg0)
	{
	}

	@Override
	public void onDisconnected()
	{
	}

	@Override
	public void onConnectionFailed(ConnectionResult arg0)
	{
	}

	/**
	 * Used by the timer task: after subscriptions arrive it saves the alert configuration, and it
	 * logs failures instead of throwing them.
	 */
	private class SaveCallBack implements ICallBackListener
	{

		@Override
		public void onCallBack()
		{
			try
			{
				GoogleCloudMessagingManager gcmManager = new GoogleCloudMessagingManager(getApplicationContext());
				gcmManager.saveAlertConfiguration(getApplicationContext());
			}
			catch (Throwable t)
			{
				Log.e(getClass().getName(), t.getMessage() != null ? t.getMessage() : "??");
			}
		}

	}

	@Override
	public void onCallBack()
	{
		// Replays the last fix so that onLocationChanged continues with the data the asynchronous
		// call changed; if no fix has arrived yet, the null is ignored there.
		onLocationChanged(lastLocation);
	}

	public TextToSpeech getTts()
	{
		return tts;
	}

	public void setTts(TextToSpeech tts)
	{
		this.tts = tts;
	}

}
