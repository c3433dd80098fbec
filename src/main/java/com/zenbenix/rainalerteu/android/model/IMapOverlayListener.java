/*
 * Callbacks that report overlay loading progress and hand over the finished MapOverlay.
 */
package com.zenbenix.rainalerteu.android.model;

public interface IMapOverlayListener
{
	
	public void onMapOverlayLoadingProgressUpdate(int progress);

	public void onMapOverlayLoaded(MapOverlay mapOverlay);
	
}
