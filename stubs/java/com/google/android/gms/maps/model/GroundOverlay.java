/*
 * Stand-in for com.google.android.gms.maps.model.GroundOverlay: an image laid over the map within
 * bounds, with its visibility and transparency (0 opaque, 1 invisible).
 */
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

import java.util.List;

public final class GroundOverlay {

    private final LatLngBounds bounds;
    private final Bitmap image;
    private final List<GroundOverlay> map;
    private float transparency;
    private boolean visible;

    public GroundOverlay(GroundOverlayOptions options, List<GroundOverlay> map) {
        this.bounds = options.bounds;
        this.image = options.image.bitmap;
        this.transparency = options.transparency;
        this.visible = options.visible;
        this.map = map;
    }

    public LatLngBounds getBounds() {
        return bounds;
    }

    /** The overlay's image (the real overlay keeps it on the map renderer). */
    public Bitmap getImage() {
        return image;
    }

    public float getTransparency() {
        return transparency;
    }

    public void setTransparency(float transparency) {
        this.transparency = transparency;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void remove() {
        map.remove(this);
    }
}
