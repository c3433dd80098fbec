/*
 * Stand-in for com.google.android.gms.maps.model.GroundOverlayOptions: the bounds, image,
 * transparency and visibility of a ground overlay to add.
 */
package com.google.android.gms.maps.model;

public final class GroundOverlayOptions {

    LatLngBounds bounds;
    BitmapDescriptor image;
    float transparency;
    boolean visible = true;

    public GroundOverlayOptions positionFromBounds(LatLngBounds bounds) {
        this.bounds = bounds;
        return this;
    }

    public GroundOverlayOptions image(BitmapDescriptor image) {
        this.image = image;
        return this;
    }

    /**
     * Unlike the Maps SDK, which throws outside 0 to 1, any transparency is kept.
     */
    public GroundOverlayOptions transparency(float transparency) {
        this.transparency = transparency;
        return this;
    }

    public GroundOverlayOptions visible(boolean visible) {
        this.visible = visible;
        return this;
    }
}
