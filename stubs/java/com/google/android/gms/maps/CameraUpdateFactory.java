/*
 * Stand-in for com.google.android.gms.maps.CameraUpdateFactory: camera updates to a point at a
 * zoom level, or to the centre of bounds at the zoom where their width fills one 256 dp tile.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {

    private CameraUpdateFactory() {
    }

    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return new CameraUpdate(new CameraPosition(latLng, zoom));
    }

    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        LatLng center = new LatLng((bounds.southwest.latitude + bounds.northeast.latitude) / 2,
                (bounds.southwest.longitude + bounds.northeast.longitude) / 2);
        double zoom = Math.log(360 / (bounds.northeast.longitude - bounds.southwest.longitude)) / Math.log(2);
        return new CameraUpdate(new CameraPosition(center, (float) zoom));
    }
}
