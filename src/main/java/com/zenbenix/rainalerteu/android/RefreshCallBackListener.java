package com.zenbenix.rainalerteu.android;

/**
 * Callback interface for refresh requests.
 */
public interface RefreshCallBackListener {

    /**
     * Callback triggered when a refresh is requested.
     */
    void onRefresh();
}
