package com.zenbenix.rainalerteu.android;

public final class BuildConfig {
    public final static boolean DEBUG = Boolean.parseBoolean("false");
}
