/*
 * Stand-in for com.google.android.gms.common.GooglePlayServicesClient, which Google Play services
 * dropped before 8.4.0: its two listener interfaces, as FollowMeService implements them.
 */
package com.google.android.gms.common;

import android.os.Bundle;

public interface GooglePlayServicesClient {

    interface ConnectionCallbacks {

        void onConnected(Bundle connectionHint);

        void onDisconnected();
    }

    interface OnConnectionFailedListener {

        void onConnectionFailed(ConnectionResult result);
    }
}
