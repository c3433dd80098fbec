/*
 * Collects the bitmap slices of one map image until the expected count is reached, and carries a
 * time string alongside them. Callers add slices in order, check isComplete, then read the slices
 * back by index.
 */
package com.zenbenix.rainalerteu.android.model;

import android.graphics.Bitmap;

import java.util.ArrayList;

public class GmapImage
{

	private ArrayList<Bitmap> sliceList = new ArrayList<Bitmap>();
	private int sliceNumber;
	private String utcTimeString;

	public GmapImage(int numberOfSlices)
	{
		this.sliceNumber = numberOfSlices;
	}

	public void addSlice(Bitmap slice)
	{
		sliceList.add(slice);
	}

	/**
	 * True only when the count matches exactly, so adding more slices than expected also makes
	 * this false.
	 */
	public boolean isComplete()
	{
		return sliceList.size() == this.sliceNumber;
	}

	public Bitmap getSlice(int sliceIndex)
	{
		return sliceList.get(sliceIndex);
	}

	public ArrayList<Bitmap> getSliceList()
	{
		return sliceList;
	}

	public int getSliceNumber()
	{
		return sliceNumber;
	}

	public void setSliceNumber(int sliceNumber)
	{
		this.sliceNumber = sliceNumber;
	}

	public String getUtcTimeString()
	{
		return utcTimeString;
	}

	public void setUtcTimeString(String utcTimeString)
	{
		this.utcTimeString = utcTimeString;
	}

}
