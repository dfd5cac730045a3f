/*
 * Stand-in for the Google Maps SDK's CameraUpdate (the SDK needs the Play services app): a move
 * that fits a box into the map.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {
    static final float MIN_ZOOM = 2.0f;
    static final float MAX_ZOOM = 21.0f;

    private final LatLngBounds mBounds;
    private final int mPadding;

    CameraUpdate(LatLngBounds bounds, int padding) {
        mBounds = bounds;
        mPadding = padding;
    }

    /**
     * Centres the box and takes the largest zoom that fits it inside the map less the padding. In
     * the map's Web Mercator projection the world is 256 * 2^zoom pixels wide. A map with no room
     * inside the padding keeps its zoom.
     */
    CameraPosition apply(CameraPosition current, int width, int height) {
        double x = (mBounds.northeast.longitude - mBounds.southwest.longitude) / 360;
        double y = mercatorY(mBounds.northeast.latitude) - mercatorY(mBounds.southwest.latitude);
        double fit = Math.min(log2((width - 2.0 * mPadding) / (256 * x)), log2((height - 2.0 * mPadding) / (256 * y)));
        float zoom = Double.isNaN(fit) ? current.zoom : (float) Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, fit));
        return new CameraPosition(mBounds.getCenter(), zoom);
    }

    // The latitude's height on the map, as a fraction of the world's height.
    private static double mercatorY(double latitude) {
        return Math.log(Math.tan(Math.PI / 4 + Math.toRadians(latitude) / 2)) / (2 * Math.PI);
    }

    private static double log2(double value) {
        return Math.log(value) / Math.log(2);
    }
}
