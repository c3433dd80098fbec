/*
 * Holds one rain forecast entry as plain fields: two long timestamps, an average and a maximum
 * value, and a CSS colour string, with no logic beyond getters and setters.
 */
package com.zenbenix.rainalerteu.android.model;

import java.io.Serializable;

/**
 * Every field is a primitive or a String, so default Java serialization covers the whole object.
 */
public class RainForecastItem implements Serializable
{
	private long forecastDate;
	private long forecastDateFromUTC;
	private float averageValue;
	private float maxValue;
	private String cssColor;

	public float getAverageValue()
	{
		return averageValue;
	}

	public void setAverageValue(float averageValue)
	{
		this.averageValue = averageValue;
	}

	public float getMaxValue()
	{
		return maxValue;
	}

	public void setMaxValue(float maxValue)
	{
		this.maxValue = maxValue;
	}

	public String getCssColor()
	{
		return cssColor;
	}

	public void setCssColor(String cssColor)
	{
		this.cssColor = cssColor;
	}

	public long getForecastDate()
	{
		return forecastDate;
	}

	public void setForecastDate(long forecastDate)
	{
		this.forecastDate = forecastDate;
	}

	public long getForecastDateFromUTC()
	{
		return forecastDateFromUTC;
	}

	public void setForecastDateFromUTC(long forecastDateUTC)
	{
		forecastDateFromUTC = forecastDateUTC;
	}

}
