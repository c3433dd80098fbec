/*
 * Describes one slice of a set of map images as a Google Maps ground overlay. The constructor
 * fixes the slice's latitude band in micro-degrees from the overlay bounds, which fall back to app
 * constants. Drawing instead uses the northEast and southWest LatLng pair and the bitmap chosen by
 * currentImage and sliceIndex. The image list must be set, and both corners given, before any
 * overlay options are built.
 */
package com.zenbenix.rainalerteu.android.model;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.maps.GeoPoint;
import com.zenbenix.rainalerteu.android.Constants;

import java.util.ArrayList;

public class MapOverlay
{
	private boolean animate;
	private ArrayList<GmapImage> imageList;
	/**
	 * Index into imageList used by the one-argument getGroundOverlayOptions; it starts at the
	 * first image.
	 */
	private int currentImage = 0;
	private LatLng northEast;
	private LatLng southWest;

	private long expiryDateInMillis;
	private int sliceIndex;
	private int numberOfSlices;
	private GeoPoint rightTop;
	private GeoPoint leftBottom;
	private float brightness;

	private LatLng gpsLocation;

	/**
	 * Map northEast bounds latitude
	 */
	private double latitudeMax;

	/**
	 * Map southWest bounds latitude
	 */
	private double latitudeMin;

	/**
	 * Map northEast bounds longitude
	 */
	private double longitudeMax;

	/**
	 * Map southWest bounds longitude
	 */
	private double longitudeMin;

	public MapOverlay(boolean animate, int sliceIndex, int numberOfSlices, LatLng northEast, LatLng southWest)
	{
		this.animate = animate;
		this.sliceIndex = sliceIndex;
		this.numberOfSlices = numberOfSlices;
		this.southWest = southWest;
		this.northEast = northEast;
		// The geo points are computed only once, here; later changes to the slice index or the
		// bounds through setters do not recompute them.
		calculateGeoPoints();
	}

	public MapOverlay(boolean animate)
	{
		// Defaults to slice 1 of 4 with no corners, so the corners must be set before overlay
		// options are built.
		this(animate, 1, 4, null, null);
	}

	private void calculateGeoPoints()
	{

		// Worked example: max 56.0, min 44.0, four slices and index 1 give a delta of 12,000,000
		// and a step of 3,000,000, so the top is 53,000,000 and the bottom 50,000,000; index 0 is
		// the northernmost band. Integer division drops any remainder from the step.
		int deltaLat = (int) (getLatitudeMax() * 1e6 - (getLatitudeMin() * 1e6));
		int latitudeStep = deltaLat / numberOfSlices;
		int latRightTop = ((int) (getLatitudeMax() * 1e6)) - (sliceIndex * latitudeStep);
		int latLeftBottom = latRightTop - latitudeStep;

		rightTop = new GeoPoint(latRightTop, (int) (getLongitudeMax() * 1e6));
		leftBottom = new GeoPoint(latLeftBottom, (int) (getLongitudeMin() * 1e6));
	}

	public ArrayList<GmapImage> getImageList()
	{
		return imageList;
	}

	public void setImageList(ArrayList<GmapImage> imageList)
	{
		this.imageList = imageList;
	}

	public int getCurrentImage()
	{
		return currentImage;
	}

	public void setCurrentImage(int currentImage)
	{
		this.currentImage = currentImage;
	}

	public int getSliceIndex()
	{
		return sliceIndex;
	}

	public void setSliceIndex(int sliceIndex)
	{
		this.sliceIndex = sliceIndex;
	}

	public GeoPoint getLeftBottom()
	{
		return leftBottom;
	}

	public void setLeftBottom(GeoPoint leftBottom)
	{
		this.leftBottom = leftBottom;
	}

	public GeoPoint getRightTop()
	{
		return rightTop;
	}

	public void setRightTop(GeoPoint rightTop)
	{
		this.rightTop = rightTop;
	}

	public void drawOverlay(GoogleMap map)
	{
		map.addGroundOverlay(getGroundOverlayOptions(map));
	}

	public GroundOverlayOptions getGroundOverlayOptions(GoogleMap map)
	{
		return getGroundOverlayOptions(map, getCurrentImage());
	}

	/**
	 * Takes slice sliceIndex of image currentImage. Brightness is passed as transparency, where 0
	 * is opaque and 1 is fully transparent, and the overlay starts hidden so the caller decides
	 * when to show it.
	 */
	public GroundOverlayOptions getGroundOverlayOptions(GoogleMap map, int currentImage)
	{
		return new GroundOverlayOptions().positionFromBounds(
				new LatLngBounds(new LatLng(getSouthWest().latitude, getSouthWest().longitude), new LatLng(
						getNorthEast().latitude, getNorthEast().longitude))).image(
				BitmapDescriptorFactory.fromBitmap(getImageList().get(currentImage).getSlice(getSliceIndex())))
				.transparency(getBrightness()).visible(false);
	}

	public float getBrightness()
	{
		return brightness;
	}

	public void setBrightness(float brightness)
	{
		this.brightness = brightness;
	}

	public long getExpiryDateInMillis()
	{
		return expiryDateInMillis;
	}

	public void setExpiryDateInMillis(long expiryDateInMillis)
	{
		this.expiryDateInMillis = expiryDateInMillis;
	}

	public double getLatitudeMax()
	{
		// A stored value of exactly 0 counts as unset and falls back to the constant bound,
		// converted from micro-degrees; the same rule holds for the other three bounds.
		return latitudeMax == 0 ? (Constants.NORTHEAST.getLatitudeE6() / 1e6) : latitudeMax;
	}

	public void setLatitudeMax(double latitudeMax)
	{
		this.latitudeMax = latitudeMax;
	}

	public double getLatitudeMin()
	{
		return latitudeMin == 0 ? (Constants.SOUTHWEST.getLatitudeE6() / 1e6) : latitudeMin;
	}

	public void setLatitudeMin(double latitudeMin)
	{
		this.latitudeMin = latitudeMin;
	}

	public double getLongitudeMax()
	{
		return longitudeMax == 0 ? (Constants.NORTHEAST.getLongitudeE6() / 1e6) : longitudeMax;
	}

	public void setLongitudeMax(double longitudeMax)
	{
		this.longitudeMax = longitudeMax;
	}

	public double getLongitudeMin()
	{
		return longitudeMin == 0 ? (Constants.SOUTHWEST.getLongitudeE6() / 1e6) : longitudeMin;
	}

	public void setLongitudeMin(double longitudeMin)
	{
		this.longitudeMin = longitudeMin;
	}

	public LatLng getNorthEast()
	{
		return northEast;
	}

	public void setNorthEast(LatLng northEast)
	{
		this.northEast = northEast;
	}

	public LatLng getSouthWest()
	{
		return southWest;
	}

	public void setSouthWest(LatLng southWest)
	{
		this.southWest = southWest;
	}

	public LatLng getGpsLocation()
	{
		return gpsLocation;
	}

	public void setGpsLocation(LatLng gpsLocation)
	{
		this.gpsLocation = gpsLocation;
	}

	public boolean isAnimate()
	{
		return animate;
	}

	public void setAnimate(boolean animate)
	{
		this.animate = animate;
	}

}
