/* Stand-in for the Google Maps SDK's Marker (the SDK needs the Play services app): one marker on the map. */
package com.google.android.gms.maps.model;

public final class Marker {
    private final String mTitle;

    public Marker(MarkerOptions options) {
        mTitle = options.getTitle();
    }

    public String getTitle() {
        return mTitle;
    }
}
