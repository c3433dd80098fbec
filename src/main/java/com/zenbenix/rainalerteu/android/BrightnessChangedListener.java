package com.zenbenix.rainalerteu.android;

/**
 * 	Interface to be implemented by an object
 *  which needs to be notified when the user
 *  changes the brightness of the GMap View.
 */
public interface BrightnessChangedListener {

	/**
	 * Called after the user changes the map brightness; the listener reads the new value itself,
	 * since none is passed.
	 */
	public void onBrightnessChanged();
}
