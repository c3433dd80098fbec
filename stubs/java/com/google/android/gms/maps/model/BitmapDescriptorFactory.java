/*
 * Stand-in for com.google.android.gms.maps.model.BitmapDescriptorFactory: wraps a bitmap as an
 * overlay image.
 */
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptorFactory {

    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor fromBitmap(Bitmap image) {
        return new BitmapDescriptor(image);
    }
}
