/*
 * Single no-argument callback; `GlobalState` calls it once after a location update.
 */
package com.zenbenix.rainalerteu.android;

public interface ICallBackListener {

    public void onCallBack();
}
