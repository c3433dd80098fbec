/*
 * Holds the app's C2D_MESSAGE permission name as a string constant.
 */
package com.zenbenix.rainalerteu.android;

public final class Manifest {
    public final static class permission {
        public static final String C2D_MESSAGE = "com.zenbenix.rainalerteu.android.permission.C2D_MESSAGE";
    }
}
