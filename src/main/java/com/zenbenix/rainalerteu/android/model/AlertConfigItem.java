/*
 * Holds one alert's settings as they go to and from the alert server: place, timing, delivery and
 * sound options. It also holds the rain data that comes with a pushed alert.
 * GoogleCloudMessagingManager fills it from the server's JSON and sends it back field by field.
 * playSound and followMe travel as 1 or 0 there. Because the class is Serializable, its forecast
 * list is serialized with it, so the RainForecastItem values in it must be serializable too.
 */
package com.zenbenix.rainalerteu.android.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One rain alert of the user: where and when to alert, as the alert server stores it, and the
 * forecast that came with a pushed alert. An id of 0 means the server has not stored it yet.
 */
public class AlertConfigItem implements Serializable
{
	/**
	 * Set from the server's "id" reply after saving, and sent back so the server updates the same
	 * alert.
	 */
	private int id;
	private double latitude;
	private double longitude;
	private String location;
	private String country;
	/**
	 * Sent as the skip-overnight flag and read from the server's "skipovernight".
	 */
	private boolean alertSkipOvernight;
	/**
	 * Position in Constants.AlertDurationActive.
	 */
	private int duration;
	/**
	 * New alerts created by GoogleCloudMessagingManager get
	 * Constants.AlertSendType.ALERTTYPE_GCM_RAIN_ALERT_EU.
	 */
	private int sendType;
	/**
	 * Minutes before the rain that the alert comes.
	 */
	private int alertTime;
	/**
	 * Filled from the server's "alerttype"; this class has no getter for it.
	 */
	private int alertType;
	private boolean active;
	private boolean playSound;
	/**
	 * Sent to the server as 1 or 0 and read back by comparing with 1.
	 */
	private boolean followMe;
	/**
	 * Language code; new alerts take the device locale's language.
	 */
	private String language;
	private double expectedRainInMmPerHour;
	private int minutesFromNow;
	/**
	 * Starts as an empty list, so callers can add items without checking for null.
	 */
	private ArrayList<RainForecastItem> rainForecastItems = new ArrayList<RainForecastItem>();

	public int getId()
	{
		return id;
	}

	public void setId(int id)
	{
		this.id = id;
	}

	public double getLatitude()
	{
		return latitude;
	}

	public void setLatitude(double latitude)
	{
		this.latitude = latitude;
	}

	public double getLongitude()
	{
		return longitude;
	}

	public void setLongitude(double longitude)
	{
		this.longitude = longitude;
	}

	public String getLocation()
	{
		return location;
	}

	public void setLocation(String location)
	{
		this.location = location;
	}

	public String getCountry()
	{
		return country;
	}

	public void setCountry(String country)
	{
		this.country = country;
	}

	public boolean isAlertSkipOvernight()
	{
		return alertSkipOvernight;
	}

	public void setAlertSkipOvernight(boolean alertSkipOvernight)
	{
		this.alertSkipOvernight = alertSkipOvernight;
	}

	public int getDuration()
	{
		return duration;
	}

	public void setDuration(int duration)
	{
		this.duration = duration;
	}

	public int getSendType()
	{
		return sendType;
	}

	public void setSendType(int sendType)
	{
		this.sendType = sendType;
	}

	public int getAlertTime()
	{
		return alertTime;
	}

	public void setAlertTime(int alertTime)
	{
		this.alertTime = alertTime;
	}

	public void setAlertType(int alertType)
	{
		this.alertType = alertType;
	}

	public boolean isActive()
	{
		return active;
	}

	public void setActive(boolean active)
	{
		this.active = active;
	}

	public boolean isPlaySound()
	{
		return playSound;
	}

	public void setPlaySound(boolean playSound)
	{
		this.playSound = playSound;
	}

	public boolean isFollowMe()
	{
		return followMe;
	}

	public void setFollowMe(boolean followMe)
	{
		this.followMe = followMe;
	}

	public String getLanguage()
	{
		return language;
	}

	public void setLanguage(String language)
	{
		this.language = language;
	}

	public void setExpectedRainInMmPerHour(double expectedRainInMmPerHour)
	{
		this.expectedRainInMmPerHour = expectedRainInMmPerHour;
	}

	public int getMinutesFromNow()
	{
		return minutesFromNow;
	}

	public void setMinutesFromNow(int minutesFromNow)
	{
		this.minutesFromNow = minutesFromNow;
	}

	/**
	 * Returns the live list, not a copy, so changes the caller makes show up in this alert.
	 */
	public ArrayList<RainForecastItem> getRainForecastItems()
	{
		return rainForecastItems;
	}
}
