/* Stand-in for the Google Maps SDK's CameraUpdateFactory (the SDK needs the Play services app). */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    /** Padding is in pixels, kept free on every side of the box. */
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        return new CameraUpdate(bounds, padding);
    }
}
